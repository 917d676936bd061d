/*
 * Stand-in for the preference-v7 support library (see PreferenceManager.java), with the fields
 * that the app's fragment uses: havePrefs = a screen is set, initDone = the view is ready,
 * handler = binds the screen (MSG_BIND_PREFERENCES).
 * Subclasses fill the screen in onCreatePreferences().
 */
package android.support.v7.preference;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public abstract class PreferenceFragmentCompat extends Fragment
{
	protected static final int MSG_BIND_PREFERENCES = 1;

	protected PreferenceManager preferenceManager;
	protected boolean havePrefs;
	protected boolean initDone;
	protected Context styledContext;
	protected final Handler handler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(android.os.Message msg)
		{
			if (msg.what == MSG_BIND_PREFERENCES)
				bindPreferences();
		}
	};
	private LinearLayout list;

	/** Fills the preference screen. */
	public abstract void onCreatePreferences();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		styledContext = getActivity();
		preferenceManager = new PreferenceManager(styledContext);
		// The support library calls onCreatePreferences with a saved-state Bundle and a root key;
		// this stub calls it with no arguments.
		onCreatePreferences();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The support library lists preferences in a RecyclerView; this stub puts plain rows in a
		// LinearLayout inside a ScrollView.
		ScrollView scroll = new ScrollView(inflater.getContext());
		list = new LinearLayout(inflater.getContext());
		list.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(list);
		return scroll;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		if (havePrefs)
			bindPreferences();
		initDone = true;
	}

	@Override
	public void onDestroyView()
	{
		handler.removeMessages(MSG_BIND_PREFERENCES);
		initDone = false;
		list = null;
		super.onDestroyView();
	}

	/** The screen shown. */
	public PreferenceScreen getPreferenceScreen()
	{
		return preferenceManager != null ? preferenceManager.preferenceScreen : null;
	}

	/** Finds a preference of the screen by key. */
	public Preference findPreference(CharSequence key)
	{
		return getPreferenceScreen() != null ? getPreferenceScreen().findPreference(key) : null;
	}

	private void bindPreferences()
	{
		if (list == null || getPreferenceScreen() == null)
			return;
		list.removeAllViews();
		int padding = (int) (16 * styledContext.getResources().getDisplayMetrics().density);
		for (final Preference preference : getPreferenceScreen().children)
		{
			LinearLayout row = new LinearLayout(styledContext);
			row.setOrientation(LinearLayout.VERTICAL);
			row.setPadding(padding, padding, padding, padding);
			TextView title = new TextView(styledContext);
			title.setTextSize(18);
			title.setText(preference.title);
			preference.summaryView = new TextView(styledContext);
			preference.summaryView.setText(preference.summary);
			row.addView(title);
			row.addView(preference.summaryView);
			row.setOnClickListener(preference::onClick);
			list.addView(row);
		}
	}
}
