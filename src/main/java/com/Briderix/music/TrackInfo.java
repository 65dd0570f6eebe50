/*
 * Carries a track file's artist, album and year tags as strings set once.
 */
package com.Briderix.music;

/**
 * The tags of a track's file.
 */
final class TrackInfo {
	
	final String artist;
	final String album;
	final String year;
	
	TrackInfo(final String artist, final String album, final String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
	
}
