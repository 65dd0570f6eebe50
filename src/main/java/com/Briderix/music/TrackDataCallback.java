/*
 * Passes stream info for one AudioItem to Audio588434.handleStreamInfo; for error codes -3 and -1
 * it keeps the HTML in lastBadHtml, and it ignores other codes.
 */
package com.Briderix.music;

final class TrackDataCallback implements StreamInfoLoader.DataCallback {
	
	final Audio588434 owner;
	final AudioItem item;
	
	TrackDataCallback(final Audio588434 act, final AudioItem track) {
		owner = act;
		item = track;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo result) {
		owner.handleStreamInfo(item, result);
	}
	
	@Override
	public final void onError(final String html, final int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
 			break;
		}
	}

}
