// Stand-in for SQL Server (test support, not part of the driver): H2 column types as TDS types.
package standin.sqlserver;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

/**
 * One result column: the TDS type an H2 column is sent as (the nullable form), its
 * COLMETADATA entry and its values. Integers go as INTN, booleans as BITN, REAL/DOUBLE as FLTN,
 * NUMERIC/DECIMAL as NUMERICN/DECIMALN (precision at most 38), CHAR as NCHAR, other character
 * data as NVARCHAR, binary data as BIGBINARY/BIGVARBINARY, UUID as GUID, DATE/TIME/TIMESTAMP/
 * TIMESTAMP WITH TIME ZONE as DATEN/TIMEN/DATETIME2N/DATETIMEOFFSETN (NVARCHAR text below TDS 7.3).
 * Longer than 4000 characters or 8000 bytes, a value goes as an (max) type in PLP chunks. CLOB
 * and BLOB (text, ntext and image columns) go as TEXT/NTEXT/IMAGE, each value behind a text pointer.
 * A select list's CAST(... AS type) to a type H2 does not keep apart goes as that type ({@link #declared}).
 */
final class TdsColumn {
    static final int GUID = 0x24, INTN = 0x26, DATEN = 0x28, TIMEN = 0x29, DATETIME2N = 0x2A,
            DATETIMEOFFSETN = 0x2B, BITN = 0x68, DECIMALN = 0x6A, NUMERICN = 0x6C, FLTN = 0x6D,
            BIGVARBINARY = 0xA5, BIGBINARY = 0xAD, NVARCHAR = 0xE7, NCHAR = 0xEF;
    static final int IMAGE = 0x22, TEXT = 0x23, INT1 = 0x30, BIT = 0x32, INT2 = 0x34, INT4 = 0x38, DATETIM4 = 0x3A,
            FLT4 = 0x3B, MONEY = 0x3C, DATETIME = 0x3D, FLT8 = 0x3E, SSVARIANT = 0x62, NTEXT = 0x63, MONEYN = 0x6E,
            DATETIMN = 0x6F, MONEY4 = 0x7A, INT8 = 0x7F, BIGVARCHAR = 0xA7, BIGCHAR = 0xAF;
    /** The length in characters of an ntext column: how a CLOB that stands for ntext is told from text (see BatchRunner). */
    static final int NTEXT_CHARS = 0x3FFFFFFF;
    /** The maximum length that marks an (max) type, whose values go in partially length-prefixed chunks. */
    static final int PLP = 0xFFFF;
    /** SQL_Latin1_General_CP1_CI_AS: LCID 0x0409, ignore case, kana and width; sort order 52. */
    static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};
    static final String COLLATION_NAME = "SQL_Latin1_General_CP1_CI_AS";
    private static final int[] TIME_LENGTHS = {3, 3, 3, 4, 4, 5, 5, 5};
    // The first day of date and datetime2 values, and the zero of datetime and smalldatetime values.
    static final LocalDate DAY_ONE = LocalDate.of(1, 1, 1);
    static final LocalDateTime DATETIME_ZERO = LocalDateTime.of(1900, 1, 1, 0, 0);
    private static final int CHUNK = 8000;

    final String name;
    final int type, length, precision, scale, flags;
    /** Database, schema and table of a text, ntext or image column (COLMETADATA names them); none for an expression. */
    String[] table = {};
    /** A sql_variant's values: the column they go as inside it (a base type: fixed forms, no (max) types). */
    TdsColumn inner;
    /** Set when the column is an encrypted one and the client asked for column encryption; its key's place in the key table. */
    ColumnEncryption.Column encrypted;
    int keyOrdinal;

    private TdsColumn(String name, int type, int length, int precision, int scale, int flags) {
        this.name = name;
        this.type = type;
        this.length = length;
        this.precision = precision;
        this.scale = scale;
        this.flags = flags;
    }

    /** Maps column i of an H2 result; dateTypes is false below TDS 7.3, which has no date or time types. */
    static TdsColumn of(ResultSetMetaData md, int i, boolean dateTypes) throws SQLException {
        // Flags: 0x01 nullable, 0x08 updatability unknown (a table column), 0x10 identity.
        int flags = (md.isNullable(i) != ResultSetMetaData.columnNoNulls ? 0x01 : 0)
                | (md.getTableName(i).isEmpty() ? 0 : 0x08) | (md.isAutoIncrement(i) ? 0x10 : 0);
        TdsColumn column = of(md.getColumnLabel(i), md.getColumnType(i), md.getColumnTypeName(i), md.getPrecision(i),
                md.getScale(i), flags, dateTypes);
        if (column.isText() && !md.getTableName(i).isEmpty()) {
            column.table = new String[] {md.getCatalogName(i), md.getSchemaName(i), md.getTableName(i)};
        }
        return column;
    }

    /** Maps an H2 type (a parameter's, or a column's) to the TDS type it goes as. */
    static TdsColumn of(String name, int jdbcType, String typeName, int p, int scale, int flags, boolean dateTypes) {
        int sc = Math.min(Math.max(scale, 0), 7);
        if (!dateTypes && (jdbcType == Types.DATE || jdbcType == Types.TIME || jdbcType == Types.TIMESTAMP
                || jdbcType == Types.TIMESTAMP_WITH_TIMEZONE)) {
            jdbcType = Types.VARCHAR;
            p = 34;
        }
        switch (jdbcType) {
            case Types.TINYINT: return new TdsColumn(name, INTN, 1, 3, 0, flags);
            case Types.SMALLINT: return new TdsColumn(name, INTN, 2, 5, 0, flags);
            case Types.INTEGER:
            case Types.NULL: return new TdsColumn(name, INTN, 4, 10, 0, flags);
            case Types.BIGINT: return new TdsColumn(name, INTN, 8, 19, 0, flags);
            case Types.BOOLEAN:
            case Types.BIT: return new TdsColumn(name, BITN, 1, 1, 0, flags);
            case Types.REAL: return new TdsColumn(name, FLTN, 4, 24, 0, flags);
            case Types.FLOAT:
            case Types.DOUBLE: return new TdsColumn(name, FLTN, 8, 53, 0, flags);
            case Types.NUMERIC:
            case Types.DECIMAL:
                if (typeName.startsWith("DECFLOAT")) {
                    return new TdsColumn(name, FLTN, 8, 53, 0, flags);
                }
                int digits = Math.min(Math.max(p, 1), 38);
                return new TdsColumn(name, jdbcType == Types.DECIMAL ? DECIMALN : NUMERICN,
                        digits <= 9 ? 5 : digits <= 19 ? 9 : digits <= 28 ? 13 : 17, digits,
                        Math.min(Math.max(scale, 0), digits), flags);
            case Types.DATE: return new TdsColumn(name, DATEN, 3, 10, 0, flags);
            case Types.TIME: return new TdsColumn(name, TIMEN, TIME_LENGTHS[sc], 8 + (sc > 0 ? sc + 1 : 0), sc, flags);
            case Types.TIMESTAMP:
                return new TdsColumn(name, DATETIME2N, TIME_LENGTHS[sc] + 3, 19 + (sc > 0 ? sc + 1 : 0), sc, flags);
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return new TdsColumn(name, DATETIMEOFFSETN, TIME_LENGTHS[sc] + 5, 26 + (sc > 0 ? sc + 1 : 0), sc, flags);
            case Types.BINARY:
                if (typeName.equals("UUID")) {
                    return new TdsColumn(name, GUID, 16, 36, 0, flags);
                }
                return p > 0 && p <= 8000 ? new TdsColumn(name, BIGBINARY, p, p, 0, flags) : max(name, BIGVARBINARY, flags);
            case Types.BLOB: return text(name, IMAGE, flags);
            case Types.CLOB: return text(name, p == NTEXT_CHARS ? NTEXT : TEXT, flags);
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.JAVA_OBJECT:
                return p > 0 && p <= 8000 ? new TdsColumn(name, BIGVARBINARY, p, p, 0, flags) : max(name, BIGVARBINARY, flags);
            case Types.CHAR:
            case Types.NCHAR:
                if (p > 0 && p <= 4000) {
                    return new TdsColumn(name, NCHAR, p * 2, p, 0, flags);
                }
                return max(name, NVARCHAR, flags);
            default:
                // VARCHAR and every other H2 type travel as their text.
                return p > 0 && p <= 4000 ? new TdsColumn(name, NVARCHAR, p * 2, p, 0, flags) : max(name, NVARCHAR, flags);
        }
    }

    private static TdsColumn max(String name, int type, int flags) {
        return new TdsColumn(name, type, PLP, Integer.MAX_VALUE, 0, flags);
    }

    // A text, ntext or image column: lengths (ntext's in bytes) as SQL Server gives them.
    private static TdsColumn text(String name, int type, int flags) {
        return type == NTEXT ? new TdsColumn(name, NTEXT, 2 * NTEXT_CHARS, NTEXT_CHARS, 0, flags)
                : new TdsColumn(name, type, Integer.MAX_VALUE, Integer.MAX_VALUE, 0, flags);
    }

    /**
     * The column that CAST(... AS type[(size)]) makes, for the types H2 does not keep apart: tinyint, smallint, int,
     * bigint, bit, real and float (their fixed forms when notNull: a literal operand, or a NOT NULL column), money,
     * smallmoney, datetime and smalldatetime (fixed or nullable form), char/varchar in the collation's code page,
     * text, ntext, image, and sql_variant holding its values as the column h2 (the operand) goes. Null for the
     * other types: they go as H2 describes them (h2).
     */
    static TdsColumn declared(TdsColumn h2, String type, String size, boolean notNull) {
        String name = h2.name;
        int flags = notNull ? h2.flags & ~0x01 : h2.flags | 0x01;
        int n = size == null ? 30 : size.equalsIgnoreCase("max") ? PLP : Integer.parseInt(size);
        boolean max = n == PLP || n > 8000;
        switch (type.toLowerCase(Locale.ROOT)) {
            case "tinyint": return new TdsColumn(name, notNull ? INT1 : INTN, 1, 3, 0, flags); // on H2 a SMALLINT
            case "smallint": return new TdsColumn(name, notNull ? INT2 : INTN, 2, 5, 0, flags);
            case "int": return new TdsColumn(name, notNull ? INT4 : INTN, 4, 10, 0, flags);
            case "bigint": return new TdsColumn(name, notNull ? INT8 : INTN, 8, 19, 0, flags);
            case "bit": return new TdsColumn(name, notNull ? BIT : BITN, 1, 1, 0, flags);
            case "real": return new TdsColumn(name, notNull ? FLT4 : FLTN, 4, 24, 0, flags);
            case "float": return new TdsColumn(name, notNull ? FLT8 : FLTN, 8, 53, 0, flags);
            case "money": return new TdsColumn(name, notNull ? MONEY : MONEYN, 8, 19, 4, flags);
            case "smallmoney": return new TdsColumn(name, notNull ? MONEY4 : MONEYN, 4, 10, 4, flags);
            case "datetime": return new TdsColumn(name, notNull ? DATETIME : DATETIMN, 8, 23, 3, flags);
            case "smalldatetime": return new TdsColumn(name, notNull ? DATETIM4 : DATETIMN, 4, 16, 0, flags);
            case "varchar": return max ? max(name, BIGVARCHAR, flags) : new TdsColumn(name, BIGVARCHAR, n, n, 0, flags);
            case "char": return new TdsColumn(name, BIGCHAR, Math.min(n, 8000), Math.min(n, 8000), 0, flags);
            case "text": return text(name, TEXT, flags);
            case "ntext": return text(name, NTEXT, flags);
            case "image": return text(name, IMAGE, flags);
            case "sql_variant": {
                TdsColumn variant = new TdsColumn(name, SSVARIANT, 8016, 0, 0, h2.flags | 0x01);
                // Inside a variant a value goes as its base type: the fixed form of the nullable ones.
                int base = switch (h2.type) {
                    case INTN -> h2.length == 1 ? INT1 : h2.length == 2 ? INT2 : h2.length == 4 ? INT4 : INT8;
                    case BITN -> BIT;
                    case FLTN -> h2.length == 4 ? FLT4 : FLT8;
                    case MONEYN -> h2.length == 4 ? MONEY4 : MONEY;
                    case DATETIMN -> h2.length == 4 ? DATETIM4 : DATETIME;
                    default -> h2.type;
                };
                variant.inner = new TdsColumn(name, base, h2.length, h2.precision, h2.scale, h2.flags);
                return variant;
            }
            default: return null;
        }
    }

    private static boolean isFixed(int type) {
        return type == INT1 || type == INT2 || type == INT4 || type == INT8 || type == BIT || type == FLT4 || type == FLT8
                || type == MONEY || type == MONEY4 || type == DATETIME || type == DATETIM4;
    }

    private boolean isText() {
        return type == TEXT || type == NTEXT || type == IMAGE;
    }

    // ---- the column's type as SQL Server names it (describe and catalog procedures) ----

    /** The type's name in sys.types. */
    String typeName() {
        return switch (type) {
            case INTN -> length == 1 ? "tinyint" : length == 2 ? "smallint" : length == 8 ? "bigint" : "int";
            case BITN -> "bit";
            case FLTN -> length == 4 ? "real" : "float";
            case DECIMALN -> "decimal";
            case NUMERICN -> "numeric";
            case GUID -> "uniqueidentifier";
            case DATEN -> "date";
            case TIMEN -> "time";
            case DATETIME2N -> "datetime2";
            case DATETIMEOFFSETN -> "datetimeoffset";
            case BIGBINARY -> "binary";
            case BIGVARBINARY -> "varbinary";
            case NCHAR -> "nchar";
            case TEXT -> "text";
            case NTEXT -> "ntext";
            case IMAGE -> "image";
            case SSVARIANT -> "sql_variant";
            default -> "nvarchar";
        };
    }

    /** The type with its arguments: nvarchar(20), nvarchar(max), decimal(10,2), datetime2(7)... */
    String declaration() {
        return switch (type) {
            case DECIMALN, NUMERICN -> typeName() + "(" + precision + "," + scale + ")";
            case TIMEN, DATETIME2N, DATETIMEOFFSETN -> typeName() + "(" + scale + ")";
            case BIGBINARY, BIGVARBINARY, NCHAR, NVARCHAR -> typeName() + "(" + (length == PLP ? "max" : String.valueOf(
                    type == NCHAR || type == NVARCHAR ? length / 2 : length)) + ")";
            default -> typeName();
        };
    }

    /** system_type_id: for these types the same number as their TDS type (nullable forms aside). */
    int systemTypeId() {
        return switch (type) {
            case INTN -> length == 1 ? 48 : length == 2 ? 52 : length == 8 ? 127 : 56;
            case BITN -> 104;
            case FLTN -> length == 4 ? 59 : 62;
            default -> type; // TEXT, NTEXT and IMAGE too
        };
    }

    /** max_length in bytes, -1 for an (max) type, 16 (the text pointer) for text, ntext and image. */
    int maxLength() {
        return length == PLP ? -1 : isText() ? 16 : length;
    }

    /** precision as sys.columns has it: digits of a number or a date/time type, 0 for the others. */
    int typePrecision() {
        return type == GUID || type == BIGBINARY || type == BIGVARBINARY || type == NCHAR || type == NVARCHAR
                || isText() ? 0 : precision;
    }

    /** The ODBC SQL type (DATA_TYPE of the catalog procedures). */
    int odbcType() {
        return switch (type) {
            case INTN -> length == 1 ? -6 : length == 2 ? 5 : length == 8 ? -5 : 4;
            case BITN -> -7;
            case FLTN -> length == 4 ? 7 : 6;
            case DECIMALN -> 3;
            case NUMERICN -> 2;
            case GUID -> -11;
            case DATEN -> 91;
            case TIMEN -> -154;
            case DATETIME2N -> 93;
            case DATETIMEOFFSETN -> -155;
            case BIGBINARY -> -2;
            case BIGVARBINARY -> -3;
            case NCHAR -> -8;
            case TEXT -> -1;
            case NTEXT -> -10;
            case IMAGE -> -4;
            default -> -9;
        };
    }

    boolean isCharacter() {
        return type == NCHAR || type == NVARCHAR;
    }

    /** Whether the column's values have a collation: character data, text and ntext included. */
    boolean hasCollation() {
        return isCharacter() || type == BIGCHAR || type == BIGVARCHAR || type == TEXT || type == NTEXT;
    }

    /**
     * COLMETADATA entry: user type, flags, TYPE_INFO, (text, ntext, image: the table's name in parts), (an encrypted
     * column: flag 0x0800 and its crypto metadata), column name.
     */
    void writeMetadata(TokenWriter w) {
        writeTypeInfo(w.i(0).s(flags | (encrypted != null ? 0x0800 : 0)));
        if (isText()) {
            w.b(table.length);
            for (String part : table) {
                w.usVarChar(part);
            }
        }
        if (encrypted != null) {
            // Key ordinal, user type, plaintext TYPE_INFO, algorithm 2 (AEAD_AES_256_CBC_HMAC_SHA256), encryption type, normalization 1.
            encrypted.plain().writeTypeInfo(w.s(keyOrdinal).i(0));
            w.b(2).b(encrypted.type()).b(1);
        }
        w.bVarChar(name);
    }

    /** TYPE_INFO: the type and its length, precision and scale, or collation. */
    void writeTypeInfo(TokenWriter w) {
        w.b(type);
        switch (type) {
            case INTN, BITN, FLTN, GUID, MONEYN, DATETIMN -> w.b(length);
            case DECIMALN, NUMERICN -> w.b(length).b(precision).b(scale);
            case TIMEN, DATETIME2N, DATETIMEOFFSETN -> w.b(scale);
            case NVARCHAR, NCHAR, BIGVARCHAR, BIGCHAR -> w.s(length).bytes(COLLATION);
            case TEXT, NTEXT -> w.i(length).bytes(COLLATION);
            case IMAGE, SSVARIANT -> w.i(length);
            case BIGVARBINARY, BIGBINARY -> w.s(length);
            default -> { } // DATEN and the fixed-length types have no length
        }
    }

    /** Bytes a NULL takes in a ROW: what an NBCROW saves on it. */
    int nullLength() {
        return length == PLP ? 8 : type == NVARCHAR || type == NCHAR || type == BIGVARBINARY || type == BIGBINARY
                || type == BIGVARCHAR || type == BIGCHAR ? 2 : type == SSVARIANT ? 4 : isFixed(type) ? 0 : 1;
    }

    /**
     * Reads the value of column i of the current row, ready to write, or null for SQL NULL.
     * Character and binary data come back as bytes; textSize cuts (max) values as SET TEXTSIZE does.
     */
    Object fetch(ResultSet rs, int i, int textSize) throws SQLException {
        if (type == SSVARIANT) {
            return inner.fetch(rs, i, textSize);
        }
        Object value = switch (type) {
            case INTN, INT1, INT2, INT4, INT8 -> rs.getLong(i);
            case BITN, BIT -> rs.getBoolean(i);
            case FLTN, FLT4, FLT8 -> rs.getDouble(i);
            case DECIMALN, NUMERICN, MONEY, MONEY4, MONEYN -> rs.getBigDecimal(i);
            case DATETIME, DATETIM4, DATETIMN -> rs.getObject(i, LocalDateTime.class);
            case BIGVARCHAR, BIGCHAR, TEXT -> {
                String text = rs.getString(i);
                yield text == null ? null : text.getBytes(TypeInfo.ANSI);
            }
            case GUID -> rs.getObject(i, UUID.class);
            case DATEN -> rs.getObject(i, LocalDate.class);
            case TIMEN -> rs.getObject(i, LocalTime.class);
            case DATETIME2N -> rs.getObject(i, LocalDateTime.class);
            case DATETIMEOFFSETN -> rs.getObject(i, OffsetDateTime.class);
            case BIGVARBINARY, BIGBINARY, IMAGE -> rs.getBytes(i);
            default -> {
                String text = rs.getString(i);
                yield text == null ? null : text.getBytes(StandardCharsets.UTF_16LE);
            }
        };
        if (value == null || rs.wasNull()) {
            return null;
        }
        if (length == 1 && (type == INTN || type == INT1) && ((Long) value < 0 || (Long) value > 255)) {
            throw new ServerError(220, 16, "Arithmetic overflow error for data type tinyint, value = " + value + ".");
        }
        if (value instanceof BigDecimal) {
            BigDecimal scaled = ((BigDecimal) value).setScale(scale, RoundingMode.HALF_UP);
            if (scaled.unscaledValue().abs().compareTo(BigInteger.TEN.pow(precision)) >= 0) {
                throw new ServerError(8115, 16, "Arithmetic overflow error converting " + value
                        + " to data type numeric(" + precision + "," + scale + ").");
            }
            return scaled;
        }
        if (value instanceof byte[] && (length == PLP || isText()) && ((byte[]) value).length > textSize) {
            int cut = type == NVARCHAR || type == NTEXT ? textSize & ~1 : textSize;
            return Arrays.copyOf((byte[]) value, cut);
        }
        return value;
    }

    /** Writes one value from {@link #fetch}, with its length prefix; null writes the NULL marker. */
    void writeValue(TokenWriter w, Object value) {
        if (value == null) {
            if (length == PLP) {
                w.l(-1L);
            } else if (type == SSVARIANT) {
                w.i(0);
            } else if (nullLength() == 2) {
                w.s(0xFFFF);
            } else {
                w.b(0);
            }
            return;
        }
        switch (type) {
            case INTN, INT1, INT2, INT4, INT8 -> {
                long v = (Long) value;
                if (type == INTN) {
                    w.b(length);
                }
                for (int k = 0; k < length; k++) {
                    w.b((int) (v >> 8 * k));
                }
            }
            case BITN -> w.b(1).b((Boolean) value ? 1 : 0);
            case BIT -> w.b((Boolean) value ? 1 : 0);
            case FLT4 -> w.i(Float.floatToIntBits(((Double) value).floatValue()));
            case FLT8 -> w.l(Double.doubleToLongBits((Double) value));
            case MONEY, MONEY4, MONEYN -> {
                // Units of 1/10000: money the high 4 bytes first, then the low 4; smallmoney 4 bytes.
                long units = ((BigDecimal) value).unscaledValue().longValue();
                if (type == MONEYN) {
                    w.b(length);
                }
                if (length == 8) {
                    w.i((int) (units >> 32));
                }
                w.i((int) units);
            }
            case DATETIME, DATETIM4, DATETIMN -> {
                // datetime: days since 1900-01-01 and 1/300 seconds, 4 bytes each; smalldatetime: days and minutes, 2 each.
                LocalDateTime t = (LocalDateTime) value;
                long nanos = t.toLocalTime().toNanoOfDay(), days = ChronoUnit.DAYS.between(DATETIME_ZERO.toLocalDate(), t);
                if (type == DATETIMN) {
                    w.b(length);
                }
                if (length == 4) {
                    long minutes = (nanos + 30_000_000_000L) / 60_000_000_000L;
                    w.s((int) (days + minutes / 1440)).s((int) (minutes % 1440));
                } else {
                    long ticks = Math.round(nanos * 3 / 10_000_000.0);
                    w.i((int) (days + ticks / 25_920_000)).i((int) (ticks % 25_920_000));
                }
            }
            case TEXT, NTEXT, IMAGE -> {
                // A text pointer (16 bytes) and timestamp (8), then the value with a 4-byte length.
                byte[] v = (byte[]) value;
                w.b(16).bytes(new byte[24]).i(v.length).bytes(v);
            }
            case SSVARIANT -> {
                // Total length, base type, property count and properties, then the value without its length prefix.
                TokenWriter data = new TokenWriter(null, Integer.MAX_VALUE);
                inner.writeValue(data, value);
                byte[] v = data.written();
                int prefix = inner.nullLength();
                int props = switch (inner.type) {
                    case DECIMALN, NUMERICN, BIGVARBINARY, BIGBINARY -> 2;
                    case BIGVARCHAR, BIGCHAR, NVARCHAR, NCHAR -> 7;
                    case TIMEN, DATETIME2N, DATETIMEOFFSETN -> 1;
                    default -> 0;
                };
                w.i(2 + props + v.length - prefix).b(inner.type).b(props);
                switch (inner.type) {
                    case DECIMALN, NUMERICN -> w.b(inner.precision).b(inner.scale);
                    case BIGVARBINARY, BIGBINARY -> w.s(inner.length);
                    case BIGVARCHAR, BIGCHAR, NVARCHAR, NCHAR -> w.bytes(COLLATION).s(inner.length);
                    case TIMEN, DATETIME2N, DATETIMEOFFSETN -> w.b(inner.scale);
                    default -> { }
                }
                w.bytes(v, prefix, v.length - prefix);
            }
            case FLTN -> {
                double v = (Double) value;
                if (length == 4) {
                    w.b(4).i(Float.floatToIntBits((float) v));
                } else {
                    w.b(8).l(Double.doubleToLongBits(v));
                }
            }
            case DECIMALN, NUMERICN -> {
                // Sign byte (1 positive, 0 negative), then the unscaled magnitude little-endian.
                BigInteger unscaled = ((BigDecimal) value).unscaledValue();
                byte[] magnitude = unscaled.abs().toByteArray();
                w.b(length).b(unscaled.signum() < 0 ? 0 : 1);
                for (int k = 0; k < length - 1; k++) {
                    w.b(k < magnitude.length ? magnitude[magnitude.length - 1 - k] : 0);
                }
            }
            case GUID -> {
                // The first three groups little-endian, the last eight bytes as they stand.
                byte[] g = ByteBuffer.allocate(16).putLong(((UUID) value).getMostSignificantBits())
                        .putLong(((UUID) value).getLeastSignificantBits()).array();
                w.b(16).b(g[3]).b(g[2]).b(g[1]).b(g[0]).b(g[5]).b(g[4]).b(g[7]).b(g[6]).bytes(g, 8, 8);
            }
            case DATEN -> date(w.b(3), (LocalDate) value);
            case TIMEN -> time(w.b(length), (LocalTime) value);
            case DATETIME2N -> {
                LocalDateTime t = (LocalDateTime) value;
                date(time(w.b(length), t.toLocalTime()), t.toLocalDate());
            }
            case DATETIMEOFFSETN -> {
                // Time and date in UTC, then the offset in minutes.
                OffsetDateTime t = (OffsetDateTime) value;
                LocalDateTime utc = t.withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime();
                date(time(w.b(length), utc.toLocalTime()), utc.toLocalDate()).s(t.getOffset().getTotalSeconds() / 60);
            }
            default -> {
                byte[] v = (byte[]) value;
                if (length != PLP) {
                    w.s(v.length).bytes(v);
                    return;
                }
                // PLP: the total length, chunks each with a 4-byte length, and a zero-length terminator.
                w.l(v.length);
                for (int at = 0; at < v.length; at += CHUNK) {
                    int n = Math.min(CHUNK, v.length - at);
                    w.i(n).bytes(v, at, n);
                }
                w.i(0);
            }
        }
    }

    // Days since 0001-01-01, 3 bytes.
    private static TokenWriter date(TokenWriter w, LocalDate d) {
        long days = ChronoUnit.DAYS.between(DAY_ONE, d);
        return w.b((int) days).b((int) (days >> 8)).b((int) (days >> 16));
    }

    // Units of 10^-scale seconds since midnight, 3 to 5 bytes by scale; finer digits are cut.
    private TokenWriter time(TokenWriter w, LocalTime t) {
        long units = t.toNanoOfDay() / BigInteger.TEN.pow(9 - scale).longValue();
        for (int k = 0; k < TIME_LENGTHS[scale]; k++) {
            w.b((int) (units >> 8 * k));
        }
        return w;
    }
}
