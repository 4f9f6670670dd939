/*
 * Sends a request of the attention packet type with no payload of its own. onStatement switches
 * the session to this request's packet type and flushes the writer, turning any DriverException
 * into an SQLException through the session's exceptions.
 */
package adobe.jdbc.sqlserver.tds;

import adobe.jdbc.sqlserver.SQLServerByteOrderedDataReader;
import adobe.jdbc.sqlserver.SQLServerByteOrderedDataWriter;
import adobe.jdbc.sqlserver.SQLServerImplStatement;
import adobe.sqlserver.util.DriverException;

import java.sql.SQLException;

public final class AttentionRequest extends TdsReader {
   private static String footprint = "$Revision$";

   public AttentionRequest(TdsChannel tdsChannel, SQLServerByteOrderedDataReader reader, SQLServerByteOrderedDataWriter writer) {
      // The packet type given to the superclass is the one onStatement later applies to the
      // session.
      super(tdsChannel, reader, writer, TdsConstants.PACKET_ATTENTION);
   }

   @Override
   public void onStatement(SQLServerImplStatement statement) throws SQLException {
      try {
         this.session.setPacketType(this.packetType);
         this.writer.flush();
      } catch (DriverException e) {
         throw this.session.exceptions.wrapException(e);
      }
   }
}
