/*
 * Runnable that removes dialog 3 from Audio588434 and shows a long toast saying the track info
 * could not be fetched.
 */
package com.Briderix.music;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	
	final Audio588434 owner;
	
	TrackInfoErrorTask(final Audio588434 act) {
		owner = act;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
