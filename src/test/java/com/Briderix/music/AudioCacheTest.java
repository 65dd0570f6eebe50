/*
 * Robolectric tests of AudioCacheService and its helper services. They cover downloads into the
 * selected cache map, refusal of non-audio content or unmounted storage, a cancel made by
 * destroying the FileDownloader, and delete. Saving and reloading the map, merging an old map
 * file, downloads queued for a cache that is not selected, and the bound API are covered too. A
 * local HttpServer serves 100000 patterned bytes at any path, typed text/html for .html paths and
 * audio/mpeg otherwise, and holds slow.mp3 halfway until resume opens. Host runs started services
 * in order, and broadcasts records the service's local broadcasts so each test compares their
 * short names.
 */
package com.Briderix.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	
	/**
	 * setUp fills each byte with i mod 256, so a byte-for-byte compare catches a misplaced or
	 * missing chunk.
	 */
	private static final byte[] AUDIO = new byte[100000];
	
	private final Host host = new Host();
	private final AudioCacheService service = host.audioCache;
	/**
	 * Registered on the fresh LocalBroadcastManager that Host made, so only this test's broadcasts
	 * land here.
	 */
	private final List<Intent> broadcasts = host.record("com.Briderix.music.AudioCache.broadcast.DOWNLOADED",
			"com.Briderix.music.AudioCache.broadcast.ALREADY_IN_CACHE", "com.Briderix.music.AudioCache.broadcast.ERROR",
			"com.Briderix.music.AudioCache.broadcast.DELETED", "com.Briderix.music.AudioCache.broadcast.SAVED",
			"com.Briderix.music.AudioCache.broadcast.LOADED");
	/**
	 * Holds slow.mp3's handler after the first half until the test counts down, for at most 10
	 * seconds.
	 */
	private final CountDownLatch resume = new CountDownLatch(1);
	private HttpServer server;
	private String url;
	
	@Before
	public void setUp() throws Exception {
		for (String name : new String[] {"cache", "other", "old"}) {
			// Each cache name used below is set to null, so no map from an earlier test stays
			// registered.
			AudioCacheService.registerMap(name, null);
		}
		// Downloads need mounted external storage; one test unmounts it to see a refusal.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// Paths ending in .html get a text/html type, which the tests expect the service
				// to refuse.
				final boolean html = exchange.getRequestURI().getPath().endsWith(".html");
				exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=UTF-8" : "audio/mpeg");
				// The full length is declared, then the body is written in two halves with a flush
				// between, so the first half can reach the file while slow.mp3 waits.
				exchange.sendResponseHeaders(200, AUDIO.length);
				final OutputStream out = exchange.getResponseBody();
				out.write(AUDIO, 0, AUDIO.length / 2);
				out.flush();
				if (exchange.getRequestURI().getPath().endsWith("slow.mp3")) {
					try {
						resume.await(10, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						// An interrupt becomes an IOException, which aborts this exchange.
						throw new IOException(e);
					}
				}
				out.write(AUDIO, AUDIO.length / 2, AUDIO.length - AUDIO.length / 2);
				out.close();
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		for (int i = 0; i < AUDIO.length; i++) {
			AUDIO[i] = (byte) i;
		}
		// Selects "cache" without loading it from a file. runStartedServices runs the starts this
		// records, and the broadcasts they make are dropped.
		service.selectCache("cache", false);
		host.runStartedServices();
		broadcasts.clear();
	}
	
	@After
	public void tearDown() {
		server.stop(0);
	}
	
	private Intent action(String name, String key) {
		// Both extras carry the key, so one helper serves actions that read either FROM_URI or
		// FILENAME.
		return new Intent("com.Briderix.music.AudioCache.action." + name, null, host.app, AudioCacheService.class)
				.putExtra("com.Briderix.music.extra.FROM_URI", key).putExtra("com.Briderix.music.extra.FILENAME", key);
	}
	
	/**
	 * The short names of the service's broadcasts that follow the intent.
	 */
	private List<String> run(Intent intent) throws Exception {
		broadcasts.clear();
		host.app.startService(intent);
		host.runStartedServices();
		final List<String> names = new ArrayList<>();
		for (Intent broadcast : broadcasts) {
			names.add(broadcast.getAction().replace("com.Briderix.music.AudioCache.broadcast.", ""));
		}
		return names;
	}
	
	@Test
	public void downloadEndsInTheCacheAndSavesIt() throws Exception {
		final String key = url + "a.mp3";
		// A fresh download ends in DOWNLOADED, then SAVED, in that order.
		assertEquals(Arrays.asList("DOWNLOADED", "SAVED"), run(action("DOWNLOAD", key)));
		assertTrue(service.isCached(key));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(key).state);
		// All 100000 bytes reach the file at getPath(key).
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getPath(key)).toPath()));
		// SAVED means the map was written: reading the file "cache" back finds the key.
		assertTrue(AudioCacheLoader.read(host.app, "cache").isCached(key));
		// A second request for the same key does not download again.
		assertEquals(Arrays.asList("ALREADY_IN_CACHE"), run(action("DOWNLOAD", key)));
		// Either way, the service has left the foreground at the end.
		assertTrue(shadowOf(service).isForegroundStopped());
	}
	
	@Test
	public void refusedDownloadsAreNotCached() throws Exception {
		final String page = url + "page.html";
		// Only the first broadcast is checked; the text/html type turns the page into an error.
		assertEquals("ERROR", run(action("DOWNLOAD", page)).get(0));
		assertEquals(CacheItem.CacheState.ERROR, service.getItem(page).state);
		// An error leaves no partial file at the key's path.
		assertFalse(new File(service.getPath(page)).exists());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// Called directly: with storage unmounted the request returns false and adds no item.
		assertFalse(service.download(url + "b.mp3", false, false, null));
		assertTrue(shadowOf(service).isForegroundStopped());
		assertFalse(service.hasItem(url + "b.mp3"));
	}
	
	@Test
	public void downloadStopsWhenTheDownloaderIsDestroyed() throws Exception {
		final String key = url + "slow.mp3";
		service.queueDownload(key);
		// queueDownload records a start, which the test takes off the queue and runs by hand on
		// its own thread instead of through Host.
		final Intent request = shadowOf(host.app).getNextStartedService();
		final FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
		final Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				// onHandleIntent blocks in the read while the server holds slow.mp3 at the halfway
				// mark.
				downloader.onHandleIntent(request);
			}
		});
		worker.start();
		final File file = new File(service.getPath(key));
		Host.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// A non-empty file shows the first half arrived before the destroy.
				return file.length() > 0;
			}
		});
		// Destroy first, then release the server, so the downloader sees the destroy while data is
		// still coming.
		downloader.onDestroy();
		resume.countDown();
		// join waits for onHandleIntent to return, and idle then delivers what it posted to the
		// main looper.
		worker.join();
		Host.idle();
		assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(key).state);
		// The cancel ends in CANCELLED, and the partial file is deleted.
		assertFalse(file.exists());
	}
	
	@Test
	public void deleteRemovesTheFile() throws Exception {
		final String key = url + "a.mp3";
		// A download first gives the key a file to delete.
		run(action("DOWNLOAD", key));
		final File file = new File(service.getPath(key));
		run(action("DELETE", key));
		// DELETED may arrive after run returns, so this polls for it.
		Host.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !broadcasts.isEmpty();
			}
		});
		assertEquals("com.Briderix.music.AudioCache.broadcast.DELETED", broadcasts.get(0).getAction());
		assertFalse(file.exists());
		assertFalse(service.isCached(key));
	}
	
	@Test
	public void savedCacheLoadsInANewService() throws Exception {
		// Marks "key" as downloaded by hand; saving the map needs no file for it.
		service.setItemAvailable("key", true);
		service.setItemStatus("key", CacheItem.CacheState.DOWNLOADED);
		assertEquals(Arrays.asList("SAVED"), run(action("SAVE_CACHE", "cache")));
		// A new process starts with no map registered.
		AudioCacheService.registerMap("cache", null);
		// A second service instance, not the one Host binds.
		final AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
		broadcasts.clear();
		// true asks for the map to be read from its file, which ends in LOADED.
		next.selectCache("cache", true);
		host.runStartedServices();
		assertEquals("com.Briderix.music.AudioCache.broadcast.LOADED", broadcasts.get(0).getAction());
		assertTrue(next.isCached("key"));
		assertEquals(CacheItem.CacheState.DOWNLOADED, next.getItem("key").state);
	}
	
	@Test
	public void mergeAndDeleteTakesInAnOldFile() throws Exception {
		// A map with one entry, written under the file name "old".
		final AudioCacheMap old = new AudioCacheMap(null);
		old.setAvailable("old key", true);
		AudioCacheSaver.write(host.app, "old", old);
		// An entry only in the current map, to check that the merge keeps it.
		service.setItemStatus("key", CacheItem.CacheState.QUEUED);
		// AudioCacheLoader is started directly: read "old", merge it into the selected cache, then
		// delete the file.
		final Intent merge = new Intent(host.app, AudioCacheLoader.class).putExtra("com.Briderix.music.extra.FILENAME", "old")
				.putExtra("com.Briderix.music.extra.MERGE_AND_DELETE", true);
		assertEquals(Arrays.asList("LOADED"), run(merge));
		assertTrue(service.isCached("old key"));
		assertTrue(service.hasItem("key"));
		// The merge reaches the registered "cache" map, and no map named "old" stays registered.
		assertTrue(AudioCacheService.getMap("cache").isCached("old key"));
		assertNull(AudioCacheService.getMap("old"));
		// The file may be removed after LOADED arrives, so the test polls for it.
		Host.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !host.app.getFileStreamPath("old").exists();
			}
		});
		assertTrue(AudioCacheService.isNotFound(host.app, "old"));
		// A second merge of the now-missing file should broadcast FILE_NOT_FOUND once.
		final List<Intent> loader = host.record("com.Briderix.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		run(merge);
		assertEquals(1, loader.size());
	}
	
	@Test
	public void downloadForAnotherCacheFileGoesThroughTheUpdater() throws Exception {
		// The key is queued while "other" is selected, so its item belongs to that map. Switching
		// back to "cache" before START sends the finished download through the updater into the
		// "other" file.
		service.selectCache("other", false);
		final String key = url + "a.mp3";
		service.queueDownload(key);
		service.selectCache("cache", false);
		assertTrue(run(action("START", key)).contains("DOWNLOADED"));
		assertTrue(AudioCacheLoader.read(host.app, "other").isCached(key));
		// The selected map never gains the key.
		assertFalse(service.hasItem(key));
	}
	
	@Test
	public void boundApiBroadcastsStatusChanges() throws Exception {
		@SuppressWarnings("unchecked")
		final AudioCacheApi api = ((ServiceBinder<AudioCacheApi>) service.onBind(null)).getService();
		// A separate recorder for STATUS_CHANGE, which the field's list does not watch.
		final List<Intent> broadcasts = host.record("com.Briderix.music.AudioCache.broadcast.STATUS_CHANGE");
		api.setItemStatus("key", CacheItem.CacheState.QUEUED);
		// The broadcast is posted, so idle delivers it before the check.
		Host.idle();
		// The status travels as the enum constant's name.
		assertEquals("QUEUED", broadcasts.get(0).getStringExtra("com.Briderix.music.extra.STATUS"));
		assertEquals(CacheItem.CacheState.QUEUED, api.getItem("key").state);
		// QUEUED alone does not count as cached.
		assertFalse(api.isCached("key"));
	}
	
}
