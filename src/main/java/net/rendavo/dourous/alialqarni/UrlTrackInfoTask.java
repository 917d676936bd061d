/*
 * Opens a track at a URL in a retriever off the main thread and passes its tags, or null when
 * reading fails, to the listener.
 */
package net.rendavo.dourous.alialqarni;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track at a URL. */
final class UrlTrackInfoTask extends TrackInfoTask<String, TrackDetails>
{
	private final Listener listener;

	UrlTrackInfoTask(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackDetails doInBackground(String... uris)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return readTags(retriever);
		}
		catch (RuntimeException e)
		{
			return null;
		}
		finally
		{
			// Runs after the tags are read, on success and failure alike.
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackDetails details)
	{
		listener.onTrackInfo(details);
	}
}
