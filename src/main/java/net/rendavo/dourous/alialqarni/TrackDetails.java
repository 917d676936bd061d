package net.rendavo.dourous.alialqarni;

/** Tags read from a track; a field is null when the track has no such tag. */
final class TrackDetails
{
	/**
	 * year may hold the date tag when the track has no year tag; see TrackInfoTask.readTags.
	 */
	final String artist;
	final String album;
	final String year;

	TrackDetails(String artist, String album, String year)
	{
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
