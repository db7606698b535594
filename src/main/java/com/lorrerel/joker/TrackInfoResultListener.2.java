package com.lorrerel.joker;

final class TrackInfoResultListener implements ShoutcastInfoLoader.ResultListener {
	final Audio596796 activity;
	final AudioItem item;

	TrackInfoResultListener(Audio596796 audioActivity, AudioItem audioItem) {
		activity = audioActivity;
		item = audioItem;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
		Audio596796.access$3300(activity, item, shoutcastInfo);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -1 and -3 record the HTML on the activity. All other codes are ignored.
		switch (code) {
			case -1: {
				activity.lastBadHtml = html;
				break;
			}
			case -3: {
				activity.lastBadHtml = html;
				break;
			}
		}
	}
}
