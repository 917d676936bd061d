/*
 * Stand-in for the preference-v7 support library (see d.java), keeping the field and method
 * names that the app's fragment uses: a = the PreferenceManager, b = a screen is set, c = the
 * view is ready, e = the handler that binds the screen (message 1), d_3 = the styled context.
 * Subclasses fill the screen in a() (onCreatePreferences).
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
	private static final int MSG_BIND_PREFERENCES = 1;

	protected d a;
	protected boolean b;
	protected boolean c;
	protected Context d_3;
	protected final Handler e = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(android.os.Message msg)
		{
			if (msg.what == MSG_BIND_PREFERENCES)
				bindPreferences();
		}
	};
	private LinearLayout list;

	/** Fills the preference screen (onCreatePreferences). */
	public abstract void a();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		d_3 = getActivity();
		a = new d(d_3);
		a();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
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
		if (b)
			bindPreferences();
		c = true;
	}

	@Override
	public void onDestroyView()
	{
		e.removeMessages(MSG_BIND_PREFERENCES);
		c = false;
		list = null;
		super.onDestroyView();
	}

	/** The screen shown (getPreferenceScreen). */
	public PreferenceScreen b()
	{
		return a != null ? a.c : null;
	}

	/** Finds a preference of the screen by key (findPreference). */
	public Preference a(CharSequence key)
	{
		return b() != null ? b().c(key) : null;
	}

	private void bindPreferences()
	{
		if (list == null || b() == null)
			return;
		list.removeAllViews();
		int padding = (int) (16 * d_3.getResources().getDisplayMetrics().density);
		for (final Preference preference : b().children)
		{
			LinearLayout row = new LinearLayout(d_3);
			row.setOrientation(LinearLayout.VERTICAL);
			row.setPadding(padding, padding, padding, padding);
			TextView title = new TextView(d_3);
			title.setTextSize(18);
			title.setText(preference.title);
			preference.summaryView = new TextView(d_3);
			preference.summaryView.setText(preference.summary);
			row.addView(title);
			row.addView(preference.summaryView);
			row.setOnClickListener(preference::onClick);
			list.addView(row);
		}
	}
}
