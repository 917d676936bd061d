package net.rendavo.dourous.alialqarni;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of podcast feeds: RFC 822 pubDates (with or without the day name), ISO dates
 * and plain years. Gives null for text in none of these forms.
 */
final class DateParser
{
	private static final String[] PATTERNS = {
		"EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z",
		"yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd", "yyyy"
	};

	private DateParser()
	{
	}

	static Date parse(String text)
	{
		if (text == null)
			return null;
		for (String pattern : PATTERNS)
		{
			// A new format for each pattern, since SimpleDateFormat is not thread-safe. Locale.US
			// keeps day and month names in English whatever the phone's language is.
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			// Strict parsing makes a day of 32 fail instead of rolling into the next month.
			format.setLenient(false);
			try
			{
				// parse may match only the start of the text and ignore the rest, so the longer
				// patterns come first; "yyyy-MM-dd" would otherwise swallow an ISO timestamp.
				return format.parse(text.trim());
			}
			catch (ParseException e)
			{
				// try the next form
			}
		}
		return null;
	}
}
