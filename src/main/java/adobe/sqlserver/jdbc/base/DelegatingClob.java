package adobe.sqlserver.jdbc.base;

import adobe.sqlserver.util.UtilDebug;

import java.sql.SQLException;

/**
 * Delegates to an underlying CharSource
 */
public class DelegatingClob extends CharSource {
	private static String footprint = "$Revision$";

	protected CharSource delegate;

	public DelegatingClob(CharSource chained, BaseExceptions exceptions) {
		super (exceptions);
		// This is a debug assertion only; the constructor does not reject null itself.
		UtilDebug.d ("Must supply the Clob to chain to",  chained != null);
		delegate = chained;
	}

	@Override
	public int writeChars(long offset, char[] buffer, int realOffset,
			int realLength) throws SQLException {
		return delegate.writeChars(offset, buffer, realOffset, realLength);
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
	 * readChars takes the buffer before the offset, unlike writeChars; both pass their arguments
	 * through in their own order.
	 */
	@Override
	public int readChars(char[] buffer, int realOffset, long offset,
			int realLength) throws SQLException {
		return delegate.readChars(buffer, realOffset, offset, realLength);
	}

	@Override
	public boolean supportsSearch() {
		return delegate.supportsSearch();
	}

	@Override
	public long findPosition(String pattern, long offset)
			throws SQLException {
		return delegate.findPosition(pattern, offset);
	}

	@Override
	public long getKnownLength() {
		return delegate.getKnownLength();
	}

	/**
	 * Package-private, so other classes here can reach the wrapped source.
	 */
	CharSource getDelegate ()
	{
		return delegate;
	}
}
