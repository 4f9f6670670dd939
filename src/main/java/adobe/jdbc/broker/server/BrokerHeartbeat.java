/*
 * Runs on its own thread, connects to the broker and repeatedly sends a status message. Each
 * message carries the server type, id, database usage, current time, process CPU time, a zero
 * field and total GC time. After each send it waits up to the heartbeat timeout for a reply. A
 * reply with action 3, a receive failure or an IOException ends the loop; a timeout just leads to
 * the next heartbeat. After a successful connect, the finally block closes the socket, polls usage
 * once a second until it reaches zero, then exits the JVM. If the connect fails, run returns
 * without exiting.
 */
package adobe.jdbc.broker.server;

import adobe.jdbc.broker.utilities.ConnectionUtils;
import adobe.jdbc.broker.utilities.LogHelper;
import adobe.jdbc.broker.utilities.MessageBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Thread for handling Broker communication.
 */
public class BrokerHeartbeat implements Runnable {
    String brokerHost;
    int brokerPort;
    int serverId;
    int heartbeatTimeoutMs;
    int serverType;

    Logger logger;
    private LogHelper logHelper;
    Method usageMethod = null;
    
    /**
     * The host and port are split at the first colon: "broker1:9000" gives host "broker1" and port
     * 9000. A timeout of 30 seconds becomes 30000 ms.
     */
    public BrokerHeartbeat(String brokerHostPort, int serverId, int heartbeatTimeoutSeconds, int serverType, Method usageMethod) {
        int splitLoc = brokerHostPort.indexOf(':');
        this.brokerHost = brokerHostPort.substring(0, splitLoc);
        this.brokerPort = Integer.parseInt(brokerHostPort.substring(splitLoc+1));
        this.serverId = serverId;
        this.heartbeatTimeoutMs = heartbeatTimeoutSeconds * 1000;
        this.serverType = serverType;
        this.usageMethod = usageMethod;
        logger = Logger.getLogger("datadirect.cloud.broker"); 
        // Logger.getLogger returns the one shared instance for this name, so turning off parent
        // handlers affects every user of that logger in the JVM.
        logger.setUseParentHandlers(false); 
        logHelper = new LogHelper(Logger.getLogger("datadirect.cloud.broker"));
    }
    
    /**
     * Creates and connects to the registered Broker.
     * Sends heartbeats and closes the connection if the heartbeat fails
     * or if a shutdown message is received.
     * Then terminates the JVM once no database connections are in use.
     */
    @Override
    public void run() {
        InputStream in = null;
        OutputStream out = null;
        Socket brokerSocket = null;
        boolean terminateJvm = false;
        MessageBuffer buffer = new MessageBuffer();
        
        // Connect to the Broker
        try {
            brokerSocket = new Socket(brokerHost, brokerPort);
            in = brokerSocket.getInputStream();
            out = brokerSocket.getOutputStream();
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logHelper.beginMessage("Unable to connect to Broker.  ");
                logHelper.appendMessage(e.getMessage());
                logHelper.log(Level.SEVERE, "Session.connect");
            }
            return;
        }
        
        // A null usageMethod is only logged; the loop still runs, and getDatabaseUsage then
        // catches the resulting exception and reports 0.
        if ((null == usageMethod) && logger.isLoggable(Level.SEVERE)) {
            logHelper.beginMessage("Server Shutdown.  ");
            logHelper.appendMessage("Unable to get database usage information.  ");
            logHelper.log(Level.SEVERE, "Session.connect");
        }
        
        try {
            if ((null != in) && (null != out)) {
                while (!terminateJvm) {
                    int databaseUsage = getDatabaseUsage();

                    // Build status request
                    buffer.writeHeader(1, 2);
                    buffer.writeInt(serverType);
                    buffer.writeInt(serverId);
                    buffer.writeInt(databaseUsage);
                    // Wall-clock time in milliseconds, followed by the CPU time, a constant zero
                    // and the summed GC time.
                    buffer.writeLong(System.currentTimeMillis());
                    buffer.writeLong(getCpuTime());
                    buffer.writeLong(0L);
                    buffer.writeLong(getGcTime());
                    // Send request
                    buffer.send(out);
                    
                    // Receive the response
                    boolean responseReceived = true;
                    try {
                        // The timeout is set before every receive, so each wait is bounded by
                        // heartbeatTimeoutMs.
                        brokerSocket.setSoTimeout(heartbeatTimeoutMs);
                        buffer.receive(in);
                    } catch(SocketTimeoutException e) {
                        // Didn't receive a response in the specified timeout
                        // This is ok, we just send another message on the next loop
                        responseReceived = false;
                    } catch(Exception e) {
                        // Error.  Lost connection to Broker
                        if (logger.isLoggable(Level.SEVERE)) {
                            logHelper.beginMessage("Error receiving message from Broker.  ");
                            logHelper.appendMessage(e.getMessage());
                            logHelper.log(Level.SEVERE, "Server.Heartbeat");
                        }
                        break;
                    }
                    if (responseReceived) {
                        // Parse the response
                        int messageType = buffer.getAction();
                        // Action 3 is the broker's shutdown request; any other action is logged
                        // and the loop continues.
                        if (3 == messageType) {
                            if (logger.isLoggable(Level.INFO)) {
                                logHelper.beginMessage("Server Shutdown message from Broker.  ");
                                logHelper.log(Level.INFO, "Server.Shutdown");
                            }
                            // Leave the heartbeat loop
                            terminateJvm = true;
                        } else if (logger.isLoggable(Level.INFO)) {
                            logHelper.beginMessage("Unknown message from Broker.  ");
                            logHelper.appendMessage("This message will be ignored.  ");
                            logHelper.log(Level.INFO, "Server.Heartbeat");
                        }
                    }
                }
            }
        } catch (IOException e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logHelper.beginMessage("Error communicating with Broker.  ");
                logHelper.appendMessage(e.getMessage());
                logHelper.log(Level.SEVERE, "Server.Heartbeat");
            }
        } finally {
            ConnectionUtils.closeAll(brokerSocket, in, out);
            // Active and idle connections check
            while (0 < getDatabaseUsage()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
            System.exit(0);
        }
    }
    
    /**
     * Returns the process CPU time in nanoseconds when the platform bean offers getProcessCpuTime,
     * and 1 when the bean is missing or the reflective call fails for any reason.
     */
    private static long getCpuTime() {
        OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
        if (bean == null) {
            return 1;
        }
        try {
            // Not every OperatingSystemMXBean offers getProcessCpuTime
            Method getCpuTime = Class.forName("com.sun.management.OperatingSystemMXBean").getMethod("getProcessCpuTime");
            return (Long)getCpuTime.invoke(bean);
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * Sums the collection milliseconds of all collectors; a collector reporting -1 (undefined)
     * lowers the sum by one.
     */
    private static long getGcTime() {
        long gcTime = 0;
        for (GarbageCollectorMXBean gcBean : ManagementFactory.getGarbageCollectorMXBeans()) {
            gcTime += gcBean.getCollectionTime();
        }
        return gcTime;
    }

    private int getDatabaseUsage() {
        int usage = 0;
        try {
            // usageMethod is invoked as a static method with a URL prefix. If the first call
            // succeeds and the second throws, the first count alone is returned.
            usage += (Integer)usageMethod.invoke(null, "file:");
            usage += (Integer)usageMethod.invoke(null, "jdbc:");
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logHelper.beginMessage("Error getting database usage information.  ");
                logHelper.appendMessage(e.getMessage());
                logHelper.log(Level.SEVERE, "Server.Heartbeat");
            }
        }
        return usage;
    }
}
