package net.rendavo.dourous.alialqarni;

/**
 * How an episode is played: streamed from its URL, or downloaded into the cache first and played
 * from there once the download completes.
 */
public enum PlayMode
{
	/**
	 * Plays from the URL itself; nothing is cached first.
	 */
	STREAM,
	DOWNLOAD_AND_PLAY
}
