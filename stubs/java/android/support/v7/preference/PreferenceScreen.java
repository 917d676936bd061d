/*
 * Stand-in for the preference-v7 support library (see PreferenceManager.java): the root of the
 * preferences shown by a PreferenceFragmentCompat.
 */
package android.support.v7.preference;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class PreferenceScreen extends Preference
{
	final List<Preference> children = new ArrayList<Preference>();

	public PreferenceScreen(Context context)
	{
		super(context);
	}

	/** Finds a preference by its key, or null. */
	public Preference findPreference(CharSequence key)
	{
		// Unlike the library, searches no nested groups.
		for (Preference child : children)
		{
			if (key != null && key.toString().equals(child.key))
				return child;
		}
		return null;
	}

	@Override
	public void onDetached()
	{
		super.onDetached();
		for (Preference child : children)
			child.onDetached();
	}
}
