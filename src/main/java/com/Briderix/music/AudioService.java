/*
 * The playlist is kept in a static volatile field, so a value set on one thread is seen on the
 * others.
 */
package com.Briderix.music;

/**
 * No player exists in this code: this only keeps the playlist that is in use.
 */
final class AudioService {
	
	static volatile Playlist playlist;
	
	static void onPlaylistLoaded(final Playlist p) {
		playlist = p;
	}
	
	static void onPlaylistExpanded(final Playlist p) {
		playlist = p;
	}
	
}
