/*
 * Runs one File.delete on AsyncTask's background thread and hands the boolean result to a Callback
 * in onPostExecute, on the main thread.
 */
package com.Briderix.music;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at a path off the main thread and reports the result on the main thread.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	
	interface Callback {
		void onResult(boolean success);
	}
	
	private final Callback callback;
	
	FileDeleteTask(final Callback callback) {
		this.callback = callback;
	}
	
	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used; delete returns false for a file that does not exist.
		return new File(paths[0]).delete();
	}
	
	@Override
	protected void onPostExecute(Boolean success) {
		callback.onResult(success);
	}
	
}
