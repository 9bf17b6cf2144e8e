/*
 * Bootstraps the app process: onCreate sets up crash reporting, compares the package versionCode
 * with the stored one to detect an upgrade, extracts and loads the native libraries for the device
 * architecture, applies an optional properties override and builds the static managers that other
 * code reaches through the static getters. The heavier disk work runs in brinotorObjectsInit on a
 * thread started by the splash screen. It installs basemaps, fonts and icons, initialises the
 * native navigation library and then releases mInitializationSemaphore. It then configures the
 * region filter, in-app products and basemap downloader, with a server token when a connection is
 * available. ACRA reports and caught install errors both reach the server through sendCrashLog as
 * a form-encoded POST.
 */
package it.brinotor;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;

import com.hcs.utils.ioperations.StreamUtils;
import com.resonos.core.dialogs.ProgressDialog;
import com.resonos.core.internal.CoreActivity;
import com.resonos.core.internal.CoreApplication;
import com.resonos.core.network.NetworkManager;
import com.resonos.core.utilities.Dbg;

import it.brinotor.account.AccountConstants;
import it.brinotor.appinit.InitialInstallErrorListener;
import it.brinotor.applicationtoken.GetToken;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.backup.BackedupCountersManager;
import it.brinotor.common.BasemapUtils;
import it.brinotor.common.CommonShareData;
import it.brinotor.common.TrackCacheManager;
import it.brinotor.common.Utils;
import it.brinotor.location.BasicMockLocationManager;
import it.brinotor.location.ILocationManager;
import it.brinotor.location.LocationManager;
import it.brinotor.nativelib.NavManager;
import it.brinotor.nativelib.SearchModule;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.net.ConnectionManager;
import it.brinotor.net.CustomSSLClient;
import it.brinotor.net.IConnectionManager;
import it.brinotor.net.MockConnectionManager;
import it.brinotor.net.BrinotorNetworkManager;
import it.brinotor.route.RouteManager;
import it.brinotor.target.TargetCostants;
import it.brinotor.utils.DisplayUtils;
import it.brinotor.utils.FileUtils;
import it.brinotor.utils.NetSyncConnectionChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.collector.CrashReportData;
import org.acra.collector.CrashReportDataFactory;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import galberio.navinterface.NavContext;
import galberio.navnetwork.NavBasemapsDownloader;
import galberio.navnetwork.NavRegionsFilter;

/**
 * This class is an extension of the Android application class. In the onCreate
 * of this class all the initial to start properly the application are done.
 * 
 * 
 */
@ReportsCrashes(formKey = "", mode = ReportingInteractionMode.SILENT)
public class BrinotorApplication extends CoreApplication implements
		SplashActivity.SplashActivityInterface {
	/**
	 * Multiplier for the map bitmap width; AppConfig(Context) raises it to 2 when screen density
	 * is at least MIN_DENSITY_FOR_RETINA, and nothing in this class sets it back to 1.
	 */
	public static int SCALE_MAP_FACTOR = 1;
	private static int MIN_DENSITY_FOR_RETINA = 2;

	/**
	 * Key in the default shared preferences holding the package lastUpdateTime recorded after the
	 * last successful library extraction; installLibs re-extracts whenever the current value
	 * differs from it.
	 */
	public final static String APP_LAST_UPDATE_TIME = "APP_LAST_UPDATE_TIME";

	public static double chartSide = 0;
	public static double viewSide = 0;

    /**
     * The upgrade flag is reset to false and recomputed on every onCreate; the versionCode key
     * stores the last seen versionCode, where 0 means none was ever stored.
     */
    private static final String APP_UPGRADED_KEY = "APP_UPGRADED";
    public static final String APP_VERSION_CODE_KEY = "APP_VERSION_CODE";
    /**
     * Assigned in onCreate from getSimpleAppVersion and null before that; read later when the
     * basemap version is recorded and by AppConfig.getApplicationVersion.
     */
    public static String APP_VERSION;

	/**
	 * 30 * 1024 * 1024 = 31,457,280 bytes that must stay free on external storage beyond the
	 * uncompressed size of the map archives.
	 */
	private static final long TRESHOLD_FOR_INITIAL_BASEMAP_INSTALL_BYTES = 30l * 1024l * 1024l;
	private static final String TAG = BrinotorApplication.class.getSimpleName();
	/**
	 * Computed once, when the class is initialised, from BASE_URL as it is at that moment, so a
	 * later "server" override in overrideTargetConstants changes BASE_URL but not this URL; when
	 * the URL contains "store", String.replace turns every "http" in it into "https".
	 */
	private static final String CRASHES_URL = TargetCostants.BASE_URL.contains("store") ? TargetCostants.BASE_URL
			.replace("http", "https") + "/crash_log"
			: TargetCostants.BASE_URL + "/crash_log";
	public static boolean mNoGoogleClassFound = false;

    /*
    Caches whether the app was upgraded; the value is computed once in onCreate()
    since package info can't change while the app is running.
    */
    private static boolean mUpgradedApp = false;
	/**
	 * onCreate creates each of these only while it is still null, so an instance placed earlier,
	 * for example by initForTest or the mock initialisers, is kept.
	 */
	private static NavManager.Config config = null;
	private static IConnectionManager connectionManager = null;
	private static ILocationManager locationManager = null;
	/**
	 * Starts with zero permits; each brinotorObjectsInit run releases exactly one, either after
	 * InitNav or when basemap installation fails, so a thread that acquires it blocks until
	 * initialisation has finished or failed.
	 */
	public static Semaphore mInitializationSemaphore = new Semaphore(0);
	/**
	 * Held only while the screen is kept on; setScreenSaverOn releases it and sets it to null.
	 */
	public static PowerManager.WakeLock mWakeLock = null;
	/**
	 * Last stack trace text passed to setStackTrace; brinotorObjectsInit hands it to sendCrashLog,
	 * which uses it only when no crash report can be built.
	 */
	private static String mStackTrace = null;

	/**
	 * Manager singletons created in onCreate, each only if still null; their getters return null
	 * before that.
	 */
	public static NavManager mNavManager = null;
	private static NavRegionsFilter mNavRegionsFilter = null;
	private static NavBasemapsDownloader mNavBasemapsManager = null;
	private static InAppProductsManager mNavInAppProductsManager = null;
	private static Application mApplication;
	private static Context mContext;
    private static PackageInfo mPackageInfo = null;
    private static SharedPreferences mSharedPreferences = null;
    private static TrackCacheManager mTrackCacheManger = null;

	public static boolean isUpgradedApp() {
        return mUpgradedApp;
    }

	public static NavManager getNavManager() {
		return mNavManager;
	}

	public static NavRegionsFilter getNavRegionsFilter() {
		return mNavRegionsFilter;
	}

	public static NavBasemapsDownloader getNavBasemapsDownloader() {
		return mNavBasemapsManager;
	}

	public static InAppProductsManager getNavInAppProductsManager() {
		return mNavInAppProductsManager;
	}

    public static PackageInfo getPackageInfo() {
        return mPackageInfo;
    }

    public static SharedPreferences getDefaultSharedPreferences() { return mSharedPreferences; }

    public static TrackCacheManager getTrackCacheManager() { return mTrackCacheManger; }

	/**
	 * Time window after startTransitionTimer within which stopTransitionTimer must be called to
	 * keep isBackgroundDetected false.
	 */
	private final long ACTIVITY_TRANSITION_TIME_MS = 2000;
	private Timer transitionTimer;
	private TimerTask transitionTimerTask;
	public boolean isBackgroundDetected;
	public CommonShareData mShareData = new CommonShareData();
	private NetworkManager networkManager = null;

	/**
	 * Arms a one-shot task that sets isBackgroundDetected after 2000 ms; each call builds a new
	 * Timer and task and does not cancel the ones from an earlier call.
	 */
	public void startTransitionTimer() {
		transitionTimer = new Timer();
		transitionTimerTask = new TimerTask() {
			public void run() {
				isBackgroundDetected = true;
			}
		};
		transitionTimer.schedule(transitionTimerTask,
				ACTIVITY_TRANSITION_TIME_MS);
	}

	/**
	 * The null checks allow this to run before any start call; the flag is cleared whether or not
	 * a task had already fired.
	 */
	public void stopTransitionTimer() {
		if (transitionTimerTask != null) {
			transitionTimerTask.cancel();
		}

		if (transitionTimer != null) {
			transitionTimer.cancel();
		}

		isBackgroundDetected = false;
	}

	/**
	 * Extracts the fonts.zip asset into the fonts directory; returns true only when extraction
	 * finishes, and on IOException returns false without logging.
	 */
	private boolean navFontsHandling() {
		boolean result = false;
		try {
			InputStream is = this.getAssets().open("fonts.zip");
			FileUtils.extractFile(is, this, ApplicationCommonPaths.fonts);
			result = true;

		} catch (IOException ex) {

		}
		return result;
	}

	private void dynamicTideAndCurrentSet() {
		File bitmapsDir = new File(ApplicationCommonPaths.bitmaps);
		if (bitmapsDir.exists()) {
			File[] files = bitmapsDir.listFiles();
			if (files != null && files.length > 0) {
				for (File f : files) {
					f.delete();
				}
			}
		}
		createTideCurrentBitmaps();
	}

	private boolean createTideCurrentBitmaps() {
		boolean result = false;
		try {
			InputStream is = this.getAssets().open("tcicon.zip");
			FileUtils.extractFile(is, this, ApplicationCommonPaths.bitmaps);
			result = true;
		} catch (Exception e) {

		}
		return result;
	}

    /**
     * Deletes the files in the bitmaps directory before re-extracting bitmaps.zip, so icons from
     * an earlier installation do not remain beside the new ones; brinotorObjectsInit calls it on
     * first start or after an upgrade.
     */
    private void skiIconsSet() {
        File bitmapsDir = new File(ApplicationCommonPaths.bitmaps);
        if (bitmapsDir.exists()) {
            // listFiles returns null when the path is not a directory or cannot be read, hence the
            // null check before the loop.
            File[] files = bitmapsDir.listFiles();
            if (files != null && files.length > 0) {
                for (File f : files) {
                    f.delete();
                }
            }
        }
		createSkiBitmaps(this);
    }

	/**
	 * Static so that it can be called with any Context; returns true only if the asset opened and
	 * extracted without an IOException.
	 */
	public static boolean createSkiBitmaps(Context context) {
		boolean result = false;
		try {
			InputStream is = context.getAssets().open("bitmaps.zip");
			FileUtils.extractFile(is, context, ApplicationCommonPaths.bitmaps);
			result = true;
		} catch (IOException ex) {
		}
		return result;
	}

	/**
	 * true keeps the screen on by acquiring a wake lock; false releases it.
	 */
	public static void setScreenSaver(boolean what) {
		if (what)
			setScreenSaverOff();
		else
			setScreenSaverOn();
	}

	/**
	 * Applies the SCREEN_OFF setting, which defaults to false when missing, and returns the value
	 * it applied.
	 */
	public static boolean setRightScreenSaverStatus() {
		boolean flag = getAppContext().getSharedPreferences("BRINOTOR_SETTINGS_NavSkiEUFree", 0)
				.getBoolean("SCREEN_OFF", false);
		setScreenSaver(flag);
		return flag;
	}

	private static void setScreenSaverOff() {

		// A new FULL_WAKE_LOCK is created and acquired only when no held lock exists, so repeated
		// calls do not stack acquisitions.
		if ((mWakeLock == null) || (mWakeLock != null && !mWakeLock.isHeld())) {
			mWakeLock = ((PowerManager) getAppContext().getSystemService(
					Context.POWER_SERVICE)).newWakeLock(
					PowerManager.FULL_WAKE_LOCK, "no sleep");
			mWakeLock.acquire();

		}
	}

	private static void setScreenSaverOn() {
		if (mWakeLock != null) {
			// Release is called only on a held lock, because releasing a wake lock that is not
			// held throws.
			if (mWakeLock.isHeld()) {
				mWakeLock.release();
			}
			mWakeLock = null;
		}
	}

	public static NavManager.Config getAppConfig() {
		return config;
	}

	public static Resources getAppResources() {
		// Depends on mContext, which onCreate assigns; before that this call throws a
		// NullPointerException.
		return mContext.getResources();
	}

	public static Application getApplication() {
		return mApplication;
	}

	public static IConnectionManager getConnectionManager() {
		return connectionManager;
	}

	public static ILocationManager getLocationManager() {
		return locationManager;
	}

	// Installs the nav basemaps if they are not installed yet or the basemap
	// directory check fails
	private void chartHandling() throws IOException {

		// The free-space check runs before any copying, so shortage aborts with an IOException
		// before anything is written; the basemap version is recorded only after every install
		// step has succeeded.
		if (!mNavBasemapsManager.areBasemapsInstalled()
				|| !mNavBasemapsManager.checkBasemapDir(false)) {

            checkForAvailableSpaceBeforeExtractingAssets();

			Log.i(TAG, "Installing basemaps");
			BasemapUtils.copyRawProtoPlani(mContext, true);
			mNavRegionsFilter.installRPD();
			BasemapUtils.initBasemaps(mContext, false);
			BasemapUtils.unzipBasemaps();
			mNavBasemapsManager.setBasemapVersion(APP_VERSION);
		}
	}

    private void checkForAvailableSpaceBeforeExtractingAssets()
            throws IOException {
		/*
		This method checks if we have enough space to extract RPDs digest and basemaps,
		throws exception otherwise
		 */
        long freeBytesExt = Environment
                .getExternalStorageDirectory()
                .getUsableSpace();
        // Sizes come from the entry headers of the zip assets, without extracting them.
        long rpdBytes = getUncompressedRpdSize();
        long basemapBytes = getUncompressedBasemapSize();
        // Example: 200 MiB usable minus the 30 MiB reserve leaves 170 MiB; archives needing 50 +
        // 100 = 150 MiB pass, while 50 + 130 = 180 MiB throws.
        if (freeBytesExt
                - TRESHOLD_FOR_INITIAL_BASEMAP_INSTALL_BYTES < rpdBytes
                + basemapBytes) {

            Log.e(TAG,
                    String.format(
                            "Available free space is not enough: "
                                    + "free %d, need %d + %d = %d",
                            freeBytesExt, rpdBytes, basemapBytes,
                            rpdBytes + basemapBytes));

            throw new IOException(
                    "Not enough free space to extract maps!");
        }
    }

	private long getUncompressedBasemapSize() {

		String assetName = "basemap/basemaps.zip";

		return getUncompressedAssetArchiveSize(assetName);

	}

	private long getUncompressedRpdSize() {

		String assetName = "basemap/RPDs.zip";
		return getUncompressedAssetArchiveSize(assetName);

	}

	/**
	 * Sums ZipEntry.getSize over every entry of the asset archive; on IOException it logs and
	 * returns the sum gathered so far, which is 0 if the asset cannot be opened.
	 */
	private long getUncompressedAssetArchiveSize(String assetName) {

		ZipInputStream zis = null;
		long result = 0;

		try {

			zis = new ZipInputStream(mContext.getAssets().open(assetName));

			ZipEntry ze;

			while ((ze = zis.getNextEntry()) != null) {

				long s = ze.getSize();
				result += s;
			}
		} catch (IOException e) {

			Log.e(TAG, String.format("Error measuring %s : %s", assetName, e.toString()), e);

		} finally {
			// Closed in finally so that the stream is released on both the success and the error
			// path.
			StreamUtils.close(zis);
		}

		return result;

	}

	/**
	 * Sets up the region filter, in-app products manager and basemap downloader with the given
	 * server token, which may be empty; each module is guarded by its isConfigured check, so once
	 * configured a later call, even with a real token, leaves it unchanged.
	 */
	private void brinotorModulesConfigure(String token) {
		String version = APP_VERSION;
		Locale mLoc = Locale.getDefault();
		// Only IT, FR, ES and DE are passed through; any other language falls back to EN, so a
		// German locale gives "DE" and a Portuguese one gives "EN".
		String appLang = mLoc.getLanguage().toUpperCase(mLoc);
		if (!(appLang.equals("IT") || appLang.equals("FR")
				|| appLang.equals("ES") || appLang.equals("DE")))
			appLang = "EN";

		String userToken = AccountConstants.getUserToken();
		// A missing user token is sent as an empty string rather than null.
		if (userToken == null)
			userToken = "";
		if (!mNavRegionsFilter.isConfigured()) {

			String dwlFolder = ApplicationCommonPaths.rpd;
			// The result code is only logged; the download, region additions and subset settings
			// below run whatever it is.
			int result = mNavRegionsFilter.configureWithRequestParameters(
					config.getApplicationName(), version, appLang, token, dwlFolder,
					1, TargetCostants.BASE_URL);
			Log.d(TAG, "Region filter result:" + result);

			mNavRegionsFilter.downloadRegions();

			// add region USHMP_001 to subset
			String HMP_RPD_USHMP_001 = "USHMP_001";
			mNavRegionsFilter.AddRegion(HMP_RPD_USHMP_001, 2);

			// Subset specific regions by adding their RPD regio codes to array
			// of International RPD codes
			mNavRegionsFilter.addRegionCodesForOldBundle();

            SearchModule mSearchModule = mNavManager.getSearchObject();
            mSearchModule.setRegionFilterSubSet(3);

            mNavManager.setRegionFilterSubSet(1); //apply subset to filtering
		}

		// Read after the region filter block so that codes added by addRegionCodesForOldBundle on
		// this call reach the in-app products configuration.
		Vector<String> regionCodesForOldBundle = mNavRegionsFilter.getRegionCodesForOldBundle();

		/*
		 * Configure InAppProductsManager class for InApp purchase management
		 */
		if (!InAppProductsManager.isConfigured()) {
			mNavInAppProductsManager.Configure("NavSkiEUFree", version,
					appLang, token, userToken, ApplicationCommonPaths.appPath + "/products_dwl/",
					ApplicationCommonPaths.appPath + "/products_cache/", TargetCostants.BASE_URL, 1,
					regionCodesForOldBundle);
		}

		if (!mNavBasemapsManager.isConfigured()) {
			mNavBasemapsManager.configure(token);

		}

	}

	/**
	 * Runs off the main thread, called from onCreateSplashActivityStarted. Order matters: maps
	 * must be installed before the native library is initialised, and the semaphore is released
	 * only after InitNav so that waiters see complete cartography data.
	 */
	private void brinotorObjectsInit() throws IOException {
		// This methods need to be called asynchronously cause it makes IO
		// operations

		try {
			chartHandling(); // This method check for sdcard and install maps (if
								// necessary)
		} catch (IOException e) {
			// On install failure the stack trace is recorded and sent synchronously on this
			// thread, the semaphore is released so that waiters are not left blocked, and the
			// exception is rethrown so that the splash listener reports the error.
			setStackTrace(Utils.getStackTraceFromPrint(e));
			sendCrashLog(null, getStackTrace(), e);
			Log.e(TAG, "IOEXCEPTION in brinotorObjectsInit", e);
			mInitializationSemaphore.release();
			Log.i(TAG, "Init semaphore released");
			throw e;
		}
		mNavBasemapsManager.addBasemaps();
		navFontsHandling();

		boolean upgraded = isUpgradedApp();
		// Defaults to true when the key is missing, so the first launch counts; it is written
		// false before the icons are extracted.
		boolean FirstStart = mSharedPreferences.getBoolean("SKI_FIRST_START", true);
		if (upgraded || FirstStart) {
			mSharedPreferences.edit().putBoolean("SKI_FIRST_START", false).commit();
			skiIconsSet();
		}
		BasemapUtils.copyRawProtoPlani(mContext, false);
		long to = System.currentTimeMillis();
		// InitNav runs only after basemaps, fonts, icons and proto files are on disk.
		mNavManager.InitNav();
		long t1 = System.currentTimeMillis();
		Log.i(TAG, "Inited nav library in:" + (t1 - to) + "seconds");
		// All the needed local sqlite data on disk to start cartography is
		// now there,

		mInitializationSemaphore.release(); // Release Semaphore, Broadcast
											// Receivers and Services
											// can access to chartview
		Log.i(TAG, "Init semaphore release");

		ApplicationCommonCostants.setDeviceId(mContext);
		String id = ApplicationCommonCostants.getDeviceId();
		// Module configuration is skipped entirely unless the device id is non-null and is not the
		// text "NULL" in any letter case.
		if (id != null && (id.toUpperCase().compareTo("NULL") != 0)) {

			NetSyncConnectionChecker checker = new NetSyncConnectionChecker();
			// Checked synchronously, which this worker thread allows.
			boolean resultChecker = checker.isConnectionAvailable();

			if(resultChecker) { //if present perform a getToken in order to configure in-Apps
				// On success the modules are configured only with a non-empty token, but the
				// product list is requested in either case; on error the modules are configured
				// with an empty token.
				GetTokenInterface tmpTokenListener = new GetTokenInterface() {

					@Override
					public void onGetTokenSucceed() {
						String token = GetToken.GETTOKENINSTANCE.getToken();
						if (!token.isEmpty()) {
							brinotorModulesConfigure(token);
						}
                        mNavInAppProductsManager.GetProducts(null, true, null);
					}

					@Override
					public void onGetTokenError() {
						brinotorModulesConfigure("");
					}
				};
				GetToken.GETTOKENINSTANCE.refreshToken(tmpTokenListener);
			}
			else {//No network, but initialize just the legacy bundle data
				brinotorModulesConfigure("");
			}


		}
	}

	/**
	 * Starts initialisation on a new thread and returns at once; any exception, including the
	 * rethrown install failure, is reported through listener.onInitialInstallError, which is
	 * therefore called on that worker thread and not on the main thread.
	 */
	@Override
	public void onCreateSplashActivityStarted(final InitialInstallErrorListener listener) {
		Thread trd = new Thread(new Runnable() {
			public void run() {
				try {
					brinotorObjectsInit();
				} catch (Exception e) {
					e.printStackTrace();
					listener.onInitialInstallError();
				}
			}
		});
		trd.start();
	}

	/**
	 * ACRA report sender: before uploading, it sets route_button_enable to false in the settings
	 * preferences and commits it, then hands the report to sendCrashLog.
	 */
	private class ACRASender implements ReportSender {

		private final String ROUTE_BUTTON_ENABLE = "route_button_enable";

		@Override
		public void send(CrashReportData report) throws ReportSenderException {
			SharedPreferences prefs = getSharedPreferences("BRINOTOR_SETTINGS_NavSkiEUFree", 0);
			prefs.edit().putBoolean(ROUTE_BUTTON_ENABLE, false).commit();
			sendCrashLog(report, null);
		}
	}

	/**
	 * Order matters: ACRA is set up first so that crashes later in onCreate are reported; mContext
	 * is set before getSimpleAppVersion reads it; libraries are installed and loaded, and the
	 * properties override applied, before the managers are built.
	 */
	@Override
	public void onCreate() {
		// ACRA Integrated
		super.onCreate();
		ACRA.init(this);
		ReportSender acraSender = new ACRASender();
		ACRA.getErrorReporter().setReportSender(acraSender);

		//StrictMode only while a debugger is attached
		if (Debug.isDebuggerConnected()) {
			// With detectAll and penaltyDeath, any VM policy violation kills the process, but only
			// while a debugger is attached.
			StrictMode.VmPolicy policy = new StrictMode.VmPolicy.Builder()
					.detectAll().penaltyLog().penaltyDeath().build();
			StrictMode.setVmPolicy(policy);
		}
		mApplication = this;
		mContext = getApplicationContext();
        mTrackCacheManger = new TrackCacheManager(mContext);
        mSharedPreferences = getSharedPreferences("BRINOTOR_SETTINGS_NavSkiEUFree", 0);
		BackedupCountersManager.initialize(this);

		// config must exist before mNavManager is created, because mNavManager comes from
		// getAppConfig().getNavManager().
		if (config == null)
			config = new AppConfig(this.getApplicationContext());

		APP_VERSION = getSimpleAppVersion();
        try {
            mPackageInfo = mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        final int packageVersionCode = mPackageInfo.versionCode;
        final int storedVersionCode = mSharedPreferences.getInt(APP_VERSION_CODE_KEY, 0);
        Log.i(TAG, "Stored versionCode is " + storedVersionCode + " package versionCode is " + packageVersionCode);
		//Reset upgrading flag
		mSharedPreferences.edit().putBoolean(APP_UPGRADED_KEY, false).commit();

		// Example: a stored 0 means a fresh install and is not an upgrade; a stored 41 with a
		// package versionCode of 42 sets the flag true for this whole run.
		if ((storedVersionCode != 0) && (packageVersionCode != storedVersionCode)) {
            Log.i(TAG, "Upgraded app from versionCode " + storedVersionCode + " to " + packageVersionCode);
			mSharedPreferences.edit().putBoolean(APP_UPGRADED_KEY, true).commit();
		}
		mUpgradedApp = mSharedPreferences.getBoolean(APP_UPGRADED_KEY, false);
        // Stores the current versionCode so that the next launch compares against it.
        mSharedPreferences.edit().putInt(APP_VERSION_CODE_KEY, mPackageInfo.versionCode).commit();

        // force is true whenever the codes differ, including a fresh install where the stored
        // value is 0; loadLibs depends on the files that installLibs extracts.
        installLibs(mContext, (packageVersionCode != storedVersionCode));
		loadLibs();

		// Applied before the managers below are created, so a "server" override reaches the
		// objects that read BASE_URL afterwards.
		File targetConstantsFile = new File(ApplicationCommonPaths.appPath, "targetconstants.prop");
		if (targetConstantsFile.exists()) {
			overrideTargetConstants(targetConstantsFile);
		}

        if (connectionManager == null)
            connectionManager = new ConnectionManager(mContext);
        if (locationManager == null)
            locationManager = new LocationManager(mContext);

        if (mNavManager == null)
            mNavManager = getAppConfig().getNavManager();

        // One drawing context is shared by the region filter and the basemap downloader created
        // below.
        NavContext tmpContext = mNavManager.getDrawNavContext();

        if (mNavRegionsFilter == null )
            mNavRegionsFilter = new NavRegionsFilter(mContext, tmpContext);

        if (mNavBasemapsManager == null )
            mNavBasemapsManager = new NavBasemapsDownloader(mContext, tmpContext, null);

        if (mNavInAppProductsManager == null)
            mNavInAppProductsManager = new InAppProductsManager(this);

		RouteManager.initialize(mContext);
	}

	/*
	 * This method is called externally directly from unit test suite equipped
	 * with dummy mock objects
	 */
	public static void initForTest(int bitmapSize, int screenSize,
			boolean startupUgc) {

		// An existing config is kept; the connection and location managers are always replaced
		// with mocks, and passing null makes the location mock a BasicMockLocationManager.
		if (config == null) {
			config = new AppConfig(bitmapSize, screenSize, startupUgc);
		}

		initMockConnectionManager();
		initMockLocationManager(null);

	}

	public static void initMockConnectionManager() {

		// Only logs when a real instance is being replaced; the replacement happens in every case.
		if (connectionManager != null
				&& connectionManager instanceof ConnectionManager) {
			Log.w(TAG,
					"A ConnectionManager instance reference is rewritten with a MockConnectionManager. Probably this is an error");
		}

		connectionManager = new MockConnectionManager();
	}

	public static void initMockLocationManager(
			Class<? extends BasicMockLocationManager> locationMockClass) {

		if (locationManager != null
				&& locationManager instanceof LocationManager) {
			Log.w(TAG,
					"A LocationManager instance reference is rewritten with a MockLocationManager. Probably this is an error");
		}

		// A null class throws NullPointerException, which is caught like any instantiation failure
		// and falls back to BasicMockLocationManager; a class given here needs an accessible
		// no-argument constructor.
		try {

			locationManager = locationMockClass.newInstance();

		} catch (Exception e) {

			// override the given class with default implementation

			locationManager = new BasicMockLocationManager();
		}

	}

    public static String getSimpleAppVersion() {
        String AppVersion = ApplicationCommonCostants.getAppVersion(getAppContext());
        //se esiste uno spazio nella dicitura è perchè la versione ha già una modifica. es "1.0.3 tcicons" il frammento di versione utile è
        //tutto quello prima dello spazio, in questo caso "1.0.3" bisogna eliminare "tcicons" che è di utilizzo interno
        if(AppVersion.contains(" ")){
            String app[] = AppVersion.split(" ");
            AppVersion = app[0];
        }
        return AppVersion;
    }

	public static Context getAppContext() {
		return mContext;
	}

	/**
	 * Convenience overload with no exception, so a missing report is built from a null exception.
	 */
	public static void sendCrashLog(CrashReportData theCrashData,
			String theStackTrace) {
		sendCrashLog(theCrashData, theStackTrace, null);
	}

	/**
	 * Blocking HTTP POST on the caller's thread with 7000 ms connect and socket timeouts; every
	 * exception is caught and logged under the tag EXCEPTION, so a failed upload is never reported
	 * back to the caller.
	 */
	public static void sendCrashLog(CrashReportData theCrashData,
			String theStackTrace, final Exception thrownExc) {
		// Releases any keep-screen-on wake lock before uploading.
		setScreenSaver(false);
		try {
			HttpClient httpclient = new CustomSSLClient().sslClient();
			HttpParams params = httpclient.getParams();
			HttpConnectionParams.setConnectionTimeout(params, 7000);
			HttpConnectionParams.setSoTimeout(params, 7000);
			HttpPost httppost = new HttpPost(CRASHES_URL);

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("platform", "Android"));
			nameValuePairs.add(new BasicNameValuePair("ROOTED", Utils
					.isDeviceRooted() ? "Rooted" : "Not rooted"));

			// With no report supplied, ACRA's factory tries to build one from thrownExc; if that
			// fails, theCrashData stays null and the fallback fields below are used.
			if (theCrashData == null) {
				try {
					Log.d(TAG,
							"Constructing ACRA report for: "
									+ (thrownExc == null ? "empty exc"
											: thrownExc.getMessage()));
					Time t = new Time();
					t.setToNow();
					CrashReportDataFactory myFactory = new CrashReportDataFactory(
							mContext, BrinotorApplication.getAppContext()
									.getSharedPreferences(
											"BRINOTOR_SETTINGS_NavSkiEUFree",
											0), t, "");
					theCrashData = myFactory.createCrashData(thrownExc, true,
							null);
				} catch (Exception e) {
					Log.e(TAG, "Error constructing ACRA report: " + e.toString(), e);
					theCrashData = null;
				}
			}

			if (theCrashData != null) {
				nameValuePairs
						.add(new BasicNameValuePair("PACKAGE_NAME", theCrashData
								.getProperty(ReportField.PACKAGE_NAME)));
				nameValuePairs
						.add(new BasicNameValuePair("APP_VERSION_NAME",
								theCrashData
										.getProperty(ReportField.APP_VERSION_NAME)));
				nameValuePairs.add(new BasicNameValuePair("PHONE_MODEL",
						theCrashData.getProperty(ReportField.PHONE_MODEL)));
				nameValuePairs.add(new BasicNameValuePair("ANDROID_VERSION",
						theCrashData.getProperty(ReportField.ANDROID_VERSION)));
				nameValuePairs.add(new BasicNameValuePair("TOTAL_MEM_SIZE",
						theCrashData.getProperty(ReportField.TOTAL_MEM_SIZE)));
				nameValuePairs.add(new BasicNameValuePair("AVAILABLE_MEM_SIZE",
						theCrashData
								.getProperty(ReportField.AVAILABLE_MEM_SIZE)));
				nameValuePairs.add(new BasicNameValuePair("USER_CRASH_DATE",
						theCrashData
								.getProperty(ReportField.USER_CRASH_DATE)));
				nameValuePairs.add(new BasicNameValuePair("STACK_TRACE",
						theCrashData.getProperty(ReportField.STACK_TRACE)));
				nameValuePairs.add(new BasicNameValuePair("LOGCAT", theCrashData
						.getProperty(ReportField.LOGCAT)));
			} else {
				// Fallback fields: a fixed package name, device model and OS release from Build,
				// memory as "Unavailable", and the stack trace passed in, which may be null.
				nameValuePairs.add(new BasicNameValuePair("PACKAGE_NAME",
						"it.brinotor.singleAppSkiEuropeHD"));
				nameValuePairs.add(new BasicNameValuePair("APP_VERSION_NAME",
						ApplicationCommonCostants.getAppVersion(getAppContext())));
				nameValuePairs.add(new BasicNameValuePair("PHONE_MODEL",
						Build.MODEL));
				nameValuePairs.add(new BasicNameValuePair("ANDROID_VERSION",
						Build.VERSION.RELEASE));
				nameValuePairs.add(new BasicNameValuePair("TOTAL_MEM_SIZE",
						"Unavailable"));
				nameValuePairs.add(new BasicNameValuePair("AVAILABLE_MEM_SIZE",
						"Unavailable"));

				// The milliseconds are a literal .000 and Z adds a numeric UTC offset such as
				// +0100.
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.000Z",
						Locale.getDefault());
				String nowAsString = df.format(new Date());
				nameValuePairs.add(new BasicNameValuePair("USER_CRASH_DATE",
						nowAsString));
				nameValuePairs.add(new BasicNameValuePair("STACK_TRACE",
						theStackTrace));

			}
			// The current token is appended whichever branch filled the other fields.
			nameValuePairs.add(new BasicNameValuePair("token", GetToken.GETTOKENINSTANCE
					.getToken()));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			httpclient.execute(httppost);
		} catch (Exception e) {
			Log.i("EXCEPTION", e.toString());
		}
	}

	public static void setStackTrace(String st) {
		mStackTrace = st;
	}

	public static String getStackTrace() {
		return mStackTrace;
	}

	@Override
	public String getServerBasePath() {
		return TargetCostants.BASE_URL;
	}

	@Override
	public Dbg.Config getDebugConfig() {
		// Always reports the DEBUG configuration.
		return Dbg.Config.DEBUG;
	}

	@Override
	public NetworkManager getNetworkManager() {
		// Created on first request and reused after that.
		if (networkManager == null) {
			networkManager = new BrinotorNetworkManager();
		}
		return networkManager;
	}

	@Override
	public ProgressDialog newProgressDialog(CoreActivity activity, Bundle args) {
		return new ProgressDialog(activity, args);
	}

	/**
	 * The numeric value is what getApplicationType returns.
	 */
	private enum ApplicationType {
		MARINE(0), SKI(1), HIKE_AND_BIKE(2), FLY(3);
		private int value;

		private ApplicationType(int value) {
			this.value = value;
		}
	}

	/**
	 * Reports true only if both native libraries exist in the given directory.
	 */
	private Boolean checkLibsInPath(String pathWhereSearch) {
		File file = new File(pathWhereSearch + "/libnavnative.so");
		File file1 = new File(pathWhereSearch + "/libhcsjpeg.so");
		if (file.exists() && file1.exists())
			return true;
		else
			return false;

	}

	/**
	 * Uses the default shared preferences, not the settings file used elsewhere, to remember the
	 * lastUpdateTime of the last extraction.
	 */
	private void installLibs(Context context, boolean force) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		String libs;
		long appLastUpdate = prefs.getLong(APP_LAST_UPDATE_TIME, 0);
		// Stays -1 when package info cannot be read; that still differs from the default stored 0,
		// so such a launch re-extracts.
		long appLastUpdateTime = -1;

		try {
			PackageInfo packageInfo = mContext.getPackageManager()
					.getPackageInfo(mContext.getPackageName(), 0);
			if (packageInfo != null) {
				appLastUpdateTime = packageInfo.lastUpdateTime;
				Log.i(TAG, "App Last update time " + appLastUpdateTime);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		String privatePath = ApplicationCommonPaths.APPLICATION_PATH;

		libs = getBrinotorLibsForArchitecture();

		try {
			// Example: if both libraries are present, the versionCode is unchanged and
			// lastUpdateTime equals the stored value, nothing is extracted; reinstalling the
			// package changes lastUpdateTime and triggers extraction.
			if (!checkLibsInPath(privatePath) || force ||
					(appLastUpdate != appLastUpdateTime)) { // caso di upgrade
				InputStream zipStream = mContext.getAssets().open(libs);
				ZipInputStream zis = new ZipInputStream(zipStream);
				ZipEntry zentry;
				try {
					while ((zentry = zis.getNextEntry()) != null) {

						String zentryName = zentry.getName();
						// Each entry is written into the private path under its own entry name,
						// overwriting any earlier copy.
						File entry = new File(privatePath, zentryName);
						Log.d(TAG, "Installing libs " + zentryName);

						StreamUtils.copy(zis, entry);

					}
				} finally {
					if (zis != null)
						zis.close();
					if (zipStream != null)
						zipStream.close();
				}

				// The timestamp is saved only after every entry has been copied; an IOException
				// skips it, so the next launch tries again.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong(APP_LAST_UPDATE_TIME, appLastUpdateTime);
				editor.commit();

			}

		} catch (IOException ex) {
			Log.e(TAG, "Installing libs failure: " + ex.toString(), ex);
			ex.printStackTrace();
			return;
		}

	}

	/**
	 * The checks run in order, so "86" matches both x86 and x86_64 names; an architecture that
	 * matches none of them keeps the default archive.
	 */
	private String getBrinotorLibsForArchitecture() {
		String architecture = System.getProperty("os.arch");
		String libs = "brinotor_libs/libs_arm7.zip";

		Log.d(TAG, "getBrinotorLibsForArchitecture:" + architecture);

		if (architecture.contains("armv7")) {
			libs = "brinotor_libs/libs_armv7.zip";
		} else if (architecture.contains("86")) {
			libs = "brinotor_libs/libs_x86.zip";
		} else if (architecture.contains("aarch64")) {
			libs = "brinotor_libs/libs_arm64v8a.zip";
		}
		return libs;

	}

	/**
	 * Loads both libraries by absolute path from the private directory. On any Throwable it
	 * extracts the armv7 archive whatever the architecture and loads again; an extraction
	 * IOException returns with nothing loaded, and a second load failure propagates out of
	 * onCreate.
	 */
	private void loadLibs() {

		boolean debug = false;
		if (debug) {

			System.loadLibrary("navnative");
			System.loadLibrary("hcsjpeg");

		} else {

			try {
				System.load(ApplicationCommonPaths.APPLICATION_PATH
						+ "/libnavnative.so");
				System.load(ApplicationCommonPaths.APPLICATION_PATH
						+ "/libhcsjpeg.so");

			} catch (Throwable ex) {
				String libs = "brinotor_libs/libs_armv7.zip";
				try {
					InputStream zipStream = mContext.getAssets().open(libs);
					ZipInputStream zis = new ZipInputStream(zipStream);
					ZipEntry zentry;
					try {
						while ((zentry = zis.getNextEntry()) != null) {

							String zentryName = zentry.getName();
							File entry = new File(
									ApplicationCommonPaths.APPLICATION_PATH,
									zentryName);
							Log.d(TAG, "Installing libs " + zentryName);

							StreamUtils.copy(zis, entry);

						}
					} finally {
						if (zis != null)
							zis.close();
						if (zipStream != null)
							zipStream.close();
					}

				} catch (IOException e) {
					Log.e(TAG, "Installing libs failure: " + e.toString(), e);
					return;
				}

				System.load(ApplicationCommonPaths.APPLICATION_PATH
						+ "/libnavnative.so");
				System.load(ApplicationCommonPaths.APPLICATION_PATH
						+ "/libhcsjpeg.so");
			}

		}
	}

	/**
	 * Recognises only the keys tclog, flurry, server and licensing; boolean keys are true only for
	 * the exact text "true", and other keys are ignored. If loading the file fails, no value is
	 * applied.
	 */
	private void overrideTargetConstants(File targetConstantsFile) {

		FileInputStream value;
		try {
			value = new FileInputStream(targetConstantsFile);

			Properties properties = new Properties();
			properties.load(value);
			value.close();
			Log.i(TAG, "TargetConstants overridden");

			for (Enumeration<Object> e = properties.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				String propValue = properties.getProperty(key);

				if (key.equals("tclog")) {
					TargetCostants.TIDE_AND_CURRENT_LOGGER_APP_TEST = propValue
							.equals("true");
				}
				if (key.equals("flurry")) {
					TargetCostants.FLURRY_ENABLED = (propValue.equals("true")) ? true
							: false;
				}
				if (key.equals("server")) {
					TargetCostants.BASE_URL = propValue;
				}

				if (key.equals("licensing")) {
					TargetCostants.LICENSING_ENABLED = (propValue.equals("true")) ? true
							: false;
				}

			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    /**
     * Always returns the SKI value, 1.
     */
    public static int getApplicationType() {
        ApplicationType applicationType = ApplicationType.MARINE;
        return ApplicationType.SKI.value;
    }

	/**
	 * Supplies NavManager with map sizes, paths, identifiers and server settings, either from the
	 * device display and settings or from fixed test values.
	 */
	private static final class AppConfig extends NavManager.Config {
		private int bitmapSize;
		private int screenSize;
		private boolean ugcAtStartUp;
		private String versionNumber;

		/**
		 * Test constructor: sizes come from the caller and the version number is fixed at "1.0".
		 */
		AppConfig(int bitmapSize, int screenSize, boolean startupUgc) {
			this.bitmapSize = bitmapSize;
			this.screenSize = screenSize;
			GetToken.GETTOKENINSTANCE.getToken();
			ugcAtStartUp = startupUgc;
			versionNumber = "1.0";
		}

		AppConfig(Context context) {
			// the compass is shown only on devices without an xlarge display
			boolean compass = !ApplicationCommonCostants.hasXLargeDisplay(context);
			Pair<Integer, Integer> sizes = DisplayUtils.calculateMapSize(context, compass);
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			float density = metrics.density;
			// Example: a map width of 512 at density 3.0 sets the factor to 2 and gives a
			// bitmapSize of 1024; at density 1.5 it stays 512.
			if (density >= MIN_DENSITY_FOR_RETINA) {
				SCALE_MAP_FACTOR = 2;
			}
			bitmapSize = sizes.first * SCALE_MAP_FACTOR;
			screenSize = sizes.second;
			GetToken.GETTOKENINSTANCE.getToken();
			// UGC defaults to on when the UGC_ON setting is missing.
			ugcAtStartUp = context.getSharedPreferences("BRINOTOR_SETTINGS_NavSkiEUFree", 0)
					.getBoolean("UGC_ON", true);

			PackageManager pm = context.getPackageManager();
			String packageName = context.getPackageName();
			// "no_version" remains when the package name is null, the lookup throws, or
			// versionName is null.
			versionNumber = "no_version";
			if (packageName != null) {
				try {
					PackageInfo info = pm.getPackageInfo(packageName, 0);
					if (info != null) {
						versionNumber = info.versionName == null ? versionNumber : info.versionName;
					}
				} catch (Exception e) {
					Log.e(TAG, "ERROR getting package info");
				}
			}
		}

		@Override
		public String skiChartsPath() {
			return ApplicationCommonPaths.skimapsPath;
		}

		@Override
		public String getApplicationVersionNumber() {
			return versionNumber;
		}

		@Override
		public int getBitmapSize() {
			return bitmapSize;
		}

		@Override
		public int getScreenSize() {
			return screenSize;
		}

		@Override
		public String getApplicationName() {
			return "NavSkiEUFree";
		}

		@Override
		public String getExternalStorage() {
			return ApplicationCommonPaths.extPath;
		}

		@Override
		public String getDeviceID() {
			return ApplicationCommonCostants.getDeviceId();
		}

		@Override
		public String getServerApplicationName() {
			return "NavSkiEUFreeAndroid";
		}

		@Override
		public String getApplicationVersion() {
			// Reads the static APP_VERSION at call time, so it returns null if called before
			// onCreate has set it.
			return APP_VERSION;
		}

		@Override
		public String getToken() {
			// Asks GetToken on every call instead of storing the token, so a refreshed token is
			// returned as soon as it exists.
			return GetToken.GETTOKENINSTANCE.getToken();
		}

		@Override
		public String getTilesPath() {
			return ApplicationCommonPaths.tilesPath;
		}

		@Override
		public String getBaseURL() {
			return TargetCostants.BASE_URL;
		}

		@Override
		public int[] getRegionCodes() {
			return TargetCostants.REGIONCODE;
		}

		@Override
		public boolean enableUgcAtStartUp() {
			return ugcAtStartUp;
		}

		@Override
		public String[] getChartsKey() {
			return TargetCostants.KEYS;
		}
	}

}
