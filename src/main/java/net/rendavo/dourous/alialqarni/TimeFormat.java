package net.rendavo.dourous.alialqarni;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Text for playback times ("m:ss", or "h:mm:ss" from one hour on) and download progress.
 */
final class TimeFormat
{
	private TimeFormat()
	{
	}

	/** A position or length in milliseconds. */
	static String formatTime(int ms)
	{
		// Milliseconds are truncated, so 59999 shows as "0:59".
		return formatDuration(ms / 1000);
	}

	static String formatDuration(int seconds)
	{
		int hours = seconds / 3600;
		// Minutes wrap at 60 only with an hour field shown. 3725 s gives "1:02:05" and 125 s gives
		// "2:05".
		int minutes = (seconds / 60) % 60;
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}

	/** format takes the received and the total size, each as a short file size ("1.2 MB"). */
	static String formatProgressOfTotal(Context context, long bytes, long totalBytes, String format)
	{
		// The sizes follow the device's locale and units, unlike the times above.
		return String.format(format, Formatter.formatShortFileSize(context, bytes),
				Formatter.formatShortFileSize(context, totalBytes));
	}

	static String formatProgress(Context context, long bytes, String format)
	{
		return String.format(format, Formatter.formatShortFileSize(context, bytes));
	}

	/** Byte counts in KiB, so a progress bar's value and maximum fit an int. */
	static int scaleBytes(long bytes)
	{
		// The division truncates, so 1023 bytes scale to 0. An int of KiB holds up to 2 TiB.
		return (int) (bytes / 1024);
	}
}
