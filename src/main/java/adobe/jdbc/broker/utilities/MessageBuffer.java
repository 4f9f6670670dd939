package adobe.jdbc.broker.utilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * One message between the Broker and its clients and servers, built and sent, or received and
 * read, in the same order. On the wire a message is its length (a 4-byte big-endian int, not
 * counting itself) followed by the header, the request type and the action (ints), and then the
 * fields: an int as 4 bytes, a long as 8 bytes (big-endian), a string as the length of its UTF-8
 * bytes (-1 for null) followed by those bytes.
 * <p>
 * A buffer is reused: writeHeader starts a new message to send, receive replaces the one read.
 */
public class MessageBuffer {
    private final ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
    private final DataOutputStream writer = new DataOutputStream(bytesOut);
    private DataInputStream reader;
    private int requestType;
    private int action;

    public void writeHeader(int type, int action) throws IOException {
        bytesOut.reset();
        writer.writeInt(type);
        writer.writeInt(action);
    }

    public void writeString(String s) throws IOException {
        if (null == s) {
            writer.writeInt(-1);
        } else {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            writer.writeInt(b.length);
            writer.write(b);
        }
    }

    public void writeInt(int i) throws IOException {
        writer.writeInt(i);
    }

    public void writeLong(long l) throws IOException {
        writer.writeLong(l);
    }

    public void send(OutputStream out) throws IOException {
        DataOutputStream dos = new DataOutputStream(out);
        dos.writeInt(bytesOut.size());
        bytesOut.writeTo(dos);
        dos.flush();
    }

    /**
     * Reads one whole message and its header; an end of stream before it is complete throws
     * EOFException.
     */
    public void receive(InputStream in) throws IOException {
        DataInputStream dis = new DataInputStream(in);
        byte[] message = new byte[dis.readInt()];
        dis.readFully(message);
        reader = new DataInputStream(new ByteArrayInputStream(message));
        requestType = reader.readInt();
        action = reader.readInt();
    }

    public int getRequestType() {
        return requestType;
    }

    public int getAction() {
        return action;
    }

    public String readString() throws IOException {
        int length = reader.readInt();
        if (length < 0) {
            return null;
        }
        byte[] b = new byte[length];
        reader.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    public int readInt() throws IOException {
        return reader.readInt();
    }

    public long readLong() throws IOException {
        return reader.readLong();
    }
}
