package adobe.sqlserver.jdbc.base;

import java.sql.SQLException;

/**
 * Class that uses a thread to invoke another class' method. 
 *
 */
final class ConnectThread extends Thread
{
    private static String footprint = "$Revision$";

    public static final int TIMEOUT_NONE = 0;
    public static final int RESULT_OK = 0;
    public static final int RESULT_TIMED_OUT = 1;
    public static final int RESULT_FAILED = 2;
    
    private BaseConnection connection;
    private volatile boolean joined;
    private final Object stateLock = new Object();
    private boolean succeeded;
    private SQLException error;
    
    static adobe.sqlserver.util.ObjectList threads = null;
    static Object threadsLock = new Object();

    // Tracks the connect threads that are currently running.
    public static void register (ConnectThread ct)
    {
        synchronized (threadsLock)
        {
            // the list is created on the first registration
            if (threads == null)
                threads = new adobe.sqlserver.util.ObjectList();
            
            threads.add(ct);
        }
    }

    /**
     * Relies on an earlier register; if no registration was ever made, threads is still null here.
     */
    public static void unregister (ConnectThread ct)
    {
        synchronized (threadsLock)
        {
            threads.remove(ct);
        }
    }
    
    /**
     * Causes this thread to begin execution; the JVM calls the
     * <code>run</code> method of this thread.
     * @param c The connection to connect.
     * @param timeoutLimit The length of time, in seconds, to wait before timing out.
     * @param timeoutType The type of timeout; 1 keeps waiting for the remaining
     * time after an interrupt.
     * @param baseExceptions Used to create the timeout exception.
     * @throws SQLException An exception that provides information
     * on a database access error or other errors.
     */
    public void connectWithTimeout (BaseConnection c,
                                                 int timeoutLimit,
                                                 int timeoutType, BaseExceptions baseExceptions)
                                            throws SQLException
    {
        connection = c;
        joined = false;
        succeeded = false;
        error = null;
        // Registered before start, so the unregister in run always finds the list already created.
        register(this);
        baseExceptions.setConnecting(true);
        start();

        long before = System.currentTimeMillis();
        // Long arithmetic avoids int overflow; for example, 15 seconds gives 15000 ms. A limit of
        // 0 makes join wait with no limit, and a negative limit makes join throw
        // IllegalArgumentException.
        long timeoutMillis = timeoutLimit * 1000L;
        long interval = timeoutMillis;
        int retries = 0;

        for (;;)
        {
            try
            {
                // Returns when the connect thread ends or when the interval passes. The two cases
                // are told apart afterwards by succeeded and error.
                join(interval);
                break;
            }
            catch (InterruptedException ie)
            {
                long elapsed = System.currentTimeMillis() - before;
                if (elapsed < timeoutMillis)
                {
                    retries++;
                    // Example with type 1: with a 30 s limit and an interrupt after 12 s, join
                    // waits another 18000 ms.
                    if (timeoutType == 1)
                    {
                        // wait out the remaining time
                        interval = timeoutMillis - elapsed;
                        continue;
                    }
                }
                if (retries > 0)
                {
                    // returning early, so stop the connect thread
                    interrupt();
                }
                break;
            }
        }
        synchronized (stateLock)
        {
            joined = true; // stop waiting; a connect that finishes later closes itself
        }
        baseExceptions.setConnecting(false);

        if (error != null)
        {
            throw error;
        }
        // Neither success nor an SQLException means either the wait ran out or the connect threw
        // something else.
        if (!succeeded)
        {
            connection.cancelConnect();
            // 6201 is used only when the type is TIMEOUT_NONE and an interrupt arrived before the
            // limit; otherwise the code is 6049.
            throw baseExceptions.createException((timeoutType == TIMEOUT_NONE) && retries > 0
                                    ? 6201 : 6049,
                                    "HYT00");
        }
    }

    /**
     * Calls the connect method of the connection in this thread,
     * so the caller can time out.
     * If the caller has already stopped waiting when the connect
     * returns, the connection's transport is closed.
     */
    @Override
    public void run()
    {
        try 
        {
            connection.doConnect();
            // The lock makes the joined check and setting succeeded one step for the caller.
            boolean abandoned;
            synchronized (stateLock)
            {
                abandoned = joined;
                if (!abandoned)
                    succeeded = true;
            }
            if (abandoned) // the caller stopped waiting, so close the connection
            {
                connection.implConnection.close();
                return;
            }
        }
        catch (SQLException se)
        {
            error = se;
        }
        catch (Throwable t)
        {
            // ignored; the caller reports a failure since succeeded stays false
        }
        finally
        {
            unregister(this);
        }
    }

}
