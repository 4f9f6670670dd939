/*
 * Finds where the driver class was loaded from, reads the port and jar path from the broker.config
 * file named by DDBROKER_DIR, and asks a broker on localhost for a server address.
 * resolveServerAddress drives the flow: it derives the driver path, then calls loadConfig once
 * while the port is still -1, then connectSocket, then requestConnection. connectSocket launches
 * the broker as a separate java process through launchBroker when a connection fails. One
 * MessageBuffer is reused by every request of an instance. The reply comes back as "host:port",
 * which parseHost and parsePort split again.
 */
package adobe.jdbc.broker.client;

import adobe.jdbc.broker.utilities.ConnectionUtils;
import adobe.jdbc.broker.utilities.LogHelper;
import adobe.jdbc.broker.utilities.MessageBuffer;
import adobe.sqlserver.util.PathUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BrokerClient {
    /**
     * Names the directory holding broker.config; the same directory becomes the working directory
     * of a launched broker process.
     */
    static final String BROKER_DIR_ENV = "DDBROKER_DIR";
    static final String SEPARATOR = File.separator;
    
    private String brokerDir;
    /**
     * -1 means the config has not been read yet; resolveServerAddress calls loadConfig only while
     * it still holds -1.
     */
    private int clientListenerPort = -1;
    private String brokerJarPath;

    /**
     * Only value 1 writes a request and parses a reply in requestConnection; for any other value
     * the result stays null.
     */
    private int requestType;
    
    // Reusable buffer
    private MessageBuffer buffer = new MessageBuffer();
    
    // Logging
    private Logger logger;
    private LogHelper logHelper;
    
    public BrokerClient(String prefix, int aRequestType) {
        requestType = aRequestType;
        // Level checks go to this prefixed logger, while logHelper writes to the shared parent
        // logger.
        logger = Logger.getLogger("datadirect.cloud.broker." + prefix);
        logHelper = new LogHelper(Logger.getLogger("datadirect.cloud.broker"));
    }

    /**
     * Reads the broker.config file and grabs the client listener port number
     * and the path to the broker.jar.
     * @throws Exception
     */
    private void loadConfig() throws Exception {
        String envDir = System.getenv().get(BROKER_DIR_ENV);
        if (null == envDir) {
            throw new RuntimeException("The environment variable " + BROKER_DIR_ENV + " is not set");
        }
        // A separator is appended when missing so that file names concatenate, e.g. "/opt/broker"
        // becomes "/opt/broker/".
        brokerDir = envDir.trim();
        if (!brokerDir.endsWith(SEPARATOR)) {
            brokerDir += SEPARATOR;
        }
        File f = PathUtils.toFile(brokerDir + "broker.config");
        
        BufferedReader in;
        try {
            in = new BufferedReader(new FileReader(f));
        } catch (FileNotFoundException e) {
            throw new RuntimeException("The file " + f.getAbsoluteFile() + " specified by the environment variable " + BROKER_DIR_ENV + " does not exist");
        }
        
        // A key that is absent leaves its field unchanged (port -1, jar path null), and a later
        // line with the same key overwrites an earlier one.
        try {
            String s;
            while (null != (s = in.readLine())) {
                String trimmed = s.trim();
                // Keys match case-insensitively because the line is upper-cased; the port value is
                // taken from the upper-cased copy, which does not change digits.
                s = trimmed.toUpperCase();
                if (s.startsWith("CLIENTLISTENERPORT")) {
                    String portNumString = s.substring(s.indexOf("=") + 1).trim();
                    // "ClientListenerPort = 5000" yields 5000; a non-numeric value makes parseInt
                    // throw NumberFormatException.
                    clientListenerPort = Integer.parseInt(portNumString);
                    // Accepts 0 through 65535 inclusive.
                    if (clientListenerPort < 0 || clientListenerPort > 65535) {
                        throw new RuntimeException("The broker.config file does not specify a valid port number for ClientListenerPort");
                    }
                } else if (s.startsWith("BROKERJARPATH")) {
                    // The path keeps its original case
                    brokerJarPath = trimmed.substring(trimmed.indexOf('=') + 1).trim();
                    File brokerJar = new File(brokerJarPath);
                    // The named file must exist and its last name element must be exactly
                    // "broker.jar".
                    if (!brokerJar.exists() || !brokerJar.getName().equals("broker.jar")) {
                        String errorMessage = "The broker.config file does not specify a valid path to the broker.jar";
                        if (logger.isLoggable(Level.SEVERE)) {
                            logHelper.beginMessage(errorMessage);
                            logHelper.log(Level.SEVERE, "BrokerClientPlugin.connectToBroker");
                        }
                        throw new RuntimeException(errorMessage);
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("I/O Error trying to read the broker.config", e);
        } finally {
            try {
                // A failure while closing is ignored so it cannot replace an exception already
                // thrown.
                in.close();
            } catch(IOException e) {}
        }
        return;
    }
    
    private void launchBroker() throws Exception {
        try {
            // The process start runs as a privileged action, so under a security manager it uses
            // this code's own permissions.
            AccessController.doPrivileged(new PrivilegedExceptionAction() {
    
                public Process startBrokerProcess() throws Exception {
                    // Build the command string
                    Properties props = System.getProperties();
                    String fileSep = props.getProperty("file.separator");
                    // A "/" separator selects the launcher "java"; any other separator selects
                    // "java.exe".
                    String fname = fileSep.equals("/") ? "java" : "java.exe";
                    String javabin = props.getProperty("java.home") + fileSep + "bin" + fileSep + fname ; 
                    
                    File f = new File(javabin);
                    // The broker starts only when the built path equals its canonical form and the
                    // file exists; otherwise null is returned and no process starts, with no
                    // error.
                    if (f.getCanonicalPath().equals(javabin) && f.exists()) {
                        // The broker jar is the only classpath entry and the working directory is
                        // brokerDir; launchBroker discards the returned Process.
                        ProcessBuilder pb = new ProcessBuilder(javabin, "-cp", brokerJarPath, "adobe.jdbc.broker.Broker");
                        pb.directory(new File(brokerDir));
                        return pb.start();
                    }
                    return null;
                }
    
                @Override
                public Object run() throws Exception {
                    return startBrokerProcess();
                }
            });
        } catch (PrivilegedActionException pae) {
            // Unwraps the checked exception thrown inside run so callers see the original cause.
            throw pae.getException();
        }
    }
    
    private Socket connectSocket() throws Exception {
        Exception ex = null;
        // Try to connect
        Socket socket = null;
        int retryCount = 0;
        while (true) {
            try {
                // Always connects to localhost on the port read from broker.config.
                socket = new Socket("localhost", this.clientListenerPort);
                // Connection worked
                break;
            } catch (Exception e) {
                ex = e;
            }
            // Max retry = 5 times
            if (retryCount++ < 5) {
                if (logHelper.isInfoEnabled()) {
                    logHelper.beginMessage("Starting Broker - Attempt " + (retryCount));
                    logHelper.log(Level.INFO, "BrokerClientPlugin.connectToBroker");
                }
                launchBroker();
                // Wait a second per retry count, this will allow the Broker to finish starting up
                try {
                    Thread.sleep((retryCount - 1) * 1000);
                } catch (InterruptedException e) {}
            } else {
                if (logger.isLoggable(Level.SEVERE)) {
                    logHelper.beginMessage("Unable to start Broker.  ");
                    logHelper.appendMessage(ex.getMessage());
                    logHelper.log(Level.SEVERE, "BrokerClientPlugin.connectToBroker");
                }
                // Rethrows the exception from the last failed connection attempt.
                throw ex;
            }
        }
        return socket;
    }
    
    private String requestConnection(Socket socket, String driverBuild, String driverPath) throws Exception {
        OutputStream out = null;
        InputStream in = null;
        int messageType = -1;
        String result = null;
        String resultHost = null;
        int resultPort = -1;
        // Generate UUID for this request
        String uuid = UUID.randomUUID().toString();
        
        // Build the request
        switch (requestType) {
            // The request is laid out as a header (requestType, 1), then the UUID, the driver
            // build and the driver path; the reply is read as UUID, host string and int port.
            case 1:
                buffer.writeHeader(requestType, 1);
                buffer.writeString(uuid);
                buffer.writeString(driverBuild);
                buffer.writeString(driverPath);
                if (logHelper.isInfoEnabled()) {
                    logHelper.beginMessage("Connection Request");
                    logHelper.addField("UUID", uuid);
                    logHelper.addField("Driver Build", driverBuild);
                    logHelper.addField("Driver Path", driverPath);
                    logHelper.log(Level.INFO, "BrokerClientPlugin.executeConnectionRequest");
                }
                break;
        }

        try {
            // Send the request message
            out = socket.getOutputStream();
            in = socket.getInputStream();
            // The same buffer is filled with the reply, so the request contents are not available
            // after receive.
            buffer.send(out);
            // Get the response
            buffer.receive(in);
            messageType = buffer.getRequestType();
            if (requestType != messageType) {
                // BAD
            }
            messageType = buffer.getAction();
            if (129 != messageType) {
                // BAD
            }
            // Parse the response
            switch (requestType) {
            case 1:
                String responseUuid = buffer.readString();
                resultHost = buffer.readString();
                resultPort = buffer.readInt();
                if (logHelper.isInfoEnabled()) {
                    logHelper.beginMessage("Connection Reply");
                    logHelper.addField("UUID", responseUuid);
                    logHelper.addField("Server Host", resultHost);
                    logHelper.addIntField("Server Listener Port", resultPort);
                    logHelper.log(Level.INFO, "BrokerClientPlugin.executeConnectionRequest");
                }
                if (!uuid.equals(responseUuid)) {
                    // BAD
                }
                result = resultHost + ":" + resultPort;
                break;
            default:
                break;
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logHelper.beginMessage("Error communicating with Broker.  ");
                logHelper.appendMessage(e.getMessage());
                logHelper.log(Level.SEVERE, "BrokerClientPlugin.executeConnectionRequest");
            }
            throw e;
        } finally {
            // The socket and streams are closed on every path, so each call needs a fresh socket
            // from connectSocket.
            ConnectionUtils.closeAll(socket, in, out);
        }

        return result;
    }
    
    public String resolveServerAddress(String driverPre, String driverBuild) throws Exception {
        String result = null;
        
        // A driverPre of "Xyz" gives the resource "adobe/jdbc/xyz/XyzDriver.class".
        String resourceName = "adobe/jdbc/" + driverPre.toLowerCase() + "/" + driverPre + "Driver.class";
        URL url = ClassLoader.getSystemClassLoader().getResource(resourceName);
        // Decoding turns escapes such as %20 back into characters before the path is cut apart.
        String urlString = URLDecoder.decode(url.getPath(), "UTF-8");
        String driverPath = null;
        if (urlString.indexOf('!') != -1) {
            // A jar URL has the form "file:/C:/lib/d.jar!/adobe/...". The part before "!/" without
            // "file:" gives "/C:/lib/d.jar". On Windows the leading slash is dropped below.
            driverPath = urlString.substring(0, urlString.indexOf("!/")).substring("file:".length());
        } else {
            String resourcePath = '/' + resourceName;
            // Loaded from a directory, "/C:/classes/adobe/.../XyzDriver.class" becomes
            // "/C:/classes". On Windows the leading slash is dropped below.
            urlString = urlString.replace(resourcePath, "");
            driverPath = urlString;
        }
        
        // Runs only where the separator is a backslash.
        if (SEPARATOR.equals("\\")) {
            if (driverPath.startsWith("/")) {
                driverPath = driverPath.substring(1);
            }
            // driverPath is the path to the JAR containing the driver
            driverPath = driverPath.replace('/', '\\');
        }

        if (-1 == clientListenerPort) {
            loadConfig();
        }
        Socket socket = connectSocket();
        
        result = requestConnection(socket, driverBuild, driverPath);
        
        return result;
    }

    /**
     * "host:8080" yields 8080; with no colon, indexOf gives -1, so the whole string is parsed;
     * null yields -1.
     */
    public static int parsePort(String serverAddres) {
        int port = -1;
        if (null != serverAddres) {
            int colonIndex = serverAddres.indexOf(':');
            String sPort = serverAddres.substring(colonIndex + 1);
            port = Integer.parseInt(sPort);
        }
        return port;
    }
    
    /**
     * "host:8080" yields "host"; null yields null; with no colon, substring(0, -1) throws
     * StringIndexOutOfBoundsException.
     */
    public static String parseHost(String serverAddress) {
        String host = null;
        if (null != serverAddress) {
            int colonIndex = serverAddress.indexOf(':');
            host = serverAddress.substring(0, colonIndex);
        }
        return host;
    }
}
