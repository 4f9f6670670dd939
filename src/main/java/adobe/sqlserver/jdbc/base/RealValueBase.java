/*
 * Keeps one double for a value holder and moves it in and out: from a Number, from another holder,
 * by a direct set, or through a stream as a null flag followed by the double's raw 64 bits.
 * setDouble and readValue also reset dirty and drop rawValues.
 */
package adobe.sqlserver.jdbc.base;

import java.sql.SQLException;

/**
 * Holds one double-precision value (float and real columns). dValue means something only while isNull is false.
 */
public abstract class RealValueBase extends ApproximateValueBase
{
	protected double dValue;

	public RealValueBase(BaseConnection connection, int type)
	{
		super(connection, type);
	}

	protected double value()
	{
		return dValue;
	}

	protected void setNumber(Number value)
	{
		dValue = value.doubleValue();
	}

	protected String text()
	{
		return Double.toString(dValue);
	}

	public void populate(BaseData source) throws SQLException
	{
		super.populate(source);
		if (!isNull)
		{
			// Another RealValueBase hands over its double as is; any other holder converts through
			// getDouble, with errors raised via the connection's exceptions.
			if (source instanceof RealValueBase)
				dValue = ((RealValueBase) source).dValue;
			else
				dValue = source.getDouble(connection.getExceptions());
		}
	}

	public void setDouble(double value) throws SQLException
	{
		dValue = value;
		isNull = false;
		dirty = false;
		rawValues = null;
	}

	public void setFloat(float value) throws SQLException
	{
		// The float widens to double exactly, so 0.1f is stored as 0.10000000149011612, not 0.1.
		setDouble(value);
	}

	public Object getObject() throws SQLException
	{
		return isNull() ? null : Double.valueOf(dValue);
	}

	/**
	 * The null flag, then the value when not null.
	 */
	public void writeValue(TdsWriter writer) throws SQLException
	{
		writer.writeBoolean(isNull());
		if (!isNull())
			writer.writeLong(Double.doubleToLongBits(dValue));
	}

	public void readValue(TdsReader reader) throws SQLException
	{
		isNull = reader.readBoolean();
		// Reads in the same order writeValue writes, so dValue is left untouched when the flag
		// says null.
		if (!isNull)
			dValue = Double.longBitsToDouble(reader.readLong());
		dirty = false;
		rawValues = null;
	}
}
