package it.brinotor.utils;

import android.os.Environment;

/** Questions about the external storage. */
public final class StorageUtils {

	private StorageUtils() {
	}

	/** true when the external storage is mounted with read and write access. */
	public static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
