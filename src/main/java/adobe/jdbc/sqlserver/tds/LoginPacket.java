/*
 * Sends the login record for a TDS session, then reads server replies until a login acknowledgment
 * arrives, handling integrated and federated authentication along the way. onStatement calls
 * writeLoginRecord to lay out a fixed header of offset/length pairs, then the variable data, then
 * optional feature-extension blocks. It then reads replies with processResponse. dispatchToken
 * handles one reply token at a time and fills the shared fields extraData, fedAuthSpn,
 * fedAuthAuthority and loginAcked. onStatement reads those fields to decide whether to send
 * another SSPI packet, fetch and send a federated access token, or keep reading. Connection-wide
 * state such as the TDS version, encryption level and federated flags lives on the session and is
 * both read and updated here.
 */
package adobe.jdbc.sqlserver.tds;

import adobe.jdbc.sqlserver.SQLServerByteOrderedDataReader;
import adobe.jdbc.sqlserver.SQLServerByteOrderedDataWriter;
import adobe.jdbc.sqlserver.SQLServerImplConnection;
import adobe.jdbc.sqlserver.SQLServerImplStatement;
import adobe.jdbc.sqlserver.SQLServerMSAL4JUtils;
import adobe.sqlserver.jdbc.base.BaseConnectionProperties;
import adobe.sqlserver.jdbc.base.WarningChain;
import adobe.sqlserver.util.ByteUtil;
import adobe.sqlserver.util.CharsetUtil;
import adobe.sqlserver.util.DriverException;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

public final class LoginPacket extends TdsReader {
   private static String footprint = "$Revision$";
   /**
    * Supplies the password, the replication-user switch, and the service principal id and secret.
    */
   BaseConnectionProperties connectionProperties;
   private String username;
   private String databaseName;
   private String programName;
   private String clientPid;
   private String netAddress;
   /**
    * Workstation name sent as the host name; an empty string makes writeLoginRecord send the
    * session's local address instead.
    */
   private String WSID;
   /**
    * Pending authentication token: set from the session authenticator before the login is written
    * and from SSPI reply tokens, and cleared at the start of every dispatchToken call.
    */
   private byte[] extraData;
   /**
    * Taken from the federated-auth info reply token and passed to the token provider in
    * onStatement; null until such a token is handled.
    */
   private String fedAuthSpn;
   private String fedAuthAuthority;
   private WarningChain transport;
   /**
    * Byte length of the fixed login header: 86 by default, and 94 once writeLoginRecord sees a TDS
    * version above 2, which adds the eight bytes written at the end of the header.
    */
   private int fixedHeaderLength;
   /**
    * Bit values assigned in the static block below and shifted into the option bytes of the login
    * header.
    */
   private static int byteOrderLittleEndian;
   private static int byteOrderBigEndian;
   private static int charsetAscii;
   private static int charsetEbcdic;
   private static int floatIeee;
   private static int floatVax;
   private static int floatDecimal;
   private static int dumpLoad;
   private static int dumpLoadOff;
   private static int useDb;
   private static int odbcMode;
   private static int odbcModeOff;
   private static int langWarning;
   private static int langWarningOff;
   private static int initDbFatal;
   private static int initDbFatalOff;
   private static int ansiDefaults;
   private static int readOnlyIntent;
   private static int readOnlyIntentOff;
   private static int setLangOff;
   private static int oleDbEnabled;
   private static int oleDbDisabled;
   private static int replicationEnabled;
   private static int replicationDisabled;
   private static int integratedSecurity;
   private static int userInstanceFlag;
   private static int userInstanceFlagOff;
   private static int sqlTypeFlag;
   private static int sqlTypeFlagOff;
   private static int sqlTypeNone;
   private static int sqlTypeOn;
   private static int sqlTypeA;
   private static int sqlTypeB;
   private static int typeNoneFlag;
   private static int typeFlagOn;
   private static int extendedFlagsNone;
   private static int extFlagOn;
   private static int extFlag2;
   private static int extFlag3;
   private static int extFlag4;
   private static int extFlag5;
   private static int extFlag6;
   private static int extFlag7;
   private static int extFlag8;
   private static int extFlag9;
   private static int extendedFeatureBit;
   private static int sentinelByte;
   /**
    * Number of bytes in the client network address field; parseNetAddress expects twice as many
    * hex digits.
    */
   private static int addressByteCount;
   /**
    * Set by dispatchToken on the login acknowledgment token; onStatement keeps reading packets
    * until it is true.
    */
   private boolean loginAcked;

   /**
    * workstationId, programName, databaseName and netAddress have their length taken when the
    * record is written, so they must not be null. username may be null only for a federated login,
    * where it is not written.
    */
   public LoginPacket(TdsChannel channel, SQLServerByteOrderedDataReader reader, SQLServerByteOrderedDataWriter writer, WarningChain transport, String username, String databaseName, String programName, String clientPid, String netAddress, String workstationId, BaseConnectionProperties connectionProperties) throws SQLException {
      super(channel, reader, writer, TdsConstants.PACKET_LOGIN7);
      this.fixedHeaderLength = 86;
      this.loginAcked = false;
      this.transport = transport;
      this.username = username;
      this.connectionProperties = connectionProperties;
      this.databaseName = databaseName;
      this.programName = programName;
      this.clientPid = clientPid;
      this.netAddress = netAddress;
      this.WSID = workstationId;
      this.extraData = null;
      this.fedAuthSpn = null;
      this.fedAuthAuthority = null;
   }

   /**
    * The login record is written and flushed before any read. The SSPI loop finishes before the
    * federated token step. The acknowledgment loop runs last and reads nothing more if an earlier
    * reply already set loginAcked.
    */
   @Override
   public void onStatement(SQLServerImplStatement statement) throws SQLException {
      try {
         this.beginExecution();
         this.writeLoginRecord();
         this.writer.flush();
         if (this.session.encryptionLevel == 0) {
            // Without encryption, continue on the plain socket after the login record
            this.reader.setSocket(this.session.socket);
            this.writer.setSocket(this.session.socket);
            this.session.sslSocket = null;
         }

         // First reply: its tokens may set extraData for an SSPI continuation, the federated-auth
         // SPN and authority, or loginAcked.
         this.reader.readPacket();
         this.processResponse(3, this.transport);

         // Each pass hands the server's token to the session authenticator. A non-empty result
         // goes back as an SSPI packet, and its reply may set extraData again; a null result ends
         // the exchange.
         while(this.extraData != null) {
            this.extraData = this.session.unwrapAuthToken(this.extraData);
            if (this.extraData != null && this.extraData.length > 0) {
               this.beginExecution();
               this.session.setPacketType(TdsConstants.PACKET_SSPI);
               this.writer.writeBytes(this.extraData);
               this.writer.flush();
               this.reader.readPacket();
               this.processResponse(3, this.transport);
            }
         }

         // Runs only when federated auth is required and no access token has gone out yet;
         // sslHandshakeDone is set once the token is sent, either inside the login record or by
         // this block.
         if (this.session.fedAuthRequired && !this.session.sslHandshakeDone) {
            SQLServerMSAL4JUtils msalUtils = new SQLServerMSAL4JUtils();
            String accessToken = null;

            try {
               // Service-principal logins use the stored principal id and secret. Otherwise the
               // user name and password go to the token provider, together with the SPN and
               // authority from the reply.
               if (this.session.servicePrincipalAuth) {
                  String principalId = this.connectionProperties.getProperty("activeDirectoryPrincipalID");
                  String principalSecret = this.connectionProperties.getProperty("activeDirectoryPrincipalSecret");
                  accessToken = msalUtils.getSqlFedAuthTokenPrincipal(this.fedAuthSpn, this.fedAuthAuthority, principalId, principalSecret);
               } else {
                  accessToken = msalUtils.generateFedAuthAccessToken(this.fedAuthSpn, this.fedAuthAuthority, this.username, this.connectionProperties.getPasswordChars());
               }
            } catch (Exception e) {
               // Extracts the text of an <s:Text> element when the message carries one. For
               // example, a message containing <s:Text xml:lang="en">Bad password</s:Text> becomes
               // "Bad password". If no closing tag follows, the whole message is kept.
               String message = e.getMessage();
               if (null != message) {
                  int textStart = message.indexOf("<s:Text");
                  if (textStart >= 0) {
                     int messageStart = message.indexOf(">", textStart) + 1;
                     int messageEnd = message.indexOf("</s:Text>", messageStart);
                     if (messageEnd > messageStart) {
                        message = message.substring(messageStart, messageEnd);
                     }
                  }
               }

               // Provider failures report 7034, or 7093 for service-principal logins, both with
               // SQLState 08001 and the extracted message as argument.
               int errorCode = 7034;
               if (this.session.servicePrincipalAuth) {
                  errorCode = 7093;
               }

               String[] args = new String[]{message};
               throw this.session.exceptions.createException(errorCode, args, "08001");
            }

            // A null or empty token fails with 7033 before anything is sent.
            if (accessToken == null || accessToken.length() <= 0) {
               throw this.session.exceptions.createException(7033, "08001");
            }

            this.beginExecution();
            this.session.setPacketType(TdsConstants.PACKET_FEDAUTH_TOKEN);
            // The body is an int holding the token byte length plus 4, then the token byte length,
            // then the UTF-16LE bytes. For example, a 3-character token encodes to 6 bytes, so 10
            // and then 6 are written.
            byte[] tokenBytes = CharsetUtil.encode("UTF-16LE", accessToken.toCharArray());
            this.writer.writeInt(4 + tokenBytes.length);
            this.writer.writeInt(tokenBytes.length);
            this.writer.writeBytes(tokenBytes);
            this.writer.flush();
            this.reader.readPacket();
            this.processResponse(3, this.transport);
            this.session.sslHandshakeDone = true;
         }

         // Reads further packets until dispatchToken reports the acknowledgment; if it already
         // arrived, nothing more is read.
         for(; !this.loginAcked; this.processResponse(3, this.transport)) {
            this.reader.readPacket();
         }

         // charBufferInUse is set only by the column encryption feature ack. If column
         // encryption was requested and no such ack arrived, the login fails with 7044.
         if (this.loginAcked && !this.session.charBufferInUse && !this.session.closeRequested && ((SQLServerImplConnection)this.session.connection.implConnection).columnEncryptionLevel != 0) {
            throw this.session.exceptions.createException(7044, "08001");
         }

      } catch (DriverException e) {
         throw this.session.connection.handleDriverException(this.session.exceptions, e);
      } catch (UnsupportedEncodingException e) {
         throw this.session.exceptions.wrapException(e);
      }
   }

   // Swaps the nibbles of each password byte and XORs the result with 0xA5
   private static byte[] scramblePassword(char[] password) {
      // Each char yields two bytes, low then high, so the result is twice the password length and
      // empty for a null password. For example, 'a' (0x61) becomes 0x16 after the swap and 0xB3
      // after the XOR, and its zero high byte becomes 0xA5.
      int length = password == null ? 0 : password.length;
      byte[] scrambled = new byte[length * 2];

      for(int index = 0; index < length; ++index) {
         byte low = (byte)password[index];
         // The & 15 stops the sign bits of a byte at or above 0x80 from spreading into the low
         // nibble, and the final & 255 drops the bits shifted above bit 7; e.g. 0xF0 gives 0x0F,
         // then 0xAA.
         scrambled[index * 2] = (byte)(((low << 4 | low >> 4 & 15) ^ 165) & 255);
         byte high = (byte)(password[index] >> 8);
         scrambled[index * 2 + 1] = (byte)(((high << 4 | high >> 4 & 15) ^ 165) & 255);
      }

      return scrambled;
   }

   /**
    * Computes the total length first, because it is the first int written. It then writes the
    * fixed header of offset/length pairs, then the variable data in the same order in which
    * dataOffset advanced. Any added field must be counted in totalLength, given a header entry,
    * and written at the matching place. Offsets are byte positions from the record start; text
    * lengths are in characters.
    */
   public void writeLoginRecord() throws SQLException {
      // Versions above 2 add eight header bytes and pass the version on to the writer.
      if (this.session.getTdsVersion() > 2) {
         this.fixedHeaderLength = 94;
         this.writer.setTdsVersion(this.session.getTdsVersion());
      }

      int dataOffset = 0;

      try {
         String hostName;
         if (this.WSID.length() == 0) {
            hostName = this.session.getLocalAddress();
         } else {
            hostName = this.WSID;
         }

         byte[] hostBytes = this.session.ucs2Charset.encode(hostName);
         // A federated login (service principal, access token) may come without a user name.
         byte[] userBytes = this.session.ucs2Charset.encode(this.username == null ? "" : this.username);
         // The password is scrambled, then the array returned by getPasswordChars is overwritten
         // with zeros. passwordLength keeps the character count for the header, while
         // passwordBytes holds twice as many bytes.
         char[] password = this.connectionProperties.getPasswordChars();
         int passwordLength = 0;
         byte[] passwordBytes = scramblePassword(password);
         if (password != null) {
            passwordLength = password.length;

            for(int index = 0; index < password.length; ++index) {
               password[index] = 0;
            }
         }

         byte[] programBytes = this.session.ucs2Charset.encode(this.programName);
         String serverName = this.session.getServerName();
         byte[] serverBytes = this.session.ucs2Charset.encode(serverName);
         byte[] databaseBytes = this.session.ucs2Charset.encode(this.databaseName);
         // With an authenticator, the first token it produces travels inside the login record as
         // extraData and is counted in the lengths below.
         if (this.session.authenticator != null) {
            this.extraData = this.session.unwrapAuthToken((byte[])null);
         }

         boolean fedAuth = this.session.fedAuthRequired;
         boolean useAccessToken = this.session.usesAccessToken();
         byte[] accessTokenBytes = null;
         if (useAccessToken) {
            accessTokenBytes = this.session.getAccessToken().getBytes(StandardCharsets.UTF_16LE);
         }

         boolean columnEncryption = ((SQLServerImplConnection)this.session.connection.implConnection).columnEncryptionLevel != 0;
         boolean hasExtension = columnEncryption || fedAuth;
         // Worked example with no extensions: a 94-byte header, with host, program and server
         // encoding to 6 bytes each, database to 4, user to 4 and password scrambled to 4, gives
         // 124.
         int totalLength = this.fixedHeaderLength + hostBytes.length + programBytes.length + serverBytes.length + databaseBytes.length + (this.extraData == null ? 0 : this.extraData.length);
         if (hasExtension) {
            // These 4 bytes are the int holding extensionOffset, written among the variable data.
            totalLength += 4;
         }

         if (!fedAuth) {
            totalLength += userBytes.length + passwordBytes.length;
         }

         int fedAuthDataLength = 2;
         // Every variable field is already counted here, so extensionOffset is where the feature
         // blocks begin, right after the auth token.
         int extensionOffset = totalLength;
         // Column encryption block: an id byte, a 4-byte length and 1 data byte.
         if (columnEncryption) {
            totalLength += 6;
         }

         // Federated block: the 5 covers the id byte and 4-byte length. Its data is either the
         // options byte plus one more byte (2 in all), or the options byte, a 4-byte length and
         // the token bytes.
         if (fedAuth) {
            if (useAccessToken) {
               fedAuthDataLength = 5 + accessTokenBytes.length;
            }

            totalLength += fedAuthDataLength + 5;
         }

         if (hasExtension) {
            // One more byte for the terminator written after the feature blocks.
            ++totalLength;
         }

         boolean replicationUser = Boolean.valueOf(this.connectionProperties.get("enableReplicationUser"));
         // The whole record is written under the session lock, so other writers on the session
         // cannot interleave bytes.
         synchronized(this.session) {
            this.writer.packetType = TdsConstants.PACKET_LOGIN7;
            this.writer.writeInt(totalLength);
            // A fixed version word chosen by the session's TDS version; versions of 2 or below
            // fall to the last branch.
            if (this.session.getTdsVersion() == 6) {
               this.writer.writeInt(1946157060);
            } else if (this.session.getTdsVersion() == 5) {
               this.writer.writeInt(1930100739);
            } else if (this.session.getTdsVersion() == 4) {
               this.writer.writeInt(1930035203);
            } else if (this.session.getTdsVersion() == 3) {
               this.writer.writeInt(1913192450);
            } else {
               this.writer.writeInt(1895825408);
            }

            // The packet size field is 0 when an SSL socket is in use with bit 0 of
            // encryptionLevel set, or when the default size is requested; otherwise the session's
            // packet size is sent.
            if (this.session.sslSocket != null && (this.session.encryptionLevel & 1) != 0) {
               this.writer.writeInt(0);
            } else if (this.session.useDefaultPacketSize) {
               this.writer.writeInt(0);
            } else {
               this.writer.writeInt(this.session.packetSize);
            }

            this.writer.writeInt(0);

            try {
               // Integer.decode accepts decimal, 0x-prefixed hex or 0-prefixed octal, so "0x1F"
               // writes 31; text that is not a number writes 0.
               this.writer.writeInt(Integer.decode(this.clientPid));
            } catch (NumberFormatException e) {
               this.writer.writeInt(0);
            }

            this.writer.writeInt(0);
            // With the static values this byte is 0xE0: bits 7, 6 and 5 set, the rest zero.
            this.writer.writeByte(initDbFatal << 7 | langWarning << 6 | odbcMode << 5 | dumpLoad << 4 | floatIeee << 2 | charsetAscii << 1 | byteOrderLittleEndian);
            if (this.session.authenticator == null) {
               // With the static values this byte is 0x03, or 0x33 for a replication user; the
               // authenticator branch below also sets bit 7 (0x80).
               this.writer.writeByte(typeNoneFlag << 7 | (replicationUser ? sqlTypeB << 4 : sqlTypeNone << 4) | sqlTypeFlag << 3 | userInstanceFlag << 2 | integratedSecurity << 1 | ansiDefaults);
            } else {
               this.writer.writeByte(typeFlagOn << 7 | (replicationUser ? sqlTypeB << 4 : sqlTypeNone << 4) | sqlTypeFlag << 3 | userInstanceFlag << 2 | integratedSecurity << 1 | ansiDefaults);
            }

            // 0x20 is sent only for read-only intent on TDS version 6 or later; otherwise 0.
            if (((SQLServerImplConnection)this.session.connection.implConnection).readOnlyIntent && this.session.getTdsVersion() >= 6) {
               this.writer.writeByte(extendedFeatureBit | extendedFlagsNone);
            } else {
               this.writer.writeByte(extendedFlagsNone);
            }

            // 0x30 with the static values when feature extensions are used on TDS version 4 or
            // later, else 0.
            if (hasExtension && this.session.getTdsVersion() > 3) {
               this.writer.writeByte(replicationEnabled << 5 | oleDbEnabled << 4 | readOnlyIntent);
            } else {
               this.writer.writeByte(0);
            }

            this.writer.writeInt(0);
            this.writer.writeInt(0);
            // Host data comes first, so its offset equals the fixed header length.
            this.writer.writeShort(this.fixedHeaderLength);
            this.writer.writeShort(hostName.length());
            dataOffset += hostBytes.length;
            // For federated logins, user and password get zero offset and length and their bytes
            // are left out, matching the totalLength calculation.
            if (fedAuth) {
               this.writer.writeShort(0);
               this.writer.writeShort(0);
               this.writer.writeShort(0);
               this.writer.writeShort(0);
            } else {
               this.writer.writeShort(this.fixedHeaderLength + dataOffset);
               this.writer.writeShort(this.username.length());
               dataOffset += userBytes.length;
               this.writer.writeShort(this.fixedHeaderLength + dataOffset);
               this.writer.writeShort(passwordLength);
               dataOffset += passwordBytes.length;
            }

            this.writer.writeShort(this.fixedHeaderLength + dataOffset);
            this.writer.writeShort(this.programName.length());
            dataOffset += programBytes.length;
            this.writer.writeShort(this.fixedHeaderLength + dataOffset);
            this.writer.writeShort(serverName.length());
            dataOffset += serverBytes.length;
            this.writer.writeShort(this.fixedHeaderLength + dataOffset);
            // This slot points at the 4-byte extensionOffset int written after the server name, so
            // its length is 4 when extensions are used and 0 otherwise.
            if (hasExtension) {
               this.writer.writeShort(4);
               dataOffset += 4;
            } else {
               this.writer.writeShort(0);
            }

            // Two empty entries, each with the current offset and length 0.
            this.writer.writeShort(this.fixedHeaderLength + dataOffset);
            this.writer.writeShort(0);
            this.writer.writeShort(this.fixedHeaderLength + dataOffset);
            this.writer.writeShort(0);
            this.writer.writeShort(this.fixedHeaderLength + dataOffset);
            this.writer.writeShort(this.databaseName.length());
            dataOffset += databaseBytes.length;
            // The 6-byte client address sits between the database entry and the auth-token entry.
            this.writer.writeBytes(this.parseNetAddress());
            // Auth-token entry: its length is in bytes, unlike the character lengths of the text
            // fields.
            this.writer.writeShort(this.fixedHeaderLength + dataOffset);
            this.writer.writeShort(this.extraData == null ? 0 : this.extraData.length);
            dataOffset += this.extraData == null ? 0 : this.extraData.length;
            this.writer.writeShort(this.fixedHeaderLength + dataOffset);
            this.writer.writeShort(0);
            // These eight bytes are written only above TDS version 2, matching the 94-byte header.
            if (this.session.getTdsVersion() > 2) {
               this.writer.writeShort(this.fixedHeaderLength + dataOffset);
               this.writer.writeShort(0);
               this.writer.writeInt(0);
            }

            // Variable data follows in the order the offsets were assigned: host, user and
            // password (non-federated only), program, server, extension offset, database, auth
            // token.
            this.writer.writeBytes(hostBytes);
            if (!fedAuth) {
               this.writer.writeBytes(userBytes);
               this.writer.writeBytes(passwordBytes);
            }

            this.writer.writeBytes(programBytes);
            this.writer.writeBytes(serverBytes);
            if (hasExtension) {
               this.writer.writeInt(extensionOffset);
            }

            this.writer.writeBytes(databaseBytes);
            this.writer.writeBytes(this.extraData);
            // Feature extension 4, version 1
            if (columnEncryption) {
               this.writer.writeByte(4);
               this.writer.writeInt(1);
               this.writer.writeByte(1);
            }

            // Feature extension 2 carries the federated authentication options
            if (fedAuth) {
               // The options byte is library << 1 | 1: 3 when an access token is embedded, and 5
               // when the token will be fetched after the server replies.
               this.writer.writeByte(2);
               this.writer.writeInt(fedAuthDataLength);
               byte fedAuthLibrary = 2;
               if (useAccessToken) {
                  fedAuthLibrary = 1;
               }

               this.writer.writeByte(fedAuthLibrary << 1 | 1);
               if (useAccessToken) {
                  this.writer.writeInt(accessTokenBytes.length);
                  this.writer.writeBytes(accessTokenBytes, 0, accessTokenBytes.length);
                  // Marks the token as delivered so onStatement skips the later token exchange.
                  this.session.sslHandshakeDone = true;
               } else {
                  // Without an embedded token, one data byte of 1 follows.
                  this.writer.writeByte(1);
               }
            }

            if (hasExtension) {
               // 0xFF ends the feature list.
               this.writer.writeByte(sentinelByte);
            }

         }
      } catch (DriverException e) {
         throw this.session.exceptions.wrapException(e);
      }
   }

   /**
    * Handles one reply token and returns true for every token it reads. Problems in feature and
    * info tokens are chained onto pendingException instead of thrown, so the rest of the reply is
    * still parsed. Read errors and a negative feature length throw at once.
    */
   @Override
   public boolean dispatchToken(byte tokenType, WarningChain warnings) throws SQLException {
      try {
         // These are cleared on every token, so only values set by the most recently handled token
         // remain when onStatement checks them.
         this.extraData = null;
         this.fedAuthSpn = null;
         this.fedAuthAuthority = null;
         switch(tokenType) {
         // Login acknowledgment: discards a short and a byte, then stores the big-endian TDS
         // version. It skips a name whose byte length is twice its leading count byte, stores the
         // server major and minor version, and skips a short.
         case -83:
            this.loginAcked = true;
            this.reader.readUnsignedShort();
            this.reader.readUnsignedByte();
            this.session.setTdsVersion(this.reader.readIntBigEndian());
            this.reader.skip(this.reader.readUnsignedByte() * 2);
            this.session.setDatabaseMajorVersion(this.reader.readUnsignedByte());
            this.session.setDatabaseMinorVersion(this.reader.readUnsignedByte());
            this.reader.readShort();
            break;
         // Feature acknowledgment: entries made of an id byte, an int length and data, read until
         // id 0xFF.
         case -82:
            this.session.loginInProgress = true;

            byte featureId;
            while((featureId = this.readTokenType()) != -1) {
               int dataLength = this.reader.readInt();
               if (dataLength < 0) {
                  String[] args = new String[]{this.tokenName((byte)-82)};
                  throw this.session.exceptions.createException(7004, args, "08006");
               }

               byte[] data = new byte[dataLength];
               this.reader.readBytes(data, 0, dataLength);
               int unsupported;
               switch(featureId) {
               // Federated feature: an error if federated auth was not requested (7032), or if it
               // carries data (7004).
               case 2:
                  if (!this.session.fedAuthRequired) {
                     this.pendingException = this.session.exceptions.chain(this.pendingException, 1, 7032, "08001");
                  } else if (dataLength != 0) {
                     String[] args = new String[]{this.tokenName((byte)-82)};
                     this.pendingException = this.session.exceptions.chain(this.pendingException, 1, 7004, args, "08006");
                  }
                  break;
               // Column encryption feature: accepted only when the first data byte is exactly 1;
               // any other value, or no data, chains 7043. charBufferInUse is set either way, and
               // that is what the check after the acknowledgment loop in onStatement tests.
               case 4:
                  unsupported = 1;
                  if (dataLength > 0 && data[0] > 0 && data[0] <= 1) {
                     unsupported = 0;
                  }

                  if (unsupported != 0) {
                     this.pendingException = this.session.exceptions.chain(this.pendingException, 1, 7043, "08001");
                  }

                  this.session.charBufferInUse = true;
                  break;
               default:
                  String[] args = new String[]{this.tokenName((byte)-82)};
                  this.pendingException = this.session.exceptions.chain(this.pendingException, 1, 7004, args, "08006");
               }
            }
            break;
         // SSPI token: an unsigned-short length and that many bytes, kept as extraData for the
         // next pass of onStatement's SSPI loop.
         case -19:
            int sspiLength = this.reader.readUnsignedShort();
            this.extraData = new byte[sspiLength];
            this.reader.readBytes(this.extraData, 0, sspiLength);
            break;
         // infoLength also covers the 4-byte option count, so infoDataLength excludes it. Each
         // option entry is 9 bytes: an id, a little-endian int length and a little-endian int
         // offset counted from the start of the count field, hence the - 4.
         case -18:
            int infoLength = this.reader.readInt();
            int optionCount = this.reader.readInt();
            int infoDataLength = infoLength - 4;
            boolean invalid = false;
            if (infoDataLength > 0) {
               byte[] infoData = new byte[infoDataLength];
               this.reader.readBytes(infoData, 0, infoDataLength);
               int minOffset = optionCount * 9;
               // The count is checked in long arithmetic so a huge count cannot overflow; an
               // invalid count skips the loop.
               if (optionCount < 0 || (long)optionCount * 9L > (long)infoDataLength) {
                  invalid = true;
                  optionCount = 0;
               }

               for(int index = 0; index < optionCount; ++index) {
                  int position = index * 9;
                  byte infoId = infoData[position++];
                  int valueLength = infoData[position++] & 255 | (infoData[position++] & 255) << 8 | (infoData[position++] & 255) << 16 | infoData[position++] << 24;
                  int valueOffset = (infoData[position++] & 255 | (infoData[position++] & 255) << 8 | (infoData[position++] & 255) << 16 | infoData[position++] << 24) - 4;
                  // Values must lie after the option table and inside the data. For example, with
                  // 2 options the table takes 18 bytes, so an offset field of 22 maps to index 18,
                  // the first allowed.
                  if (valueOffset < minOffset || valueOffset >= infoDataLength || valueLength < 0 || valueLength > infoDataLength - valueOffset) {
                     invalid = true;
                     break;
                  }

                  byte[] valueBytes = new byte[valueLength];
                  System.arraycopy(infoData, valueOffset, valueBytes, 0, valueLength);
                  String value = new String(valueBytes, "UTF-16LE");
                  // Option 1 holds the authority and option 2 the SPN; a blank value or any other
                  // id marks the token invalid.
                  switch(infoId) {
                  case 1:
                     if (value.trim().length() > 0) {
                        this.fedAuthAuthority = value;
                     } else {
                        invalid = true;
                     }
                     break;
                  case 2:
                     if (value.trim().length() > 0) {
                        this.fedAuthSpn = value;
                     } else {
                        invalid = true;
                     }
                     break;
                  default:
                     invalid = true;
                  }
               }
            } else {
               invalid = true;
            }

            // However many problems were found, one 7004 error naming this token is chained.
            if (invalid) {
               String[] args = new String[]{this.tokenName((byte)-18)};
               this.pendingException = this.session.exceptions.chain(this.pendingException, 1, 7004, args, "08006");
            }
            break;
         // Done token: a status short, a skipped short, and a row count of 8 bytes above TDS
         // version 2 or 4 bytes otherwise; status bit 0x2 chains 7002.
         case -3:
            int status = this.reader.readUnsignedShort();
            this.reader.readUnsignedShort();
            if (this.session.getTdsVersion() > 2) {
               this.reader.readLong();
            } else {
               this.reader.readInt();
            }

            if ((status & 2) != 0) {
               this.pendingException = this.session.exceptions.chain(this.pendingException, 1, 7002, "08001");
            }
            break;
         default:
            super.dispatchToken(tokenType, warnings);
         }

         return true;
      } catch (DriverException e) {
         throw this.session.exceptions.wrapException(e);
      } catch (SQLException e) {
         throw e;
      } catch (Exception e) {
         throw this.session.exceptions.wrapException(e);
      }
   }

   /**
    * Turns a 12-hex-digit string into 6 bytes, so "00A0C9123456" gives 00 A0 C9 12 34 56. Any
    * other length, or a pair that fails to parse, leaves the result to
    * ByteUtil.fillAddress(address, 0).
    */
   private byte[] parseNetAddress() {
      byte[] address = new byte[addressByteCount];
      boolean parsed = false;
      if (this.netAddress.length() == addressByteCount * 2) {
         try {
            for(int index = 0; index < addressByteCount; ++index) {
               int value = Integer.parseInt(this.netAddress.substring(index * 2, index * 2 + 2), 16);
               // A pair such as "-1" parses to a negative value. That ends the loop with the bytes
               // parsed so far and zeros after them, and the address still counts as parsed.
               if (value < 0) {
                  break;
               }

               address[index] = (byte)value;
            }

            parsed = true;
         } catch (Exception e) {
         }
      }

      if (!parsed) {
         ByteUtil.fillAddress(address, 0);
      }

      return address;
   }

   static {
      byteOrderLittleEndian = 0;
      byteOrderBigEndian = 1;
      charsetAscii = 0;
      charsetEbcdic = 1;
      floatIeee = 0;
      floatVax = 1;
      floatDecimal = 2;
      dumpLoad = 0;
      dumpLoadOff = 1;
      useDb = 0;
      odbcMode = 1;
      odbcModeOff = 0;
      langWarning = 1;
      langWarningOff = 0;
      initDbFatal = 1;
      initDbFatalOff = 0;
      ansiDefaults = 1;
      readOnlyIntent = 0;
      readOnlyIntentOff = 1;
      setLangOff = 0;
      oleDbEnabled = 1;
      oleDbDisabled = 0;
      replicationEnabled = 1;
      replicationDisabled = 0;
      integratedSecurity = 1;
      userInstanceFlag = 0;
      userInstanceFlagOff = 1;
      sqlTypeFlag = 0;
      sqlTypeFlagOff = 1;
      sqlTypeNone = 0;
      sqlTypeOn = 1;
      sqlTypeA = 2;
      sqlTypeB = 3;
      typeNoneFlag = 0;
      typeFlagOn = 1;
      extendedFlagsNone = 0;
      extFlagOn = 1;
      extFlag2 = 2;
      extFlag3 = 3;
      extFlag4 = 4;
      extFlag5 = 5;
      extFlag6 = 6;
      extFlag7 = 7;
      extFlag8 = 8;
      extFlag9 = 9;
      extendedFeatureBit = 32;
      sentinelByte = 255;
      addressByteCount = 6;
   }
}
