/*
 * Removes the owner's dialog with id 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.lorrerel.joker;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
	
	// Member variables
	
	private final Audio596792 owner;
	
	// Constructor
	
	UnableToGetInfoRunnable( Audio596792 owner ) {
		this.owner = owner;
	}
	
	// Runnable implementation
	
	@Override
	public final void run() {
		owner.removeDialog( 3 );
		Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
	
}
