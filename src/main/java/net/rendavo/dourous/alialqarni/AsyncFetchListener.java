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
	 * Only a page that is not a status page, or no page, keeps the stream's uri in lastBadHtml;
	 * every other error is ignored without telling the user.
	 */
	@Override public final void onError(String uri, int error) {
		if ((error == ShoutcastStatsTask.ERROR_NOT_STATUS_PAGE) || (error == ShoutcastStatsTask.ERROR_NO_PAGE)) {
			podcast.lastBadHtml = uri;
		}
	}
}
