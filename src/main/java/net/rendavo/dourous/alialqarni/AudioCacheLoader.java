package net.rendavo.dourous.alialqarni;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private cache file FILENAME and registers it (AudioCacheService.registerCache) under
 * that name, then broadcasts LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		final String fileName = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.FILENAME");
		String outcome = "LOADED";
		try
		{
			// When the file is missing, nothing is registered under the name.
			AudioCacheService.registerCache(fileName, AudioCacheMap.load(this, fileName));
		}
		catch (FileNotFoundException e)
		{
			outcome = "FILE_NOT_FOUND";
		}
		catch (IOException e)
		{
			outcome = "ERROR";
		}
		// putExtras copies the request's extras, so receivers get FILENAME and MERGE_AND_DELETE
		// back with the outcome.
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent("net.rendavo.dourous.alialqarni.AudioCacheLoader.broadcast." + outcome)
						.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
