package adobe.jdbc.broker.utilities;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds one log message at a time: beginMessage starts it, appendMessage and the add*Field
 * methods extend it, and log writes it, for example "Connection Reply; UUID=...; Server Listener
 * Port=1433".
 */
public class LogHelper {
    private final Logger logger;
    private final StringBuilder message = new StringBuilder();

    public LogHelper(Logger logger) {
        this.logger = logger;
    }

    public boolean isInfoEnabled() {
        return logger.isLoggable(Level.INFO);
    }

    public void beginMessage(String text) {
        message.setLength(0);
        message.append(text);
    }

    public void appendMessage(String text) {
        message.append(text);
    }

    public void addField(String name, String value) {
        message.append("; ").append(name).append('=').append(value);
    }

    public void addIntField(String name, int value) {
        message.append("; ").append(name).append('=').append(value);
    }

    /**
     * @param where the class and method the message comes from, for example "Server.Heartbeat"
     */
    public void log(Level level, String where) {
        int dot = where.lastIndexOf('.');
        logger.logp(level, where.substring(0, Math.max(dot, 0)), where.substring(dot + 1), message.toString());
    }
}
