/*
 * Shows the podcast preferences defined in an XML resource and keeps each list preference's
 * summary showing its chosen entry. It listens to the default shared preferences only between
 * onResume and onPause, and updates the summary of whichever list preference changed.
 */
package net.rendavo.dourous.alialqarni;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat 
	implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private ListPreference playModePreference;

	@Override
	public final void onCreatePreferences()
	{
		// Needs the preference manager from super.onCreate; without it this fails at once.
		if (preferenceManager == null)
		{
			throw new RuntimeException(
				"This should be called after super.onCreate.");
		}
		PreferenceScreen screen = preferenceManager.inflateFromResource(
			styledContext, R.xml.podcast_preferences, getPreferenceScreen());

		// Replace the current preference screen and schedule binding if it changed.
		boolean changed;
		// The old screen is detached and the new one stored only if they differ; binding is posted
		// only after init and when none is pending, so it runs once.
		if (screen != preferenceManager.preferenceScreen)
		{
			if (preferenceManager.preferenceScreen != null)
			{
				preferenceManager.preferenceScreen.onDetached();
			}
			preferenceManager.preferenceScreen = screen;
			changed = true;
		}
		else
		{
			changed = false;
		}
		if (changed && screen != null)
		{
			havePrefs = true;
			if (initDone && !handler.hasMessages(MSG_BIND_PREFERENCES))
			{
				handler.obtainMessage(MSG_BIND_PREFERENCES).sendToTarget();
			}
		}

		// onResume uses this reference, so the XML must define a list preference with this key.
		playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause()
	{
		super.onPause();

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPreferences != null)
		{
			// Pairs with the registration in onResume, so no changes are handled while paused.
			sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		}

	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Show the current entry as the summary.
		playModePreference.setSummary(playModePreference.getEntry().toString());

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPreferences != null)
		{
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Looks up the changed key on this screen; other preference types keep their summaries.
		Preference preference = findPreference(key);

		if (preference instanceof ListPreference)
		{
			ListPreference listPref = (ListPreference) preference;
			// Set summary to be the user-description for the selected value
			preference.setSummary(listPref.getEntry());
		}
	}
}
