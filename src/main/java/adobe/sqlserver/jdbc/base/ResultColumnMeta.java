package adobe.sqlserver.jdbc.base;

import java.sql.ResultSetMetaData;
import java.sql.Types;

/**
 * Description of one result column (or parameter) as the JDBC metadata reports it. The protocol
 * layer fills the fields; ResultSetMetaDataBase reads them. It is also the context handed to the
 * value holders when they fold a value into a row checksum.
 */
public class ResultColumnMeta {

	public String name;
	public String label;
	public String catalogName;
	public String schemaName;
	public String tableName;
	/** Java name of the character encoding of the column's values, when known. */
	public String encoding;

	/** Set from COLINFO: the column is computed, or part of the key. */
	public boolean expression;
	public boolean key;
	/** A column the server sends but the application did not ask for (browse keys). */
	public boolean hidden;

	public TypeInfo typeInfo;

	/** java.sql.Types code. */
	public int sqlType;
	public String typeName;
	public int precision;
	public int scale;
	public int displaySize;

	/** ResultSetMetaData.columnNoNulls (0), columnNullable (1) or columnNullableUnknown (2). */
	public int nullable = ResultSetMetaData.columnNullableUnknown;
	public boolean autoIncrement;
	public boolean caseSensitive;
	public boolean currency;
	public boolean signed;
	public boolean readOnly;
	public boolean writable;
	public boolean definitelyWritable;
	/** DatabaseMetaData.typePredNone (0), typePredChar (1), typePredBasic (2) or typeSearchable (3..4). */
	public int searchable;

	public void setSqlType(int sqlType) {
		this.sqlType = sqlType;
	}

	public int getType() {
		return sqlType;
	}

	public String getLabel() {
		return label != null ? label : name;
	}

	public int getScale() {
		return scale;
	}

	/** The protocol layer leaves the fixed-size numeric types to their type's precision. */
	public int getPrecision() {
		return precision != 0 ? precision : fixedSize(false);
	}

	public int getDisplaySize() {
		return displaySize != 0 ? displaySize : fixedSize(true);
	}

	/** Digits (or characters, with the sign and exponent) of a fixed-size numeric type; else 0. */
	private int fixedSize(boolean display) {
		switch (sqlType) {
			case Types.BIT:
			case Types.BOOLEAN:
				return 1;
			case Types.TINYINT:
				return display ? 4 : 3;
			case Types.SMALLINT:
				return display ? 6 : 5;
			case Types.INTEGER:
				return display ? 11 : 10;
			case Types.BIGINT:
				return display ? 20 : 19;
			case Types.REAL:
				return display ? 14 : 7;
			case Types.FLOAT:
			case Types.DOUBLE:
				return display ? 24 : 15;
			default:
				return 0;
		}
	}

	public String getTypeName() {
		return typeName;
	}

	public String getEncoding() {
		return encoding;
	}

	/**
	 * The Java class getObject returns for a column of this type.
	 */
	public String getClassName() {
		switch (sqlType) {
			case Types.BIT:
			case Types.BOOLEAN:
				return "java.lang.Boolean";
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
				return "java.lang.Integer";
			case Types.BIGINT:
				return "java.lang.Long";
			case Types.REAL:
				return "java.lang.Float";
			case Types.FLOAT:
			case Types.DOUBLE:
				return "java.lang.Double";
			case Types.NUMERIC:
			case Types.DECIMAL:
				return "java.math.BigDecimal";
			case Types.DATE:
				return "java.sql.Date";
			case Types.TIME:
				return "java.sql.Time";
			case Types.TIMESTAMP:
				return "java.sql.Timestamp";
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
				return "[B";
			case Types.BLOB:
				return "java.sql.Blob";
			case Types.CLOB:
				return "java.sql.Clob";
			case Types.NCLOB:
				return "java.sql.NClob";
			case Types.SQLXML:
				return "java.sql.SQLXML";
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case Types.NCHAR:
			case Types.NVARCHAR:
			case Types.LONGNVARCHAR:
				return "java.lang.String";
			default:
				return "java.lang.Object";
		}
	}
}
