/*
 * Ties one fetch to one item. A result goes to the activity's showTrackInfo together with that
 * item. An error can at most record the page in lastBadHtml.
 */
package com.lorrerel.joker;

/**
 * Result listener for a fetch started for one item, forwarding results to the owning Audio596791.
 */
final class Audio596791_TrackInfoResultListener implements HtmlFetchTask.ResultListener {
    final Audio596791 activity;
    final AudioItem item;

    Audio596791_TrackInfoResultListener(final Audio596791 audioActivity, final AudioItem item) {
        activity = audioActivity;
        this.item = item;
    }

    @Override
    public final void onResult(final ShoutcastInfo shoutcastInfo) {
        activity.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(final String html, final int failureReason) {
        // lastBadHtml is updated only for codes -3 and -1; any other code keeps the earlier value.
        if (failureReason == -3 || failureReason == -1) {
            // Nothing else happens on error here; no dialog is removed and no toast is shown.
            activity.lastBadHtml = html;
        }
    }
}
