package adobe.sqlserver.jdbc.base;

import adobe.sqlserver.util.CharsetCodec;
import adobe.sqlserver.util.ScaledDecimal;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * One input or output slot of a statement parameter. Each setter puts the value in a new holder
 * of the matching driver type (the type codes of BaseData), made by the connection; an output
 * slot is filled the same way when the server returns the value.
 */
public class ParameterValue {

	/** Parameter name (named binding and procedure calls), or null. */
	public String name;
	/** java.sql.Types code the application gave. */
	public int jdbcType;
	/** TDS type to send as, when the server described the parameter; 0 otherwise. */
	public int tdsType;
	/** Scale of a registered output parameter. */
	public int scale;
	/** Codec for a character value that must be encoded otherwise than the connection does. */
	public CharsetCodec codec;
	/** The server's description of the parameter type, copied from ParameterInfo. */
	public String typeDetails;

	private final AbstractConnection factory;
	private BaseData data;
	private boolean set;

	public ParameterValue(AbstractConnection factory, int jdbcType) {
		this.factory = factory;
		this.jdbcType = jdbcType;
	}

	public BaseData getData() {
		return data;
	}

	/** Whether a value (NULL included) has been given. */
	public boolean isSet() {
		return set;
	}

	public void setValue(BaseData value) {
		this.data = value;
		this.set = value != null;
	}

	private BaseData holder(int typeCode) throws SQLException {
		data = factory.createDataValue(typeCode, TypeInfoImpl.INSTANCE);
		set = true;
		return data;
	}

	public void setNull(int typeCode) throws SQLException {
		holder(typeCode == 0 ? 10 : typeCode).setNull(typeCode);
	}

	/** A Java value as holder type typeCode (0: the type the value itself calls for). */
	public void setObject(int typeCode, Object value) throws SQLException {
		if (value == null) {
			setNull(typeCode);
		} else {
			if (typeCode == 0) {
				typeCode = BaseData.inferType(value);
			}
			holder(typeCode).setObject(typeCode, value);
		}
	}

	public void setString(String value) throws SQLException {
		holder(10).setString(value);
	}

	public void setBoolean(boolean value) throws SQLException {
		holder(9).setBoolean(value);
	}

	public void setByte(byte value) throws SQLException {
		holder(3).setByte(value);
	}

	public void setShort(short value) throws SQLException {
		holder(3).setShort(value);
	}

	public void setInt(int value) throws SQLException {
		holder(4).setInt(value);
	}

	public void setLong(long value) throws SQLException {
		holder(5).setLong(value);
	}

	public void setFloat(float value) throws SQLException {
		holder(6).setFloat(value);
	}

	public void setDouble(double value) throws SQLException {
		holder(7).setDouble(value);
	}

	public void setBigDecimal(BigDecimal value) throws SQLException {
		holder(8).setBigDecimal(value);
	}

	public void setScaledDecimal(ScaledDecimal value) throws SQLException {
		holder(8).setScaledDecimal(value);
	}

	public void setBytes(byte[] value) throws SQLException {
		holder(2).setBytes(value);
	}

	public void setBinary(byte[] value, int typeCode) throws SQLException {
		holder(typeCode).setBinary(value, typeCode);
	}

	public void setTemporal(byte[] value, int length, int scale, boolean encrypted, int typeCode) throws SQLException {
		holder(typeCode).setTemporal(value, length, scale, encrypted, typeCode);
	}

	public void setTemporalString(String value, boolean legacyFormat, int typeCode) throws SQLException {
		holder(typeCode).setTemporalString(value, legacyFormat, typeCode);
	}

	/** A date, time or timestamp (holder type 13). */
	public void setDateTime(DateTimeValue value) throws SQLException {
		holder(13).setDateTime(value);
	}

	public void setBinaryStream(InputStream value) throws SQLException {
		holder(14).setBinaryStream(value);
	}

	public void setAsciiStream(InputStream value) throws SQLException {
		holder(15).setAsciiStream(value);
	}

	/** Characters as a stream of 2-byte chars, high byte first. */
	public void setCharacterStream(InputStream value) throws SQLException {
		holder(18).setCharacterStream(value);
	}

	public void setCharacterStream(Reader value) throws SQLException {
		holder(18).setCharacterStream(value);
	}
}
