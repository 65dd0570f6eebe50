/*
 * Fills Audio588434's track-info fields for one AudioItem: title and description come from the
 * item, and artist, album and year come from the result, or are blank when it is null. It then
 * refreshes the info, marks it as showing and opens dialog 2.
 */
package com.Briderix.music;

final class TrackInfoResultCallback implements ResultCallback {
	
	final Audio588434 owner;
	final AudioItem item;
	
	TrackInfoResultCallback(final Audio588434 act, final AudioItem track) {
		owner = act;
		item = track;
	}
	
	@Override
	public final void onResult(TrackInfo result) {
		owner.removeDialog(3);
		owner.resetBackgroundTrackInfo();
		owner.trackInfoTitle = item.title;
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfo();
		owner.showingTrackInfo = true;
		owner.finishBackgroundTrackInfo();
		owner.showDialog(2);
	}
	
}
