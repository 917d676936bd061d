/*
 * Fills the Podcast31397 track info fields from an AudioItem's title and description alone,
 * blanking artist, album, year and the Shoutcast field, then refreshes the views and shows dialog
 * 2 after removing dialog 3.
 */
package net.rendavo.dourous.alialqarni;

final class ShowTrackInfoRunnable implements Runnable {
	final Podcast31397 podcast;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Podcast31397 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.resetTrackInfo();
		podcast.prepareTrackInfoDialog();
		podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
	}
}
