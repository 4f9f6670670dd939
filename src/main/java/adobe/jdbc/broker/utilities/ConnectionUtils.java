package adobe.jdbc.broker.utilities;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class ConnectionUtils {

    /**
     * Closes the streams and then the socket. Null arguments are skipped and close failures are
     * ignored, so every one of them is tried.
     */
    public static void closeAll(Socket socket, InputStream in, OutputStream out) {
        close(in);
        close(out);
        close(socket);
    }

    private static void close(Closeable c) {
        if (null != c) {
            try {
                c.close();
            } catch (IOException e) {}
        }
    }

    private ConnectionUtils() {}
}
