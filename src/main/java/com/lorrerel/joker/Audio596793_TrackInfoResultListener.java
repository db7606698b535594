package com.lorrerel.joker;

/**
 * Forwards loaded track data for the captured item to showTrackInfo.
 */
final class Audio596793_TrackInfoResultListener implements HtmlFetchTask.ResultListener {
    final Audio596793 this$0;
    final AudioItem val$item;

    Audio596793_TrackInfoResultListener(Audio596793 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo trackData) {
        this.this$0.showTrackInfo(this.val$item, trackData);
    }

    @Override
    public final void onError(String url, int newStatus) {
        // Only statuses -3 and -1 record the url as lastBadHtml.
        if (newStatus == -3 || newStatus == -1) {
            this.this$0.lastBadHtml = url;
        }
    }
}
