package net.rendavo.dourous.alialqarni;

/**
 * The figures of a SHOUTcast v1 status page (7.html: "current,status,peak,max,unique,bitrate,
 * song title"). empty() is the shared "no stats" value, compared by identity.
 */
final class ShoutcastStats
{
	private static final ShoutcastStats EMPTY = new ShoutcastStats(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	final int online;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String songTitle;

	private ShoutcastStats(int currentListeners, int online, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle)
	{
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	static ShoutcastStats empty()
	{
		return EMPTY;
	}

	/** The song playing now; "" when unknown. */
	String getDescription()
	{
		return songTitle;
	}

	/** Null when the page is not in the 7.html form. */
	static ShoutcastStats parse(String page)
	{
		// Tags are stripped before the split, and the limit of 7 keeps any commas in the song
		// title inside the last field. For example, "<body>3,1,10,100,5,128,A, B</body>" gives the
		// title "A, B".
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// A page with fewer than seven comma-separated parts cannot be a status line. A non-number
		// in the first six fields also ends in null, below.
		if (fields.length < 7)
			return null;
		try
		{
			return new ShoutcastStats(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}
