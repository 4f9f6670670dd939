package adobe.sqlserver.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * A temporary file read and written at byte offsets. close deletes it.
 */
public class UtilTempFile
{
	private File file;
	private RandomAccessFile access;

	/**
	 * Creates the file in the default temporary directory, its name starting with prefix.
	 */
	public void create(String prefix) throws DriverException
	{
		try
		{
			file = File.createTempFile(prefix, null);
			file.deleteOnExit();
			access = new RandomAccessFile(file, "rw");
		}
		catch (IOException e)
		{
			throw new DriverException(1002, e.getMessage());
		}
	}

	public void write(long offset, byte[] data) throws DriverException
	{
		write(offset, data, 0, data.length);
	}

	public void write(long offset, byte[] data, int dataOffset, int length) throws DriverException
	{
		try
		{
			access.seek(offset);
			access.write(data, dataOffset, length);
		}
		catch (IOException e)
		{
			throw new DriverException(1002, e.getMessage());
		}
	}

	/**
	 * Fills data from offset on; bytes past the end of the file read as zero.
	 */
	public void read(long offset, byte[] data) throws DriverException
	{
		int count = read(offset, data, 0, data.length);
		Arrays.fill(data, count, data.length, (byte) 0);
	}

	/**
	 * Reads up to length bytes and returns how many there were before the end of the file.
	 */
	public int read(long offset, byte[] data, int dataOffset, int length) throws DriverException
	{
		try
		{
			access.seek(offset);
			int total = 0;
			while (total < length)
			{
				int count = access.read(data, dataOffset + total, length - total);
				if (count < 0)
					break;
				total += count;
			}
			return total;
		}
		catch (IOException e)
		{
			throw new DriverException(1002, e.getMessage());
		}
	}

	public void truncate(long length) throws DriverException
	{
		try
		{
			if (access.length() > length)
				access.setLength(length);
		}
		catch (IOException e)
		{
			throw new DriverException(1002, e.getMessage());
		}
	}

	public void close() throws IOException
	{
		try
		{
			access.close();
		}
		finally
		{
			file.delete();
		}
	}
}
