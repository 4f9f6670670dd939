/*
 * Reads JIT logging settings from connection Properties and builds a JitLogger from them. The
 * parsing helpers turn bad input into an InvalidParameterException whose text is key=value.
 * createJitLogger returns an inert logger when logging is disabled. When it is enabled, it builds
 * the alert filter and the queue sizes, registers the logger by name in a shared concurrent map,
 * and writes that name back into the caller's Properties. removeLogger takes an entry out of that
 * map.
 */
package adobe.sqlserver.util.logging;

import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;

public class JitLogSettings {
    // ****************************************
    // Jit Logging Connection Property Keys
    // ****************************************
    public final static String JIT_ENABLE_KEY = "DDTDBG.JITENABLE";
    /**
     * This key is not read from the user. createJitLogger writes it into the Properties it was
     * given.
     */
    public static final String JIT_LOGGER_KEY = "JIT_LOGGER";
    public static final String JIT_TRACE_FILE_KEY = "DDTDBG.JITTRACEFILE";
    public static final String DEFAULT_TRACE_FILE = "AcmeJitDump";
    public static final String MAX_ELEMENTS_KEY = "DDTDBG.JITMAXELEMENTS";
    public static final String MAX_BYTES_KEY = "DDTDBG.JITMAXBYTES";
    public static final int DEFAULT_MAX_ELEMENTS = 1024;
    public static final int DEFAULT_MAX_BYTES = 1024 * 1024;
    public static final String BYTES_PER_LINE_KEY = "DDTDBG.JITBYTESPERLINE";
    public static final int DEFAULT_BYTES_PER_LINE = 16;
    public static final String LOG_LEVEL_KEY = "DDTDBG.JITLOGLEVEL";
    public static final String DEFAULT_LOG_LEVEL = "CONFIG";
    public static final String ALERT_EXCEPT_MSGS_KEY = "DDTDBG.JITALERTEXCEPTMSGS";
    public static final String ALERT_ERROR_CODES_KEY = "DDTDBG.JITALERTERRORCODES";
    public static final String ALERT_SQL_STATES_KEY = "DDTDBG.JITALERTSQLSTATES";
    public static final String EBCDIC_KEY = "DDTDBG.JITEBCDIC";
    public static final boolean DEFAULT_EBCDIC = false;

    // ****************************************
    // Constants
    // ****************************************
    public static final String[] NO_VALUES = new String[] {};

    // ****************************************
    // Global Singletons
    // ****************************************
    static private ConcurrentMap<String, JitLogger> LOGGERS_BY_NAME = new ConcurrentHashMap<String, JitLogger>();

    // Returns true if the property value for the key is "true", ignoring case.
    public static boolean getBooleanFlag(Properties props, String key) {
        // Uses get rather than getProperty, so a value that is not a String is still seen, and it
        // is compared through toString.
        Object jitProp = props.get(key);

        if (jitProp != null && jitProp.toString().equalsIgnoreCase("true"))
            return true;
        else
            return false;
    }

    public static boolean getBoolean(Properties props, String key, boolean defaultValue) {
        boolean retval = defaultValue;
        String value = props.getProperty(key);

        if (null != value) {
            // parseBoolean gives false for anything except "true" in any case, so "yes" turns
            // logging off instead of raising an error.
            retval = Boolean.parseBoolean(value);
        }
        return retval;
    }

    public static int getInt(Properties props, String key, int defaultValue) {
        int retval = defaultValue;
        String value = props.getProperty(key);

        if (null != value) {
            try {
                // Unlike getBoolean, a value that will not parse, such as "abc", is rejected.
                retval = Integer.parseInt(value);
            } catch (Exception e) {
                throw new InvalidParameterException(key + '=' + value);
            }
        }
        return retval;
    }

    public static Level getLevel(Properties props, String key, String defaultValue) {
        Level retval;
        String value = props.getProperty(key);

        if (null == value) {
            value = defaultValue;
        }
        try {
            // Level.parse accepts level names such as "FINE" as well as numeric strings. The
            // default is parsed too, so the default must be a valid level.
            retval = Level.parse(value);
        } catch (Exception e) {
            throw new InvalidParameterException(key + '=' + value);
        }
        return retval;
    }

    public static Set<String> getStringSet(Properties props, String key, String defaultValue) {
        Set<String> retval;
        String value = props.getProperty(key);

        if (null == value) {
            value = defaultValue;
        }
        try {
            // Duplicate entries collapse into one.
            retval = new HashSet<>(Arrays.asList(splitValues(value)));
        } catch (Exception e) {
            throw new InvalidParameterException(key + '=' + value);
        }
        return retval;
    }

    public static Set<Integer> getIntSet(Properties props, String key, String defaultValue) {
        Set<Integer> retval;
        String value = props.getProperty(key);

        if (null == value) {
            value = defaultValue;
        }
        try {
            String[] values = splitValues(value);
            retval = new HashSet<>();

            for (String val : values) {
                // For example, "(208;2627)" gives {208, 2627}. An empty default gives an empty
                // set. A blank segment, as in "(1;;2)", makes parseInt fail, and the whole
                // property is rejected.
                retval.add(Integer.parseInt(val));
            }
        } catch (Exception e) {
            throw new InvalidParameterException(key + '=' + value);
        }
        return retval;
    }

    public static String[] splitValues(String value) {
        String[] retVal;

        // An empty value yields NO_VALUES. Any other value is upper-cased before it is split.
        if (value.length() == 0) {
            retVal = NO_VALUES;
        } else {
            value = value.toUpperCase();

            // Only a value wrapped in parentheses is split on ';', so "(08;hy000)" gives ["08",
            // "HY000"]. Without parentheses, "a;b" stays one value, "A;B".
            if ((value.charAt(0) == '(') && (value.charAt(value.length() - 1) == ')')) {
                value = value.substring(1, value.length() - 1);
                retVal = value.split(";");
            } else {
                retVal = new String[] {value};
            }
        }
        return retVal;
    }

    public static String[] getValues(Properties props, String key) {
        String value = props.getProperty(key);
        // A missing key and an empty value both give NO_VALUES.
        return (null == value) ? NO_VALUES : splitValues(value);
    }

    public static int getPositiveInt(Properties props, String key, int defaultValue) {
        int retval = getInt(props, key, defaultValue);

        // Zero and negative values are rejected. For example, a setting of 0 gives
        // "DDTDBG.JITMAXBYTES=0, specified value must be greater than zero.".
        if (retval < 1) {
            throw new InvalidParameterException(buildPositiveError(key, retval));
        }
        return retval;
    }

    public static String buildPositiveError(String keyName, int value) {
        return new StringBuilder(keyName).append('=').append(value).append(", specified value must be greater than zero.").toString();
    }

    public static JitLogger createJitLogger(Properties props) {
        JitLogger jitLogger;
        // The level is OFF unless the enable flag is "true". The log level is parsed only when
        // logging is enabled, so a bad level is ignored while logging is disabled.
        Level jitLogLevel = getBoolean(props, JIT_ENABLE_KEY, false) ? getLevel(props, LOG_LEVEL_KEY, DEFAULT_LOG_LEVEL) : Level.OFF;

        if (Level.OFF != jitLogLevel) {
            // The filter is built first, so a missing alert option fails before any size is
            // parsed.
            JitAlertFilter alertFilter = new JitAlertFilter(props);
            int maxElements = getPositiveInt(props, MAX_ELEMENTS_KEY, DEFAULT_MAX_ELEMENTS);
            int maxBytes = getPositiveInt(props, MAX_BYTES_KEY, DEFAULT_MAX_BYTES);
            int bytesPerLine = getPositiveInt(props, BYTES_PER_LINE_KEY, DEFAULT_BYTES_PER_LINE);
            String traceFile = props.getProperty(JIT_TRACE_FILE_KEY, DEFAULT_TRACE_FILE);

            jitLogger = new JitLogger(maxElements, maxBytes, alertFilter, traceFile);
            jitLogger.getQueue().setBytesPerLine(bytesPerLine);
            jitLogger.getLogger().setLevel(jitLogLevel);
            jitLogger.getQueue().setEbcdic(getBoolean(props, JitLogSettings.EBCDIC_KEY, DEFAULT_EBCDIC));
            // The map is keyed by the logger's generated name. The same name is put into the
            // caller's props, so those Properties are changed by this call.
            LOGGERS_BY_NAME.put(jitLogger.getLogger().getName(), jitLogger);
            props.put(JIT_LOGGER_KEY, jitLogger.getLogger().getName());
        } else {
            // A maxElements of 0 gives a JitLogger with no Logger, queue or filter. Its
            // isAlertable returns false and logStreamEvent does nothing.
            jitLogger = new JitLogger(0, 0, null, null);
        }
        return jitLogger;
    }

    /**
     * @param loggerName Logger name to remove
     * @return the removed JitLogger, or null
     */
    public static JitLogger removeLogger(String loggerName) {
        // A null name returns null without touching the map, since ConcurrentHashMap rejects null
        // keys.
        return (loggerName == null) ? null : LOGGERS_BY_NAME.remove(loggerName);
    }

    /**
     * Only static members exist, so instances are blocked.
     */
    private JitLogSettings() {}
}
