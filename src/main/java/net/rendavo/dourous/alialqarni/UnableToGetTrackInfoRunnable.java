/*
 * Removes dialog 3 from the activity and shows a long toast that track info could not be fetched.
 */
package net.rendavo.dourous.alialqarni;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	final Podcast31397 podcast;
	
    UnableToGetTrackInfoRunnable(Podcast31397 podcast) {
        this.podcast = podcast;
    }
    
    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
