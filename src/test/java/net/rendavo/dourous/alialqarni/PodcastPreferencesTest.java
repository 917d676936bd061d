/*
 * Robolectric tests of the PodcastPreferences screen. One test opens the screen, checks the
 * toolbar title and the shown rows, and picks the second play mode in the dialog. It then checks
 * the stored string, what getDefaultPlayMode returns and the new summary. The other two tests
 * check the default when nothing is stored and that the home item finishes the activity.
 */
package net.rendavo.dourous.alialqarni;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest
{
	/**
	 * Adds the text of view and of every TextView below it to out, depth-first in child order, and
	 * returns out so a call can start from a new list.
	 */
	private static List<String> texts(View view, List<String> out)
	{
		if (view instanceof TextView)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
		return out;
	}

	/**
	 * Returns the first TextView, depth-first, whose text equals text exactly, or null when none
	 * matches.
	 */
	private static View findText(View view, String text)
	{
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void choosingThePlayModeStoresItAndUpdatesTheSummary()
	{
		PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		assertEquals(activity.getString(R.string.options_menu_preferences), toolbar.getTitle().toString());

		View content = activity.findViewById(R.id.podcast_pref_content);
		List<String> shown = texts(content, new ArrayList<String>());
		assertTrue(shown.toString(), shown.contains("Play episodes"));
		assertTrue(shown.toString(), shown.contains("Stream"));

		((View) findText(content, "Play episodes").getParent()).performClick();
		// The click on the title's parent row opens the choice dialog, which is the latest dialog
		// Robolectric recorded.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Index 1 is the second entry, which the asserts below expect to store DOWNLOAD_AND_PLAY.
		shadowOf(dialog).clickOnItem(1);
		// Runs the pending main-looper work, so effects posted by the choice happen before the
		// checks.
		shadowOf(activity.getMainLooper()).idle();

		Context context = RuntimeEnvironment.getApplication();
		assertEquals("DOWNLOAD_AND_PLAY",
			PreferenceManager.getDefaultSharedPreferences(context).getString("DEFAULT_PLAY_MODE", null));
		assertEquals(PlayMode.DOWNLOAD_AND_PLAY, PodcastPreferences.getDefaultPlayMode(context));
		assertTrue(texts(content, new ArrayList<String>()).contains("Download, then play"));
	}

	@Test
	public void nothingStoredMeansStream()
	{
		// Robolectric gives each test fresh shared preferences, so the choice stored by the first
		// test is not seen here.
		assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void homeFinishesTheScreen()
	{
		ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
		controller.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(controller.get().isFinishing());
	}
}
