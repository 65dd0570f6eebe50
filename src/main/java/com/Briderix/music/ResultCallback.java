/*
 * Implemented by TrackInfoResultCallback, which showTrackInfo uses for tags read from a cached
 * file.
 */
package com.Briderix.music;

/**
 * Receives the result of a track info lookup, on the main thread.
 */
interface ResultCallback {
	void onResult(TrackInfo result);
}
