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
import java.util.UUID;

/**
 * One result column: the TDS type an H2 column is sent as (always the nullable form), its
 * COLMETADATA entry and its values. Integers go as INTN, booleans as BITN, REAL/DOUBLE as FLTN,
 * NUMERIC/DECIMAL as NUMERICN/DECIMALN (precision at most 38), CHAR as NCHAR, other character
 * data as NVARCHAR, binary data as BIGBINARY/BIGVARBINARY, UUID as GUID, DATE/TIME/TIMESTAMP/
 * TIMESTAMP WITH TIME ZONE as DATEN/TIMEN/DATETIME2N/DATETIMEOFFSETN (NVARCHAR text below TDS 7.3).
 * Longer than 4000 characters or 8000 bytes, a value goes as an (max) type in PLP chunks.
 */
final class TdsColumn {
    static final int GUID = 0x24, INTN = 0x26, DATEN = 0x28, TIMEN = 0x29, DATETIME2N = 0x2A,
            DATETIMEOFFSETN = 0x2B, BITN = 0x68, DECIMALN = 0x6A, NUMERICN = 0x6C, FLTN = 0x6D,
            BIGVARBINARY = 0xA5, BIGBINARY = 0xAD, NVARCHAR = 0xE7, NCHAR = 0xEF;
    /** The maximum length that marks an (max) type, whose values go in partially length-prefixed chunks. */
    static final int PLP = 0xFFFF;
    /** SQL_Latin1_General_CP1_CI_AS: LCID 0x0409, ignore case, kana and width; sort order 52. */
    static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};
    static final String COLLATION_NAME = "SQL_Latin1_General_CP1_CI_AS";
    private static final int[] TIME_LENGTHS = {3, 3, 3, 4, 4, 5, 5, 5};
    private static final LocalDate DAY_ONE = LocalDate.of(1, 1, 1);
    private static final int CHUNK = 8000;

    final String name;
    final int type, length, precision, scale, flags;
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
        return of(md.getColumnLabel(i), md.getColumnType(i), md.getColumnTypeName(i), md.getPrecision(i), md.getScale(i),
                flags, dateTypes);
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
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
            case Types.JAVA_OBJECT:
                return p > 0 && p <= 8000 ? new TdsColumn(name, BIGVARBINARY, p, p, 0, flags) : max(name, BIGVARBINARY, flags);
            case Types.CHAR:
            case Types.NCHAR:
                if (p > 0 && p <= 4000) {
                    return new TdsColumn(name, NCHAR, p * 2, p, 0, flags);
                }
                return max(name, NVARCHAR, flags);
            default:
                // VARCHAR, CLOB and every other H2 type travel as their text.
                return p > 0 && p <= 4000 ? new TdsColumn(name, NVARCHAR, p * 2, p, 0, flags) : max(name, NVARCHAR, flags);
        }
    }

    private static TdsColumn max(String name, int type, int flags) {
        return new TdsColumn(name, type, PLP, Integer.MAX_VALUE, 0, flags);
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
            default -> type;
        };
    }

    /** max_length in bytes, -1 for an (max) type. */
    int maxLength() {
        return length == PLP ? -1 : length;
    }

    /** precision as sys.columns has it: digits of a number or a date/time type, 0 for the others. */
    int typePrecision() {
        return type == GUID || type == BIGBINARY || type == BIGVARBINARY || type == NCHAR || type == NVARCHAR ? 0 : precision;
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
            default -> -9;
        };
    }

    boolean isCharacter() {
        return type == NCHAR || type == NVARCHAR;
    }

    /** COLMETADATA entry: user type, flags, TYPE_INFO, column name; an encrypted column has flag 0x0800 and its crypto metadata. */
    void writeMetadata(TokenWriter w) {
        writeTypeInfo(w.i(0).s(flags | (encrypted != null ? 0x0800 : 0)));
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
            case INTN, BITN, FLTN, GUID -> w.b(length);
            case DECIMALN, NUMERICN -> w.b(length).b(precision).b(scale);
            case TIMEN, DATETIME2N, DATETIMEOFFSETN -> w.b(scale);
            case NVARCHAR, NCHAR -> w.s(length).bytes(COLLATION);
            case BIGVARBINARY, BIGBINARY -> w.s(length);
            default -> { } // DATEN has no length
        }
    }

    /** Bytes a NULL takes in a ROW: what an NBCROW saves on it. */
    int nullLength() {
        return length == PLP ? 8 : type == NVARCHAR || type == NCHAR || type == BIGVARBINARY || type == BIGBINARY ? 2 : 1;
    }

    /**
     * Reads the value of column i of the current row, ready to write, or null for SQL NULL.
     * Character and binary data come back as bytes; textSize cuts (max) values as SET TEXTSIZE does.
     */
    Object fetch(ResultSet rs, int i, int textSize) throws SQLException {
        Object value = switch (type) {
            case INTN -> rs.getLong(i);
            case BITN -> rs.getBoolean(i);
            case FLTN -> rs.getDouble(i);
            case DECIMALN, NUMERICN -> rs.getBigDecimal(i);
            case GUID -> rs.getObject(i, UUID.class);
            case DATEN -> rs.getObject(i, LocalDate.class);
            case TIMEN -> rs.getObject(i, LocalTime.class);
            case DATETIME2N -> rs.getObject(i, LocalDateTime.class);
            case DATETIMEOFFSETN -> rs.getObject(i, OffsetDateTime.class);
            case BIGVARBINARY, BIGBINARY -> rs.getBytes(i);
            default -> {
                String text = rs.getString(i);
                yield text == null ? null : text.getBytes(StandardCharsets.UTF_16LE);
            }
        };
        if (value == null || rs.wasNull()) {
            return null;
        }
        if (value instanceof BigDecimal) {
            BigDecimal scaled = ((BigDecimal) value).setScale(scale, RoundingMode.HALF_UP);
            if (scaled.unscaledValue().abs().compareTo(BigInteger.TEN.pow(precision)) >= 0) {
                throw new ServerError(8115, 16, "Arithmetic overflow error converting " + value
                        + " to data type numeric(" + precision + "," + scale + ").");
            }
            return scaled;
        }
        if (value instanceof byte[] && length == PLP && ((byte[]) value).length > textSize) {
            int cut = type == NVARCHAR ? textSize & ~1 : textSize;
            return Arrays.copyOf((byte[]) value, cut);
        }
        return value;
    }

    /** Writes one value from {@link #fetch}, with its length prefix; null writes the NULL marker. */
    void writeValue(TokenWriter w, Object value) {
        if (value == null) {
            if (length == PLP) {
                w.l(-1L);
            } else if (nullLength() == 2) {
                w.s(0xFFFF);
            } else {
                w.b(0);
            }
            return;
        }
        switch (type) {
            case INTN -> {
                long v = (Long) value;
                w.b(length);
                for (int k = 0; k < length; k++) {
                    w.b((int) (v >> 8 * k));
                }
            }
            case BITN -> w.b(1).b((Boolean) value ? 1 : 0);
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
