package net.rendavo.dourous.alialqarni;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and tells the callback on the main thread
 * whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onComplete(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(final DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths)
	{
		// Only the first path is used. The result is false when the file is missing or could not
		// be deleted.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(final Boolean success)
	{
		// Runs on the main thread; the callback must not be null.
		callback.onComplete(success);
	}
}
