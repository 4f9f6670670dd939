package adobe.sqlserver.jdbc.base;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * The base class for data types that act on a single short.
 */
abstract public class ShortData extends BaseData
{
	private static String footprint =
		"$Revision$";

	/**
	 * The short data value.
	 */
	protected short shortValue;

	/**
	 * Builds a basic 2-byte data type for the given connection.
	 * @param type - the token value of the data type we handle
	 */
	public ShortData(BaseConnection connection, int type)
	{
		sqlType = type;
		this.connection = connection;
	}

	/**
	 * Copy this object from another object.
	 */
	@Override
	public void populate(BaseData value) throws SQLException
	{
		super.populate(value);
		if (!isNull)
		{
			// The raw field is copied from another ShortData. Any other type goes through its
			// getShort conversion and may fail there.
			if (value instanceof ShortData)
				shortValue = ((ShortData) value).shortValue;
			else
				shortValue = value.getShort(connection.exceptions);
		}
	}

	/**
	 * Returns a new ShortValue holding the same value.
	 */
	@Override
	public BaseData copy() throws SQLException
	{
		SmallIntData shortValue2 = new SmallIntData(connection);
		if (isNull)
			shortValue2.setNullValue();
		else
			shortValue2.setShort(shortValue);
		return shortValue2;
	}

	/**
	 * Loads the ShortData with the Short held in the first entry of the
	 * values array.
	 */
	@Override
	protected void loadValue() throws SQLException
	{
		// rawValues[0] must be a Short or null. Any other type throws ClassCastException.
		Short value = (Short) rawValues[0];

		if (value == null)
			isNull = true;
		else
		{
			isNull = false;
			shortValue = value.shortValue();
		}
	}

	/**
	 * Sets the short value.
	 */
	@Override
	public void setShort(short value) throws SQLException
	{
		shortValue = value;
		isNull = false;

		dirty = false;
		rawValues = null;
	}

	/**
	 * Sets the value of the object so that future calls to get methods
	 * (without a new underlying query) return values specified.
	 * For the basic data, the supplied type must match the internal
	 * type stored by this object ("Short" for ShortData, etc.). There's
	 * no support for down-casting.
	 * @exception SQLException
	 */
	@Override
	public void setObject(int index, Object o) throws SQLException
	{
		// Set the object. This overrides any data that came from
		// the server. We assume that the caller provided an object
		// of the correct type, since we don't support down-casting.
		if (o == null)
			isNull = true;
		else
		{
			// Only a Short is accepted. An Integer or other Number throws ClassCastException,
			// because there is no down-casting.
			shortValue = ((Short) o).shortValue();
			isNull = false;
		}

		dirty = false;
		rawValues = null;
	}

	/**
	 * Sets this object to the null value.
	 * @exception SQLException
	 */
	@Override
	public void setNull(int sqlType) throws SQLException
	{
		// A type that isCompatibleType refuses fails with SQLState HY000 and leaves the value
		// unchanged.
		if (supportsNull(sqlType) == false)
			throw new SQLException(
				"It is a development-time error to specify this type to 'setNull' on this BaseData object.",
				"HY000");

		isNull = true;
		dirty = false;
		rawValues = null;
	}

	/**
	 * Returns this object as a Short object.
	 */
	@Override
	public Object getObject() throws SQLException
	{
		if (isNull)
			return null;

		return new Short(shortValue);
	}

	/**
	 * Converts this data to a BigDecimal via a double.
	 * @exception SQLException
	 */
	@Override
	public BigDecimal getBigDecimal(BaseExceptions exceptions) throws SQLException
	{
		if (isNull)
			return null;

		try {
			// Every short is exact as a double, so 5 becomes BigDecimal 5 with no rounding.
			return new BigDecimal((double) shortValue);
		} catch (Exception e) {
			if (e instanceof SQLException)
				throw (SQLException) e;
			else
				throw exceptions.createException(6024);
		}
	}

	/**
	 * Converts this data to a boolean (0 is false).
	 * @exception SQLException
	 */
	@Override
	public boolean getBoolean(BaseExceptions exceptions) throws SQLException
	{
		if (isNull)
			return false;

		return ((shortValue != 0) ? true : false);
	}

	/**
	 * Converts the current short data value to a byte, failing if it
	 * doesn't fit.
	 * @exception SQLException
	 */
	@Override
	public byte getByte(BaseExceptions exceptions) throws SQLException
	{
		if (isNull)
			return 0;

		// The valid range is -128..127. For example, 200 fails with 6104 instead of wrapping to
		// -56.
		if (shortValue > Byte.MAX_VALUE || shortValue < Byte.MIN_VALUE)
			throw exceptions.createException(6104);
		return (byte) shortValue;
	}

	/**
	 * Returns the value of this data object as a short.
	 * For shorts, there's no conversion to perform, we simply
	 * return this value.
	 * @exception SQLException
	 */
	@Override
	public short getShort(BaseExceptions exceptions) throws SQLException
	{
		if (isNull)
			return 0;

		return shortValue;
	}

	/**
	 * Unlike the getters, the raw accessors ignore isNull and return whatever shortValue last
	 * held.
	 */
	@Override
	public short shortValue() throws SQLException
	{
		return shortValue;
	}

	@Override
	public int getInt() throws SQLException
	{
		return shortValue;
	}

	/**
	 * Converts this data to a int. Just a cast.
	 * @exception SQLException
	 */
	@Override
	public int getInt(BaseExceptions exceptions) throws SQLException
	{
		if (isNull)
			return 0;

		return (int) shortValue;
	}

	/**
	 * Converts this data to a long. Just a cast.
	 * @exception SQLException
	 */
	@Override
	public long getLong(BaseExceptions exceptions) throws SQLException
	{
		if (isNull)
			return 0;

		return shortValue;
	}

	/**
	 * Converts this data to a float. Just a cast.
	 * @exception SQLException
	 */
	@Override
	public float getFloat(BaseExceptions exceptions) throws SQLException
	{
		if (isNull)
			return 0;

		return (float) shortValue;
	}

	/**
	 * Converts this data to a double. Just a cast.
	 * @exception SQLException
	 */
	@Override
	public double getDouble(BaseExceptions exceptions) throws SQLException
	{
		if (isNull)
			return 0;

		return (double) shortValue;
	}

    /**
	 * Converts this data to a String, using the (static) cache of
	 * integer strings when possible.
	 */
	@Override
	public String getString(int limit, BaseExceptions exceptions) throws SQLException
	{
		if (isNull)
			return null;

		// Can we use the cached string representations?
		String result = null;

		// Cached strings cover 0..7000 and -1000..-1 and are returned without applying limit.
		// negativeStrings is indexed by magnitude, so -5 reads index 5.
		if (shortValue >= 0 && shortValue <= 7000)
			return StringCache.positiveStrings[shortValue];
		else if (shortValue < 0 && shortValue >= -1000)
			return StringCache.negativeStrings[-(shortValue)];

		// Guess not...Okay. Build it up the hard way.
		try {
			result = String.valueOf(shortValue);

			// For example, -12345 with a limit of 3 gives "-12".
			if (limit != -1 && result.length() > limit)
				result = result.substring(0, limit);

			return result;
		} catch (Exception e) {
			if (e instanceof SQLException)
				throw (SQLException) e;
			else
				throw exceptions.createException(6024);
		}
	}

	/**
	 * Sends byte data for the object over the TDS stream.
	 */
	@Override
	public void writeValue(TdsWriter writer) throws SQLException {
		// The null flag is written first, and the short follows only when there is a value,
		// matching readValue.
		writer.writeBoolean(isNull);

		if (!isNull)
			writer.writeShort(shortValue);
	}

	/** 
	 * Reads the null flag and, if not null, the short value from the server.
	 * @param reader the TDS-reader paused on the first byte of the value we read in.
	 */
	@Override
	public void readValue(TdsReader reader) throws SQLException
	{
		isNull = reader.readBoolean();
		// shortValue keeps its previous contents when the flag says null.
		if (!isNull) {
			shortValue = reader.readShort();
		}

		dirty = false;
		rawValues = null;
	}

	/**
	 * A byte keeps its sign, as a Java byte has it.
	 */
	@Override
	public void setByte(byte value) throws SQLException
	{
		setShort(value);
	}
}
