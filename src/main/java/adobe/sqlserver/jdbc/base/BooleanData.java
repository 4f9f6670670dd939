/*
 * Holds a boolean column value and converts it for the other JDBC getters, reading null as false
 * or zero, and as null for object and BigDecimal results. Values arrive through the setters,
 * populate, loadValue's raw Boolean or readValue, and the setters and readValue clear the dirty
 * flag and raw values. Its wire form is a null flag followed by the value only when present.
 */
package adobe.sqlserver.jdbc.base;

import java.math.BigDecimal;
import java.sql.SQLException;

public abstract class BooleanData extends BaseData
{
	private static String footprint = "$Revision$";

	protected boolean booleanValue;

	public BooleanData(BaseConnection connection, int type)
	{
		this.sqlType = type;
		this.connection = connection;
	}

	/**
	 * A BooleanData source is copied directly; any other source is converted through its own
	 * getBoolean with this connection's exceptions.
	 */
	public void populate(BaseData source) throws SQLException
	{
		super.populate(source);
		if (!this.isNull)
		{
			if (source instanceof BooleanData)
			{
				this.booleanValue = ((BooleanData)source).booleanValue;
			}
			else
			{
				this.booleanValue = source.getBoolean(this.connection.exceptions);
			}
		}
	}

	public BaseData copy() throws SQLException
	{
		// Always builds a BooleanValueData, whatever subclass this is, so the copy's class may
		// differ from this one's.
		BooleanValueData copy = new BooleanValueData(this.connection);
		if (this.isNull)
		{
			copy.setNullValue();
		}
		else
		{
			copy.setBoolean(this.booleanValue);
		}

		return copy;
	}

	protected void loadValue() throws SQLException
	{
		// Reads the first raw value, which must be a Boolean; a null entry makes this value null.
		Boolean rawValue = (Boolean)this.rawValues[0];
		if (rawValue == null)
		{
			this.isNull = true;
		}
		else
		{
			this.isNull = false;
			this.booleanValue = rawValue.booleanValue();
		}
	}

	public void setBoolean(boolean value) throws SQLException
	{
		this.booleanValue = value;
		this.isNull = false;
		this.dirty = false;
		this.rawValues = null;
	}

	public void setString(String value) throws SQLException
	{
		this.dirty = false;
		this.rawValues = null;
		if (value == null)
		{
			this.isNull = true;
		}
		else
		{
			boolean wasNull = this.isNull;
			this.isNull = false;
			// Input is trimmed and matched ignoring case, so " TRUE " gives true and "0" false;
			// words such as "yes" or "t" are not accepted here.
			value = value.trim();
			this.dirty = false;
			this.rawValues = null;
			// unrecognised text is refused and leaves the current value unchanged
			if (value.equalsIgnoreCase("true"))
			{
				this.booleanValue = true;
			}
			else if (value.equalsIgnoreCase("1"))
			{
				this.booleanValue = true;
			}
			else if (value.equalsIgnoreCase("false"))
			{
				this.booleanValue = false;
			}
			else if (value.equalsIgnoreCase("0"))
			{
				this.booleanValue = false;
			}
			else
			{
				// The raw values were already cleared above, so a refused string still drops them.
				this.isNull = wasNull;
				throw conversionError(null);
			}
		}

	}

	public void setObject(int sqlType, Object value) throws SQLException
	{
		if (value == null)
		{
			this.isNull = true;
		}
		else
		{
			// A non-null value must be a Boolean, or the cast throws.
			this.booleanValue = ((Boolean)value).booleanValue();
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
		return this.isNull ? null : new Boolean(this.booleanValue);
	}

	public BigDecimal getBigDecimal(BaseExceptions exceptions) throws SQLException
	{
		if (this.isNull)
		{
			return null;
		}
		else
		{
			// Gives 1 or 0 with scale 0, built from a double.
			return this.booleanValue ? new BigDecimal(1.0D) : new BigDecimal(0.0D);
		}
	}

	public boolean getBoolean(BaseExceptions exceptions) throws SQLException
	{
		return this.isNull ? false : this.booleanValue;
	}

	public byte getByte(BaseExceptions exceptions) throws SQLException
	{
		return this.isNull ? 0 : (this.booleanValue ? (byte)1 : 0);
	}

	public short getShort(BaseExceptions exceptions) throws SQLException
	{
		return this.isNull ? 0 : (this.booleanValue ? (short)1 : 0);
	}

	/**
	 * Returns whatever flag was last stored, false if none, without checking isNull.
	 */
	public boolean booleanValue() throws SQLException
	{
		return this.booleanValue;
	}

	public int getInt(BaseExceptions exceptions) throws SQLException
	{
		return this.isNull ? 0 : (this.booleanValue ? 1 : 0);
	}

	public long getLong(BaseExceptions exceptions) throws SQLException
	{
		return this.isNull ? 0L : (this.booleanValue ? 1L : 0L);
	}

	public float getFloat(BaseExceptions exceptions) throws SQLException
	{
		return this.isNull ? 0.0F : (this.booleanValue ? 1.0F : 0.0F);
	}

	public double getDouble(BaseExceptions exceptions) throws SQLException
	{
		return this.isNull ? 0.0D : (this.booleanValue ? 1.0D : 0.0D);
	}

	public String getString(int maxLength, BaseExceptions exceptions) throws SQLException
	{
		return this.isNull ? null : String.valueOf(this.booleanValue);
	}

	public void writeValue(TdsWriter writer) throws SQLException
	{
		// The null flag goes first and the value only when non-null; readValue reads in the same
		// order.
		writer.writeBoolean(this.isNull);
		if (!this.isNull)
		{
			writer.writeBoolean(this.booleanValue);
		}

	}

	public void readValue(TdsReader reader) throws SQLException
	{
		// Mirrors writeValue's order; a null read keeps the old booleanValue.
		this.isNull = reader.readBoolean();
		if (!this.isNull)
		{
			this.booleanValue = reader.readBoolean();
		}

		this.dirty = false;
		this.rawValues = null;
	}

	/**
	 * Any non-zero byte is true (a bit read off the wire).
	 */
	public void setByte(byte value) throws SQLException
	{
		setBoolean(value != 0);
	}
}
