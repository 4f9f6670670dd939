/*
 * Decides whether a SQLException counts as an alert, using three connection properties: error
 * codes, SQLState prefixes and message substrings. The constructor reads and checks all three
 * lists. isAlertable tries the error codes first, then the SQLStates, then the messages, and stops
 * at the first match.
 */
package adobe.sqlserver.util.logging;

import java.security.InvalidParameterException;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Set;

public class JitAlertFilter {
	public static final String ENABLE_OPTION_MISSING_MSG = "At least one of the connection string options DDTDBG.JITALERTEXCEPTMSGS, DDTDBG.JITALERTERRORCODES, or DDTDBG.JITALERTSQLSTATES must be specified when enabling JIT logging.";
	final private String[] alertExceptMsgs;
	final private Set<Integer> alertErrorCodes;
	final private String[] alertSqlStates;

	JitAlertFilter(Properties props) {
		this.alertExceptMsgs = JitLogSettings.getValues(props, JitLogSettings.ALERT_EXCEPT_MSGS_KEY);
		this.alertErrorCodes = JitLogSettings.getIntSet(props, JitLogSettings.ALERT_ERROR_CODES_KEY, "");
		this.alertSqlStates = JitLogSettings.getValues(props, JitLogSettings.ALERT_SQL_STATES_KEY);
		validateSqlStates(props);

		// At least one of the three lists must be non-empty, otherwise construction fails.
		boolean optionPresent = !alertErrorCodes.isEmpty() || (alertSqlStates.length > 0) || (alertExceptMsgs.length > 0);

		if (!optionPresent) {
			throw new InvalidParameterException(ENABLE_OPTION_MISSING_MSG);
		}
	}

	public boolean isAlertable(SQLException e) {
		boolean retVal = alertErrorCodes.contains(e.getErrorCode());

		if (!retVal && (alertSqlStates.length > 0)) {
			String sqlState = e.getSQLState();

			if (null != sqlState) {
				// JitLogSettings.splitValues already upper-cased the keys, so the state is
				// upper-cased to match. A two-character key matches a whole class, so "08" matches
				// "08S01".
				sqlState = sqlState.toUpperCase();

				for (String key : alertSqlStates) {
					if (sqlState.startsWith(key)) {
						retVal = true;
						break;
					}
				}
			}
		}

		if (!retVal && (alertExceptMsgs.length > 0)) {
			String excMsg = e.getMessage();

			if (null != excMsg) {
				excMsg = excMsg.toUpperCase();

				for (String key : alertExceptMsgs) {
					if (excMsg.contains(key)) {
						retVal = true;
						break;
					}
				}
			}
		}
		return retVal;
	}

	void validateSqlStates(Properties props) {
		for (String key : alertSqlStates) {
			int len = key.length();

			// Only two-character classes and full five-character states are accepted. The error
			// text shows the raw property value.
			if ((len != 2) && (len != 5)) {
				final StringBuilder sb = new StringBuilder(JitLogSettings.ALERT_SQL_STATES_KEY).append('=').append(props.getProperty(JitLogSettings.ALERT_SQL_STATES_KEY));
				throw new InvalidParameterException(sb.toString());
			}
		}
	}
}
