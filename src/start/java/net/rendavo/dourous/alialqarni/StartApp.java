package net.rendavo.dourous.alialqarni;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way a user does, with Robolectric as its host: the stand-in podcast host
 * runs, the manifest's launcher entry is launched (-Dstart.screen=Podcast31397 picks the other
 * one), the screen's title and rows are printed and a screenshot is saved under target/.
 * Not a test; surefire runs it only when named:
 *   mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		PodcastListScreenTest.Host host = new PodcastListScreenTest.Host();
		Application app = host.app;
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(launch, 0);
		// The first launcher entry is the default. With start.screen unset the suffix is ".",
		// which no class name ends with, so the default stays.
		String name = entries.get(0).activityInfo.name;
		for (ResolveInfo entry : entries)
		{
			// The leading "." matches a whole simple name, so "Podcast31397" does not match a name
			// merely ending in those letters.
			if (entry.activityInfo.name.endsWith("." + System.getProperty("start.screen", "")))
				name = entry.activityInfo.name;
		}
		launch.setClassName(app, name);
		// setup() takes the activity through create, start and resume, so its window has a size to
		// draw at.
		final Activity screen = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launch).setup().get();
		// Rows arrive from the host after the launch, so printing and drawing wait until at least
		// one shows.
		host.runUntil(() -> !PodcastListScreenTest.Host.rows(screen).isEmpty());

		System.out.println(screen.getTitle());
		for (String row : PodcastListScreenTest.Host.rows(screen))
			System.out.println("  " + row);
		View decor = screen.getWindow().getDecorView();
		// createBitmap fails on a zero width or height, which an undrawn window would give.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The file is target/<simple class name>.png. FileOutputStream fails if target/ does not
		// exist.
		File file = new File("target", name.substring(name.lastIndexOf('.') + 1) + ".png");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getPath());
	}
}
