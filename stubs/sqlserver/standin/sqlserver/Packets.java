// Stand-in for SQL Server (test support, not part of the driver): TDS packet framing.
package standin.sqlserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads the client's messages and writes reply packets on one connection. Every packet starts
 * with an 8-byte header: type, status, big-endian length (header included), SPID, packet id and
 * window. A message ends with the packet whose status has the end-of-message bit.
 */
final class Packets {
    static final int HEADER = 8;
    static final int EOM = 0x01, IGNORE = 0x02, RESET_CONNECTION = 0x08, RESET_SKIP_TRAN = 0x10;
    static final int SQL_BATCH = 1, RPC = 3, REPLY = 4, ATTENTION = 6, BULK_LOAD = 7, RESET = 13,
            TRANSACTION_MANAGER = 14, LOGIN7 = 16, SSPI = 17, PRELOGIN = 18;

    /** One request: its packet type, the status of its first packet and the joined payloads. */
    record Message(int type, int status, byte[] payload) {
        boolean resetsConnection() {
            return (status & (RESET_CONNECTION | RESET_SKIP_TRAN)) != 0;
        }
    }

    // Replaceable: once PRELOGIN agrees on encryption, TLS sits under the framing (Tls).
    DataInputStream in;
    OutputStream out;
    private final int spid;
    private int packetId;
    // The largest packet the client may send: the packet size agreed at login (Login sets it).
    int maxPacketSize = 32767;

    Packets(InputStream in, OutputStream out, int spid) {
        this.in = new DataInputStream(in);
        this.out = out;
        this.spid = spid;
    }

    /** Returns the next message, or null when the client closed the connection between two messages. */
    Message read() throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        byte[] header = new byte[HEADER];
        int firstStatus = -1;
        while (true) {
            int first = in.read();
            if (first < 0) {
                if (firstStatus < 0) {
                    return null;
                }
                throw new EOFException("connection closed inside a message");
            }
            header[0] = (byte) first;
            in.readFully(header, 1, HEADER - 1);
            int status = header[1] & 0xFF;
            int length = (header[2] & 0xFF) << 8 | header[3] & 0xFF;
            if (length < HEADER || length > maxPacketSize) {
                throw new IOException("bad packet length " + length);
            }
            byte[] body = new byte[length - HEADER];
            in.readFully(body);
            payload.write(body);
            if (firstStatus < 0) {
                firstStatus = status;
            }
            if ((status & EOM) != 0) {
                if ((status & IGNORE) != 0) {
                    // The client gave up the message it was sending: drop it and read the next.
                    payload.reset();
                    firstStatus = -1;
                    continue;
                }
                return new Message(header[0] & 0xFF, firstStatus, payload.toByteArray());
            }
        }
    }

    /** Sends one packet of a reply; the last one carries end-of-message and flushes. */
    void send(int type, byte[] data, int offset, int length, boolean last) throws IOException {
        int size = length + HEADER;
        out.write(new byte[] {(byte) type, (byte) (last ? EOM : 0), (byte) (size >> 8), (byte) size,
                (byte) (spid >> 8), (byte) spid, (byte) ++packetId, 0});
        out.write(data, offset, length);
        if (last) {
            out.flush();
        }
    }
}
