package net.rendavo.dourous.alialqarni;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop(); the screens use it
 * to blink the current time while paused.
 */
final class BlinkHelper
{
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;

	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			task.run();
			// Reposts after the task, so the first run comes 500 ms after start.
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	BlinkHelper(Runnable task)
	{
		this.task = task;
	}

	void start()
	{
		// A second post would double the rate.
		if (running)
			return;
		running = true;
		handler.postDelayed(tick, INTERVAL_MS);
	}

	void stop()
	{
		running = false;
		// Removes a tick already posted, so no run follows stop.
		handler.removeCallbacks(tick);
	}
}
