/*
 * Robolectric tests of Audio588434_PlaylistManager's save, load, expand and cancel paths. setUp
 * loads a two-track playlist with distinct settings, position, current and extras. run starts an
 * intent through Host and returns the action of the last broadcast, while readStatus gives the
 * stored outcome. assertKept checks that those fields survive a round trip or an expand.
 */
package com.Briderix.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Resources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	
	private final Host host = new Host();
	private final List<Intent> broadcasts = host.record(Audio588434_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
			Audio588434_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, Audio588434_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
			Audio588434_PlaylistManager.BROADCAST_PLAYLIST_SAVED, Audio588434_PlaylistManager.BROADCAST_PLAYLIST_ERROR);
	
	@Before
	public void setUp() {
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
		// Values that differ from a fresh builder's, so assertKept can tell a kept field from a
		// reset one.
		builder.settings = 3;
		builder.position = 42000L;
		builder.current = 1;
		builder.extras = "extras";
		// Parallel arrays of files, titles, descriptions and types, one entry per track.
		Audio588434_PlaylistManager.setLoadedPlaylist(builder.addTracks(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"},
				new String[] {"a", "b"}, new String[] {"file", "stream"}).build());
	}
	
	private String run(Intent intent) throws Exception {
		broadcasts.clear();
		host.app.startService(intent);
		host.runStartedServices();
		// Returns only the last action; tests that need earlier ones read broadcasts directly. If
		// nothing was broadcast, get(-1) throws.
		return broadcasts.get(broadcasts.size() - 1).getAction();
	}
	
	private Intent save(String filename) {
		final Intent intent = new Intent(Audio588434_PlaylistManager.ACTION_SAVE_LOADED_PLAYLIST, null, host.app, Audio588434_PlaylistManager.class);
		return intent.putExtra(Audio588434_PlaylistManager.EXTRA_FILENAME, filename);
	}
	
	private static void assertKept(Playlist playlist) {
		assertEquals("id", playlist.id);
		assertEquals(3, playlist.settings);
		assertEquals(42000L, playlist.position);
		assertEquals(1, playlist.current);
		assertEquals("extras", playlist.extras);
	}
	
	@Test
	public void savedPlaylistLoadsBackFresh() throws Exception {
		// Save, clear the in-memory list, then load the file back.
		assertEquals(Audio588434_PlaylistManager.BROADCAST_PLAYLIST_SAVED, run(save("list")));
		Audio588434_PlaylistManager.setLoadedPlaylist(null);
		assertEquals(Audio588434_PlaylistManager.BROADCAST_PLAYLIST_LOADED, run(Audio588434_PlaylistManager.createLoadIntent(host.app, "list")));
		// The load stores FRESH when no age limit is given.
		assertEquals(PlaylistStatus.FRESH, Audio588434_PlaylistManager.readStatus(host.app));
		final Playlist playlist = Audio588434_PlaylistManager.getLoadedPlaylist();
		assertKept(playlist);
		assertEquals(2, playlist.tracks.size());
		final AudioItem track = playlist.tracks.get(1);
		// Track 1 keeps every field, its stream type included.
		assertEquals("b.mp3 B b stream", track.file + " " + track.title + " " + track.description + " " + track.type);
	}
	
	@Test
	public void missingOrOldFileIsNotLoaded() throws Exception {
		// A missing file gives NOT_LOADED, and the first broadcast carries the status NOT_FOUND.
		assertEquals(Audio588434_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, run(Audio588434_PlaylistManager.createLoadIntent(host.app, "none")));
		assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(Audio588434_PlaylistManager.EXTRA_STATUS));
		run(save("list"));
		// Sleeping 20 ms makes the file older than the 10 ms EXTRA_MAX_AGE below, so the load
		// counts it as stale.
		Thread.sleep(20);
		final Intent load = Audio588434_PlaylistManager.createLoadIntent(host.app, "list").putExtra(Audio588434_PlaylistManager.EXTRA_MAX_AGE, 10L);
		assertEquals(Audio588434_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, run(load));
		assertEquals(PlaylistStatus.STALE, Audio588434_PlaylistManager.readStatus(host.app));
	}
	
	@Test
	public void expandWithTheAppsTracksKeepsSettingsAndSaves() throws Exception {
		// Resource ids of the app's track arrays, with saving turned on under the name "expanded".
		final Intent expand = new Intent(Audio588434_PlaylistManager.ACTION_EXPAND_LOADED_PLAYLIST, null, host.app, Audio588434_PlaylistManager.class)
				.putExtra(Audio588434_PlaylistManager.EXTRA_FILES_ID, R.array.track_files)
				.putExtra(Audio588434_PlaylistManager.EXTRA_TITLES_ID, R.array.track_titles)
				.putExtra(Audio588434_PlaylistManager.EXTRA_DESCRIPTIONS_ID, R.array.track_descriptions)
				.putExtra(Audio588434_PlaylistManager.EXTRA_TRACK_TYPES_ID, R.array.track_types)
				.putExtra(Audio588434_PlaylistManager.EXTRA_SAVE, true)
				.putExtra(Audio588434_PlaylistManager.EXTRA_FILENAME, "expanded");
		// SAVED comes last, with EXPANDED as the first broadcast.
		assertEquals(Audio588434_PlaylistManager.BROADCAST_PLAYLIST_SAVED, run(expand));
		assertEquals(Audio588434_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, broadcasts.get(0).getAction());
		assertTrue(host.app.getFileStreamPath("expanded").isFile());
		final Playlist playlist = Audio588434_PlaylistManager.getLoadedPlaylist();
		assertKept(playlist);
		final Resources res = host.app.getResources();
		// The track count equals the length of R.array.track_files, while assertKept shows the
		// playlist's other fields stay.
		assertEquals(res.getStringArray(R.array.track_files).length, playlist.tracks.size());
		assertEquals(res.getStringArray(R.array.track_titles)[2], playlist.tracks.get(2).title);
		assertEquals(res.getStringArray(R.array.track_types)[2], playlist.tracks.get(2).type);
	}
	
	@Test
	public void errorsAndCancelEndInTheirStatus() throws Exception {
		// An empty file name fails the save with ERROR and the status ERROR_SAVING.
		assertEquals(Audio588434_PlaylistManager.BROADCAST_PLAYLIST_ERROR, run(save("")));
		assertEquals(PlaylistStatus.ERROR_SAVING, Audio588434_PlaylistManager.readStatus(host.app));
		Audio588434_PlaylistManager.setLoadedPlaylist(null);
		// With no playlist loaded and no resource extras, the expand fails.
		assertEquals(Audio588434_PlaylistManager.BROADCAST_PLAYLIST_ERROR, run(new Intent(Audio588434_PlaylistManager.ACTION_EXPAND_LOADED_PLAYLIST, null, host.app, Audio588434_PlaylistManager.class)));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio588434_PlaylistManager.readStatus(host.app));
		// A cancel reaches the load that the same running service handles next.
		final Audio588434_PlaylistManager manager = Robolectric.buildService(Audio588434_PlaylistManager.class).create().get();
		// The cancel goes through onStartCommand alone; the load handled next on this instance
		// ends cancelled rather than not found.
		manager.onStartCommand(new Intent(Audio588434_PlaylistManager.ACTION_CANCEL, null, host.app, Audio588434_PlaylistManager.class), 0, 1);
		manager.onHandleIntent(Audio588434_PlaylistManager.createLoadIntent(host.app, "none"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio588434_PlaylistManager.readStatus(host.app));
		// A cancelled load leaves no playlist.
		assertNull(Audio588434_PlaylistManager.getLoadedPlaylist());
		// It reaches an expand too, which then ends with one error.
		setUp();
		Host.idle();
		broadcasts.clear();
		manager.onHandleIntent(new Intent(Audio588434_PlaylistManager.ACTION_EXPAND_LOADED_PLAYLIST, null, host.app, Audio588434_PlaylistManager.class));
		Host.idle();
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio588434_PlaylistManager.readStatus(host.app));
		assertEquals(1, broadcasts.size());
	}
	
}
