/*
 * Stores a date/time value as encoded text bytes together with a codec, a fraction scale and a
 * legacyFormat flag, and converts it only when read. setData, setTemporalString, setObject,
 * loadValue, populate and readValue fill these fields. Each text or temporal getter then calls
 * formatAsString, which decodes with codec, fixes the separators and cuts the fraction to scale.
 * getObject uses legacyFormat and scale to choose between a parsed DateTimeValue and plain text,
 * and writeValue and readValue carry the bytes, scale and flag in one fixed order.
 */
package adobe.sqlserver.jdbc.base;

import adobe.sqlserver.util.CharsetCodec;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;

/**
 * Keeps a date/time value as the raw bytes that were read and decodes them
 * with the codec when a value is requested; getBytes returns the internal byte array.
 */
public class DateTimeBinaryData extends BaseData {
    
    private static String footprint = "$Revision$";
    
    /**
     * populate and copy share this array by reference, and readValue refills it in place when the
     * incoming length matches.
     */
    private byte [] data;
    private boolean streamingEnabled = true;
    CharsetCodec codec;
    /**
     * Fraction digits kept by formatAsString for non-time callers: 0 keeps 19 characters, 1 to 9
     * keep 20 plus scale, and above 9 keeps 29.
     */
    int scale;
    /**
     * When true and scale is at most 9, getObject returns a DateTimeValue; otherwise getObject
     * returns the text.
     */
    boolean legacyFormat;
    
    
    public DateTimeBinaryData() {
    	sqlType = 117;
    }
    
    @Override
    public void setUseStream(boolean wrapThem) {
		streamingEnabled = wrapThem;
	}
    
    @Override
    public void populate(final BaseData originData) throws SQLException {
        // super.populate sets isNull first, so only a non-null source has to be a
        // DateTimeBinaryData.
        super.populate(originData);
        if (!isNull) {
            if (originData instanceof DateTimeBinaryData) {
                final DateTimeBinaryData obd = (DateTimeBinaryData)originData;
                // All four fields come from the source, and the array is shared rather than
                // copied.
                data = obd.data;
                scale = obd.scale;
                codec = obd.codec;
                legacyFormat = obd.legacyFormat;
            } else {
                throw new SQLException("It is a development-time error to call 'populate' with this BaseData object.", "HY000");
            }
        }
    	sqlType = 117;
    }
    
    @Override
    protected void loadValue() throws SQLException {
        final byte [] arrayVal = (byte [])rawValues[0];
        if (arrayVal == null) {
            isNull = true;
        } else {
            isNull = false;
        }
        data = arrayVal;
    }
    
    @Override
    public void setNull(int sqlType) throws SQLException {
    	
    	if (!supportsNull(sqlType)) {
            throw new SQLException("It is a development-time error to specify this type to 'setNull' on this BaseData object.", "HY000");
    	}
        
        this.isNull = true;
        this.sqlType = sqlType;
        data = null;
        dirty = false;
        rawValues = null;
    }
    
    /**
     * Sets every decoding field at once, so a later getter sees a matching codec, scale and flag;
     * the type code is fixed at 117 until a caller such as setTemporalString changes it.
     */
    public void setData(final byte [] arrayVal, CharsetCodec cc, int scale, boolean legacyFormat) throws SQLException {
        sqlType = 117;
        dirty = false;
        rawValues = null;
        this.scale = scale;
        codec = cc;
        this.legacyFormat = legacyFormat;
        if (arrayVal == null) {
            isNull = true;
            data = null;
        } else {
            isNull = false;
            data = arrayVal;
        }
    }
    
    
    @Override
	public void setObject(final int targetSqlType, final Object value) throws SQLException {
		// Replaces only the bytes and the type code; codec, scale and legacyFormat stay as set
		// earlier and are used to decode the new bytes.
		this.sqlType = targetSqlType;
		dirty = false;
		rawValues = null;
        if (value == null) {
            isNull = true;
            data = null;
        } else {
            isNull = false;
            data = (byte [])value;
        }
    }
	
    @Override
	public Object getObject() throws SQLException {
        // With legacyFormat and scale 3, for example, this returns a DateTimeValue parsed from the
        // 23-character cut text, while legacyFormat off or scale 12 returns the whole decoded text
        // as a String.
        if (isNull) {
            return null;
        } else if ((legacyFormat) && (scale <= 9)) {
        	// if scale > 9, then we should return a string
        	return DateTimeValue.parseTimestamp(this.formatAsString(false));
        } else {
        	return this.formatAsString(true);
        }
    }
    
    @Override
    public byte [] bytesValue() throws SQLException {
        // A fresh copy, so changes to it leave data untouched.
        byte [] copy = new byte[data.length];
        System.arraycopy(data, 0, copy, 0, data.length);
        return copy;
    }
    
    @Override
    public byte [] getBytes(final int length, CharsetCodec charset, BaseExceptions exceptions)
    throws SQLException {
        if (isNull) {
            return null;
        }
        try {
        	byte [] bytes = data;
        	// -1 means no limit; a longer array is cut into a new one of length bytes, so 46 bytes
        	// with length 20 give the first 20.
        	if ((length != -1) && (bytes.length > length)) {
        		byte [] modifiedBytes = new byte[length];
        		System.arraycopy(bytes, 0, modifiedBytes, 0, length);
        		bytes = modifiedBytes;
        	}
        	return bytes;
        } catch (Exception e) {
        	// SQLExceptions, including the conversion error from formatAsString, pass through
        	// unchanged; anything else becomes error 6024, as in the getters below.
        	if (e instanceof SQLException)
        		throw (SQLException)e;
            throw exceptions.createException(6024);
        }
    }
   
    @Override
    public String getString(final int length, BaseExceptions exceptions) throws SQLException {
        if (isNull) {
            return null;
        }
        try {
        	// The time form skips the scale cut, so the full decoded text is trimmed only to
        	// length.
        	String string = this.formatAsString(true);
        	if ( (length != -1) && (string.length() > length) ) {
        		string = string.substring(0, length);
        	}
        	return string;
        	
        } catch (Exception e) {
        	if (e instanceof SQLException)
        		throw (SQLException)e;
            throw exceptions.createException(6024);
        }
    }
    
    @Override
    public Date getDate(final int length, BaseExceptions exceptions) 
    throws SQLException {
        if (isNull) {
            return null;
        }
        try {           
			// Parses the scale-cut text. The deprecated Date(int, int, int) constructor takes the
			// year minus 1900 and a zero-based month, so getYearOffset and getMonth must supply
			// those forms, and the time of day is dropped.
			DateTimeValue dateTime = DateTimeValue.parseTimestamp(this.formatAsString(false));
			return new Date(dateTime.getYearOffset(),
					dateTime.getMonth(),
					dateTime.getDay());
        } catch (Exception e) {
        	if (e instanceof SQLException)
        		throw (SQLException)e;
            throw exceptions.createException(6024);
        }
    }
    
    @Override
    public Date getDate(final int length, final Calendar cal, BaseExceptions exceptions) 
    throws SQLException {
        if (isNull) {
            return null;
        }
        try {
        	// Builds the plain Date, then applyCalendar adjusts it for cal.
        	return applyCalendar(getDate(length, exceptions), cal,
    				false);        	
        } catch (Exception e) {
        	if (e instanceof SQLException)
        		throw (SQLException)e;
            throw exceptions.createException(6024);
        }
    }

    @Override
    public Time getTime(final int length, BaseExceptions exceptions) 
    throws SQLException {
        if (isNull) {
            return null;
        }
        try {
			// Parses the whole text and keeps hour, minute and second, so fraction digits do not
			// reach the Time.
			DateTimeValue dateTime = DateTimeValue.parseTimestamp(this.formatAsString(true));
			return new Time(dateTime.getHour(), 
					dateTime.getMinute(), 
					dateTime.getSecond());
        } catch (Exception e) {
        	if (e instanceof SQLException)
        		throw (SQLException)e;
            throw exceptions.createException(6024);
        }
    }
    
    @Override
    public Time getTime(final int length, final Calendar cal, final BaseExceptions exceptions) 
    throws SQLException {
        if (isNull) {
            return null;
        }
        try {
			return applyCalendar(getTime(length, exceptions), cal,
    				false);        	
        } catch (Exception e) {
        	if (e instanceof SQLException)
        		throw (SQLException)e;
            throw exceptions.createException(6024);
        }
    }
    
    @Override
    public DateTimeValue getDateTime(final int length, final BaseExceptions exceptions)
    throws SQLException {
        if (isNull) {
            return null;
        }
        try {
           	return DateTimeValue.parseTimestamp(this.formatAsString(false));
        } catch (Exception e) {
        	if (e instanceof SQLException)
        		throw (SQLException)e;
            throw exceptions.createException(6024);
        }
    }
    
    @Override
    public DateTimeValue getDateTime(final int length, final Calendar cal, final BaseExceptions exceptions)
    throws SQLException {
        if (isNull) {
            return null;
        }
        try {
			// Parses the scale-cut text, then applies cal through DateTimeValue.withCalendar.
			return DateTimeValue.withCalendar(DateTimeValue.parseTimestamp(this.formatAsString(false)), cal);
        } catch (Exception e) {
        	if (e instanceof SQLException)
        		throw (SQLException)e;
            throw exceptions.createException(6024);
        }
    }
    
    @Override
    public InputStream getBinaryStream(final int length, final BaseConnection conn, 
            final BaseExceptions exceptions) 
    throws SQLException {
        
        if (isNull) {
            return null;
        }
        try {
        	InputStream is = null;
	    	is = new ByteArrayInputStream(data);
			int bmaxSize = data.length;
	    	// With streaming on, the ByteArrayInputStream over data is wrapped in a
	    	// BoundedInputStream sized to the array, and a length other than -1 sets its limit;
	    	// with streaming off, the plain stream over the shared array is returned.
	    	if ( (is != null) && (this.streamingEnabled)) {
	            if (!(is instanceof BoundedInputStream)) {
	                is = new BoundedInputStream(is, bmaxSize, conn, exceptions);
	            }
	            if (length != -1) {
	                ((BoundedInputStream)is).limit = length;
	            }
	        }        
	    	return is;
                        
        } catch (Exception e) {
        	if (e instanceof SQLException)
        		throw (SQLException)e;
            throw exceptions.createException(6024);
        }
    }
    

    @Override
    public InputStream getBinaryStream(final int length, final BaseConnection conn, 
            final BaseExceptions exceptions, boolean keepForStreaming)
    throws SQLException {
        
        if (isNull) {
            return null;
        }
        try {
        	InputStream is = null;
	    	is = new ByteArrayInputStream(data);
			int bmaxSize = data.length;
	    	if ( (is != null) && (this.streamingEnabled)) {
	            if (!(is instanceof BoundedInputStream)) {
	                is = new BoundedInputStream(is, bmaxSize, conn, exceptions);
	            }
	            if (length != -1) {
	                ((BoundedInputStream)is).limit = length;
	            }
	        }        
	    	return is;
                        
        } catch (Exception e) {
        	if (e instanceof SQLException)
        		throw (SQLException)e;
            throw exceptions.createException(6024);
        }
    }
    
    
    /*
     * Decodes the raw bytes, normalizes the date/time separators and cuts the
     * fractional seconds to the scale; throws a conversion error if the value cannot be decoded.
     */
    private String formatAsString(boolean isTime) throws SQLException {
	
	try {
		// A null codec or undecodable bytes also end in the catch and the conversion error.
		String whole = codec.decode(data, 0, data.length);
		StringBuilder stringData = new StringBuilder(whole);
		
		// The separators at 10, 13 and 16 are forced to a "yyyy-MM-dd HH:mm:ss" layout. Shorter
		// text throws here, and the method throws a conversion error.
		stringData.setCharAt(10, ' ');
		stringData.setCharAt(13, ':');
		stringData.setCharAt(16, ':');
		// Time callers get the whole text. Others get it cut by scale: scale 0 keeps the 19
		// characters of "yyyy-MM-dd HH:mm:ss", scale 3 keeps 23 with the dot and three digits, and
		// scale 12 keeps 29. Text shorter than the cut throws and ends in the conversion error.
		if (isTime) {
			return stringData.toString();
		} else if (scale == 0) {
			return stringData.substring(0, 19);
		} else {
			if (scale > 9) {
				return stringData.substring(0, 29);
			} else {
				return stringData.substring(0, 20+scale);
			}
		}
		
	} catch (Exception e) {
		throw conversionError(null);
	}
    }
   
    
    @Override
    public void writeValue(TdsWriter out) throws SQLException {
        // Layout is an int length, or -1 for null, then the bytes, the scale and legacyFormat;
        // readValue must read them in this order, and codec is not written.
        if (isNull) {
            out.writeInt(-1);
        } else {
            out.writeInt(data.length);
            out.writeBytes(data, 0, data.length);
            out.writeInt(scale);
            out.writeBoolean(legacyFormat);
        }
    }
    
    @Override
    public void readValue(final TdsReader in) throws SQLException {
        final int len = in.readInt();
        if (len == -1) {
            isNull = true;
        } else {
            // Reuses the array when the lengths match; on -1 the old array stays and only isNull
            // marks the value as null.
            if ( (data == null) || (data.length != len)) {
                data = new byte[len];
            }
            in.readBytes(data, 0, len);
            scale = in.readInt();
            legacyFormat = in.readBoolean();
            isNull = false;
        }
        dirty = false;
        rawValues = null;
    }

    
    @Override
    public BaseData copy() throws SQLException {
        // The copy shares data and codec with this object; dirty and rawValues keep the new
        // object's defaults.
        DateTimeBinaryData newData = new DateTimeBinaryData();
        newData.scale = scale;
        newData.codec = codec;
        newData.legacyFormat = legacyFormat;
        newData.isNull = isNull;
        newData.sqlType = sqlType;
        if (!isNull) {
            newData.data = data;
        }
        return newData;
    }

	/**
	 * @param codec The codec to set.
	 */
	public void setCodec(CharsetCodec codec) {
		this.codec = codec;
	}

    /**
     * A date/time value as the server sent it in text (type codes 207..210): kept as its UCS-2
     * bytes, with the scale of its fraction digits.
     */
    @Override
    public void setTemporalString(String value, boolean legacyFormat, int sqlType) throws SQLException {
        if (value == null) {
            // A null value is stored with no codec and scale 0, and the method returns before the
            // type code is changed, so it stays 117.
            setData(null, null, 0, legacyFormat);
            return;
        }
        // Scale counts the digits right after the first dot, so "12:30:45.1234567" gives 7; with
        // no dot, indexOf returns -1 and scale stays 0.
        int dot = value.indexOf('.');
        int scale = 0;
        while (dot >= 0 && dot + 1 + scale < value.length() && Character.isDigit(value.charAt(dot + 1 + scale)))
            scale++;
        // The text is re-encoded as UCS-2 and that codec is stored with it, so formatAsString
        // decodes the bytes with the same codec.
        adobe.sqlserver.util.Ucs2CharsetCodec ucs2 = new adobe.sqlserver.util.Ucs2CharsetCodec();
        try {
            setData(ucs2.encode(value), ucs2, scale, legacyFormat);
        } catch (adobe.sqlserver.util.DriverException e) {
            // An encoding failure is wrapped into the driver's SQLException form.
            throw exceptionsOf(null).wrapException(e);
        }
        // Set after setData, which fixes 117, so the caller's type code is the one kept.
        this.sqlType = sqlType;
    }
}
