/*
 * Sends a request of type PACKET_TYPE_13 with no body of its own, then waits for one reply packet.
 * onStatement sets the packet type and flushes while holding the session lock, and reads the reply
 * after releasing it. handleResponse does nothing, so the reply is read but not parsed here.
 */
package adobe.jdbc.sqlserver.tds;

import adobe.jdbc.sqlserver.SQLServerByteOrderedDataReader;
import adobe.jdbc.sqlserver.SQLServerByteOrderedDataWriter;
import adobe.jdbc.sqlserver.SQLServerImplStatement;
import adobe.sqlserver.jdbc.base.WarningChain;
import adobe.sqlserver.util.DriverException;

import java.sql.SQLException;

public final class ResetPacket extends TdsReader {
   private static String footprint = "$Revision$";

   public ResetPacket(TdsChannel channel, SQLServerByteOrderedDataReader reader, SQLServerByteOrderedDataWriter writer) {
      super(channel, reader, writer, TdsConstants.PACKET_TYPE_13);
   }

   @Override
   public void onStatement(SQLServerImplStatement statement) throws SQLException {
      try {
         synchronized(this.session) {
            this.beginExecution();
            this.session.setPacketType(this.packetType);
            this.writer.flush();
         }

         this.reader.readPacket();
      } catch (DriverException e) {
         throw this.session.connection.handleDriverException(this.session.exceptions, e);
      }
   }

   public void handleResponse(WarningChain warnings) throws SQLException {
   }
}
