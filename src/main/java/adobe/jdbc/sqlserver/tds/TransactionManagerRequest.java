/*
 * Sends transaction manager requests and reads their replies. Both send methods follow one order:
 * beginExecution, set the session's packet type, write the two-byte value 1, then a two-byte
 * length and any payload. After that, onStatement flushes and reads the first reply packet, and
 * processResponse handles the reply with responseHandler.
 */
package adobe.jdbc.sqlserver.tds;

import adobe.jdbc.sqlserver.SQLServerByteOrderedDataReader;
import adobe.jdbc.sqlserver.SQLServerByteOrderedDataWriter;
import adobe.jdbc.sqlserver.SQLServerImplStatement;
import adobe.sqlserver.jdbc.base.WarningChain;
import adobe.sqlserver.util.DriverException;

import java.sql.SQLException;

public final class TransactionManagerRequest extends TdsReader {
   private static String footprint = "$Revision$";
   WarningChain responseHandler;

   public TransactionManagerRequest(TdsChannel tdsChannel, SQLServerByteOrderedDataReader tdsReader, SQLServerByteOrderedDataWriter tdsWriter) {
      super(tdsChannel, tdsReader, tdsWriter, TdsConstants.PACKET_TRANSACTION_MANAGER);
   }

   /**
    * Returns 0 whenever no exception is thrown, and the payload length goes out as a two-byte
    * value ahead of the raw bytes.
    */
   public int sendPayload(byte[] parameterData) throws SQLException {
      try {
         this.beginExecution();
         this.session.setPacketType(this.packetType);
         this.writer.writeShort(1);
         this.writer.writeShort(parameterData.length);
         this.writer.writeBytes(parameterData);
         this.onStatement((SQLServerImplStatement)null);
         this.processResponse(3, this.responseHandler);
         return 0;
      } catch (DriverException e) {
         throw this.session.exceptions.wrapException(e);
      }
   }

   /**
    * Writes the same frame as sendPayload but with a zero length and no bytes.
    */
   public int sendEmpty() throws SQLException {
      try {
         this.beginExecution();
         this.session.setPacketType(this.packetType);
         this.writer.writeShort(1);
         this.writer.writeShort(0);
         this.onStatement((SQLServerImplStatement)null);
         this.processResponse(3, this.responseHandler);
         return 0;
      } catch (DriverException e) {
         throw this.session.exceptions.wrapException(e);
      }
   }

   @Override
   public void onStatement(SQLServerImplStatement statement) throws SQLException {
      try {
         this.writer.flush();
         this.reader.readPacket();
      } catch (DriverException e) {
         throw this.session.connection.handleDriverException(this.session.exceptions, e);
      } catch (Error e) {
         this.session.connection.close();
         throw e;
      }
   }
}
