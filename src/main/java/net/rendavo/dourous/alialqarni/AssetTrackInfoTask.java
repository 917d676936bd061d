/*
 * Reads the tags of an asset track on a background step with MediaMetadataRetriever and hands the
 * result, or null if reading fails, to the listener.
 */
package net.rendavo.dourous.alialqarni;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a track kept in the app's assets. */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackDetails>
{
	private final Listener listener;

	AssetTrackInfoTask(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackDetails doInBackground(AssetFileDescriptor... files)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// The offset and length limit reading to the asset's bytes within the descriptor's
			// file; only the first descriptor is read.
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			return readTags(retriever);
		}
		catch (RuntimeException e)
		{
			return null;
		}
		finally
		{
			// Runs after both the return and the null path, so the retriever is always released.
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackDetails details)
	{
		listener.onTrackInfo(details);
	}
}
