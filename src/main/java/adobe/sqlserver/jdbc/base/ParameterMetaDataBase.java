/*
 * Answers ParameterMetaData questions for the parameters of a ParameterRowSet, each numbered from
 * 1 and range-checked against its count. Where the server described a parameter, that
 * ParameterInfo is used. Otherwise type and mode are derived from the slots the application
 * filled, and precision, scale and type name fall back to 0 or null. Signedness and class name are
 * computed from getParameterType, so they follow the same fallback.
 */
package adobe.sqlserver.jdbc.base;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * ParameterMetaData over the parameters of a statement (ParameterRowSet): what the database
 * described of each, else what the application gave.
 */
public class ParameterMetaDataBase implements ParameterMetaData {

	private ParameterRowSet parameters;
	private BaseExceptions exceptions;

	/** For creation by class name; initParameters must follow. */
	public ParameterMetaDataBase() {
	}

	public ParameterMetaDataBase(ParameterRowSet parameters) {
		initParameters(parameters);
	}

	public void initParameters(ParameterRowSet parameters) {
		this.parameters = parameters;
		// Errors come from a BaseExceptions of its own, built over the driver's messages.
		this.exceptions = new BaseExceptions(BaseMessages.getInstance(), false);
	}

	private void check(int param) throws SQLException {
		// For example, with 3 parameters both 0 and 4 fail with error 6112, which names the
		// number.
		if (param < 1 || param > parameters.getColumnCount()) {
			throw exceptions.createException(6112, new String[] {String.valueOf(param)});
		}
	}

	/** The database's description of param, or null when it gave none. */
	private ParameterInfo info(int param) throws SQLException {
		check(param);
		// ParameterRowSet stores descriptions from index 0, so param is shifted down by one.
		return parameters.getParameterInfo(param - 1);
	}

	/** The java.sql.Types code the application gave param, as output or input. */
	private int givenType(int param) {
		// The output slot takes precedence over the input slot, and Types.OTHER is returned when
		// neither slot exists.
		ParameterValue value = parameters.getOutputValueAt(param);
		if (value == null) {
			value = parameters.getValueAt(param);
		}
		return value == null ? Types.OTHER : value.jdbcType;
	}

	public int getParameterCount() throws SQLException {
		return parameters.getColumnCount();
	}

	public int isNullable(int param) throws SQLException {
		ParameterInfo info = info(param);
		return info == null ? ParameterMetaData.parameterNullableUnknown : info.nullability;
	}

	public boolean isSigned(int param) throws SQLException {
		// Decided from the type code alone, so TINYINT, BIT and every non-numeric type are
		// reported as unsigned.
		switch (getParameterType(param)) {
			case Types.SMALLINT:
			case Types.INTEGER:
			case Types.BIGINT:
			case Types.REAL:
			case Types.FLOAT:
			case Types.DOUBLE:
			case Types.NUMERIC:
			case Types.DECIMAL:
				return true;
			default:
				return false;
		}
	}

	public int getPrecision(int param) throws SQLException {
		ParameterInfo info = info(param);
		return info == null ? 0 : info.getLength();
	}

	public int getScale(int param) throws SQLException {
		ParameterInfo info = info(param);
		return info == null ? 0 : info.scale;
	}

	public int getParameterType(int param) throws SQLException {
		ParameterInfo info = info(param);
		return info == null ? givenType(param) : info.jdbcType;
	}

	public String getParameterTypeName(int param) throws SQLException {
		ParameterInfo info = info(param);
		return info == null ? null : info.typeString;
	}

	public String getParameterClassName(int param) throws SQLException {
		// ResultColumnMeta maps the type code to its Java class name in the same way as for result
		// columns.
		ResultColumnMeta meta = new ResultColumnMeta();
		meta.setSqlType(getParameterType(param));
		return meta.getClassName();
	}

	public int getParameterMode(int param) throws SQLException {
		ParameterInfo info = info(param);
		if (info != null) {
			return info.mode;
		}
		// Without a description, a registered output makes the parameter Out, or InOut when an
		// input value is also set; with no output it is In.
		boolean out = parameters.getOutputValueAt(param) != null;
		boolean in = parameters.getValueAt(param) != null && parameters.getValueAt(param).isSet();
		return out ? (in ? ParameterMetaData.parameterModeInOut : ParameterMetaData.parameterModeOut) : ParameterMetaData.parameterModeIn;
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw exceptions.createException(6069, new String[] {iface.getName()});
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}
}
