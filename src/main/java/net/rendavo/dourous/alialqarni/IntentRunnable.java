package net.rendavo.dourous.alialqarni;

import android.content.Context;
import android.content.Intent;

/** Starts an activity when run (the screens hand it to AdLoader.runWithAd). */
final class IntentRunnable implements Runnable
{
	private final Context context;
	private final Intent intent;

	IntentRunnable(Context context, Intent intent)
	{
		this.context = context;
		this.intent = intent;
	}

	@Override
	public void run()
	{
		// A context that is not an activity needs FLAG_ACTIVITY_NEW_TASK on the intent.
		context.startActivity(intent);
	}
}
