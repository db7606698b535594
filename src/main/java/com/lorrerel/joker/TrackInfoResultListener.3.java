package com.lorrerel.joker;

final class TrackInfoResultListener implements TrackInfoRequest.AudioResultListener {
	TrackInfoResultListener(final Audio596798 audio, final AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public final void onError(String html, int errorCode)
	{
		switch (errorCode)
		{
		// Only error codes -3 and -1 keep the returned html on the owner; other codes are ignored.
		case -3:
		case -1:
			owner.lastHtml = html;
			break;
		}
	}

	@Override
	public final void onResult(final TrackData trackData)
	{
		Audio596798.access$3300(owner, item, trackData);
	}

    final Audio596798 owner;
    final AudioItem item;
}
