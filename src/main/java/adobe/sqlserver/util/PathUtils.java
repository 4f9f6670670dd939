package adobe.sqlserver.util;

import java.io.File;

public class PathUtils
{
	/**
	 * The File for a path in the platform's form; a relative path is taken against the working
	 * directory.
	 */
	public static File toFile(String path)
	{
		return new File(path);
	}

	private PathUtils() {}
}
