/*
 * Holds the song title read from a stream server's status page.
 */
package com.Briderix.music;

/**
 * What a stream server's status page says of the stream.
 */
final class StreamInfo {
	
	final String songTitle;
	
	StreamInfo(final String songTitle) {
		this.songTitle = songTitle;
	}
	
}
