package adobe.sqlserver.jdbc.base;

import java.sql.ParameterMetaData;

/**
 * What the server describes of one statement parameter (ParameterMetaData).
 */
public class ParameterInfo {

	/** ParameterMetaData.parameterModeIn (1), InOut (2) or Out (4). */
	public int mode = ParameterMetaData.parameterModeIn;
	public String label;
	/** java.sql.Types code. */
	public int jdbcType;
	/** The driver's holder type code for jdbcType. */
	public int sqlType;
	/** Digits of a number, declared length of a character or binary parameter. */
	public int precision;
	public int scale;
	public int maxDisplaySize;
	/** ParameterMetaData.parameterNoNulls (0), Nullable (1) or NullableUnknown (2). */
	public int nullability = ParameterMetaData.parameterNullableUnknown;
	/** Server type name, e.g. VARCHAR or DATETIME2. */
	public String typeString;
	public String typeDetails;

	/** Declared length of a character or binary parameter (the digits of a decimal). */
	public int getLength() {
		return precision > 0 ? precision : maxDisplaySize;
	}

	/** Digits after the point (decimal) or of the fraction of seconds (time types). */
	public int getDecimalDigits() {
		return scale;
	}
}
