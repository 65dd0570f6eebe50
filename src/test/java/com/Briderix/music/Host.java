/*
 * Each test builds one Host. The constructor resets LocalBroadcastManager's singleton, creates the
 * AudioCacheService and registers its binder. Then launch, runStartedServices, record and the idle
 * helpers drive the activity, the services it starts and the main looper from the test thread.
 */
package com.Briderix.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Plays the OS for the tests: Robolectric only records startService() and bindService(), so this
 * runs each recorded start in the service it names, as Android would, and hands the running
 * AudioCacheService's binder to whoever binds to it.
 */
final class Host {
	
	final Application app = RuntimeEnvironment.getApplication();
	final AudioCacheService audioCache;
	
	/**
	 * Each test is a new process: LocalBroadcastManager's instance, with the receivers of the
	 * last test, goes.
	 */
	Host() {
		try {
			// If the field is absent, getDeclaredField throws and the constructor fails with
			// IllegalStateException.
			final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			// The field is static, so the target is null; the next getInstance builds a manager
			// with no receivers.
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		// create runs onCreate, so the service is ready before any test starts or binds it.
		audioCache = Robolectric.buildService(AudioCacheService.class).create().get();
		// From here, bindService to AudioCacheService gets this instance's binder, so bound
		// callers and onStartCommand reach the same service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), audioCache.onBind(null));
	}
	
	/**
	 * Launches the app's screen as its launcher would and runs the services that it starts.
	 */
	Audio588434 launch() throws Exception {
		// setup takes the activity through its start-up lifecycle to a visible screen.
		final Audio588434 activity = Robolectric.buildActivity(Audio588434.class).setup().get();
		runStartedServices();
		return activity;
	}
	
	/**
	 * Runs every recorded service start, and those that they record, until none is left. An
	 * IntentService's work runs on this thread, as its worker thread would run it.
	 */
	@SuppressWarnings("unchecked")
	void runStartedServices() throws Exception {
		// Idling first delivers work posted to the main looper, so the starts it makes are
		// recorded before the queue is read.
		idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			final Class<? extends Service> name = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			if (name == AudioCacheService.class) {
				// Robolectric records a bind among the starts: the app's starts name an action.
				if (intent.getAction() != null) {
					// Sent to the one instance, not a new one, so state the test set on audioCache
					// carries through. The start id is always 1.
					audioCache.onStartCommand(intent, 0, 1);
				}
			} else {
				// Any other service is built anew for each intent and driven as an IntentService.
				// getDeclaredMethod needs that class itself to declare onHandleIntent, and
				// setAccessible lets the call reach it outside its declared access.
				final Method onHandleIntent = name.getDeclaredMethod("onHandleIntent", Intent.class);
				onHandleIntent.setAccessible(true);
				onHandleIntent.invoke(Robolectric.buildService(name, intent).create().get(), intent);
			}
			// Idling after each intent delivers what it posted before the next one runs.
			idle();
		}
	}
	
	/**
	 * The local broadcasts with these actions, as they arrive.
	 */
	List<Intent> record(String... actions) {
		final List<Intent> broadcasts = new ArrayList<>();
		final IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// An intent matches only if the filter holds all of its categories; adding
		// CATEGORY_DEFAULT lets intents that carry it match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Appended on the delivering thread, which for local broadcasts is the main looper
				// during idle.
				broadcasts.add(intent);
			}
		}, filter);
		return broadcasts;
	}
	
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	/**
	 * Runs the main thread until the work of other threads has brought about the condition.
	 */
	static void idleUntil(Callable<Boolean> condition) throws Exception {
		// The limit is 10 seconds. Each round sleeps 10 ms so other threads can progress, then
		// idles the main looper to deliver what they posted.
		final long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(10);
			idle();
		}
	}
	
}
