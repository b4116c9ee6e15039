package Dlya.Pal.IO;

import java.io.File;

/**
 * Exists and the File constructor throw for a null path.
 */
public class PalFile
{
	/**
	 * True only for an existing file; a directory does not count.
	 */
	public static boolean Exists(String path)
	{
		return new File(path).isFile();
	}
}
