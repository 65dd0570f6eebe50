/*
 * Robolectric tests of the app's main screen: the track list it fills from resources and saves as
 * a playlist file, and the info dialog a tap opens for a cached file, a plain track or a stream.
 * Further tests cover how the header picture sizes itself. A Host runs the services each launch
 * starts. A local HttpServer on a free port serves /7.html from statusPage, which a test sets
 * before tapping so the stream read sees it.
 */
package com.Briderix.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class Audio588434Test {
	
	private final Host host = new Host();
	private HttpServer server;
	/**
	 * Written on the test thread and read on the server's handler thread; volatile makes the
	 * latest write visible there.
	 */
	private volatile String statusPage;
	
	@Before
	public void setUp() throws Exception {
		// Resets the statically set loaded playlist so an earlier test's list does not reach this
		// launch.
		Audio588434_PlaylistManager.setLoadedPlaylist(null);
		// Port 0 asks the OS for a free port, which tests read back from getAddress().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// statusPage must be set before a tap reaches the server, or getBytes would throw
				// on null.
				final byte[] body = statusPage.getBytes("UTF-8");
				// Giving the length up front sends a fixed Content-Length rather than a chunked
				// body.
				exchange.sendResponseHeaders(200, body.length);
				final OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
	}
	
	@After
	public void tearDown() {
		server.stop(0);
	}
	
	private static ListView tracks(Audio588434 activity) {
		return (ListView) activity.findViewById(R.id.tracks);
	}
	
	/**
	 * Taps the track and waits for dialog 2, the track info.
	 */
	private static Dialog tap(Audio588434 activity, int position) throws Exception {
		// Clearing the record makes the wait below see only a dialog opened by this tap, not one
		// left from an earlier tap.
		ShadowDialog.reset();
		tracks(activity).performItemClick(null, position, position);
		// The dialog can appear after background work, so this polls while pumping the main
		// looper. The title view tells the track-info dialog apart from any other.
		Host.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return (ShadowDialog.getLatestDialog() != null) && (ShadowDialog.getLatestDialog().findViewById(R.id.track_info_title) != null);
			}
		});
		return ShadowDialog.getLatestDialog();
	}
	
	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
	
	@Test
	public void startListsTheAppsTracks() throws Exception {
		final Audio588434 activity = host.launch();
		final String[] titles = activity.getResources().getStringArray(R.array.track_titles);
		// One row per entry of R.array.track_titles, and row 1 is the title string itself, so the
		// adapter holds plain titles.
		assertEquals(titles.length, tracks(activity).getCount());
		assertEquals(titles[1], tracks(activity).getItemAtPosition(1));
		// The launch must have written the playlist file through the playlist service that Host
		// ran.
		assertTrue(host.app.getFileStreamPath(Audio588434.PLAYLIST_FILENAME).isFile());
	}
	
	@Test
	public void trackInfoShowsTagsOfACachedTrackElseTitleAndDescription() throws Exception {
		final Audio588434 activity = host.launch();
		final String key = activity.getResources().getStringArray(R.array.track_files)[0];
		// Mapping the key to a path and marking it available makes track 0 count as cached. The
		// shadow retriever then answers for /music/a.mp3 from the metadata added below.
		host.audioCache.cacheMap.setPath(key, "/music/a.mp3");
		host.audioCache.setItemAvailable(key, true);
		final DataSource file = DataSource.toDataSource("/music/a.mp3");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		final Dialog cached = tap(activity, 0);
		assertEquals("Artist Album 1999", text(cached, R.id.track_info_artist) + " " + text(cached, R.id.track_info_album) + " " + text(cached, R.id.track_info_year));
		// Track 1 has no cached file, so its dialog falls back to the resource title and
		// description and leaves artist empty.
		final Dialog other = tap(activity, 1);
		assertEquals("Track 2", text(other, R.id.track_info_title));
		assertEquals("Second placeholder track", text(other, R.id.track_info_description));
		assertEquals("", text(other, R.id.track_info_artist));
		// A file whose tags can't be read.
		ShadowMediaMetadataRetriever.addException(file, new IllegalArgumentException());
		// No dialog is awaited here: the failure shows only as a toast with
		// unable_to_get_track_info, which the wait polls for.
		tracks(activity).performItemClick(null, 0, 0);
		Host.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}
	
	@Test
	public void streamInfoShowsTheSongTitle() throws Exception {
		// A URI on the local server; its /stream path is never fetched, since the loader asks for
		// /7.html instead.
		final String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
		// A one-track playlist whose type is stream, so tapping it should fetch stream info rather
		// than read tags.
		Audio588434_PlaylistManager.setLoadedPlaylist(builder.addTracks(new String[] {stream}, new String[] {"Radio"}, new String[] {""}, new String[] {"stream"}).build());
		// Saving it under PLAYLIST_FILENAME before launch makes the screen list this track at
		// position 0.
		host.app.startService(new Intent(Audio588434_PlaylistManager.ACTION_SAVE_LOADED_PLAYLIST, null, host.app, Audio588434_PlaylistManager.class)
				.putExtra(Audio588434_PlaylistManager.EXTRA_FILENAME, Audio588434.PLAYLIST_FILENAME));
		host.runStartedServices();
		final Audio588434 activity = host.launch();
		// Status 1 is up, and "Artist - Song, live", comma included, is everything after the sixth
		// comma.
		statusPage = "<html><body>3,1,5,100,2,128,Artist - Song, live</body></html>";
		assertEquals("Artist - Song, live", text(tap(activity, 0), R.id.track_info_shoutcast));
		// lastBadHtml stays null after a page that parsed.
		assertNull(activity.lastBadHtml);
		// This page fails the pattern, so the loader reports -1 with the raw html, which the
		// activity keeps in lastBadHtml.
		statusPage = "<html><body>Not a status page</body></html>";
		// A plain click, since no track-info dialog is expected here.
		tracks(activity).performItemClick(null, 0, 0);
		Host.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.lastBadHtml != null;
			}
		});
		// The page is kept raw, tags and all, not as the stripped text.
		assertEquals(statusPage, activity.lastBadHtml);
	}
	
	@Test
	public void pictureTakesItsHeightFromItsWidthUnderTheRootsCap() throws Exception {
		// Child 0 of R.id.root is the picture.
		final ViewGroup root = (ViewGroup) host.launch().findViewById(R.id.root);
		final AspectRatioImageView picture = (AspectRatioImageView) root.getChildAt(0);
		final int width = picture.getDrawable().getIntrinsicWidth();
		final int height = picture.getDrawable().getIntrinsicHeight();
		// With a 2000 root the cap is 800, which the test expects to lie above the height that the
		// 400 width gives.
		measure(root, picture, 400, 2000);
		assertEquals(400, picture.getMeasuredWidth());
		assertEquals(Math.round(400f * height / width), picture.getMeasuredHeight());
		// The root's height times heightRatio 0.4 caps the picture's height.
		measure(root, picture, 400, 250);
		// 250 × 0.4 = 100 is the capped height, and the width then shrinks to keep the drawable's
		// ratio.
		assertEquals(100, picture.getMeasuredHeight());
		assertEquals(Math.round(100f * width / height), picture.getMeasuredWidth());
	}
	
	@Test
	public void pictureWithNoSuchAncestorAndNoHeightBoundTakesItsHeightFromItsWidth() throws Exception {
		final Audio588434 activity = host.launch();
		// Built from attributes: ratio from width to height and a cap of 0.4. Its parentId names
		// the list, which is not an ancestor of a picture added to root, so there is no size for
		// the cap to read.
		final AspectRatioImageView picture = new AspectRatioImageView(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.ratioFrom, "width|height")
				.addAttribute(R.attr.heightRatio, "0.4").addAttribute(R.attr.parentId, "@id/tracks").build());
		picture.setImageResource(R.drawable.placeholder);
		((ViewGroup) activity.findViewById(R.id.root)).addView(picture);
		// As in a vertical scroll container.
		picture.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// An UNSPECIFIED height gives no bound, so only the width decides the height.
		assertEquals(400, picture.getMeasuredWidth());
		assertEquals(Math.round(400f * picture.getDrawable().getIntrinsicHeight() / picture.getDrawable().getIntrinsicWidth()), picture.getMeasuredHeight());
	}
	
	/**
	 * Twice, as layout passes do: the cap reads the root's last measured size.
	 */
	private static void measure(View root, View picture, int width, int height) {
		for (int i = 0; i < 2; i++) {
			// requestLayout forces a new measure. Without it the second pass, with the same specs,
			// could be skipped as cached, and the picture would keep its first-pass size.
			picture.requestLayout();
			root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		}
	}
	
}
