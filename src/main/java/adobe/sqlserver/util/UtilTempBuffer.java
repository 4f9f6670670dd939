package adobe.sqlserver.util;

import java.io.IOException;
import java.util.Arrays;

/**
 * Bytes addressed by offset, kept in memory up to a limit and beyond it in a temporary file. The
 * memory part grows as data arrives, from an initial size up to the limit.
 */
public class UtilTempBuffer
{
	static final String TEMP_NAME = "ddtb";

	private final int initialSize;
	private final int memoryLimit;
	/**
	 * Bytes 0 to memoryLimit - 1; allocated on the first write.
	 */
	private byte[] memory;
	/**
	 * Bytes from memoryLimit on, byte memoryLimit at file offset 0; created when first needed.
	 */
	private UtilTempFile file;
	private long length;

	public UtilTempBuffer(int initialSize, int memoryLimit)
	{
		this.initialSize = Math.min(initialSize, memoryLimit);
		this.memoryLimit = memoryLimit;
	}

	public long getLength()
	{
		return length;
	}

	/**
	 * Stores length bytes of data from dataOffset at offset and returns the count. Writing past
	 * the end leaves zeros in any gap.
	 */
	public int write(long offset, byte[] data, int dataOffset, int length) throws DriverException
	{
		long end = offset + length;
		int inMemory = (int) Math.max(0, Math.min(end, memoryLimit) - offset);
		if (inMemory > 0)
		{
			ensureMemory((int) Math.min(end, memoryLimit));
			System.arraycopy(data, dataOffset, memory, (int) offset, inMemory);
		}
		if (inMemory < length)
		{
			if (file == null)
			{
				file = new UtilTempFile();
				file.create(TEMP_NAME);
			}
			file.write(offset + inMemory - memoryLimit, data, dataOffset + inMemory, length - inMemory);
		}
		if (end > this.length)
			this.length = end;
		return length;
	}

	/**
	 * Copies up to length bytes from offset into data and returns the count, 0 at the end.
	 */
	public int readBytes(long offset, byte[] data, int dataOffset, int length) throws DriverException
	{
		int count = (int) Math.max(0, Math.min(length, this.length - offset));
		int inMemory = (int) Math.max(0, Math.min(offset + count, memoryLimit) - offset);
		if (inMemory > 0)
		{
			int stored = (memory == null) ? 0 : (int) Math.max(0, Math.min(inMemory, memory.length - offset));
			if (stored > 0)
				System.arraycopy(memory, (int) offset, data, dataOffset, stored);
			Arrays.fill(data, dataOffset + stored, dataOffset + inMemory, (byte) 0);
		}
		if (inMemory < count)
		{
			int read = (file == null) ? 0 : file.read(offset + inMemory - memoryLimit, data, dataOffset + inMemory, count - inMemory);
			Arrays.fill(data, dataOffset + inMemory + read, dataOffset + count, (byte) 0);
		}
		return count;
	}

	public void truncate(long length) throws DriverException
	{
		if (length >= this.length)
			return;
		this.length = length;
		if (memory != null && length < memory.length)
			Arrays.fill(memory, (int) length, memory.length, (byte) 0);
		if (file != null)
			file.truncate(Math.max(0, length - memoryLimit));
	}

	/**
	 * Drops the data and frees the memory; deleteFile also deletes the temporary file, which is
	 * otherwise kept, emptied, for reuse.
	 */
	public void dispose(boolean deleteFile) throws DriverException
	{
		length = 0;
		memory = null;
		if (file != null)
		{
			if (deleteFile)
			{
				try
				{
					file.close();
				}
				catch (IOException e)
				{
					throw new DriverException(1002, e.getMessage());
				}
				file = null;
			}
			else
			{
				file.truncate(0);
			}
		}
	}

	private void ensureMemory(int size)
	{
		if (memory == null || memory.length < size)
		{
			int newSize = (memory == null) ? initialSize : memory.length;
			while (newSize < size)
				newSize = Math.min(Math.max(newSize * 2, 1), memoryLimit);
			byte[] grown = new byte[newSize];
			if (memory != null)
				System.arraycopy(memory, 0, grown, 0, memory.length);
			memory = grown;
		}
	}
}
