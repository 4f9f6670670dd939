/*
 * Creates threads through the JDK default factory, then names each one with the prefix and a
 * counter starting at 1 and sets the daemon flag chosen at construction.
 */
package adobe.sqlserver.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory
{
	private final AtomicInteger threadCounter = new AtomicInteger(1);
	private final String namePrefix;
	private final boolean daemon;

	public NamedThreadFactory(String namePrefix, boolean daemon)
	{
		if (namePrefix == null || namePrefix.length() == 0)
		{
			throw new IllegalArgumentException("namePrefix");
		}
		// A dash is added only when missing, so "pool" and "pool-" both give pool-1, pool-2.
		this.namePrefix = namePrefix.endsWith("-") ? namePrefix
				: namePrefix + "-";
		this.daemon = daemon;
	}

	public NamedThreadFactory(String namePrefix)
	{
		this(namePrefix, true);
	}

	@Override
	public Thread newThread(Runnable r)
	{
		Thread thread = Executors.defaultThreadFactory().newThread(r);
		thread.setName(this.namePrefix + this.threadCounter.getAndIncrement());
		thread.setDaemon(this.daemon);
		return thread;
	}
}
