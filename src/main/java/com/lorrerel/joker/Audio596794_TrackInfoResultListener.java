/*
 * Receives the outcome of a Shoutcast statistics fetch for one item. A result is passed on to the
 * owner's showTrackInfo together with that item, and certain failures store the failing URL in the
 * owner's lastBadHtml.
 */
package com.lorrerel.joker;

/**
 * Callback for the track data request on one item.
 */
final class Audio596794_TrackInfoResultListener implements HtmlFetchTask.ResultListener {

	final Audio596794 owner;
	final AudioItem item;
	
	Audio596794_TrackInfoResultListener(Audio596794 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(ShoutcastInfo data) {
		
		owner.showTrackInfo(item, data);
	}

	@Override
	public final void onError(String url, int resultCode) {
		
		// Only result codes -3 and -1 record the URL; every other code is ignored.
		if (resultCode == -3 || resultCode == -1) {
			owner.lastBadHtml = url;
		}
	}
}
