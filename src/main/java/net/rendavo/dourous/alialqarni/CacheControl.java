package net.rendavo.dourous.alialqarni;

/**
 * The read-only view of the cache that the playlist rows use: the saved progress and the cache
 * state of an episode URI.
 */
public interface CacheControl
{
	int getProgress(String fromUri);

	/**
	 * The state a row shows for the URI; CacheState.getLabel gives its word.
	 */
	CacheItem.CacheState getStatus(String fromUri);
}
