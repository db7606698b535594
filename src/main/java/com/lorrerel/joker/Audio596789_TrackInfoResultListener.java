package com.lorrerel.joker;

final class Audio596789_TrackInfoResultListener implements HtmlFetchTask.ResultListener {
    final AudioItem item;
    final Audio596789 outer;

    Audio596789_TrackInfoResultListener(Audio596789 audio, AudioItem audioitem) {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo) {
        outer.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 record the URL in lastBadHtml. Every other code is ignored.
        switch (i) {
        default:
            break;

        case -3: 
        case -1: 
            outer.lastBadHtml = s;
            break;
        }
    }
}
