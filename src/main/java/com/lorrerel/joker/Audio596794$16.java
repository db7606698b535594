package com.lorrerel.joker;

/**
 * Callback for the track data request on one item.
 */
final class Audio596794$16 implements HtmlFetchTask.ResultListener {

	final Audio596794 audio;
	final AudioItem item;
	
	Audio596794$16(Audio596794 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(ShoutcastInfo data) {
		
		audio.showTrackInfo(item, data);
	}

	@Override
	public final void onError(String url, int resultCode) {
		
		// Only result codes -3 and -1 record the URL; every other code is ignored.
		if (resultCode == -3 || resultCode == -1) {
			audio.lastBadHtml = url;
		}
	}
}
