/*
 * Wraps a single java.sql.Date value and converts it for the driver's getters. The setters,
 * loadValue, populate and readValue all set dateValue and isNull and reset dirty and rawValues.
 * The getters read dateValue and turn it into text, a Date without time of day, or a DateTimeValue
 * at midnight in the default time zone.
 */
package adobe.sqlserver.jdbc.base;

import java.sql.Date;
import java.sql.SQLException;
import java.util.Calendar;

/**
 * A data type that holds a <code>java.sql.Date</code> value.
 *
 * The value is serialized as a null flag followed, when not null, by the
 * date as a 64-bit long integer representing milliseconds since 1-1-1970.
 */
public class DateData extends BaseData {
  
  private static String footprint = "$Revision$";
  
  private Date dateValue;
  
  public DateData() {
    sqlType = 11;
  }
  
  @Override
  public void populate(final BaseData originData) throws SQLException {
    super.populate(originData);
    if (!isNull) {
      if (originData instanceof DateData) {
        final DateData dd = (DateData)originData;
        dateValue = dd.dateValue;
      } else {
        // A source of another class is asked for its Date with length -9999; connection must
        // already be non-null here, since its exceptions are passed along.
        dateValue = originData.getDate(-9999, connection.exceptions);
      }
    }
    sqlType = 11;
  }
  
  @Override
  protected void loadValue() throws SQLException {
    // rawValues[0] must hold a java.sql.Date or null, or the cast throws.
    final Date arrayVal = (Date)rawValues[0];
    if (arrayVal == null) {
      isNull = true;
    } else {
      isNull = false;
    }
    dateValue = arrayVal;
  }
  
  @Override
  public void setNull(int sqlType) throws SQLException {
    
    if (!supportsNull(sqlType)) {
      throw new SQLException("It is a development-time error to specify this type to 'setNull' on this BaseData object.", "HY000");
    }
    
    this.isNull = true;
    this.sqlType = sqlType;
    dateValue = null;
    dirty = false;
    rawValues = null;
  }
  
  
  
  @Override
  public void clear() {
    isNull = true;
    dateValue = null;
    dirty = false;
    rawValues = null;
  }
  
  @Override
  public void setObject(final int targetSqlType, final Object value) throws SQLException {
    this.sqlType = targetSqlType;
    dirty = false;
    rawValues = null;
    if (value == null) {
      isNull = true;
      dateValue = null;
    } else {
      isNull = false;
      dateValue = (Date)value;
    }
  }
  
  @Override
  public void setDate(Date date) throws SQLException {
    sqlType = 11;
    dirty = false;
    rawValues = null;
    if (date == null) {
      isNull = true;
      dateValue = null;
    } else {
      isNull = false;
      dateValue = date;
    }
  }
  
  @Override
  public Object getObject() throws SQLException {
    if (isNull)
      return null;
    else
      return dateValue;
  }
  
  
  @Override
  public String  getString(final int length, BaseExceptions exceptions) throws SQLException {
    if (isNull) {
      return null;
    }
   
    // Date.toString gives the yyyy-mm-dd form, which is cut when length is not -1; length 7 keeps
    // only year and month.
    String s = dateValue.toString();
    if ( (length != -1) && (s.length() > length))
    	s = s.substring(0,length);
    
    return s;
  }
  
  
  
  @Override
  public Date getDate() throws SQLException {
     // Returns the stored Date object itself, the same instance a caller set.
     return dateValue;
  }
  
  @Override
  public Date getDate(final int length, BaseExceptions exceptions) throws SQLException {
    // For length 91, 92 or 93 a new Date is built from year, month and day alone, dropping any
    // time of day held in the stored millisecond value; any other length returns the stored object
    // itself.
    if ((!isNull) && (length != -9999) && (( length == 93 ) || (length == 92) || (length == 91))) {
      return new Date(dateValue.getYear(), dateValue.getMonth(), dateValue.getDate());
    }
    if (isNull)
      return null;
    else
      return dateValue;
  }
  
  
  @Override
  public Date getDate(final int length, final Calendar cal, BaseExceptions exceptions) throws SQLException {
    if (isNull)
      return null;
    else
      return applyCalendar(dateValue, cal,
              false);
    
  }
  
  @Override
  public DateTimeValue getDateTime(final int length, BaseExceptions exceptions) throws SQLException {
    if ((!isNull) && (length != -9999) && (( length == 93 ) || (length == 92) || (length == 91))) {
      // The Calendar uses the default time zone, and zeroing hour, minute, second and millisecond
      // gives midnight of the stored day in that zone; both branches build the same value.
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(dateValue);
      calendar.set(Calendar.HOUR_OF_DAY, 0);
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MILLISECOND, 0);
      return new DateTimeValue(calendar, 0);
    }
    if (isNull) {
      return null;
    } else {      
      try {
    	  Calendar calendar = Calendar.getInstance();
          calendar.setTime(dateValue);
          calendar.set(Calendar.HOUR_OF_DAY, 0);
          calendar.set(Calendar.MINUTE, 0);
          calendar.set(Calendar.SECOND, 0);
          calendar.set(Calendar.MILLISECOND, 0);
          return new DateTimeValue(calendar, 0);
      } catch (Exception e) {
    	  if (e instanceof SQLException)
    		  throw (SQLException)e;
    	  else
    		  throw exceptions.createException(6024);
      }
    }
  }
  
  
  
  @Override
  public DateTimeValue getDateTime(final int length, final Calendar cal, BaseExceptions exceptions) throws SQLException {
    // Applies cal, wraps the result in a new date data object made by the connection, and lets
    // that object's two-argument getDateTime build the midnight value; connection must be set.
    if (isNull)
      return null;
    else
      return connection.implConnection.createDataValue(11, TypeInfoImpl.INSTANCE, applyCalendar(dateValue, cal, false)).getDateTime(length, exceptions);
  }
  
  
  
  @Override
  public void writeValue(TdsWriter out) throws SQLException {
    out.writeBoolean(isNull);
    if (!isNull)
      out.writeLong(dateValue.getTime());
  }
  
  @Override
  public void readValue(final TdsReader in) throws SQLException {
    isNull = in.readBoolean();
    // Cleared first, so a null read leaves no earlier Date behind.
    dateValue = null;
    if (!isNull) {
      final long millis = in.readLong();
      dateValue = new Date(millis);
    }
    dirty = false;
    rawValues = null;
  }
 
}
