package net.rendavo.dourous.alialqarni;

import android.content.Context;

/**
 * One entry of the audio cache: the episode URI it is kept under (location), the file its bytes
 * are downloaded to, whether that file holds them, its state and the saved playback progress.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED, STREAMING;

		/** The state's word for the screens, from the array cache_state_labels (in this order). */
		public String getLabel(final Context context)
		{
			// Indexed by ordinal. The array needs one label per state in enum order; adding or
			// reordering states without it gives wrong labels or an
			// ArrayIndexOutOfBoundsException.
			return context.getResources().getStringArray(R.array.cache_state_labels)[ordinal()];
		}
	}

	public String location = "";
	public boolean cached;
	public CacheState state = CacheState.NONE;
	/**
	 * An empty path means no file.
	 */
	String path = "";
	/**
	 * -1 means no progress saved.
	 */
	int progress = -1;

	static CacheItem empty()
	{
		return new CacheItem();
	}
}
