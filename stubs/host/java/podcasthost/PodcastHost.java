/*
 * Stand-in for the podcast host the app's feeds live on (not part of the app). A small HTTP server
 * on localhost that serves the feed XML and audio files kept in stubs/host/files. Paths under
 * /slow/ serve the same files slowly, so a download can be caught while it runs. Started by the
 * tests that need it and by the start command.
 */
package podcasthost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public final class PodcastHost
{
	/** The port the app's feed URLs (res/values) name. */
	public static final int PORT = Integer.getInteger("podcast.host.port", 8931);

	private static HttpServer server;

	private PodcastHost()
	{
	}

	/** Starts the server once per process; later calls return at once. */
	public static synchronized void start() throws IOException
	{
		if (server != null)
			return;
		final File root = new File(System.getProperty("podcast.host.files", "stubs/host/files"));
		try
		{
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		}
		catch (java.net.BindException e)
		{
			// Another process on this machine (a second test run) already serves these files.
			return;
		}
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> serve(root, exchange));
		server.start();
	}

	public static synchronized void stop()
	{
		if (server != null)
		{
			server.stop(0);
			server = null;
		}
	}

	public static String url(String path)
	{
		return "http://localhost:" + PORT + "/" + path;
	}

	private static void serve(File root, HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		boolean slow = path.startsWith("/slow/");
		if (slow)
			path = path.substring("/slow".length());
		File file = new File(root, path);
		if (path.contains("..") || !file.isFile())
		{
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
		exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, file.length());
		try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody())
		{
			byte[] buffer = new byte[slow ? 512 : 8192];
			int n;
			while ((n = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, n);
				out.flush();
				if (slow)
					pause();
			}
		}
		catch (IOException e)
		{
			// The client went away (a cancelled download).
		}
		exchange.close();
	}

	private static void pause()
	{
		try
		{
			Thread.sleep(100);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	private static String contentType(String name)
	{
		if (name.endsWith(".xml"))
			return "application/rss+xml";
		if (name.endsWith(".mp3"))
			return "audio/mpeg";
		if (name.endsWith(".wav"))
			return "audio/wav";
		if (name.endsWith(".html"))
			return "text/html";
		return "application/octet-stream";
	}
}
