/*
 * Directory helpers. Exists accepts a path that is a directory or whose parent is one. Create
 * makes a single directory, and when hidden is set it prefixes the last name with a dot, e.g. /a/b
 * becomes /a/.b.
 */
package Dlya.Pal.IO;

import java.io.File;
import java.io.IOException;

public class PalDirectory
{
	public static boolean Exists(String path)
	{
		File f = new File(path);
		if (f.isDirectory())
			return true;

		f = f.getParentFile();
		if (f == null)
			return false;
		return f.isDirectory();
	}

	public static void Create(String path, boolean hidden) throws IOException
	{
		if (hidden)
		{
			int i = path.lastIndexOf(File.separatorChar);
			if (i != -1)
			{
				String pathName = path.substring(i + 1).trim();
				if (pathName.length() > 0)
					path = path.substring(0, i + 1) + "." + pathName;
			}
		}

		File f = new File(path);
		if (!f.mkdir())
			throw new IOException("Directory '" + path + "' couldn't be created.");
	}
}
