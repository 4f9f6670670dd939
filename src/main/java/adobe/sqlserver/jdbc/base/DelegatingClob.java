/*
 * Forwards each method it overrides to the wrapped CharSource unchanged, so a subclass can
 * override only the calls it wants to change while every other call still reaches the wrapped
 * source. The wrapped source is fixed at construction and shared with subclasses through the
 * protected field.
 */
package adobe.sqlserver.jdbc.base;

import adobe.sqlserver.util.UtilDebug;

import java.sql.SQLException;

/**
 * Delegates to an underlying CharSource
 */
public class DelegatingClob extends CharSource {
	private static String footprint = "$Revision$";

	protected CharSource delegate;

	/**
	 * The chained source must not be null, as checked below; the exception generator goes to the
	 * CharSource base.
	 */
	public DelegatingClob(CharSource chained, BaseExceptions exceptions) {
		super (exceptions);
		UtilDebug.check("Must supply the Clob to chain to",  chained != null);
		delegate = chained;
	}

	@Override
	public int writeSubstring(long offset, char[] buffer, int realOffset,
			int realLength) throws SQLException {
		return delegate.writeSubstring(offset, buffer, realOffset, realLength);
	}

	@Override
	public void truncate(long length) throws SQLException {
		delegate.truncate(length);
	}

	@Override
	public long getLength() throws SQLException {
		return delegate.getLength();
	}

	@Override
	public void close() throws SQLException {
		delegate.close();
	}

	/**
	 * Unlike writeSubstring, the buffer comes before the source offset here; both pass their
	 * arguments through in the same order they arrive.
	 */
	@Override
	public int readSubstring(char[] buffer, int realOffset, long offset,
			int realLength) throws SQLException {
		return delegate.readSubstring(buffer, realOffset, offset, realLength);
	}

	@Override
	public boolean supportsSearch() {
		return delegate.supportsSearch();
	}

	@Override
	public long position(String pattern, long offset)
			throws SQLException {
		return delegate.position(pattern, offset);
	}

	@Override
	public boolean isLengthKnown() {
		return delegate.isLengthKnown();
	}

	/**
	 * Package-private, so only code in this package can reach the wrapped source.
	 */
	CharSource getDelegate ()
	{
		return delegate;
	}
}
