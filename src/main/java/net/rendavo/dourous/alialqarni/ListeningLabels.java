package net.rendavo.dourous.alialqarni;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Names of the podcast screens listed in R.array.activity_000_classes: a screen's index there and
 * the title shown for an index (the screen's label in the manifest).
 */
final class ListeningLabels
{
	private ListeningLabels()
	{
	}

	/**
	 * Exact match on full class names; -1 when the class is not listed.
	 */
	static int getLabelId(Context context, String className)
	{
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		for (int i = 0; i < classNames.length; i++)
		{
			if (classNames[i].equals(className))
				return i;
		}
		return -1;
	}

	/** The index of the calling screen itself. */
	static int getOwnLabelId(Context context)
	{
		// Uses the runtime class, so an unlisted subclass of a listed screen gives -1.
		return getLabelId(context, context.getClass().getName());
	}

	/** The app's name for an index outside the list. */
	static String getLabel(Context context, int labelId)
	{
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		// -1 from getLabelId also lands on the app's name.
		if (labelId >= 0 && labelId < classNames.length)
		{
			PackageManager packageManager = context.getPackageManager();
			try
			{
				// The activity's label, or the application's when the activity has none.
				return packageManager.getActivityInfo(new ComponentName(context, classNames[labelId]), 0)
						.loadLabel(packageManager).toString();
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// falls back to the app's name
			}
		}
		return context.getString(R.string.app_name);
	}
}
