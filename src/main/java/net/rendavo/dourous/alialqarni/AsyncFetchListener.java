package net.rendavo.dourous.alialqarni;

final class AsyncFetchListener implements ShoutcastStatsTask.Listener {
	final Podcast31397 podcast;
	final AudioItem item;
	
	AsyncFetchListener(Podcast31397 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override public final void onSuccess(ShoutcastStats stats) {
		podcast.showTrackInfoDialog(item, stats);
	}
	
	/**
	 * Only errors -3 and -1 keep the stream's uri (passed as html) in lastBadHtml; every other
	 * error is ignored without telling the user.
	 */
	@Override public final void onError(String html, int error) {
		if ((error == -3) || (error == -1)) {
			podcast.lastBadHtml = html;
		}
	}
}
