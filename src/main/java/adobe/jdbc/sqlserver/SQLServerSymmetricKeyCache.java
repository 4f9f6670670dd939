/*
 * Caches SQLServerSymmetricKey objects under their encrypted column key string and, when given a
 * positive time-to-live, expires each one later. putKey stores the key and schedules a
 * SQLServerCacheClear on a single scheduler thread shared by every cache instance. That task
 * clears the key material and then drops the entry. cancelPendingTasks stops scheduled clears that
 * have not yet run.
 */
package adobe.jdbc.sqlserver;

import adobe.sqlserver.util.NamedThreadFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SQLServerSymmetricKeyCache
{
    private final Map<String, SQLServerSymmetricKey> keyMap;
    List<ScheduledFuture<?>> pendingTasks = new ArrayList<>();
    private static ScheduledExecutorService cleanupExecutor = Executors.newScheduledThreadPool(
	1, new NamedThreadFactory("AEKeyCacheCleanUpThread", true));

    public SQLServerSymmetricKeyCache()
    {
	this.keyMap = new ConcurrentHashMap<>();
    }

    public SQLServerSymmetricKey getKey(String encryptedCEK)
    {
	return keyMap.get(encryptedCEK);
    }

    public void putKey(String encryptedCEK, SQLServerSymmetricKey key,
	long ttl)
    {
	keyMap.put(encryptedCEK, key);
	// A ttl of zero or less schedules nothing, so the key stays until it is replaced.
	if(ttl > 0)
	{
	    ScheduledFuture<?> future = cleanupExecutor.schedule(
		new SQLServerCacheClear(encryptedCEK), ttl,
		TimeUnit.SECONDS);
	    pendingTasks.add(future);
	}
    }
    public void cancelPendingTasks()
    {
	for(ScheduledFuture<?> task : pendingTasks)
	{
	    try
	    {
		if(!task.isDone())
		{
		    // Passing false lets a clear that is already running finish rather than being
		    // interrupted.
		    task.cancel(false);
		}
	    }
	    catch(Exception e)
	    {
	    }
	}
    }
    class SQLServerCacheClear implements Runnable
    {
	private String encryptedCEK;

	SQLServerCacheClear(String encCEK)
	{
	    super();
	    this.encryptedCEK = encCEK;
	}
	@Override
	public void run()
	{
	    if(keyMap.containsKey(encryptedCEK))
	    {
		(keyMap.get(encryptedCEK)).clearKey();
		keyMap.remove(encryptedCEK);
	    }
	}
    }
}
