// Stand-in for SQL Server (test support, not part of the driver): TLS on the TDS connection.
package standin.sqlserver;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * SQL Server's encryption: after PRELOGIN has agreed on it, the TLS handshake travels inside
 * PRELOGIN packets (type 18), each side's flight in one message; then TLS records go straight on
 * the connection and carry the TDS packets, all of them (encryption on) or the LOGIN7 message
 * alone (encryption off: the login only). The key pair and its self-signed certificate for
 * localhost are made by the JDK's keytool ({@link #keyStore}, which the other stand-ins and the
 * tests use too).
 */
public final class Tls {
    public static final String STORE_PASSWORD = "changeit", ALIAS = "standin";

    private Tls() {
    }

    /**
     * The key store at path (PKCS12, password "changeit"), which keytool makes first when it is
     * missing: a 2048-bit RSA key pair under the alias "standin" and its self-signed certificate
     * for localhost.
     */
    public static KeyStore keyStore(Path path) throws IOException, GeneralSecurityException, InterruptedException {
        if (!Files.exists(path)) {
            Files.createDirectories(path.toAbsolutePath().getParent());
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keystore", path.toString(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD,
                    "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1").redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes());
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed to make " + path + ": " + output);
            }
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path.toFile())) {
            store.load(in, STORE_PASSWORD.toCharArray());
        }
        return store;
    }

    /** A server's TLS context with the key of the store {@link #keyStore} gives. */
    public static SSLContext context(KeyStore store) throws GeneralSecurityException {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** Runs the server side of the handshake in PRELOGIN packets, then puts the TLS socket under the session's framing. */
    static void start(Session session, SSLContext context) throws IOException {
        Framed framed = new Framed(session.socket);
        SSLSocket tls = (SSLSocket) context.getSocketFactory().createSocket(framed, null, session.socket.getPort(), false);
        tls.setUseClientMode(false);
        tls.startHandshake();
        framed.packetMode = false;
        session.packets.in = new DataInputStream(tls.getInputStream());
        session.packets.out = new BufferedOutputStream(tls.getOutputStream());
    }

    /** Back to the plain connection after a login-only TLS exchange. */
    static void stop(Session session) throws IOException {
        session.packets.in = new DataInputStream(session.socket.getInputStream());
        session.packets.out = new BufferedOutputStream(session.socket.getOutputStream());
    }

    /** The connection as TLS sees it: in packet mode, PRELOGIN packet headers are dropped from what it reads and added to what it flushes. */
    private static final class Framed extends Socket {
        private final Socket socket;
        private final InputStream in;
        private final OutputStream out;
        volatile boolean packetMode = true;
        private int left;
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        Framed(Socket socket) throws IOException {
            this.socket = socket;
            InputStream raw = socket.getInputStream();
            OutputStream rawOut = socket.getOutputStream();
            in = new InputStream() {
                @Override
                public int read() throws IOException {
                    byte[] one = new byte[1];
                    return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    if (!packetMode) {
                        return raw.read(b, off, len);
                    }
                    while (left == 0) {
                        byte[] header = raw.readNBytes(Packets.HEADER);
                        if (header.length < Packets.HEADER) {
                            return -1;
                        }
                        left = ((header[2] & 0xFF) << 8 | header[3] & 0xFF) - Packets.HEADER;
                    }
                    int n = raw.read(b, off, Math.min(len, left));
                    left -= Math.max(n, 0);
                    return n;
                }
            };
            out = new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    write(new byte[] {(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    if (packetMode) {
                        pending.write(b, off, len);
                    } else {
                        rawOut.write(b, off, len);
                    }
                }

                @Override
                public void flush() throws IOException {
                    byte[] data = pending.toByteArray();
                    pending.reset();
                    for (int at = 0, id = 1; at < data.length; id++) {
                        int n = Math.min(4096 - Packets.HEADER, data.length - at), size = n + Packets.HEADER;
                        rawOut.write(new byte[] {Packets.PRELOGIN, (byte) (at + n == data.length ? Packets.EOM : 0),
                                (byte) (size >> 8), (byte) size, 0, 0, (byte) id, 0});
                        rawOut.write(data, at, n);
                        at += n;
                    }
                    rawOut.flush();
                }
            };
        }

        @Override
        public InputStream getInputStream() {
            return in;
        }

        @Override
        public OutputStream getOutputStream() {
            return out;
        }

        @Override
        public boolean isConnected() {
            return socket.isConnected();
        }

        @Override
        public boolean isClosed() {
            return socket.isClosed();
        }

        @Override
        public InetAddress getInetAddress() {
            return socket.getInetAddress();
        }

        @Override
        public int getPort() {
            return socket.getPort();
        }

        @Override
        public int getSoTimeout() throws java.net.SocketException {
            return socket.getSoTimeout();
        }

        @Override
        public void setSoTimeout(int timeout) throws java.net.SocketException {
            socket.setSoTimeout(timeout);
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }
}
