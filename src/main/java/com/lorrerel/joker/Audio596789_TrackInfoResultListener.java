/*
 * Adapts the Shoutcast fetch listener to the owner. A result goes to showTrackInfo, and some
 * failures record the page in lastBadHtml.
 */
package com.lorrerel.joker;

final class Audio596789_TrackInfoResultListener implements HtmlFetchTask.ResultListener {
    final AudioItem item;
    final Audio596789 owner;

    Audio596789_TrackInfoResultListener(Audio596789 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        // A null or empty info is passed on as it is, for showTrackInfo to treat as no statistics.
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int failureReason) {
        // Only codes -3 and -1 record the URL in lastBadHtml. Every other code is ignored.
        switch (failureReason) {
        case -3:
        case -1:
            owner.lastBadHtml = html;
            break;

        default:
            break;
        }
    }
}
