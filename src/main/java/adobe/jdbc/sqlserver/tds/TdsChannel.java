/*
 * Opens one TDS connection to SQL Server and holds its session state. The constructor works in a
 * fixed order: it resolves a named instance to a port, opens the socket, and runs the prelogin
 * exchange. Depending on the encryption method and the server's answer, it then wraps the socket
 * in TLS, reconnects plain, or retries over TLS. Last it picks an authenticator and builds the
 * writer used for login. Readers are made on demand over sslSocket when it is set and over socket
 * otherwise, and dropTlsLayer clears sslSocket so later traffic goes back to the plain socket.
 * Collation bytes are turned, through sort-ID or LCID tables, into code-page names for the codec
 * provider or into Java charset names.
 */
package adobe.jdbc.sqlserver.tds;

import adobe.jdbc.sqlserver.SQLServerByteOrderedDataReader;
import adobe.jdbc.sqlserver.SQLServerByteOrderedDataWriter;
import adobe.jdbc.sqlserver.SQLServerImplConnection;
import adobe.jdbc.sqlserver.SQLServerImplStatement;
import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.jdbc.base.BaseConnectionProperties;
import adobe.sqlserver.jdbc.base.BaseExceptions;
import adobe.sqlserver.jdbc.base.WarningChain;
import adobe.sqlserver.util.UtilDebug;
import adobe.sqlserver.util.DriverException;
import adobe.sqlserver.util.AuthenticationBase;
import adobe.sqlserver.util.AuthenticatorFactory;
import adobe.sqlserver.util.SocketUtil;
import adobe.sqlserver.util.CharsetCodec;
import adobe.sqlserver.util.Ucs2CharsetCodec;
import adobe.sqlserver.util.CharsetCodecProvider;
import adobe.sqlserver.util.ObjectList;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.sql.SQLException;

import org.ietf.jgss.GSSCredential;

public class TdsChannel {
  private static String footprint =
      "$Revision$";
  public static final int MAX_PACKET_SIZE = 16384;
  public Socket socket;
  /**
   * Non-null only after a TLS handshake has run in the constructor; createReader and the final
   * writer prefer it over socket, and dropTlsLayer sets it back to null.
   */
  public Socket sslSocket = null;
  /**
   * Copied from the prelogin reply's sessionState. Bit 0 decides the last writer argument both at
   * the end of the constructor and in setPacketSize: 0 or 2 give true, 1 or 3 give false.
   */
  public int encryptionLevel = 0;
  /**
   * Set when the authentication method asks for federated authentication; after prelogin it stays
   * true only if the server's flags equal 1, otherwise the constructor throws 7031.
   */
  boolean fedAuthRequired = false;
  /**
   * Set only for ActiveDirectoryServicePrincipal, which also sets fedAuthRequired.
   */
  boolean servicePrincipalAuth = false;
  boolean sslHandshakeDone = false;
  boolean loginInProgress = false;
  boolean closeRequested = false;
  public SQLServerByteOrderedDataWriter writer;
  public boolean packetsEnabled = true;
  BaseExceptions exceptions;
  WarningChain errorHandler;
  byte[] pendingBytes;
  /**
   * Ordinal from 1 to 6 stored by setTdsVersion; stays 0 until the server's version is reported.
   */
  int tdsVersion;
  int databaseMajorVersion;
  public static final int STATE_SEVEN = 7;
  public static final int STATE_EIGHT = 8;
  public static final int STATE_NINE = 9;
  public static final int STATE_TEN = 10;
  public static final int STATE_ELEVEN = 11;
  public static final int STATE_TWELVE = 12;
  int databaseMinorVersion;
  public static final int STATE_FIVE = 5;
  public static final int STATE_SIX = 6;
  public Ucs2CharsetCodec ucs2Charset;
  public CharsetCodec charset;
  public CharsetCodecProvider charsetProvider;
  private String catalog;
  private String username;
  public static final int STATE_ZERO = 0;
  public static final int STATE_ONE = 1;
  public static final int STATE_TWO = 2;
  public static final int STATE_THREE = 3;
  public static final int STATE_FOUR = 4;
  public static final int STATE_FIVE_ALT = 5;
  public static final int STATE_SIX_ALT = 6;
  public SQLServerByteOrderedDataReader reader;
  public TdsReader pendingPacket;
  int readTimeout;
  public int loginTimeout;
  /**
   * When non-empty, replaces any code page derived from a collation in getCodePage and
   * setCharsetByName; both call length() on it, so it must not be null.
   */
  String codePageOverride;
  AuthenticationBase authenticator;
  /**
   * Reusable byte arrays; acquireBuffer takes the most recently released one first.
   */
  ObjectList bufferPool;
  /**
   * 4096 when the constructor receives 0, with useDefaultPacketSize recording that the default was
   * chosen; setPacketSize changes it later.
   */
  public int packetSize;
  public boolean useDefaultPacketSize;
  public BaseConnection connection;
  private SQLServerImplStatement statement = null;
  public boolean inTransaction;
  public long transactionDescriptor;
  public boolean transactionAborted = false;
  /**
   * Single scratch array grown by getByteBuffer and shared by every caller; it never shrinks.
   */
  private byte[] byteBuffer;
  // set by LoginPacket when the server acknowledges the column encryption feature; COLMETADATA
  // then carries the key table
  boolean charBufferInUse = false;
  private char[] charBuffer;
  private String serverName;
  private String activeDirectoryAccessToken;
  private boolean useAccessToken;

  // As the callers pass them, readTimeout carries replyBufferSize (the reader's buffer size) and
  // loginTimeout carries longDataCacheSize (read back as such by TdsReader).
  public TdsChannel(
      String serverName,
      String serverPort,
      String username,
      String authenticationMethod,
      String encryptionMethod,
      int readTimeout,
      int packetSize,
      int loginTimeout,
      String codePageOverride,
      BaseConnectionProperties connectionProperties,
      WarningChain warningChain,
      BaseExceptions serverErrors,
      BaseConnection connection)
      throws SQLException {
    this.connection = connection;
    this.loginTimeout = loginTimeout;
    this.codePageOverride = codePageOverride;
    // The codec provider must exist before the UCS2 codec is fetched further down, because every
    // writer built here takes that codec.
    charsetProvider = new CharsetCodecProvider(10, connection.getCodecContext());
    ucs2Charset = null;
    charset = null;
    exceptions = serverErrors;
    errorHandler = warningChain;
    this.serverName = serverName;
    String port = serverPort;
    this.username = username;
    this.readTimeout = readTimeout;
    inTransaction = false;
    transactionDescriptor = 0L;
    transactionAborted = false;
    // An empty access token counts as absent, so useAccessToken is true only for a non-empty
    // value.
    activeDirectoryAccessToken = connectionProperties.get("accessToken");
    if (activeDirectoryAccessToken != null && !activeDirectoryAccessToken.isEmpty())
      useAccessToken = true;
    else useAccessToken = false;
    // Example: packetSize 0 gives 4096 with useDefaultPacketSize true; packetSize 8192 is kept as
    // given with useDefaultPacketSize false.
    if (packetSize == 0) {
      useDefaultPacketSize = true;
      this.packetSize = 4096;
    } else {
      useDefaultPacketSize = false;
      this.packetSize = packetSize;
    }
    tdsVersion = 0;
    // set when the login is retried over SSL because the server requires encryption
    int sslRetry = 0;
    String host = null;
    String instanceName = null;
    try {
      // A name like host\\instance is split at the first backslash; without one, serverName and
      // serverPort are used as given.
      int separator = this.serverName.indexOf('\\');
      instanceName = null;
      if (separator != -1) {
        host = this.serverName.substring(0, separator);
        // With multi-subnet failover the instance part is dropped with warning 7040, and the given
        // port is kept instead of asking the browser service.
        if (((SQLServerImplConnection) connection.implConnection).multiSubnetFailover)
          errorHandler.addWarning(7040);
        else {
          instanceName = this.serverName.substring(separator + 1);
          String str = resolveInstancePort(host, instanceName);
          port = str;
        }
        // In both branches serverName becomes the bare host, so the sockets and the service
        // principal name built later use it without the instance suffix.
        this.serverName = host;
      }
      // A non-numeric port makes Integer.parseInt throw NumberFormatException; the outer handler
      // reports it as 6001 with the exception text.
      socket =
          SocketUtil.createSocket(
              this.serverName,
              Integer.parseInt(port),
              connectionProperties.getProperties());
      bufferPool = new ObjectList();
      // The UCS2 codec is initialized here, before any writer or reader is built with it.
      ucs2Charset = (Ucs2CharsetCodec) getCharset("UCS2");
      ucs2Charset.initialize();
      // An access token forces federated authentication whatever the method is; the check against
      // the server happens after prelogin.
      if ("ActiveDirectoryPassword".equalsIgnoreCase(authenticationMethod) || useAccessToken)
        fedAuthRequired = true;
      else if ("ActiveDirectoryServicePrincipal".equalsIgnoreCase(authenticationMethod)) {
        fedAuthRequired = true;
        servicePrincipalAuth = true;
      }
      if (encryptionMethod != null
          && (encryptionMethod.equalsIgnoreCase("requestSSL")
              || encryptionMethod.equalsIgnoreCase("SSL")
              || encryptionMethod.equalsIgnoreCase("LoginSSL"))) {
        String upperMethod = encryptionMethod.toUpperCase();
        // Traced: LoginSSL gives sslRequired true and encryptAll false, so prelogin sends 0; SSL
        // gives true and true, sending 1; requestSSL gives false and true, also sending 1.
        boolean sslRequired = upperMethod.equalsIgnoreCase("SSL") || upperMethod.equalsIgnoreCase("LoginSSL");
        boolean encryptAll = true;
        if (upperMethod.startsWith("LOGIN")) encryptAll = false;
        // The raw socket is wrapped so that the prelogin writer and the later TLS layer both go
        // through the same delegating socket.
        DelegatingSocket delegatingSocket = new DelegatingSocket(socket);
        delegatingSocket.getInputStream();
        delegatingSocket.getOutputStream();
        writer =
            new SQLServerByteOrderedDataWriter(delegatingSocket, ucs2Charset, false, false);
        PreLoginPacket preLoginPacket =
            new PreLoginPacket(
                this, createReader(), writer, (byte) (encryptAll ? 1 : 0), instanceName);
        // For SSL and LoginSSL a failed prelogin is reported as 7025. For requestSSL the failure
        // is swallowed, and the checks below read whatever the packet object holds.
        try {
          preLoginPacket.onStatement(null);
        } catch (SQLException e) {
          if (sslRequired) throw exceptions.createException(7025, "08001");
        }
        // The server must report flags equal to 1 when federated authentication was asked for;
        // anything else ends the connection attempt with 7031.
        if (fedAuthRequired) {
          fedAuthRequired = preLoginPacket.serverFlags == 1;
          if (!fedAuthRequired) throw exceptions.createException(7031, "08001");
        }
        encryptionLevel = preLoginPacket.sessionState;
        if (sslRequired && encryptionLevel == 2) throw exceptions.createException(7025, "08001");
        // An answer of 2 with only requestSSL asked: the prelogin socket is closed, a fresh plain
        // socket is opened, and encryption mode 2 is recorded on the connection.
        if (encryptionLevel == 2) {
          socket.close();
          socket =
              SocketUtil.createSocket(
                  this.serverName,
                  Integer.parseInt(port),
                  connectionProperties.getProperties());
          connection.implConnection.setEncryptionMode(2);
        } else {
          // Packet mode is switched on only while createSslSocket runs its handshake over the
          // delegating socket, and is switched off right after it.
          delegatingSocket.setOutputPacketMode(true);
          delegatingSocket.setInputPacketMode(true);
          sslSocket =
              SocketUtil.createSslSocket(
                  this.serverName,
                  Integer.parseInt(port),
                  delegatingSocket,
                  false,
                  null,
                  connectionProperties.getProperties());
          delegatingSocket.setOutputPacketMode(false);
          delegatingSocket.setInputPacketMode(false);
        }
      } else {
        // Any non-empty method other than noEncryption (case-insensitive) is rejected with 7024;
        // null, empty and noEncryption go on unencrypted.
        if (encryptionMethod != null
            && encryptionMethod.length() > 0
            && !encryptionMethod.equalsIgnoreCase("noEncryption"))
          throw exceptions.createException(7024, "08001");
        writer = new SQLServerByteOrderedDataWriter(socket, ucs2Charset, false, false);
        // The unencrypted path sends 2 in the prelogin request.
        PreLoginPacket preLoginPacket =
            new PreLoginPacket(
                this, createReader(), writer, (byte) 2, instanceName);
        // A failed prelogin here is not fatal: the socket is replaced with a fresh plain one,
        // encryption mode 2 is recorded, and the code goes on.
        try {
          preLoginPacket.onStatement(null);
        } catch (SQLException e) {
          socket.close();
          socket = SocketUtil.createSocket(this.serverName, Integer.parseInt(port),
                  connectionProperties.getProperties());
          connection.implConnection.setEncryptionMode(2);
        }
        // Answer 3 while no encryption was asked for: warn with 7026, set sslRetry, then redo
        // prelogin on a new socket sending 1 and run the TLS handshake. An empty encryptionMethod
        // fails this test and never retries.
        if (preLoginPacket.sessionState == 3
            && (encryptionMethod == null || encryptionMethod.equalsIgnoreCase("noEncryption"))) {
          errorHandler.addWarning(7026);
          sslRetry = 1;
          socket.close();
          socket = SocketUtil.createSocket(this.serverName, Integer.parseInt(port),
                  connectionProperties.getProperties());
          DelegatingSocket delegatingSocket = new DelegatingSocket(socket);
          writer =
              new SQLServerByteOrderedDataWriter(delegatingSocket, ucs2Charset, false, false);
          preLoginPacket =
              new PreLoginPacket(this, createReader(), writer, (byte) 1, instanceName);
          // Unlike the first attempt, a failure of this second prelogin is not caught here; it
          // reaches the outer handler, which chains 7026 because sslRetry is set.
          preLoginPacket.onStatement(null);
          encryptionLevel = preLoginPacket.sessionState;
          connection.implConnection.setEncryptionMode(2);
          delegatingSocket.setOutputPacketMode(true);
          delegatingSocket.setInputPacketMode(true);
          sslSocket =
              SocketUtil.createSslSocket(
                  this.serverName,
                  Integer.parseInt(port),
                  delegatingSocket,
                  false,
                  null,
                  connectionProperties.getProperties());
          delegatingSocket.setOutputPacketMode(false);
          delegatingSocket.setInputPacketMode(false);
        }
        // The federated check reads the last prelogin reply, which is the retried one when the TLS
        // retry ran.
        if (fedAuthRequired) {
          fedAuthRequired = preLoginPacket.serverFlags == 1;
          if (!fedAuthRequired) throw exceptions.createException(7031, "08001");
        }
      }
    } catch (Exception exception) {
      // The socket is closed quietly before mapping the error, and any exception from closing it
      // is ignored.
      try {
        if (socket != null) socket.close();
      } catch (Exception closeException) {
      }
      String[] messageArgs;
      // DriverException is wrapped with state 08001. Other non-SQL exceptions become 6001 carrying
      // their toString text, and SQLException is rethrown as is. In every case 7026 is chained
      // when the TLS retry ran.
      if (!(exception instanceof SQLException)) {
        SQLException sqlException;
        if (exception instanceof DriverException) {
          sqlException = exceptions.wrapException(exception, "08001");
          if (sslRetry != 0) sqlException = exceptions.chain(sqlException, 1, 7026, "08001");
          throw sqlException;
        }
        messageArgs = new String[1];
        messageArgs[0] = exception.toString();
        sqlException = exceptions.createException(6001, messageArgs, "08001");
        if (sslRetry != 0) sqlException = exceptions.chain(sqlException, 1, 7026, "08001");
        throw sqlException;
      }
      SQLException sqlException1 = (SQLException) exception;
      if (sslRetry != 0)
        sqlException1 = exceptions.chain(sqlException1, 1, 7026, "08001");
      throw sqlException1;
    }
    try {
      // Example: host db1, port 1433 and servicePrincipalName REALM give MSSQLSvc/db1:1433@REALM.
      // With fullServicePrincipalName set, servicePrincipalName is used alone.
      String str = "MSSQLSvc/" + this.serverName + ":" + port;
      if (((SQLServerImplConnection) connection.implConnection).fullServicePrincipalName)
        str = ((SQLServerImplConnection) connection.implConnection).servicePrincipalName;
      else if (((SQLServerImplConnection) connection.implConnection).servicePrincipalName != null)
        str = str + "@" + ((SQLServerImplConnection) connection.implConnection).servicePrincipalName;
      // DriverException from authenticator creation is wrapped; a SQLException thrown inside
      // createAuthenticator passes through unchanged.
      authenticator = createAuthenticator(authenticationMethod, str, connectionProperties);
    } catch (DriverException exception) {
      throw exceptions.wrapException(exception);
    }
    // Replaces the prelogin writer with the one used for login and later traffic, bound to the TLS
    // socket whenever a handshake ran.
    if (sslSocket == null)
      writer =
          new SQLServerByteOrderedDataWriter(
              socket,
              ucs2Charset,
              connectionProperties.getWriterOption(),
              true);
    else
      writer =
          new SQLServerByteOrderedDataWriter(
              sslSocket,
              ucs2Charset,
              connectionProperties.getWriterOption(),
              (encryptionLevel & 1) == 0);
    // Version, catalog, reader and pendingPacket start empty and are filled in by later calls as
    // server replies arrive.
    databaseMajorVersion = 0;
    databaseMinorVersion = 0;
    catalog = null;
    reader = null;
    pendingPacket = null;
  }

  /**
   * Getter and setter synchronize on the channel, so a statement set on one thread is seen by
   * readers on another.
   */
  public synchronized SQLServerImplStatement getStatement() {
    return statement;
  }

  public synchronized void setStatement(SQLServerImplStatement stmt) {
    statement = stmt;
  }

  // Asks the SQL Server Browser service (UDP 1434) for the TCP port of a named instance.
  private String resolveInstancePort(String serverName, String instanceName) throws SQLException {
    DatagramSocket datagramSocket = null;
    byte[] receiveData = new byte[1024];
    try {
      datagramSocket = new DatagramSocket();
      InetAddress inetAddress = InetAddress.getByName(serverName);
      // The placeholder x is overwritten with byte 4, leaving the instance name bytes in the
      // platform default charset after it.
      byte[] message = ("x" + instanceName).getBytes();
      message[0] = 4;
      // UDP 1434 unless the system property adobe.jdbc.sqlserver.browserPort names another port
      datagramSocket.send(
          new DatagramPacket(message, message.length, inetAddress, Integer.getInteger("adobe.jdbc.sqlserver.browserPort", 1434)));
      // Waits 1000 ms for a reply. A timeout, an unknown host or any send failure becomes 7014
      // carrying host, instance and the exception message.
      datagramSocket.setSoTimeout(1000);
      DatagramPacket datagramPacket = new DatagramPacket(receiveData, receiveData.length);
      datagramSocket.receive(datagramPacket);
      receiveData = datagramPacket.getData();
    } catch (Exception exception) {
      String[] serverNameString = new String[3];
      serverNameString[0] = serverName;
      serverNameString[1] = instanceName;
      serverNameString[2] = exception.getMessage();
      throw exceptions.createException(7014, serverNameString, "08001");
    } finally {
      // The UDP socket is closed on every path, including after the exception is thrown.
      if (datagramSocket != null) datagramSocket.close();
    }
    // Skips the 3 header bytes and decodes the rest of the 1024-byte array, unused trailing bytes
    // included.
    String strData = new String(receiveData, 3, receiveData.length - 3);
    int instanceFoundPort = 0;
    // Traced on ServerName;H;InstanceName;I;IsClustered;No;Version;V;tcp;1433;; the loop skips 8
    // semicolons to land on tcp;, then +4 and the next semicolon give 1433.
    for (int i = 0; i < 8; i++)
      instanceFoundPort = strData.indexOf(';', instanceFoundPort) + 1;
    instanceFoundPort = strData.indexOf("tcp;", instanceFoundPort);
    // A reply with no tcp; entry is reported as 7014 without arguments.
    if (instanceFoundPort == -1) throw exceptions.createException(7014);
    instanceFoundPort += 4;
    int end = strData.indexOf(';', instanceFoundPort);
    strData = strData.substring(instanceFoundPort, end);

    return strData;
  }

  public SQLServerByteOrderedDataReader createReader() {
    Object object = null;
    SQLServerByteOrderedDataReader sqlServerByteOrderedDataReader;
    // Each call builds a new reader over the socket that is live at that moment, so readers made
    // after dropTlsLayer read the plain socket.
    if (sslSocket == null)
      sqlServerByteOrderedDataReader =
          new SQLServerByteOrderedDataReader(this, socket, readTimeout, ucs2Charset);
    else
      sqlServerByteOrderedDataReader =
          new SQLServerByteOrderedDataReader(this, sslSocket, readTimeout, ucs2Charset);
    return sqlServerByteOrderedDataReader;
  }

  public void close() throws SQLException {
    // Transaction flags are reset before the writer and socket are closed. Only exceptions from
    // the socket and authenticator closes are wrapped, not those from writer.close.
    inTransaction = false;
    transactionAborted = false;
    writer.close();
    try {
      socket.close();
      // The authenticator is closed after the socket and cleared, so a second close skips it.
      if (authenticator != null) {
        authenticator.close();
        authenticator = null;
      }
    } catch (Exception exception) {
      throw exceptions.wrapException(exception);
    }
  }

  public SQLServerByteOrderedDataWriter getWriter() {
    return writer;
  }

  public void setPacketType(int packetType) {
    // Applies to the current writer only; the constructor and dropTlsLayer replace the writer, so
    // this must be set on the writer in use.
    writer.packetType = packetType;
  }

  public void setPacketSize(int nPacketSize) {
    // The writer is resized first, using the same bit-0 test on encryptionLevel that chose the
    // writer's last argument at construction.
    writer.setPacketSize(nPacketSize, (encryptionLevel & 1) == 0);
    packetSize = nPacketSize;
  }

  public String getCodePage(byte[] collation) throws SQLException {
    // A non-empty override wins without reading the collation.
    if (codePageOverride.length() > 0) return codePageOverride;
    Object object = null;
    String codePage;
    // A non-zero sort ID in byte 4 takes priority. Otherwise the LCID is read from the low 20
    // bits: byte 0, byte 1 and the low nibble of byte 2. For example, {9, 4, 0xD0, 0, 0} gives
    // 1024 + 9 = 1033 and code page 1252.
    if (collation[4] != 0) codePage = codePageFromSortId(collation[4] & 255);
    else
      codePage =
          codePageFromLcid(((collation[2] & 15) << 16) |
              ((collation[1] & 255) << 8) | (collation[0] & 255));
    return codePage;
  }

  /**
   * Same collation decoding as getCodePage but with no override, returning a Java charset name
   * instead of a codec key.
   */
  public String getJavaCharset(byte[] collation) throws SQLException {
    Object object = null;
    String javaCharset;
    if (collation[4] != 0) javaCharset = javaCharsetFromSortId(collation[4] & 255);
    else
      javaCharset =
          javaCharsetFromLcid((collation[2] & 15) << 16 |
              ((collation[1] & 255) << 8) | (collation[0] & 255));
    return javaCharset;
  }

  /**
   * Groups of sort IDs share one code-page name, which setCharsetByName passes to the codec
   * provider; for example, 52 gives 1252. An ID outside the table throws 7015 carrying the ID.
   */
  String codePageFromSortId(int sortId) throws SQLException {
    Object object = null;
    String codePage;
    switch (sortId) {
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
        codePage = "437";
        break;
      case 40:
      case 41:
      case 42:
      case 43:
      case 44:
      case 49:
      case 55:
      case 56:
      case 57:
      case 58:
      case 59:
      case 60:
      case 61:
        codePage = "850";
        break;
      case 50:
      case 51:
      case 52:
      case 53:
      case 54:
      case 71:
      case 72:
      case 73:
      case 74:
      case 75:
      case 183:
      case 184:
      case 185:
      case 186:
      case 210:
      case 211:
      case 212:
      case 213:
      case 214:
      case 215:
      case 216:
      case 217:
        codePage = "1252";
        break;
      case 80:
      case 81:
      case 82:
      case 83:
      case 84:
      case 85:
      case 86:
      case 87:
      case 88:
      case 89:
      case 90:
      case 91:
      case 92:
      case 93:
      case 94:
      case 95:
      case 96:
      case 97:
      case 98:
        codePage = "1250";
        break;
      case 104:
      case 105:
      case 106:
      case 107:
      case 108:
        codePage = "1251";
        break;
      case 112:
      case 113:
      case 114:
      case 120:
      case 121:
      case 124:
        codePage = "1253";
        break;
      case 128:
      case 129:
      case 130:
        codePage = "1254";
        break;
      case 136:
      case 137:
      case 138:
        codePage = "1255";
        break;
      case 144:
      case 145:
      case 146:
        codePage = "1256";
        break;
      case 152:
      case 153:
      case 154:
      case 155:
      case 156:
      case 157:
      case 158:
      case 159:
      case 160:
        codePage = "1257";
        break;
      case 192:
      case 193:
      case 200:
        codePage = "VMMS932";
        break;
      case 194:
      case 195:
      case 201:
        codePage = "949";
        break;
      case 196:
      case 197:
      case 202:
        codePage = "VM_MS950";
        break;
      case 198:
      case 199:
      case 203:
        codePage = "VM_MS936";
        break;
      case 204:
      case 205:
      case 206:
        codePage = "874";
        break;
      default:
        {
          String[] sortIdString = new String[1];
          sortIdString[0] = String.valueOf(sortId);
          throw exceptions.createException(7015, sortIdString);
        }
    }
    return codePage;
  }

  /**
   * Follows the same sort-ID groups as codePageFromSortId but returns Java charset names; for
   * example, 52 gives windows-1252 and 200 gives Shift_JIS. Unknown IDs throw 7015.
   */
  String javaCharsetFromSortId(int sortId) throws SQLException {
    Object object = null;
    String javaCharset;
    switch (sortId) {
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
        javaCharset = "IBM437";
        break;
      case 40:
      case 41:
      case 42:
      case 43:
      case 44:
      case 49:
      case 55:
      case 56:
      case 57:
      case 58:
      case 59:
      case 60:
      case 61:
        javaCharset = "IBM850";
        break;
      case 50:
      case 51:
      case 52:
      case 53:
      case 54:
      case 71:
      case 72:
      case 73:
      case 74:
      case 75:
      case 183:
      case 184:
      case 185:
      case 186:
      case 210:
      case 211:
      case 212:
      case 213:
      case 214:
      case 215:
      case 216:
      case 217:
        javaCharset = "windows-1252";
        break;
      case 80:
      case 81:
      case 82:
      case 83:
      case 84:
      case 85:
      case 86:
      case 87:
      case 88:
      case 89:
      case 90:
      case 91:
      case 92:
      case 93:
      case 94:
      case 95:
      case 96:
      case 97:
      case 98:
        javaCharset = "windows-1250";
        break;
      case 104:
      case 105:
      case 106:
      case 107:
      case 108:
        javaCharset = "windows-1251";
        break;
      case 112:
      case 113:
      case 114:
      case 120:
      case 121:
      case 124:
        javaCharset = "windows-1253";
        break;
      case 128:
      case 129:
      case 130:
        javaCharset = "windows-1254";
        break;
      case 136:
      case 137:
      case 138:
        javaCharset = "windows-1255";
        break;
      case 144:
      case 145:
      case 146:
        javaCharset = "windows-1256";
        break;
      case 152:
      case 153:
      case 154:
      case 155:
      case 156:
      case 157:
      case 158:
      case 159:
      case 160:
        javaCharset = "windows-1257";
        break;
      case 192:
      case 193:
      case 200:
        javaCharset = "Shift_JIS";
        break;
      case 194:
      case 195:
      case 201:
        javaCharset = "EUC_KR";
        break;
      case 196:
      case 197:
      case 202:
        javaCharset = "Big5";
        break;
      case 198:
      case 199:
      case 203:
        javaCharset = "GBK";
        break;
      case 204:
      case 205:
      case 206:
        javaCharset = "MS874";
        break;
      default:
        {
          String[] sortIdString = new String[1];
          sortIdString[0] = String.valueOf(sortId);
          throw exceptions.createException(7015, sortIdString);
        }
    }
    return javaCharset;
  }

  /**
   * Takes the 20-bit LCID built in getCodePage; for example, 1049 gives 1251 and 2052 gives
   * VM_MS936. An LCID outside the table throws 7010 carrying the value.
   */
  String codePageFromLcid(int lcid) throws SQLException {
    Object object = null;
    String codePage;
    switch (lcid) {
      case 1026:
      case 1049:
      case 1058:
      case 1059:
      case 1071:
      case 2074:
      case 3098:
        codePage = "1251";
        break;
      case 1025:
      case 1056:
      case 1065:
      case 2049:
      case 3073:
      case 4097:
      case 5121:
      case 6145:
      case 7169:
      case 8193:
      case 9217:
      case 10241:
      case 11265:
      case 12289:
      case 13313:
      case 14337:
      case 15361:
      case 16385:
        codePage = "1256";
        break;
      case 1029:
      case 1038:
      case 1045:
      case 1048:
      case 1050:
      case 1051:
      case 1052:
      case 1060:
      case 66574:
        codePage = "1250";
        break;
      case 1027:
      case 1030:
      case 1031:
      case 1033:
      case 1034:
      case 1035:
      case 1036:
      case 1039:
      case 1040:
      case 1043:
      case 1044:
      case 1046:
      case 1053:
      case 1057:
      case 1069:
      case 1080:
      case 2055:
      case 2057:
      case 2058:
      case 2060:
      case 2064:
      case 2067:
      case 2068:
      case 2070:
      case 3079:
      case 3081:
      case 3082:
      case 3084:
      case 4103:
      case 4105:
      case 4106:
      case 4108:
      case 5127:
      case 5129:
      case 5130:
      case 5132:
      case 6153:
      case 6154:
      case 7178:
      case 7717:
      case 8201:
      case 8202:
      case 9225:
      case 9226:
      case 10250:
      case 11274:
      case 12298:
      case 13322:
      case 14346:
      case 15370:
      case 16394:
      case 66567:
      case 66615:
        codePage = "1252";
        break;
      case 1028:
      case 3076:
      case 197636:
        codePage = "VM_MS950";
        break;
      case 1054:
        codePage = "874";
        break;
      case 1032:
        codePage = "1253";
        break;
      case 1037:
        codePage = "1255";
        break;
      case 2052:
      case 4100:
      case 133124:
        codePage = "VM_MS936";
        break;
      case 1041:
      case 66577:
        codePage = "VMMS932";
        break;
      case 1042:
      case 66578:
        codePage = "949";
        break;
      case 1055:
        codePage = "1254";
        break;
      case 1061:
      case 1062:
      case 1063:
      case 2087:
        codePage = "1257";
        break;
      case 1066:
        codePage = "1258";
        break;
      default:
        {
          String[] lcidString = new String[1];
          lcidString[0] = String.valueOf(lcid);
          throw exceptions.createException(7010, lcidString);
        }
    }
    return codePage;
  }

  /**
   * LCID to Java charset name counterpart; for example, 2052 gives GBK and 1041 gives MS932.
   * Unknown values throw 7010.
   */
  String javaCharsetFromLcid(int lcid) throws SQLException {
    Object object = null;
    String javaCharset;
    switch (lcid) {
      case 1026:
      case 1049:
      case 1058:
      case 1059:
      case 1071:
      case 2074:
      case 3098:
        javaCharset = "windows-1251";
        break;
      case 1025:
      case 1056:
      case 1065:
      case 2049:
      case 3073:
      case 4097:
      case 5121:
      case 6145:
      case 7169:
      case 8193:
      case 9217:
      case 10241:
      case 11265:
      case 12289:
      case 13313:
      case 14337:
      case 15361:
      case 16385:
        javaCharset = "windows-1256";
        break;
      case 1029:
      case 1038:
      case 1045:
      case 1048:
      case 1050:
      case 1051:
      case 1052:
      case 1060:
      case 66574:
        javaCharset = "windows-1250";
        break;
      case 1027:
      case 1030:
      case 1031:
      case 1033:
      case 1034:
      case 1035:
      case 1036:
      case 1039:
      case 1040:
      case 1043:
      case 1044:
      case 1046:
      case 1053:
      case 1057:
      case 1069:
      case 1080:
      case 2055:
      case 2057:
      case 2058:
      case 2060:
      case 2064:
      case 2067:
      case 2068:
      case 2070:
      case 3079:
      case 3081:
      case 3082:
      case 3084:
      case 4103:
      case 4105:
      case 4106:
      case 4108:
      case 5127:
      case 5129:
      case 5130:
      case 5132:
      case 6153:
      case 6154:
      case 7178:
      case 7717:
      case 8201:
      case 8202:
      case 9225:
      case 9226:
      case 10250:
      case 11274:
      case 12298:
      case 13322:
      case 14346:
      case 15370:
      case 16394:
      case 66567:
      case 66615:
        javaCharset = "windows-1252";
        break;
      case 1028:
      case 197636:
        javaCharset = "MS950";
        break;
      case 1054:
        javaCharset = "MS874";
        break;
      case 1032:
        javaCharset = "windows-1253";
        break;
      case 1037:
        javaCharset = "windows-1255";
        break;
      case 2052:
      case 4100:
      case 133124:
        javaCharset = "GBK";
        break;
      case 1041:
      case 66577:
        javaCharset = "MS932";
        break;
      case 1042:
      case 66578:
        javaCharset = "EUC_KR";
        break;
      case 1055:
        javaCharset = "windows-1254";
        break;
      case 1061:
      case 1062:
      case 1063:
      case 2087:
        javaCharset = "windows-1257";
        break;
      case 1066:
        javaCharset = "windows-1258";
        break;
      default:
        {
          String[] lcidString = new String[1];
          lcidString[0] = String.valueOf(lcid);
          throw exceptions.createException(7010, lcidString);
        }
    }
    return javaCharset;
  }

  public CharsetCodec getCharset(String charsetName) throws DriverException {
    return charsetProvider.getCodec(charsetName);
  }

  public void resetCharsets() {
    // Clears the provider's codecs; ucs2Charset and charset keep the objects they already hold.
    charsetProvider.reset();
  }

  public byte[] getPendingBytes() {
    return pendingBytes;
  }

  public void setPendingBytes(byte[] value) {
    pendingBytes = value;
  }

  public void applyCollation(byte[] collation) throws SQLException {
    // Collation to code page to codec, stored in charset; an override short-circuits the collation
    // lookup.
    setCharsetByName(getCodePage(collation));
  }

  public void setCharsetByName(String charset) throws SQLException {
    // The override replaces the requested name, and a provider DriverException is rethrown as
    // SQLException.
    if (codePageOverride.length() > 0) charset = codePageOverride;
    try {
      this.charset = getCharset(charset);
    } catch (DriverException exception) {
      throw exceptions.wrapException(exception);
    }
  }

  public int getTdsVersion() {
    return tdsVersion;
  }

  public void setTdsVersion(int tdsVersion) {
    // Six exact server values map to ordinals 1 to 6. Any other value is reported through
    // UtilDebug.check and leaves tdsVersion at its previous value.
    if (tdsVersion == 117440512) this.tdsVersion = 1;
    else if (tdsVersion == 117506048) this.tdsVersion = 2;
    else if (tdsVersion == 1913192450) this.tdsVersion = 3;
    else if (tdsVersion == 1930035203) this.tdsVersion = 4;
    else if (tdsVersion == 1930100739) this.tdsVersion = 5;
    else if (tdsVersion == 1946157060) this.tdsVersion = 6;
    else UtilDebug.check("The server is using an unknown TDS version.", false);
  }

  public int getDatabaseMajorVersion() {
    return databaseMajorVersion;
  }

  public void setDatabaseMajorVersion(int value) {
    // Keeps only the low 8 bits; for example, 271 is stored as 15.
    databaseMajorVersion = value & 255;
  }

  public int getDatabaseMinorVersion() {
    return databaseMinorVersion;
  }

  public void setDatabaseMinorVersion(int value) {
    databaseMinorVersion = value & 255;
  }

  public void setCatalog(String value) {
    // Also pushes the name to the connection, so both copies stay the same.
    catalog = value;
    connection.setCatalogName(value);
  }

  public String getCatalog() {
    return catalog;
  }

  public String getUsername() {
    return username;
  }

  public String getLocalAddress() {
    if (socket != null) {
      String localAddress = socket.getLocalAddress().toString();
      return localAddress.substring(localAddress.indexOf('/') + 1);
    } else return "";
  }

  public String getServerName() {
    return serverName;
  }

  public String getAccessToken() {
    return activeDirectoryAccessToken;
  }

  public boolean usesAccessToken() {
    return useAccessToken;
  }

  public byte[] unwrapAuthToken(byte[] input) throws SQLException {
    try {
      // Passes the server's bytes to the authenticator chosen in the constructor and returns its
      // reply token. Needs an authenticator, which createAuthenticator leaves null for user
      // logins, access tokens and service principals.
      return authenticator.generateToken(input);
    } catch (DriverException exception) {
      throw exceptions.wrapException(exception);
    }
  }

  public void releaseBuffer(byte buffer[]) {
    // Any array is accepted, whatever its size.
    bufferPool.add(buffer);
  }

  public byte[] acquireBuffer(int bufferSize) {
    int bufferCount = bufferPool.size();
    // Takes only the last pooled buffer. If it is smaller than asked, it is removed and not
    // returned; for example, a pooled 4096-byte array asked for 8192 is dropped and a new
    // 8192-byte array comes back.
    if (bufferCount > 0) {
      byte[] buffer = (byte[]) bufferPool.remove(bufferCount - 1);
      if ((buffer.length >= bufferSize)) return buffer;
    }
    return new byte[bufferSize];
  }

  private class CredentialsHolder {
    String domainName;
    CharsetCodec charsetCodec;
  }

  // Without a DOMAIN property, splits a "DOMAIN\\user" value and blanks the original characters.
  private Object[] splitDomainCredentials(BaseConnectionProperties connectionProperties) {
    char[] password = connectionProperties.getUserChars();
    String domainName = connectionProperties.get("DOMAIN");
    // Splitting happens only when no DOMAIN property is set; a DOMAIN value is returned as read,
    // together with the unchanged characters.
    if ((domainName == null || domainName.length() == 0) && password != null) {
      for (int i = 0; i < password.length; i++) {
        if (password[i] == '\\') {
          domainName = new String(password, 0, i);
          int passwordLength = password.length - i - 1;
          char[] hashedPassword = new char[passwordLength];
          int j;
          for (j = 0; j < passwordLength; j++) hashedPassword[j] = password[j + i + 1];
          for (j = 0; j < password.length; j++) password[j] = ' ';
          password = hashedPassword;
          break;
        }
      }
    }
    return new Object[] {password, domainName};
  }

  private AuthenticationBase createAuthenticator(
      String authenticationString,
      String spn,
      BaseConnectionProperties connectionProperties)
      throws DriverException, SQLException {
    // Login configuration entry for Kerberos, JDBC_DRIVER_01 unless loginConfigName is set.
    String loginConfigEntryName =
        connectionProperties.getProperty("loginConfigName", "JDBC_DRIVER_01");
    // The ntlm, kerberos and Java NTLM branches come before the user-name test, so they apply even
    // when a user name is set. The later branches run only when there is neither a user name nor
    // an access token.
    if (authenticationString.equalsIgnoreCase("ntlm")) {
      // With no user or password characters, NTLM falls back to the native authenticator, and
      // username is cleared to an empty string.
      if (connectionProperties.getUserChars() == null
          || connectionProperties.getUserChars().length < 1
          || connectionProperties.getPasswordChars() == null
          || connectionProperties.getPasswordChars().length < 1) {
        username = "";
        return AuthenticatorFactory.createNativeAuthenticator(spn, connection.getLoadLibraryPath());
      }
      Object[] sdc = splitDomainCredentials(connectionProperties);
      char[] userPass = (char[]) sdc[0];
      String userName = (String) sdc[1];
      // The second element from splitDomainCredentials, held in userName, is passed as the domain,
      // and an empty string becomes null.
      String trueDomainName = null != userName && userName.isEmpty() ? null : userName;
      return AuthenticatorFactory.createNtlmAuthenticator(
          spn,
          connection.getLoadLibraryPath(),
          userPass,
          connectionProperties.getPasswordChars(),
          trueDomainName);
    } else if (authenticationString.equalsIgnoreCase("kerberos")) {
      username = "";
      GSSCredential credential =
          connectionProperties.getCredential(
              "GSSCREDENTIAL");
      // A supplied GSS credential is handed to the Kerberos authenticator; otherwise it relies on
      // the login configuration entry.
      if (credential != null)
        return AuthenticatorFactory.createKerberosAuthenticator(spn, loginConfigEntryName, credential);
      return AuthenticatorFactory.createKerberosAuthenticator(spn, loginConfigEntryName);
    } else if (authenticationString.equalsIgnoreCase("ntlmjava")
        || authenticationString.equalsIgnoreCase("ntlm2java")) {
      Object[] sdc = splitDomainCredentials(connectionProperties);
      char[] userPass = (char[]) sdc[0];
      String userName = (String) sdc[1];
      // ntlm2java selects the v2-compatible variant; ntlmjava does not.
      boolean v2Compatibility =
          authenticationString.equalsIgnoreCase("ntlm2java") ? true : false;
      return AuthenticatorFactory.createJavaNtlmAuthenticator(
          userPass, connectionProperties.getPasswordChars(), userName, v2Compatibility);
    } else if ((username != null && username.length() > 0)
        || useAccessToken) return null;
    else if (authenticationString.equalsIgnoreCase("type2"))
      return AuthenticatorFactory.createNativeAuthenticator(spn, connection.getLoadLibraryPath());
    else if (authenticationString.equalsIgnoreCase("type4")) {
      username = "";
      return AuthenticatorFactory.createKerberosAuthenticator(spn, loginConfigEntryName);
    }
    else if (authenticationString.equalsIgnoreCase("none")
        || authenticationString.equalsIgnoreCase("UserIdPassword")
        || authenticationString.equalsIgnoreCase("ActiveDirectoryPassword"))
      throw exceptions.createException(7022);
    else if (authenticationString.equalsIgnoreCase("ActiveDirectoryServicePrincipal")) {
      // Both principal ID and secret must be present and non-empty, or 7092 is thrown; no
      // authenticator object is built for this method.
      String principalId = connectionProperties.getProperty("activeDirectoryPrincipalID");
      String principalSecret =
          connectionProperties.getProperty("activeDirectoryPrincipalSecret");
      if (null == principalId || principalId.isEmpty() || null == principalSecret || principalSecret.isEmpty())
        throw exceptions.createException(7092, "08001");
      return null;
    } else {
      // Any other method name falls back to Kerberos with the user name cleared; a creation
      // failure becomes 7037.
      username = "";
      try {
        return AuthenticatorFactory.createKerberosAuthenticator(spn, loginConfigEntryName);
      } catch (DriverException exception) {
        throw exceptions.createException(7037);
      }
    }
  }

  public void dropTlsLayer() throws SQLException {
    try {
      // Clearing sslSocket also makes createReader use the plain socket. The new writer keeps the
      // old writer's option and passes true as its last argument.
      sslSocket = null;
      writer =
          new SQLServerByteOrderedDataWriter(
              socket,
              ucs2Charset,
              writer.getOption(),
              true);
    } catch (Exception exception) {
      throw exceptions.wrapException(exception);
    }
  }

  public byte[] getByteBuffer(int bufferSize) {
    // Grows to at least bufferSize and keeps old contents otherwise. Every caller gets the same
    // array, so one use must end before the next call.
    if ((byteBuffer == null) || (byteBuffer.length < bufferSize)) {
      byteBuffer = new byte[bufferSize];
    }
    return byteBuffer;
  }

  public char[] getCharBuffer(int bufferSize) {
    // Same growth rule as getByteBuffer for the shared char array; for example, asking for 10
    // after 64 returns the 64-length array.
    if ((charBuffer == null) || (charBuffer.length < bufferSize)) {
      charBuffer = new char[bufferSize];
    }
    return charBuffer;
  }
}
