/*
 * Holds a date/time value as the raw encoded bytes it arrived in and converts them to text,
 * DateTimeValue, Date or Time only when a getter asks. setData, setObject, loadValue, populate and
 * readValue fill the data, codec and scale fields. Every text or temporal getter goes through
 * formatAsString, which decodes data with codec and forces the separators, so codec must be set
 * before any of them is called. getBytes and getBinaryStream hand out the bytes without decoding,
 * and writeValue and readValue move data and scale in one fixed order.
 */
package adobe.sqlserver.jdbc.base;

import adobe.sqlserver.util.CharsetCodec;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;

public class BinaryData2 extends BaseData {
    
    private static String footprint = "$Revision$";
    
    /**
     * Encoded date/time text. populate and copy share this array by reference with the source
     * object, and readValue refills it in place when the incoming length matches, so a refill is
     * seen by every object holding the same array.
     */
    private byte [] data;
    /**
     * When true, getBinaryStream wraps its stream in a BoundedInputStream; setUseStream(false)
     * makes it return the plain ByteArrayInputStream instead.
     */
    private boolean streamingEnabled = true;
    /**
     * Used by formatAsString to decode data; if it is null the decode throws inside that method's
     * try, and formatAsString returns null.
     */
    CharsetCodec codec;
    /**
     * Number of fraction digits; above 9, formatAsString keeps only the first 29 characters for
     * non-time callers.
     */
    int scale;
    
    
    public BinaryData2() {
    	sqlType = 116;
    }
    
    @Override
	public void setUseStream(boolean wrapThem) {
		streamingEnabled = wrapThem;
	}
    
    @Override
    public void populate(final BaseData originData) throws SQLException {
        // The base class sets isNull from the source first, so the type check and field copy below
        // run only for a non-null source; a null source of any class is accepted.
        super.populate(originData);
        if (!isNull) {
            if (originData instanceof BinaryData2) {
                final BinaryData2 obd = (BinaryData2)originData;
                // The source's array is shared, not copied.
                data = obd.data;
                codec = obd.codec;
                scale = obd.scale;
            } else {
                throw new SQLException("It is a development-time error to call 'populate' with this BaseData object.", "HY000");
            }
        }
    	// Set last so the type code ends as 116 whatever super.populate left in it.
    	sqlType = 116;
    }
    
    @Override
    protected void loadValue() throws SQLException {
        // rawValues[0] must hold a byte array or null; any other type makes this cast throw
        // ClassCastException.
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
     * Unlike setObject, this also records the codec and scale needed for decoding, and it fixes
     * the type code at 116.
     */
    public void setData(final byte [] arrayVal, CharsetCodec cc, int scale) throws SQLException {
        sqlType = 116;
        dirty = false;
        rawValues = null;
        this.scale = scale;
        codec = cc;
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
		// Keeps the caller's type code and replaces only the bytes; codec and scale keep their
		// earlier values and are used to decode the new bytes.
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
        // A non-null value comes back as a parsed DateTimeValue, not as bytes or text, and
        // formatAsString(false) applies the 29-character cut first when scale is above 9.
        if (isNull)
            return null;
        else
            return DateTimeValue.parseTimestamp(this.formatAsString(false));
    }
    
    @Override
    public byte [] bytesValue() throws SQLException {
        // Returns a fresh copy, so changes to it leave data untouched.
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
        	// A length of -1 means no limit. Otherwise extra bytes are dropped: 27 bytes with
        	// length 10 give the first 10 in a new array, while an array no longer than length is
        	// returned as is, without copying.
        	if ((length != -1) && (bytes.length > length)) {
        		byte [] modifiedBytes = new byte[length];
        		System.arraycopy(bytes, 0, modifiedBytes, 0, length);
        		bytes = modifiedBytes;
        	}
        	return bytes;
        } catch (Exception e) {
        	// SQLExceptions pass through unchanged; any other failure becomes the driver's error
        	// 6024, the same mapping every getter below uses.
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
        	// Uses the time form, so the full decoded text is returned without the 29-character
        	// cut and then trimmed to length; if formatAsString yields null, length() throws and
        	// the catch maps it to error 6024.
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
			// The deprecated Date(int, int, int) constructor takes the year minus 1900 and a
			// zero-based month, so getYearOffset and getMonth must supply those forms; hour,
			// minute and second are dropped.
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
        	// Builds the plain Date first, then applyCalendar adjusts it for cal; errors from
        	// either step get the same mapping.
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
			// Parses the full, uncut text and keeps only hour, minute and second, so fraction
			// digits never reach the Time.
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
			// Parses first, then applies cal through DateTimeValue.withCalendar.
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
	    	// The ByteArrayInputStream reads data directly. With streaming on, it is wrapped in a
	    	// BoundedInputStream whose size is the array length, and a length other than -1 sets a
	    	// lower limit.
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
     * Decodes the raw bytes and normalizes the date/time separators;
     * returns null if the value cannot be decoded.
     */
    private String formatAsString(boolean isTime) {
	    	try {
	    		// Any failure here, such as a null codec or text too short for the fixed indexes
	    		// below, is caught and gives a null result.
	    		String whole = codec.decode(data, 0, data.length);
	    		StringBuilder stringData = new StringBuilder(whole);
	    		
				// Forces a "yyyy-MM-dd HH:mm:ss" layout at fixed positions: a space at index 10
				// and colons at 13 and 16, so the decoded text must be at least 17 characters
				// long.
				stringData.setCharAt(10, ' ');
				stringData.setCharAt(13, ':');
				stringData.setCharAt(16, ':');
				// With scale 12, for example, a non-time caller gets 29 characters: 19 for date
				// and time, the dot and nine fraction digits. Time callers and scales up to 9 get
				// the whole text.
				if ( (scale > 9) && !(isTime)) {
					return stringData.substring(0, 29);
				} else {
					return stringData.toString();
				}	        		
	    	} catch (Exception e) {
	    		return null;
	    	}

    }
    
    @Override
    public void writeValue(TdsWriter out) throws SQLException {
        // Layout is an int length, or -1 for null, then the bytes and the scale int; readValue
        // must read them in this order, and codec is not written.
        if (isNull) {
            out.writeInt(-1);
        } else {
            out.writeInt(data.length);
            out.writeBytes(data, 0, data.length);
            out.writeInt(scale);
        }
    }
    
    @Override
    public void readValue(final TdsReader in) throws SQLException {
        final int len = in.readInt();
        if (len == -1) {
            isNull = true;
        } else {
            // Reuses the existing array when the length matches and allocates one otherwise; on -1
            // the old array is left in place and only isNull marks the value as null.
            if ( (data == null) || (data.length != len)) {
                data = new byte[len];
            }
            in.readBytes(data, 0, len);
            scale = in.readInt();
            isNull = false;
        }
        // Clears dirty and rawValues as the setters do, so the bytes just read are the current
        // value.
        dirty = false;
        rawValues = null;
    }

    
    @Override
    public BaseData copy() throws SQLException {
        // The copy shares data, rawValues and codec with this object; only the scalar fields are
        // independent.
        BinaryData2 newData = new BinaryData2();
        newData.scale = scale;
        newData.codec = codec;
        newData.isNull = isNull;
        newData.sqlType = sqlType;
        newData.dirty = dirty;
        newData.rawValues = rawValues;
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
}
