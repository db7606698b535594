package com.lorrerel.joker;

/**
 * Result listener for a fetch started for one item, forwarding results to the owning Audio596791.
 */
final class Audio596791$16 implements HtmlFetchTask.ResultListener {
    final Audio596791 this$0;
    final AudioItem item;

    Audio596791$16(final Audio596791 audio, final AudioItem item) {
        this$0 = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final ShoutcastInfo shoutcastInfo) {
        this$0.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(final String s, final int n) {
        // lastBadHtml is updated only for codes -3 and -1; any other code keeps the earlier value.
        if (n == -3 || n == -1) {
            this$0.lastBadHtml = s;
        }
    }
}
