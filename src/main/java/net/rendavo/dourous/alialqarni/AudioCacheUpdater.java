package net.rendavo.dourous.alialqarni;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (the
 * registered map, else the file read) and saves that file; then broadcasts SAVED or ERROR, echoing
 * the request (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started in the foreground.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.notification(this));
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		final String fileName = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.KEY");
		String outcome = "SAVED";
		try
		{
			// The registered map is preferred so the change shows in the map the screens hold. A
			// map read from the file is saved but not registered.
			AudioCacheMap cache = AudioCacheService.getRegisteredCache(fileName);
			if (cache == null)
				cache = AudioCacheMap.load(this, fileName);
			// Cached flag and path are set before the status, so a status listener sees them.
			cache.setCached(key, true);
			cache.setFilePath(key, intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.PATH"));
			cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			// The whole map is rewritten, not only this entry.
			cache.save(this, fileName);
		}
		catch (IOException e)
		{
			outcome = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent("net.rendavo.dourous.alialqarni.AudioCacheUpdater.broadcast." + outcome)
						.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
