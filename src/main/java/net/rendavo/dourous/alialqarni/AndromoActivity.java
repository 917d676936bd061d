package net.rendavo.dourous.alialqarni;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate calls the setContentView() hook, then, when the screen
 * enables it, makes the layout's Toolbar (id toolbar) the action bar, with an up arrow when the
 * parent screen is reachable. The parent is the entry of getParentClassNamesArray() whose class
 * name begins this detail screen's class name (Podcast31396 for Podcast31396_Episode).
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	public abstract String[] getParentClassNamesArray();

	/**
	 * Called once the toolbar is set up. The base has no colour swatch of its own, so it passes
	 * -1 for both colours ("none").
	 */
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
	}

	/** Posted once after onCreate; screens load their banner again here. */
	public void onDelayedAdLoad()
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must be set before the lookup below, or findViewById finds no toolbar.
		setContentView();
		if (isToolbarEnabled())
		{
			Toolbar toolbar = findViewById(R.id.toolbar);
			// A layout without a view of id toolbar keeps the window's own action bar, but
			// onToolbarSwatchReady is still called.
			if (toolbar != null)
			{
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null)
					actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
			onToolbarSwatchReady(-1, -1);
		}
		// Posting runs the ad load after onCreate returns, on the main thread; a screen that
		// finished in the meantime skips it.
		getWindow().getDecorView().post(new Runnable()
		{
			@Override
			public void run()
			{
				if (!isFinishing())
					onDelayedAdLoad();
			}
		});
	}

	protected void setToolbarTitle(int resId)
	{
		setTitle(resId);
	}

	/**
	 * The screens inflate their own menu first and then call this; showMenu is the result they
	 * want for the menu being shown.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu)
	{
		// The menu shows only when both the base result and showMenu are true.
		return super.onCreateOptionsMenu(menu) && showMenu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Home is handled here only when the parent is reachable; otherwise the superclass gets
		// it.
		if (item.getItemId() == android.R.id.home && isParentReachable())
		{
			Intent intent = new Intent();
			intent.setClassName(this, getParentClassName());
			// CLEAR_TOP makes an existing parent in the task come forward, with the screens above
			// it removed, instead of a second copy being stacked; this screen then finishes.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** The parent screen's class name, or null for a screen without one. */
	String getParentClassName()
	{
		if (!isDetailActivity())
			return null;
		String name = getClass().getName();
		String[] classNames = getParentClassNamesArray();
		if (classNames != null)
		{
			for (String className : classNames)
			{
				// An exact match is skipped so a screen is never its own parent. The first prefix
				// match wins, so the array order matters: Podcast3 would also match
				// Podcast31396_Episode.
				if (!className.equals(name) && name.startsWith(className))
					return className;
			}
		}
		return null;
	}

	/**
	 * Answers, once per screen class, whether its parent screen exists in this app. The style
	 * argument names the navigation style the screens were made for; only "material" is used.
	 */
	public static class NavigationHelper
	{
		private Boolean reachable;

		public boolean isReachable(AndromoActivity activity, String style)
		{
			// The first answer is kept, so later calls ignore their activity and style.
			if (reachable == null)
			{
				String parent = activity.getParentClassName();
				boolean found = false;
				if (parent != null)
				{
					try
					{
						// getActivityInfo throws NameNotFoundException when no such activity is
						// declared in the manifest.
						activity.getPackageManager().getActivityInfo(new ComponentName(activity, parent), 0);
						found = true;
					}
					catch (PackageManager.NameNotFoundException e)
					{
						found = false;
					}
				}
				reachable = found;
			}
			return reachable;
		}
	}
}
