package com.lorrerel.joker;

final class Audio596789$16 implements ShoutcastInfoFetcher.ResultListener {
    final AudioItem item;
    final Audio596789 outer;

    Audio596789$16(Audio596789 audio, AudioItem audioitem) {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo) {
        outer.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onInfoError(String s, int i) {
        // Only codes -3 and -1 record the URL in lastTrackUrl. Every other code is ignored.
        switch (i) {
        default:
            break;

        case -3: 
        case -1: 
            outer.lastTrackUrl = s;
            break;
        }
    }
}
