package com.lorrerel.joker;

/** Show track info */
final class Audio596795$16 implements HtmlFetchTask.ResultListener {
    final Audio596795 activity;
    final AudioItem item;

    Audio596795$16(Audio596795 audio596795, AudioItem audioitem) {
        super();
        activity = audio596795;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo) {
        activity.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Codes -3 and -1 keep the returned text in lastBadHtml; -2 and any other code are
        // ignored.
        switch (i) {
        case -3: 
        case -1: 
            activity.lastBadHtml = s;
            break;
        case -2: 
        }
    }
}
