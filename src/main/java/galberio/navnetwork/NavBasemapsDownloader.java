/*
 * Drives basemap download and installation through a native module: configure prepares a temp
 * folder and passes paths, token and hosts to the native Configure, DownloadBasemapsForRegions
 * collects region names, and refreshDownloadedRegions sends the collected set through load, first
 * waiting for a running tile download to end. The package-private callbacks pass status, progress
 * and error codes to every registered listener. They also tell whether a zip matches an embedded
 * basemap, and they move downloaded files into the installation folder. Installs hold the shared
 * mutex and swap old files out through a temp folder so a failed move can be undone.
 * mBasemapInstalledCount tracks non-embedded basemaps still to install.
 */
package galberio.navnetwork;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.BrinotorApplication;
import it.brinotor.common.Utils;
import it.brinotor.target.TargetCostants;
import it.brinotor.utils.FileUtils;
import it.brinotor.utils.Mutex;
import it.brinotor.utils.StringRef;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import galberio.NativeObject;
import galberio.navinterface.NavContext;

public class NavBasemapsDownloader extends NativeObject {
    private static final String TAG = NavBasemapsDownloader.class .getSimpleName();
    public static final String RPD_ASSET = "basemap/RPDs.zip";
    public static final String BASEMAP_ASSET = "basemap/basemaps.zip";
    public static final String PREFS_BASEMAP_VERSION = "basemap_version";
    private Context mAppContext;
    
    /**
     * Handed out by getNavBasemapDownloaderMutex; the install callback holds it for the whole file
     * swap and releases it in finally.
     */
    private Mutex mNavBasemapDownloaderMutex = new Mutex("basemaps");
    /**
     * Raised by each embedded lookup that misses and lowered by each install callback, including
     * those that return early; basemapInstalled fires only when an install pass leaves it at
     * exactly zero.
     */
    private int	mBasemapInstalledCount 		= 0;

    /**
     * Guarded by synchronizing on the set itself; every add, remove and notification loop takes
     * that lock.
     */
    private Set<OnDownloadBasemapListener> mListeners = new HashSet<OnDownloadBasemapListener>();
    private boolean mConfigured = false;
    private boolean mModuleBusyFlag = false;
    /**
     * Never cleared here, so each load requests every region collected so far; repeated names
     * collapse in the set.
     */
    private Set<String> mDownloadedRegions = new HashSet<String>();
    /**
     * Once true it stays true, so at most one tile-manager listener is added per instance.
     */
    private boolean mTileListenerAdded = false;

	private native void init(NavBasemapsDownloader downloaderReference, NavContext navContext);
	
	private native int downloadBasemapsForRegions(String[] regions);
	private native int Configure(String Basemaps_TableName_4, String szAppBaseVersion_5, String szAppToken_6, String Temp_Basemap_Path_7, String Basemap_Path_8, int iApplicationGroup_9, String[] basemapUrls_10 );
	@Override
	protected native void free();	
	private native void setUserMode( int iMode );
	
	public interface OnDownloadBasemapListener {
		public void basemapsModuleDidReceiveStatusUpdateWithReqID(int requestID, int tilesRequestStatus);
		public void basemapsModuleDidReceiveErrorUpdateWithReqID(int requestID, int errorsCodes);
		public void basemapsModuleDidReceiveProgressUpdateWithReqID(int requestID, int bytesDownloaded, int totalBytesToDownload);
		public void basemapInstalled();
	}

	public enum userType {
		BASIC_USER, PREMIUM_USER;
	}
	
	public enum Status {
		IDLE, DOWNLOADING, INSTALLING, UNINSTALLING
	}
	private volatile Status status;
	
	private String mEmbeddedBasemapPath;
	private String mBasemapsInstallationPath;
	/**
	 * Keys are basemap names without extension, values the build timestamp, filled by addBasemaps.
	 */
	private Map<String,String> mEmbeddedDictionary = new HashMap<String,String>();
	private userType mUserType;
	
	/**
	 * mAppContext is stored only after native init, and getBasemapVersion and addBasemaps need it.
	 */
	public NavBasemapsDownloader(Context context,NavContext nativeIstance, OnDownloadBasemapListener listener) {
	    init(this, nativeIstance);
		mAppContext = context;
	    addListener(listener);		
	}

	
	public Semaphore getNavBasemapDownloaderMutex()
	{
		return mNavBasemapDownloaderMutex;
	}
	
	/**
	 * Null is ignored; adding a listener already present has no effect.
	 */
	public void addListener(OnDownloadBasemapListener listener) {
		synchronized (mListeners) {
			if (listener != null) {
				mListeners.add(listener);
			}
		}
	}

	public void removeListener(OnDownloadBasemapListener listener) {
		synchronized (mListeners) {
			mListeners.remove(listener);
		}
	}

	public Status getStatus() {
		return status;
	}
	
	public boolean isModuleBusy()
	{
		return mModuleBusyFlag;
	}
	
	public boolean isConfigured() {
		return mConfigured;
	}
	
	public int configureWithRequestParameters( String szBundleName, String szAppBaseVersion, 
			String szAppToken, String Temp_Basemap_Path, String Basemap_Path,
			int iApplicationGroup, String basemapResortUrls[] )
	{
		// Stored before the native call and kept even when Configure fails; only a return of 0
		// marks the instance configured.
		mBasemapsInstallationPath = Basemap_Path;
		int ret = Configure( szBundleName, szAppBaseVersion,  szAppToken,  Temp_Basemap_Path,
				 Basemap_Path,  iApplicationGroup,  basemapResortUrls );
		if ( ret==0 ) mConfigured = true;
		return ret;
	}

    public void DownloadBasemapsForRegions( Vector<String> regionVersionArray ) {
    	// Only records names; nothing is requested until refreshDownloadedRegions reaches load.
    	mDownloadedRegions.addAll( regionVersionArray );
    }    	
    
    public void DownloadBasemapsForRegions( String[] regionVersionArray ) {
    	
    	Log.i(TAG, "Downloading basemaps " + regionVersionArray);
    	for (String region : regionVersionArray) {
    		mDownloadedRegions.add(region);
    	}
    }    	

    public void refreshDownloadedRegions() {
    	final NavTileManager tilesMgrModule = BrinotorApplication.getAppConfig().getNavManager().getTileManager();
		// While the tile manager is downloading, the request waits for its DOWNLOAD_ENDED status;
		// otherwise load runs at once.
		if ( tilesMgrModule != null && tilesMgrModule.getStatus() == NavTileManager.Status.DOWNLOADING ) {
			NavTileManagerListener listener = new NavTileManagerListener() {
				
				@Override
				public void onUpdatesInfoReceived(long totalBytesOfData,
						long tilesCount) {}
				
				@Override
				public void onStatusUpdate(int requestID, int tilesRequestStatus) {
					switch (tilesRequestStatus) {
						case NavNetworkCodes.DWNLMGR_REQUEST_STATUS.DOWNLOAD_ENDED:
							load();
							break;
	
						default:
							break;
					}
				}
				
				@Override
				public void onProgressUpdate(int requestID,
						long bytesDownloaded, long totalBytesToDownload) {}
				
				@Override
				public void onErrorUpdate(int requestID, int[] errorsCodes) {}
				
				@Override
				public void onInstallTilesUpdate(long tilesInstalled,
						int tilesInstallStatus) {}
			};
			// A listener is built on every deferred call but only the first is added; later calls
			// rely on it to run load.
			if (!mTileListenerAdded) {
				mTileListenerAdded = true;
				tilesMgrModule.addListener(listener);
			}
		} else {
			load();
		}

    }

	private void load() {
		// With no collected regions an empty array is still passed to the native request.
		String[] regionsArray = new String[mDownloadedRegions.size()];
		regionsArray = mDownloadedRegions.toArray(regionsArray);
		// Any non-zero native result goes to every listener as error code 7 with request id 0,
		// with no retry.
		if (downloadBasemapsForRegions(regionsArray) != 0) {
			Log.e(TAG, "Error in download request");
			// notify client that something went wrong
			synchronized (mListeners) {
				for (OnDownloadBasemapListener listener : mListeners) {
					listener
							.basemapsModuleDidReceiveErrorUpdateWithReqID(
									0,
									7);
				}
			}
		}
	}

	// Builds an internal dictionary with the embedded basemap file names
	void addEmbeddedBasemapWithFileName( String basemapFileName, String inDateTime ) {
		mEmbeddedDictionary.put(basemapFileName, inDateTime);
	}

	/**
	 * True when the folder exists and lists at least one entry, or when it is missing, create is
	 * set and mkdirs succeeds or the path is already a directory; an existing empty folder gives
	 * false.
	 */
	public boolean checkBasemapDir( boolean create ) {
		boolean result = false;
		File file = new File(ApplicationCommonPaths.basemap);
		if (file.exists()) {
			Log.d(TAG, ApplicationCommonPaths.basemap
					+ "exists");
			if (file.list().length <= 0)
				result = false;
			else
				result = true;
		} else {
			if (create) {
				Log.d(TAG,
						"checkBasemapDir creating");
				if (file.mkdirs())
					result = true;
				else if (file.isDirectory())
					result = true;
			} else {
				Log.d(TAG,
						"checkBasemapDir directory doesn't exist:");
			}
		}
		return result;
	}
	
	protected String getBasemapVersion()
	{
		SharedPreferences settings = mAppContext.getSharedPreferences("BRINOTOR_SETTINGS_NavSkiEUFree", Context.MODE_PRIVATE);
		String version = settings.getString(PREFS_BASEMAP_VERSION, null);
		return version;
	}
	
	public void setBasemapVersion(String version) {
		SharedPreferences settings = mAppContext.getSharedPreferences("BRINOTOR_SETTINGS_NavSkiEUFree", Context.MODE_PRIVATE);
		settings.edit().putString(PREFS_BASEMAP_VERSION, version).commit();
	}

	/**
	 * True only when a stored version exists and equals the current simple app version; null or
	 * any other value gives false.
	 */
	public boolean areBasemapsInstalled() {
		String versionBM = getBasemapVersion();
		String currentVersion = BrinotorApplication.getSimpleAppVersion();

		boolean ret = false;
		if ( versionBM == null ) {
			ret = false;
		} else if ( versionBM.equals(currentVersion) ) {
			ret = true;
		}
		return ret;
	}
	
	public void addBasemaps() {
		// Until this is set, basemapsModuleIsBasemapEmbedded treats every zip as not embedded.
		mEmbeddedBasemapPath = ApplicationCommonPaths.basemap;
		File embeddedBasemapFolder = new File(mEmbeddedBasemapPath);
		for (File f : embeddedBasemapFolder.listFiles()) {
			String basemapName = f.getName();
			// The suffix test has no dot, yet four characters are cut, so alps.nv2 (8 chars)
			// becomes alps; every file gets the same build timestamp.
			if (!basemapName.endsWith("nv2")) continue;
			basemapName = basemapName.substring(0, basemapName.length() - 4);
			Log.i(TAG, "Found basemap: " + basemapName);
			addEmbeddedBasemapWithFileName(basemapName, Utils.getBuildTimestamp(mAppContext));
		}
	}
	
	void basemapsModuleDidReceiveProgressUpdateWithReqID(int requestID,int bytesDownloaded, int totalBytesToDownload)
	{
		synchronized (mListeners) {
			for (OnDownloadBasemapListener listener : mListeners) {
				listener.basemapsModuleDidReceiveProgressUpdateWithReqID(requestID, bytesDownloaded, totalBytesToDownload);	
			}
		}
	
	}
	
	void basemapsModuleDidReceiveStatusUpdateWithReqID(int requestID,int tilesRequestStatus)
	{
		synchronized (mListeners) {
			for (OnDownloadBasemapListener listener : mListeners) {
				listener.basemapsModuleDidReceiveStatusUpdateWithReqID(requestID,tilesRequestStatus);
			}
		}
	
	}
	
	void basemapsModuleDidReceiveErrorUpdateWithReqID(int requestID,int errorsCodes)
	{
		synchronized (mListeners) {
			for (OnDownloadBasemapListener listener : mListeners) {
				listener.basemapsModuleDidReceiveErrorUpdateWithReqID(requestID, errorsCodes);	
			}
		}
	}
	
	// Checks the given basemap against the dictionary of embedded basemaps
	boolean basemapsModuleIsBasemapEmbedded(String zipFileName, StringRef outPath, StringRef outDateTime) {
		// Check preinstalled map
		boolean result = false;
		
		// A negative count, left when install callbacks outnumber misses, is reset to zero before
		// counting again.
		if ( mBasemapInstalledCount < 0) mBasemapInstalledCount = 0;
		
		if ( mEmbeddedBasemapPath != null && mEmbeddedDictionary != null ) {
			// zipFileName must contain a dot; the text before the last one is the key, so alps.zip
			// looks up alps.
			String basemap = zipFileName.substring(0, zipFileName
					.lastIndexOf('.'));
			String dateTime = (String) mEmbeddedDictionary.get(basemap);
			if (dateTime != null) {
				outDateTime.string = dateTime;
				// Folder and file name are joined with no separator, so the folder path must
				// already end with one.
				outPath.string = mEmbeddedBasemapPath + zipFileName;
				
				Log.i(TAG, "basemapsModuleIsBasemapEmbedded "
						+ zipFileName + " YES, with date "
						+ dateTime);
				result = true;
			} else {
				Log.i(TAG, "basemapsModuleIsBasemapEmbedded "
						+ zipFileName + " NO");
				mBasemapInstalledCount++;
			}
		} else {
			 mBasemapInstalledCount++;
		}
		return result;
	}
	
	/**
	 * Returns false when no files were moved, a move failed or an exception was thrown. Returns
	 * true otherwise.
	 */
	boolean basemapsModuleDidReceiveInstallUpdateWithPath(String localPath, int tilesInstallStatus) 
	{
		// Busy flag and mutex cover the whole call; finally clears both, including on early return
		// and exceptions.
		mModuleBusyFlag = true;
		try {
			String finalTilesPath;
			String tmpTilesPath;
			String tmpFilePath;
			getNavBasemapDownloaderMutex().acquire();
			// Decremented before the status check, so FINISHED and FINISHED_WITH_PENDING calls
			// also count down but return before the zero check.
			mBasemapInstalledCount--;
			if ( mBasemapsInstallationPath == null || tilesInstallStatus == NavNetworkCodes.DWNLMGR_INSTALL_STATUS.FINISHED || tilesInstallStatus == NavNetworkCodes.DWNLMGR_INSTALL_STATUS.FINISHED_WITH_PENDING) return false;
			if (mBasemapsInstallationPath!= null && tilesInstallStatus != NavNetworkCodes.DWNLMGR_INSTALL_STATUS.FINISHED_WITH_PENDING ) {
				
				File file = new File(mBasemapsInstallationPath);
				if (!file.exists()) {
					FileUtils.createDir(file);
				}
				
				// The temp subfolder keeps previous versions of replaced files so a failed move
				// can restore them.
				tmpTilesPath = mBasemapsInstallationPath + "temp/";
				File dir = new File(tmpTilesPath);
				if (dir.exists()) {
					FileUtils.cleanupDir(dir);
				}
				FileUtils.createDir(dir);
				
				Vector<String> installedFiles = new Vector<String>();
				Vector<String> removedFiles = new Vector<String>();
				File[] filesList = new File(localPath).listFiles();
				// First pass unregisters each nv2 chart about to be replaced, by file name, and
				// keeps its full path for re-adding on rollback.
				for (File f: filesList) {
					finalTilesPath = mBasemapsInstallationPath + f.getName();
					if ( f.getName().endsWith("nv2") ) {
						File chartFile = new File(finalTilesPath);
						if ( chartFile.exists() ) {
							// first we remove the old chart from the navigation manager
							BrinotorApplication.getAppConfig().getNavManager().navRemoveChart(f.getName());
							removedFiles.add(finalTilesPath);
						}						
					}
				}

				for (File f: filesList) {
					tmpFilePath = localPath+ f.getName();
					finalTilesPath = mBasemapsInstallationPath + f.getName();
					String tempFilePath = tmpTilesPath + f.getName();
					File file2 = new File(tmpFilePath);

					File installedFile = new File(finalTilesPath);
					File tempFile = new File(tempFilePath);

					// Each swap is two renames: the old copy moves to temp, then the downloaded
					// file takes its place.
					if(installedFile.exists()) 
						installedFile.renameTo(tempFile);

					if (file2.renameTo(installedFile)) {
						installedFiles.add(finalTilesPath);
					} else {
						Log.e(TAG,"basemapsModuleDidReceiveInstallUpdateWithPath failed to rename"+file2.getAbsolutePath() + " to:"+ installedFile.getAbsolutePath());
						// Rollback deletes the files moved in, moves everything in temp back to
						// the install folder, and re-registers the charts removed in the first
						// pass.
						for (String f1 : installedFiles) {
							File removeFile = new File(f1);
							removeFile.delete();
						}
						// restore the temp files
						filesList = dir.listFiles();
						for (File f1 : filesList) {
							File restoreFile = new File(mBasemapsInstallationPath+ f1.getName());
							f1.renameTo(restoreFile);
						}
						for ( String f2 : removedFiles )
							BrinotorApplication.getAppConfig().getNavManager().navAddChart(f2);
						return false;
					}
				}
				// Go through the installed files once again and register them to Nav.
				for (String f1 : installedFiles) {
					if ( f1.endsWith("nv2") ) {
						File resFile = new File(f1);
						File installedTileFile = resFile;
						BrinotorApplication.getAppConfig().getNavManager().navAddChart(installedTileFile.getAbsolutePath());
					}
				}

			}

			// Example: two misses raise the count to 2; the first install callback drops it to 1,
			// the second to 0, and only then do listeners get basemapInstalled.
			if ( mBasemapInstalledCount == 0 ) {
				synchronized (mListeners) {
					for (OnDownloadBasemapListener listener : mListeners) {
						if ( listener != null ) listener.basemapInstalled();
					}
				}
			}
			
		} catch(Exception e) {
			Log.e(TAG,"Exception in basemap downloader" + e.toString(),e);
			return false;
		} finally {
			getNavBasemapDownloaderMutex().release();
			mModuleBusyFlag = false;
		}
		return true;
	}


	public int configure(String token) {
		String szBasemapPath = ApplicationCommonPaths.basemap;
		String szTempPath = ApplicationCommonPaths.appPath + "/tmpBM";
		File tmpBaseMapFolder = new File(szTempPath);
		if ( ! tmpBaseMapFolder.exists() )
			tmpBaseMapFolder.mkdir();
		else if ( tmpBaseMapFolder.exists() && tmpBaseMapFolder.isFile() ) {
			tmpBaseMapFolder.delete();
			tmpBaseMapFolder.mkdir();
		}
		String host[] = { TargetCostants.BASE_URL , TargetCostants.BASE_URL };
		
		// Uses the basemap folder as install path, application group 1, and the same base URL in
		// both host slots.
		int ret = configureWithRequestParameters(BrinotorApplication.getAppConfig().getApplicationName(), BrinotorApplication.getSimpleAppVersion(), token, szTempPath, szBasemapPath, 1, host );
		if ( ret != 0 ) Log.e(TAG, "Error configuring BasemapsDownloader");
		return ret;
	}
}
