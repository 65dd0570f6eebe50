/*
 * Shows the playlist's track titles in a list and, on a tap, the track's details in a dialog.
 * onCreate registers playlistReceiver for the playlist manager's local broadcasts, starts and
 * binds AudioCacheService, and then asks the manager to load the playlist file. The receiver
 * either sets up and expands a new playlist when none could be loaded, or copies the loaded tracks
 * into tracks and their titles into the adapter in the same order, so a list position indexes
 * tracks. showTrackInfo chooses a lookup by track type and cache state; results reach the main
 * thread, where the trackInfo fields are set and updateTrackInfo copies them into the dialog's
 * views.
 */
package com.Briderix.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's screen: the tracks of the playlist under a picture. A tap on a track shows its info
 * in dialog 2, with dialog 3 shown while the info is looked up.
 */
public class Audio588434 extends Activity {
	
	/**
	 * Used three ways: as the file loaded at startup, as the id of a newly built playlist, and as
	 * the file that playlist is saved to.
	 */
	static final String PLAYLIST_FILENAME = "playlist";
	/**
	 * Selected as soon as the service connects.
	 */
	static final String AUDIO_CACHE_FILENAME = "audio_cache";
	
	/**
	 * Kept in fields rather than written straight into views, so updateTrackInfo can apply them
	 * again when dialog 2's view is created after they were set.
	 */
	String trackInfoTitle = "";
	String trackInfoArtist = "";
	String trackInfoAlbum = "";
	String trackInfoYear = "";
	String trackInfoShoutcast = "";
	String trackInfoDescription = "";
	boolean showingTrackInfo;
	/** The page of the last stream lookup that did not parse or said the stream is down. */
	volatile String lastBadHtml;
	
	/**
	 * Null until dialog 2 is first created; until then updateTrackInfo does nothing.
	 */
	private View trackInfoView;
	private ArrayAdapter<String> titles;
	/**
	 * Replaced as a whole by playlistReceiver, never changed in place; its order matches titles,
	 * which the click handler relies on.
	 */
	private List<AudioItem> tracks = new ArrayList<>();
	/**
	 * Null before the connection is made and after it is lost; showTrackInfo checks for this
	 * before asking about the cache.
	 */
	private AudioCacheService audioCache;
	
	private final ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast holds only if AudioCacheService returns a ServiceBinder from onBind.
			audioCache = ((ServiceBinder<AudioCacheService>) service).getService();
			audioCache.selectCache(AUDIO_CACHE_FILENAME, true);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCache = null;
		}
	};
	
	/**
	 * A playlist that is not loaded is replaced by an empty one, expanded with the app's own
	 * tracks and saved.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter lets in only three actions, so anything other than NOT_LOADED is LOADED
			// or EXPANDED and goes to the else branch.
			if (Audio588434_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
				// The empty playlist becomes the loaded one before the expand request is sent.
				Audio588434_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistBuilder(PLAYLIST_FILENAME, getString(R.string.app_name)).build());
				final Intent expand = new Intent(Audio588434_PlaylistManager.ACTION_EXPAND_LOADED_PLAYLIST, null, Audio588434.this, Audio588434_PlaylistManager.class);
				// addTracks reads titles, descriptions and types at each index of track_files, so
				// those arrays need at least as many entries.
				expand.putExtra(Audio588434_PlaylistManager.EXTRA_FILES_ID, R.array.track_files);
				expand.putExtra(Audio588434_PlaylistManager.EXTRA_TITLES_ID, R.array.track_titles);
				expand.putExtra(Audio588434_PlaylistManager.EXTRA_DESCRIPTIONS_ID, R.array.track_descriptions);
				expand.putExtra(Audio588434_PlaylistManager.EXTRA_TRACK_TYPES_ID, R.array.track_types);
				expand.putExtra(Audio588434_PlaylistManager.EXTRA_SAVE, true);
				expand.putExtra(Audio588434_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
				startService(expand);
			} else {
				// Reached after a load or an expansion; tracks is taken from the manager every
				// time.
				tracks = Audio588434_PlaylistManager.getLoadedPlaylist().tracks;
				// Clearing and re-adding keeps each title at the same position as its track.
				titles.clear();
				for (AudioItem item : tracks) {
					titles.add(item.title);
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		titles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		final ListView list = findViewById(R.id.tracks);
		list.setAdapter(titles);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Because titles and tracks share their order, the list position indexes tracks
				// directly.
				showTrackInfo(tracks.get(position));
			}
		});
		final IntentFilter filter = new IntentFilter(Audio588434_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audio588434_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Audio588434_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is registered before the load request on the last line, so the result
		// broadcast cannot arrive before anyone is listening.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		// Started as well as bound, so the service keeps running after onDestroy unbinds it.
		startService(new Intent("com.Briderix.music.AudioCache.action.START", null, this, AudioCacheService.class));
		bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
		// Sent last, after the receiver and the cache connection are set up.
		startService(Audio588434_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}
	
	@Override
	protected void onDestroy() {
		// Undoes the registration made in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(audioCacheConnection);
		super.onDestroy();
	}
	
	/**
	 * A stream's info comes from its server, a cached track's from the tags of its file; any
	 * other track shows only its title and description. Lookups run off the main thread.
	 */
	private void showTrackInfo(final AudioItem item) {
		// Dialog 3 is shown on every path, including the last branch, which runs at once on the
		// main thread.
		showDialog(3);
		// The constant comes first, so a null type falls through to the other branches.
		if ("stream".equals(item.type)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Runs on a new thread because the stream's server is contacted; a false
					// result shows the error on the main thread.
					if (!StreamInfoLoader.load(item.file, new TrackDataCallback(Audio588434.this, item))) {
						runOnUiThread(new TrackInfoErrorTask(Audio588434.this));
					}
				}
			}).start();
		} else if ((audioCache != null) && audioCache.isCached(item.file)) {
			// The path is read on the main thread before the worker thread starts.
			final String path = audioCache.getPath(item.file);
			final ResultCallback callback = new TrackInfoResultCallback(this, item);
			new Thread(new Runnable() {
				@Override
				public void run() {
					final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
					try {
						retriever.setDataSource(path);
						// extractMetadata gives null for a tag the file lacks, so TrackInfo may
						// receive nulls.
						final TrackInfo info = new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
								retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
								retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
						retriever.release();
						// The result is handed to the main thread, where ResultCallback is meant
						// to be called.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								callback.onResult(info);
							}
						});
					} catch (Exception e) {
						// Any failure, for example setDataSource on a file that cannot be read,
						// shows the error instead.
						runOnUiThread(new TrackInfoErrorTask(Audio588434.this));
					}
				}
			}).start();
		} else {
			// No lookup is needed, so this runs at once on the main thread.
			new ShowTrackInfoTask(this, item).run();
		}
	}
	
	/**
	 * Runs on the thread of the lookup: the result is shown on the main thread, as
	 * ShowTrackInfoTask shows it, with the song title of the stream.
	 */
	void handleStreamInfo(final AudioItem item, final StreamInfo info) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The stream's song title is set only after ShowTrackInfoTask has run, and
				// updateTrackInfo then pushes it to the dialog.
				new ShowTrackInfoTask(Audio588434.this, item).run();
				trackInfoShoutcast = info.songTitle;
				updateTrackInfo();
			}
		});
	}
	
	/**
	 * Blanks the track info before a lookup's result fills it.
	 */
	void resetBackgroundTrackInfo() {
		trackInfoTitle = "";
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
		showingTrackInfo = false;
	}
	
	/**
	 * A lookup that ended well leaves no bad page behind.
	 */
	void finishBackgroundTrackInfo() {
		lastBadHtml = null;
	}
	
	/**
	 * Sets the views of dialog 2, once it exists, from the track info fields.
	 */
	void updateTrackInfo() {
		// Before dialog 2 exists, the values stay in the fields; onCreateDialog applies them when
		// it creates the view.
		if (trackInfoView != null) {
			((TextView) trackInfoView.findViewById(R.id.track_info_title)).setText(trackInfoTitle);
			((TextView) trackInfoView.findViewById(R.id.track_info_artist)).setText(trackInfoArtist);
			((TextView) trackInfoView.findViewById(R.id.track_info_album)).setText(trackInfoAlbum);
			((TextView) trackInfoView.findViewById(R.id.track_info_year)).setText(trackInfoYear);
			((TextView) trackInfoView.findViewById(R.id.track_info_shoutcast)).setText(trackInfoShoutcast);
			((TextView) trackInfoView.findViewById(R.id.track_info_description)).setText(trackInfoDescription);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// showDialog keeps a dialog once it is created, so this view is inflated once and reused
		// for later tracks.
		case 2:
			trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
			// The fields may already hold a track's info before the view exists, so they are
			// applied to the new view at once.
			updateTrackInfo();
			// A null listener on the OK button means a tap only dismisses the dialog.
			return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, null).create();
		case 3:
			final ProgressDialog progress = new ProgressDialog(this);
			// Indeterminate, because lookups report no progress.
			progress.setIndeterminate(true);
			return progress;
		}
		// Ids other than 2 and 3 go to the Activity, which creates no dialog for them.
		return super.onCreateDialog(id);
	}
	
}
