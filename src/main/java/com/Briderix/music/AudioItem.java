/*
 * Immutable track record, created by PlaylistBuilder and PlaylistReader and written field by field
 * by PlaylistReader.write.
 */
package com.Briderix.music;

/**
 * One track of a playlist. type is "file" for a track that can be cached, "stream" for a stream.
 */
final class AudioItem {
	
	final String file;
	final String title;
	final String description;
	final String type;
	
	AudioItem(final String file, final String title, final String description, final String type) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.type = type;
	}
	
}
