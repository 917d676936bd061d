/*
 * Stand-in for the preference-v7 support library, which no registry serves. It has the API
 * names that the app's code calls. This class is the PreferenceManager: it inflates
 * a preference screen from an XML resource and holds the screen shown (preferenceScreen).
 */
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

public class PreferenceManager
{
	static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	final Context context;
	/** The screen currently shown. */
	public PreferenceScreen preferenceScreen;

	public PreferenceManager(Context context)
	{
		this.context = context;
	}

	/** The app's default shared preferences, where the preferences store their values. */
	public static SharedPreferences getDefaultSharedPreferences(Context context)
	{
		return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** Inflates the preferences of an XML resource into root, or into a new screen when root is null. */
	public PreferenceScreen inflateFromResource(Context styledContext, int xmlId, PreferenceScreen root)
	{
		PreferenceScreen screen = root != null ? root : new PreferenceScreen(styledContext);
		try (XmlResourceParser parser = styledContext.getResources().getXml(xmlId))
		{
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
			{
				// Only ListPreference tags become preferences; the library inflates every
				// preference type and nested screen.
				if (event == XmlPullParser.START_TAG && parser.getName().endsWith("ListPreference"))
				{
					ListPreference preference = new ListPreference(styledContext);
					preference.key = parser.getAttributeValue(ANDROID_NS, "key");
					preference.title = text(styledContext, parser, "title");
					preference.defaultValue = parser.getAttributeValue(ANDROID_NS, "defaultValue");
					preference.entries = styledContext.getResources().getTextArray(
						parser.getAttributeResourceValue(ANDROID_NS, "entries", 0));
					preference.entryValues = styledContext.getResources().getTextArray(
						parser.getAttributeResourceValue(ANDROID_NS, "entryValues", 0));
					screen.children.add(preference);
				}
			}
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Cannot inflate preferences", e);
		}
		return screen;
	}

	private static CharSequence text(Context context, XmlResourceParser parser, String name)
	{
		int id = parser.getAttributeResourceValue(ANDROID_NS, name, 0);
		return id != 0 ? context.getText(id) : parser.getAttributeValue(ANDROID_NS, name);
	}
}
