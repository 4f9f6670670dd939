/*
 * Holds a signed byte column value, filled by the setters, populate, a raw Byte or the wire, and
 * widens it for the other numeric getters, reading null as zero or false, and as null for object
 * and BigDecimal results. Its wire form is a null flag followed by the byte only when present.
 */
package adobe.sqlserver.jdbc.base;

import java.math.BigDecimal;
import java.sql.SQLException;

public abstract class ByteData extends BaseData
{
	private static String footprint = "$Revision$";

	protected byte value;

	public ByteData(BaseConnection connection, int type)
	{
		this.sqlType = type;
		this.connection = connection;
	}

	public BaseData copy() throws SQLException
	{
		// Always yields a ByteValueData, so the copy's class may differ from this one's.
		ByteValueData copy = new ByteValueData(this.connection);
		if (this.isNull)
		{
			copy.setNullValue();
		}
		else
		{
			copy.setByte(this.value);
		}

		return copy;
	}

	/**
	 * A ByteData source is copied directly; any other source goes through its getByte.
	 */
	public void populate(BaseData source) throws SQLException
	{
		super.populate(source);
		if (!this.isNull)
		{
			if (source instanceof ByteData)
			{
				this.value = ((ByteData)source).value;
			}
			else
			{
				this.value = source.getByte(this.connection.exceptions);
			}
		}
	}

	protected void loadValue() throws SQLException
	{
		// The first raw value must be a Byte; a null entry makes this value null.
		Byte rawValue = (Byte)this.rawValues[0];
		if (rawValue == null)
		{
			this.isNull = true;
		}
		else
		{
			this.isNull = false;
			this.value = rawValue.byteValue();
		}
	}

	public void setByte(byte newValue) throws SQLException
	{
		this.value = newValue;
		this.isNull = false;
		this.dirty = false;
		this.rawValues = null;
	}

	public void setObject(int sqlType, Object newValue) throws SQLException
	{
		if (newValue == null)
		{
			this.isNull = true;
		}
		else
		{
			// A non-null value must be a Byte, or the cast throws.
			this.value = ((Byte)newValue).byteValue();
			this.isNull = false;
		}

		this.dirty = false;
		this.rawValues = null;
	}

	public void setNull(int sqlType) throws SQLException
	{
		if (!this.supportsNull(sqlType))
		{
			throw new SQLException("It is a development-time error to specify this type to 'setNull' on this BaseData object.", "HY000");
		}
		else
		{
			this.isNull = true;
			this.dirty = false;
			this.rawValues = null;
		}
	}

	public Object getObject() throws SQLException
	{
		return this.isNull ? null : new Byte(this.value);
	}

	public BigDecimal getBigDecimal(BaseExceptions exceptions) throws SQLException
	{
		if (this.isNull)
		{
			return null;
		}
		else
		{
			try
			{
				// Any non-SQL failure is reported as the exceptions factory's error 6024.
				return new BigDecimal((double)this.value);
			}
			catch (Exception e)
			{
				if (e instanceof SQLException)
				{
					throw (SQLException)e;
				}
				else
				{
					throw exceptions.createException(6024);
				}
			}
		}
	}

	public boolean getBoolean(BaseExceptions exceptions) throws SQLException
	{
		// Any non-zero byte, including negatives, reads as true.
		return this.isNull ? false : this.value != 0;
	}

	public byte getByte(BaseExceptions exceptions) throws SQLException
	{
		return this.isNull ? 0 : this.value;
	}

	public short getShort(BaseExceptions exceptions) throws SQLException
	{
		// Widening keeps the sign, e.g. a stored -1 gives -1.
		return this.isNull ? (short)0 : (short)this.value;
	}

	/**
	 * Returns the stored byte without checking isNull, unlike the overload below.
	 */
	public int getInt() throws SQLException
	{
		return (int)this.value;
	}

	public int getInt(BaseExceptions exceptions) throws SQLException
	{
		return this.isNull ? 0 : (int)this.value;
	}

	public long getLong(BaseExceptions exceptions) throws SQLException
	{
		return this.isNull ? 0L : (long)this.value;
	}

	public float getFloat(BaseExceptions exceptions) throws SQLException
	{
		return this.isNull ? 0.0F : (float)this.value;
	}

	public double getDouble(BaseExceptions exceptions) throws SQLException
	{
		return this.isNull ? 0.0D : (double)this.value;
	}

	public String getString(int maxLength, BaseExceptions exceptions) throws SQLException
	{
		// E.g. -5 gives "-5"; maxLength is not applied.
		return this.isNull ? null : String.valueOf(this.value);
	}

	public void writeValue(TdsWriter writer) throws SQLException
	{
		writer.writeBoolean(this.isNull);
		if (!this.isNull)
		{
			writer.writeByte(this.value);
		}

	}

	public void readValue(TdsReader reader) throws SQLException
	{
		// Reads the null flag, then the byte only when present, matching writeValue; on null the
		// old byte stays.
		this.isNull = reader.readBoolean();
		if (!this.isNull)
		{
			this.value = reader.readByte();
		}

		this.dirty = false;
		this.rawValues = null;
	}
}
