package com.lorrerel.joker;

/**
 * Result listener bound to one Audio596797 and one AudioItem.
 */
final class Audio596797_TrackInfoResultListener implements HtmlFetchTask.ResultListener {
	
	Audio596797_TrackInfoResultListener(Audio596797 audio, AudioItem audioitem) {
		this.audio = audio;
		this.item = audioitem;
	}
	
	@Override
	public final void onError(String result, int resultCode) {
		// Only result codes -3 and -1 update the last HTML.
		if (resultCode != -3 && resultCode != -1) {
			return;
		}
		audio.lastBadHtml = result;
	}


	@Override
	public final void onResult(ShoutcastInfo trackdata) {
		// The item and track data are forwarded together, so the result is tied to the item that
		// requested it.
		audio.showTrackInfo(item, trackdata);
	}
	final Audio596797 audio;
	final AudioItem item;
}
