/*
 * Builds and sends remote procedure call requests and reads the parameter values they return, on
 * top of the TdsReader token loop. A caller picks the target with setPendingName or
 * setPendingOrdinal, both of which clear the current parameter list, then adds parameters with
 * addCurrentParam or restoreParams. onStatement writes the request under the session lock, flushes
 * it and resets the per-response counters. dispatchToken routes the parameter token to
 * readParamToken, which matches it to an output parameter by name or position and decodes the
 * value into a ParameterRowSet slot or the parameter's own holder, decrypting when flagged.
 * describeParamEncryption separately runs a describe procedure to attach encryption metadata and
 * keys to declared parameters.
 */
package adobe.jdbc.sqlserver.tds;

import adobe.jdbc.sqlserver.SQLServerByteOrderedDataReader;
import adobe.jdbc.sqlserver.SQLServerByteOrderedDataWriter;
import adobe.jdbc.sqlserver.SQLServerColumn;
import adobe.jdbc.sqlserver.SQLServerImplConnection;
import adobe.jdbc.sqlserver.SQLServerImplStatement;
import adobe.jdbc.sqlserver.encryption.ColumnCrypto;
import adobe.jdbc.sqlserver.encryption.ColumnEncryptionInfo;
import adobe.jdbc.sqlserver.encryption.EncryptedRow;
import adobe.sqlserver.jdbc.base.BaseData;
import adobe.sqlserver.jdbc.base.BaseResultSet;
import adobe.sqlserver.jdbc.base.ParameterRowSet;
import adobe.sqlserver.jdbc.base.ParameterValue;
import adobe.sqlserver.jdbc.base.WarningChain;
import adobe.sqlserver.util.CharsetCodec;
import adobe.sqlserver.util.DriverException;
import adobe.sqlserver.util.ObjectList;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class RpcRequest extends TdsReader {
  private static String footprint = "$Revision$";
  /**
   * Parameter row sets; readParamToken uses only the first element, as the destination for values
   * of declared parameters and for the return value.
   */
  protected ObjectList paramSets;
  protected int maxPrecision;
  protected boolean unicode;
  protected int stringOutputType;
  protected int describeMode;
  /**
   * Parameters written by writeRequest in list order, and searched again when output values come
   * back.
   */
  protected ObjectList currentParams;
  /**
   * Parameters registered through declareParam; reset leaves them in place so restoreParams can
   * copy them back into currentParams.
   */
  public ObjectList declaredParams;
  /**
   * Procedure name for the next call; writeRequest sets it back to null after writing it, so a
   * later call in the same batch falls back to pendingOrdinal.
   */
  public String pendingName;
  public int pendingOrdinal;
  protected int pendingOptions;
  private int[] counters;
  /**
   * Counts parameter tokens in the current response, reset by onStatement; used for positional
   * matching on TDS versions 2 and below.
   */
  private int paramOrdinal;
  protected RpcParameter returnParam;
  /**
   * Receives a decoded return value when the first row set has no slot for it.
   */
  private BaseData pendingValue;
  protected boolean enabled = true;

  public RpcRequest(TdsChannel channel, SQLServerByteOrderedDataReader reader, SQLServerByteOrderedDataWriter writer) {
    super(channel, reader, writer, TdsConstants.PACKET_RPC);
    this.pendingName = null;
    this.pendingOptions = 0;
    this.currentParams = new ObjectList();
    this.declaredParams = new ObjectList();
    this.counters = new int[1];
  }

  public void reset() {
    this.currentParams.clear();
    this.pendingName = null;
    this.pendingOptions = 0;
    this.resultState = 0;
  }

  protected void restoreParams() {
    for (int i = 0; i < this.declaredParams.size(); ++i) {
      this.addCurrentParam((RpcParameter) this.declaredParams.get(i));
    }
  }

  /**
   * Marks the parameter so that its returned value goes to column columnIndex of the first
   * parameter row set rather than into the parameter itself.
   */
  protected void declareParam(RpcParameter param, int columnIndex) {
    param.sendDefault = true;
    param.lastColumnIndex = columnIndex;
    this.declaredParams.add(param);
  }

  public ObjectList getDeclaredParams() {
    return this.declaredParams;
  }

  /**
   * Writes one call into the request packet: a separator when first is false, then the procedure
   * by name or id, the option flags, and each current parameter in order. It does not flush;
   * onStatement flushes after calling it.
   */
  public void writeRequest(boolean first) throws SQLException {
    try {
      this.session.setPacketType(this.packetType);
      if (!first) {
        // separator in front of every further call of a batch
        if (this.session.getTdsVersion() > 2) {
          this.writer.writeByte(-1);
        } else {
          this.writer.writeByte(-128);
        }
      }

      if (this.pendingName != null) {
        this.writer.writeShort(this.pendingName.length());
        this.writer.writeString(this.pendingName);
        this.pendingName = null;
      } else if (this.session.getTdsVersion() == 1) {
        // Version 1 always sends a name, looked up with the 1-based ordinal, e.g. ordinal 1 reads
        // PROC_NAMES[0], so pendingOrdinal must be at least 1 on this path.
        this.pendingName = TdsConstants.PROC_NAMES[this.pendingOrdinal - 1];
        this.writer.writeShort(this.pendingName.length());
        this.writer.writeString(this.pendingName);
        this.pendingName = null;
        this.pendingOrdinal = 0;
      } else {
        // procedure given by its id instead of its name
        this.writer.writeShort(65535);
        // The id follows the 65535 marker written just above; the ordinal is then cleared, so each
        // further call needs its ordinal set again.
        this.writer.writeShort(this.pendingOrdinal);
        this.pendingOrdinal = 0;
      }

      this.writer.writeShort(this.pendingOptions);
      int count = this.currentParams.size();

      for (int i = 0; i < count; ++i) {
        RpcParameter param = (RpcParameter) this.currentParams.get(i);
        // Parameters that carry metadata, including those given encryption info by
        // describeParamEncryption, are turned into bytes first and written through
        // writeBytesValue; the others write themselves.
        if (param.getTvpMetadata() != null) {
          param.writeBytesValue(param.toTdsBytes(), this.writer);
        } else {
          param.writeTo(this.writer);
        }
      }

    } catch (DriverException e) {
      // A value that fails half-written (a stream shorter than declared) takes its message with it.
      try {
        // Drops whatever part of the packet was already buffered; a failure during this reset is
        // ignored so that the original error is the one reported.
        this.writer.reset();
      } catch (DriverException ignored) {
      }
      throw this.session.exceptions.wrapException(e);
    }
  }

  /**
   * Starting a new call by name empties the current parameters, so parameters must be added after
   * this call, not before.
   */
  public void setPendingName(String pendingName, int pendingOptions) {
    this.pendingName = pendingName;
    this.pendingOptions = pendingOptions;
    this.currentParams.clear();
  }

  public void setPendingOrdinal(int pendingOrdinal, int pendingOptions) {
    this.pendingOrdinal = pendingOrdinal;
    this.pendingOptions = pendingOptions;
    this.currentParams.clear();
  }

  public void addCurrentParam(RpcParameter param) {
    this.currentParams.add(param);
  }

  public void clearPendingName() {
    this.pendingName = null;
  }

  /**
   * index is 1-based and counts only output parameters: with [in, out A, in, out B], index 2
   * returns B. found is the running count of outputs seen.
   */
  public RpcParameter getCurrentParam(int index) {
    int found = 0;

    for (int i = 0; i < this.currentParams.size(); ++i) {
      RpcParameter param = (RpcParameter) this.currentParams.get(i);
      if (param.isOutput && ++found == index) {
        return param;
      }
    }

    return null;
  }

  /**
   * Case-insensitive match among output parameters only; an input parameter with the same name is
   * never returned.
   */
  public RpcParameter findCurrentParamByName(String name) {
    int found = 0;

    for (int i = 0; i < this.currentParams.size(); ++i) {
      RpcParameter param = (RpcParameter) this.currentParams.get(i);
      if (param.isOutput && param.paramName != null && param.paramName.equalsIgnoreCase(name)) {
        return param;
      }
    }

    return null;
  }

  /**
   * Same 1-based count over output parameters as getCurrentParam, but over declaredParams.
   */
  public RpcParameter getDeclaredParam(int index) {
    int found = 0;

    for (int i = 0; i < this.declaredParams.size(); ++i) {
      RpcParameter param = (RpcParameter) this.declaredParams.get(i);
      if (param.isOutput && ++found == index) {
        return param;
      }
    }

    return null;
  }

  /**
   * Reads one returned-parameter token: header, optional name, status, user type, flags and type
   * info, then the collation, and finally decodes the value into the matching destination. Every
   * branch has to consume the whole value even when no parameter matches, or the next token would
   * be read from the wrong place in the stream.
   */
  void readParamToken() throws SQLException {
    try {
      short paramIndex = 0;
      short tokenLength = 0;
      // Above version 2 the token carries the parameter's position; older versions carry the token
      // length instead, needed only to skip a token whose name matches nothing.
      if (this.session.getTdsVersion() > 2) {
        paramIndex = this.reader.readShort();
      } else {
        tokenLength = this.reader.readShort();
      }

      RpcParameter param = null;
      // The name length byte counts two-byte characters, so it is doubled to a byte count; a
      // 3-character name gives 6 bytes.
      int nameLength = this.reader.readByte() * 2;
      if (nameLength != 0) {
        param = this.findCurrentParamByName(this.reader.readString(nameLength));
        if (param == null && this.session.getTdsVersion() <= 2) {
          // unknown parameter: skip the rest of the token
          this.reader.skip(tokenLength - nameLength - 1);
          return;
        }
      }

      // The status byte and the user type (four bytes above version 2, two otherwise) are read
      // only to move past them.
      this.reader.readByte();
      if (this.session.getTdsVersion() > 2) {
        this.reader.readInt();
      } else {
        this.reader.readShort();
      }

      // Only bit 0x800 of these flags is used below, to detect an encrypted value.
      short flags = this.reader.readShort();
      byte type = this.reader.readByte();
      int unusedSize = 0;
      int maxLength = 0;
      short scale = 0;
      int length = 0;
      // Each type group reads its own type-info layout into length, maxLength and scale for the
      // value readers; a type not listed raises an error carrying its type name.
      switch (type) {
        case -91:
        case -89:
        case -83:
        case -81:
        case -25:
        case -17:
          // Two-byte maximum length; a value of 65535 here sends the value down the long-value
          // path further below.
          maxLength = this.reader.readUnsignedShort();
          length = maxLength;
          break;
        case -15:
          // optional XML schema information, read and dropped
          if (this.reader.readByte() == 1) {
            String schemaDatabase = "";
            String schemaOwner = "";
            String schemaCollection = "";
            this.reader.readString(this.reader.readByte() * 2);
            this.reader.readString(this.reader.readByte() * 2);
            this.reader.readString(this.reader.readUnsignedShort() * 2);
          }
          break;
        case 36:
        case 38:
        case 104:
        case 109:
        case 111:
          // Only a one-byte length follows for these types.
          length = this.reader.readUnsignedByte();
          break;
        case 40:
        case 48:
        case 50:
        case 52:
        case 56:
        case 61:
        case 62:
        case 127:
          // No type info follows for these types.
          break;
        case 41:
        case 42:
        case 43:
          // Only a scale byte follows.
          scale = this.reader.readUnsignedByte();
          break;
        case 106:
        case 108:
          // Three bytes: the length, then a second byte kept in maxLength, then the scale.
          length = this.reader.readUnsignedByte();
          maxLength = this.reader.readUnsignedByte();
          scale = this.reader.readUnsignedByte();
          break;
        case 98:
          // sql_variant: a 4-byte maximum length; each value carries its own base type and length
          this.reader.readInt();
          break;
        case 110:
          // The scale is fixed at 4 rather than read from the stream; adjustColumnType sets the
          // same value for encrypted columns.
          scale = 4;
          length = this.reader.readUnsignedByte();
          break;
        default: {
          String[] args = {this.typeName(type)};
          throw this.session.exceptions.createException(7005, args);
        }
      }

      CharsetCodec charset = null;
      // From version 2 a five-byte collation follows for four of the types; two of them take their
      // charset from it and the other two read and drop it. Below version 2 those first two types
      // use the session charset instead.
      if (this.session.getTdsVersion() >= 2) {
        byte[] collation = new byte[5];
        switch (type) {
          case -89:
          case -81: {
            this.reader.readBytes(collation, 0, 5);
            charset = this.session.getCharset(this.session.getCodePage(collation));
            break;
          }
          case -25:
          case -17: {
            this.reader.readBytes(collation, 0, 5);
            break;
          }
          default:
            break;
        }
      } else if (type == -81 || type == -89) {
        charset = this.session.charset;
      }

      // Decryption applies only when the flag bit is set and the connection has column encryption
      // enabled.
      boolean encrypted = 2048 == (flags & 0x800) && ((SQLServerImplConnection) this.session.connection.implConnection).isColumnEncryptionEnabled();
      ParameterRowSet rowSet = null;
      if (this.paramSets != null) {
        rowSet = (ParameterRowSet) this.paramSets.get(0);
      }

      // Once a return status has been seen the token is matched to an output parameter; before
      // that it is treated as the return value and handled at the end of this method.
      if (this.hasReturnStatus) {
        ++this.paramOrdinal;
        if (param == null) {
          if (this.session.getTdsVersion() > 2) {
            // The index counts from 0, so only an index below the size names a parameter.
            if (paramIndex < this.currentParams.size()) {
              param = (RpcParameter) this.currentParams.get(paramIndex);
              // A position that names an input parameter is not a match, so the value is read and
              // dropped below.
              if (!param.isOutput) {
                param = null;
              }
            }
          } else {
            // Older versions match by order: the n-th token in the response goes to the n-th
            // output parameter.
            param = this.getCurrentParam(this.paramOrdinal);
          }
        }

        if (param != null) {
          if (encrypted) {
            // Crypto metadata precedes the value in the stream, so it has to be read into the
            // parameter before the value itself.
            this.prepareColumn(param);
          }

          // long values (max types and XML)
          if (maxLength == 65535 && (type == -89 || type == -25 || type == -91) || type == -15) {
            // A declared parameter sends its value to its row-set column; only when that slot is
            // null does the value fall through to the parameter's own holder.
            if (param.sendDefault) {
              ParameterValue value = rowSet.getValue(param.lastColumnIndex, 2);
              if (value != null) {
                this.readLongValue(value, type, charset, maxLength, true, null, false);
                if (encrypted) {
                  this.applyEncryptedValue(param, value, true, true);
                }
                return;
              }
            }

            param.value = this.resolveValueHolder(type, length, maxLength, param.value);
            this.readLongValue(param.value, type, charset, maxLength, false, null, false);
            if (encrypted) {
              this.applyEncryptedValue(param, param.value, false, true);
            }
            return;
          }

          // On database major version 10 or later with TDS version 3 or lower, a value arriving as
          // type -25 is re-typed from the parameter's declared type name, compared
          // case-insensitively; other names keep -25.
          if (param.declaredType != null && this.session.getDatabaseMajorVersion() >= 10 && this.session.getTdsVersion() <= 3 && type == -25) {
            String declaredType = param.declaredType.toLowerCase();
            if (declaredType.equals("date")) {
              type = 40;
            } else if (declaredType.equals("time")) {
              type = 41;
            } else if (declaredType.equals("datetime2")) {
              type = 42;
            } else if (declaredType.equals("datetimeoffset")) {
              type = 43;
            }
          }

          if (param.sendDefault) {
            ParameterValue value = rowSet.getValue(param.lastColumnIndex, 2);
            if (value != null) {
              this.readValue(-1, value, type, charset, maxLength, scale, false, 0, true, null, -1, false);
              if (encrypted) {
                this.applyEncryptedValue(param, value, true, false);
              }
              return;
            }
          }

          param.value = this.resolveValueHolder(type, length, maxLength, param.value);
          this.readValue(-1, param.value, type, charset, maxLength, scale, false, 0, false, null, -1, false);
          if (encrypted) {
            this.applyEncryptedValue(param, param.value, false, false);
          }
          return;
        }

        // No matching parameter: the crypto metadata and the value are still read so the stream
        // stays aligned, and the result is dropped.
        if (encrypted) {
          this.readCryptoMetadata(this.reader, this.session, null);
        }

        if (maxLength == 65535 && (type == -89 || type == -25 || type == -91) || type == -15) {
          this.readLongValue(this.resolveValueHolder(type, length, maxLength, null), type, charset, maxLength, false, null, false);
          return;
        }

        this.readValue(-1, this.resolveValueHolder(type, length, maxLength, null), type, charset, maxLength, scale, false, 0, false, null, -1, false);
        return;
      }

      // Return-value path: decryption needs returnParam; without it any crypto metadata is only
      // consumed.
      boolean encryptedReturn = encrypted && this.returnParam != null;
      if (encryptedReturn) {
        this.prepareColumn(this.returnParam);
      } else if (encrypted) {
        this.readCryptoMetadata(this.reader, this.session, null);
      }

      if (maxLength == 65535 && (type == -89 || type == -25 || type == -91) || type == -15) {
        // The return value goes to column 1 of the first row set when there is a slot there, and
        // into pendingValue otherwise.
        ParameterValue value = rowSet.getValue(1, 2);
        if (value != null) {
          this.readLongValue(value, type, charset, maxLength, true, null, false);
          if (encryptedReturn) {
            this.applyEncryptedValue(this.returnParam, value, true, true);
          }
          return;
        }

        this.pendingValue = this.resolveValueHolder(type, length, maxLength, null);
        this.readLongValue(this.pendingValue, type, charset, maxLength, false, null, false);
        if (encryptedReturn) {
          this.applyEncryptedValue(this.returnParam, this.pendingValue, false, true);
        }
        return;
      }

      ParameterValue value = rowSet.getValue(1, 2);
      if (value == null) {
        this.pendingValue = this.resolveValueHolder(type, length, maxLength, null);
        this.readValue(-1, this.pendingValue, type, charset, maxLength, scale, false, 0, false, null, -1, false);
        if (encryptedReturn) {
          this.applyEncryptedValue(this.returnParam, this.pendingValue, false, false);
        }
        return;
      }

      this.readValue(-1, value, type, charset, maxLength, scale, false, 0, true, null, -1, false);
      if (encryptedReturn) {
        this.applyEncryptedValue(this.returnParam, value, true, false);
      }
    } catch (DriverException e) {
      throw this.session.exceptions.wrapException(e);
    }
  }

  /**
   * Sends the pending call under the session lock and prepares to read the response. A statement
   * already cancelled is not sent: its cancel flags are cleared and an error is thrown, after
   * finishResults runs if a reset is pending and the handle value is null. The response counters
   * are reset only after the lock is released.
   */
  @Override
  public void onStatement(SQLServerImplStatement statement) throws SQLException {
    try {
      Object unusedResult = null;
      synchronized (this.session) {
        if (statement != null && statement.isRequestCancelled()) {
          if (this.pendingReset && this.handleParam.value.isNull()) {
            this.finishResults(this.session.errorHandler);
          }

          statement.setPendingCancel(false);
          statement.setRequestCancelled(false);
          throw this.session.exceptions.createException(6078, "HY008");
        }

        this.beginExecution();
        // With neither a name nor an ordinal pending, nothing new is written and only what the
        // writer already holds is flushed.
        if (this.pendingName != null || this.pendingOrdinal > 0) {
          this.writeRequest(true);
        }

        this.writer.flush();
        ++this.metadataPhase;
        if (statement != null) {
          statement.setPendingCancel(true);
        }
      }

      this.reader.beginResponse();
      this.paramOrdinal = 0;
      this.returnStatus = 0;
      this.hasReturnStatus = false;
    } catch (DriverException e) {
      throw this.session.connection.handleDriverException(this.session.exceptions, e);
    } catch (Error e) {
      this.session.connection.close();
      throw e;
    }
  }

  @Override
  public boolean dispatchToken(byte token, WarningChain warnings) throws SQLException {
    switch (token) {
      // Only token -84 is handled here; every other token goes to TdsReader's own dispatch.
      case -84:
        this.readParamToken();
        return true;
      default:
        return super.dispatchToken(token, warnings);
    }
  }

  /**
   * Sets value from the return status only when one was received; otherwise value is left
   * unchanged.
   */
  public void applyOrdinal(ParameterValue value) throws SQLException {
    if (this.hasReturnStatus) {
      value.setInt(this.returnStatus);
    }
  }

  /**
   * index is 1-based over declared output parameters, as in getDeclaredParam.
   */
  public void bindDeclaredParam(ParameterValue value, int index) throws SQLException {
    value.setValue(this.getDeclaredParam(index).value);
  }

  public void setMaxPrecision(int maxPrecision) {
    this.maxPrecision = maxPrecision;
  }

  /**
   * Joins "name type" pairs with commas, return parameter first; e.g. a return parameter r of type
   * int and a parameter a of type bit give "r int,a bit". A parameter with no type name stops the
   * build with an error naming it.
   */
  public String buildParamDeclarations() throws SQLException {
    StringBuilder builder = new StringBuilder();
    boolean needsSeparator = false;
    if (this.returnParam != null) {
      String name = this.returnParam.getParamName();
      builder.append(name);
      builder.append(' ');
      String typeName = this.returnParam.getTypeName();
      if (null == typeName) {
        String[] args = {name};
        throw this.session.connection.getExceptions().createException(7079, args);
      }
      builder.append(typeName);
      needsSeparator = true;
    }

    for (int i = 0; i < this.declaredParams.size(); ++i) {
      if (needsSeparator) {
        builder.append(',');
      }

      RpcParameter param = (RpcParameter) this.declaredParams.get(i);
      String name = param.getParamName();
      builder.append(name);
      builder.append(' ');
      String typeName = param.getTypeName();
      if (null == typeName) {
        String[] args = {name};
        throw this.session.connection.getExceptions().createException(7079, args);
      }

      builder.append(typeName);
      needsSeparator = true;
    }

    return builder.toString();
  }

  /**
   * Fixes up a column read from crypto metadata the same way readParamToken treats plain values:
   * the six types with a two-byte length use length as maxLength, type 110 gets scale 4, and the
   * same version-dependent re-typing from the declared type name is applied.
   */
  private void adjustColumnType(String declaredType, ColumnEncryptionInfo info) {
    SQLServerColumn column = info.getColumn();
    byte type = (byte) column.getTdsType();
    switch (type) {
      case -91:
      case -89:
      case -83:
      case -81:
      case -25:
      case -17:
        column.maxLength = column.length;
        break;
      case 110:
        column.scale = 4;
        break;
      default:
        break;
    }

    if (declaredType != null && this.session.getDatabaseMajorVersion() >= 10 && this.session.getTdsVersion() <= 3 && type == -25) {
      String upperType = declaredType.toUpperCase();
      if (upperType.equals("DATE")) {
        column.tdsType = 40;
      } else if (upperType.equals("TIME")) {
        column.tdsType = 41;
      } else if (upperType.equals("DATETIME2")) {
        column.tdsType = 42;
      } else if (upperType.equals("DATETIMEOFFSET")) {
        column.tdsType = 43;
      }
    }
  }

  /**
   * Expects the parameter to already carry metadata; its key entries are kept, the new metadata is
   * read from the response, and the result is stored on the parameter with those keys carried
   * over.
   */
  private void prepareColumn(RpcParameter param) throws SQLException, DriverException {
    EncryptedRow keyEntries = param.getTvpMetadata().getKeyEntries();
    ColumnEncryptionInfo info = this.readCryptoMetadata(this.reader, this.session, null);
    this.adjustColumnType(param.declaredType, info);
    info.setKeyEntries(keyEntries);
    param.setTvpMetadata(info);
  }

  /**
   * Passes the raw bytes just read for an encrypted value through encryptValue with the
   * parameter's crypto metadata, then decodes the result as the column's own type into a fresh
   * holder. That holder replaces the row-set slot's value when isParameterValue is true, or
   * param.value otherwise; null data gives null bytes.
   */
  private void applyEncryptedValue(RpcParameter param, Object target, boolean isParameterValue, boolean isLong) throws SQLException {
    param.getTvpMetadata().setColumnName(param.getParamName());
    SQLServerColumn column = param.getTvpMetadata().getColumn();
    Object unusedTarget = null;
    BaseData encryptedData;
    if (isParameterValue) {
      encryptedData = ((ParameterValue) target).getData();
    } else {
      encryptedData = (BaseData) target;
    }

    byte[] encryptedBytes = encryptedData == null ? null : this.encryptValue(encryptedData, param.getTvpMetadata());
    BaseData holder = this.resolveValueHolder((byte) column.getTdsType(), column.length, column.getMaxLength(), null);
    if (isParameterValue) {
      ((ParameterValue) target).setValue(holder);
    } else {
      param.value = holder;
      target = holder;
    }

    if (isLong) {
      this.readLongValue(target, (byte) column.getTdsType(), column.charset, column.getMaxLength(), isParameterValue, encryptedBytes, true);
      return;
    }

    this.readValue(-1, target, (byte) column.getTdsType(), column.charset, column.getMaxLength(), column.getScale(), true, -1, isParameterValue, encryptedBytes, column.length, true);
  }

  public RpcParameter getReturnParam() {
    return this.returnParam;
  }

  /**
   * Calls the describe procedure with the SQL and the declarations from buildParamDeclarations.
   * The first result fills a map of key entries by ordinal; the second gives, per parameter, a key
   * ordinal and encryption type, and for a nonzero type the parameter gets new
   * ColumnEncryptionInfo and its key is fetched through ColumnCrypto. Every parameter found in the
   * second result is marked cached. Any SQLException is rethrown as a driver error carrying its
   * message, and the statement is closed in every case.
   */
  protected void describeParamEncryption(String sql) throws SQLException {
    BaseResultSet resultSet = null;
    CallableStatement statement = null;

    try {
      // Nothing to describe without a declared or return parameter.
      if (this.declaredParams.size() == 0 && this.returnParam == null) {
        return;
      }

      // Skips SQL that is itself the describe call this method issues through the same connection.
      if (sql.startsWith("EXEC SP_DESCRIBE_PARAMETER_ENCRYPTION")) {
        return;
      }

      String declarations = this.buildParamDeclarations();
      String normalizedSql = this.normalizeSql(sql);
      statement = this.session.connection.prepareCall("EXEC SP_DESCRIBE_PARAMETER_ENCRYPTION ?,?");
      statement.setNString(1, normalizedSql);
      statement.setNString(2, declarations);
      boolean hasResultSet = statement.execute();
      Map keyEntries = new HashMap<>();
      Object unusedEntry = null;

      // first result: the column encryption keys
      try {
        if (hasResultSet) {
          resultSet = (BaseResultSet) statement.getResultSet();
        }

        while (resultSet.next()) {
          int ordinal = resultSet.getInt(1);
          EncryptedRow entry;
          if (!keyEntries.containsKey(ordinal)) {
            entry = new EncryptedRow(ordinal);
            keyEntries.put(entry.getCapacity(), entry);
          } else {
            entry = (EncryptedRow) keyEntries.get(ordinal);
          }

          // Several rows can share one ordinal; each adds another value to the same entry.
          entry.addValue(resultSet.getBytes(6), resultSet.getInt(2), resultSet.getInt(3), resultSet.getInt(4), resultSet.getBytes(5),
              resultSet.getString(8), resultSet.getString(7), resultSet.getString(9));
        }
      } finally {
        if (resultSet != null) {
          resultSet.close();
        }
      }

      // The parameter metadata must come as a second result; its absence raises an error.
      if (!statement.getMoreResults()) {
        throw this.session.connection.getExceptions().createException(7078);
      }

      // second result: the encryption metadata of each parameter
      try {
        resultSet = (BaseResultSet) statement.getResultSet();
        while (resultSet.next()) {
          int keyOrdinal = resultSet.getInt(5);
          EncryptedRow entry = (EncryptedRow) keyEntries.get(keyOrdinal);
          if (entry != null && keyEntries.size() < keyOrdinal) {
            throw new SQLException("Invalid key ordinal" + keyOrdinal);
          }

          String paramName = resultSet.getString(2);
          byte encryptionType = resultSet.getByte(4);
          RpcParameter param = this.findParamByName(paramName);
          // A zero encryption type leaves the parameter's metadata unchanged, but the parameter is
          // still marked cached below.
          if (encryptionType != 0 && param != null) {
            param.setTvpMetadata(new ColumnEncryptionInfo(entry, (short) keyOrdinal, resultSet.getByte(3), null, encryptionType, resultSet.getByte(6)));
            param.getTvpMetadata().setColumnName(param.getParamName());
            ColumnCrypto.getColumnEncryptionKey(param.getTvpMetadata(), this.session);
          }

          if (param != null) {
            param.setTvpCached(true);
          }
        }
      } finally {
        if (resultSet != null) {
          resultSet.close();
        }
      }
    } catch (SQLException e) {
      String[] args = {e.getMessage()};
      throw this.session.connection.getExceptions().createException(7077, args);
    } finally {
      if (statement != null) {
        statement.close();
      }
    }
  }

  /**
   * Case-insensitive lookup that checks the return parameter first, then declared parameters in
   * order, so with duplicate names the first match wins.
   */
  private RpcParameter findParamByName(String name) {
    if (this.returnParam != null && this.returnParam.getParamName().equalsIgnoreCase(name)) {
      return this.returnParam;
    }

    for (Object item : this.declaredParams) {
      String paramName = ((RpcParameter) item).getParamName();
      if (paramName != null && paramName.equalsIgnoreCase(name)) {
        return (RpcParameter) item;
      }
    }

    return null;
  }

  /**
   * Returns the SQL unchanged; being protected, it can be overridden to rewrite the SQL before it
   * goes to the describe procedure.
   */
  protected String normalizeSql(String sql) {
    return sql;
  }
}
