/*
 * Runnable that fills Audio588434's track-info fields from the AudioItem alone, blanking artist,
 * album, year and shoutcast, then removes dialog 3, refreshes the info and shows dialog 2.
 */
package com.Briderix.music;

final class ShowTrackInfoTask implements Runnable {
	
	final Audio588434 owner;
	final AudioItem item;
	
	ShowTrackInfoTask(final Audio588434 act, final AudioItem track) {
		owner = act;
		item = track;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetBackgroundTrackInfo();
		owner.finishBackgroundTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
}
