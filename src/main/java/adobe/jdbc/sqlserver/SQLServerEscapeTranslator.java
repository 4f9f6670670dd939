/*
 * Rewrites JDBC escape clauses in server syntax. Call escapes become EXEC statements. CONVERT
 * function escapes get SQL_ or SQL_TYPE_ type names. Date, time and timestamp escapes become
 * either an ODBC-style {d ...}/{ts ...} escape or a plain quoted literal. translateDateTime picks
 * the literal form from the server's major version, the year, connection flags, fraction length
 * and a datetime range limit. All date and time output is built in one shared buffer, which is
 * cleared at the start of each call.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.DateTimeEncoder;
import adobe.jdbc.sqlserver.tds.TdsChannel;
import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.jdbc.base.DateStringParts;
import adobe.sqlserver.jdbc.base.DateTimeValue;
import adobe.sqlserver.jdbc.base.EscapeTranslator;
import adobe.sqlserver.jdbc.base.FunctionEscape;
import adobe.sqlserver.jdbc.base.StringBuilderSource;
import adobe.sqlserver.util.UtilDebug;

import java.sql.Date;
import java.sql.SQLException;

/**
 * Escape translator for the TDS protocol driver. 
 */
public final class SQLServerEscapeTranslator extends EscapeTranslator
{
  private static String footprint = "$Revision$";

  /**
   * <p>The connection associated with this translator
   */
  BaseConnection baseConnection = null;
  
	/**
   * <p>Utility buffer used for building jdbc translations.
   */ 
  private StringBuilder buffer = new StringBuilder(29);

  SQLServerEscapeTranslator(BaseConnection baseConnection)
  {
    this.baseConnection = baseConnection;
    // Warnings raised during translation, such as 7008, go to the connection's warning list.
    this.exceptions = baseConnection.implConnection.exceptions;
    this.warnings = baseConnection.implConnection.warnings;
  }
  
  
  /**
   * Returns the argument kind (0, 1 or 2) used for the given escape type.
   */
  @Override
  public int getParameterKind(int escapeType)
  {
  	int result;
  	
  	switch (escapeType)
  	{
  	case ESCAPE_TIME:
  	case ESCAPE_DATE:
  	case ESCAPE_TIMESTAMP:
  	case ESCAPE_FUNCTION:
  	case ESCAPE_CALL:
  	case ESCAPE_CALL_RETURN:
  		result = 2;
  		break;
  	case ESCAPE_LIKE:
  		result = 0;
  		break;
  	case ESCAPE_OUTER_JOIN:
  		result = 1;
  		break;
  	default:
  		// An unknown escape type fails the debug check and gets kind 0.
  		UtilDebug.check("Unknown escape type.",false); 
  		result = 0;
  		break;
  	}
  	
  	return result;
  }
  

  /**
   * <p>Translates a procedure call escape.
   */
  @Override
  public String translateCall(StringBuilderSource sbSrc) throws SQLException
  {
    // For ESCAPE_CALL_RETURN the result has the form "EXEC ? = path args".
    String sqlCall = new String("EXEC ");

    // ESCAPE_CALL_RETURN: call escape with a return value
    if (sbSrc.getTokenType() == ESCAPE_CALL_RETURN)
      sqlCall += "? = ";
    
    // With path p and arguments "1, 2", a return-value call yields "EXEC ? = p 1, 2".
    sqlCall += sbSrc.buildPath() + " " + sbSrc.getArguments();

    return sqlCall;
  }

  /**
   * <p>Translates a scalar function escape.
   *   <p>Only CONVERT (12) is rewritten; date and time target types get
   *      the SQL_TYPE_ prefix. Other functions return null.
   */
  @Override
  public String translateFunction(FunctionEscape oje) throws SQLException
  {
    switch (oje.getFunctionId())
    {
    case 12:
      // Argument 1 is the value being converted and argument 2 is the target type name.
      String convertStart = "{fn CONVERT(" + oje.getArgument(1);
      String sqlType = oje.getArgument(2).toString();
      // For names that already start with SQL_, date and time names have SQL_ replaced by
      // SQL_TYPE_, so SQL_DATE becomes SQL_TYPE_DATE, and other names are kept as written.
      // SQL_TIMESTAMP already matches the TIME test.
      if (sqlType.regionMatches(true, 0, "SQL_", 0, 4))
      {
        if (sqlType.regionMatches(true, 4, "TIME", 0, 4)
            || sqlType.regionMatches(true, 4, "DATE", 0, 4)
            || sqlType.regionMatches(true, 4, "TIMESTAMP", 0, 9))
          return convertStart + ", SQL_TYPE_" + sqlType.substring(4) + ")}";
        return convertStart + ", " + sqlType + ")}";
      }
      // Only a name's first letters are compared, so DATETIME also becomes SQL_TYPE_DATETIME,
      // while INTEGER becomes SQL_INTEGER.
      if (sqlType.regionMatches(true, 0, "TIME", 0, 4)
          || sqlType.regionMatches(true, 0, "DATE", 0, 4)
          || sqlType.regionMatches(true, 0, "TIMESTAMP", 0, 9))
        return convertStart + ", SQL_TYPE_" + sqlType + ")}";
      return convertStart + ", SQL_" + sqlType + ")}";
    }
    
    // Every function other than id 12 returns null.
    return null;
  }
  
  /**
   * <p>Translates a JDBC date or timestamp escape
   */
  @Override
  public String translateDateTime(DateStringParts ds)
  {
    buffer.setLength(0);
    boolean bLength = true;
    SQLServerImplConnection implConn = (SQLServerImplConnection)baseConnection.implConnection;
    TdsChannel tdsWriter = implConn.tdsSession;
    int majorVersion = tdsWriter.getDatabaseMajorVersion();
    
    switch (ds.getTokenType())
    {
    case ESCAPE_DATE:
      // From major version 10, years before 1753 are sent as a plain quoted literal instead of a
      // {d ...} escape.
      if (majorVersion >= 10 && Integer.parseInt(ds.getYearPart()) < 1753)
      {
        buffer.append("'");
        buffer.append(ds.getLiteral());
        buffer.append("'");
      }
      else
      {
      	buffer.append("{d '");
        buffer.append(ds.getLiteral());
        buffer.append("'}");
      }
      break;
    // ESCAPE_TIMESTAMP carries its own date; ESCAPE_TIME takes one from the connection's setting
    case ESCAPE_TIME:
    case ESCAPE_TIMESTAMP:
      boolean useLiteral = false;
      
      // Below major version 10, only the fraction rules further down can change the format.
      if (majorVersion >= 10)
      {
        if (implConn.sendTimestampEscapeAsString)
        {
          useLiteral = true;
        }
        else if (ds.getTokenType() == ESCAPE_TIMESTAMP)
        {
          int year = Integer.parseInt(ds.getYearPart());
          if (year < 1753)
          {
            useLiteral = true;
          }
          else
          {
            year = Integer.parseInt(ds.getYearPart());
            int month = Integer.parseInt(ds.getMonthPart()) - 1;
            int day = Integer.parseInt(ds.getDayPart());
            int hour = Integer.parseInt(ds.getHourPart());
            int minute = Integer.parseInt(ds.getMinutePart());
            int second = Integer.parseInt(ds.getSecondPart());
            int fraction = 0;
            
            String fractionStr = ds.getFractionPart();
            
            if (fractionStr != null)
            {
              // skip the separator in front of the digits
              fractionStr = fractionStr.substring(1);
              int len = fractionStr.length();
              // Scales the fraction digits to milliseconds: "5" becomes 500, "12" becomes 120, and
              // "1234567" becomes 1234567 / 10000 = 123.
              if (len < 3)
                fraction = Integer.parseInt(fractionStr) * (len == 1 ? 100 : 10);
              else if (len == 3)
                fraction = Integer.parseInt(fractionStr);
              else if (len == 4)
                fraction = Integer.parseInt(fractionStr) / 10;
              else if (len == 5)
                fraction = Integer.parseInt(fractionStr) / 100;
              else if (len == 6)
                fraction = Integer.parseInt(fractionStr) / 1000;
              else if (len == 7)
                fraction = Integer.parseInt(fractionStr) / 10000;
              else if (len == 8)
                fraction = Integer.parseInt(fractionStr) / 100000;
              else 
                fraction = Integer.parseInt(fractionStr) / 1000000;
            }
            // The fraction is kept out of DateTimeValue and added as milliseconds; a total above
            // MAX_DATETIME_MILLIS switches to the literal form.
            DateTimeValue jst = new DateTimeValue(year, month, day, hour, minute, second, 0, null);
            long millis = jst.toMillis() + fraction;
            if (millis > DateTimeEncoder.MAX_DATETIME_MILLIS)
              useLiteral = true;
          }
        }
      }

      String fractionStr = ds.getFractionPart();
      
      // The fraction string includes its separator, so a length above 4 means more than three
      // digits. On version 10 and later, such a fraction is kept whole in the literal form unless
      // isProtocolVersion72() and truncateFractionalSeconds are both true.
      if (fractionStr != null && 
          (fractionStr.length() > 4 && 
            (majorVersion >= 10 && 
              (! implConn.isProtocolVersion72() || 
                ! implConn.truncateFractionalSeconds))))
        {
          useLiteral = true;
          bLength = false;
        }

      // Otherwise the fraction is cut to the separator plus three digits, for example ".1234"
      // becomes ".123", and warning 7008 is added.
      if (bLength 
          && fractionStr != null 
          && fractionStr.length() > 4)
      {
        fractionStr = fractionStr.substring(0, 4);
        warnings.addWarning(7008);
      }

      // The escape form opens with "{ts '" and puts a space before the time; the literal form
      // opens with a bare quote and puts T before the time.
      if (!useLiteral)
        buffer.append("{ts '");
      else
        buffer.append("'");
      
      if (ds.getTokenType() == ESCAPE_TIMESTAMP)
        buffer.append(ds.getYearPart()).append("-").
                          append(ds.getMonthPart()).
                           append("-").
                            append(ds.getDayPart());
      else
      {
        // ESCAPE_TIME carries no date. Mode 1 uses 1970-01-01; modes 0 and 2 use today's local date,
        // zero-padded. Any other mode appends no date.
        switch (baseConnection.getDateConversionMode())
        {
            case 1 :
            {
              buffer.append("1970-01-01");
              break;
            }
            case 0 :
            case 2 :
            {
              // The deprecated getters return years counted from 1900 and months counted from 0,
              // which is why 1900 and 1 are added.
              Date today = new java.sql.Date(System.currentTimeMillis());
              int temp = today.getYear();
              buffer.append(String.valueOf(temp + 1900)).append("-");
              temp = today.getMonth();
              temp++; // month value of 1 is January
              if (temp < 10)
                buffer.append("0");
              buffer.append(String.valueOf(temp)).append("-");
              temp = today.getDate();
              if (temp < 10)
                buffer.append("0");
              buffer.append(String.valueOf(temp));
            }
            break;
        }
      }
      
      if (!useLiteral)
        buffer.append(" ");
      else
        buffer.append("T");
        
      buffer.append(ds.getHourPart()).append(":").
              append(ds.getMinutePart()).append(":").
                append(ds.getSecondPart());

      // The separator is already part of fractionStr, so it is appended as it is.
      if (fractionStr != null)
        buffer.append(fractionStr);
        
      if (!useLiteral)
        buffer.append("'}");
      else
        buffer.append("'");
      break;
    default:
      break;
    }

    // Token types other than date, time and timestamp leave the buffer empty and return "".
    return buffer.toString();
  }
}
