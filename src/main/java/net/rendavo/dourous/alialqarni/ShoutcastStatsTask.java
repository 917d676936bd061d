package net.rendavo.dourous.alialqarni;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast status page (http://host:port/7.html) of a live stream. On failure the
 * listener first hears onError with the stream's uri and the error code, then gets
 * ShoutcastStats.empty(), so the dialog still opens with the title alone.
 */
final class ShoutcastStatsTask extends TrackInfoTask<String, ShoutcastStats>
{
	/** The status page could not be read. */
	static final int ERROR_NO_PAGE = -1;
	/** The page was read but is not a status page. */
	static final int ERROR_NOT_STATUS_PAGE = -3;

	interface Listener
	{
		void onSuccess(ShoutcastStats stats);

		default void onError(String uri, int error)
		{
		}
	}

	private final Listener listener;
	private String uri;
	private int error;

	ShoutcastStatsTask(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected ShoutcastStats doInBackground(String... uris)
	{
		uri = uris[0];
		// This is the code for every null before the parse, whether a non-200 answer or an
		// IOException. Only a failed parse changes it.
		error = ERROR_NO_PAGE;
		try
		{
			URL stream = new URL(uri);
			// Only the stream's scheme, host and port are kept, and its path is dropped for
			// /7.html. A uri without a port gives -1, which URL takes as the scheme's default
			// port.
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
					stream.getPort(), "/7.html").openConnection();
			// A v1 server answers a non-browser client with the stream instead of the page.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Each timeout is 10 s, so an unreachable host ends in onError rather than leaving the
			// dialog waiting.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try
			{
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					return null;
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				InputStream in = connection.getInputStream();
				byte[] buffer = new byte[4096];
				int n;
				// The size is checked before each write, so at most 65536 bytes plus one 4096-byte
				// buffer are kept.
				while ((n = in.read(buffer)) > 0 && page.size() < 65536)
					page.write(buffer, 0, n);
				in.close();
				ShoutcastStats stats = ShoutcastStats.parse(page.toString("UTF-8"));
				if (stats == null)
					error = ERROR_NOT_STATUS_PAGE;
				return stats;
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (IOException e)
		{
			return null;
		}
	}

	@Override
	protected void onPostExecute(ShoutcastStats stats)
	{
		if (stats == null)
		{
			// The error comes before onSuccess, and with the uri seen by the last doInBackground.
			listener.onError(uri, error);
			stats = ShoutcastStats.empty();
		}
		listener.onSuccess(stats);
	}
}
