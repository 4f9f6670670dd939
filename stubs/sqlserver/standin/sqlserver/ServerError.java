// Stand-in for SQL Server (test support, not part of the driver): errors with SQL Server's numbers.
package standin.sqlserver;

import java.sql.SQLException;
import java.util.Map;

/**
 * An error as the stand-in reports it in an ERROR token: SQL Server's message number and
 * severity, and whether it ends the rest of the batch (as compile and conversion errors do) or
 * only the statement (as constraint violations do).
 */
final class ServerError extends SQLException {
    final int number, severity;
    final boolean abortsBatch;

    ServerError(int number, int severity, String message) {
        this(number, severity, true, message);
    }

    ServerError(int number, int severity, boolean abortsBatch, String message) {
        super(message, null, number);
        this.number = number;
        this.severity = severity;
        this.abortsBatch = abortsBatch;
    }

    /** Error 4002: the client's TDS stream is not as the protocol has it; it ends the connection. */
    static ServerError protocol(String detail) {
        return new ServerError(4002, 20, "The incoming tabular data stream (TDS) protocol stream is incorrect: " + detail);
    }

    // H2 error code -> SQL Server number; the negative ones end only their statement.
    private static final Map<Integer, Integer> H2_CODES = Map.ofEntries(
            Map.entry(42000, 102), Map.entry(42001, 102), Map.entry(42101, 2714), Map.entry(42102, 208),
            Map.entry(42104, 208), Map.entry(42122, 207), Map.entry(90022, 195), Map.entry(21002, 213),
            Map.entry(22018, 245), Map.entry(23505, -2627), Map.entry(23502, -515), Map.entry(23503, -547),
            Map.entry(23506, -547), Map.entry(23513, -547), Map.entry(22012, -8134), Map.entry(22001, -8152),
            Map.entry(22003, -8115), Map.entry(50200, -1222), Map.entry(40001, -1205));

    /** The stand-in's own errors as they are; H2's with the mapped number (50000 if none) and H2's text. */
    static ServerError from(SQLException e) {
        if (e instanceof ServerError) {
            return (ServerError) e;
        }
        String text = String.valueOf(e.getMessage());
        int cut = text.indexOf("; SQL statement:");
        text = cut >= 0 ? text.substring(0, cut) : text;
        int mapped = H2_CODES.getOrDefault(e.getErrorCode(), 50000);
        return new ServerError(Math.abs(mapped), 16, mapped > 0, text);
    }
}
