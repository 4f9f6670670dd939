/*
 * Sends the pre-login message and reads the server's reply to choose the session's TDS version and
 * record the server's encryption and federated-auth answers. onStatement writes the message with
 * writePreLogin, flushes it, reads one packet and parses it with readPreLoginResponse. The parsed
 * version goes to the session, while the encryption byte and the federated-auth byte stay in
 * sessionState and serverFlags for later use.
 */
package adobe.jdbc.sqlserver.tds;

import adobe.jdbc.sqlserver.SQLServerByteOrderedDataReader;
import adobe.jdbc.sqlserver.SQLServerByteOrderedDataWriter;
import adobe.jdbc.sqlserver.SQLServerImplConnection;
import adobe.jdbc.sqlserver.SQLServerImplStatement;
import adobe.sqlserver.util.DriverException;

import java.sql.SQLException;

public final class PreLoginPacket extends TdsReader {
   private static String footprint = "$Revision$";
   boolean preLoginSent;
   byte encryptionOption;
   String instanceName;
   String clientPid;
   /**
    * Encryption byte from the server's reply, left at 2 when the reply has no encryption option.
    */
   public int sessionState = 2;
   /**
    * Federated-auth byte from the reply, 0 when that option is absent.
    */
   int serverFlags = 0;
   private static final byte VERSION_TOKEN = 0;
   private static final byte ENCRYPTION_TOKEN = 1;
   private static final byte INSTANCE_TOKEN = 2;
   private static final byte THREADID_TOKEN = 3;
   private static final byte MARS_TOKEN = 4;
   private static final byte TRACEID_TOKEN = 5;
   private static final byte FEDAUTH_TOKEN = 6;
   private static final byte TERMINATOR_TOKEN = -1;
   private static final int optionTokenLength = 6;
   /**
    * The first 4 of the 6 version-option bytes; a zero short written after them completes the
    * option.
    */
   private static final byte[] clientVersion = new byte[]{9, 0, 5, 119};
   private static final int versionOptionLength = 1;
   private static final int encryptionOptionLength = 1;
   private static final int threadIdLength = 4;
   private static final int marsOptionLength = 1;
   private static final int optionHeaderLength = 36;

   public PreLoginPacket(TdsChannel channel, SQLServerByteOrderedDataReader reader, SQLServerByteOrderedDataWriter writer, byte encryptionOption, String instanceName) throws SQLException {
      super(channel, reader, writer, TdsConstants.PACKET_PRELOGIN);
      this.encryptionOption = encryptionOption;
      this.preLoginSent = false;
      this.instanceName = instanceName;
      this.clientPid = "0";
   }

   @Override
   public void onStatement(SQLServerImplStatement statement) throws SQLException {
      try {
         this.beginExecution();
         this.writePreLogin();
         this.writer.flush();
         this.reader.readPacket();
         this.readPreLoginResponse();
      } catch (DriverException e) {
         throw this.session.connection.handleDriverException(this.session.exceptions, e);
      }
   }

   /**
    * Writes a header entry per option (id byte, big-endian offset and length), a 0xFF terminator,
    * then each option's data in the same order. Offsets are counted from the start of the message,
    * so the data sizes here must match the lengths declared in the header.
    */
   public void writePreLogin() throws SQLException {
      // The length counts the instance name bytes plus the trailing zero byte written at 797. A
      // null name sends just that zero byte.
      int instanceLength = this.instanceName != null ? this.instanceName.getBytes().length + 1 : 1;
      int optionCount = 4;
      boolean fedAuth = this.session.fedAuthRequired;
      if (fedAuth) {
         optionCount = 5;
      }

      // Option headers of 5 bytes each plus the terminator precede the option data
      int versionOffset = optionCount * 5 + 1;
      int encryptionOffset = versionOffset + 6;
      int instanceOffset = encryptionOffset + 1;
      // Worked example with four options: version at 21, encryption at 27, instance at 28; an
      // instance "SQLEXPRESS" (10 bytes, length 11) puts the thread id at 39 and the federated
      // byte at 43. A fifth option moves every offset 5 later.
      int threadIdOffset = instanceOffset + instanceLength;
      int fedAuthOffset = threadIdOffset + 4;

      try {
         // Written under the session lock so the header and data go out together.
         synchronized(this.session) {
            this.writer.packetType = TdsConstants.PACKET_PRELOGIN;
            int token = 0;
            this.writer.writeByte(token);
            this.writer.writeShortBigEndian(versionOffset);
            this.writer.writeShortBigEndian(6);
            ++token;
            this.writer.writeByte(token);
            this.writer.writeShortBigEndian(encryptionOffset);
            this.writer.writeShortBigEndian(1);
            ++token;
            this.writer.writeByte(token);
            this.writer.writeShortBigEndian(instanceOffset);
            this.writer.writeShortBigEndian(instanceLength);
            ++token;
            this.writer.writeByte(token);
            this.writer.writeShortBigEndian(threadIdOffset);
            this.writer.writeShortBigEndian(4);
            if (fedAuth) {
               this.writer.writeByte(6);
               this.writer.writeShortBigEndian(fedAuthOffset);
               this.writer.writeShortBigEndian(1);
            }

            // Data starts here, in the order the header declared.
            this.writer.writeByte(-1);
            this.writer.writeBytes(clientVersion);
            this.writer.writeShortBigEndian(0);
            this.writer.writeByte(this.encryptionOption);
            if (null != this.instanceName) {
               this.writer.writeBytes(this.instanceName.getBytes());
            }

            // Zero byte ending the instance name; it is also the whole instance data when the name
            // is null.
            this.writer.writeByte(0);

            try {
               // Integer.decode accepts decimal, 0x hex or 0-prefixed octal text; a non-number
               // sends 0.
               this.writer.writeIntBigEndian(Integer.decode(this.clientPid));
            } catch (NumberFormatException e) {
               this.writer.writeIntBigEndian(0);
            }

            if (fedAuth) {
               // One data byte for the federated-auth option.
               this.writer.writeByte(1);
            }

         }
      } catch (DriverException e) {
         throw this.session.exceptions.wrapException(e);
      }
   }

   /**
    * Reads the option header up to 0xFF, keeping only the lengths, then consumes each option's
    * data. It sets the session TDS version, sessionState and serverFlags, and skips or discards
    * the rest.
    */
   public void readPreLoginResponse() throws SQLException {
      short versionSize = 0;
      short encryptionSize = 0;
      short instanceSize = 0;
      short threadIdSize = 0;
      short marsSize = 0;
      short traceIdSize = 0;
      short fedAuthSize = 0;

      try {
         // Only lengths are kept and the offsets are discarded. The data is then read
         // sequentially, which relies on it appearing in the order version, encryption, instance,
         // thread id, MARS, trace, federated auth.
         // Offsets and lengths are big-endian.
         for(byte option = this.reader.readByte(); option != -1; option = this.reader.readByte()) {
            switch(option) {
            case 0:
               // The offset short is read and discarded.
               this.reader.readShort();
               versionSize = this.reader.readShortBigEndian();
               break;
            case 1:
               this.reader.readShort();
               encryptionSize = this.reader.readShortBigEndian();
               break;
            case 2:
               this.reader.readShort();
               instanceSize = this.reader.readShortBigEndian();
               break;
            case 3:
               this.reader.readShort();
               threadIdSize = this.reader.readShortBigEndian();
               break;
            case 4:
               this.reader.readShort();
               marsSize = this.reader.readShortBigEndian();
               break;
            case 5:
               this.reader.readShort();
               traceIdSize = this.reader.readShortBigEndian();
               break;
            case 6:
               this.reader.readShort();
               fedAuthSize = this.reader.readShortBigEndian();
            }
         }

         if (versionSize != 0) {
            // With protocolVersion 72, only a server major version of 9 or later selects a
            // version. Otherwise majors of 11 and above, 10, and 9 each select their own version.
            // Lower majors leave the session version unchanged.
            if (((SQLServerImplConnection)this.session.connection.implConnection).protocolVersion == 72) {
               int majorVersion = this.reader.readByte();
               if (majorVersion >= 9) {
                  this.session.setTdsVersion(1913192450);
               }

               this.reader.skip(versionSize - 1);
            } else {
               byte majorVersion = this.reader.readByte();
               if (majorVersion >= 11) {
                  this.session.setTdsVersion(1946157060);
               } else if (majorVersion == 10) {
                  this.session.setTdsVersion(1930100739);
               } else if (majorVersion == 9) {
                  this.session.setTdsVersion(1913192450);
               }

               this.reader.skip(versionSize - 1);
            }
         }

         if (encryptionSize != 0) {
            // The server's encryption choice, read as 0–255.
            this.sessionState = this.reader.readUnsignedByte();
         }

         if (instanceSize != 0) {
            this.reader.skip(instanceSize);
         }

         if (threadIdSize != 0) {
            this.reader.skip(threadIdSize);
         }

         if (marsSize != 0) {
            // The MARS byte is read only to move past it.
            this.reader.readUnsignedByte();
         }

         if (traceIdSize != 0) {
            this.reader.skip(traceIdSize);
         }

         if (fedAuthSize != 0) {
            // The federated-auth byte is kept as serverFlags.
            this.serverFlags = this.reader.readUnsignedByte();
         }

      } catch (DriverException e) {
         throw this.session.exceptions.wrapException(e);
      }
   }
}
