/*
 * Holds one sql_variant value. The TDS readValue reads a 4-byte total length, where 0 means null.
 * It then reads a base-type byte, a property-length byte and the properties for that type. It
 * builds an inner BaseData through createInnerData and lets that object read the remaining value
 * bytes through readVariantData. Every getter forwards to the inner value, or returns null, zero
 * or false when the variant is null. writeValue and the second readValue use their own layout: a
 * null flag, then base type, collation bytes, precision, scale and the inner value. The two must
 * read and write the fields in the same order.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.sqlserver.tds.TdsReader;
import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.jdbc.base.BaseData;
import adobe.sqlserver.jdbc.base.BaseExceptions;
import adobe.sqlserver.jdbc.base.DateTimeValue;
import adobe.sqlserver.jdbc.base.TdsWriter;
import adobe.sqlserver.jdbc.base.TypeInfo;
import adobe.sqlserver.util.CharsetCodec;
import adobe.sqlserver.util.DriverException;
import adobe.sqlserver.util.UtilDebug;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;
import java.util.Properties;

public class SQLServerDataVariant extends BaseData implements SQLServerData, TypeInfo
{
  /**
   * Size of the collation block read for character base types; populate and writeValue also copy
   * or write this many bytes.
   */
  static final int PROPERTY_LENGTH = 5;

  /**
   * Filled from the stream only for character base types; for other types it keeps whatever bytes
   * it held before.
   */
  byte[] propBytes = new byte[PROPERTY_LENGTH];
  
  /**
   * Selects the inner value's type id in createInnerData.
   */
  byte baseType;
  /**
   * Holds the maximum length for binary and character types and the precision for exact numerics;
   * it is also returned by getScale.
   */
  int precision;
  /**
   * Holds the scale for time and exact numeric types; it is returned by getMaxDisplaySize.
   */
  int scale;
  /**
   * Codec resolved from propBytes; createCodec returns it.
   */
  CharsetCodec collation;
  /**
   * Is null whenever isNull is true after readValue, setNull, clear or a null populate.
   */
  BaseData innerData;
  
  public SQLServerDataVariant(BaseConnection conn)
  {
    connection = conn;
    sqlType = 169;
  }
  
  @Override
  public void readValue(TdsReader tdsReader)
  throws SQLException
  {
  	try
  	{
  		SQLServerByteOrderedDataReader reader = tdsReader.reader;

		// The length counts everything after it: the two header bytes, the properties and the
		// value.
		int totalLength = reader.readInt();
		if (0 == totalLength)
		{
			isNull = true;
			innerData = null;
		}
		else
		{
			isNull = false;
			baseType = reader.readByte();
			// Used only by the fixed-type check and to work out how many value bytes remain.
			short propertyLength = reader.readUnsignedByte();

			switch (baseType)
			{
			// binary types: maximum length only
			case -91: // fall-through
			case -83:
			case 37:
			case 45:
				precision = reader.readUnsignedShort();
				break;
			// character types: collation followed by maximum length
			case -89: // fall-through
			case -81:
			case -25:
			case -17:
			case 39:
			case 47:
				// The collation bytes go through the session's code-page lookup to get a codec.
				reader.readBytes(propBytes, 0, PROPERTY_LENGTH);
				collation = tdsReader.session.getCharset(
					tdsReader.session.getCodePage(propBytes));
				precision = reader.readUnsignedShort();
				// For -17 and -25 the length read is halved, e.g. 100 becomes 50.
				if (baseType == -17 || baseType == -25)
					precision /= 2;
				break;
			// time types: scale only
			case 41: // fall-through
			case 42: // fall-through
			case 43:
				scale = reader.readUnsignedByte();
				break;
			// exact numerics: precision and scale
			case 106: // fall-through
			case 108:
				precision = reader.readUnsignedByte();
				scale = reader.readUnsignedByte();
				break;
			// fixed-length types carry no properties
			case 36: // fall-through
			case 40: // fall-through
			case 48: // fall-through
			case 50: // fall-through
			case 52: // fall-through
			case 56: // fall-through
			case 58: // fall-through
			case 59: // fall-through
			case 60: // fall-through
			case 61: // fall-through
			case 62: // fall-through
			case 122: // fall-through
			case 127: // fall-through
				// These types must send zero property bytes; nothing is read for them.
				UtilDebug.check("Unexpected sql_variant property", (0 == propertyLength));
				break;
			// types a sql_variant cannot hold
			case -15:
			case 34:
			case 35:
			case 38:
			case 55:
			case 63:
			case 98:
			case 99:
			case 104:
			case 109:
			case 110:
			case 111:
				// A failed debug check here does not stop the read; createInnerData is still
				// called, and its default case checks again.
				UtilDebug.check("Unexpected sql_variant type.", false);
				break;
			// Any base type not listed reads no properties.
			default:
				break;
			}
			// Properties must be set before this call because the inner value is built against
			// this object. It then reads totalLength minus the header and properties; for example,
			// a total of 19 with 7 property bytes leaves 19 - (2 + 7) = 10 value bytes.
			innerData = createInnerData();
			((SQLServerData)innerData).readVariantData(tdsReader, totalLength - (2 + propertyLength));
		}
  	}
	catch(DriverException e)
	{
		// Read failures surface as SQLExceptions built by the connection's exception factory.
		throw connection.getExceptions().wrapException(e);
	}
    
  }
  
  @Override
  public void skipValue(TdsReader tdsReader)
  throws SQLException
  {
  	try
  	{
		SQLServerByteOrderedDataReader reader = tdsReader.reader;

		// Skipping reads only the length, then skips that many bytes; the object's fields stay as
		// they were.
		int totalLength = reader.readInt();
		if (0 != totalLength)
		{
			reader.skip(totalLength);
		}
		return;
  	}
	catch(DriverException e)
	{
		throw connection.getExceptions().wrapException(e);
	}
  }
  
  @Override
  public void readVariantData(TdsReader tdsReader, int length)
  throws SQLException
  {
    // A variant is read only through readValue; this entry point belongs to the inner values it
    // creates.
    throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.","HY000");
  }
  
  // maps the sql_variant base type to the driver's data type id
  BaseData createInnerData()
  {
    // Stays 0 for an unmatched base type, and createDataValue then receives 0.
    int type = 0;

    switch (baseType)
    {
    case -91: // fall-through
    case 37:
      type = 164;
      break;
    case -89: // fall-through
    case 39:
      type = 53;
      break;
    case -83: // fall-through
    case 45:
      type = 163;
      break;
    case -81: // fall-through
    case 47:
      type = 54;
      break;
    case -25:
      type = 69;
      break;
    case -17:
      type = 70;
      break;
    case 36:
      type = 151;
      break;
    case 40:
      type = 162;
      break;
    case 41:
      // Depending on the connection flag fetchTimeAsTime, this base type maps to one of two ids.
      type = ((SQLServerImplConnection)connection.implConnection).fetchTimeAsTime ? 160 : 161;
      break;
    case 42:
      type = 166;
      break;
    case 43:
      // Which of two ids is used depends on the connection flag fetchDatetimeOffsetAsTimestamp.
      type = ((SQLServerImplConnection)connection.implConnection).fetchDatetimeOffsetAsTimestamp ? 167 : 168;
      break;
    case 48:
      type = 55;
      break;
    case 50:
      type = 71;
      break;
    case 52:
      type = 57;
      break;
    case 56:
      type = 51;
      break;
    case 58:
      type = 153;
      break;
    case 59:
      type = 61;
      break;
    case 60:
      type = 67;
      break;
    case 61:
      type = 152;
      break;
    case 62:
      type = 63;
      break;
    case 106: // fall-through
    case 108:
      type = 159;
      break;
    case 122:
      type = 65;
      break;
    case 127:
      type = 59;
      break;
    default:
      UtilDebug.check("Unexpected sql_variant type.", false);
      break;
    }
    
    // Passing this object as the type info lets the inner value read precision, scale and
    // collation through the overridden methods below.
    return connection.implConnection.createDataValue(type, this);
  }
  
  @Override
  public void setNull(int value)
  throws SQLException 
  {
    // Dropping the inner value keeps the getters from forwarding to stale data.
    isNull = true;
    innerData = null;
  }
  
  @Override
  public void clear()
  {
    // Has the same effect as setNull.
    isNull = true;
    innerData = null;
  }
  
  @Override
  public int getScale()
  {
    // createDataValue reads the inner value's length (a decimal's precision) from getScale
    return precision;
  }
  
  @Override
  public int getMaxDisplaySize()
  {
    // and its scale from getMaxDisplaySize.
    return scale;
  }

  @Override
  public int getPrecision()
  {
    return precision;
  }

  @Override
  public CharsetCodec createCodec(Properties connProps)
  {
    // Ignores connProps; the codec comes from the collation stored with the value.
    return collation;
  }

  @Override
  public BigDecimal getBigDecimal(BaseExceptions exceptions)
  throws SQLException
  {
    // The getters share one pattern: a fixed null result when isNull is set, otherwise a delegate
    // to the inner value.
    return isNull ? null : innerData.getBigDecimal(exceptions);
  }

  @Override
  public boolean getBoolean(BaseExceptions exceptions)
  throws SQLException
  {
    return isNull ? false : innerData.getBoolean(exceptions);
  }

  @Override
  public byte getByte(BaseExceptions exceptions)
  throws SQLException
  {
    return isNull ? 0 : innerData.getByte(exceptions);
  }

  @Override
  public byte[] getBytes(int maxLength, CharsetCodec cc, BaseExceptions exceptions)
  throws SQLException
  {
    return isNull ? null : innerData.getBytes(maxLength, cc, exceptions);
  }

  @Override
  public Reader getCharacterStream(int maxLength, BaseConnection conn, BaseExceptions exceptions)
  throws SQLException 
  {
    return isNull ? null : innerData.getCharacterStream(maxLength, conn, exceptions);
  }

  @Override
  public Reader getCharacterStream(int maxLength, BaseConnection conn, BaseExceptions exceptions, boolean option)
  throws SQLException 
  {
    return isNull ? null : innerData.getCharacterStream(maxLength, conn, exceptions, option);
  }

  @Override
  public InputStream getBinaryStream(int maxLength, BaseConnection conn, BaseExceptions exceptions)
  throws SQLException 
  {
    return isNull ? null : innerData.getBinaryStream(maxLength, conn, exceptions);
  }

  @Override
  public InputStream getBinaryStream(int maxLength, BaseConnection conn, BaseExceptions exceptions, boolean option)
  throws SQLException 
  {
    return isNull ? null : innerData.getBinaryStream(maxLength, conn, exceptions, option);
  }

  @Override
  public short getShort(BaseExceptions exceptions)
  throws SQLException
  {
    return isNull ? 0 : innerData.getShort(exceptions);
  }

  @Override
  public int getInt(BaseExceptions exceptions)
  throws SQLException
  {
    return isNull ? 0 : innerData.getInt(exceptions);
  }

  @Override
  public long getLong(BaseExceptions exceptions)
  throws SQLException
  {
    return isNull ? 0 : innerData.getLong(exceptions);
  }

  @Override
  public float getFloat(BaseExceptions exceptions)
  throws SQLException
  {
    return isNull ? 0 : innerData.getFloat(exceptions);
  }

  @Override
  public double getDouble(BaseExceptions exceptions)
  throws SQLException
  {
    return isNull ? 0 : innerData.getDouble(exceptions);
  }

  @Override
  public String getString(int maxLength, BaseExceptions exceptions)
  throws SQLException
  {
    return isNull ? null : innerData.getString(maxLength, exceptions);
  }

  @Override
  public Date getDate(int maxLength, BaseExceptions exceptions)
  throws SQLException 
  {
    return isNull ? null : innerData.getDate(maxLength, exceptions);
  }

  @Override
  public Date getDate(int maxLength, Calendar localCal, BaseExceptions exceptions)
  throws SQLException 
  {
    return isNull ? null : innerData.getDate(maxLength, localCal, exceptions);
  }

  @Override
  public Time getTime(int maxLength, BaseExceptions exceptions)
  throws SQLException 
  {
    return isNull ? null : innerData.getTime(maxLength, exceptions);
  }

  @Override
  public Time getTime(int maxLength, Calendar localCal, BaseExceptions exceptions)
  throws SQLException 
  {
    return isNull ? null : innerData.getTime(maxLength, localCal, exceptions);
  }

  @Override
  public DateTimeValue getDateTime(int maxLength, BaseExceptions exceptions)
  throws SQLException 
  {
    return isNull ? null : innerData.getDateTime(maxLength, exceptions);
  }

  @Override
  public DateTimeValue getDateTime(int maxLength, Calendar localCal, BaseExceptions exceptions)
  throws SQLException 
  {
    return isNull ? null : innerData.getDateTime(maxLength, localCal, exceptions);
  }

  @Override
  public BaseData copy() throws SQLException 
  {
    SQLServerDataVariant data = new SQLServerDataVariant(connection);
    // The copy gets its own inner value, which populate rebuilds rather than shares.
    data.populate(this);
    return data;
  }

  @Override
  public void populate(BaseData srcData)
  throws SQLException 
  {
    super.populate(srcData);
    // Only non-null sources copy the variant fields; a null source copies nothing here.
    if (!isNull)
    {
      if (!(srcData instanceof SQLServerDataVariant))
        throw new SQLException("It is a development-time error to call 'populate' with this BaseData object.","HY000");
      SQLServerDataVariant dataSrc = (SQLServerDataVariant)srcData;
      System.arraycopy(dataSrc.propBytes, 0, propBytes, 0, PROPERTY_LENGTH);
      precision = dataSrc.precision;
      scale = dataSrc.scale;
      baseType = dataSrc.baseType;
      collation = dataSrc.collation;
      // The inner value is rebuilt for the copied base type, then filled from the source's inner
      // value.
      innerData = createInnerData();
      innerData.populate(dataSrc.innerData);
    }
  }

  @Override
  public void writeValue(TdsWriter writer)
  throws SQLException 
  {
    // Layout: null flag, base type, 5 collation bytes, precision and scale as ints, then the inner
    // value.
    writer.writeBoolean(isNull);
    if (!isNull)
    {
      writer.writeByte(baseType);
      writer.writeBytes(propBytes, 0, PROPERTY_LENGTH);
      writer.writeInt(precision);
      writer.writeInt(scale);
      innerData.writeValue(writer);
    }
  }

  @Override
  public void readValue(adobe.sqlserver.jdbc.base.TdsReader reader)
  throws SQLException 
  {
    // Reads fields in exactly the order writeValue wrote them.
    isNull = reader.readBoolean();
    if (isNull)
    {
      innerData = null;
    }
    else
    {
      baseType = reader.readByte();
      reader.readBytes(propBytes, 0, PROPERTY_LENGTH);
      precision = reader.readInt();
      scale = reader.readInt();
      SQLServerImplConnection implConn = (SQLServerImplConnection)connection.implConnection;
      try
      {
        // The codec is resolved from propBytes for every base type, including those that carried
        // no collation.
        collation = implConn.tdsSession.getCharset(
          implConn.tdsSession.getCodePage(propBytes));
      }
      catch(DriverException e)
      {
  		throw connection.getExceptions().wrapException(e);
      }
      
      // The inner value is created only after the properties are restored, because createInnerData
      // and createDataValue use them.
      innerData = createInnerData();
      innerData.readValue(reader);
    }
  }

  @Override
  public Object getObject()
  throws SQLException 
  {
    return isNull ? null : innerData.getObject();
  }

  @Override
  public void setFromBytes(TdsReader tdsReader, byte[] pmt)
  throws SQLException
  {
 	// Building from a byte array is not supported; this always throws exception 7046 from the
 	// session's connection.
 	throw tdsReader.session.connection.getExceptions().createException(7046);
  }
}
