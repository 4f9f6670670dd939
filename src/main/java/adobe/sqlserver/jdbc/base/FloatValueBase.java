/*
 * Holds one real value as a float and serves it to the approximate-number base as a double. Its
 * value comes from another holder in populate, or directly from setFloat. writeValue and readValue
 * serialize it as a null flag followed by the float's raw int bits.
 */
package adobe.sqlserver.jdbc.base;

import java.sql.SQLException;

/**
 * Holds one single-precision value (real columns). fValue means something only while isNull is false.
 */
public abstract class FloatValueBase extends ApproximateValueBase
{
	protected float fValue;

	public FloatValueBase(BaseConnection connection, int type)
	{
		super(connection, type);
	}

	protected double value()
	{
		return fValue;
	}

	protected void setNumber(Number value)
	{
		fValue = value.floatValue();
	}

	protected String text()
	{
		return Float.toString(fValue);
	}

	public void populate(BaseData source) throws SQLException
	{
		super.populate(source);
		// isNull is checked after super.populate; a holder of this same kind hands over its float
		// directly, and any other source converts through getFloat.
		if (!isNull)
		{
			if (source instanceof FloatValueBase)
				fValue = ((FloatValueBase) source).fValue;
			else
				fValue = source.getFloat(connection.getExceptions());
		}
	}

	public void setFloat(float value) throws SQLException
	{
		fValue = value;
		isNull = false;
		dirty = false;
		rawValues = null;
	}

	public Object getObject() throws SQLException
	{
		return isNull() ? null : Float.valueOf(fValue);
	}

	/**
	 * The null flag, then the value when not null.
	 */
	public void writeValue(TdsWriter writer) throws SQLException
	{
		writer.writeBoolean(isNull());
		if (!isNull())
			writer.writeInt(Float.floatToIntBits(fValue));
	}

	public void readValue(TdsReader reader) throws SQLException
	{
		isNull = reader.readBoolean();
		// Reads back the 4-byte int that writeValue wrote, so the float is restored from its bits
		// with no decimal rounding.
		if (!isNull)
			fValue = Float.intBitsToFloat(reader.readInt());
		dirty = false;
		rawValues = null;
	}
}
