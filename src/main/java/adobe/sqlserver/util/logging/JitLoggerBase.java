package adobe.sqlserver.util.logging;

import java.time.Instant;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A LogBuilder over a java.util.logging Logger. A null Logger gives a builder that logs nothing and
 * reports every level as disabled.
 * <p>
 * The builder itself holds no message. The first with* or append call made on it returns a copy
 * (see copy()) that collects the parts of one log command, so chains started from the same builder
 * never mix. The logged message is the text given to the log call followed by the collected parts,
 * for example logInfo("close") after withParam("id", 7) logs "close id=7". Unless withName or
 * withNoContext says otherwise, the record names the method that called the builder.
 */
public abstract class JitLoggerBase implements LogBuilder {
	private final Logger logger;
	/**
	 * The collected parts; null on a builder that is not a copy made for one command.
	 */
	private StringBuilder parts;
	private String name;
	private boolean noContext;
	private Throwable thrown;

	protected JitLoggerBase(Logger logger) {
		this.logger = logger;
	}

	/**
	 * @return a new builder over the same Logger, holding no parts
	 */
	public abstract LogBuilder copy();

	@Override
	public Logger getLogger() {
		return logger;
	}

	/**
	 * The builder for one command: this one if it is already collecting parts or logs nothing,
	 * else a new copy.
	 */
	private JitLoggerBase command() {
		if ((null != parts) || (null == logger)) {
			return this;
		}
		JitLoggerBase command = (JitLoggerBase) copy();
		command.parts = new StringBuilder();
		return command;
	}

	private LogBuilder add(Object... more) {
		JitLoggerBase command = command();

		if (null != command.parts) {
			for (Object part : more) {
				command.parts.append(part);
			}
		}
		return command;
	}

	/**
	 * The first stack frame outside this package, or null.
	 */
	private static StackTraceElement caller() {
		final String prefix = JitLoggerBase.class.getPackageName() + '.';

		return StackWalker.getInstance().walk(frames -> frames.filter(f -> !f.getClassName().startsWith(prefix)).findFirst()).map(StackWalker.StackFrame::toStackTraceElement).orElse(null);
	}

	private void log(Level level, String text, Throwable t) {
		if (isLoggable(level)) {
			String message = (null == text) ? "" : text;

			if (null != parts) {
				message = message.isEmpty() ? parts.toString().trim() : message + parts;
			}
			StackTraceElement caller = (noContext || (null != name)) ? null : caller();
			AsyncLogTask task = new AsyncLogTask(logger, level, (null != caller) ? caller.getMethodName() : name, message, (null != t) ? t : thrown);

			if (null != caller) {
				task.logRecord.setSourceClassName(caller.getClassName());
			}
			task.submit();
		}
	}

	@Override
	public LogBuilder withCaller() { return add(" caller=", caller()); }

	@Override
	public LogBuilder withThreadName() { return add(" thread=", Thread.currentThread().getName()); }

	@Override
	public LogBuilder withTimestamp() { return add(" timestamp=", Instant.now()); }

	@Override
	public LogBuilder withName(String name) {
		JitLoggerBase command = command();
		command.name = name;
		return command;
	}

	/**
	 * With calc, time is a start time from System.currentTimeMillis() and the time passed since
	 * then is shown; otherwise time is shown as it is.
	 */
	@Override
	public LogBuilder withTiming(boolean calc, long time) { return add(" elapsed=", calc ? (System.currentTimeMillis() - time) : time, "ms"); }

	@Override
	public LogBuilder withTag(String string) { return add(" [", string, "]"); }

	@Override
	public LogBuilder withNoContext() {
		JitLoggerBase command = command();
		command.noContext = true;
		return command;
	}

	/**
	 * With showStack the throwable is attached to the record, so handlers print its stack;
	 * otherwise only its text is added to the message.
	 */
	@Override
	public LogBuilder withThrowable(Throwable t, boolean showStack) {
		if (!showStack) {
			return add(" exception=", t);
		}
		JitLoggerBase command = command();
		command.thrown = t;
		return command;
	}

	/**
	 * Logs at SEVERE each throwable of the chain with at most lines stack frames. The assembly
	 * format puts each frame on its own "\tat" line, as printStackTrace does; otherwise the frames
	 * follow the throwable on its line, separated by " < ".
	 */
	@Override
	public void logThrowable(Throwable throwable, int lines, boolean assemblyFormat) {
		if (isSevereEnabled()) {
			StringBuilder sb = new StringBuilder();

			for (Throwable t = throwable; null != t; t = (t.getCause() == t) ? null : t.getCause()) {
				sb.append((t == throwable) ? "" : "Caused by: ").append(t);

				StackTraceElement[] stack = t.getStackTrace();

				for (int i = 0; i < Math.min(lines, stack.length); i++) {
					sb.append(assemblyFormat ? "\n\tat " : " < ").append(stack[i]);
				}
				sb.append('\n');
			}
			log(Level.SEVERE, sb.toString(), null);
		}
	}

	@Override
	public LogBuilder withParam(String key, Object value) { return add(' ', key, '=', value); }

	@Override
	public LogBuilder withFlag(String key, boolean flag) { return add(' ', key, '=', flag); }

	@Override
	public LogBuilder withPair(String key, String value) { return add(' ', key, '=', value); }

	@Override
	public LogBuilder withValues(String key, String[] vals) { return add(' ', key, '=', Arrays.toString(vals)); }

	@Override
	public LogBuilder withChar(char charIn) { return add(charIn); }

	@Override
	public LogBuilder withLong(long charIn) { return add(charIn); }

	@Override
	public LogBuilder appendText(final CharSequence more) { return add(more); }

	@Override
	public LogBuilder appendAll(final CharSequence... more) { return add((Object[]) more); }

	@Override
	public boolean isLoggable(final Level level) { return (null != logger) && logger.isLoggable(level); }

	@Override
	public boolean isSevereEnabled() { return isLoggable(Level.SEVERE); }

	@Override
	public boolean isWarningEnabled() { return isLoggable(Level.WARNING); }

	@Override
	public boolean isInfoEnabled() { return isLoggable(Level.INFO); }

	@Override
	public boolean isConfigEnabled() { return isLoggable(Level.CONFIG); }

	@Override
	public boolean isFineEnabled() { return isLoggable(Level.FINE); }

	@Override
	public boolean isFinerEnabled() { return isLoggable(Level.FINER); }

	@Override
	public boolean isFinestEnabled() { return isLoggable(Level.FINEST); }

	@Override
	public void setLevel(final Level level) {
		if (null != logger) {
			logger.setLevel(level);
		}
	}

	@Override
	public void logAt(final Level level, final String text) { log(level, text, null); }

	@Override
	public void logAtThrown(final Level logLevel, final String text, final Throwable thrown) { log(logLevel, text, thrown); }

	@Override
	public void flushSevere() { log(Level.SEVERE, null, null); }

	@Override
	public void logSevere(final String text) { log(Level.SEVERE, text, null); }

	@Override
	public void logSevere(String text, final Throwable thrown) { log(Level.SEVERE, text, thrown); }

	@Override
	public void flushWarning() { log(Level.WARNING, null, null); }

	@Override
	public void logWarning(final String text) { log(Level.WARNING, text, null); }

	@Override
	public void logWarning(String text, final Throwable thrown) { log(Level.WARNING, text, thrown); }

	@Override
	public void flushInfo() { log(Level.INFO, null, null); }

	@Override
	public void logInfo(final String text) { log(Level.INFO, text, null); }

	@Override
	public void logInfo(String text, final Throwable thrown) { log(Level.INFO, text, thrown); }

	@Override
	public void flushConfig() { log(Level.CONFIG, null, null); }

	@Override
	public void logConfig(final String text) { log(Level.CONFIG, text, null); }

	@Override
	public void logConfig(String text, final Throwable thrown) { log(Level.CONFIG, text, thrown); }

	@Override
	public void flushFine() { log(Level.FINE, null, null); }

	@Override
	public void logFine(final String text) { log(Level.FINE, text, null); }

	@Override
	public void logFine(String text, final Throwable thrown) { log(Level.FINE, text, thrown); }

	@Override
	public void flushFiner() { log(Level.FINER, null, null); }

	@Override
	public void logFiner(final String text) { log(Level.FINER, text, null); }

	@Override
	public void logFiner(String text, final Throwable thrown) { log(Level.FINER, text, thrown); }

	@Override
	public void flushFinest() { log(Level.FINEST, null, null); }

	@Override
	public void logFinest(final String text) { log(Level.FINEST, text, null); }

	@Override
	public void logFinest(String text, final Throwable thrown) { log(Level.FINEST, text, thrown); }
}
