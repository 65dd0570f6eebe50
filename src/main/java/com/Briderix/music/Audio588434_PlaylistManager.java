/*
 * Runs playlist work on IntentService's single worker thread: loading a saved playlist file,
 * expanding the loaded playlist with tracks from string-array resources, and saving it to a
 * private file. The result lives in the static loadedPlaylist, which outlasts each service
 * instance, and every outcome goes out as a local broadcast carrying the status, filename or
 * playlist id. Each step also writes its PlaylistStatus to private SharedPreferences, so other
 * components can poll readStatus, isLoading or isSaving after the service has stopped. Expanding
 * needs an earlier successful load. Cancelling happens on the main thread in onStartCommand, which
 * sets the flags the worker checks between steps.
 */
package com.Briderix.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.Briderix.music.Playlist.PlaylistBuilder;
import com.Briderix.music.Playlist.PlaylistBuilder.BuilderState;
import com.Briderix.music.Playlist.PlaylistReader;
import com.Briderix.music.Playlist.PlaylistReader.ReaderState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio588434_PlaylistManager extends IntentService {

	private static final String PREFIX = "com.Briderix.music.Audio588434.PlaylistManager.";
	/**
	 * PREFIX is a compile-time constant declared above, so getPrefix() already returns its value
	 * while the class is being initialised.
	 */
	private static final String KEY_PREFIX = getPrefix();
	private static final String PREFS_NAME = "com.Briderix.music.Audio588434.PlaylistManager";
	/**
	 * Extra keys use their own prefix rather than KEY_PREFIX, so callers must use the EXTRA_
	 * constants below instead of building keys themselves.
	 */
	private static final String EXTRA_PREFIX = "com.Briderix.music.PlaylistManager.";
	
	static final String ACTION_LOAD_PLAYLIST = KEY_PREFIX + "action.LOAD";
	static final String ACTION_CANCEL = KEY_PREFIX + "action.CANCEL";
	static final String ACTION_EXPAND_LOADED_PLAYLIST = KEY_PREFIX + "action.EXPAND"; 
	static final String ACTION_SAVE_LOADED_PLAYLIST = KEY_PREFIX + "action.SAVE";
	
	static final String BROADCAST_PLAYLIST_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";	
	static final String BROADCAST_PLAYLIST_EXPANDED = KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = KEY_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_ERROR = KEY_PREFIX + "broadcast.ERROR";

	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_FILES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	/**
	 * These four fields are volatile because onStartCommand and onDestroy change them on the main
	 * thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistReader loader;
	private volatile PlaylistBuilder expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set only after a successful load or expand, and read by the expand and save actions, so
	 * those two act on whatever playlist was last stored here.
	 */
	private static Playlist loadedPlaylist;
	
	public Audio588434_PlaylistManager() {
		super("Audio588434_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio588434_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, since loadPlaylist only compares ages when
		// maxAge > 0; without this extra the default would be one day.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist p = null;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, android.text.format.DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && !"".equals(filename)) {
					p = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation is checked after the read, so a cancel that arrives mid-load
				// discards even a playlist that loaded fully and reports CANCELLED_LOADING
				// instead.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (p != null) {
					if (p != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast is sent, so a receiver that calls
						// getLoadedPlaylist sees the new playlist.
						Audio588434_PlaylistManager.loadedPlaylist = p;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here was set by loadPlaylist, such as NOT_FOUND, STALE or
					// ERROR_LOADING, and tells receivers why nothing was loaded.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND_LOADED_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;	
				String filename = null;
				Playlist oldPlaylist = null;
				Playlist newPlaylist = null;
				Resources res = null;
				final int filesId;
				final int titlesId;
				final int descriptionsId;
				final int trackTypesId;
				boolean save;
				oldPlaylist = loadedPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = oldPlaylist.id;
				// All four resource ids are read from the intent; callers must supply each one,
				// since each is passed straight to getStringArray.
				filesId = intent.getIntExtra(EXTRA_FILES_ID, 0);
				titlesId = intent.getIntExtra(EXTRA_TITLES_ID, 0);
				descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_ID, 0);
				trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the save extra and a non-empty filename; a null filename passes
				// this test, but savePlaylist then rejects it and reports ERROR_SAVING.
				save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE, false));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				} else {
					if (oldPlaylist != null) {
						res = getResources();
						if (res != null) {
							// The builder keeps the old id and name, and the copied settings,
							// position, current and extras carry the playback state into the
							// expanded playlist.
							expander = new PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] trackTypes = res.getStringArray(trackTypesId);
								expander.settings = oldPlaylist.settings;
								expander.position = oldPlaylist.position;
								expander.current = oldPlaylist.current;
								expander.extras = oldPlaylist.extras;
								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// A cancel during build ends here with CANCELLED_EXPANDING, and any built playlist
				// is dropped without replacing loadedPlaylist.
				if ((expander != null) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the old playlist, and this happens before loadedPlaylist
					// is replaced.
					AudioService.onPlaylistExpanded(oldPlaylist);
					if (newPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio588434_PlaylistManager.loadedPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving comes after the expanded broadcast, and its SAVING, SAVED or
					// ERROR_SAVING status overwrites EXPANDED.
					if (save) {
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE_LOADED_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is currently loaded; with none loaded, savePlaylist
				// reports ERROR_SAVING.
				Playlist p = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// By now onStartCommand has already set the cancel flags, so the queued cancel
				// intent has nothing left to do here.
				return;
			}
		}
	}

	/**
	 * Keeps the status in memory for the broadcasts and also persists it; commit writes
	 * synchronously, so a readStatus call right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		// UNKNOWN is returned when no status has ever been written.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) { 
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers which kind of failure or cancel happened; filename
		// and id are added only when known.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	public static String getPrefix() {
		return PREFIX;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Gets its result by reading the file through a fresh PlaylistReader held in loader so cancel
	 * can reach it. Example: maxAge is one day and the saved timestamp is two days before the read
	 * began, so timeDiff is two days, which exceeds maxAge and gives STALE and null.
	 */
	private Playlist loadPlaylist(final String filename, long maxAge) {
		loader = new PlaylistReader();
		if (loader != null) {
			try {
				// Taken before the read, so the read's duration does not count toward the
				// playlist's age.
				final long timestamp = System.currentTimeMillis();
				loader.read(this, filename);
				// A cancelled read returns null and leaves the status as LOADING; a failed one
				// returns null with ERROR_LOADING.
				if (loader.isCancelled() || (loader.state == ReaderState.FAILED)) {
					if (loader.state == ReaderState.FAILED) setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				final long timeDiff = timestamp - loader.timestamp;
				if (maxAge > 0) {
					// A negative difference, meaning a saved timestamp later than now, is also
					// treated as stale.
					if ((timeDiff < 0) || (timeDiff > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				final Playlist p = new Playlist(loader, this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the load here, before onHandleIntent makes its final
				// cancel check.
				AudioService.onPlaylistLoaded(p);
				return p;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		} else {
			return null;
		}
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return ((readStatus(ctx) == PlaylistStatus.EXPANDING));
	}
	
	static boolean isLoading(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		// EXPANDING counts as loading, and also as saving below, because an expansion may end in a
		// save.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	private void savePlaylist(Playlist p, String filename) {
		if ((p != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The writer is kept in loader so that a cancel or onDestroy can see its WRITING
			// state.
			loader = new PlaylistReader(p);
			if (loader != null) {
				try {
					loader.state = ReaderState.WRITING;
					DataOutputStream out = null;
					try {
						out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
						loader.write(out);
						loader.state = ReaderState.DONE;
					} catch(IOException e) {
						loader.state = ReaderState.FAILED;
						// Rethrown so that the outer catch skips the SAVED path and falls through
						// to ERROR_SAVING.
						throw e;
					} finally {
						if (out != null) {
							try {
								// Nested finally ensures close still runs if flush throws.
								out.flush();
							} finally {
								out.close();
							}
						}
					}
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(Audio588434_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(Audio588434_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		// Reached when the playlist or filename is missing or the write threw an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is delivered, so broadcastManager is set before
		// onHandleIntent uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise an active reader is marked cancelled and
		// a started or building expander is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && ((loader.state == ReaderState.READING) || (loader.state == ReaderState.WRITING))) {
				loader.state = ReaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if ((expander.state == BuilderState.STARTED) || (expander.state == BuilderState.BUILDING)) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here rather than in onHandleIntent, since queued intents only
			// reach the worker after earlier work ends; the intent is still passed on and queued.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true; 
				if (loader != null) {
					loader.state = ReaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
