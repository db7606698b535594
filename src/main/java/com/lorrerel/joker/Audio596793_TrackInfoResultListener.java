/*
 * Binds one item to a fetch. A successful result goes to the owner's showTrackInfo with that item,
 * and an error can only update lastBadHtml.
 */
package com.lorrerel.joker;

/**
 * Forwards loaded track data for the captured item to showTrackInfo.
 */
final class Audio596793_TrackInfoResultListener implements HtmlFetchTask.ResultListener {
    final Audio596793 owner;
    final AudioItem item;

    Audio596793_TrackInfoResultListener(Audio596793 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo trackData) {
        // The data is passed on unchanged, null included.
        this.owner.showTrackInfo(this.item, trackData);
    }

    @Override
    public final void onError(String html, int failureReason) {
        // Only statuses -3 and -1 record the url as lastBadHtml.
        if (failureReason == -3 || failureReason == -1) {
            this.owner.lastBadHtml = html;
        }
    }
}
