package net.rendavo.dourous.alialqarni;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an episode, an audio file, an asset, a live stream or, before
 * expansion, a podcast feed.
 */
public class AudioItem implements Parcelable
{
	/** What a track is; the track-type strings in the resources name these, in any case. */
	public enum MediaType
	{
		AUDIO,
		ASSET,
		LIVE,
		PODCAST;

		public boolean isLive()
		{
			return this == LIVE;
		}

		static MediaType of(String type)
		{
			for (MediaType mediaType : values())
			{
				// Case is ignored. A null or unknown type falls back to AUDIO.
				if (mediaType.name().equalsIgnoreCase(type))
					return mediaType;
			}
			return AUDIO;
		}
	}

	public String title;
	public String description;
	public String uri;
	public String artist;
	public String album;
	public String date;
	public int durationSeconds;
	public MediaType mediaType;

	AudioItem(String title, String description, String uri, MediaType mediaType)
	{
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.mediaType = mediaType;
	}

	public static AudioItem empty()
	{
		return new AudioItem("", "", "", MediaType.AUDIO);
	}

	public static boolean isSameTrack(AudioItem a, AudioItem b)
	{
		// Two nulls are the same track; a null and an item are not.
		return a == b || (a != null && a.isSameAs(b));
	}

	public boolean isSameAs(AudioItem other)
	{
		// Tracks match by uri and title. TextUtils.equals treats two nulls as equal.
		return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
	}

	/** A file on a web server, which the cache can download. */
	public boolean isDownloadable()
	{
		// The scheme test is case-sensitive.
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isLocalFile()
	{
		return uri != null && (uri.startsWith("/") || uri.startsWith("file:"));
	}

	/** Played as it is, never through the cache: assets and live streams. */
	public boolean isDirectPlayback()
	{
		// mediaType must be set; every constructor path here sets it.
		return isAsset() || mediaType.isLive();
	}

	/** A live stream has no end, so it is never downloaded. */
	public boolean isCachingDisabled()
	{
		return mediaType.isLive();
	}

	public boolean isAsset()
	{
		return mediaType == MediaType.ASSET;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(title);
		out.writeString(description);
		out.writeString(uri);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(date);
		out.writeInt(durationSeconds);
		// Written last and by name, and read back in the same order. mediaType must not be null
		// when parcelled.
		out.writeString(mediaType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// Java evaluates arguments left to right, so title, description and uri are read in
			// the order they were written.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.date = in.readString();
			item.durationSeconds = in.readInt();
			// valueOf, not of(): the name was written by name(), so an exact match is expected.
			item.mediaType = MediaType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
