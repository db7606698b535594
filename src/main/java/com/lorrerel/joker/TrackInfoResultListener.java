package com.lorrerel.joker;

final class TrackInfoResultListener implements HtmlFetchTask.ResultListener {
	
	// Member variables
	
	private final Audio596792 owner;
	private final AudioItem item;
	
	// Constructor
	
	TrackInfoResultListener( Audio596792 owner, AudioItem item ) {
		this.owner = owner;
		this.item = item;
	}
	
	// HtmlFetchTask.ResultListener implementation
	
	@Override
	public final void onResult( final ShoutcastInfo info ) {
		owner.showTrackInfo( item, info );
	}

	@Override
	public final void onError( final String html, final int failureReason ) {
		// Only failure reasons -3 and -1 keep the returned HTML on the owner; other failures leave
		// lastBadHtml unchanged.
		switch( failureReason ) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		default:
			break;
		}
	}

}
