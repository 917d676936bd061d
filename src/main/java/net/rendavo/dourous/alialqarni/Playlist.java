package net.rendavo.dourous.alialqarni;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks one screen plays, with the current track and how playback moves through them.
 * Built by PlaylistBuilder (from the track arrays, expanding podcast feeds) or read back from a
 * PlaylistFile.
 */
public class Playlist
{
	public enum PlayOrder { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistSource { MANUAL, RESOURCES, FILE }

	public enum TrackAdvanceReason { MANUAL, END_OF_TRACK }

	/**
	 * Created on first use by ensureInitialized, which advance calls before shuffling.
	 */
	private static Random random;

	public String playlistId;
	public String title;
	public String description;
	public String subtitle;
	public String extra;
	public String author;
	public String language;
	public String category;
	public String imageUrl;
	/** The assets folder of asset tracks. */
	public String folder;
	public PlaylistSource source;
	public PlayOrder playOrder;
	public RepeatMode repeatMode;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	/** The episode screen that shows this playlist's tracks. */
	public String ownerClassName;
	/** The part of the playlist id before '/', which the owning screens' class names contain. */
	public String ownerClassHint;

	private final List<AudioItem> items;
	/**
	 * -1 means no current track. setCurrentIndex checks no range, so getCurrentItem may be null.
	 */
	private int currentIndex = -1;

	private Playlist(List<AudioItem> items)
	{
		this.items = items;
	}

	/** Sets up the random order of shuffled playback. */
	public static synchronized void ensureInitialized()
	{
		// Synchronized so two threads cannot each create a Random.
		if (random == null)
			random = new Random();
	}

	/** True when a track of the arrays is a podcast feed, which only EXPAND turns into tracks. */
	public static boolean needsExpansion(Context context, int typesRes, int filesRes)
	{
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesRes);
		String[] files = resources.getStringArray(filesRes);
		// Stops at the shorter array. A feed entry with an empty file does not count.
		for (int i = 0; i < types.length && i < files.length; i++)
		{
			if (AudioItem.MediaType.of(types[i]) == AudioItem.MediaType.PODCAST && files[i].length() > 0)
				return true;
		}
		return false;
	}

	/** The same playlist, perhaps in another version: the ids are equal. */
	public boolean matches(Playlist other)
	{
		// Two playlists without an id never match.
		return other != null && playlistId != null && playlistId.equals(other.playlistId);
	}

	/** The same playlist with the same tracks. */
	public boolean isSamePlaylist(Playlist other)
	{
		// URIs are compared position by position, so the same tracks in another order differ.
		if (!matches(other) || other.size() != size())
			return false;
		for (int i = 0; i < size(); i++)
		{
			if (!TextUtils.equals(getUri(i), other.getUri(i)))
				return false;
		}
		return true;
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < size(); i++)
		{
			if (items.get(i).isSameAs(item))
				return i;
		}
		return -1;
	}

	public int indexOfUri(String uri)
	{
		for (int i = 0; i < size(); i++)
		{
			if (TextUtils.equals(items.get(i).uri, uri))
				return i;
		}
		return -1;
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public boolean isCurrent(int index)
	{
		return isValidIndex(index) && index == currentIndex;
	}

	public String getUri(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int size()
	{
		return items.size();
	}

	/** Moves to the track before; from the first track only when all tracks repeat. */
	public boolean previous()
	{
		// From -1 (no current track) this moves only under ALL_TRACKS, to the last track.
		if (currentIndex > 0)
			currentIndex--;
		else if (repeatMode == RepeatMode.ALL_TRACKS && size() > 0)
			currentIndex = size() - 1;
		else
			return false;
		return true;
	}

	/**
	 * Moves to the track that plays next; false when there is none. At the end of a track
	 * ONE_TRACK plays it again; past the last track only ALL_TRACKS starts over.
	 */
	public boolean advance(TrackAdvanceReason reason)
	{
		if (size() == 0)
			return false;
		// ONE_TRACK holds the index only at the end of a track; a manual skip still moves on.
		if (reason == TrackAdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return true;
		if (playOrder == PlayOrder.SHUFFLE)
		{
			ensureInitialized();
			// Any index can come up, the current one included, and repeat mode is ignored, so
			// shuffle always returns true. In order, -1 moves to the first track.
			currentIndex = random.nextInt(size());
		}
		else if (currentIndex + 1 < size())
			currentIndex++;
		else if (repeatMode == RepeatMode.ALL_TRACKS)
			currentIndex = 0;
		else
			return false;
		return true;
	}

	/**
	 * Collects tracks and playlist details. addTracks fetches each podcast feed among the tracks
	 * (over HTTP, on the caller's thread) and adds one track per feed item; cancel() may be called
	 * from another thread while it runs.
	 */
	public static class PlaylistBuilder
	{
		public PlaylistSource source = PlaylistSource.MANUAL;
		public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String id;
		/** The episode screen's class name, which becomes the playlist's ownerClassName. */
		public String activityClass;
		public String title;
		public String description;
		public String subtitle;
		public String extra;
		public String author;
		public String language;
		public String category;
		public String imageUrl;

		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * volatile because cancel() writes it from another thread while addTracks reads it.
		 */
		private volatile PlaylistFile.FileState state = PlaylistFile.FileState.PENDING;
		/**
		 * The feed being read, kept so cancel() can disconnect it.
		 */
		private volatile HttpURLConnection connection;

		/** The tracks come later, from fromResources. */
		public PlaylistBuilder(Context context)
		{
		}

		public PlaylistBuilder(String playlistId, String title)
		{
			this.id = playlistId;
			this.title = title;
		}

		/** One track per entry of the arrays, as it stands: feeds are not expanded here. */
		public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
		{
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesRes);
			String[] titles = resources.getStringArray(titlesRes);
			String[] descriptions = resources.getStringArray(descriptionsRes);
			String[] types = resources.getStringArray(typesRes);
			// Titles, descriptions and types need at least as many entries as files, or the index
			// throws.
			for (int i = 0; i < files.length; i++)
				items.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.MediaType.of(types[i])));
			source = PlaylistSource.RESOURCES;
			return this;
		}

		/**
		 * Adds the tracks, a podcast feed as the tracks of its items. A feed that cannot be read
		 * fails the builder, and build() then returns null.
		 */
		public PlaylistBuilder addTracks(String[] urls, String[] titles, String[] descriptions, String[] types)
		{
			// Only a pending or running builder adds tracks. After a failure, a cancel or build()
			// the call adds nothing.
			if (state == PlaylistFile.FileState.PENDING)
				state = PlaylistFile.FileState.RUNNING;
			// The state is checked per entry, so a failed or cancelled feed skips all later
			// entries.
			for (int i = 0; i < urls.length && state == PlaylistFile.FileState.RUNNING; i++)
			{
				AudioItem.MediaType type = AudioItem.MediaType.of(types[i]);
				if (type != AudioItem.MediaType.PODCAST)
				{
					items.add(new AudioItem(titles[i], descriptions[i], urls[i], type));
					continue;
				}
				try
				{
					// The feed's items take the place of this entry, in feed order.
					addFeed(urls[i]);
				}
				catch (IOException | XmlPullParserException | RuntimeException e)
				{
					// Also a bad duration, or a connection that cancel() broke from another
					// thread while it was being set up.
					if (state == PlaylistFile.FileState.RUNNING)
						state = PlaylistFile.FileState.FAILED;
				}
			}
			return this;
		}

		private void addFeed(String url) throws IOException, XmlPullParserException
		{
			HttpURLConnection feedConnection = (HttpURLConnection) new URL(url).openConnection();
			// Published before connecting, so a cancel() during getInputStream can break the
			// connection.
			connection = feedConnection;
			try (InputStream in = feedConnection.getInputStream())
			{
				XmlPullParser parser = Xml.newPullParser();
				// Tags keep their prefix ("itunes:author").
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(in, null);
				AudioItem item = null;
				// A cancel stops between events. Items read so far stay in the list, but build()
				// returns null.
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next())
				{
					String name = parser.getName();
					if (event == XmlPullParser.END_TAG && "item".equals(name))
					{
						// The item is added as it stands; without an enclosure its uri stays null.
						items.add(item);
						item = null;
					}
					if (event != XmlPullParser.START_TAG)
						continue;
					// Every feed item is AUDIO, whatever the enclosure says. A duration that is
					// not numeric throws NumberFormatException, which fails the whole builder in
					// addTracks.
					if ("item".equals(name))
						item = new AudioItem(null, null, null, AudioItem.MediaType.AUDIO);
					else if ("enclosure".equals(name) && item != null)
						item.uri = parser.getAttributeValue(null, "url");
					else if ("pubDate".equals(name) && item != null)
						item.date = parser.nextText();
					else if ("itunes:duration".equals(name) && item != null)
						item.durationSeconds = toSeconds(parser.nextText());
					else if ("title".equals(name))
					{
						// Channel title and description overwrite the builder's own; with several
						// feeds the last one wins.
						if (item != null)
							item.title = parser.nextText();
						else
							title = parser.nextText();
					}
					else if ("description".equals(name))
					{
						// Tags inside an item other than those above are ignored; outside items,
						// readChannelDetail keeps a few.
						if (item != null)
							item.description = parser.nextText();
						else
							description = parser.nextText();
					}
					else if (item == null)
						readChannelDetail(parser, name);
				}
			}
			finally
			{
				feedConnection.disconnect();
			}
		}

		private void readChannelDetail(XmlPullParser parser, String name) throws IOException, XmlPullParserException
		{
			// Each match overwrites the last, so the last itunes:category read is kept.
			if ("itunes:author".equals(name))
				author = parser.nextText();
			else if ("language".equals(name))
				language = parser.nextText();
			else if ("itunes:subtitle".equals(name))
				subtitle = parser.nextText();
			else if ("itunes:category".equals(name))
				category = parser.getAttributeValue(null, "text");
			else if ("itunes:image".equals(name))
				imageUrl = parser.getAttributeValue(null, "href");
		}

		/** "1:02:03", "2:03" or "123" in seconds. */
		private static int toSeconds(String duration)
		{
			// "1:02:03" gives ((1 * 60) + 2) * 60 + 3 = 3723. An empty part throws
			// NumberFormatException.
			int seconds = 0;
			for (String part : duration.trim().split(":"))
				seconds = seconds * 60 + Integer.parseInt(part.trim());
			return seconds;
		}

		/** Null when adding the tracks failed or was cancelled. */
		public Playlist build()
		{
			// A builder that never ran addTracks is still PENDING and builds normally.
			if (state == PlaylistFile.FileState.FAILED || state == PlaylistFile.FileState.CANCELLED)
				return null;
			state = PlaylistFile.FileState.DONE;
			// The items are copied, so later additions to the builder do not reach the playlist.
			Playlist playlist = new Playlist(new ArrayList<>(items));
			playlist.playlistId = id;
			playlist.title = title;
			playlist.description = description;
			playlist.subtitle = subtitle;
			playlist.extra = extra;
			playlist.author = author;
			playlist.language = language;
			playlist.category = category;
			playlist.imageUrl = imageUrl;
			playlist.source = source;
			playlist.playOrder = playOrder;
			playlist.repeatMode = repeatMode;
			playlist.ownerClassName = activityClass;
			// "lectures/12" gives "lectures". An id without '/', or starting with it, gives the
			// whole id.
			int slash = id != null ? id.indexOf('/') : -1;
			playlist.ownerClassHint = slash > 0 ? id.substring(0, slash) : id;
			return playlist;
		}

		/** Stops a running addTracks, also in the middle of reading a feed. */
		public void cancel()
		{
			// Set before disconnecting, so the exception the disconnect causes in addFeed is not
			// counted as a failure.
			state = PlaylistFile.FileState.CANCELLED;
			HttpURLConnection feedConnection = connection;
			if (feedConnection != null)
				feedConnection.disconnect();
		}

		public boolean isCancelled()
		{
			return state == PlaylistFile.FileState.CANCELLED;
		}

		public boolean isPending()
		{
			return state == PlaylistFile.FileState.PENDING;
		}

		public boolean isRunning()
		{
			return state == PlaylistFile.FileState.RUNNING;
		}
	}

	/**
	 * A playlist saved as JSON in the app's files, with the time it was saved. open() reads the
	 * file, readPlaylist() then rebuilds the playlist from it.
	 */
	public static class PlaylistFile
	{
		public enum FileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile FileState state = FileState.PENDING;
		/** When the file was saved, in ms since the epoch. */
		public long timestamp;

		private Playlist playlist;
		private JSONObject json;

		public PlaylistFile()
		{
		}

		public PlaylistFile(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/** Throws FileNotFoundException when there is no such file. */
		public void open(Context context, String fileName) throws IOException
		{
			state = FileState.RUNNING;
			try (InputStream in = context.openFileInput(fileName))
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// A cancel is seen only after the whole file has been read.
				for (int n; (n = in.read(buffer)) > 0; )
					bytes.write(buffer, 0, n);
				// A cancel leaves json null and the state CANCELLED; readPlaylist needs a json
				// that is not null.
				if (isCancelled())
					return;
				JSONObject read = new JSONObject(bytes.toString("UTF-8"));
				// A file without a timestamp fails as an IOException.
				timestamp = read.getLong("timestamp");
				// Assigned last, so json is set only when the timestamp was read too.
				json = read;
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
			finally
			{
				// A cancel during the read keeps CANCELLED. Any exception leaves json null and the
				// state FAILED.
				if (state == FileState.RUNNING)
					state = json != null ? FileState.DONE : FileState.FAILED;
			}
		}

		public Playlist readPlaylist(Context context) throws IOException
		{
			try
			{
				// A missing key reads back as null, not as an empty string.
				PlaylistBuilder builder = new PlaylistBuilder(json.optString("playlistId", null), json.optString("title", null));
				builder.description = json.optString("description", null);
				builder.subtitle = json.optString("subtitle", null);
				builder.extra = json.optString("extra", null);
				builder.author = json.optString("author", null);
				builder.language = json.optString("language", null);
				builder.category = json.optString("category", null);
				builder.imageUrl = json.optString("imageUrl", null);
				builder.activityClass = json.optString("ownerClassName", null);
				builder.source = PlaylistSource.FILE;
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++)
				{
					// mediaType is read back by enum name, so renaming an AudioItem.MediaType
					// constant breaks older files.
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.optString("title", null), track.optString("description", null),
						track.getString("uri"), AudioItem.MediaType.valueOf(track.getString("mediaType")));
					item.date = track.optString("date", null);
					// 0 when absent.
					item.durationSeconds = track.optInt("durationSeconds");
					builder.items.add(item);
				}
				return builder.build();
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
		}

		public void save(Context context, String fileName) throws IOException
		{
			state = FileState.RUNNING;
			// MODE_PRIVATE rewrites the file from the start.
			try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE))
			{
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items)
				{
					// put with a null value leaves the key out, and readPlaylist reads it back as
					// null.
					tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
						.put("uri", item.uri).put("mediaType", item.mediaType.name())
						.put("date", item.date).put("durationSeconds", item.durationSeconds));
				}
				JSONObject saved = new JSONObject().put("timestamp", System.currentTimeMillis())
					.put("playlistId", playlist.playlistId).put("title", playlist.title)
					.put("description", playlist.description).put("subtitle", playlist.subtitle)
					.put("extra", playlist.extra).put("author", playlist.author).put("language", playlist.language)
					.put("category", playlist.category).put("imageUrl", playlist.imageUrl)
					.put("ownerClassName", playlist.ownerClassName).put("tracks", tracks);
				out.write(saved.toString().getBytes("UTF-8"));
				// DONE only after the write; any exception leaves RUNNING, which finally turns
				// into FAILED.
				state = FileState.DONE;
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
			finally
			{
				if (state == FileState.RUNNING)
					state = FileState.FAILED;
			}
		}

		public boolean isCancelled()
		{
			return state == FileState.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == FileState.FAILED;
		}

		public boolean isPending()
		{
			return state == FileState.PENDING;
		}

		public boolean isRunning()
		{
			return state == FileState.RUNNING;
		}
	}
}
