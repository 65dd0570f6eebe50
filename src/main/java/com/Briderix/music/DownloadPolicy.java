/*
 * Checks the external storage state on every call, so the answer can change from one call to the
 * next.
 */
package com.Briderix.music;

import android.os.Environment;

/**
 * The cache directory lies on external storage, so downloads and deletes need it mounted.
 */
final class DownloadPolicy {
	
	static boolean isAllowed() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
}
