/*
 * Routes the outcome of an HtmlFetchTask for one item back to the owning Audio596797: a
 * ShoutcastInfo result goes to showTrackInfo together with the item, and some failures keep the
 * returned HTML in lastBadHtml.
 */
package com.lorrerel.joker;

/**
 * Result listener bound to one Audio596797 and one AudioItem.
 */
final class Audio596797_TrackInfoResultListener implements HtmlFetchTask.ResultListener {
	
	Audio596797_TrackInfoResultListener(Audio596797 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onError(String html, int failureReason) {
		// Only failure reasons -3 and -1 update the last HTML.
		if (failureReason != -3 && failureReason != -1) {
			return;
		}
		owner.lastBadHtml = html;
	}


	@Override
	public final void onResult(ShoutcastInfo info) {
		// The item and track data are forwarded together, so the result is tied to the item that
		// requested it.
		owner.showTrackInfo(item, info);
	}
	final Audio596797 owner;
	final AudioItem item;
}
