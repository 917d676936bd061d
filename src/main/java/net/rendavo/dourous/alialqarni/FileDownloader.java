package net.rendavo.dourous.alialqarni;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, each download on its own thread, so that a CANCEL for a URI
 * reaches the service while its download runs. Sends DOWNLOADING, PROGRESS and then DOWNLOADED,
 * CANCELLED or ERROR (with ERROR_MESSAGE) as local broadcasts that echo the request's extras.
 * A response of an UNACCEPTABLE_MIME_TYPES type fails. The file is removed unless downloaded.
 */
public class FileDownloader extends Service
{
	private static final String EXTRA = "net.rendavo.dourous.alialqarni.extra.";

	/** The running downloads' tokens by URI; a cancel removes the token and the download stops at its next read. */
	private final Map<String, Object> running = new ConcurrentHashMap<>();
	/**
	 * stopSelf(id) stops only if no later command has arrived, so a request that comes while a
	 * download is finishing keeps the service alive.
	 */
	private volatile int lastStartId;

	@Override
	public IBinder onBind(final Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		if ("net.rendavo.dourous.alialqarni.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			// A cancel for a URI with no running download changes nothing but may stop an idle
			// service.
			running.remove(fromUri);
		}
		else
		{
			final Object token = new Object();
			// A second request for the same URI replaces the token, so the first download sees
			// itself cancelled at its next read.
			running.put(fromUri, token);
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					download(intent, token);
				}
			}).start();
		}
		lastStartId = startId;
		stopIfIdle();
		return START_NOT_STICKY;
	}

	private void stopIfIdle()
	{
		if (running.isEmpty())
			stopSelf(lastStartId);
	}

	private void download(final Intent request, final Object token)
	{
		final String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
		final File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
		String outcome = "DOWNLOADED";
		String errorMessage = null;
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
			// The message becomes the status line, e.g. "404 Not Found".
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
			// Parameters are dropped: "audio/mpeg; charset=x" gives "audio/mpeg". A missing type
			// becomes "null".
			final String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
			final ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (unacceptable != null && unacceptable.contains(type))
				throw new IOException(type);
			// An unknown length (-1) is sent as TOTAL_BYTES 0.
			final long total = Math.max(connection.getContentLength(), 0);
			send(broadcast("DOWNLOADING", request));
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
			{
				final byte[] buffer = new byte[8192];
				long bytes = 0;
				long lastSent = 0;
				for (int n; (n = in.read(buffer)) > 0; )
				{
					// Checked before writing, so the chunk read after a cancel is never written.
					if (running.get(fromUri) != token)
					{
						outcome = "CANCELLED";
						break;
					}
					out.write(buffer, 0, n);
					bytes += n;
					// The first read is reported at once, later ones at most twice a second.
					if (System.currentTimeMillis() - lastSent >= 500)
					{
						lastSent = System.currentTimeMillis();
						send(broadcast("PROGRESS", request).putExtra(EXTRA + "PROGRESS_BYTES", bytes)
								.putExtra(EXTRA + "TOTAL_BYTES", total));
					}
				}
			}
		}
		catch (IOException e)
		{
			outcome = "ERROR";
			errorMessage = getString(R.string.download_failed, e.getMessage());
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
		// A cancelled or failed download leaves no partial file.
		if (!"DOWNLOADED".equals(outcome))
			file.delete();
		// Removes the entry only while it still holds this token, so a newer request for the same
		// URI keeps its own.
		running.remove(fromUri, token);
		// ERROR_MESSAGE is null unless the outcome is ERROR.
		send(broadcast(outcome, request).putExtra(EXTRA + "ERROR_MESSAGE", errorMessage));
		stopIfIdle();
	}

	/** A new intent each time: LocalBroadcastManager hands the same object on later. */
	private static Intent broadcast(final String event, final Intent request)
	{
		return new Intent("net.rendavo.dourous.alialqarni.FileDownloader.broadcast." + event)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
	}

	private void send(final Intent intent)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
