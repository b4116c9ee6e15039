/*
 * Path-string helpers that join two parts, adding the platform separator only when the first part
 * lacks a trailing one, and that ensure a trailing separator; an empty part leaves the other
 * unchanged.
 */
package Dlya.Pal.IO;

import java.io.File;

public class PalPath
{
	public static String Combine(String path1, String path2)
	{
		if (path2.length() == 0)
			return path1;

		if (path1.length() == 0)
			return path2;

		char c = path1.charAt(path1.length() - 1);
		if (c == File.separatorChar)
			return path1 + path2;
		else
			return path1 + File.separatorChar + path2;
	}

	public static String EnsureEndSeparator(String path)
	{
		if (path.length() > 0)
		{
			char lastChar = path.charAt(path.length() - 1);
			if (lastChar != File.separatorChar)
				path += File.separatorChar;
		}
		return path;
	}
}
