package net.rendavo.dourous.alialqarni;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the background look-ups behind the track-info dialog (tags of a track, stats of a live
 * stream); the screens keep the running one so they can cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
	/** Hears the tags of a track on the main thread; details is null when none could be read. */
	interface Listener
	{
		void onTrackInfo(TrackDetails details);
	}

	/** Reads the tags from a retriever whose source is set. */
	static TrackDetails readTags(MediaMetadataRetriever retriever)
	{
		// With no year tag the date tag is used, and both may be missing, which leaves null.
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return new TrackDetails(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				year != null ? year : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE));
	}

	static void release(MediaMetadataRetriever retriever)
	{
		try
		{
			// The retriever is not used after this. The catch exists because release is declared
			// to throw IOException.
			retriever.release();
		}
		catch (IOException e)
		{
			// nothing more to free
		}
	}
}
