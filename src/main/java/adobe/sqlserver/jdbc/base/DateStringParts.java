package adobe.sqlserver.jdbc.base;

/**
 * A date, time or timestamp literal split into its parts.
 */
public class DateStringParts extends TypedValue 
{
	private static String footprint =
			"$Revision$";


	private String value = "";
	/**
	 * Constructor
	 * @param node Parse node
	 */
	public DateStringParts(final ParseNode node, final BaseExceptions exceptions) 
	{
		super(node, exceptions);
		// The literal is the third child of the parse node and still has its quotes.
		value = node.getFirstChild().getNextSibling().getNextSibling().value;
		trimQuotes();
	}

	/**
	 * Remove the first and the last character (the quotes)
	 */
	public final void trimQuotes() 
	{
		// Assumes at least two characters; a bare pair of quotes becomes an empty string.
		value = value.substring(1, value.length() - 1);
	}

	/**
	 * The first four characters as the year string
	 * @return Year string, or null for a time literal
	 */
	public final String getYearPart() 
	{
		String s;
		// These fixed offsets assume the layout yyyy-mm-dd, with the time following for 8196.
		// Shorter text makes substring throw.
		if (EscapeTranslator.ESCAPE_DATE == getTokenType()) 
		{
			s = value.substring(0, 4);
		} 
		else if (EscapeTranslator.ESCAPE_TIMESTAMP == getTokenType()) 
		{
			s = value.substring(0, 4);
		} 
		else 
		{
			s = null;
		}
		return s;
	}

	/**
	 * The 6th to 7th characters as the month string
	 * @return Month string, or null for a time literal
	 */
	public final String getMonthPart() 
	{
		String s;
		if (EscapeTranslator.ESCAPE_DATE == getTokenType()) 
		{
			s = value.substring(5, 7);
		} 
		else if (EscapeTranslator.ESCAPE_TIMESTAMP ==
				getTokenType()) 
		{
			s = value.substring(5, 7);
		} 
		else 
		{
			s = null;
		}
		return s;
	}

	/**
	 * The 9th to 10th characters as the day string
	 * @return Day string, or null for a time literal
	 */
	public final String getDayPart() 
	{
		String s;
		if (EscapeTranslator.ESCAPE_DATE == getTokenType()) 
		{
			s = value.substring(8, 10);
		} 
		else if (EscapeTranslator.ESCAPE_TIMESTAMP ==
				getTokenType()) 
		{
			s = value.substring(8, 10);
		} 
		else 
		{
			s = null;
		}
		return s;
	}

	/**
	 * The hour string
	 * @return Hour string, or null for a date literal
	 */	
	public final String getHourPart() 
	{
		String s;
		// For 8193 the time starts at index 0. For 8196 it follows the date and a separator,
		// starting at index 11.
		if (EscapeTranslator.ESCAPE_TIME == getTokenType()) 
		{
			s = value.substring(0, 2);
		} 
		else if (EscapeTranslator.ESCAPE_TIMESTAMP == getTokenType()) 
		{
			s = value.substring(11, 13);
		} 
		else 
		{
			s = null;
		}
		return s;
	}

	/**
	 * The minute string
	 * @return Minute string, or null for a date literal
	 */	
	public final String getMinutePart() 
	{
		String s;
		if (EscapeTranslator.ESCAPE_TIME == getTokenType()) 
		{
			s = value.substring(3, 5);
		} 
		else if (EscapeTranslator.ESCAPE_TIMESTAMP == getTokenType()) 
		{
			s = value.substring(14, 16);
		} 
		else 
		{
			s = null;
		}
		return s;
	}

	/**
	 * The second string
	 * @return Second string, or null for a date literal
	 */		
	public final String getSecondPart() 
	{
		String s;
		if (EscapeTranslator.ESCAPE_TIME == getTokenType()) 
		{
			s = value.substring(6, 8);
		} 
		else if (EscapeTranslator.ESCAPE_TIMESTAMP == getTokenType()) 
		{
			s = value.substring(17, 19);
		} 
		else 
		{
			s = null;
		}
		return s;
	}

	/**
	 * The fraction, starting with its dot, if there is one
	 * @return Fraction string, or null
	 */	
	public final String getFractionPart() 
	{
		String s;
		final int dot =
				value.indexOf('.');
		// The result keeps the dot, for example ".123". A dot at index 0 is ignored.
		if (dot > 0)
		{
			s = value.substring(dot, value.length());
		} 
		else
		{
			s = null;
		}
		return s;

	}

	/** 
	 * Get the value
	 * @return The date or time string
	 */	
	public final String getText() 
	{
		return value;
	}

	/** 
	 * Get the value
	 * @return The date or time string
	 */	
	public final String getContent() 
	{
		return value;
	}

	/** 
	 * Get the value
	 * @return The date or time string
	 */	
	public final String getLiteral() 
	{
		return value;
	}
} // End of class DateStringParts
