package it.brinotor;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The folders and files the application works in, computed once when the class loads: the app
 * data folder lies on the external storage, the native libraries go to the app's private files.
 */
public class ApplicationCommonPaths {

	/** Storage root that holds the application folder. */
	public static String rootPath;
	/** Application data folder. */
	public static String appPath;
	/** Private, writable folder where the native libraries are installed. */
	public static String APPLICATION_PATH;
	/** Basemap folder, used as a prefix of chart names. */
	public static String basemap;
	public static String iconPath;
	public static String bitmaps;
	public static String fonts;
	public static String photosPath;
	public static String tilesPath;
	public static String anonymousTrack;
	public static String rpd;
	public static String ugcRoot;
	/** Folder of exported KMZ files. */
	public static String debug;
	/** External storage handed to the native side. */
	public static String extPath;
	public static String skimapsPath;
	/** Marker file: written once the first download has been offered. */
	public static String firstDownPath;
	/** Marker file: written on the first start of the map. */
	public static String firstStartMarkerPath;

	static {
		File ext = Environment.getExternalStorageDirectory();
		Context ctx = BrinotorApplication.getAppContext();
		if (ext == null && ctx != null)
			ext = ctx.getExternalFilesDir(null);
		if (ext == null)
			ext = new File(System.getProperty("java.io.tmpdir"));
		rootPath = ext.getAbsolutePath();
		extPath = rootPath;
		appPath = rootPath + "/NavSkiEUFree";
		APPLICATION_PATH = ctx != null ? ctx.getFilesDir().getAbsolutePath() : appPath + "/lib";
		basemap = appPath + "/basemap/";
		iconPath = appPath + "/icons";
		bitmaps = appPath + "/bitmaps";
		fonts = appPath + "/fonts";
		photosPath = appPath + "/photos";
		tilesPath = appPath + "/tiles/";
		anonymousTrack = appPath + "/anonymousTrack";
		rpd = appPath + "/rpd/";
		ugcRoot = appPath + "/ugc";
		debug = appPath + "/debug";
		skimapsPath = appPath + "/skimaps/";
		firstDownPath = appPath + "/.firstDownload";
		firstStartMarkerPath = appPath + "/.firstStart";
		for (String dir : new String[] { appPath, APPLICATION_PATH, basemap, iconPath, bitmaps, fonts,
				photosPath, tilesPath, anonymousTrack, rpd, ugcRoot, debug, skimapsPath }) {
			new File(dir).mkdirs();
		}
	}
}
