package net.rendavo.dourous.alialqarni;

/**
 * Told of every change of an entry's cache state in an AudioCacheMap.
 */
public interface StatusListener
{
	/**
	 * fromUri names the entry that changed and status is the state it now has.
	 */
	void onStatusChanged(String fromUri, CacheItem.CacheState status);
}
