/*
 * Stand-in for the preference-v7 support library (see PreferenceManager.java): a preference
 * whose value is one of a list of entries, chosen in a dialog and stored in the default shared
 * preferences.
 */
package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

public class ListPreference extends Preference
{
	CharSequence[] entries;
	CharSequence[] entryValues;
	String defaultValue;

	public ListPreference(Context context)
	{
		super(context);
	}

	String getValue()
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
	}

	private int findIndexOfValue(String value)
	{
		for (int i = 0; value != null && i < entryValues.length; i++)
		{
			if (value.contentEquals(entryValues[i]))
				return i;
		}
		return -1;
	}

	/** The entry shown for the current value, or null when the value is none of the entries. */
	public CharSequence getEntry()
	{
		int index = findIndexOfValue(getValue());
		return index >= 0 ? entries[index] : null;
	}

	@Override
	void onClick(View row)
	{
		new AlertDialog.Builder(row.getContext())
			.setTitle(title)
			.setSingleChoiceItems(entries, findIndexOfValue(getValue()), (dialog, which) -> {
				// Listeners of the shared preferences are told of the change, and update summaries.
				PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, entryValues[which].toString()).apply();
				dialog.dismiss();
			})
			.show();
	}
}
