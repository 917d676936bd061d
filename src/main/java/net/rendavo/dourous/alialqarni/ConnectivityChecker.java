package net.rendavo.dourous.alialqarni;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage checks. The callers pass no Context: AudioCacheService.onCreate sets the
 * application context here, and every caller runs with the cache service created.
 */
public final class ConnectivityChecker
{
	/**
	 * Null until AudioCacheService.onCreate sets it; a check before that throws
	 * NullPointerException.
	 */
	static Context context;

	private ConnectivityChecker()
	{
	}

	private static NetworkInfo activeNetwork()
	{
		// getActiveNetworkInfo gives null with no network, and both checks treat that as offline.
		return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}

	/** A network is connected or being connected: enough to queue a download. */
	public static boolean isConnected()
	{
		final NetworkInfo network = activeNetwork();
		return network != null && network.isConnectedOrConnecting();
	}

	/** A network is connected and can pass data. */
	public static boolean isOnline()
	{
		final NetworkInfo network = activeNetwork();
		return network != null && network.isConnected();
	}

	public static boolean isExternalStorageAvailable()
	{
		// Only MEDIA_MOUNTED counts; storage mounted read-only (MEDIA_MOUNTED_READ_ONLY) does not.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
