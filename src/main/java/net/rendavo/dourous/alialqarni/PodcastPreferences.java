/*
 * Preferences screen: hosts PodcastPreferencesFragment in its content container and sets a toolbar
 * as the action bar, whose up button closes the screen. getDefaultPlayMode lets other code read
 * the stored default play mode.
 */
package net.rendavo.dourous.alialqarni;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{
	protected Toolbar toolbar;
	/**
	 * Reads "DEFAULT_PLAY_MODE", the key of the fragment's list preference, falling back to
	 * STREAM; valueOf throws unless the stored text is a PlayMode name, so the list's values must
	 * match the enum names.
	 */
	public static PlayMode getDefaultPlayMode(Context context)
	{
		PlayMode mode = PlayMode.STREAM;

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (sharedPreferences != null)
		{
			mode = PlayMode.valueOf(sharedPreferences.getString(
				"DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
		}

		return mode;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.podcast_preferences_layout);
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
			.commit();

		// The toolbar is optional; when the layout lacks one, getSupportActionBar may return null
		// and the setup below is skipped.
		toolbar = findViewById(R.id.toolbar);
		if (toolbar != null)
		{
			setSupportActionBar(toolbar);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// The up button closes the screen; the item still goes on to the superclass.
		if (id == android.R.id.home)
		// will be triggered here if home indicator is pressed
		{
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// AdLoader is told each time this screen stops.
		AdLoader.onActivityStopped(this);
	}
}
