// Stand-in for SQL Server (test support, not part of the driver): writes a reply as TDS tokens.
package standin.sqlserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Builds one reply (packet type 4) token by token, little-endian, and sends it in packets of the
 * session's packet size as it grows. The DONE of a statement is held back until the next token
 * shows whether more follows, so every DONE but the last carries DONE_MORE.
 */
final class TokenWriter {
    static final int RETURNSTATUS = 0x79, COLMETADATA = 0x81, ERROR = 0xAA, INFO = 0xAB, RETURNVALUE = 0xAC,
            LOGINACK = 0xAD, FEATUREEXTACK = 0xAE, ROW = 0xD1, NBCROW = 0xD2, ENVCHANGE = 0xE3, DONE = 0xFD, DONEPROC = 0xFE, DONEINPROC = 0xFF;
    static final int DONE_MORE = 0x01, DONE_ERROR = 0x02, DONE_COUNT = 0x10, DONE_ATTN = 0x20;
    static final int ENV_DATABASE = 1, ENV_LANGUAGE = 2, ENV_PACKET_SIZE = 4, ENV_COLLATION = 7,
            ENV_BEGIN_TRAN = 8, ENV_COMMIT_TRAN = 9, ENV_ROLLBACK_TRAN = 10, ENV_RESET_ACK = 18;

    /** The client asked for column encryption: every COLMETADATA starts with the key table. */
    boolean keyTable;
    private final Packets packets;
    private final int payloadSize;
    private byte[] buf = new byte[4096];
    private int len;
    private boolean lastWasDone;
    // The held-back DONE: token (-1 when none), status, current command and row count.
    private int doneToken = -1, doneStatus, doneCommand;
    private long doneCount;

    TokenWriter(Packets packets, int packetSize) {
        this.packets = packets;
        this.payloadSize = packetSize - Packets.HEADER;
    }

    // ---- plain values ----

    TokenWriter b(int v) {
        room(1);
        buf[len++] = (byte) v;
        return this;
    }

    TokenWriter s(int v) {
        return b(v).b(v >> 8);
    }

    TokenWriter i(int v) {
        return s(v).s(v >> 16);
    }

    TokenWriter l(long v) {
        return i((int) v).i((int) (v >> 32));
    }

    TokenWriter bytes(byte[] v, int offset, int n) {
        room(n);
        System.arraycopy(v, offset, buf, len, n);
        len += n;
        return this;
    }

    TokenWriter bytes(byte[] v) {
        return bytes(v, 0, v.length);
    }

    /** What was written so far (a writer made with no packets and the largest packet size builds bytes only). */
    byte[] written() {
        return java.util.Arrays.copyOf(buf, len);
    }

    /** B_VARCHAR: a length byte counting characters, then UCS-2. */
    TokenWriter bVarChar(String v) {
        String text = v.length() > 255 ? v.substring(0, 255) : v;
        return b(text.length()).bytes(text.getBytes(StandardCharsets.UTF_16LE));
    }

    /** US_VARCHAR: a 2-byte length counting characters, then UCS-2. */
    TokenWriter usVarChar(String v) {
        return s(v.length()).bytes(v.getBytes(StandardCharsets.UTF_16LE));
    }

    // ---- tokens ----

    void envChange(int type, String newValue, String oldValue) throws IOException {
        int start = begin(ENVCHANGE);
        b(type).bVarChar(newValue).bVarChar(oldValue);
        endLength(start);
    }

    /** ENVCHANGE with binary values (collation, transaction descriptors): B_VARBYTE new and old. */
    void envChange(int type, byte[] newValue, byte[] oldValue) throws IOException {
        int start = begin(ENVCHANGE);
        b(type).b(newValue.length).bytes(newValue).b(oldValue.length).bytes(oldValue);
        endLength(start);
    }

    /** ENVCHANGE 20 (routing): the routing data's length, protocol 0 (TCP), port and server name; no old value. */
    void routing(String server, int port) throws IOException {
        int start = begin(ENVCHANGE);
        b(20).s(5 + server.length() * 2).b(0).s(port).usVarChar(server).s(0);
        endLength(start);
    }

    /** ERROR (severity above 10) or INFO token. */
    void message(boolean error, int number, int state, int severity, String text, String server, String procedure,
            int line) throws IOException {
        int start = begin(error ? ERROR : INFO);
        i(number).b(state).b(severity).usVarChar(text).bVarChar(server).bVarChar(procedure).i(line);
        endLength(start);
    }

    void loginAck(int tdsVersion, String program, int major, int minor, int build) throws IOException {
        int start = begin(LOGINACK);
        // Interface 1 (SQL_TSQL); the TDS version goes out most significant byte first.
        b(1).b(tdsVersion >>> 24).b(tdsVersion >> 16).b(tdsVersion >> 8).b(tdsVersion);
        bVarChar(program).b(major).b(minor).b(build >> 8).b(build);
        endLength(start);
    }

    /** FEATUREEXTACK for the features acknowledged: column encryption (4) at version 1, federated authentication (2) with no data. */
    void featureExtAck(boolean columnEncryption, boolean fedAuth) throws IOException {
        begin(FEATUREEXTACK, false);
        if (columnEncryption) {
            b(4).i(1).b(1);
        }
        if (fedAuth) {
            b(2).i(0);
        }
        b(0xFF);
        spill();
    }

    void columns(TdsColumn[] columns) throws IOException {
        columns(columns, false);
    }

    /** COLMETADATA; with noMetadata (the RPC option fNoMetaData) only the count 0xFFFF: the client keeps what it has. */
    void columns(TdsColumn[] columns, boolean noMetadata) throws IOException {
        begin(COLMETADATA, false);
        if (noMetadata) {
            s(0xFFFF);
        } else {
            s(columns.length);
            if (keyTable) {
                ColumnEncryption.keyTable(this, columns);
            }
            for (TdsColumn column : columns) {
                column.writeMetadata(this);
            }
        }
        spill();
    }

    void returnStatus(int status) throws IOException {
        begin(RETURNSTATUS, false);
        i(status);
        spill();
    }

    /** RETURNVALUE of an output parameter: its 0-based place in the RPC, name, status 1, user type, flags, TYPE_INFO, value. */
    void returnValue(int ordinal, String name, TdsColumn column, Object value) throws IOException {
        begin(RETURNVALUE, false);
        s(ordinal).bVarChar(name).b(1).i(0).s(0x01);
        column.writeTypeInfo(this);
        column.writeValue(this, value);
        spill();
    }

    /**
     * ROW, or NBCROW (TDS 7.3 and later) when its null bitmap is shorter than the null markers it
     * saves. Values come from {@link TdsColumn#fetch}.
     */
    void row(TdsColumn[] columns, Object[] values, boolean nbcAllowed) throws IOException {
        int bitmap = (columns.length + 7) / 8, saved = 0;
        for (int k = 0; k < columns.length; k++) {
            saved += values[k] == null ? columns[k].nullLength() : 0;
        }
        boolean nbc = nbcAllowed && saved > bitmap;
        begin(nbc ? NBCROW : ROW, false);
        if (nbc) {
            for (int k = 0; k < bitmap; k++) {
                int bits = 0;
                for (int c = k * 8; c < Math.min(columns.length, k * 8 + 8); c++) {
                    bits |= values[c] == null ? 1 << (c & 7) : 0;
                }
                b(bits);
            }
        }
        for (int k = 0; k < columns.length; k++) {
            if (!nbc || values[k] != null) {
                columns[k].writeValue(this, values[k]);
            }
        }
        spill();
    }

    /** DONE, DONEPROC or DONEINPROC; written when the next token comes or the reply ends. */
    void done(int token, int status, int command, long count) throws IOException {
        flushDone(true);
        doneToken = token;
        doneStatus = status;
        doneCommand = command;
        doneCount = count;
    }

    /** Ends the reply: the held-back DONE goes out as the last token (a bare DONE if the reply has none). */
    void end() throws IOException {
        if (doneToken < 0 && !lastWasDone) {
            doneToken = DONE;
        }
        flushDone(false);
        endWithoutDone();
    }

    /** Ends a reply that the client answers, as an SSPI or FEDAUTHINFO token alone does: no DONE. */
    void endWithoutDone() throws IOException {
        packets.send(Packets.REPLY, buf, 0, len, true);
        len = 0;
    }

    private void flushDone(boolean more) throws IOException {
        if (doneToken >= 0) {
            int token = doneToken;
            doneToken = -1;
            b(token).s(doneStatus | (more ? DONE_MORE : 0)).s(doneCommand).l(doneCount);
            lastWasDone = true;
            spill();
        }
    }

    // Starts a token with a 2-byte length; returns where its body begins.
    private int begin(int token) throws IOException {
        begin(token, true);
        return len;
    }

    private void begin(int token, boolean sized) throws IOException {
        flushDone(true);
        lastWasDone = false;
        b(token);
        if (sized) {
            s(0);
        }
    }

    private void endLength(int start) throws IOException {
        int n = len - start;
        buf[start - 2] = (byte) n;
        buf[start - 1] = (byte) (n >> 8);
        spill();
    }

    private void room(int n) {
        if (len + n > buf.length) {
            byte[] bigger = new byte[Math.max(buf.length * 2, len + n)];
            System.arraycopy(buf, 0, bigger, 0, len);
            buf = bigger;
        }
    }

    // Sends full packets once a token is complete (a token may span packets).
    private void spill() throws IOException {
        int sent = 0;
        while (len - sent > payloadSize) {
            packets.send(Packets.REPLY, buf, sent, payloadSize, false);
            sent += payloadSize;
        }
        if (sent > 0) {
            System.arraycopy(buf, sent, buf, 0, len - sent);
            len -= sent;
        }
    }
}
