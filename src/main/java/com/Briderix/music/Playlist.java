/*
 * An immutable playlist together with the two helpers that make one. PlaylistBuilder collects the
 * fields and tracks, and build hands its own track list to the new Playlist. PlaylistReader fills
 * a builder from a file, or writes an existing Playlist in the same field order. Both helpers hold
 * a volatile state that another thread may set to CANCELLED, and their loops check it between
 * tracks.
 */
package com.Briderix.music;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its tracks, with the settings, playback position, current track and extras that go
 * with them.
 */
final class Playlist {
	
	final String id;
	final String name;
	final int settings;
	final long position;
	final int current;
	final String extras;
	/**
	 * This is the builder's own list, not a copy, so tracks added to the builder after build also
	 * appear here.
	 */
	final List<AudioItem> tracks;
	
	private Playlist(final PlaylistBuilder builder) {
		id = builder.id;
		name = builder.name;
		settings = builder.settings;
		position = builder.position;
		current = builder.current;
		extras = builder.extras;
		tracks = builder.tracks;
	}
	
	/**
	 * reader.read must have completed first; otherwise builder is null and this throws.
	 */
	Playlist(final PlaylistReader reader, final Context context) {
		this(reader.builder);
	}
	
	static final class PlaylistBuilder {
		
		enum BuilderState {
			STARTED,
			BUILDING,
			DONE,
			CANCELLED
		}
		
		final String id;
		final String name;
		int settings;
		long position;
		int current;
		String extras = "";
		private final List<AudioItem> tracks = new ArrayList<>();
		/**
		 * Volatile so a cancel from another thread is seen by the addTracks loop and by build.
		 */
		volatile BuilderState state = BuilderState.STARTED;
		
		PlaylistBuilder(final String id, final String name) {
			this.id = id;
			this.name = name;
		}
		
		/**
		 * One track per file, its title, description and type from the same index of the other
		 * arrays. A cancel stops between tracks.
		 */
		PlaylistBuilder addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes) {
			// Set to BUILDING even when files is empty.
			state = BuilderState.BUILDING;
			// files.length bounds the loop; a shorter titles, descriptions or trackTypes array
			// throws ArrayIndexOutOfBoundsException.
			for (int i = 0; (i < files.length) && !isCancelled(); i++) {
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}
		
		/**
		 * Returns null once cancelled.
		 */
		Playlist build() {
			// Callers must be ready for null here.
			if (isCancelled()) {
				return null;
			}
			state = BuilderState.DONE;
			return new Playlist(this);
		}
		
		void cancel() {
			// Takes effect at the next check, either between tracks or in build.
			state = BuilderState.CANCELLED;
		}
		
		boolean isCancelled() {
			return state == BuilderState.CANCELLED;
		}
	}
	
	/**
	 * Reads a playlist file from the app's private files, or writes one. The file holds, in
	 * order: timestamp, id, name, settings, position, current, extras, the track count and each
	 * track's file, title, description and type.
	 */
	static final class PlaylistReader {
		
		enum ReaderState {
			READING,
			WRITING,
			DONE,
			FAILED,
			CANCELLED
		}
		
		/**
		 * Null until read is called.
		 */
		volatile ReaderState state;
		/** When the file was written. */
		long timestamp;
		private PlaylistBuilder builder;
		private final Playlist playlist;
		
		PlaylistReader() {
			// A reader made this way can only read; write needs the constructor that takes a
			// playlist.
			playlist = null;
		}
		
		PlaylistReader(final Playlist playlist) {
			this.playlist = playlist;
		}
		
		/**
		 * A cancel stops the read between tracks and leaves state CANCELLED.
		 */
		void read(final Context context, final String filename) throws FileNotFoundException, IOException {
			state = ReaderState.READING;
			// A missing file throws FileNotFoundException here, before the try, so state is not
			// set to FAILED.
			final DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
			try {
				timestamp = in.readLong();
				// Arguments are evaluated left to right, so the id is read before the name,
				// matching write.
				builder = new PlaylistBuilder(in.readUTF(), in.readUTF());
				builder.settings = in.readInt();
				builder.position = in.readLong();
				builder.current = in.readInt();
				builder.extras = in.readUTF();
				// The count written by write says how many tracks follow.
				for (int count = in.readInt(); count > 0; count--) {
					if (isCancelled()) {
						// Returning leaves state CANCELLED and not DONE; the finally block still
						// closes the file, and builder keeps the tracks read so far.
						return;
					}
					builder.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
				state = ReaderState.DONE;
			} catch (IOException e) {
				// The state records the failure before the exception goes on to the caller.
				state = ReaderState.FAILED;
				throw e;
			} finally {
				in.close();
			}
		}
		
		void write(final DataOutputStream out) throws IOException {
			// The time of writing is taken here and stored first in the file.
			timestamp = System.currentTimeMillis();
			out.writeLong(timestamp);
			out.writeUTF(playlist.id);
			out.writeUTF(playlist.name);
			out.writeInt(playlist.settings);
			out.writeLong(playlist.position);
			out.writeInt(playlist.current);
			out.writeUTF(playlist.extras);
			// The count comes before the tracks so that read knows how many to read.
			out.writeInt(playlist.tracks.size());
			for (AudioItem item : playlist.tracks) {
				out.writeUTF(item.file);
				out.writeUTF(item.title);
				out.writeUTF(item.description);
				// writeUTF needs non-null strings and throws UTFDataFormatException for one that
				// encodes to more than 65535 bytes.
				out.writeUTF(item.type);
			}
		}
		
		boolean isCancelled() {
			return state == ReaderState.CANCELLED;
		}
	}
	
}
