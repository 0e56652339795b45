/*
 * Static checks for the keystore choice: whether a path is a readable regular file, and whether
 * external storage is mounted.
 */
package com.seldetra.socksserverultimate;

import android.os.Environment;

import java.io.File;

public final class KeystoreValidator {
	/** A keystore path is valid when it names a readable file. */
	public static boolean isValid(String path) {
		File file = new File(path);
		return file.isFile() && file.canRead();
	}

	public static boolean isSdcardAvailable() {
		// A read-only mount reports another state and counts as unavailable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
