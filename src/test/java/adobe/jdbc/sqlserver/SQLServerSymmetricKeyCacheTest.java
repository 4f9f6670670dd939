/*
 * Checks that the symmetric key cache hands back a stored key while its time to live lasts, then
 * drops it and zeroes its bytes, while a key stored with a time to live of 0 stays.
 */
package adobe.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SQLServerSymmetricKeyCacheTest
{
    @Test
    void keyIsHandedBackWithinItsTimeToLiveAndDroppedAndClearedAfter() throws Exception
    {
	SQLServerSymmetricKeyCache cache = new SQLServerSymmetricKeyCache();
	byte[] bytes = {1, 2, 3};
	SQLServerSymmetricKey key = new SQLServerSymmetricKey(bytes);
	cache.putKey("cek", key, 1);
	cache.putKey("kept", new SQLServerSymmetricKey(new byte[] {9}), 0);
	assertSame(key, cache.getKey("cek"));
	long end = System.currentTimeMillis() + 5000;
	// Polls every 50 ms for up to 5 seconds, so the test waits only as long as expiry takes.
	while (cache.getKey("cek") != null && System.currentTimeMillis() < end)
	{
	    Thread.sleep(50);
	}
	assertNull(cache.getKey("cek"));
	// The array given to the key reads all zeros once the key has expired.
	assertArrayEquals(new byte[] {0, 0, 0}, bytes);
	assertNotNull(cache.getKey("kept"));
    }
}
