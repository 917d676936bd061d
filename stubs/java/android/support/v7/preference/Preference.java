/*
 * Stand-in for the preference-v7 support library (see PreferenceManager.java): one preference,
 * shown as a row with its title and summary.
 */
package android.support.v7.preference;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class Preference
{
	final Context context;
	String key;
	CharSequence title;
	CharSequence summary;
	TextView summaryView;

	public Preference(Context context)
	{
		this.context = context;
	}

	public String getKey()
	{
		return key;
	}

	/** Sets the summary, and shows it at once where the row is bound. */
	public void setSummary(CharSequence summary)
	{
		this.summary = summary;
		if (summaryView != null)
			summaryView.setText(summary);
	}

	/** Called when the preference leaves the screen it was shown in. */
	public void onDetached()
	{
		summaryView = null;
	}

	void onClick(View row)
	{
	}
}
