package net.rendavo.dourous.alialqarni;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: extras do not tell two PendingIntents apart, so each one
 * gets a code of its own.
 */
public final class PendingIntentIds
{
	private static final AtomicInteger lastId = new AtomicInteger();

	private PendingIntentIds()
	{
	}

	public static int nextId()
	{
		// Starts at 1 and counts per process, so codes repeat after a restart.
		return lastId.incrementAndGet();
	}
}
