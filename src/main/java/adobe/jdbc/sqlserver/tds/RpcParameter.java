/*
 * Encodes one remote procedure call parameter into the TDS byte stream. A bind method (bindString,
 * bindInt, bindColumn or bindParam) sets the wire code tdsType, the declared and actual lengths,
 * the scale and a reusable BaseData value. For bindColumn and bindParam, resolveType derives these
 * from the JDBC type and the value, and typeIndex picks the declaration text from sqlTypeNames.
 * With column encryption enabled, resolveTypeName then builds typeName and may override
 * resolveType's choices, and toTdsBytes and writeBytesValue produce the encrypted form with its
 * type info after the value. writeTo emits the plain form (name, status, type info, value) and
 * relies on a prior bind on the same instance.
 */
package adobe.jdbc.sqlserver.tds;

import adobe.jdbc.sqlserver.SQLServerByteOrderedDataWriter;
import adobe.jdbc.sqlserver.SQLServerImplConnection;
import adobe.jdbc.sqlserver.encryption.ColumnCrypto;
import adobe.jdbc.sqlserver.encryption.ColumnEncryptionInfo;
import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.jdbc.base.BaseData;
import adobe.sqlserver.jdbc.base.BaseExceptions;
import adobe.sqlserver.jdbc.base.BoundedInputStream;
import adobe.sqlserver.jdbc.base.DateTimeValue;
import adobe.sqlserver.jdbc.base.LobCharReader;
import adobe.sqlserver.jdbc.base.ParameterRowSet;
import adobe.sqlserver.jdbc.base.ParameterValue;
import adobe.sqlserver.jdbc.base.ResultColumnMeta;
import adobe.sqlserver.jdbc.base.TypeInfoImpl;
import adobe.sqlserver.util.ByteUtil;
import adobe.sqlserver.util.CharsetCodec;
import adobe.sqlserver.util.CharsetUtil;
import adobe.sqlserver.util.DriverException;
import adobe.sqlserver.util.UtilDebug;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.UUID;

/**
 * One instance carries a single parameter from a bind call to writeTo. A bind overwrites only the
 * fields it decides, so values such as declaredType, declaredLength, precision and encryptor stay
 * from the previous bind, and resolveType reads some of them before replacing them.
 */
public final class RpcParameter {
   private static String footprint = "$Revision$";
   /**
    * Declared lengths sent for the text, ntext and image forms. All three start at
    * Integer.MAX_VALUE. writeTypeInfo casts maxNTextLength to short for a MAX varbinary output,
    * and because the low 16 bits of Integer.MAX_VALUE are all ones, that short is -1.
    */
   private int maxImageLength = Integer.MAX_VALUE;
   private int maxTextLength = Integer.MAX_VALUE;
   private int maxNTextLength = Integer.MAX_VALUE;
   /**
    * maxPlpLength is 2^30 - 1. writeTypeInfo sends it through a short cast, and its low 16 bits
    * are also all ones, so the field written is -1 (0xFFFF).
    */
   private int maxPlpLength = 1073741823;
   private static final int SHORT_LENGTH_LIMIT = 8000;
   private static final int PLP_MARKER_LENGTH = 65535;
   private BaseExceptions exceptions;
   /**
    * Copied once from the channel. Below 2 a bigint goes as text, below 3 long values fall back to
    * text, ntext and image, and above 3 the date, time, datetime2 and datetimeoffset codes are
    * used directly.
    */
   private int tdsVersion;
   protected String paramName;
   protected byte tdsType;
   protected String typeString;
   /**
    * Codec taken from the input ParameterValue. When it is set, it replaces statement.charset for
    * turning ANSI strings into bytes in resolveType, resolveTypeName and writeTo. bindColumn
    * assigns it only when an input value is present, so an output-only bind keeps whatever an
    * earlier bind left here.
    */
   protected CharsetCodec encryptor = null;
   private TdsChannel statement;
   /**
    * After bindColumn this is true only when an input value exists and is set. resolveType reads
    * nullable true with a null value as an explicit SQL NULL, and nullable false as "no input
    * supplied".
    */
   protected boolean nullable;
   protected boolean isOutput;
   protected boolean sendDefault;
   protected int lastColumnIndex;
   /**
    * Declared wire length. 65535 selects a MAX form, 8000 the short varchar, nvarchar and
    * varbinary forms, and 1, 2, 4, 8 or 17 the fixed numeric sizes. writeLength sends it right
    * after the type byte.
    */
   public int declaredLength;
   /**
    * Length of the value as it will be sent: bytes for binary and encoded ANSI text, characters
    * for strings not yet encoded, -1 for a null string or binary, and 0 for a null fixed-size
    * value. writeTo uses it as the value's length prefix.
    */
   protected int actualLength;
   /**
    * A value of 28 selects the decimal(28,s) and numeric(28,s) blocks of sqlTypeNames, and any
    * other value selects the 38 blocks. writeTo sends it as the precision byte of decimal and
    * numeric type info.
    */
   protected int maxPrecision;
   protected int scale;
   /**
    * Current value holder. valueOfType returns this same object when its kind already matches, so
    * a rebind writes into it instead of allocating a new one.
    */
   public BaseData value;
   /**
    * Position in sqlTypeNames of the declaration text. bindColumn turns it into typeString, and
    * isTypeChanged compares it with lastTypeIndex.
    */
   private int typeIndex;
   /**
    * Set through setOriginalTdsType. bindColumn uses it as the target type when tvpCached and
    * described are both set and no tvpMetadata exists.
    */
   private int originalTdsType;
   private int lastTypeIndex;
   /**
    * bindParam sets only namedParam to true, and bindColumn sets only namedParams, true in named
    * mode. writeParamName sends the name when either flag is true and a zero-length name
    * otherwise.
    */
   public boolean namedParam;
   public boolean namedParams;
   /**
    * Declared SQL type name supplied from outside. Several paths upper-case it in place and
    * compare it with the TYPE_ name constants below, so later comparisons see the upper-case form.
    */
   public String declaredType;
   /**
    * Each index is the position of its text in sqlTypeNames. The four decimal and numeric indexes
    * start blocks that typeIndex offsets by the scale. For example, decimal with maxPrecision 38
    * and scale 5 gives 43 + 5 = 48, which is "decimal(38,5)".
    */
   static final int TYPE_BIT_INDEX = 0;
   static final int TYPE_TINYINT_INDEX = 1;
   static final int TYPE_SMALLINT_INDEX = 2;
   static final int TYPE_INT_INDEX = 3;
   static final int TYPE_BIGINT_INDEX = 4;
   static final int TYPE_DATETIME_INDEX = 5;
   static final int TYPE_VARCHAR_8000_INDEX = 6;
   static final int TYPE_NVARCHAR_4000_INDEX = 7;
   static final int TYPE_TEXT_INDEX = 8;
   static final int TYPE_NTEXT_INDEX = 9;
   static final int TYPE_VARBINARY_8000_INDEX = 10;
   static final int TYPE_IMAGE_INDEX = 11;
   static final int TYPE_REAL_INDEX = 12;
   static final int TYPE_FLOAT_INDEX = 13;
   static final int TYPE_DECIMAL_28_0_INDEX = 14;
   /**
    * A 28-precision block holds scales 0 to 28 (29 entries) and a 38-precision block holds scales
    * 0 to 38 (39 entries). So decimal(38,0) starts at 14 + 29 = 43, numeric(28,0) at 43 + 39 = 82
    * and numeric(38,0) at 82 + 29 = 111.
    */
   static final int TYPE_DECIMAL_38_0_INDEX = 43;
   static final int TYPE_NUMERIC_28_0_INDEX = 82;
   static final int TYPE_NUMERIC_38_0_INDEX = 111;
   /**
    * The four blocks end at 111 + 39 - 1 = 149, so the MAX, XML and date-family names follow from
    * 150 to 157.
    */
   static final int TYPE_VARBINARY_MAX_INDEX = 150;
   static final int TYPE_VARCHAR_MAX_INDEX = 151;
   static final int TYPE_NVARCHAR_MAX_INDEX = 152;
   static final int TYPE_XML_INDEX = 153;
   static final int TYPE_DATE_INDEX = 154;
   static final int TYPE_TIME_INDEX = 155;
   static final int TYPE_DATETIME2_INDEX = 156;
   static final int TYPE_DATETIMEOFFSET_INDEX = 157;
   static final String[] sqlTypeNames;
   static final String[] paramMarkers;
   /**
    * Scratch builder taken from the connection instead of being allocated per parameter.
    * decimalToString clears it before each use and returns a new String, so its contents do not
    * outlive a single call.
    */
   StringBuilder decimalBuffer;
   /**
    * jdbcType is recorded by resolveTypeName and read by writeTypeInfo to choose the type info
    * written after an encrypted value.
    */
   private int jdbcType;
   /**
    * Set by toTdsBytes and readStreamBytes from the raw value. writeTypeInfo writes it as the
    * size, and writeDefaultLength turns 0 into 1.
    */
   private int valueLength;
   /**
    * declaredScale comes from setDecimalDigits. It is the scale shown in type names, written in
    * time, datetime2, datetimeoffset and decimal type info, and the scale toTdsBytes rounds
    * decimals to.
    */
   private int declaredScale;
   /**
    * precision comes from setLength. It is the declared length or precision used in typeName and
    * in output type info, and resolveTypeName replaces 0 with 18 for decimals.
    */
   private int precision;
   /**
    * Declaration text built by resolveTypeName when column encryption is enabled. bindColumn
    * appends " OUTPUT" for output parameters.
    */
   private String typeName;
   /**
    * Encryption metadata. Whether it is present changes several choices in resolveTypeName, and
    * writeTvpMetadata writes its first key entry after an encrypted value.
    */
   private ColumnEncryptionInfo tvpMetadata;
   private boolean tvpCached;
   private boolean described;
   public static final String TYPE_TINYINT = "TINYINT";
   public static final String TYPE_BIT = "BIT";
   public static final String TYPE_SMALLINT = "SMALLINT";
   public static final String TYPE_INT = "INT";
   public static final String TYPE_BIGINT = "BIGINT";
   public static final String TYPE_REAL = "REAL";
   public static final String TYPE_FLOAT = "FLOAT";
   public static final String TYPE_MONEY = "MONEY";
   public static final String TYPE_SMALLMONEY = "SMALLMONEY";
   public static final String TYPE_VARCHAR_MAX = "VARCHAR(MAX)";
   public static final String TYPE_NVARCHAR_MAX = "NVARCHAR(MAX)";
   public static final String TYPE_VARBINARY_MAX = "VARBINARY(MAX)";
   public static final String TYPE_NTEXT = "NTEXT";
   public static final String TYPE_TEXT = "TEXT";
   public static final String TYPE_NVARCHAR = "NVARCHAR";
   public static final String TYPE_VARCHAR = "VARCHAR";
   public static final String TYPE_UNIQUEIDENTIFIER = "UNIQUEIDENTIFIER";
   public static final String TYPE_VARBINARY = "VARBINARY";
   public static final String TYPE_DATE = "DATE";
   public static final String TYPE_DATETIME = "DATETIME";
   public static final String TYPE_SMALLDATETIME = "SMALLDATETIME";
   public static final String TYPE_TIME = "TIME";
   public static final String TYPE_IMAGE = "IMAGE";
   public static final String TYPE_DATETIME2 = "DATETIME2";
   public static final String TYPE_DATETIMEOFFSET = "DATETIMEOFFSET";
   public static final String TYPE_DECIMAL = "DECIMAL";
   public static final String TYPE_NUMERIC = "NUMERIC";
   public static final String TYPE_BINARY = "BINARY";
   public static final String TYPE_SQL_VARIANT = "SQL_VARIANT";
   public static final String TYPE_XML = "XML";
   public static final String TYPE_CHAR = "CHAR";
   public static final String TYPE_NCHAR = "NCHAR";
   /**
    * 18 is the precision resolveTypeName uses when none was given. The two maxima restate the
    * limits the code writes as 4000 characters and 8000 bytes.
    */
   public static final int DEFAULT_DECIMAL_PRECISION = 18;
   public static final int MAX_NVARCHAR_LENGTH = 4000;
   public static final int MAX_VARCHAR_LENGTH = 8000;

   /**
    * Reads the TDS version and exception factory from the channel and borrows the connection's
    * scratch builder. The cast requires the channel's implementation connection to be an
    * SQLServerImplConnection, otherwise it throws ClassCastException.
    */
   public RpcParameter(TdsChannel stmt, int maxPrec) {
      this.typeName = null;
      this.statement = stmt;
      this.tdsVersion = this.statement.getTdsVersion();
      this.maxPrecision = maxPrec;
      this.exceptions = this.statement.exceptions;
      this.sendDefault = false;
      this.lastColumnIndex = -1;
      this.decimalBuffer = ((SQLServerImplConnection)this.statement.connection.implConnection).scratchBuilder;
   }

   /**
    * Binds a string as given, without type resolution: the caller supplies tdsType, lengths and
    * scale. For tdsType 38 the holder is of int kind 4 and is marked null only when value is null;
    * any other tdsType holds the string. Clearing typeString, paramName and namedParam makes
    * writeParamName send an empty name unless namedParams is still true from an earlier
    * bindColumn.
    */
   public final void bindString(byte tdsType, boolean nullable, boolean isOutput, int declaredLength, int actualLength, int scale, String value) throws SQLException {
      this.tdsType = tdsType;
      this.nullable = nullable;
      this.isOutput = isOutput;
      this.declaredLength = declaredLength;
      this.actualLength = actualLength;
      this.scale = scale;
      if (tdsType == 38) {
         this.value = this.valueOfType(4);
         if (value == null) {
            this.value.setNull(4);
         }
      } else {
         this.value = this.valueOfType(10);
         this.value.setString(value);
      }

      this.typeString = null;
      this.paramName = null;
      this.namedParam = false;
   }

   /**
    * Binds an int as given, holding it in an int-kind holder. As in bindString, the name fields
    * are cleared and no type resolution runs, so tdsType and the lengths must already match an int
    * encoding that writeTo understands.
    */
   public final void bindInt(byte tdsType, boolean nullable, boolean isOutput, int declaredLength, int actualLength, int scale, int value) throws SQLException {
      this.tdsType = tdsType;
      this.nullable = nullable;
      this.isOutput = isOutput;
      this.declaredLength = declaredLength;
      this.actualLength = actualLength;
      this.scale = scale;
      this.value = this.valueOfType(4);
      this.value.setInt(value);
      this.typeString = null;
      this.paramName = null;
      this.namedParam = false;
   }

   /**
    * Binds parameter paramNumber (1-based) of a row set. Type codes come from the output value
    * when there is one, otherwise from the input value, and the name comes from either.
    * resolveType then picks the wire type, and with encryption enabled resolveTypeName builds
    * typeName. typeString is read only after both because resolveTypeName may move typeIndex.
    */
   public final void bindColumn(int paramNumber, ParameterRowSet pset, boolean prefersUnicode, int describeMode, int stringOutputType) throws SQLException {
      int jdbcType = 0;
      int targetType = 0;
      ParameterValue inParamValue = pset.getValueAt(paramNumber);
      ParameterValue outParamValue = pset.getOutputValueAt(paramNumber);
      // These two flags give three cases: output, input only, or neither. In the last case
      // jdbcType stays 0, and resolveType's default branch raises error 6022.
      this.nullable = inParamValue != null && inParamValue.isSet();
      this.isOutput = outParamValue != null;
      if (this.isOutput) {
         jdbcType = outParamValue.jdbcType;
         targetType = outParamValue.tdsType;
      } else if (this.nullable) {
         jdbcType = inParamValue.jdbcType;
         targetType = inParamValue.tdsType;
         this.encryptor = inParamValue.codec;
      }

      // When tvpCached and described are set but no tvpMetadata exists, the value from
      // setOriginalTdsType is used as the target type.
      if (this.tvpCached && this.described && this.getTvpMetadata() == null) {
         targetType = this.originalTdsType;
      }

      // bindMode 1 is named binding, where the output name wins over the input name. A name longer
      // than one character without a leading '@' gets one, so "id" becomes "@id"; a one-character
      // name such as "x" is kept as it is.
      if (pset.bindMode == 1) {
         this.namedParams = true;
         if (outParamValue != null) {
            this.paramName = outParamValue.name;
         } else if (inParamValue != null) {
            this.paramName = inParamValue.name;
         }

         if (this.paramName != null && this.paramName.length() > 1 && this.paramName.charAt(0) != '@') {
            this.paramName = '@' + this.paramName;
         }
      } else {
         // Positional binding. Parameters 1 to 20 take the cached "@P1" to "@P20" (paramNumber 20
         // reads index 19). Beyond the table the name is built, so paramNumber 21 gives "@P21".
         this.namedParams = false;
         if (paramNumber > paramMarkers.length) {
            StringBuilder b = (new StringBuilder("@P")).append(paramNumber);
            this.paramName = b.toString();
         } else {
            this.paramName = paramMarkers[paramNumber - 1];
         }
      }

      // baseData is null when there is no input value, and resolveType treats that the same as a
      // null value.
      BaseData baseData = inParamValue == null ? null : inParamValue.getData();
      // jdbcScale is the output value's scale for output parameters and 0 otherwise, so an input
      // decimal keeps its own scale.
      this.resolveType(jdbcType, targetType, this.nullable, baseData, this.isOutput, this.isOutput ? outParamValue.scale : 0, prefersUnicode, describeMode, stringOutputType, true);
      if (((SQLServerImplConnection)this.statement.connection.implConnection).isColumnEncryptionEnabled()) {
         this.resolveTypeName(jdbcType, targetType, this.nullable, baseData, this.isOutput, this.isOutput ? outParamValue.scale : 0, prefersUnicode, describeMode, stringOutputType, true);
         if (this.isOutput) {
            this.typeName += " OUTPUT";
         }
      }

      // typeString follows any typeIndex change made by resolveTypeName above. writeTo can still
      // move typeIndex later for long ANSI strings.
      this.typeString = sqlTypeNames[this.typeIndex];
      if (this.isOutput) {
         this.typeString += " OUTPUT";
      }

      this.namedParam = false;
   }

   /**
    * Binds a value described by result column metadata as a named input. nullable is passed as
    * true, so a null inValue becomes an explicit SQL NULL, and preferUnicode is true, so strings
    * go as nvarchar. useJdbcType false makes one date path read the value with -9999 instead of
    * the column's JDBC type. The name is "@" plus the column name, and namedParam makes
    * writeParamName send it.
    */
   public final void bindParam(ResultColumnMeta inMeta, BaseData inValue) throws SQLException {
      this.resolveType(inMeta.getType(), 0, true, inValue, false, 0, true, 0, 0, false);
      if (((SQLServerImplConnection)this.statement.connection.implConnection).isColumnEncryptionEnabled()) {
         this.resolveTypeName(inMeta.getType(), 0, true, inValue, false, 0, true, 0, 0, false);
      }

      this.paramName = "@" + inMeta.name;
      this.namedParam = true;
   }

   /**
    * Maps the JDBC type and the value to tdsType, typeIndex, declaredLength, actualLength, scale
    * and the value holder. targetType is a wire type requested by the caller: when it matches a
    * family it is chosen first, and when it is 0 or unmatched the value's size and preferUnicode
    * decide. Unsupported JDBC types raise error 6022.
    */
   private void resolveType(int jdbcType, int targetType, boolean nullable, BaseData baseData, boolean isOutput, int jdbcScale, boolean preferUnicode, int describeMode, int stringOutputType, boolean useJdbcType) throws SQLException {
      SQLServerImplConnection conn = (SQLServerImplConnection)this.statement.connection.implConnection;
      boolean isNull = baseData == null || baseData.isNull();
      // The first four codes set preferUnicode and fall through into the shared character
      // handling, so they go as nvarchar unless targetType picks another family.
      switch (jdbcType) {
         case -16:
         case -15:
         case -9:
         case 2011:
            preferUnicode = true;
         case -1:
         case 1:
         case 12:
         case 2005:
         case 2009:
            // 2009 is sent as XML only when the channel speaks TDS version 3 or later and the
            // server's major version is 9 or higher. Otherwise it falls through to the character
            // handling below as plain text.
            if (jdbcType == 2009 && this.statement.tdsVersion >= 3 && this.statement.databaseMajorVersion >= 9) {
               this.tdsType = -15;
               this.typeIndex = TYPE_XML_INDEX;
               // Stream kinds are reopened through the getters with length -1 and the connection,
               // so the XML value is read from a fresh stream. Any other kind is read as one whole
               // string.
               if (nullable && !isNull) {
                  switch (baseData.getType()) {
                     case 14:
                        this.value = this.valueOfType(14);
                        this.value.setBinaryStream(baseData.getBinaryStream(-1, this.statement.connection, this.exceptions));
                        break;
                     case 15:
                        this.value = this.valueOfType(15);
                        this.value.setAsciiStream(baseData.getAsciiStream(-1, this.statement.connection, this.exceptions));
                        break;
                     case 18:
                        this.value = this.valueOfType(18);
                        this.value.setCharacterStream(baseData.getCharacterStream(-1, this.statement.connection, this.exceptions));
                        break;
                     default:
                        this.value = this.valueOfType(10);
                        this.value.setString(baseData.getString(-1, this.exceptions));
                  }
               } else {
                  // A null XML value is held as a null string with actualLength 0. writeTo then
                  // sends the 8-byte null marker, because XML never takes the short null form.
                  this.value = this.valueOfType(10);
                  this.value.setNull(10);
                  this.actualLength = 0;
               }
               break;
            }

            // For outputs, the declared type together with the describe mode can fix the type
            // before the value is looked at. isModified then stops the output default below from
            // replacing that choice, but a supplied input value still runs through the value
            // switch afterwards.
            if (isOutput) {
               boolean isModified = false;
               // Overrides from the declared type apply only when describeMode is 1, 2 or 5.
               // declaredType is upper-cased in place.
               if (this.declaredType != null && (describeMode == 1 || describeMode == 2 || describeMode == 5)) {
                  this.declaredType = this.declaredType.toUpperCase();
                  if (this.declaredType.equals("XML")) {
                     this.typeIndex = TYPE_XML_INDEX;
                     this.tdsType = -15;
                     targetType = -15;
                     isModified = true;
                  } else if (this.declaredType.equals("DATE")) {
                     this.typeIndex = TYPE_DATE_INDEX;
                     this.tdsType = 40;
                     targetType = 40;
                     this.actualLength = 0;
                     this.scale = 7;
                     isModified = true;
                  } else if (this.declaredType.equals("TIME")) {
                     this.typeIndex = TYPE_TIME_INDEX;
                     this.tdsType = 41;
                     targetType = 41;
                     this.actualLength = 0;
                     this.scale = 7;
                     isModified = true;
                  } else if (this.declaredType.equals("DATETIME2")) {
                     this.typeIndex = TYPE_DATETIME2_INDEX;
                     this.tdsType = 42;
                     targetType = 42;
                     this.actualLength = 0;
                     this.scale = 7;
                     isModified = true;
                  } else if (!this.declaredType.equals("DATETIME") && !this.declaredType.equals("SMALLDATETIME")) {
                     if (this.declaredType.equals("VARCHAR") || this.declaredType.equals("CHAR") || this.declaredType.equals("VARCHAR(MAX)")) {
                        // declaredLength 65535 keeps the MAX form. Any other value gives
                        // varchar(8000) and leaves declaredLength as it was.
                        if (this.declaredLength == '\uffff') {
                           this.typeIndex = TYPE_VARCHAR_MAX_INDEX;
                           this.tdsType = -89;
                        } else {
                           this.typeIndex = TYPE_VARCHAR_8000_INDEX;
                           this.tdsType = -89;
                        }

                        targetType = -89;
                        isModified = true;
                     }
                  } else {
                     this.typeIndex = TYPE_DATETIME_INDEX;
                     this.tdsType = 111;
                     targetType = 111;
                     this.actualLength = 0;
                     this.declaredLength = 8;
                     isModified = true;
                  }
               } else if (jdbcType == -1 || jdbcType == -16) {
                  if (this.statement.databaseMajorVersion > 8 && !conn.isAzureDataWarehouse()) {
                     this.declaredLength = '\uffff';
                  }
               }

               // For an output-only parameter, stringOutputType 1 picks varchar and any other value picks
               // nvarchar. Non-MAX outputs declare 8000 bytes, which is nvarchar(4000) at two
               // bytes per character.
               if (!isModified && !nullable) {
                  if (this.declaredLength == '\uffff') {
                     if (stringOutputType == 1) {
                        this.typeIndex = TYPE_VARCHAR_MAX_INDEX;
                        this.tdsType = -89;
                     } else {
                        this.typeIndex = TYPE_NVARCHAR_MAX_INDEX;
                        this.tdsType = -25;
                     }
                  } else {
                     if (stringOutputType == 1) {
                        this.typeIndex = TYPE_VARCHAR_8000_INDEX;
                        this.tdsType = -89;
                     } else {
                        this.typeIndex = TYPE_NVARCHAR_4000_INDEX;
                        this.tdsType = -25;
                     }

                     this.declaredLength = 8000;
                  }

                  // actualLength -1 makes writeTo send the null form of a string, which an output
                  // without input needs.
                  this.actualLength = -1;
               }
            }

            // For a supplied value, the kind of the held value, not the JDBC type, picks the
            // holder and how the length is measured.
            if (nullable && !isNull) {
               valueSwitch:
               switch (baseData.getType()) {
                  // Kinds 14, 16 and 17 are reported through UtilDebug.check and leave the value,
                  // type and lengths as the code above set them.
                  case 14:
                  case 16:
                  case 17:
                     UtilDebug.check("Unexpected input stream.", false);
                     break;
                  // For an ASCII stream the length is the stream's byte count. With no matching
                  // targetType, up to 8000 bytes gives varchar(8000) and more gives varchar(max),
                  // or text below TDS version 3. For example, a 9000-byte stream at version 3
                  // becomes varchar(max) with declaredLength 65535.
                  case 15:
                     this.value = this.valueOfType(15);
                     this.value.setAsciiStream(baseData.asciiStream());
                     this.actualLength = this.streamLength(baseData.asciiStream());
                     switch (targetType) {
                        case -89:
                        case 39:
                        case 47:
                           if (this.declaredLength == '\uffff') {
                              this.typeIndex = TYPE_VARCHAR_MAX_INDEX;
                              this.tdsType = -89;
                           } else {
                              this.typeIndex = TYPE_VARCHAR_8000_INDEX;
                              this.declaredLength = 8000;
                              this.tdsType = -89;
                           }
                           break;
                        case -25:
                        case -17:
                           if (this.declaredLength == '\uffff') {
                              this.typeIndex = TYPE_NVARCHAR_MAX_INDEX;
                              this.tdsType = -25;
                           } else {
                              this.typeIndex = TYPE_NVARCHAR_4000_INDEX;
                              this.declaredLength = 8000;
                              this.tdsType = -25;
                           }
                           break;
                        case 35:
                           this.typeIndex = TYPE_TEXT_INDEX;
                           this.declaredLength = this.maxTextLength;
                           this.tdsType = 35;
                           break;
                        case 99:
                           this.typeIndex = TYPE_NTEXT_INDEX;
                           this.declaredLength = this.maxNTextLength;
                           this.tdsType = 99;
                           break;
                        default:
                           if (this.actualLength > 8000) {
                              if (this.tdsVersion < 3) {
                                 this.typeIndex = TYPE_TEXT_INDEX;
                                 this.declaredLength = this.maxTextLength;
                                 this.tdsType = 35;
                              } else {
                                 this.typeIndex = TYPE_VARCHAR_MAX_INDEX;
                                 this.declaredLength = '\uffff';
                                 this.tdsType = -89;
                              }
                           } else {
                              this.typeIndex = TYPE_VARCHAR_8000_INDEX;
                              this.declaredLength = 8000;
                              this.tdsType = -89;
                           }
                     }
                     break;
                  // A character stream is measured in characters, so the default limit is 4000. A
                  // 5000-character reader becomes nvarchar(max), or ntext below version 3.
                  case 18:
                     this.value = this.valueOfType(18);
                     this.value.setCharacterStream(baseData.characterReader());
                     this.actualLength = this.readerLength(baseData.characterReader());
                     switch (targetType) {
                        case -89:
                        case 39:
                        case 47:
                           if (this.declaredLength == '\uffff') {
                              this.typeIndex = TYPE_VARCHAR_MAX_INDEX;
                              this.tdsType = -89;
                           } else {
                              this.typeIndex = TYPE_VARCHAR_8000_INDEX;
                              this.declaredLength = 8000;
                              this.tdsType = -89;
                           }
                           break;
                        case -25:
                        case -17:
                           if (this.declaredLength == '\uffff') {
                              this.typeIndex = TYPE_NVARCHAR_MAX_INDEX;
                              this.tdsType = -25;
                           } else {
                              this.typeIndex = TYPE_NVARCHAR_4000_INDEX;
                              this.declaredLength = 8000;
                              this.tdsType = -25;
                           }
                           break;
                        case 35:
                           this.typeIndex = TYPE_TEXT_INDEX;
                           this.declaredLength = this.maxTextLength;
                           this.tdsType = 35;
                           break;
                        case 99:
                           this.typeIndex = TYPE_NTEXT_INDEX;
                           this.declaredLength = this.maxNTextLength;
                           this.tdsType = 99;
                           break;
                        default:
                           if (this.actualLength > 4000) {
                              if (this.tdsVersion < 3) {
                                 this.typeIndex = TYPE_NTEXT_INDEX;
                                 this.declaredLength = this.maxNTextLength;
                                 this.tdsType = 99;
                              } else {
                                 this.typeIndex = TYPE_NVARCHAR_MAX_INDEX;
                                 this.declaredLength = '\uffff';
                                 this.tdsType = -25;
                              }
                           } else {
                              this.typeIndex = TYPE_NVARCHAR_4000_INDEX;
                              this.declaredLength = 8000;
                              this.tdsType = -25;
                           }
                     }
                     break;
                  // For a Clob the length comes from clob.length() and is narrowed to int, and the
                  // clob's own character stream becomes the value. Without a matching targetType
                  // it always goes as nvarchar(max), or ntext below version 3, whatever its size.
                  case 20:
                     Clob clob = baseData.getClob(this.statement.connection, this.exceptions);
                     long length = clob.length();
                     if (length > (long)this.maxPlpLength) {
                        ;
                     }

                     this.actualLength = (int)length;
                     this.value = this.valueOfType(18);
                     this.value.setCharacterStream(clob.getCharacterStream());
                     switch (targetType) {
                        case -89:
                        case 39:
                        case 47:
                           if (this.declaredLength == '\uffff') {
                              this.typeIndex = TYPE_VARCHAR_MAX_INDEX;
                              this.tdsType = -89;
                           } else {
                              this.typeIndex = TYPE_VARCHAR_8000_INDEX;
                              this.declaredLength = 8000;
                              this.tdsType = -89;
                           }
                           break;
                        case -25:
                        case -17:
                           if (this.declaredLength == '\uffff') {
                              this.typeIndex = TYPE_NVARCHAR_MAX_INDEX;
                              this.tdsType = -25;
                           } else {
                              this.typeIndex = TYPE_NVARCHAR_4000_INDEX;
                              this.declaredLength = 8000;
                              this.tdsType = -25;
                           }
                           break;
                        case 35:
                           this.typeIndex = TYPE_TEXT_INDEX;
                           this.declaredLength = this.maxTextLength;
                           this.tdsType = 35;
                           break;
                        case 99:
                           this.typeIndex = TYPE_NTEXT_INDEX;
                           this.declaredLength = this.maxNTextLength;
                           this.tdsType = 99;
                           break;
                        default:
                           if (this.tdsVersion < 3) {
                              this.typeIndex = TYPE_NTEXT_INDEX;
                              this.tdsType = 99;
                              this.declaredLength = this.maxNTextLength;
                           } else {
                              this.typeIndex = TYPE_NVARCHAR_MAX_INDEX;
                              this.tdsType = -25;
                              this.declaredLength = '\uffff';
                           }
                     }
                     break;
                  // All other kinds are sent as text. Decimals go through decimalToString, so a
                  // value that prints as "1E+3" is sent as "1000". actualLength counts characters
                  // until the encoding step below replaces it with a byte count.
                  default:
                     String stringValue;
                     if (baseData.getType() == 8) {
                        stringValue = this.decimalToString((BigDecimal)baseData.getObject());
                     } else {
                        stringValue = baseData.getString(-1, this.exceptions);
                     }

                     this.value = this.valueOfType(10);
                     this.value.setString(stringValue);
                     this.actualLength = stringValue.length();
                     switch (targetType) {
                        case -89:
                        case 39:
                        case 47:
                           if (this.declaredLength == '\uffff') {
                              this.typeIndex = TYPE_VARCHAR_MAX_INDEX;
                              this.tdsType = -89;
                           } else {
                              this.typeIndex = TYPE_VARCHAR_8000_INDEX;
                              this.declaredLength = 8000;
                              this.tdsType = -89;
                           }
                           // Leaving valueSwitch skips the size-based choice that follows the
                           // inner switch.
                           break valueSwitch;
                        case -25:
                        case -17:
                           if (this.declaredLength == '\uffff') {
                              this.typeIndex = TYPE_NVARCHAR_MAX_INDEX;
                              this.tdsType = -25;
                           } else {
                              this.typeIndex = TYPE_NVARCHAR_4000_INDEX;
                              this.declaredLength = 8000;
                              this.tdsType = -25;
                           }
                           break valueSwitch;
                        case 35:
                           this.typeIndex = TYPE_TEXT_INDEX;
                           this.declaredLength = this.maxTextLength;
                           this.tdsType = 35;
                           break valueSwitch;
                        // Date-family targets convert the value. When conversion throws, the plain
                        // break in the catch leaves only this inner switch, so control reaches the
                        // size-based string typing below with the string value set above.
                        case 40:
                        case 41:
                        case 42:
                        case 43:
                        case 111:
                           try {
                              if (targetType == 42) {
                                 DateTimeValue dateTimeValue = baseData.getDateTime(jdbcType, this.exceptions);
                                 this.value = this.valueOfType(13);
                                 this.value.setDateTime(dateTimeValue);
                                 this.scale = DateTimeEncoder.getScale(dateTimeValue);
                                 // A datetime2 value is 3 date bytes plus the time bytes that
                                 // timeLengths gives for the value's scale.
                                 this.actualLength = 3 + TdsConstants.timeLengths[this.scale];
                                 this.typeIndex = TYPE_DATETIME2_INDEX;
                                 this.tdsType = 42;
                              } else if (targetType == 41) {
                                 DateTimeValue dateTimeValue = baseData.getDateTime(jdbcType, this.exceptions);
                                 this.value = this.valueOfType(13);
                                 this.value.setDateTime(dateTimeValue);
                                 this.scale = DateTimeEncoder.getScale(dateTimeValue);
                                 this.actualLength = TdsConstants.timeLengths[this.scale];
                                 this.typeIndex = TYPE_TIME_INDEX;
                                 this.tdsType = 41;
                              } else if (targetType == 40) {
                                 DateTimeValue dateTimeValue = baseData.getDateTime(jdbcType, this.exceptions);
                                 this.value = this.valueOfType(13);
                                 this.value.setDateTime(dateTimeValue);
                                 this.actualLength = 3;
                                 this.typeIndex = TYPE_DATE_INDEX;
                                 this.tdsType = 40;
                              } else if (targetType == 43) {
                                 // datetimeoffset keeps the string holder set above. The scale is
                                 // parsed from the text, and writeTo encodes the offset from that
                                 // same text.
                                 this.scale = DateTimeEncoder.parseScale(baseData.stringValue());
                                 this.actualLength = 5 + TdsConstants.timeLengths[this.scale];
                                 this.typeIndex = TYPE_DATETIMEOFFSET_INDEX;
                                 this.tdsType = 43;
                              } else {
                                 DateTimeValue dateTimeValue = baseData.getDateTime(jdbcType, this.exceptions);
                                 this.value = this.valueOfType(13);
                                 this.value.setDateTime(dateTimeValue);
                                 // A datetime value is a fixed 8 bytes, which writeTo sends as two
                                 // 4-byte ints after the length byte.
                                 this.actualLength = 8;
                                 this.declaredLength = 8;
                                 this.typeIndex = TYPE_DATETIME_INDEX;
                                 this.tdsType = 111;
                              }
                              break valueSwitch;
                           } catch (Exception e) {
                              break;
                           }
                        case 99:
                           this.typeIndex = TYPE_NTEXT_INDEX;
                           this.declaredLength = this.maxNTextLength;
                           this.tdsType = 99;
                           break valueSwitch;
                        default:
                           break;
                     }

                     // On the Unicode path, more than 4000 characters gives nvarchar(max), or
                     // ntext below version 3; anything shorter gives nvarchar(4000), declared as
                     // 8000 bytes.
                     if (preferUnicode) {
                        if (this.actualLength > 4000) {
                           if (this.tdsVersion < 3) {
                              this.typeIndex = TYPE_NTEXT_INDEX;
                              this.declaredLength = this.maxNTextLength;
                              this.tdsType = 99;
                           } else {
                              this.typeIndex = TYPE_NVARCHAR_MAX_INDEX;
                              this.tdsType = -25;
                              this.declaredLength = '\uffff';
                           }
                        } else {
                           this.typeIndex = TYPE_NVARCHAR_4000_INDEX;
                           this.declaredLength = 8000;
                           this.tdsType = -25;
                        }
                     } else {
                        try {
                           // On the ANSI path, strings of 1 to 8000 characters are encoded now so
                           // that the 8000 limit is checked in bytes. For example, 5000 characters
                           // in a charset that uses two bytes each encode to 10000 bytes and
                           // switch to varchar(max). Empty and longer strings stay as strings, and
                           // writeTo encodes them later.
                           if (this.actualLength > 0 && this.actualLength <= 8000) {
                              byte[] bytes;
                              if (this.encryptor != null) {
                                 bytes = this.encryptor.encode(this.value.stringValue());
                              } else {
                                 bytes = this.statement.charset.encode(this.value.stringValue());
                              }

                              this.actualLength = bytes.length;
                              this.value = this.valueOfType(2);
                              this.value.setBytes(bytes);
                           }
                        } catch (DriverException e) {
                           // keeps the string value when it cannot be encoded
                        }

                        if (this.actualLength > 8000) {
                           if (this.tdsVersion < 3) {
                              this.typeIndex = TYPE_TEXT_INDEX;
                              this.declaredLength = this.maxTextLength;
                              this.tdsType = 35;
                           } else {
                              this.typeIndex = TYPE_VARCHAR_MAX_INDEX;
                              this.tdsType = -89;
                              this.declaredLength = '\uffff';
                           }
                        } else {
                           this.typeIndex = TYPE_VARCHAR_8000_INDEX;
                           this.declaredLength = 8000;
                           this.tdsType = -89;
                        }
                     }
               }
            } else if (nullable && isNull) {
               // An explicit SQL NULL is held as a null string with actualLength -1.
               // declaredLength 65535 keeps the MAX form; otherwise the 8000-byte form is
               // declared.
               this.value = this.valueOfType(10);
               this.value.setNull(10);
               this.actualLength = -1;
               if (preferUnicode) {
                  if (this.declaredLength == '\uffff') {
                     this.typeIndex = TYPE_NVARCHAR_MAX_INDEX;
                     this.tdsType = -25;
                  } else {
                     this.typeIndex = TYPE_NVARCHAR_4000_INDEX;
                     this.tdsType = -25;
                     this.declaredLength = 8000;
                  }
               } else if (this.declaredLength == '\uffff') {
                  this.typeIndex = TYPE_VARCHAR_MAX_INDEX;
                  this.tdsType = -89;
               } else {
                  this.typeIndex = TYPE_VARCHAR_8000_INDEX;
                  this.tdsType = -89;
                  this.declaredLength = 8000;
               }
            } else {
               // With no input value (output only), the holder is a null string, and the type
               // chosen in the output section stays.
               this.value = this.valueOfType(10);
               this.value.setNull(10);
            }
            break;
         case -7:
         case 16:
            // Boolean types go as code 104 with a 1-byte value. A null has actualLength 0, which
            // writeTo sends as a zero length byte.
            this.value = this.valueOfType(9);
            if (nullable && !isNull) {
               this.value.setBoolean(baseData.getBoolean(this.exceptions));
               this.actualLength = 1;
            } else {
               this.value.setNull(9);
               this.actualLength = 0;
            }

            this.typeIndex = TYPE_BIT_INDEX;
            this.declaredLength = 1;
            this.tdsType = 104;
            break;
         case -6:
            this.value = this.valueOfType(3);
            if (nullable && !isNull) {
               // Tinyint accepts only 0 to 255. A value of -1 or 256 raises error 6024 before
               // anything is stored in the holder.
               short sVal = baseData.getShort(this.exceptions);
               if (sVal < 0 || sVal > 255) {
                  throw this.exceptions.createException(6024);
               }

               this.value.setShort(sVal);
               this.actualLength = 1;
            } else {
               this.value.setNull(3);
               this.actualLength = 0;
            }

            this.typeIndex = TYPE_TINYINT_INDEX;
            this.declaredLength = 1;
            this.tdsType = 38;
            break;
         case -5:
            // Below TDS version 2 a bigint goes as its decimal text in varchar(8000); for example,
            // 1234567890123 is sent as "1234567890123" with actualLength 13. From version 2 it
            // goes as code 38 with 8 bytes.
            if (this.tdsVersion < 2) {
               this.value = this.valueOfType(10);
               if (nullable && !isNull) {
                  String aLval = String.valueOf(baseData.getLong(this.exceptions));
                  this.value.setString(aLval);
                  this.actualLength = aLval.length();
               } else {
                  this.value.setNull(10);
                  this.actualLength = -1;
               }

               this.typeIndex = TYPE_VARCHAR_8000_INDEX;
               this.declaredLength = 8000;
               this.tdsType = -89;
            } else {
               this.value = this.valueOfType(5);
               if (nullable && !isNull) {
                  this.value.setLong(baseData.getLong(this.exceptions));
                  this.actualLength = 8;
               } else {
                  this.value.setNull(5);
                  this.actualLength = 0;
               }

               this.typeIndex = TYPE_BIGINT_INDEX;
               this.tdsType = 38;
               this.declaredLength = 8;
            }
            break;
         case -4:
         case -3:
         case -2:
         case 2004:
            // isModified marks an output already fixed as VARBINARY(MAX), so that the length
            // checks below cannot shrink it.
            boolean isModified = false;
            if (isOutput) {
               // An output binary is varbinary(8000) unless it is declared VARBINARY(MAX) with
               // describeMode 1, 2 or 5. In that case isModified stops the length checks below
               // from changing the type.
               if (this.declaredType != null && this.declaredType.toUpperCase().equals("VARBINARY(MAX)") && (describeMode == 1 || describeMode == 2 || describeMode == 5)) {
                  this.typeIndex = TYPE_VARBINARY_MAX_INDEX;
                  this.tdsType = -91;
                  this.declaredLength = '\uffff';
                  isModified = true;
               } else {
                  this.typeIndex = TYPE_VARBINARY_8000_INDEX;
                  this.tdsType = -91;
                  this.declaredLength = 8000;
               }

               // -1 is the default length for outputs and is replaced below when a value is
               // supplied.
               this.actualLength = -1;
            }

            if (nullable && !isNull) {
               switch (baseData.getType()) {
                  case 14:
                  case 15:
                     if (baseData.getType() == 14) {
                        this.value = this.valueOfType(14);
                        this.value.setBinaryStream((BoundedInputStream)baseData.getObject());
                     } else {
                        this.value = this.valueOfType(15);
                        this.value.setAsciiStream((BoundedInputStream)baseData.getObject());
                     }

                     if (!isModified) {
                        // The length comes from the BoundedInputStream. More than 8000 bytes gives
                        // varbinary(max), or image below TDS version 3.
                        this.actualLength = (int)((BoundedInputStream)baseData.getObject()).computeLength();
                        if (this.actualLength > 8000) {
                           if (this.tdsVersion < 3) {
                              this.typeIndex = TYPE_IMAGE_INDEX;
                              this.tdsType = 34;
                              this.declaredLength = this.maxImageLength;
                           } else {
                              this.typeIndex = TYPE_VARBINARY_MAX_INDEX;
                              this.tdsType = -91;
                              this.declaredLength = '\uffff';
                           }
                        } else {
                           this.typeIndex = TYPE_VARBINARY_8000_INDEX;
                           this.tdsType = -91;
                           this.declaredLength = 8000;
                        }
                     }
                     break;
                  case 16:
                  case 17:
                     UtilDebug.check("Unexpected input stream.", false);
                     break;
                  case 18:
                     UtilDebug.check("Unexpected input stream.", false);
                     break;
                  case 19:
                     // A Blob is read with null connection and exceptions, and its length is
                     // narrowed to int. Unless isModified is set, it always goes as
                     // varbinary(max), or image below version 3, whatever its size.
                     Blob blob = baseData.getBlob((BaseConnection)null, (BaseExceptions)null);
                     long length = blob.length();
                     if (length > (long)this.maxImageLength) {
                        ;
                     }

                     this.actualLength = (int)length;
                     this.value = this.valueOfType(14);
                     this.value.setBinaryStream(blob.getBinaryStream());
                     if (!isModified) {
                        if (this.tdsVersion < 3) {
                           this.typeIndex = TYPE_IMAGE_INDEX;
                           this.tdsType = 34;
                           this.declaredLength = this.maxImageLength;
                        } else {
                           this.typeIndex = TYPE_VARBINARY_MAX_INDEX;
                           this.tdsType = -91;
                           this.declaredLength = '\uffff';
                        }
                     }
                     break;
                  default:
                     // Other kinds are read as a byte array whose length is actualLength. For
                     // example, 8001 bytes at version 3 gives varbinary(max), and 8000 bytes still
                     // fits varbinary(8000).
                     byte[] bytes = baseData.getBytes(-1, null, this.exceptions);
                     this.value = this.valueOfType(2);
                     this.value.setBytes(bytes);
                     this.actualLength = bytes.length;
                     if (!isModified) {
                        if (this.actualLength > 8000) {
                           if (this.tdsVersion < 3) {
                              this.typeIndex = TYPE_IMAGE_INDEX;
                              this.tdsType = 34;
                              this.declaredLength = this.maxImageLength;
                           } else {
                              this.typeIndex = TYPE_VARBINARY_MAX_INDEX;
                              this.tdsType = -91;
                              this.declaredLength = '\uffff';
                           }
                        } else {
                           this.typeIndex = TYPE_VARBINARY_8000_INDEX;
                           this.tdsType = -91;
                           this.declaredLength = 8000;
                        }
                     }
               }
            } else if (nullable && isNull) {
               // An explicit NULL is held as null bytes. Unless isModified is set, it is declared
               // varbinary(8000) with actualLength -1 so that writeTo sends the 2-byte null
               // length.
               this.value = this.valueOfType(2);
               this.value.setNull(2);
               if (!isModified) {
                  this.typeIndex = TYPE_VARBINARY_8000_INDEX;
                  this.tdsType = -91;
                  this.declaredLength = 8000;
                  this.actualLength = -1;
               }
            } else {
               this.value = this.valueOfType(2);
               this.value.setNull(2);
            }
            break;
         case 2:
         case 3:
            // actualLength is fixed at 17 because writeTo sends one sign byte and 16 magnitude
            // bytes for every non-null decimal.
            this.value = this.valueOfType(8);
            if (nullable && !isNull) {
               this.actualLength = 17;
               this.value.setBigDecimal(baseData.getBigDecimal(this.exceptions));
               int currentScale = baseData.getBigDecimal(this.exceptions).scale();
               // A larger jdbcScale pads the value with zeros; for example, 1.5 with jdbcScale 3
               // becomes 1.500 with scale 3. A smaller jdbcScale never lowers the value's own
               // scale.
               if (jdbcScale > currentScale) {
                  this.scale = jdbcScale;
                  this.value.setBigDecimal(baseData.getBigDecimal(this.exceptions).setScale(this.scale));
               } else {
                  this.scale = currentScale;
               }
            } else {
               this.value.setNull(8);
               this.actualLength = 0;
               // For a null, a negative jdbcScale uses conn.defaultScale. A scale above 38 is
               // clamped to 38 when maxPrecision is 38 and to 28 otherwise.
               if (jdbcScale < 0) {
                  this.scale = conn.defaultScale;
               } else {
                  this.scale = jdbcScale;
               }

               if (this.scale > 38) {
                  if (this.maxPrecision == 38) {
                     this.scale = 38;
                  } else {
                     this.scale = 28;
                  }
               }
            }

            // The null branch has already clamped the scale, so this check fires only for non-null
            // values. Error 7013 carries the value's text.
            if (this.scale > 38) {
               String[] args = new String[]{baseData.getBigDecimal(this.exceptions).toString()};
               throw this.exceptions.createException(7013, args);
            }

            // typeIndex starts at the block for maxPrecision and adds the scale. For example,
            // decimal with maxPrecision 28 and scale 4 gives 14 + 4 = 18, which is
            // "decimal(28,4)".
            if (jdbcType == 2) {
               this.tdsType = 108;
               this.typeIndex = this.maxPrecision == 28 ? TYPE_NUMERIC_28_0_INDEX : TYPE_NUMERIC_38_0_INDEX;
            } else {
               this.tdsType = 106;
               this.typeIndex = this.maxPrecision == 28 ? TYPE_DECIMAL_28_0_INDEX : TYPE_DECIMAL_38_0_INDEX;
            }

            this.typeIndex += this.scale;
            this.declaredLength = 17;
            break;
         case 4:
            // Int and smallint both go as code 38 with 4 and 2 bytes. writeTo picks the integer
            // width from actualLength, so these lengths must match the held value.
            this.value = this.valueOfType(4);
            if (nullable && !isNull) {
               this.value.setInt(baseData.getInt(this.exceptions));
               this.actualLength = 4;
            } else {
               this.value.setNull(4);
               this.actualLength = 0;
            }

            this.typeIndex = TYPE_INT_INDEX;
            this.declaredLength = 4;
            this.tdsType = 38;
            break;
         case 5:
            this.value = this.valueOfType(3);
            if (nullable && !isNull) {
               this.value.setShort(baseData.getShort(this.exceptions));
               this.actualLength = 2;
            } else {
               this.value.setNull(3);
               this.actualLength = 0;
            }

            this.typeIndex = TYPE_SMALLINT_INDEX;
            this.declaredLength = 2;
            this.tdsType = 38;
            break;
         case 6:
         case 8:
            // Codes 6 and 8 go as code 109 with an 8-byte double, and code 7 with a 4-byte float.
            // writeTo chooses between float and double from actualLength.
            this.value = this.valueOfType(7);
            if (nullable && !isNull) {
               this.value.setDouble(baseData.getDouble(this.exceptions));
               this.actualLength = 8;
            } else {
               this.value.setNull(7);
               this.actualLength = 0;
            }

            this.typeIndex = TYPE_FLOAT_INDEX;
            this.declaredLength = 8;
            this.tdsType = 109;
            break;
         case 7:
            this.value = this.valueOfType(6);
            if (nullable && !isNull) {
               this.value.setFloat(baseData.getFloat(this.exceptions));
               this.actualLength = 4;
            } else {
               this.value.setNull(6);
               this.actualLength = 0;
            }

            this.typeIndex = TYPE_REAL_INDEX;
            this.declaredLength = 4;
            this.tdsType = 109;
            break;
         case 91:
         case 92:
         case 93:
            // Date and time values follow one of three paths. Above TDS version 3 the date-family
            // codes are used directly. Otherwise, on a server of major version 10 or later, the
            // value goes as nvarchar text unless it fits datetime. Otherwise it always targets
            // datetime.
            if (this.tdsVersion > 3) {
               if (nullable && !isNull) {
                  // An explicit targetType wins. Otherwise conn.dateTimeInputType 1 forces
                  // datetime and 2 forces datetimeoffset; any other setting maps 91 to date, 92 to
                  // time, and the rest (93) to datetimeoffset.
                  switch (targetType) {
                     case 40:
                        this.typeIndex = TYPE_DATE_INDEX;
                        this.tdsType = 40;
                        break;
                     case 41:
                        this.typeIndex = TYPE_TIME_INDEX;
                        this.tdsType = 41;
                        break;
                     case 42:
                        this.typeIndex = TYPE_DATETIME2_INDEX;
                        this.tdsType = 42;
                        break;
                     case 43:
                        this.typeIndex = TYPE_DATETIMEOFFSET_INDEX;
                        this.tdsType = 43;
                        break;
                     case 111:
                        this.typeIndex = TYPE_DATETIME_INDEX;
                        this.tdsType = 111;
                        break;
                     default:
                        if (conn.dateTimeInputType == 1) {
                           this.typeIndex = TYPE_DATETIME_INDEX;
                           this.tdsType = 111;
                        } else if (conn.dateTimeInputType == 2) {
                           this.typeIndex = TYPE_DATETIMEOFFSET_INDEX;
                           this.tdsType = 43;
                        } else if (jdbcType == 91) {
                           this.typeIndex = TYPE_DATE_INDEX;
                           this.tdsType = 40;
                        } else if (jdbcType == 92) {
                           this.typeIndex = TYPE_TIME_INDEX;
                           this.tdsType = 41;
                        } else {
                           this.typeIndex = TYPE_DATETIMEOFFSET_INDEX;
                           this.tdsType = 43;
                        }
                  }

                  try {
                     DateTimeValue dateTimeValue = baseData.getDateTime(jdbcType, this.exceptions);
                     this.value = this.valueOfType(13);
                     this.value.setDateTime(dateTimeValue);
                     this.scale = DateTimeEncoder.getScale(dateTimeValue);
                     // The length follows the chosen code: date 3 bytes; time the timeLengths
                     // entry for the scale; datetime2 3 more than that; datetimeoffset 5 more; and
                     // datetime 8 bytes, declared as 8.
                     if (this.tdsType == 40) {
                        this.actualLength = 3;
                     } else if (this.tdsType == 41) {
                        this.actualLength = TdsConstants.timeLengths[this.scale];
                     } else if (this.tdsType == 42) {
                        this.actualLength = 3 + TdsConstants.timeLengths[this.scale];
                     } else if (this.tdsType == 43) {
                        this.actualLength = 5 + TdsConstants.timeLengths[this.scale];
                     } else {
                        this.actualLength = 8;
                        this.declaredLength = 8;
                     }
                  } catch (Exception e) {
                     // falls back to the string form, sent as DATETIMEOFFSET when it parses
                     String stringValue = baseData.getString(-1, this.exceptions);
                     this.value = this.valueOfType(10);
                     this.value.setString(stringValue);

                     try {
                        this.scale = DateTimeEncoder.parseScale(stringValue);
                        this.typeIndex = TYPE_DATETIMEOFFSET_INDEX;
                        this.tdsType = 43;
                        this.actualLength = 5 + TdsConstants.timeLengths[this.scale];
                     } catch (Exception e1) {
                        this.actualLength = -1;
                        switch (targetType) {
                           case -25:
                           case -17:
                              if (this.declaredLength == '\uffff') {
                                 this.typeIndex = TYPE_NVARCHAR_MAX_INDEX;
                                 this.tdsType = -25;
                              } else {
                                 this.typeIndex = TYPE_NVARCHAR_4000_INDEX;
                                 this.declaredLength = 8000;
                                 this.tdsType = -25;
                              }
                              break;
                           case 35:
                              this.typeIndex = TYPE_TEXT_INDEX;
                              this.declaredLength = this.maxTextLength;
                              this.tdsType = 35;
                              break;
                           case 39:
                           case 47:
                              if (this.declaredLength == '\uffff') {
                                 this.typeIndex = TYPE_VARCHAR_MAX_INDEX;
                                 this.tdsType = -89;
                              } else {
                                 this.typeIndex = TYPE_VARCHAR_8000_INDEX;
                                 this.declaredLength = 8000;
                                 this.tdsType = -89;
                              }
                              break;
                           case 99:
                              this.typeIndex = TYPE_NTEXT_INDEX;
                              this.declaredLength = this.maxNTextLength;
                              this.tdsType = 99;
                              break;
                           default:
                              if (preferUnicode) {
                                 this.typeIndex = TYPE_NVARCHAR_4000_INDEX;
                                 this.declaredLength = 8000;
                                 this.tdsType = -25;
                              } else {
                                 this.typeIndex = TYPE_VARCHAR_8000_INDEX;
                                 this.declaredLength = 8000;
                                 this.tdsType = -89;
                              }
                        }
                     }
                  }

                  // The range check runs once the type is fixed. datetime uses checkDateTimeRange;
                  // date, datetime2 and datetimeoffset use checkDateRange; time and string values
                  // are not checked.
                  if (this.value.getType() != 13) {
                     // String values and time values skip the range check.
                     ;
                  } else if (this.tdsType == 111) {
                     DateTimeEncoder.checkDateTimeRange(this.exceptions, baseData.getDateTime(jdbcType, this.exceptions));
                  } else if (this.tdsType == 42 || this.tdsType == 40 || this.tdsType == 43) {
                     DateTimeEncoder.checkDateRange(this.exceptions, baseData.getDateTime(jdbcType, this.exceptions));
                  }
               } else {
                  // For a null the scale is 7 and the length 0. The type comes from declaredType
                  // when it is set; otherwise conn.dateTimeOutputType chooses it, in the same way
                  // dateTimeInputType does above.
                  this.value = this.valueOfType(13);
                  this.value.setNullValue();
                  this.actualLength = 0;
                  this.scale = 7;
                  if (this.declaredType == null) {
                     if (conn.dateTimeOutputType == 1) {
                        this.typeIndex = TYPE_DATETIME_INDEX;
                        this.tdsType = 111;
                        this.declaredLength = 8;
                     } else if (conn.dateTimeOutputType == 2) {
                        this.typeIndex = TYPE_DATETIMEOFFSET_INDEX;
                        this.tdsType = 43;
                     } else if (jdbcType == 91) {
                        this.typeIndex = TYPE_DATE_INDEX;
                        this.tdsType = 40;
                     } else if (jdbcType == 92) {
                        this.typeIndex = TYPE_TIME_INDEX;
                        this.tdsType = 41;
                     } else {
                        this.typeIndex = TYPE_DATETIMEOFFSET_INDEX;
                        this.tdsType = 43;
                     }
                  } else {
                     this.declaredType = this.declaredType.toUpperCase();
                     if (this.declaredType.equals("DATE")) {
                        this.typeIndex = TYPE_DATE_INDEX;
                        this.tdsType = 40;
                     } else if (this.declaredType.equals("TIME")) {
                        this.typeIndex = TYPE_TIME_INDEX;
                        this.tdsType = 41;
                     } else if (this.declaredType.equals("DATETIME2")) {
                        this.typeIndex = TYPE_DATETIME2_INDEX;
                        this.tdsType = 42;
                     } else if (!this.declaredType.equals("DATETIME") && !this.declaredType.equals("SMALLDATETIME")) {
                        // Any declared name other than DATE, TIME, DATETIME2, DATETIME and
                        // SMALLDATETIME, including DATETIMEOFFSET, lands here.
                        this.typeIndex = TYPE_DATETIMEOFFSET_INDEX;
                        this.tdsType = 43;
                     } else {
                        this.typeIndex = TYPE_DATETIME_INDEX;
                        this.tdsType = 111;
                        this.declaredLength = 8;
                     }
                  }
               }
            } else if (this.statement.databaseMajorVersion >= 10 && (!isOutput || this.declaredType != null && (this.declaredType.equalsIgnoreCase("date") || this.declaredType.equalsIgnoreCase("time") || this.declaredType.equalsIgnoreCase("DATETIME2") || this.declaredType.equalsIgnoreCase("DATETIMEOFFSET")))) {
               // This path runs at TDS version 3 or below against a server of major version 10 or
               // later, for inputs and for outputs declared as one of the four newer types. The
               // value goes as nvarchar(4000) text unless a datetime encoding fits.
               this.typeIndex = TYPE_NVARCHAR_4000_INDEX;
               this.declaredLength = 8000;
               this.tdsType = -25;
               if (nullable && !isNull) {
                  // Outputs that carry a value send it as text, without trying a datetime
                  // encoding.
                  if (!isOutput) {
                     switch (targetType) {
                        case 40:
                        case 41:
                        case 42:
                        case 43:
                           this.value = this.valueOfType(10);
                           this.value.setString(baseData.getString(-1, this.exceptions));
                           break;
                        case 61:
                        case 111:
                           // For targets 61 and 111 the value goes as datetime when it converts.
                           // With useJdbcType false (bindParam), the conversion is asked for -9999
                           // instead of the JDBC type.
                           DateTimeValue dateTime = null;

                           try {
                              dateTime = baseData.getDateTime(useJdbcType ? jdbcType : -9999, this.exceptions);
                              this.value = this.valueOfType(13);
                              this.value.setDateTime(dateTime);
                              this.actualLength = 8;
                              this.typeIndex = TYPE_DATETIME_INDEX;
                              this.declaredLength = 8;
                              this.tdsType = 111;
                           } catch (SQLException e) {
                              this.value = this.valueOfType(10);
                              this.value.setString(baseData.getString(-1, this.exceptions));
                           }

                           // When conversion failed, tdsType stays at the nvarchar code, so the
                           // null dateTime never reaches checkDateTimeRange.
                           if (this.tdsType == 111) {
                              DateTimeEncoder.checkDateTimeRange(this.exceptions, dateTime);
                           }
                           break;
                        default:
                           try {
                              DateTimeValue dateTimeValue = baseData.getDateTime(jdbcType, this.exceptions);
                              DateTimeEncoder.checkDateTimeRange(this.exceptions, dateTimeValue);
                              // Only values whose fraction has at most 3 digits are sent as
                              // datetime. With truncateFractionalSeconds, a longer fraction adds
                              // warning 7008 and passes the check. The digits are those of the
                              // nanoseconds as a 9-digit fraction without its trailing zeros.
                              String fraction = String.format("%09d", dateTimeValue.getNanos()).replaceFirst("0+$", "");
                              if (fraction.length() > 3 && conn.truncateFractionalSeconds) {
                                 fraction = fraction.substring(0, 3);
                                 this.statement.connection.implConnection.warnings.addWarning(7008);
                              }

                              // Example: 123000000 nanoseconds gives "123" and is sent as
                              // datetime. 123456700 gives "1234567" (7 digits) and is sent as
                              // text, unless truncateFractionalSeconds is set; then the check sees
                              // "123", warning 7008 is added and the value goes as datetime.
                              if (fraction.length() <= 3) {
                                 this.value = this.valueOfType(13);
                                 this.value.setDateTime(dateTimeValue);
                                 this.actualLength = 8;
                                 this.typeIndex = TYPE_DATETIME_INDEX;
                                 this.declaredLength = 8;
                                 this.tdsType = 111;
                              } else {
                                 this.value = this.valueOfType(10);
                                 this.value.setString(baseData.getString(-1, this.exceptions));
                              }
                           } catch (SQLException e) {
                              this.value = this.valueOfType(10);
                              this.value.setString(baseData.getString(-1, this.exceptions));
                           }
                     }
                  } else {
                     this.value = this.valueOfType(10);
                     this.value.setString(baseData.getString(-1, this.exceptions));
                  }
               } else {
                  this.value = this.valueOfType(10);
                  this.value.setNullValue();
                  this.actualLength = -1;
               }
            } else {
               // Older servers always start from datetime with 8 bytes. If conversion fails, the
               // text from getString(23, ...) is sent instead, typed by targetType or else by
               // preferUnicode.
               this.typeIndex = TYPE_DATETIME_INDEX;
               this.declaredLength = 8;
               this.tdsType = 111;
               if (nullable && !isNull) {
                  try {
                     this.value = this.valueOfType(13);
                     this.value.setDateTime(baseData.getDateTime(jdbcType, this.exceptions));
                     this.actualLength = 8;
                  } catch (SQLException e) {
                     this.value = this.valueOfType(10);
                     this.value.setString(baseData.getString(23, this.exceptions));
                     this.actualLength = -1;
                     switch (targetType) {
                        case -25:
                        case -17:
                           if (this.declaredLength == '\uffff') {
                              this.typeIndex = TYPE_NVARCHAR_MAX_INDEX;
                              this.tdsType = -25;
                           } else {
                              this.typeIndex = TYPE_NVARCHAR_4000_INDEX;
                              this.declaredLength = 8000;
                              this.tdsType = -25;
                           }
                           break;
                        case 35:
                           this.typeIndex = TYPE_TEXT_INDEX;
                           this.declaredLength = this.maxTextLength;
                           this.tdsType = 35;
                           break;
                        case 39:
                        case 47:
                           if (this.declaredLength == '\uffff') {
                              this.typeIndex = TYPE_VARCHAR_MAX_INDEX;
                              this.tdsType = -89;
                           } else {
                              this.typeIndex = TYPE_VARCHAR_8000_INDEX;
                              this.declaredLength = 8000;
                              this.tdsType = -89;
                           }
                           break;
                        case 99:
                           this.typeIndex = TYPE_NTEXT_INDEX;
                           this.declaredLength = this.maxNTextLength;
                           this.tdsType = 99;
                           break;
                        default:
                           if (preferUnicode) {
                              this.typeIndex = TYPE_NVARCHAR_4000_INDEX;
                              this.declaredLength = 8000;
                              this.tdsType = -25;
                           } else {
                              this.typeIndex = TYPE_VARCHAR_8000_INDEX;
                              this.declaredLength = 8000;
                              this.tdsType = -89;
                           }
                     }
                  }

                  // The range check applies only when the value still goes as datetime; the text
                  // fallback is not checked.
                  if (this.tdsType == 111) {
                     DateTimeEncoder.checkDateTimeRange(this.exceptions, baseData.getDateTime(jdbcType, this.exceptions));
                  }
               } else {
                  this.value = this.valueOfType(13);
                  this.value.setNullValue();
                  this.actualLength = 0;
               }
            }
            break;
         default:
            // Error 6022 covers every JDBC type not listed above, including 0 when neither an
            // input nor an output value was bound.
            throw this.exceptions.createException(6022);
      }

   }

   /**
    * Writes the parameter in RPC order: name, status byte, type byte, declared length, precision
    * and scale or scale alone for the types that carry them, the statement's pending bytes for
    * character codes, and then the value with its length prefix or a null marker. Long ANSI
    * strings can still change tdsType, declaredLength and typeIndex here, after bindColumn has
    * built typeString.
    */
   final void writeTo(SQLServerByteOrderedDataWriter tdsWriter) throws DriverException, SQLException {
      this.writeParamName(tdsWriter);
      // Status bit 1 marks an output parameter; no other status bit is set here.
      int status = 0;
      if (this.isOutput) {
         status |= 1;
      }

      tdsWriter.writeByte(status);
      byte[] ansiBytes = null;
      // ANSI strings not yet encoded are encoded before the type byte is written, because their
      // byte count can cross 8000 and change the declared type. For example, 6000 characters
      // encoding to 12000 bytes switch to varchar(max), or text below version 3. The bytes are
      // kept in ansiBytes so the value is not encoded twice.
      if (this.tdsType == -89) {
         int[] ansiLength;
         if (this.value != null && this.value.getType() == 10 && this.declaredLength != '\uffff') {
            try {
               // Encoding runs only when actualLength is above 0, so null (-1) and empty (0)
               // strings skip it.
               if (this.actualLength > 0) {
                  ansiLength = new int[1];
                  if (this.encryptor != null) {
                     ansiBytes = this.encryptor.encode(this.value.stringValue(), ansiLength);
                  } else {
                     ansiBytes = this.statement.charset.encode(this.value.stringValue(), ansiLength);
                  }

                  this.actualLength = ansiLength[0];
                  if (this.actualLength > 8000) {
                     if (this.tdsVersion < 3) {
                        this.typeIndex = TYPE_TEXT_INDEX;
                        this.declaredLength = this.maxTextLength;
                        this.tdsType = 35;
                     } else {
                        this.typeIndex = TYPE_VARCHAR_MAX_INDEX;
                        this.declaredLength = '\uffff';
                        this.tdsType = -89;
                     }
                  }
               }
            } catch (DriverException e) {
               // the value is then written through the writer's codec
            }
         }
      }

      tdsWriter.writeByte(this.tdsType);
      // writeLength picks the width from tdsType: 2 bytes for the varchar, nvarchar and varbinary
      // codes, 4 for text, image and ntext, 1 for the int, float, bit, decimal and datetime codes,
      // and nothing for fixed-size and date codes.
      this.writeLength(tdsWriter, this.declaredLength);
      // Decimal and numeric type info carries the precision byte (maxPrecision) and then the
      // scale.
      if (this.tdsType == 106 || this.tdsType == 108) {
         tdsWriter.writeByte(this.maxPrecision);
         tdsWriter.writeByte(this.scale);
      }

      // Time, datetime2 and datetimeoffset type info carries the scale, which is why time and
      // datetime2 lengths depend on it. Date carries none.
      if (this.tdsType == 42 || this.tdsType == 41 || this.tdsType == 43) {
         tdsWriter.writeByte(this.scale);
      }

      // From TDS version 2 on, each listed character code is followed in its type info by the
      // bytes returned from statement.getPendingBytes().
      if (this.statement.getTdsVersion() >= 2 && (this.tdsType == -81 || this.tdsType == -89 || this.tdsType == 35 || this.tdsType == -17 || this.tdsType == -25 || this.tdsType == 99)) {
         tdsWriter.writeBytes(this.statement.getPendingBytes());
      }

      if (this.hasValue()) {
         switch (this.tdsType) {
            // Binary values: the MAX form goes as PLP chunks, and the short form as a 2-byte
            // length followed by the bytes. Streams are measured through streamLength rather than
            // actualLength.
            case -91:
            case -83:
               if (this.declaredLength == '\uffff') {
                  if (this.value.getType() == 14) {
                     tdsWriter.writePlp(this.value.binaryStream(), this.streamLength(this.value.binaryStream()), false);
                  } else {
                     tdsWriter.writePlp(this.value.bytesValue(), this.actualLength, false);
                  }
               } else if (this.value.getType() == 14) {
                  tdsWriter.writeVarbinaryStream(this.value.binaryStream(), this.streamLength(this.value.binaryStream()));
               } else {
                  tdsWriter.writeShort(this.actualLength);
                  tdsWriter.writeBytes(this.value.bytesValue());
               }
               break;
            case -89:
               // For varchar(max), bytes already encoded here or by resolveType are sent as PLP.
               // Otherwise the writer's codec is set to the parameter's codec and encodes while
               // writing.
               if (this.declaredLength == '\uffff') {
                  if (ansiBytes != null) {
                     tdsWriter.writePlp(ansiBytes, this.actualLength, false);
                  } else if (this.value.getType() == 2) {
                     tdsWriter.writePlp(this.value.bytesValue(), this.actualLength, false);
                  } else {
                     if (this.encryptor != null) {
                        tdsWriter.codec = this.encryptor;
                     } else {
                        tdsWriter.codec = this.statement.charset;
                     }

                     if (this.value.getType() == 10) {
                        tdsWriter.writePlp(this.value.stringValue(), -1, true);
                     } else if (this.value.getType() == 18) {
                        tdsWriter.writePlp(this.value.characterReader(), this.readerLength(this.value.characterReader()), true);
                     } else {
                        tdsWriter.writePlp(this.value.asciiStream(), this.streamLength(this.value.asciiStream()), true);
                     }

                     // The writer's codec is shared state, so it is set back to ucs2Charset after
                     // each ANSI write and later nvarchar values are encoded as UTF-16.
                     tdsWriter.codec = this.statement.ucs2Charset;
                  }
               } else if (ansiBytes != null) {
                  tdsWriter.writeShort(this.actualLength);
                  tdsWriter.writeBytes(ansiBytes, 0, this.actualLength);
               } else if (this.value.getType() == 2) {
                  tdsWriter.writeShort(this.actualLength);
                  tdsWriter.writeBytes(this.value.bytesValue(), 0, this.actualLength);
               } else {
                  if (this.encryptor != null) {
                     tdsWriter.codec = this.encryptor;
                  } else {
                     tdsWriter.codec = this.statement.charset;
                  }

                  if (this.value.getType() == 10) {
                     tdsWriter.writeCharString(this.value.stringValue());
                  } else if (this.value.getType() == 18) {
                     tdsWriter.writeVarcharReader(this.value.characterReader(), this.readerLength(this.value.characterReader()));
                  } else {
                     tdsWriter.writeVarcharStream(this.value.asciiStream(), this.streamLength(this.value.asciiStream()));
                  }

                  tdsWriter.codec = this.statement.ucs2Charset;
               }
               break;
            case -25:
               // nvarchar always encodes through ucs2Charset. The MAX form goes as PLP; the short
               // form is written by the writer's Unicode and stream helpers.
               if (this.declaredLength == '\uffff') {
                  tdsWriter.codec = this.statement.ucs2Charset;
                  if (this.value.getType() == 10) {
                     tdsWriter.writePlp(this.value.stringValue(), -1, true);
                  } else if (this.value.getType() == 15) {
                     tdsWriter.writePlp(this.value.asciiStream(), this.streamLength(this.value.asciiStream()), true);
                  } else {
                     tdsWriter.writePlp(this.value.characterReader(), this.readerLength(this.value.characterReader()), true);
                  }
               } else if (this.value.getType() == 10) {
                  tdsWriter.writeUnicodeString(this.value.stringValue());
               } else if (this.value.getType() == 15) {
                  tdsWriter.writeVarcharStream(this.value.asciiStream(), this.streamLength(this.value.asciiStream()));
               } else {
                  tdsWriter.writeVarcharReader(this.value.characterReader(), this.readerLength(this.value.characterReader()));
               }
               break;
            case -15:
               // XML is always sent as PLP with the UCS-2 codec. For a string, the length passed
               // is its character count.
               tdsWriter.codec = this.statement.ucs2Charset;
               if (this.value.getType() == 15) {
                  tdsWriter.writePlp(this.value.asciiStream(), this.streamLength(this.value.asciiStream()), true);
               } else if (this.value.getType() == 14) {
                  tdsWriter.writePlp(this.value.binaryStream(), this.streamLength(this.value.binaryStream()), false);
               } else if (this.value.getType() == 18) {
                  tdsWriter.writePlp(this.value.characterReader(), this.readerLength(this.value.characterReader()), true);
               } else {
                  String xmlStringVal = this.value.stringValue();
                  tdsWriter.writePlp(xmlStringVal, xmlStringVal.length(), true);
               }
               break;
            case 34:
               // Image uses a 4-byte length prefix, or the writer's image stream helper for stream
               // values.
               if (this.value.getType() == 14) {
                  tdsWriter.writeImageStream(this.value.binaryStream(), this.streamLength(this.value.binaryStream()));
               } else {
                  tdsWriter.writeInt(this.actualLength);
                  tdsWriter.writeBytes(this.value.bytesValue());
               }
               break;
            case 35:
               // Text follows the same order as short varchar (encoded bytes first, then raw
               // bytes, then codec-driven writes) but with a 4-byte length prefix.
               if (ansiBytes != null) {
                  tdsWriter.writeInt(this.actualLength);
                  tdsWriter.writeBytes(ansiBytes, 0, this.actualLength);
               } else if (this.value.getType() == 2) {
                  tdsWriter.writeInt(this.actualLength);
                  tdsWriter.writeBytes(this.value.bytesValue(), 0, this.actualLength);
               } else {
                  if (this.encryptor != null) {
                     tdsWriter.codec = this.encryptor;
                  } else {
                     tdsWriter.codec = this.statement.charset;
                  }

                  if (this.value.getType() == 10) {
                     tdsWriter.writeCharText(this.value.stringValue());
                  } else if (this.value.getType() == 18) {
                     tdsWriter.writeTextReader(this.value.characterReader(), this.readerLength(this.value.characterReader()));
                  } else {
                     tdsWriter.writeTextStream(this.value.asciiStream(), this.streamLength(this.value.asciiStream()));
                  }

                  tdsWriter.codec = this.statement.ucs2Charset;
               }
               break;
            case 38:
               // Code 38 writes a length byte and then 1, 2, 4 or 8 bytes. Tinyint sends the low
               // byte of the held short.
               tdsWriter.writeByte(this.actualLength);
               if (this.actualLength == 1) {
                  tdsWriter.writeByte((byte)this.value.shortValue());
               } else if (this.actualLength == 2) {
                  tdsWriter.writeShort(this.value.shortValue());
               } else if (this.actualLength == 4) {
                  tdsWriter.writeInt(this.value.getInt());
               } else if (this.actualLength == 8) {
                  tdsWriter.writeLong(this.value.longValue());
               } else {
                  UtilDebug.check("Unexpected TDS_INTN actualLength defined", this.actualLength == 0);
               }
               break;
            case 40:
               // Date is a length byte of 3 followed by the 3 encoded bytes.
               byte[] dateValue = new byte[3];
               DateTimeEncoder.encodeDate(this.value.dateTimeValue(), false, dateValue);
               tdsWriter.writeByte(3);
               tdsWriter.writeBytes(dateValue);
               break;
            case 41:
               // Time, datetime2 and datetimeoffset buffers are sized by actualLength, which
               // resolveType derived from the scale, so scale and length must agree.
               byte[] timeValue = new byte[this.actualLength];
               DateTimeEncoder.encodeTime(this.value.dateTimeValue(), this.scale, this.actualLength, false, timeValue);
               tdsWriter.writeByte(this.actualLength);
               tdsWriter.writeBytes(timeValue);
               break;
            case 42:
               byte[] dateTimeValue = new byte[this.actualLength];
               DateTimeEncoder.encodeDateTime2(this.value.dateTimeValue(), this.scale, this.actualLength, dateTimeValue);
               tdsWriter.writeByte(this.actualLength);
               tdsWriter.writeBytes(dateTimeValue);
               break;
            case 43:
               byte[] dateTimeValueOffset = new byte[this.actualLength];
               DateTimeEncoder.encodeDateTimeOffset(this.value.getString(-1, this.exceptions), this.scale, this.actualLength, dateTimeValueOffset);
               tdsWriter.writeByte(this.actualLength);
               tdsWriter.writeBytes(dateTimeValueOffset);
               break;
            case 48:
               // These fixed-width codes write only the value with no length prefix, matching
               // writeLength, which writes nothing for them.
               tdsWriter.writeByte(this.value.getByte(this.exceptions));
               break;
            case 52:
               tdsWriter.writeShort(this.value.shortValue());
               break;
            case 56:
               tdsWriter.writeInt(this.value.getInt());
               break;
            case 62:
               tdsWriter.writeDouble(this.value.doubleValue());
               break;
            case 99:
               if (this.value.getType() == 10) {
                  tdsWriter.writeUnicodeText(this.value.stringValue());
               } else if (this.value.getType() == 15) {
                  tdsWriter.writeTextStream(this.value.asciiStream(), this.streamLength(this.value.asciiStream()));
               } else {
                  tdsWriter.writeTextReader(this.value.characterReader(), this.readerLength(this.value.characterReader()));
               }
               break;
            case 104:
               // Bit writes a length byte of 1 and then 1 for true or 0 for false.
               tdsWriter.writeByte(1);
               tdsWriter.writeByte(this.value.booleanValue() ? 1 : 0);
               break;
            case 106:
            case 108:
               // Example: 12.34 has unscaled value 1234, whose big-endian bytes are 04 D2.
               // Reversed to D2 04 and zero-padded to 16 bytes, they follow the length byte 17 and
               // the sign byte, which is 1 for zero or positive values and 0 for negative ones.
               BigDecimal bigDecimalValue = this.value.bigDecimalValue();
               tdsWriter.writeByte(this.actualLength);
               tdsWriter.writeByte(bigDecimalValue.signum() == -1 ? 0 : 1);
               BigDecimal unscaledValue = bigDecimalValue.abs();
               byte[] unscaledBytes = unscaledValue.movePointRight(unscaledValue.scale()).toBigInteger().toByteArray();
               ByteUtil.reverse(unscaledBytes);
               // A magnitude that needs more than 16 bytes, counting the sign byte toByteArray may
               // add, raises error 7013 instead of being truncated.
               if (unscaledBytes.length > 16) {
                  String[] args = new String[]{bigDecimalValue.toString()};
                  throw this.exceptions.createException(7013, args);
               }

               byte[] tmpUnscaledBytes = ByteUtil.createFilled(16, 0);
               System.arraycopy(unscaledBytes, 0, tmpUnscaledBytes, 0, unscaledBytes.length);
               tdsWriter.writeBytes(tmpUnscaledBytes);
               break;
            case 109:
               tdsWriter.writeByte(this.actualLength);
               if (this.actualLength == 4) {
                  tdsWriter.writeFloat(this.value.floatValue());
               } else if (this.actualLength == 8) {
                  tdsWriter.writeDouble(this.value.doubleValue());
               } else {
                  UtilDebug.check("Unexpected TDS_FLTN actualLength defined", false);
               }
               break;
            case 111:
               // Datetime writes the length byte 8 and then the two ints from toDateTimeParts.
               int[] dateTimeArray = DateTimeEncoder.toDateTimeParts(this.value.dateTimeValue());
               tdsWriter.writeByte(this.actualLength);
               tdsWriter.writeInt(dateTimeArray[0]);
               tdsWriter.writeInt(dateTimeArray[1]);
               break;
            case 127:
               tdsWriter.writeLong(this.value.longValue());
               break;
            default:
               UtilDebug.check("Unexpected tdsType", false);
         }
      } else if ((this.declaredLength != '\uffff' || this.tdsType != -89 && this.tdsType != -25 && this.tdsType != -91) && this.tdsType != -15) {
         if (this.tdsType != 42 && this.tdsType != 40 && this.tdsType != 41 && this.tdsType != 43) {
            this.writeLength(tdsWriter, this.actualLength);
         } else {
            // Date-family codes take a single length byte, which is 0 for their nulls.
            tdsWriter.writeByte(this.actualLength);
         }
      } else {
         tdsWriter.writeLong(-1L);
      }

   }

   /**
    * Writes a length in the width the type info of tdsType uses. A code not listed is reported
    * through UtilDebug.check.
    */
   private void writeLength(SQLServerByteOrderedDataWriter tdsWriter, int length) throws DriverException {
      switch (this.tdsType) {
         case -91:
         case -89:
         case -83:
            tdsWriter.writeShort(length);
            break;
         case -25:
            tdsWriter.writeShort(length);
            break;
         // XML writes a single 0 byte whatever length is passed.
         case -15:
            tdsWriter.writeByte(0);
            break;
         case 34:
         case 35:
            tdsWriter.writeInt(length);
            break;
         case 38:
         case 104:
         case 106:
         case 108:
         case 109:
         case 111:
            tdsWriter.writeByte(length);
            break;
         // These are fixed-size types, so no length is written.
         // Date, time, datetime2 and datetimeoffset carry no length in their type info either.
         case 40:
         case 41:
         case 42:
         case 43:
         case 48:
         case 50:
         case 52:
         case 56:
         case 61:
         case 62:
         case 127:
            break;
         case 99:
            tdsWriter.writeInt(length);
            break;
         default:
            UtilDebug.check("Unexpected tdsType", false);
      }

   }

   /**
    * True when typeIndex differs from the value recorded by markTypeResolved. lastTypeIndex starts
    * at 0 (bit), so before the first mark any other type counts as changed.
    */
   final boolean isTypeChanged() {
      return this.lastTypeIndex == this.typeIndex ? false : true;
   }

   /**
    * Records the current typeIndex so that later isTypeChanged calls compare against it.
    */
   final void markTypeResolved() {
      this.lastTypeIndex = this.typeIndex;
   }

   /**
    * Requires a BoundedInputStream and narrows its computed length to int.
    */
   private int streamLength(InputStream is) throws SQLException {
      return (int)((BoundedInputStream)is).computeLength();
   }

   /**
    * Requires a LobCharReader and narrows its length from ensureLength to int.
    */
   private int readerLength(Reader is) throws SQLException {
      return (int)((LobCharReader)is).ensureLength();
   }

   /**
    * Returns the plain decimal text of a BigDecimal. Values whose toString has no 'E' (char 69)
    * are returned as they are. The rest are rebuilt from the unscaled digits and the scale, using
    * the shared decimalBuffer.
    */
   final String decimalToString(BigDecimal value) {
      String ret = value.toString();
      int sign;
      int decimalPoint;
      int zeros;
      // only values printed in exponent notation need rewriting
      if (ret.indexOf(69) == -1) {
         return ret;
      } else {
         // A negative scale means a whole number; for example, 1E+3 becomes 1000 with scale 0 and
         // is returned as "1000".
         if (value.scale() < 0) {
            value = value.setScale(0);
         }

         if (value.scale() == 0) {
            return value.unscaledValue().toString();
         } else {
            ret = value.unscaledValue().abs().toString();
            sign = value.signum();
            // decimalPoint is the number of digits left of the point. For example, 1.23E-5 has
            // unscaled digits "123" and scale 7, so decimalPoint is 3 - 7 = -4.
            decimalPoint = ret.length() - value.scale();
            if (decimalPoint == 0) {
               return (sign < 0 ? "-0." : "0.") + ret;
            } else if (decimalPoint > 0) {
               this.decimalBuffer.setLength(0);
               this.decimalBuffer.append(ret);
               this.decimalBuffer.insert(decimalPoint, '.');
               if (sign < 0) {
                  this.decimalBuffer.insert(0, '-');
               }

               return this.decimalBuffer.toString();
            } else {
               this.decimalBuffer.setLength(0);

               // A negative decimalPoint gives "0." followed by that many zeros and then the
               // digits. So 1.23E-5 becomes "0.0000123", and -1.23E-5 becomes "-0.0000123".
               for(this.decimalBuffer.ensureCapacity(3 - decimalPoint + ret.length()), this.decimalBuffer.append(sign < 0 ? "-0." : "0."), zeros = 0; zeros < -decimalPoint; ++zeros) {
                  this.decimalBuffer.append('0');
               }

               this.decimalBuffer.append(ret);
               return this.decimalBuffer.toString();
            }
         }
      }
   }

   /**
    * Returns the current holder when it already has the wanted kind; otherwise the connection
    * creates a new one. A reused holder keeps its old content until a setter overwrites it.
    */
   private BaseData valueOfType(int desiredType) {
      return this.value != null && this.value.getType() == desiredType ? this.value : this.statement.connection.implConnection.createDataValue(desiredType, TypeInfoImpl.INSTANCE);
   }

   public void setDecimalDigits(int scale) {
      this.declaredScale = scale;
   }

   public int getDeclaredScale() {
      return this.declaredScale;
   }

   /**
    * Despite its name, this stores the precision used for type names and output type info.
    */
   public void setLength(int precision) {
      this.precision = precision;
   }

   public int getPrecision() {
      return this.precision;
   }

   public String getTypeName() {
      return this.typeName;
   }

   public String getParamName() {
      return this.paramName;
   }

   public void setTvpMetadata(ColumnEncryptionInfo tvpMetadata) {
      this.tvpMetadata = tvpMetadata;
   }

   public ColumnEncryptionInfo getTvpMetadata() {
      return this.tvpMetadata;
   }

   /**
    * Writes the encryption metadata after an encrypted value: version byte, key-length byte, then
    * database id, key id and key version of the first key entry as ints, that entry's signature
    * bytes, and the normalization version byte. Only entry 0 is written, and nothing at all when
    * tvpMetadata is null.
    */
   private void writeTvpMetadata(SQLServerByteOrderedDataWriter writer) throws DriverException {
      if (this.tvpMetadata != null) {
         writer.writeByte(this.tvpMetadata.getVersion());
         writer.writeByte(this.tvpMetadata.getKeyLength());
         writer.writeInt(this.tvpMetadata.getKeyEntries().getEntries().get(0).getDatabaseId());
         writer.writeInt(this.tvpMetadata.getKeyEntries().getEntries().get(0).getCekId());
         writer.writeInt(this.tvpMetadata.getKeyEntries().getEntries().get(0).getCekVersion());
         writer.writeBytes(this.tvpMetadata.getKeyEntries().getEntries().get(0).getSignature());
         writer.writeByte(this.tvpMetadata.getNormalizationVersion());
      }

   }

   /**
    * Writes an encrypted parameter: name, then status 8 (plus 1 for output), then the varbinary
    * code -91, then the encrypted value body, then the type info of the plain value and its
    * encryption metadata. A null buffer writes a null body and null type info without encrypting.
    */
   public void writeBytesValue(byte[] inbuffer, SQLServerByteOrderedDataWriter writer) throws DriverException, SQLException {
      this.writeParamName(writer);
      byte status = 8;
      if (this.isOutput) {
         status = (byte)(status | 1);
      }

      writer.writeByte(status);
      writer.writeByte(-91);
      if (inbuffer != null) {
         try {
            // actualLength becomes the encrypted length, so the body's size comes from the
            // ciphertext and not from the plain value.
            byte[] encryptBuffer = ColumnCrypto.encrypt(inbuffer, this.tvpMetadata, this.statement);
            this.actualLength = encryptBuffer.length;
            this.writeValueBody(encryptBuffer, writer);
            this.writeTypeInfo(writer, false);
         } catch (SQLException e) {
            // On an encryption or type-info failure, writer.reset() is called before the exception
            // is rethrown.
            writer.reset();
            throw e;
         }
      } else {
         this.writeValueBody((byte[])null, writer);
         this.writeTypeInfo(writer, true);
      }

      this.writeTvpMetadata(writer);
   }

   private void writeParamName(SQLServerByteOrderedDataWriter writer) throws DriverException {
      if (!this.namedParam && !this.namedParams) {
         writer.writeByte(0);
      } else {
         writer.writeByte(this.paramName.length());
         writer.writeString(this.paramName);
      }

   }

   /**
    * Writes the varbinary header and body of an encrypted value. Up to 8000 bytes uses the short
    * form, and up to maxNTextLength uses PLP chunks. Outputs declared as a MAX type, as NVARCHAR
    * or NCHAR with precision above 3900, or as CHAR, VARCHAR, BINARY or VARBINARY with precision
    * above 7900 also switch to PLP.
    */
   private void writeValueBody(byte[] inbuffer, SQLServerByteOrderedDataWriter writer) throws DriverException {
      long dataLength = inbuffer == null ? 0L : (long)inbuffer.length;
      boolean valueEMD = false;
      boolean valuePLP = false;
      if (dataLength <= 8000L) {
         valueEMD = true;
      } else if (dataLength <= (long)this.maxNTextLength) {
         valuePLP = true;
      }

      if (this.declaredType != null) {
         this.declaredType = this.declaredType.toUpperCase();
      }

      if (valueEMD && this.isOutput && this.declaredType != null && (this.declaredType.equals("VARCHAR(MAX)") || this.declaredType.equals("VARBINARY(MAX)") || this.declaredType.equals("NVARCHAR(MAX)") || (this.declaredType.equals("NVARCHAR") || this.declaredType.equals("NCHAR")) && this.precision > 3900 || (this.declaredType.equals("CHAR") || this.declaredType.equals("VARCHAR") || this.declaredType.equals("BINARY") || this.declaredType.equals("VARBINARY")) && this.precision > 7900)) {
         valueEMD = false;
         valuePLP = true;
      }

      // The header is 8000 as a short for the short form, -1 as a short for PLP, and
      // maxImageLength as an int otherwise.
      if (valueEMD) {
         writer.writeShort(8000);
      } else if (valuePLP) {
         writer.writeShort(-1);
      } else {
         writer.writeInt(this.maxImageLength);
      }

      // A null body is a zero 8-byte length plus a 0 terminator for PLP outputs, and a 2-byte -1
      // otherwise.
      if (inbuffer == null) {
         if (valuePLP && this.isOutput) {
            writer.writeLong(dataLength);
            writer.writeInt(0);
         } else {
            writer.writeShort(-1);
         }
      } else {
         // A PLP body is an 8-byte total, one chunk with a 4-byte length, and a 4-byte 0
         // terminator. For example, 10000 bytes give long 10000, int 10000, the bytes, then int 0.
         // An empty buffer sends only the total and the terminator.
         if (valueEMD) {
            writer.writeShort((int)dataLength);
         } else if (valuePLP) {
            writer.writeLong(dataLength);
         } else {
            writer.writeInt((int)dataLength);
         }

         if (dataLength != 0L) {
            if (valuePLP) {
               writer.writeInt((int)dataLength);
            }

            writer.writeBytes(inbuffer);
         }

         if (valuePLP) {
            writer.writeInt(0);
         }
      }

   }

   /**
    * Writes the type info of the plain value that follows an encrypted body, chosen by the
    * jdbcType recorded in resolveTypeName and sometimes by tdsType. Sizes come from valueLength,
    * precision or the maximum lengths, and any other JDBC type raises error 7046.
    */
   private void writeTypeInfo(SQLServerByteOrderedDataWriter writer, boolean isNull) throws SQLException, DriverException {
      switch (this.jdbcType) {
         // Written as the nvarchar code. A null input declares twice valueLength, or 1 when
         // valueLength is 0, so valueLength 10 gives 20. An output declares maxPlpLength for MAX
         // (sent as -1) or precision * 2, so precision 50 gives 100. A non-null value above 8000
         // declares -1; otherwise it declares valueLength as it is.
         case -16:
         case -9:
            writer.writeByte(-25);
            if (isNull) {
               if (this.isOutput) {
                  if (this.declaredLength == '\uffff') {
                     writer.writeShort((short)this.maxPlpLength);
                  } else {
                     writer.writeShort((short)(this.precision * 2));
                  }
               } else {
                  writer.writeShort((short)(this.valueLength != 0 ? this.valueLength * 2 : 1));
               }
            } else if (this.valueLength > 8000) {
               writer.writeShort((short)this.maxPlpLength);
            } else {
               this.writeDefaultLength(writer);
            }

            writer.writeBytes(this.statement.getPendingBytes());
            break;
         case -15:
            // Written as code -17. Sizes follow the same rules as above, except that outputs
            // always use precision * 2 and a non-null value of up to 8000 declares valueLength.
            writer.writeByte(-17);
            if (isNull) {
               if (this.isOutput) {
                  writer.writeShort((short)(this.precision * 2));
               } else {
                  writer.writeShort((short)(0 != this.valueLength ? this.valueLength * 2 : 1));
               }
            } else if (this.valueLength > 8000) {
               writer.writeShort((short)this.maxPlpLength);
            } else {
               writer.writeShort((short)this.valueLength);
            }

            writer.writeBytes(this.statement.getPendingBytes());
            break;
         case -7:
            // Fixed-size types write their code and a size byte: bit 1, tinyint 1, bigint 8.
            writer.writeByte(104);
            writer.writeByte(1);
            break;
         case -6:
            writer.writeByte(38);
            writer.writeByte(1);
            break;
         case -5:
            writer.writeByte(38);
            writer.writeByte(8);
            break;
         case -4:
         case -3:
            // Varbinary: an output declares (short) maxNTextLength, which is -1, for MAX and
            // precision otherwise. An input declares valueLength, or 1 when it is 0.
            writer.writeByte(-91);
            if (this.isOutput) {
               if (this.declaredLength == '\uffff') {
                  writer.writeShort((short)this.maxNTextLength);
               } else {
                  writer.writeShort((short)this.precision);
               }
            } else {
               this.writeDefaultLength(writer);
            }
            break;
         case -2:
            // Written as code -83. A null output declares precision; a null input declares
            // valueLength or 1; a non-null value declares valueLength.
            writer.writeByte(-83);
            if (isNull) {
               if (this.isOutput) {
                  writer.writeShort((short)this.precision);
               } else {
                  this.writeDefaultLength(writer);
               }
            } else {
               writer.writeShort((short)this.valueLength);
            }
            break;
         case -1:
         case 12:
            // With tdsType 36 the size is 16 for a value and valueLength or 1 for a null.
            // Otherwise typeString decides between the nvarchar code (only for NVARCHAR(MAX)) and
            // the varchar code, with sizes as for the other character types.
            if (this.tdsType == 36) {
               writer.writeByte(36);
               if (isNull) {
                  writer.writeByte((byte)(this.valueLength != 0 ? this.valueLength : 1));
               } else {
                  writer.writeByte(16);
               }
            } else {
               if ("NVARCHAR(MAX)".equals(this.typeString.toUpperCase())) {
                  writer.writeByte(-25);
               } else {
                  writer.writeByte(-89);
               }

               if (isNull) {
                  if (this.isOutput) {
                     if (this.declaredLength == '\uffff') {
                        writer.writeShort((short)this.maxPlpLength);
                     } else {
                        writer.writeShort((short)this.precision);
                     }
                  } else {
                     this.writeDefaultLength(writer);
                  }
               } else if (this.valueLength > 8000) {
                  writer.writeShort((short)this.maxPlpLength);
               } else {
                  this.writeDefaultLength(writer);
               }

               writer.writeBytes(this.statement.getPendingBytes());
            }
            break;
         case 1:
            // Written as code -81, with precision for a null output, valueLength or 1 for a null
            // input, and valueLength for a value, followed by the pending bytes.
            writer.writeByte(-81);
            if (isNull) {
               if (this.isOutput) {
                  writer.writeShort((short)this.precision);
               } else {
                  this.writeDefaultLength(writer);
               }
            } else {
               writer.writeShort((short)this.valueLength);
            }

            writer.writeBytes(this.statement.getPendingBytes());
            break;
         case 2:
         case 3:
            // Money forms (tdsType 60 or 122, or 110 set elsewhere) write code 110 with size 8 for
            // 60 and 4 otherwise. Other decimals write 108, the size 17, a precision byte and
            // declaredScale; a null input uses valueLength in place of precision when it is
            // nonzero.
            if (this.tdsType != 60 && this.tdsType != 122 && this.tdsType != 110) {
               writer.writeByte(108);
               writer.writeByte(17);
               if (isNull && !this.isOutput) {
                  writer.writeByte((byte)(this.valueLength != 0 ? this.valueLength : this.precision));
               } else {
                  writer.writeByte((byte)this.precision);
               }

               writer.writeByte((byte)this.declaredScale);
            } else {
               writer.writeByte(110);
               writer.writeByte((byte)(this.tdsType == 60 ? 8 : 4));
            }
            break;
         case 4:
            writer.writeByte(38);
            writer.writeByte(4);
            break;
         case 5:
            writer.writeByte(38);
            writer.writeByte(2);
            break;
         case 7:
            writer.writeByte(109);
            writer.writeByte(4);
            break;
         case 8:
            writer.writeByte(109);
            writer.writeByte(8);
            break;
         case 91:
            // Date has no size. Time carries declaredScale.
            writer.writeByte(40);
            break;
         case 92:
            writer.writeByte(41);
            writer.writeByte(this.declaredScale);
            break;
         case 93:
            // Code 93 follows tdsType: 58 writes datetime with size 4, 111 with size 8, and 42 and
            // 43 with declaredScale. Any other tdsType writes nothing.
            if (this.tdsType == 58) {
               writer.writeByte(111);
               writer.writeByte(4);
            } else if (this.tdsType == 111) {
               writer.writeByte(111);
               writer.writeByte(8);
            } else if (this.tdsType == 42) {
               writer.writeByte(42);
               writer.writeByte(this.declaredScale);
            } else if (this.tdsType == 43) {
               writer.writeByte(43);
               writer.writeByte(this.declaredScale);
            }
            break;
         case 2004:
            // 2004 writes its code and default length only when tdsType is -83 or -91.
            if (this.tdsType == -83) {
               this.writeTypeByte(writer, (byte)-83);
            } else if (this.tdsType == -91) {
               this.writeTypeByte(writer, (byte)-91);
            }
            break;
         case 2005:
            // 2005 writes its code and default length, then the pending bytes, only when tdsType
            // is the varchar code.
            if (this.tdsType == -89) {
               this.writeTypeByte(writer, (byte)-89);
               writer.writeBytes(this.statement.getPendingBytes());
            }
            break;
         case 2011:
            // 2011 declares twice valueLength, or 1 when it is 0, only when tdsType is the
            // nvarchar code.
            if (this.tdsType == -25) {
               writer.writeByte(-25);
               writer.writeShort((short)(this.valueLength != 0 ? this.valueLength * 2 : 1));
               writer.writeBytes(this.statement.getPendingBytes());
            }
            break;
         default:
            throw this.statement.connection.getExceptions().createException(7046);
      }

   }

   /**
    * A valueLength of 0 is written as 1, so a declared size is never zero.
    */
   private void writeDefaultLength(SQLServerByteOrderedDataWriter writer) throws DriverException {
      writer.writeShort((short)(this.valueLength != 0 ? this.valueLength : 1));
   }

   /**
    * Writes the given code byte (here a wire code despite the parameter's name) and then the
    * default length.
    */
   private void writeTypeByte(SQLServerByteOrderedDataWriter writer, byte jdbcType) throws DriverException {
      writer.writeByte(jdbcType);
      this.writeDefaultLength(writer);
   }

   /**
    * Converts the held value into the raw little-endian bytes that are encrypted, chosen by the
    * holder's kind. Integer kinds widen to 8 bytes, strings use UTF-16LE for nvarchar codes and
    * the platform charset for varchar codes, and date kinds use DateTimeEncoder. It returns null
    * for null bytes, decimals, strings and dates; other kinds without a value leave the buffer
    * null. Kinds not handled raise error 7046.
    */
   public byte[] toTdsBytes() throws SQLException {
      byte[] buffer = null;

      int columnType;
      typeSwitch:
      switch (columnType = this.value.getType()) {
         case -999:
         case 2:
            buffer = this.value.bytesValue();
            if (buffer == null) {
               return null;
            }

            // valueLength records the byte count for writeTypeInfo. Bytes longer than
            // maxTextLength raise error 7075 with the column name.
            this.valueLength = buffer.length;
            if (this.maxTextLength < this.valueLength) {
               String[] args = new String[]{this.tvpMetadata.getColumnName(), String.valueOf(this.maxTextLength)};
               throw this.statement.connection.getExceptions().createException(7075, args);
            }
            break;
         case 1:
            // A byte is masked to 0-255 before widening, so byte -1 becomes FF followed by seven
            // 00 bytes.
            buffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong((long)(this.value.byteValue() & 255)).array();
            break;
         case 3:
            if (this.hasValue()) {
               // Signed kinds are sign-extended: a short -2 becomes FE followed by seven FF bytes.
               buffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong((long)this.value.shortValue()).array();
            }
            break;
         case 4:
            if (this.hasValue()) {
               Integer iValue = new Integer(this.value.getInt());
               buffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong((long)iValue.intValue()).array();
            }
            break;
         case 5:
            if (this.hasValue()) {
               buffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(this.value.longValue()).array();
            }
            break;
         case 6:
            if (this.hasValue()) {
               // Floats take 4 bytes and doubles 8, both little-endian.
               Float fValue = this.value.floatValue();
               buffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(fValue).array();
            }
            break;
         case 7:
            if (this.hasValue()) {
               buffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(this.value.doubleValue()).array();
            }
            break;
         case 8:
            BigDecimal bigDecVal = this.value.bigDecimalValue();
            if (bigDecVal == null) {
               return null;
            }

            // Non-money decimals are rounded HALF_UP to declaredScale. For example, 12.345 at
            // declaredScale 2 becomes 12.35, whose plain text "12.35" has 4 digits, so valueLength
            // is 4; a precision of 3 then raises error 7075.
            if (this.tdsType != 60 && this.tdsType != 122) {
               bigDecVal = bigDecVal.setScale(this.declaredScale, RoundingMode.HALF_UP);
               String parsedString = bigDecVal.abs().toPlainString();
               this.valueLength = parsedString.indexOf(46) > -1 ? parsedString.length() - 1 : parsedString.length();
               // encodeDecimal's first two bytes (scale and length) are dropped, leaving the sign
               // byte and the little-endian magnitude.
               byte[] bArray = encodeDecimal(bigDecVal, bigDecVal.scale());
               buffer = new byte[bArray.length - 2];
               System.arraycopy(bArray, 2, buffer, 0, bArray.length - 2);
               this.scale = bigDecVal.scale();
               if (this.precision < this.valueLength) {
                  String[] args = new String[]{this.tvpMetadata.getColumnName(), String.valueOf(this.precision)};
                  throw this.statement.connection.getExceptions().createException(7075, args);
               }
            } else {
               // money values are sent as the amount times 10000, high half first
               int decimalScale = bigDecVal.precision() - bigDecVal.scale();
               if (decimalScale < 0) {
                  decimalScale = 0;
               }

               // Example: 12.3456 has precision 6 and scale 4, so 2 integer digits and a
               // MathContext of 6 digits. Multiplying by 10000 gives 123456, so the high int 0 and
               // then the low int 123456 are written, each little-endian.
               int precision = decimalScale + 4;
               MathContext mc = new MathContext(precision, RoundingMode.HALF_UP);
               BigDecimal bigDec10000 = new BigDecimal(10000);
               bigDecVal = bigDecVal.multiply(bigDec10000, mc);
               long longMoneyValue = bigDecVal.longValue();
               ByteBuffer bb = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
               bb.putInt((int)(longMoneyValue >> 32)).array();
               bb.putInt((int)longMoneyValue).array();
               buffer = bb.array();
            }
            break;
         case 9:
            if (this.hasValue()) {
               buffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(this.value.booleanValue() ? 1L : 0L).array();
            }
            break;
         case 10:
            String stringValue = this.value.stringValue();
            if (stringValue == null) {
               return null;
            }

            this.valueLength = stringValue.length();
            // Uniqueidentifier text is parsed as a UUID into 16 bytes. Text that does not parse
            // raises error 7076 with the column name.
            if (this.tdsType == 36) {
               try {
                  buffer = this.uuidBytes(UUID.fromString(stringValue));
               } catch (Exception e) {
                  String[] args = new String[]{this.tvpMetadata.getColumnName(), "STRING", "UNIQUE IDENTIFIER"};
                  throw this.statement.connection.getExceptions().createException(7076, args);
               }
            } else {
               // The nvarchar codes and kind -16 use UTF-16LE. Varchar codes 39, 47 and -89 use
               // String.getBytes with the platform's default charset, and any other code leaves
               // the buffer null.
               if (this.tdsType != -25 && this.tdsType != -17 && -16 != columnType) {
                  if (this.tdsType == 39 || this.tdsType == 47 || this.tdsType == -89) {
                     buffer = stringValue.getBytes();
                  }
               } else {
                  try {
                     buffer = CharsetUtil.encode("UTF-16LE", stringValue.toCharArray());
                  } catch (UnsupportedEncodingException e) {
                     throw this.utf16Error();
                  }
               }
            }
            break;
         case 13:
            DateTimeValue dateTimeValue = this.value.dateTimeValue();
            if (dateTimeValue == null) {
               return null;
            }

            // Date and time values are encoded by tdsType. Time uses actualLength bytes at the
            // current scale; datetime2 goes as Always Encrypted normalizes it, 8 bytes at scale 7
            // cut to declaredScale (the reader decodes it at scale 7).
            switch (this.tdsType) {
               // Every date branch leaves the outer switch with break typeSwitch, so control never
               // falls into the stream cases below.
               case 40:
                  buffer = new byte[3];
                  DateTimeEncoder.encodeDate(dateTimeValue, false, buffer);
                  break typeSwitch;
               case 41:
                  // Time uses actualLength bytes at the current scale, so resolveType must already
                  // have derived actualLength from that scale.
                  buffer = new byte[this.actualLength];
                  DateTimeEncoder.encodeTime(dateTimeValue, this.scale, this.actualLength, false, buffer);
                  break typeSwitch;
               case 42:
                  buffer = DateTimeEncoder.toEncryptedDateTime2Bytes(dateTimeValue, this.declaredScale);
                  break typeSwitch;
               case 43:
                  buffer = DateTimeEncoder.toDateTimeOffsetBytes(this.value.getString(-1, this.exceptions), this.scale);
                  break typeSwitch;
               // Code 58 encodes the smalldatetime parts, and 111 the two datetime parts, through
               // partsToBytes.
               case 58:
                  buffer = DateTimeEncoder.partsToBytes(DateTimeEncoder.toSmallDateTimeParts(dateTimeValue, false));
                  break typeSwitch;
               case 111:
                  buffer = DateTimeEncoder.partsToBytes(DateTimeEncoder.toDateTimeParts(dateTimeValue));
                  break typeSwitch;
               // Other codes leave the buffer null, and the method returns null.
               default:
                  break typeSwitch;
            }
         case 14:
            // Stream kinds are read entirely into memory by readStreamBytes.
            return this.readStreamBytes(14, columnType);
         case 15:
            return this.readStreamBytes(15, columnType);
         case 18:
            // Character-stream values are read as one string and encoded as in the string case
            // above.
            String xmlVarchar = this.value.getString(-1, this.exceptions);
            if (xmlVarchar == null) {
               return null;
            }

            if (this.tdsType != -25 && this.tdsType != -17 && -16 != columnType) {
               if (this.tdsType == 39 || this.tdsType == 47 || this.tdsType == -89) {
                  buffer = xmlVarchar.getBytes();
               }
            } else {
               try {
                  buffer = CharsetUtil.encode("UTF-16LE", xmlVarchar.toCharArray());
               } catch (UnsupportedEncodingException e) {
                  throw this.utf16Error();
               }
            }
            break;
         default:
            throw this.statement.connection.getExceptions().createException(7046);
      }

      return buffer;
   }

   /**
    * Reads a stream value fully. For non-Unicode targets the raw bytes are read into a buffer of
    * exactly the computed length, and valueLength records it. For the nvarchar codes or kind -16
    * the value is read as a string and encoded UTF-16LE.
    */
   private byte[] readStreamBytes(int streamType, int paramType) throws SQLException {
      byte[] buffer = null;
      if (this.tdsType != -25 && this.tdsType != -17 && -16 != paramType) {
         InputStream is = null;
         if (streamType == 14) {
            is = this.value.binaryStream();
         } else if (streamType == 15) {
            is = this.value.asciiStream();
         }

         if (is == null) {
            return null;
         }

         this.valueLength = (int)((BoundedInputStream)is).computeLength();
         DataInputStream inStream = new DataInputStream(is);
         buffer = new byte[this.valueLength];

         try {
            // readFully fails with an EOFException if the stream ends before the computed length,
            // and that is wrapped like any other IOException.
            inStream.readFully(buffer);
         } catch (IOException e) {
            throw this.exceptions.wrapException(e);
         }
      } else {
         try {
            String xmlStream = this.value.getString(-1, this.exceptions);
            if (xmlStream != null) {
               buffer = CharsetUtil.encode("UTF-16LE", xmlStream.toCharArray());
            }
         } catch (UnsupportedEncodingException e) {
            throw this.utf16Error();
         }
      }

      return buffer;
   }

   /**
    * Builds error 7076 naming the column and the UTF-16 conversion. It needs tvpMetadata, as every
    * caller runs only on the encrypted path.
    */
   private SQLException utf16Error() {
      String[] args = new String[]{this.tvpMetadata.getColumnName(), "NVARCHAR/NCHAR/LONGNVARCHAR", "UTF-16"};
      return this.statement.connection.getExceptions().createException(7076, args);
   }

   /**
    * False for both a missing holder and a held SQL NULL, which writeTo and toTdsBytes treat
    * alike.
    */
   private boolean hasValue() {
      return this.value != null && !this.value.isNull();
   }

   /**
    * Layout: scale byte, length byte (magnitude bytes + 1), sign byte (1 for zero or positive, 0
    * for negative), then the magnitude little-endian. For example, -12.34 gives 2, 3, 0, D2, 04. A
    * null gives just the scale and 0, and a negative scale is first set to 0.
    */
   static final byte[] encodeDecimal(BigDecimal decimal, int scale) {
      byte[] bytes;
      if (decimal == null) {
         bytes = new byte[2];
         bytes[0] = (byte)scale;
         bytes[1] = 0;
      } else {
         boolean isNegative = decimal.signum() < 0;
         if (decimal.scale() < 0) {
            decimal = decimal.setScale(0);
         }

         BigInteger integerVal = decimal.unscaledValue();
         if (isNegative) {
            integerVal = integerVal.negate();
         }

         byte[] valBytes = integerVal.toByteArray();
         bytes = new byte[valBytes.length + 3];
         int i = 0;
         bytes[i++] = (byte)decimal.scale();
         bytes[i++] = (byte)(valBytes.length + 1);
         bytes[i++] = (byte)(isNegative ? 0 : 1);

         // magnitude bytes in little-endian order
         for(int idx = valBytes.length - 1; idx >= 0; --idx) {
            bytes[i++] = valBytes[idx];
         }
      }

      return bytes;
   }

   /**
    * Writes the most significant half and then the least significant half big-endian (ByteBuffer's
    * default), so the bytes follow the UUID text's hex order. For example,
    * 00112233-4455-6677-8899-aabbccddeeff gives 00 11 ... ee ff.
    */
   private byte[] uuidBytes(UUID uuid) {
      ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
      bb.putLong(uuid.getMostSignificantBits());
      bb.putLong(uuid.getLeastSignificantBits());
      return bb.array();
   }

   public void setOriginalTdsType(int tdsType) {
      this.originalTdsType = tdsType;
   }

   public void setTvpCached(boolean isCached) {
      this.tvpCached = isCached;
   }

   public void setDescribed(boolean described) {
      this.described = described;
   }

   /**
    * Sets typeName for the varchar and nvarchar families and uniqueidentifier; other codes leave
    * it unchanged. The precision is used only when it is nonzero and declaredLength is neither 0
    * nor 65535. For example, precision 50 with declaredLength 8000 gives "VARCHAR(50)", and
    * precision 0 gives "VARCHAR(MAX)".
    */
   private void setTypeNameFor(int typeCode) {
      switch (typeCode) {
         case -89:
         case -1:
         case 1:
         case 12:
         case 39:
         case 47:
         case 2005:
            if (this.precision != 0 && this.declaredLength != 0 && this.declaredLength != '\uffff') {
               this.typeName = "VARCHAR(" + this.precision + ')';
            } else {
               this.typeName = "VARCHAR(MAX)";
            }
            break;
         case -25:
         case -17:
         case -16:
         case -15:
         case -9:
         case 2011:
            if (this.precision != 0 && this.declaredLength != 0 && this.declaredLength != '\uffff') {
               this.typeName = "NVARCHAR(" + this.precision + ')';
            } else {
               this.typeName = "NVARCHAR(MAX)";
            }
            break;
         case 36:
            this.typeName = "UNIQUEIDENTIFIER";
            // tdsType 36 is set only when encryption metadata exists; otherwise the string wire
            // code chosen earlier stays.
            if (this.getTvpMetadata() != null) {
               this.tdsType = 36;
            }
      }

   }

   /**
    * Runs after resolveType when column encryption is enabled. It records jdbcType for
    * writeTypeInfo and builds the declaration text typeName along the same branches. Some branches
    * also reset tdsType, typeIndex and declaredLength, overriding resolveType, mainly depending on
    * whether tvpMetadata is present.
    */
   private void resolveTypeName(int jdbcType, int targetType, boolean nullable, BaseData baseData, boolean isOutput, int jdbcScale, boolean preferUnicode, int describeMode, int stringOutputType, boolean useJdbcType) throws SQLException {
      this.jdbcType = jdbcType;
      boolean isNull = baseData == null || baseData.isNull();
      switch (jdbcType) {
         case -16:
         case -15:
         case -9:
         case 2011:
            preferUnicode = true;
         case -1:
         case 1:
         case 12:
         case 2005:
         case 2009:
            if (jdbcType == 2009 && this.statement.tdsVersion >= 3 && this.statement.databaseMajorVersion >= 9) {
               this.typeName = "XML";
            } else {
               if (isOutput) {
                  boolean isModified = false;
                  // The same describe-mode override as in resolveType, but here DATE, TIME,
                  // DATETIME2, DATETIME and SMALLDATETIME only name the type, with the scale taken
                  // from declaredScale.
                  if (this.declaredType != null && (describeMode == 1 || describeMode == 2 || describeMode == 5)) {
                     this.declaredType = this.declaredType.toUpperCase();
                     if (this.declaredType.equals("XML")) {
                        this.typeName = "XML";
                        isModified = true;
                     } else if (this.declaredType.equals("DATE")) {
                        this.typeName = "DATE";
                        isModified = true;
                     } else if (this.declaredType.equals("TIME")) {
                        this.typeName = "TIME(" + this.declaredScale + ')';
                        isModified = true;
                     } else if (this.declaredType.equals("DATETIME2")) {
                        this.typeName = "DATETIME2(" + this.declaredScale + ')';
                        isModified = true;
                     } else if (this.declaredType.equals("DATETIME")) {
                        this.typeName = "DATETIME";
                        isModified = true;
                     } else if (this.declaredType.equals("SMALLDATETIME")) {
                        this.typeName = "SMALLDATETIME";
                        isModified = true;
                     } else if (!this.declaredType.equals("VARCHAR") && !this.declaredType.equals("CHAR") && !this.declaredType.equals("VARCHAR(MAX)")) {
                        // With metadata, declared NVARCHAR, NCHAR or NVARCHAR(MAX) outputs become
                        // nvarchar(max) when declaredLength is 65535 and nvarchar(4000) otherwise.
                        if ((this.declaredType.equals("NVARCHAR") || this.declaredType.equals("NCHAR") || this.declaredType.equals("NVARCHAR(MAX)")) && this.getTvpMetadata() != null) {
                           if (this.declaredLength == '\uffff') {
                              this.typeIndex = TYPE_NVARCHAR_MAX_INDEX;
                              this.tdsType = -25;
                              this.typeName = "NVARCHAR(MAX)";
                           } else {
                              this.typeIndex = TYPE_NVARCHAR_4000_INDEX;
                              this.tdsType = -25;
                              targetType = -25;
                              this.typeName = "NVARCHAR(4000)";
                           }

                           isModified = true;
                        } else if (this.declaredType.equals("UNIQUEIDENTIFIER")) {
                           if (this.getTvpMetadata() != null) {
                              this.tdsType = 36;
                           } else {
                              if (stringOutputType == 1) {
                                 this.typeIndex = TYPE_VARCHAR_8000_INDEX;
                                 this.tdsType = -89;
                              } else {
                                 this.typeIndex = TYPE_NVARCHAR_4000_INDEX;
                                 this.tdsType = -25;
                              }

                              this.actualLength = -1;
                              this.declaredLength = 8000;
                           }

                           this.typeName = "UNIQUEIDENTIFIER";
                           isModified = true;
                        }
                     } else {
                        if (this.declaredLength == '\uffff') {
                           this.typeName = "VARCHAR(MAX)";
                        } else {
                           this.typeName = "VARCHAR(8000)";
                        }

                        isModified = true;
                     }
                  }

                  // Outputs left unmodified and without input are named like resolveType's
                  // defaults: stringOutputType 1 gives VARCHAR and any other value NVARCHAR, as
                  // MAX or as 8000 bytes or 4000 characters.
                  if (!isModified && !nullable) {
                     if (this.declaredLength == '\uffff') {
                        if (stringOutputType == 1) {
                           this.typeName = "VARCHAR(MAX)";
                        } else {
                           this.typeName = "NVARCHAR(MAX)";
                        }
                     } else if (stringOutputType == 1) {
                        this.typeName = "VARCHAR(8000)";
                     } else {
                        this.typeName = "NVARCHAR(4000)";
                     }
                  }
               }

               if (nullable && !isNull) {
                  nameSwitch:
                  switch (baseData.getType()) {
                     case 14:
                     case 16:
                     case 17:
                        UtilDebug.check("Unexpected input stream.", false);
                        break;
                     case 15:
                        switch (targetType) {
                           case -89:
                           case -25:
                           case -17:
                           case 39:
                           case 47:
                              this.setTypeNameFor(targetType);
                              break;
                           case 35:
                              this.typeName = "TEXT";
                              break;
                           case 99:
                              this.typeName = "NTEXT";
                              break;
                           default:
                              // These size thresholds read the actualLength that resolveType set
                              // for the same value.
                              if (this.actualLength > 8000) {
                                 if (this.tdsVersion < 3) {
                                    this.typeName = "TEXT";
                                 } else {
                                    this.typeName = "VARCHAR(MAX)";
                                 }
                              } else {
                                 this.typeName = "VARCHAR(8000)";
                              }

                              // Without metadata, the default ASCII-stream path drops the input
                              // codec, so writeTo encodes the stream with statement.charset.
                              if (this.getTvpMetadata() == null && this.encryptor != null) {
                                 this.encryptor = null;
                              }
                        }
                        break;
                     case 18:
                        switch (targetType) {
                           case -89:
                           case -25:
                           case -17:
                           case 39:
                           case 47:
                              this.setTypeNameFor(targetType);
                              break;
                           case 35:
                              this.typeName = "TEXT";
                              break;
                           case 99:
                              this.typeName = "NTEXT";
                              break;
                           default:
                              if (this.actualLength > 4000) {
                                 if (this.tdsVersion < 3) {
                                    this.typeName = "NTEXT";
                                 } else {
                                    this.typeName = "NVARCHAR(MAX)";
                                 }
                              } else {
                                 this.typeName = "NVARCHAR(4000)";
                              }
                        }
                        break;
                     // A Clob is always named with a MAX form (or TEXT/NTEXT when targetType asks
                     // for them), matching resolveType's sizing of Clob values.
                     case 20:
                        switch (targetType) {
                           case -89:
                           case 39:
                           case 47:
                              this.typeName = "VARCHAR(MAX)";
                              break;
                           case -25:
                           case -17:
                              this.typeName = "NVARCHAR(MAX)";
                              break;
                           case 35:
                              this.typeName = "TEXT";
                              break;
                           case 99:
                              this.typeName = "NTEXT";
                              break;
                           default:
                              this.typeName = "NVARCHAR(MAX)";
                        }
                        break;
                     default:
                        switch (targetType) {
                           case -89:
                           case -25:
                           case -17:
                           case 39:
                           case 47:
                              this.setTypeNameFor(targetType);
                              break nameSwitch;
                           case 35:
                              this.typeName = "TEXT";
                              break nameSwitch;
                           // Target 36 keeps the uniqueidentifier code with metadata. Without it
                           // the value goes as an 8000-byte nvarchar or varchar chosen by
                           // preferUnicode.
                           case 36:
                              if (this.getTvpMetadata() != null) {
                                 this.tdsType = 36;
                              } else {
                                 if (preferUnicode) {
                                    this.typeIndex = TYPE_NVARCHAR_4000_INDEX;
                                    this.tdsType = -25;
                                 } else {
                                    this.typeIndex = TYPE_VARCHAR_8000_INDEX;
                                    this.tdsType = -89;
                                 }

                                 this.declaredLength = 8000;
                              }

                              this.typeName = "UNIQUEIDENTIFIER";
                              break nameSwitch;
                           case 40:
                           case 41:
                           case 42:
                           case 43:
                           case 111:
                              try {
                                 if (targetType == 42) {
                                    this.typeName = "DATETIME2(" + this.declaredScale + ')';
                                 } else if (targetType == 41) {
                                    this.typeName = "TIME(" + this.declaredScale + ')';
                                 } else if (targetType == 40) {
                                    this.typeName = "DATE";
                                 } else if (targetType == 43) {
                                    this.typeName = "DATETIMEOFFSET(" + this.declaredScale + ')';
                                 } else {
                                    this.typeName = "DATETIME";
                                 }
                                 break nameSwitch;
                              } catch (Exception e) {
                                 break;
                              }
                           case 99:
                              this.typeName = "NTEXT";
                              break nameSwitch;
                           default:
                              break;
                        }

                        // With metadata, jdbc type 12 is declared as varchar even when
                        // preferUnicode is set, so the encrypted type matches a varchar column.
                        boolean isUnicode = preferUnicode;
                        if (preferUnicode && jdbcType == 12 && this.getTvpMetadata() != null) {
                           isUnicode = false;
                        }

                        if (isUnicode) {
                           if (this.actualLength > 4000) {
                              if (this.tdsVersion < 3) {
                                 this.typeIndex = TYPE_NTEXT_INDEX;
                                 this.declaredLength = this.maxNTextLength;
                                 this.tdsType = 99;
                              } else {
                                 this.typeIndex = TYPE_NVARCHAR_MAX_INDEX;
                                 this.tdsType = -25;
                                 this.declaredLength = '\uffff';
                              }
                           } else {
                              this.typeIndex = TYPE_NVARCHAR_4000_INDEX;
                              this.declaredLength = 8000;
                              this.tdsType = -25;
                           }
                        } else {
                           try {
                              // On the ANSI path, a value already encoded by resolveType (kind 2)
                              // keeps its byte count. Otherwise up to 8000 characters are encoded
                              // again with the codec, so the varchar(8000) versus MAX choice uses
                              // bytes.
                              if (this.actualLength > 0 && this.actualLength <= 8000) {
                                 if (this.value.getType() == 2) {
                                    this.actualLength = this.value.bytesValue().length;
                                 } else {
                                    String stringValue = this.value.getString(8000, this.exceptions);
                                    byte[] bytes;
                                    if (this.encryptor != null) {
                                       bytes = this.encryptor.encode(stringValue);
                                    } else {
                                       bytes = this.statement.charset.encode(stringValue);
                                    }

                                    this.actualLength = bytes.length;
                                    this.value = this.valueOfType(2);
                                    this.value.setBytes(bytes);
                                 }
                              }
                           } catch (DriverException e) {
                              // keeps the string value when it cannot be encoded
                           }

                           if (this.actualLength > 8000) {
                              if (this.tdsVersion < 3) {
                                 this.typeIndex = TYPE_TEXT_INDEX;
                                 this.declaredLength = this.maxTextLength;
                                 this.tdsType = 35;
                              } else {
                                 this.typeIndex = TYPE_VARCHAR_MAX_INDEX;
                                 this.tdsType = -89;
                                 this.declaredLength = '\uffff';
                              }
                           } else {
                              this.typeIndex = TYPE_VARCHAR_8000_INDEX;
                              this.declaredLength = 8000;
                              this.tdsType = -89;
                           }
                        }

                        // The name comes from targetType -15 or else from jdbcType. For example,
                        // jdbc type 12 with precision 0 becomes "VARCHAR(MAX)".
                        this.setTypeNameFor(targetType == -15 ? targetType : jdbcType);
                  }
               } else if (nullable && isNull) {
                  boolean isUnicode = preferUnicode;
                  // For an explicit null, jdbc types 12 and 2005 are declared as varchar even when
                  // preferUnicode is set.
                  if (preferUnicode && (jdbcType == 12 || jdbcType == 2005)) {
                     isUnicode = false;
                  }

                  if (isUnicode) {
                     if (this.declaredLength == '\uffff') {
                        this.typeIndex = TYPE_NVARCHAR_MAX_INDEX;
                        this.tdsType = -25;
                     } else {
                        this.typeIndex = TYPE_NVARCHAR_4000_INDEX;
                        this.tdsType = -25;
                        this.declaredLength = 8000;
                     }
                  } else if (this.declaredLength == '\uffff') {
                     this.typeIndex = TYPE_VARCHAR_MAX_INDEX;
                     this.tdsType = -89;
                  } else {
                     this.typeIndex = TYPE_VARCHAR_8000_INDEX;
                     this.tdsType = -89;
                     this.declaredLength = 8000;
                  }

                  this.setTypeNameFor(targetType == 36 ? targetType : jdbcType);
               }
            }
            break;
         case -7:
         case 16:
            this.typeName = "BIT";
            break;
         case -6:
            this.typeName = "TINYINT";
            break;
         case -5:
            this.typeName = "BIGINT";
            break;
         case -4:
         case -3:
         case -2:
         case 2004:
            boolean isModified = false;
            if (isOutput) {
               if (this.declaredType != null && this.declaredType.toUpperCase().equals("VARBINARY(MAX)") && (describeMode == 1 || describeMode == 2 || describeMode == 5)) {
                  this.typeName = "VARBINARY(MAX)";
               } else {
                  this.typeName = "VARBINARY(8000)";
               }

               // An output with no declaredType is always named VARBINARY(8000).
               if (this.declaredType == null) {
                  this.typeName = "VARBINARY(8000)";
               }
            }

            if (nullable && !isNull) {
               switch (baseData.getType()) {
                  case 14:
                  case 15:
                     if (!isModified) {
                        // The name uses precision when it is set, and declaredLength 65535 turns
                        // it into VARBINARY(MAX). For example, precision 200 gives
                        // "VARBINARY(200)".
                        if (this.precision == 0) {
                           this.typeName = "VARBINARY(8000)";
                        } else {
                           this.typeName = "VARBINARY(" + this.precision + ')';
                        }

                        if (this.declaredLength == '\uffff') {
                           this.typeName = "VARBINARY(MAX)";
                        }
                     }
                     break;
                  case 16:
                  case 17:
                     UtilDebug.check("Unexpected input stream.", false);
                     break;
                  case 18:
                     UtilDebug.check("Unexpected input stream.", false);
                     break;
                  case 19:
                     if (this.precision == 0) {
                        this.typeName = "VARBINARY(8000)";
                     } else {
                        this.typeName = "VARBINARY(" + this.precision + ')';
                     }

                     if (this.declaredLength == '\uffff') {
                        this.typeName = "VARBINARY(MAX)";
                     }
                     break;
                  default:
                     if (this.precision == 0) {
                        this.typeName = "VARBINARY(8000)";
                     } else {
                        this.typeName = "VARBINARY(" + this.precision + ')';
                     }

                     // jdbc type -4 is always named VARBINARY(MAX) for a supplied byte value.
                     if (jdbcType == -4) {
                        this.typeName = "VARBINARY(MAX)";
                     }
               }
            } else if (nullable && isNull) {
               if (this.precision == 0) {
                  this.typeName = "VARBINARY(8000)";
               } else {
                  this.typeName = "VARBINARY(" + this.precision + ')';
               }

               // For a null, targetType -91 or declaredLength 65535 names it VARBINARY(MAX).
               if (targetType == -91 || this.declaredLength == '\uffff') {
                  this.typeName = "VARBINARY(MAX)";
               }
            }
            break;
         case 2:
         case 3:
            // Money targets set tdsType 60 or 122, which toTdsBytes and writeTypeInfo then treat
            // as money instead of decimal.
            if (targetType == 60) {
               this.tdsType = 60;
               this.typeName = "MONEY";
            } else if (targetType == 122) {
               this.tdsType = 122;
               this.typeName = "SMALLMONEY";
            } else {
               // A missing precision defaults to 18, so declaredScale 2 gives "DECIMAL(18,2)".
               if (this.precision == 0) {
                  this.precision = 18;
               }

               this.typeName = "DECIMAL(" + this.precision + "," + this.declaredScale + ')';
            }
            break;
         case 4:
            this.typeName = "INT";
            break;
         case 5:
            this.typeName = "SMALLINT";
            break;
         case 6:
         case 8:
            this.typeName = "FLOAT";
            break;
         case 7:
            this.typeName = "REAL";
            break;
         case 91:
         case 92:
         case 93:
            // At TDS version 3 or below, date codes leave typeName as it was.
            if (this.tdsVersion > 3) {
               if (nullable && !isNull) {
                  switch (targetType) {
                     case 40:
                        this.typeName = "DATE";
                        break;
                     case 41:
                        this.typeName = "TIME(" + this.declaredScale + ')';
                        break;
                     case 42:
                        this.typeName = "DATETIME2(" + this.declaredScale + ')';
                        break;
                     case 43:
                        this.typeName = "DATETIMEOFFSET(" + this.declaredScale + ')';
                        break;
                     // Target 58 names SMALLDATETIME and uses the datetime index with wire code
                     // 58.
                     case 58:
                        this.typeIndex = TYPE_DATETIME_INDEX;
                        this.tdsType = 58;
                        this.typeName = "SMALLDATETIME";
                        break;
                     case 111:
                        this.typeName = "DATETIME";
                        break;
                     default:
                        SQLServerImplConnection conn = (SQLServerImplConnection)this.statement.connection.implConnection;
                        if (conn.dateTimeInputType == 1) {
                           this.typeName = "DATETIME";
                        } else if (conn.dateTimeInputType == 2) {
                           this.typeName = "DATETIMEOFFSET(" + this.declaredScale + ')';
                        } else if (jdbcType == 91) {
                           this.typeName = "DATE";
                        } else if (jdbcType == 92) {
                           this.typeName = "TIME(" + this.declaredScale + ')';
                        } else {
                           this.typeName = "DATETIMEOFFSET(" + this.declaredScale + ')';
                        }
                  }
               } else if (this.declaredType != null) {
                  this.declaredType = this.declaredType.toUpperCase();
                  if (this.declaredType.equals("DATE")) {
                     this.typeName = "DATE";
                  } else if (this.declaredType.equals("TIME")) {
                     this.typeName = "TIME(" + this.declaredScale + ')';
                  } else if (this.declaredType.equals("DATETIME2")) {
                     this.typeName = "DATETIME2(" + this.declaredScale + ')';
                  } else if (!this.declaredType.equals("DATETIME") && !this.declaredType.equals("SMALLDATETIME")) {
                     this.typeName = "DATETIMEOFFSET(" + this.declaredScale + ')';
                  } else if (this.declaredType.equals("SMALLDATETIME")) {
                     this.typeName = "SMALLDATETIME";
                     // SMALLDATETIME keeps code 58 only when tvpCached is set and metadata exists;
                     // otherwise it goes as datetime 111.
                     if (this.tvpCached && this.getTvpMetadata() != null) {
                        this.tdsType = 58;
                     } else {
                        this.tdsType = 111;
                     }
                  } else {
                     this.typeName = "DATETIME";
                     this.tdsType = 111;
                  }
               } else {
                  SQLServerImplConnection conn = (SQLServerImplConnection)this.statement.connection.implConnection;
                  if (conn.dateTimeOutputType == 1) {
                     this.typeName = "DATETIME";
                  } else if (conn.dateTimeOutputType == 2) {
                     this.typeName = "DATETIMEOFFSET(" + this.declaredScale + ')';
                  } else if (jdbcType == 91) {
                     this.typeName = "DATE";
                  } else if (jdbcType == 92) {
                     this.typeName = "TIME(" + this.declaredScale + ')';
                  } else {
                     // jdbc type 93 with no output setting follows targetType. Without metadata
                     // the wire type falls back to datetimeoffset below while the name chosen here
                     // stays.
                     switch (targetType) {
                        case 42:
                           this.typeIndex = TYPE_DATETIME2_INDEX;
                           this.tdsType = 42;
                           this.typeName = "DATETIME2(" + this.declaredScale + ')';
                           break;
                        case 58:
                           this.typeIndex = TYPE_DATETIME_INDEX;
                           if (this.tvpCached && this.getTvpMetadata() != null) {
                              this.tdsType = 58;
                           } else {
                              this.tdsType = 111;
                           }

                           this.typeName = "SMALLDATETIME";
                           break;
                        case 111:
                           this.typeIndex = TYPE_DATETIME_INDEX;
                           this.tdsType = 111;
                           this.typeName = "DATETIME";
                           break;
                        default:
                           this.typeIndex = TYPE_DATETIMEOFFSET_INDEX;
                           this.tdsType = 43;
                           this.typeName = "DATETIMEOFFSET(" + this.declaredScale + ')';
                     }

                     if (this.getTvpMetadata() == null) {
                        this.typeIndex = TYPE_DATETIMEOFFSET_INDEX;
                        this.tdsType = 43;
                     }
                  }
               }
            }
            break;
         default:
            throw this.exceptions.createException(6022);
      }

      // Target 98 overrides any name chosen above with SQL_VARIANT.
      if (targetType == 98) {
         this.typeName = "SQL_VARIANT";
      }

   }

   static {
      // The order of sqlTypeNames matches the TYPE_ index constants: 14 base names, then the four
      // decimal and numeric blocks (29 + 39 + 29 + 39 entries), then eight more, 158 entries in
      // all with the last at index 157. paramMarkers holds "@P1" to "@P20" for positional names.
      sqlTypeNames = new String[]{"bit", "tinyint", "smallint", "int", "bigint", "datetime", "varchar(8000)", "nvarchar(4000)", "text", "ntext", "varbinary(8000)", "image", "real", "float", "decimal(28,0)", "decimal(28,1)", "decimal(28,2)", "decimal(28,3)", "decimal(28,4)", "decimal(28,5)", "decimal(28,6)", "decimal(28,7)", "decimal(28,8)", "decimal(28,9)", "decimal(28,10)", "decimal(28,11)", "decimal(28,12)", "decimal(28,13)", "decimal(28,14)", "decimal(28,15)", "decimal(28,16)", "decimal(28,17)", "decimal(28,18)", "decimal(28,19)", "decimal(28,20)", "decimal(28,21)", "decimal(28,22)", "decimal(28,23)", "decimal(28,24)", "decimal(28,25)", "decimal(28,26)", "decimal(28,27)", "decimal(28,28)", "decimal(38,0)", "decimal(38,1)", "decimal(38,2)", "decimal(38,3)", "decimal(38,4)", "decimal(38,5)", "decimal(38,6)", "decimal(38,7)", "decimal(38,8)", "decimal(38,9)", "decimal(38,10)", "decimal(38,11)", "decimal(38,12)", "decimal(38,13)", "decimal(38,14)", "decimal(38,15)", "decimal(38,16)", "decimal(38,17)", "decimal(38,18)", "decimal(38,19)", "decimal(38,20)", "decimal(38,21)", "decimal(38,22)", "decimal(38,23)", "decimal(38,24)", "decimal(38,25)", "decimal(38,26)", "decimal(38,27)", "decimal(38,28)", "decimal(38,29)", "decimal(38,30)", "decimal(38,31)", "decimal(38,32)", "decimal(38,33)", "decimal(38,34)", "decimal(38,35)", "decimal(38,36)", "decimal(38,37)", "decimal(38,38)", "numeric(28,0)", "numeric(28,1)", "numeric(28,2)", "numeric(28,3)", "numeric(28,4)", "numeric(28,5)", "numeric(28,6)", "numeric(28,7)", "numeric(28,8)", "numeric(28,9)", "numeric(28,10)", "numeric(28,11)", "numeric(28,12)", "numeric(28,13)", "numeric(28,14)", "numeric(28,15)", "numeric(28,16)", "numeric(28,17)", "numeric(28,18)", "numeric(28,19)", "numeric(28,20)", "numeric(28,21)", "numeric(28,22)", "numeric(28,23)", "numeric(28,24)", "numeric(28,25)", "numeric(28,26)", "numeric(28,27)", "numeric(28,28)", "numeric(38,0)", "numeric(38,1)", "numeric(38,2)", "numeric(38,3)", "numeric(38,4)", "numeric(38,5)", "numeric(38,6)", "numeric(38,7)", "numeric(38,8)", "numeric(38,9)", "numeric(38,10)", "numeric(38,11)", "numeric(38,12)", "numeric(38,13)", "numeric(38,14)", "numeric(38,15)", "numeric(38,16)", "numeric(38,17)", "numeric(38,18)", "numeric(38,19)", "numeric(38,20)", "numeric(38,21)", "numeric(38,22)", "numeric(38,23)", "numeric(38,24)", "numeric(38,25)", "numeric(38,26)", "numeric(38,27)", "numeric(38,28)", "numeric(38,29)", "numeric(38,30)", "numeric(38,31)", "numeric(38,32)", "numeric(38,33)", "numeric(38,34)", "numeric(38,35)", "numeric(38,36)", "numeric(38,37)", "numeric(38,38)", "varbinary(max)", "varchar(max)", "nvarchar(max)", "xml", "date", "time", "datetime2", "datetimeoffset"};
      paramMarkers = new String[]{"@P1", "@P2", "@P3", "@P4", "@P5", "@P6", "@P7", "@P8", "@P9", "@P10", "@P11", "@P12", "@P13", "@P14", "@P15", "@P16", "@P17", "@P18", "@P19", "@P20"};
   }
}
