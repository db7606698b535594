/*
 * Receives the result or failure of a Shoutcast fetch for one item on an Audio596795 activity. A
 * result goes to the activity's showTrackInfo with the captured item. On failure, the text passed
 * in is kept in lastBadHtml for some codes.
 */
package com.lorrerel.joker;

/** Show track info */
final class Audio596795_TrackInfoResultListener implements HtmlFetchTask.ResultListener {
    final Audio596795 activity;
    final AudioItem item;

    Audio596795_TrackInfoResultListener(Audio596795 audioActivity, AudioItem audioItem) {
        super();
        activity = audioActivity;
        item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        // The item is the one captured when the listener was built, not whatever the activity
        // currently has pending.
        activity.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int failureReason) {
        // Codes -3 and -1 keep the returned text in lastBadHtml; -2 and any other code are
        // ignored.
        switch (failureReason) {
        case -3: 
        case -1: 
            activity.lastBadHtml = html;
            break;
        case -2: 
        }
    }
}
