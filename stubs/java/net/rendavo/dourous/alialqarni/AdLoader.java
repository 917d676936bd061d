/*
 * Stand-in for the ad service (not part of the app): it shows no ad. A banner request leaves its
 * container empty, and an action that would wait for an interstitial runs at once.
 */
package net.rendavo.dourous.alialqarni;

import android.app.Activity;
import android.view.ViewGroup;

final class AdLoader
{
	private AdLoader()
	{
	}

	static void loadAdInto(Activity activity, ViewGroup container)
	{
	}

	static void runWithAd(Activity activity, Runnable action)
	{
		action.run();
	}

	static void refresh()
	{
	}

	static void onActivityStopped(Activity activity)
	{
	}
}
