/*
 * Links an HtmlFetchTask for one AudioItem back to the owner: a result goes to showTrackInfo,
 * errors with reason -3 or -1 store the page in lastBadHtml, and other reasons are ignored.
 */
package com.lorrerel.joker;

final class AltTrackLoadHandler implements HtmlFetchTask.ResultListener {
    private final Audio596788 owner;

	private final AudioItem item;
	
    AltTrackLoadHandler(final Audio596788 owner, final AudioItem item) {
        this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final ShoutcastInfo trackData) {
		owner.showTrackInfo(item, trackData);
	}

	@Override
	public final void onError(final String html, int failureReason) {
		switch(failureReason) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		}
	}
}
