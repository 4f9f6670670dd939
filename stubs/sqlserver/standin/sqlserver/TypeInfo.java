// Stand-in for SQL Server (test support, not part of the driver): reads the TYPE_INFO and values a client sends.
package standin.sqlserver;

import static standin.sqlserver.TdsColumn.*;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.UUID;

/**
 * A TYPE_INFO as RPC parameters and bulk-load COLMETADATA carry it (MS-TDS 2.2.5.6), and the
 * values that follow it, read into the Java values H2 binds: Integer/Long, Boolean, Float/Double,
 * BigDecimal (decimal, numeric, money), LocalDate/LocalTime/LocalDateTime/OffsetDateTime, UUID,
 * String (character types; varchar in the code page of its collation) and byte[].
 */
final class TypeInfo {
    // The type numbers are TdsColumn's; these two it never sends.
    static final int NULLTYPE = 0x1F, XML = 0xF1;
    // The stand-in announces SQL_Latin1_General_CP1_CI_AS, whose code page is 1252.
    static final Charset ANSI = Charset.forName("windows-1252");

    final int type, length, scale;

    private TypeInfo(int type, int length, int scale) {
        this.type = type;
        this.length = length;
        this.scale = scale;
    }

    static TypeInfo read(ByteBuffer in) throws ServerError {
        int type = in.get() & 0xFF, length = 0, scale = 0;
        switch (type) {
            case NULLTYPE, INT1, BIT, INT2, INT4, INT8, FLT4, FLT8, MONEY, MONEY4, DATETIME, DATETIM4, DATEN -> { }
            case GUID, INTN, BITN, FLTN, MONEYN, DATETIMN -> length = in.get() & 0xFF;
            case DECIMALN, NUMERICN -> {
                length = in.get() & 0xFF;
                in.get(); // precision: the value's scale places its digits
                scale = in.get() & 0xFF;
            }
            case TIMEN, DATETIME2N, DATETIMEOFFSETN -> scale = in.get() & 0xFF;
            case BIGVARBINARY, BIGBINARY -> length = in.getShort() & 0xFFFF;
            case BIGVARCHAR, BIGCHAR, NVARCHAR, NCHAR -> {
                length = in.getShort() & 0xFFFF;
                in.position(in.position() + 5); // collation
            }
            case TEXT, NTEXT, IMAGE -> {
                length = in.getInt();
                if (type != IMAGE) {
                    in.position(in.position() + 5);
                }
            }
            case XML -> {
                length = PLP;
                if (in.get() == 1) { // schema: database and owner (B_VARCHAR), collection (US_VARCHAR)
                    skipChars(in, in.get() & 0xFF);
                    skipChars(in, in.get() & 0xFF);
                    skipChars(in, in.getShort() & 0xFFFF);
                }
            }
            default -> throw new ServerError(8009, 16, "The incoming tabular data stream (TDS) remote procedure call (RPC) protocol "
                    + "stream is incorrect: data type 0x" + Integer.toHexString(type) + " is unknown or not served here.");
        }
        return new TypeInfo(type, length, scale);
    }

    private static void skipChars(ByteBuffer in, int n) {
        in.position(in.position() + 2 * n);
    }

    boolean isPlp() {
        return type == XML || length == PLP
                && (type == BIGVARBINARY || type == BIGVARCHAR || type == NVARCHAR);
    }

    /** Reads one value; inRow says it stands in a bulk-load ROW, where text, ntext and image carry a text pointer. */
    Object value(ByteBuffer in, boolean inRow) {
        switch (type) {
            case NULLTYPE: return null;
            case INT1: return in.get() & 0xFF;
            case BIT: return in.get() != 0;
            case INT2: return (int) in.getShort();
            case INT4: return in.getInt();
            case INT8: return in.getLong();
            case FLT4: return in.getFloat();
            case FLT8: return in.getDouble();
            case MONEY: return money(in, 8);
            case MONEY4: return money(in, 4);
            case DATETIME: return datetime(in, 8);
            case DATETIM4: return datetime(in, 4);
            default:
                break;
        }
        if (isPlp()) {
            return bytesToValue(plp(in));
        }
        switch (type) {
            case BIGVARBINARY, BIGBINARY, BIGVARCHAR, BIGCHAR, NVARCHAR, NCHAR -> {
                int n = in.getShort() & 0xFFFF;
                return n == 0xFFFF ? null : bytesToValue(take(in, n));
            }
            case TEXT, NTEXT, IMAGE -> {
                if (inRow) {
                    int pointer = in.get() & 0xFF;
                    if (pointer == 0) {
                        return null;
                    }
                    in.position(in.position() + pointer + 8); // text pointer and timestamp
                }
                int n = in.getInt();
                return n == -1 ? null : bytesToValue(take(in, n));
            }
            default -> {
                int n = in.get() & 0xFF;
                return n == 0 ? null : fixed(in, n);
            }
        }
    }

    // A value of a type with a length byte: n bytes of it.
    private Object fixed(ByteBuffer in, int n) {
        switch (type) {
            case INTN:
                return n == 1 ? in.get() & 0xFF : n == 2 ? (int) in.getShort() : n == 4 ? (Object) in.getInt() : (Object) in.getLong();
            case BITN:
                return in.get() != 0;
            case FLTN:
                return n == 4 ? (Object) in.getFloat() : (Object) in.getDouble();
            case MONEYN:
                return money(in, n);
            case DATETIMN:
                return datetime(in, n);
            case DECIMALN:
            case NUMERICN: {
                // Sign byte (1 positive), then the magnitude little-endian.
                boolean positive = in.get() == 1;
                byte[] magnitude = take(in, n - 1);
                byte[] bigEndian = new byte[magnitude.length];
                for (int k = 0; k < magnitude.length; k++) {
                    bigEndian[k] = magnitude[magnitude.length - 1 - k];
                }
                BigInteger unscaled = new BigInteger(1, bigEndian);
                return new BigDecimal(positive ? unscaled : unscaled.negate(), scale);
            }
            case GUID: {
                byte[] g = take(in, 16);
                ByteBuffer b = ByteBuffer.wrap(new byte[] {g[3], g[2], g[1], g[0], g[5], g[4], g[7], g[6],
                        g[8], g[9], g[10], g[11], g[12], g[13], g[14], g[15]});
                return new UUID(b.getLong(), b.getLong());
            }
            case DATEN:
                return date(in);
            case TIMEN:
                return time(in, n);
            case DATETIME2N: {
                LocalTime t = time(in, n - 3);
                return LocalDateTime.of(date(in), t);
            }
            default: { // DATETIMEOFFSETN: time and date in UTC, then the offset in minutes
                LocalTime t = time(in, n - 5);
                LocalDateTime utc = LocalDateTime.of(date(in), t);
                ZoneOffset offset = ZoneOffset.ofTotalSeconds(in.getShort() * 60);
                return utc.atOffset(ZoneOffset.UTC).withOffsetSameInstant(offset);
            }
        }
    }

    private Object bytesToValue(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        return switch (type) {
            case NVARCHAR, NCHAR, NTEXT, XML -> new String(bytes, StandardCharsets.UTF_16LE);
            case BIGVARCHAR, BIGCHAR, TEXT -> new String(bytes, ANSI);
            default -> bytes;
        };
    }

    // PLP: the total length (all ones for NULL), then chunks each with a 4-byte length, ending with an empty one.
    private static byte[] plp(ByteBuffer in) {
        if (in.getLong() == -1L) {
            return null;
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int n; (n = in.getInt()) != 0; ) {
            data.writeBytes(take(in, n));
        }
        return data.toByteArray();
    }

    private static byte[] take(ByteBuffer in, int n) {
        byte[] b = new byte[n];
        in.get(b);
        return b;
    }

    // money: the high 4 bytes first, then the low 4; smallmoney: 4 bytes. Both in units of 1/10000.
    private static BigDecimal money(ByteBuffer in, int n) {
        long units = n == 4 ? in.getInt() : (long) in.getInt() << 32 | in.getInt() & 0xFFFFFFFFL;
        return BigDecimal.valueOf(units, 4);
    }

    // datetime: days since 1900-01-01 and 1/300 seconds; smalldatetime: days and minutes, 2 bytes each.
    private static LocalDateTime datetime(ByteBuffer in, int n) {
        if (n == 4) {
            int days = in.getShort() & 0xFFFF, minutes = in.getShort() & 0xFFFF;
            return DATETIME_ZERO.plusDays(days).plusMinutes(minutes);
        }
        int days = in.getInt();
        long ticks = in.getInt() & 0xFFFFFFFFL;
        return DATETIME_ZERO.plusDays(days).plusNanos(Math.round(ticks * 10 / 3.0) * 1_000_000L); // whole milliseconds
    }

    private static LocalDate date(ByteBuffer in) {
        int days = in.get() & 0xFF | (in.get() & 0xFF) << 8 | (in.get() & 0xFF) << 16;
        return DAY_ONE.plusDays(days);
    }

    // Units of 10^-scale seconds since midnight, in n bytes.
    private LocalTime time(ByteBuffer in, int n) {
        long units = 0;
        for (int k = 0; k < n; k++) {
            units |= (long) (in.get() & 0xFF) << 8 * k;
        }
        return LocalTime.ofNanoOfDay(units * BigInteger.TEN.pow(9 - scale).longValue());
    }
}
