package it.brinotor.common;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.BrinotorApplication;
import it.brinotor.utils.FileUtils;

/**
 * Installs the basemaps shipped in the assets into ApplicationCommonPaths.basemap: the world
 * planisphere prototype (basemap/protoplani.nv2, copied as it is) and the basemaps archive
 * (basemap/basemaps.zip, unzipped). A missing asset is logged and skipped.
 */
public final class BasemapUtils {

	private static final String TAG = "BasemapUtils";
	static final String PROTO_PLANI_ASSET = "basemap/protoplani.nv2";
	static final String BASEMAPS_ASSET = "basemap/basemaps.zip";

	private BasemapUtils() {
	}

	/** Copies the planisphere into the basemap folder, when asked or when it is not there. */
	public static void copyRawProtoPlani(Context context, boolean overwrite) {
		File dir = basemapDir();
		File target = new File(dir, new File(PROTO_PLANI_ASSET).getName());
		if (target.exists() && !overwrite) {
			return;
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getAssets().open(PROTO_PLANI_ASSET);
			out = new FileOutputStream(target);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} catch (IOException e) {
			Log.w(TAG, "Planisphere not copied: " + e);
		} finally {
			close(in);
			close(out);
		}
	}

	/** Makes the basemap folder; with clean, the basemaps already in it are removed first. */
	public static void initBasemaps(Context context, boolean clean) {
		File dir = basemapDir();
		if (clean) {
			File[] files = dir.listFiles();
			if (files != null) {
				for (File f : files) {
					if (f.getName().endsWith("nv2")) {
						f.delete();
					}
				}
			}
		}
	}

	/** Unzips the basemaps archive of the assets into the basemap folder. */
	public static void unzipBasemaps() {
		Context context = BrinotorApplication.getAppContext();
		File dir = basemapDir();
		try {
			FileUtils.extractFile(context.getAssets().open(BASEMAPS_ASSET), context, dir.getPath());
		} catch (IOException e) {
			Log.w(TAG, "Basemaps not unzipped: " + e);
		}
	}

	private static File basemapDir() {
		File dir = new File(ApplicationCommonPaths.basemap);
		if (!dir.exists() && !dir.mkdirs()) {
			Log.w(TAG, "Cannot create " + dir);
		}
		return dir;
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}
}
