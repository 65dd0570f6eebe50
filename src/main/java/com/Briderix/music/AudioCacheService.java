/*
 * Runs an Android service that keeps the current map of cached audio items, starts their
 * downloads, and has the cache file loaded and saved by separate services, reporting each outcome
 * as a local broadcast. Requests arrive through onStartCommand actions or the bound API and go to
 * download, delete, load and save. Four receivers, registered in onCreate and removed in
 * onDestroy, take the helpers' results and update the current map, the pending-key set and the
 * active-download count. The static registry holds maps by file name, and currentFileName,
 * loadingFileName and savingFileName record which cache file is selected, loading or saving.
 */
package com.Briderix.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

	/**
	 * Maps keyed by cache file name, shared by every instance through a static field; it stays
	 * null until the first registerMap call with a non-empty name.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * An empty or null name is ignored; a null map removes the entry for that name, and any other
	 * map replaces it. startSaver registers the map under the same name it then hands to the
	 * saver.
	 */
	public static void registerMap(String filename, AudioCacheMap cacheMap) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<>();
		}
		if (cacheMaps != null) {
			if (cacheMap != null) {
				cacheMaps.put(filename, cacheMap);
			} else {
				cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Reads the "notfound_" flag for the name from the private "AudioCacheService" preferences,
	 * false if it was never set. The name must not be null, and an empty name returns false
	 * without opening the preferences.
	 */
	static boolean isNotFound(Context context, String filename) {
		boolean res = false;
		if (filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				res = prefs.getBoolean("notfound_" + filename, false);
			}
		}
		return res;
	}

	/**
	 * Returns null when the name is empty or null, when nothing has been registered yet, or when
	 * no map is stored under that name.
	 */
	public static AudioCacheMap getMap(String filename) {
		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(filename);
		}
		return null;
	}

	/**
	 * Sets the "notfound_" flag that isNotFound reads; apply writes it in the background, and
	 * nothing in this class ever sets it back to false.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Built lazily by getNotificationBuilder and reused, so each progress update edits the same
	 * foreground notification rather than building a new one.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	/**
	 * hasChanges compares these two times. lastChangeTime is stamped on every item status change
	 * and after each applied load; lastSaveTime only when the saver reports SAVED for the file
	 * being saved. Example: change at 1000 and save at 900 means there are changes; a SAVED at
	 * 1200 clears them.
	 */
	private long lastSaveTime;
	private long lastChangeTime;

	/**
	 * Keys whose download was started here or reported as DOWNLOADING and has not yet ended. The
	 * receivers set it to null once it empties, and addPending creates it again.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Counts downloads started by download(); each end result for a pending or current-cache key
	 * lowers it, and it is clamped at zero rather than allowed to go negative.
	 */
	private int activeDownloads;

	/**
	 * currentFileName names the file behind cacheMap and is empty until selectCache runs;
	 * loadingFileName and savingFileName hold the file being loaded or saved, "" when none, and
	 * stop a second request for the same file.
	 */
	String currentFileName = "";
	private String loadingFileName;
	private String queuedFileName = "";
	private String savingFileName;

	private Listener listener;

	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	LocalBroadcastManager localBroadcastManager;

	/**
	 * Turns the map's delete results into a DELETED broadcast, or into an ERROR broadcast whose
	 * message contains the path.
	 */
	private AudioCacheMap.Listener mapListener = new AudioCacheMap.Listener() {
		@Override
		public final void onDeleteResult(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Created when the field is initialised; onCreate keeps it unless it is null or
	 * AudioCacheMap.DEFAULT, and then attaches the item listener.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

	/**
	 * Each status change stamps lastChangeTime, so the next saveIfChanged writes the map. It also
	 * broadcasts STATUS_CHANGE with the state name and key before passing the change on to the
	 * outside listener, if one is set.
	 */
	private AudioCacheApi.Listener itemListener = new Listener() {
		@Override
		public final void onItemStatusChanged(String key, CacheItem.CacheState state) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.Briderix.music.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.Briderix.music.extra.STATUS", state.name());
			intent.putExtra("com.Briderix.music.extra.FILE", key);
			localBroadcastManager.sendBroadcast(intent);

			if (listener != null) {
				listener.onItemStatusChanged(key, state);
			}
		}
	};
	/**
	 * Recreates the set after the receivers have nulled it; because it is a set, adding a key
	 * twice still leaves one entry.
	 */
	private void addPending(String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A new binder wrapping this service is returned for each bind.
		return new ServiceBinder<>(this);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.Briderix.music.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Briderix.music.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.Briderix.music.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Briderix.music.extra.FROM_URI", key);
		intent.putExtra("com.Briderix.music.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.Briderix.music.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Briderix.music.extra.FROM_URI", key);
		intent.putExtra("com.Briderix.music.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends ERROR with an empty FILE extra and no message; it is used when a saver or loader
	 * fails, or when a download error carries no message.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.Briderix.music.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Briderix.music.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String key, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.Briderix.music.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Briderix.music.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.Briderix.music.extra.FILE", key);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.Briderix.music.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Briderix.music.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns false when the map is null, the key is empty, DownloadPolicy refuses, or the key is
	 * not cached; otherwise true, even though the deletion itself finishes later and reports
	 * through DELETED or ERROR.
	 */
	public final boolean delete(String key) {
		if (cacheMap != null && key != null && key.length() > 0 && DownloadPolicy.isAllowed() && cacheMap.isCached(key)) {
			final String path = cacheMap.getPath(key);
			// A cached key with no path is reported as deleted without any change to the map.
			if (path == null || path.length() <= 0) {
				return true;
			}
			final File file = new File(path);
			if (file.exists()) {
				// The callback runs when the task finishes; only on success is the item marked
				// unavailable and READY, so a failed delete keeps it cached.
				FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
					@Override
					public final void onResult(boolean success) {
						if (success) {
							cacheMap.setAvailable(key, false);
							cacheMap.setState(key, CacheItem.CacheState.READY);
							broadcastDeleted(key, path);
						} else {
							broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
						}
					}
				});
				task.execute(path);
			} else {
				// The file is already gone, so the map is corrected at once and no DELETED
				// broadcast is sent.
				cacheMap.setAvailable(key, false);
				cacheMap.setState(key, CacheItem.CacheState.READY);
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns true when the key is already pending (nothing new starts), when a cached file
	 * already exists (ALREADY_IN_CACHE), or when a download was started. It returns false for an
	 * empty key, a null map or a refused DownloadPolicy. Example: calling it twice for one key
	 * before any result starts one download and returns true twice.
	 */
	public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(key)) {
			return true;
		}
		if (cacheMap != null && key != null && key.length() > 0) {
			// With overwrite set, the cache check is skipped and the file is downloaded again.
			if (!overwrite && cacheMap.isCached(key)) {
				String path = cacheMap.getPath(key);
				File cacheFile = new File(path);
				// The map says the key is cached but its file is missing, so the code falls
				// through and downloads it again.
				if (cacheFile.exists()) {
					cacheMap.setState(key, CacheItem.CacheState.READY);
					Intent intent = new Intent();
					intent.setAction("com.Briderix.music.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.Briderix.music.extra.FROM_URI", key);
					intent.putExtra("com.Briderix.music.extra.TO_PATH", path);
					localBroadcastManager.sendBroadcast(intent);
					return true;
				}
			}
			if (DownloadPolicy.isAllowed()) {
				// QUEUED is set before anything else, so listeners see the request before the
				// downloader reports DOWNLOADING.
				cacheMap.setState(key, CacheItem.CacheState.QUEUED);
				// mkdirs' result is not checked; the new path is stored on the item before the
				// intent reads it back from the map.
				File dir = new File(cacheMap.getDirectory());
				dir.mkdirs();
				String path = cacheMap.createPath(key);
				cacheMap.setPath(key, path);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.Briderix.music.extra.FROM_URI", key);
				intent.putExtra("com.Briderix.music.extra.TO_PATH", cacheMap.getPath(key));
				intent.putExtra("com.Briderix.music.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.Briderix.music.extra.AUTOPLAY", autoplay);
				// Tags the request with the selected cache file; FileDownloaderReceiver compares
				// this against currentFileName to decide whether a result belongs to the map still
				// selected.
				intent.putExtra("com.Briderix.music.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.Briderix.music.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.Briderix.music.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				intent.putExtra("com.Briderix.music.extra.OVERWRITE", false);
				ArrayList<String> unacceptable = new ArrayList<>();
				unacceptable.add("text/html");
				intent.putStringArrayListExtra("com.Briderix.music.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

				// The content text starts empty; PROGRESS broadcasts fill in the file name on the
				// same builder.
				Notification notification = getNotificationBuilder()
						.setContentText("")
						.build();
				// Every download started adds one active download and enters the foreground. The
				// receivers lower the count when a pending key ends in DOWNLOADED, CANCELLED or
				// ERROR, and leave the foreground at zero.
				++activeDownloads;
				// Enters the foreground before starting the downloader, and uses the same
				// notification id that progress updates later notify with, so they replace this
				// notification.
				startForeground(R.id.audio_download_notification, notification);
				startService(intent);
				addPending(key);
				return true;
			}
		}
		return false;
	}

	/**
	 * The "audio_cache" channel id matches the channel onCreate creates on Android O and later.
	 * The notification is ongoing and alerts only once, so repeated progress updates stay quiet.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);

		}
		return notificationBuilder;
	}

	/**
	 * This and the following accessors return neutral values (an empty item, "", false) when
	 * cacheMap is null, as it is after onDestroy.
	 */
	public final CacheItem getItem(String key) {
		if (cacheMap != null) {
			return cacheMap.getItem(key);
		}
		return CacheItem.empty();
	}

	public final String getPath(String key) {
		if (cacheMap != null) {
			return cacheMap.getPath(key);
		}
		return "";
	}

	public final boolean hasItem(String key) {
		if (cacheMap != null) {
			return cacheMap.hasItem(key);
		}
		return false;
	}

	public final boolean isCached(String key) {
		if (cacheMap != null) {
			return cacheMap.isCached(key);
		}
		return false;
	}

	/**
	 * True only for keys added by download() or reported DOWNLOADING that have not yet ended.
	 */
	final boolean isPending(String key) {
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	/**
	 * An empty name, or the name already loading, is ignored, so two loads of "a" before a result
	 * start the loader once. loadingFileName is set before the loader starts and is cleared by the
	 * loader receiver on LOADED, CANCELLED or a matching error.
	 */
	final void load(String filename) {
		if (filename == null || filename.length() <= 0 || filename.equals(loadingFileName)) {
			return;
		}

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.Briderix.music.extra.FILENAME", filename);
		loadingFileName = filename;
		startService(intent);
		if (filename.equals(queuedFileName)) {
			queuedFileName = "";
		}
	}

	/**
	 * The broadcast manager must be set first because every receiver and broadcast uses it. The
	 * channel is needed on Android O and later before download() posts its foreground
	 * notification.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// Attaching itemListener here makes status changes in the starting map reach broadcasts
		// and the change time.
		if (cacheMap == null || cacheMap == AudioCacheMap.DEFAULT) {
			cacheMap = new AudioCacheMap(mapListener);
		}
		cacheMap.itemListener = itemListener;

		// Each receiver is registered only once, guarded by its null check, and onDestroy undoes
		// each registration.
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.Briderix.music.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.Briderix.music.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.Briderix.music.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.Briderix.music.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.Briderix.music.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.Briderix.music.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.Briderix.music.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.Briderix.music.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
				// Registering the saver and loader receivers also resets the in-progress names, so
				// a stale name cannot block the first save or load.
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.Briderix.music.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.Briderix.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.Briderix.music.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.Briderix.music.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.Briderix.music.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.Briderix.music.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.Briderix.music.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	/**
	 * Receivers are removed before cacheMap is nulled, so no late broadcast reaches a null map.
	 * saveIfChanged must run before the null because it passes cacheMap to the saver.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cacheMap != null) {
			// Detaches both listeners, so a map still held in the static registry no longer calls
			// back into this destroyed service.
			cacheMap.itemListener = null;
			cacheMap.mapListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Dispatches on the action; the intent and its action must be non-null. START_NOT_STICKY means
	 * the system does not restart the service on its own after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		String action = intent.getAction();
		if (action.equals("com.Briderix.music.AudioCache.action.START")) {
			// starting the service is all this action does
		} else if (action.equals("com.Briderix.music.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.Briderix.music.extra.FILENAME");
			// An empty or missing FILENAME falls back to the current cache file; if both are
			// empty, startSaver ignores the request.
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				filename = currentFileName;
			}
			// With ONLY_IF_CHANGED, the save only happens when a change is newer than the last
			// confirmed save.
			if (intent.getBooleanExtra("com.Briderix.music.extra.ONLY_IF_CHANGED", false)) {
				if (hasChanges()) {
					save(filename);
				}
			} else {
				save(filename);
			}
		} else if (action.equals("com.Briderix.music.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.Briderix.music.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				filename = currentFileName;
			}
			load(filename);
		} else if (action.equals("com.Briderix.music.AudioCache.action.SET_ITEM")) {
			// not handled by this service
		} else if (action.equals("com.Briderix.music.AudioCache.action.DOWNLOAD")) {
			String key = intent.getStringExtra("com.Briderix.music.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.Briderix.music.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.Briderix.music.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.Briderix.music.extra.AUTOPLAY_INTENT");
			download(key, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.Briderix.music.AudioCache.action.DELETE")) {
			String key = intent.getStringExtra("com.Briderix.music.extra.FROM_URI");
			delete(key);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	/**
	 * Starts a plain download: no overwrite and no autoplay.
	 */
	public final void queueDownload(String key) {
		download(key, false, false, null);
	}

	/**
	 * Example: lastChangeTime 5000 and lastSaveTime 4000 gives true; both 0, as at start, gives
	 * false.
	 */
	private boolean hasChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Saves under currentFileName; if that name is empty, startSaver does nothing.
	 */
	private void saveIfChanged() {
		if (hasChanges()) {
			startSaver(currentFileName, cacheMap);
		}
	}

	final void save(String filename) {
		startSaver(filename, cacheMap);
	}

	public final void setItemProgress(String key, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
	}

	public final void setItemAvailable(String key, boolean available) {
		if (cacheMap != null) {
			cacheMap.setAvailable(key, available);
		}
	}

	public final void setItemStatus(String key, CacheItem.CacheState status) {
		if (cacheMap != null) {
			cacheMap.setState(key, status);
		}
	}

	/**
	 * With no registered map for the name, a fresh empty map is made current, registered and
	 * filled by a load. Otherwise the registered map gets this service's listeners and, if asked,
	 * merge is called on it with the current map before it becomes current. currentFileName is
	 * updated last in both cases.
	 */
	final void selectCache(String filename, boolean mergeWithCurrent) {
		AudioCacheMap selectedCacheMap = getMap(filename);
		if (selectedCacheMap == null) {
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.itemListener = itemListener;
			registerMap(filename, cacheMap);
			load(filename);
		} else {
			selectedCacheMap.mapListener = mapListener;
			selectedCacheMap.itemListener = itemListener;
			if (mergeWithCurrent) {
				if (cacheMap != null && selectedCacheMap != cacheMap) {
					selectedCacheMap.merge(cacheMap);
				}
			}
			cacheMap = selectedCacheMap;
		}
		currentFileName = filename;
	}

	/**
	 * Skipped for an empty name, a null map, or a file already being saved, so at most one save
	 * per name is in flight. The map is registered before the saver starts, under the name placed
	 * in the intent.
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap) {
		if (filename == null || filename.length() <= 0 || cacheMap == null || filename.equals(savingFileName)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheSaver.class);
		registerMap(filename, cacheMap);
		intent.putExtra("com.Briderix.music.extra.FILENAME", filename);
		savingFileName = filename;
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Results for any file other than savingFileName are ignored. Every handled outcome clears
	 * savingFileName and then loads queuedFileName if one is set; only SAVED stamps lastSaveTime.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Briderix.music.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.Briderix.music.extra.FILENAME");
				if (filename == null || !filename.equals(savingFileName)) {
					return;
				}
				lastSaveTime = System.currentTimeMillis();
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.Briderix.music.AudioCache.broadcast.SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.Briderix.music.extra.FILENAME", filename);
				localBroadcastManager.sendBroadcast(broadcastIntent);
				savingFileName = "";

				if (queuedFileName != null && queuedFileName.length() > 0) {
					load(queuedFileName);
					queuedFileName = "";
				}

			} else if ("com.Briderix.music.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.Briderix.music.extra.FILENAME");
				if (filename == null || !filename.equals(savingFileName)) {
					return;
				}
				broadcastCancelled(filename);
				savingFileName = "";
				if (queuedFileName != null && queuedFileName.length() > 0) {
					load(queuedFileName);
					queuedFileName = "";
				}
			} else if ("com.Briderix.music.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.Briderix.music.extra.FILENAME");
				if (filename == null || !filename.equals(savingFileName)) {
					return;
				}
				broadcastError();
				savingFileName = "";
				if (queuedFileName != null && queuedFileName.length() > 0) {
					load(queuedFileName);
					queuedFileName = "";
				}
			}
		}
	}

	/**
	 * Handles results from the updater, which records downloads made for a cache file other than
	 * the current one. A pending key ends here like a finished download; a key that is not pending
	 * still gets a DOWNLOADED broadcast.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Briderix.music.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.Briderix.music.extra.KEY");
				if (key == null) {
					return;
				}
				if (key.length() > 0) {
					String path = intent.getStringExtra("com.Briderix.music.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.Briderix.music.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.Briderix.music.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// the autoplay target no longer exists
							}
						}
					}
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						--activeDownloads;
						// When the last active download ends, any unsaved changes are saved and
						// the foreground notification is removed.
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
						return;
					}
					broadcastDownloaded(key, path);
				}
				return;
			}
			// Cancelled or failed updates only release pending keys and the count; they send no
			// broadcast of their own.
			if ("com.Briderix.music.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.Briderix.music.extra.KEY");
				if (key == null || key.length() <= 0 || !isPending(key)) {
					return;
				}
				if (pendingDownloads != null) {
					pendingDownloads.remove(key);
					if (pendingDownloads.isEmpty()) {
						pendingDownloads = null;
					}
				}
				--activeDownloads;
				if (activeDownloads <= 0) {
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}
				return;
			}
			if ("com.Briderix.music.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.Briderix.music.extra.KEY");
				if (key == null || key.length() <= 0 || !isPending(key)) {
					return;
				}
				if (pendingDownloads != null) {
					pendingDownloads.remove(key);
					if (pendingDownloads.isEmpty()) {
						pendingDownloads = null;
					}
				}
				--activeDownloads;
				if (activeDownloads <= 0) {
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}
			}
		}
	}

	/**
	 * currentCache is true when the download was tagged with the cache file still selected. For
	 * other files, each action acts on the current map only when that map also holds the key.
	 * cacheMap is non-null here because onDestroy removes this receiver before nulling it.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.Briderix.music.extra.AUDIO_CACHE_FILENAME");
			boolean currentCache = filename != null && filename.equals(currentFileName);
			if ("com.Briderix.music.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.Briderix.music.extra.FROM_URI");
				if (key == null || key.length() <= 0) {
					return;
				}
				if (!(currentCache || cacheMap.hasItem(key))) {
					return;
				}
				String path = intent.getStringExtra("com.Briderix.music.extra.TO_PATH");
				cacheMap.setState(key, CacheItem.CacheState.DOWNLOADING);
				// Keys started outside download() become pending too, so their end results remove
				// them from the set.
				addPending(key);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.Briderix.music.AudioCache.broadcast.DOWNLOADING");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.Briderix.music.extra.FROM_URI", key);
				broadcastIntent.putExtra("com.Briderix.music.extra.TO_PATH", path);
				localBroadcastManager.sendBroadcast(broadcastIntent);
			}
			if ("com.Briderix.music.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String key = intent.getStringExtra("com.Briderix.music.extra.FROM_URI");
				if (key == null || key.length() <= 0) {
					return;
				}
				if (currentCache || cacheMap.hasItem(key)) {
					final String path = intent.getStringExtra("com.Briderix.music.extra.TO_PATH");
					cacheMap.setAvailable(key, true);
					cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.Briderix.music.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.Briderix.music.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// the autoplay target no longer exists
							}
						}
					}
					// A result for the current cache counts as pending even if its key is not in
					// the set. Example: a DOWNLOADED tagged with currentFileName lowers
					// activeDownloads either way.
					boolean wasPending = currentCache || isPending(key);
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					broadcastDownloaded(key, path);

					if (wasPending) {
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				if (!currentCache) {
					// the download belongs to another cache file: let the updater record it there
					String path = intent.getStringExtra("com.Briderix.music.extra.TO_PATH");
					// The updater is only started when the cache file name, key and path are all
					// non-empty.
					if (filename == null || filename.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty()) {
						return;
					}
					Intent updaterIntent = new Intent("com.Briderix.music.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
					if (intent != null) {
						// All of the downloader's extras are copied first, so the updater also
						// gets AUTOPLAY and AUTOPLAY_INTENT. KEY, PATH and the file name are then
						// set explicitly on top, and AUTOPLAY is cleared if it has been handled.
						updaterIntent.putExtras(intent.getExtras());
					}
					if (cacheMap.hasItem(key)) {
						// the block above has already sent the autoplay intent
						updaterIntent.putExtra("com.Briderix.music.extra.AUTOPLAY", false);
					}
					updaterIntent.putExtra("com.Briderix.music.extra.AUDIO_CACHE_FILENAME", filename);
					updaterIntent.putExtra("com.Briderix.music.extra.KEY", key);
					updaterIntent.putExtra("com.Briderix.music.extra.PATH", path);
					ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
				}
			}
			if ("com.Briderix.music.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.Briderix.music.extra.FROM_URI");
				if (key == null || key.length() <= 0) {
					return;
				}
				if (currentCache || cacheMap.hasItem(key)) {
					long progress = intent.getLongExtra("com.Briderix.music.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.Briderix.music.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.Briderix.music.extra.TO_PATH");
					// The display name is the text after the last '/' or, if there is none, after
					// the last '\\'. Example: "/music/a/song.mp3" gives "song.mp3"; a name with
					// neither separator is used whole.
					String displayName = "";
					if (path != null) {
						displayName = path;
						int k = displayName.lastIndexOf('/');
						if (k < 0) {
							k = displayName.lastIndexOf('\\');
						}
						if (k >= 0) {
							displayName = displayName.substring(k + 1);
						}
					}
					Notification notification = getNotificationBuilder()
							.setContentText(displayName)
							.setProgress((int) total, (int) progress, false)
							.build();
					// Notifying with the foreground id replaces the notification that download()
					// posted.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			if ("com.Briderix.music.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.Briderix.music.extra.FROM_URI");
				if (key == null || key.length() <= 0) {
					return;
				}
				// A cancellation sets CANCELLED but sends no broadcast from here; the count falls
				// only for current-cache or pending keys.
				if (currentCache || cacheMap.hasItem(key)) {
					cacheMap.setState(key, CacheItem.CacheState.CANCELLED);
					if (currentCache || isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			if ("com.Briderix.music.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.Briderix.music.extra.FROM_URI");
				if (key == null || key.length() <= 0) {
					return;
				}
				if (currentCache || cacheMap.hasItem(key)) {
					cacheMap.setState(key, CacheItem.CacheState.ERROR);
					// Without a message, broadcastError sends an ERROR with an empty FILE;
					// otherwise the key and message are sent.
					String message = intent.getStringExtra("com.Briderix.music.extra.ERROR_MESSAGE");
					if (message == null || message.length() <= 0) {
						broadcastError();
					} else {
						broadcastErrorMessage(key, message);
					}
					if (currentCache || isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles loader results. With MERGE_AND_DELETE, the loaded file is folded into the current
	 * cache and then discarded; without it, a loaded file becomes the current map only if it is
	 * still the selected cache file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Briderix.music.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.Briderix.music.extra.FILENAME");
				if (filename == null || filename.length() <= 0) {
					return;
				}
				if (intent.getBooleanExtra("com.Briderix.music.extra.MERGE_AND_DELETE", false)) {
					// Merging the current file into itself is refused, as is a load with no
					// registered map for the name.
					if (filename.length() <= 0 || filename.equals(currentFileName)) {
						return;
					}
					AudioCacheMap selectedCacheMap = getMap(filename);
					if (selectedCacheMap == null) {
						return;
					}
					if (selectedCacheMap != null) {
						selectedCacheMap.mapListener = mapListener;
						selectedCacheMap.itemListener = itemListener;
						// merge is called on the loaded map with the current one; the loaded map
						// then becomes current under currentFileName.
						if (selectedCacheMap != cacheMap) {
							if (cacheMap != null) {
								selectedCacheMap.merge(cacheMap);
							}
						}
						cacheMap = selectedCacheMap;
						registerMap(currentFileName, cacheMap);
					}
					// The merged file is looked up in the app's private files directory and
					// deleted in the background, then flagged not found and dropped from the
					// registry, so it is not loaded again.
					File f = AudioCacheService.this.getFileStreamPath(filename);
					String path = f.getAbsolutePath();
					if (f.exists()) {
						FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
							@Override
							public final void onResult(boolean success) {
								// the merged file's deletion result is not used
							}
						});
						task.execute(path);
					}
					markNotFound(AudioCacheService.this, filename);
					if (filename != null && filename.length() > 0) {
						if (cacheMaps != null) {
							cacheMaps.remove(filename);
						}
					}
					// Stamping the change time makes the next saveIfChanged write the merged map
					// under currentFileName.
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(filename);
				} else {
					// A normal load is only applied if its file is still the current cache.
					// Results for a cache that has been switched away from are dropped, but end
					// their load.
					if (!filename.equals(currentFileName)) {
						if (filename.equals(loadingFileName)) {
							loadingFileName = "";
						}
						return;
					}
					// With merge set, a registered map for this name other than the current one
					// has merge called on it with the current map before it becomes current.
					selectCache(filename, true);
					if (filename.equals(queuedFileName)) {
						queuedFileName = "";
					}
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(filename);
					loadingFileName = "";
				}
			} else if ("com.Briderix.music.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.Briderix.music.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			} else if ("com.Briderix.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.Briderix.music.extra.FILENAME");
				// For a merge load, a missing file is only flagged not found, with no broadcast,
				// and loadingFileName is left as it is.
				if (intent.getBooleanExtra("com.Briderix.music.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename == null || !filename.equals(loadingFileName)) {
						return;
					}
					broadcastError();
					loadingFileName = "";
				}
			} else if ("com.Briderix.music.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.Briderix.music.extra.FILENAME");
				// Errors from merge loads are ignored; otherwise only the file currently loading
				// is reported and released.
				if (!intent.getBooleanExtra("com.Briderix.music.extra.MERGE_AND_DELETE", false)) {
					if (filename == null || !filename.equals(loadingFileName)) {
						return;
					}
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

}
