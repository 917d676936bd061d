package net.rendavo.dourous.alialqarni;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME (AudioCacheService.registerCache) to that private
 * file, then broadcasts SAVED or ERROR with FILENAME. Started in the foreground.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Foreground from creation, before any intent is handled. The updater uses the same
		// notification id.
		startForeground(R.id.audio_cache_file_notification, notification(this));
	}

	/** The notification the saver and the updater show while they write a cache file. */
	static Notification notification(final Context context)
	{
		// "audio_cache" is the notification channel id.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(context.getString(R.string.audio_cache_saving))
				.build();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		final String fileName = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.FILENAME");
		final AudioCacheMap cache = AudioCacheService.getRegisteredCache(fileName);
		// Starts as ERROR, so both a missing registered map and a failed write report ERROR.
		String outcome = "ERROR";
		try
		{
			if (cache != null)
			{
				cache.save(this, fileName);
				outcome = "SAVED";
			}
		}
		catch (IOException ignored)
		{
		}
		// The request's extras are echoed, FILENAME among them.
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent("net.rendavo.dourous.alialqarni.AudioCacheSaver.broadcast." + outcome)
						.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
