// Stand-in for SQL Server (test support, not part of the driver): RPC requests (packet type 3).
package standin.sqlserver;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * An RPC request after its ALL_HEADERS: one or more calls, each a procedure name (US_VARCHAR) or
 * 0xFFFF and a ProcID, option flags (0x02 fNoMetaData), then parameters (B_VARCHAR name, status
 * 0x01 by reference / 0x02 default value, TYPE_INFO, value), the calls separated by a batch flag
 * (0xFF, 0x80 before TDS 7.2, 0xFE no-exec). Each call answers its results with DONEINPROC, then
 * RETURNSTATUS, a RETURNVALUE per output parameter (its 0-based place in the call, its name) and
 * DONEPROC; an error of the call itself (unknown procedure, missing parameter...) ERROR and a
 * DONEPROC with the error bit.
 */
final class Rpc {
    // ProcIDs 1 to 15 (MS-TDS 2.2.6.6).
    private static final String[] PROC_IDS = {null, "sp_cursor", "sp_cursoropen", "sp_cursorprepare", "sp_cursorexecute",
            "sp_cursorprepexec", "sp_cursorunprepare", "sp_cursorfetch", "sp_cursoroption", "sp_cursorclose", "sp_executesql",
            "sp_prepare", "sp_execute", "sp_prepexec", "sp_prepexecrpc", "sp_unprepare"};
    private static final int NO_METADATA = 0x02, BY_REFERENCE = 0x01, DEFAULT_VALUE = 0x02, ENCRYPTED = 0x08;

    private Rpc() {
    }

    static void run(Session session, byte[] payload, int at, TokenWriter out) throws SQLException, IOException {
        ByteBuffer in = ByteBuffer.wrap(payload, at, payload.length - at).order(ByteOrder.LITTLE_ENDIAN);
        while (in.hasRemaining() && !session.attention.get()) {
            int length = in.getShort() & 0xFFFF;
            String name;
            if (length == 0xFFFF) {
                int id = in.getShort() & 0xFFFF;
                name = id < PROC_IDS.length ? PROC_IDS[id] : null;
                if (name == null) {
                    throw new ServerError(8009, 16, "The incoming tabular data stream (TDS) remote procedure call (RPC) protocol "
                            + "stream is incorrect: ProcID " + id + " is unknown.");
                }
            } else {
                name = chars(in, length);
            }
            int options = in.getShort() & 0xFFFF;
            List<Procedures.Arg> args = new ArrayList<>();
            boolean execute = true;
            while (in.hasRemaining()) {
                int next = in.get(in.position()) & 0xFF;
                if (next == 0xFF || next == 0x80 || next == 0xFE) {
                    in.get();
                    execute = next != 0xFE;
                    break;
                }
                args.add(param(in));
            }
            if (execute) {
                call(session, name, (options & NO_METADATA) != 0, args, out);
            }
        }
    }

    private static Procedures.Arg param(ByteBuffer in) throws ServerError {
        Procedures.Arg a = new Procedures.Arg();
        int n = in.get() & 0xFF;
        a.name = n == 0 ? null : chars(in, n);
        int status = in.get() & 0xFF;
        a.output = (status & BY_REFERENCE) != 0;
        a.useDefault = (status & DEFAULT_VALUE) != 0;
        TypeInfo type = TypeInfo.read(in);
        a.value = type.value(in, false);
        a.encrypted = (status & ENCRYPTED) != 0;
        if (a.encrypted) {
            // The value is the ciphertext (varbinary); ParamCipherInfo follows: the plaintext TYPE_INFO, the algorithm
            // (0: its name follows), the encryption type, database id, key id, key version, metadata version and
            // normalization version. The server stores the ciphertext as it came.
            TypeInfo.read(in);
            if (in.get() == 0) {
                in.position(in.position() + 2 * (in.get() & 0xFF));
            }
            in.position(in.position() + 1 + 12 + 8 + 1);
        }
        return a;
    }

    private static void call(Session session, String name, boolean noMetadata, List<Procedures.Arg> args, TokenWriter out)
            throws IOException {
        BatchRunner ctx = new BatchRunner(session, out, BatchRunner.variables(), TokenWriter.DONEINPROC, noMetadata);
        try {
            int status = Procedures.call(ctx, name, args);
            out.returnStatus(status);
            for (int k = 0; k < args.size(); k++) {
                Procedures.Arg a = args.get(k);
                if (a.output && a.variable != null) {
                    Object[] typed = ctx.typed(a.variable.type, a.variable.value);
                    out.returnValue(k, a.paramName, (TdsColumn) typed[0], typed[1]);
                }
            }
            out.done(TokenWriter.DONEPROC, 0, BatchRunner.EXECUTE, 0);
        } catch (SQLException e) {
            ServerError error = ServerError.from(e);
            out.message(true, error.number, 1, error.severity, error.getMessage(), session.server.name, name, 1);
            out.done(TokenWriter.DONEPROC, TokenWriter.DONE_ERROR, BatchRunner.EXECUTE, 0);
        }
    }

    private static String chars(ByteBuffer in, int n) {
        byte[] b = new byte[2 * n];
        in.get(b);
        return new String(b, StandardCharsets.UTF_16LE);
    }
}
