/*
 * Holds one CacheItem per key in a ConcurrentHashMap and converts the entries to and from the
 * binary cache file format. Getters never store anything; setters go through obtain, which creates
 * the entry on first use, and setState also notifies itemListener. merge folds another map into
 * this one and deletes any file a replaced entry no longer points at, reporting the outcome
 * through mapListener on the main thread.
 */
package com.Briderix.music;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cached tracks of one cache file, by key (the track's URI). Safe to read from a worker
 * thread, as the loader, saver and updater do.
 */
public final class AudioCacheMap {
	
	interface Listener {
		void onDeleteResult(String key, String path, boolean success);
	}
	
	/**
	 * A shared map with no listener.
	 */
	static final AudioCacheMap DEFAULT = new AudioCacheMap(null);
	
	volatile Listener mapListener;
	volatile AudioCacheApi.Listener itemListener;
	private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();
	
	AudioCacheMap(final Listener listener) {
		mapListener = listener;
	}
	
	/**
	 * Takes in the other map's items. Where one replaces an item of this map stored at another
	 * path, the file left behind is deleted and the result goes to mapListener.
	 */
	void merge(final AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			final String key = entry.getKey();
			// put returns the entry being replaced, which is needed to find a file that has been
			// left behind.
			final CacheItem replaced = items.put(key, entry.getValue());
			// A file is deleted only when it exists and the new entry points elsewhere; when both
			// entries share a path, the file is kept.
			if ((replaced != null) && !replaced.path.equals(entry.getValue().path) && new File(replaced.path).isFile()) {
				// key and path are captured for the callback, which runs later on the main thread.
				final String path = replaced.path;
				new FileDeleteTask(new FileDeleteTask.Callback() {
					@Override
					public final void onResult(boolean success) {
						// Read once into a local, so a listener cleared by another thread between
						// the check and the call causes no failure.
						final Listener listener = mapListener;
						if (listener != null) {
							listener.onDeleteResult(key, path, success);
						}
					}
				}).execute(path);
			}
		}
	}
	
	boolean hasItem(final String key) {
		return items.containsKey(key);
	}
	
	/**
	 * A key that has no item gives an empty one, which is not stored.
	 */
	CacheItem getItem(final String key) {
		final CacheItem item = items.get(key);
		// An unknown key gives READY, an empty path, available false and progress 0, so isCached
		// is false and getPath returns "".
		return (item != null) ? item : CacheItem.empty();
	}
	
	boolean isCached(final String key) {
		return getItem(key).available;
	}
	
	String getPath(final String key) {
		return getItem(key).path;
	}
	
	private CacheItem obtain(final String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = CacheItem.empty();
			// putIfAbsent settles a race between two threads creating the same key: the thread
			// that loses adopts the entry that was stored first.
			final CacheItem present = items.putIfAbsent(key, item);
			if (present != null) {
				item = present;
			}
		}
		return item;
	}
	
	void setPath(final String key, final String path) {
		obtain(key).path = path;
	}
	
	void setState(final String key, final CacheItem.CacheState state) {
		obtain(key).state = state;
		final AudioCacheApi.Listener listener = itemListener;
		if (listener != null) {
			// The listener runs on whichever thread called setState.
			listener.onItemStatusChanged(key, state);
		}
	}
	
	void setAvailable(final String key, final boolean available) {
		obtain(key).available = available;
	}
	
	void setProgress(final String key, final int progress) {
		obtain(key).progress = progress;
	}
	
	/**
	 * The app's own folder on external storage, which it may write without a permission.
	 */
	String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.Briderix.music/files/Music").getPath();
	}
	
	/**
	 * A file name unique to the key, ending in the key's last path segment.
	 */
	String createPath(final String key) {
		// getLastPathSegment returns null for a URI with no path, and then no suffix is added.
		final String segment = Uri.parse(key).getLastPathSegment();
		return new File(getDirectory(), Integer.toHexString(key.hashCode()) + ((segment != null) ? "_" + segment : "")).getPath();
	}
	
	/**
	 * The item count, then for each item its key, state, path, availability and progress.
	 */
	void write(final DataOutputStream out) throws IOException {
		// The copy keeps the count written in the next line equal to the number of entries
		// written, even if the map changes meanwhile.
		final Map<String, CacheItem> snapshot = new HashMap<>(items);
		out.writeInt(snapshot.size());
		for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
			final CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			// The state is stored by constant name, so renaming a constant makes older files fail
			// in read.
			out.writeUTF(item.state.name());
			// writeUTF requires a non-null path; new entries start with "".
			out.writeUTF(item.path);
			out.writeBoolean(item.available);
			out.writeInt(item.progress);
		}
	}
	
	void read(final DataInputStream in) throws IOException {
		// A count of zero or less reads no entries.
		for (int count = in.readInt(); count > 0; count--) {
			final String key = in.readUTF();
			final CacheItem item = CacheItem.empty();
			try {
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
			} catch (IllegalArgumentException e) {
				// A name that is not a constant is turned into an IOException, which
				// AudioCacheLoader reports as ERROR.
				throw new IOException(e);
			}
			item.path = in.readUTF();
			item.available = in.readBoolean();
			item.progress = in.readInt();
			// Entries are added to whatever the map already holds, and an entry read later
			// replaces one with the same key.
			items.put(key, item);
		}
	}
	
}
