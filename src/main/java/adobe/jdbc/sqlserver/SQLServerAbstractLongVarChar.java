package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsReader;
import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.jdbc.base.BaseData;
import adobe.sqlserver.jdbc.base.BlockCharStorage;
import adobe.sqlserver.jdbc.base.CharLongData;
import adobe.sqlserver.jdbc.base.TypeInfoImpl;
import adobe.sqlserver.util.DriverException;

import java.sql.SQLException;

/**
 * The long character types. The max types (varchar(max), nvarchar(max), xml) come as PLP: an
 * 8-byte total length (-1 is null, -2 unknown), then chunks of a 4-byte length and data, ending
 * with a zero length; subclasses load them in loadStreamValue and copy them into another holder
 * in copyLongValue. text and ntext override the reads with their text-pointer form.
 */
public abstract class SQLServerAbstractLongVarChar extends CharLongData implements SQLServerData, SQLServerLongData
{
	protected SQLServerAbstractLongVarChar(BaseConnection conn, int type)
	{
		super(conn, type);
	}

	/**
	 * Loads the value: from the stream, or from prevBytes (its whole bytes) when makeCopy.
	 */
	protected void loadStreamValue(TdsReader tds, byte[] prevBytes, boolean makeCopy) throws SQLException
	{
		throw bytesNotSupported(tds);
	}

	/**
	 * Gives target the value of len bytes (-1: null), from the stream or from prevBytes.
	 */
	protected void copyLongValue(TdsReader tds, byte[] prevBytes, boolean makeCopy, BaseData target, long len)
		throws DriverException, SQLException
	{
		throw bytesNotSupported(tds);
	}

	@Override
	public void readValue(TdsReader tds) throws SQLException
	{
		loadStreamValue(tds, null, false);
	}

	@Override
	public void skipValue(TdsReader tds) throws SQLException
	{
		skipData(tds, connection);
	}

	@Override
	public void readVariantData(TdsReader tds, int length) throws SQLException
	{
		// a sql_variant cannot hold a long type
		throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.",
			"HY000");
	}

	/**
	 * A decrypted value: its whole bytes; null gives SQL null.
	 */
	@Override
	public void setFromBytes(TdsReader tds, byte[] bytes) throws SQLException
	{
		loadStreamValue(tds, bytes, true);
	}

	/**
	 * Stream type 20 loads this holder; any other gives a new character holder streaming the value.
	 */
	public BaseData readLongStream(TdsReader tds, int streamType) throws SQLException
	{
		if (streamType == 20)
		{
			readValue(tds);
			return this;
		}
		return copyToNewHolder(tds, null, false);
	}

	/**
	 * A new character holder with the value of the given bytes (a decrypted value).
	 */
	public BaseData readBytes(TdsReader tds, byte[] bytes) throws SQLException
	{
		return copyToNewHolder(tds, bytes, true);
	}

	/**
	 * A new character holder with the value, from the stream or from prevBytes when makeCopy.
	 */
	private BaseData copyToNewHolder(TdsReader tds, byte[] prevBytes, boolean makeCopy) throws SQLException
	{
		try
		{
			BaseData target = connection.implConnection.createDataValue(18, TypeInfoImpl.INSTANCE);
			copyLongValue(tds, prevBytes, makeCopy, target, readLongLength(tds, prevBytes, makeCopy));
			return target;
		}
		catch (DriverException e)
		{
			throw connection.getExceptions().wrapException(e);
		}
	}

	/**
	 * The total length of a PLP value (-1: null), or the length of prevBytes when makeCopy.
	 */
	protected long readLongLength(TdsReader tds, byte[] prevBytes, boolean makeCopy) throws DriverException
	{
		if (makeCopy)
			return prevBytes == null ? -1 : prevBytes.length;
		return tds.reader.readLong();
	}

	/**
	 * Readies the storage for a value read now: created on first use, else reopened, and marked
	 * as filled by this read.
	 */
	protected void setLoaded() throws SQLException
	{
		if (charStorage == null)
			charStorage = new BlockCharStorage(longDataCacheSize == -1 ? 2048 : longDataCacheSize, connection.getExceptions());
		else
			charStorage.open();
		fromReader = true;
	}

	/**
	 * The error for a type whose value cannot be taken from bytes (text, ntext, image cannot be
	 * encrypted).
	 */
	public static SQLException bytesNotSupported(TdsReader tds)
	{
		return tds.session.connection.getExceptions().createException(6003, new String[] { "Reading this type from bytes" });
	}

	/**
	 * Passes over a PLP value: the total length, then each chunk up to the zero-length end.
	 */
	public static void skipData(TdsReader tds, BaseConnection connection) throws SQLException
	{
		try
		{
			SQLServerByteOrderedDataReader reader = tds.reader;
			if (reader.readLong() == -1L)
				return;
			for (int chunkLength = reader.readInt(); chunkLength != 0; chunkLength = reader.readInt())
				reader.skip(chunkLength);
		}
		catch (DriverException e)
		{
			throw connection.getExceptions().wrapException(e);
		}
	}
}
