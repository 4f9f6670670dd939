/*
 * Adds searching to a chained CharSource while reading, writing and length still go to the wrapped
 * source. position chooses a search strategy, checks that the start fits an int and lies in range,
 * then searches getSearchSource() for the pattern's characters.
 */
package adobe.sqlserver.jdbc.base;

import adobe.sqlserver.util.DriverException;
import adobe.sqlserver.util.UtilPatternSearchStrategy;
import adobe.sqlserver.util.UtilSearchStrategy;
import adobe.sqlserver.util.UtilSingleCharSearchStrategy;

import java.sql.SQLException;

/**
 * Chained Clob that searches its characters with a search strategy.
 */
public class SearchingClob extends DelegatingClob {
	private static String footprint = "$Revision$";

	private UtilSearchStrategy searchStrategy = new UtilPatternSearchStrategy();
		
	public SearchingClob(CharSource chained, BaseExceptions exceptions) {
		super(chained, exceptions);
	}

	@Override
	public long position(String pattern, long start) throws SQLException {
		UtilSearchStrategy strategy = searchStrategy;
		// single characters use a dedicated strategy
		if (pattern.length() == 1)
			strategy = new UtilSingleCharSearchStrategy();

		// The strategies take an int start, so larger starts raise error 6068 before the cast.
		if (start > Integer.MAX_VALUE)
			throw exceptions.createException (6068);

		// Positions are 1-based: with length 10 and start 4, the count passed is 10 - 3 = 7,
		// covering positions 4 to 10.
		checkRange (start, (int) (getLength() - (start - 1)));
		int intStart = (int) start;
		char[] search = pattern.toCharArray();

		try {
			// A DriverException from the strategy is rethrown as a SQLException.
			return strategy.search(getSearchSource(), search, intStart); 
		} catch (DriverException e) {
			throw exceptions.wrapException(e);
		}
	}

	@Override
	public boolean supportsSearch() {
		return true;
	}

}
