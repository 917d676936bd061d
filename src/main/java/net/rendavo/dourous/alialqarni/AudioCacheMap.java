package net.rendavo.dourous.alialqarni;

import android.content.Context;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries by episode URI, oldest first. Past maxEntries the oldest entry is
 * dropped and its file deleted (reported to deleteListener). Every state change is reported to
 * statusListener. Methods are synchronized: the loader, saver and updater use maps on their own
 * threads.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDeleted(String fromUri, String toPath, boolean success);
	}

	/**
	 * With maxEntries 0, any entry put here is dropped as soon as it is added, so EMPTY stays
	 * empty.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	StatusListener statusListener;
	DeleteListener deleteListener;
	private final Map<String, CacheItem> items;

	public AudioCacheMap(final int maxEntries, final DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
		// Insertion order: reads don't refresh an entry, and putting an existing URI again keeps
		// its place.
		items = new LinkedHashMap<String, CacheItem>()
		{
			@Override
			protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest)
			{
				// Called after each put, so at most one entry goes per put. With maxEntries 3, the
				// fourth new URI drops the first.
				if (size() <= maxEntries)
					return false;
				final CacheItem item = eldest.getValue();
				// Only a downloaded entry with a path has a file to delete. The listener also
				// hears of a failed delete (success false).
				if (item.cached && item.path.length() > 0)
				{
					final boolean deleted = new File(item.path).delete();
					// The listener is read through the field, so one set after construction is
					// used.
					if (AudioCacheMap.this.deleteListener != null)
						AudioCacheMap.this.deleteListener.onDeleted(item.location, item.path, deleted);
				}
				return true;
			}
		};
	}

	/** The entry for the URI, made when there is none. */
	private CacheItem entry(final String fromUri)
	{
		// Not synchronized itself. Callers hold the lock, except load, which fills a map no other
		// thread has yet.
		CacheItem item = items.get(fromUri);
		if (item == null)
		{
			item = new CacheItem();
			item.location = fromUri;
			items.put(fromUri, item);
		}
		return item;
	}

	public synchronized boolean hasEntry(final String fromUri)
	{
		return items.containsKey(fromUri);
	}

	public synchronized CacheItem getItem(final String fromUri)
	{
		final CacheItem item = items.get(fromUri);
		// An unknown URI gives a fresh item that is not stored: state NONE, progress -1 and an
		// empty path.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean isCached(final String fromUri)
	{
		return getItem(fromUri).cached;
	}

	public synchronized void setCached(final String fromUri, final boolean cached)
	{
		entry(fromUri).cached = cached;
	}

	public synchronized CacheItem.CacheState getStatus(final String fromUri)
	{
		return getItem(fromUri).state;
	}

	public synchronized void setStatus(final String fromUri, final CacheItem.CacheState status)
	{
		final CacheItem item = entry(fromUri);
		// Only a real change reaches the listener, so setting the same state twice reports it
		// once.
		if (item.state != status)
		{
			item.state = status;
			if (statusListener != null)
				statusListener.onStatusChanged(fromUri, status);
		}
	}

	public synchronized int getProgress(final String fromUri)
	{
		return getItem(fromUri).progress;
	}

	public synchronized void setProgress(final String fromUri, final int progress)
	{
		entry(fromUri).progress = progress;
	}

	public synchronized void setProgressAndStatus(final String fromUri, final int progress, final CacheItem.CacheState status)
	{
		// Progress is set first, so a listener reading it on the status change sees the new value.
		setProgress(fromUri, progress);
		setStatus(fromUri, status);
	}

	public synchronized String getFilePath(final String fromUri)
	{
		return getItem(fromUri).path;
	}

	public synchronized void setFilePath(final String fromUri, final String path)
	{
		entry(fromUri).path = path;
	}

	public synchronized String getLocation(final String fromUri)
	{
		return getItem(fromUri).location;
	}

	/** The app's podcast folder on external storage (the Context is the one ConnectivityChecker holds). */
	public String getDirectory()
	{
		return new File(ConnectivityChecker.context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS), "audio_cache").getPath();
	}

	/** A file in getDirectory() named after the URI's last part, prefixed by the URI's hash so two URIs ending alike don't share it. */
	public String createFilePath(final String fromUri)
	{
		// toHexString reads the hash as unsigned: a hash of -1 gives "ffffffff_" followed by the
		// file name.
		return new File(getDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + AudioCacheService.getFileName(fromUri)).getPath();
	}

	/** Puts the other map's entries into this one, replacing entries with the same URI. */
	public void mergeFrom(final AudioCacheMap other)
	{
		final Map<String, CacheItem> entries;
		// The other map's lock is released before this one is taken, so two maps merging into each
		// other can't deadlock.
		synchronized (other)
		{
			entries = new HashMap<>(other.items);
		}
		synchronized (this)
		{
			// Replaced URIs keep their place. New ones go last in HashMap order, not the other
			// map's order, and may evict the oldest.
			items.putAll(entries);
		}
	}

	/** Writes the entries to the app's private file fileName. */
	synchronized void save(final Context context, final String fileName) throws IOException
	{
		try (DataOutputStream out = new DataOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))
		{
			// Layout: the count, then for each entry location, path, cached, state name and
			// progress. load reads the same order, and states are stored by name, so renaming one
			// breaks older files.
			out.writeInt(items.size());
			for (final CacheItem item : items.values())
			{
				out.writeUTF(item.location);
				out.writeUTF(item.path);
				out.writeBoolean(item.cached);
				out.writeUTF(item.state.name());
				out.writeInt(item.progress);
			}
		}
	}

	/** Reads a map written by save; a missing file throws FileNotFoundException. */
	static AudioCacheMap load(final Context context, final String fileName) throws IOException
	{
		// Reading the entries puts them into a map of the default size. A file with more entries
		// than that loses its oldest while loading, and their downloaded files are deleted.
		final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		try (DataInputStream in = new DataInputStream(context.openFileInput(fileName)))
		{
			// A count of zero or less reads no entries.
			for (int count = in.readInt(); count > 0; count--)
			{
				final CacheItem item = map.entry(in.readUTF());
				item.path = in.readUTF();
				item.cached = in.readBoolean();
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
				item.progress = in.readInt();
			}
		}
		return map;
	}
}
