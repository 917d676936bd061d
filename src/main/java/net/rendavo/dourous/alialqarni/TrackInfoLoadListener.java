/*
 * Receives a TrackInfoTask result and fills the activity's track info fields from the item's title
 * and description plus the artist, album and year in details, then refreshes the views and shows
 * dialog 2 after removing dialog 3.
 */
package net.rendavo.dourous.alialqarni;

final class TrackInfoLoadListener implements TrackInfoTask.Listener {
	final Podcast31397 podcast;
	final AudioItem item;
	
    TrackInfoLoadListener(Podcast31397 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackDetails details) {
        podcast.removeDialog(3);
        podcast.resetTrackInfo();
        podcast.trackInfoTitle = item.title;
        // A null details blanks artist, album and year instead of failing, so the dialog still
        // shows title and description.
        if (details != null) {
            podcast.trackInfoArtist = details.artist;
            podcast.trackInfoAlbum = details.album;
            podcast.trackInfoYear = details.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.prepareTrackInfoDialog();
        podcast.showDialog(2);
    }
}
