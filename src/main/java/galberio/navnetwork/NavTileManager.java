/*
 * Wraps the native tile download manager, keeping a coarse Java-side status and passing native
 * callbacks on to registered listeners. The constructor hands a single proxy listener to native
 * init. The proxy sets the status back to IDLE on callbacks that finish or fail, then forwards
 * each event to every listener while holding the list's lock. requestAreaTiles and update set the
 * status to DOWNLOADING when the native call accepts the request, and the abort methods reset it
 * to IDLE. The other methods turn enums into the ints or strings the native calls expect.
 */
package galberio.navnetwork;

import android.util.Log;

import it.brinotor.BrinotorApplication;

import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import galberio.NativeObject;
import galberio.NavGeoPoint;
import galberio.navinterface.NavContext;
import galberio.navinterface.NavGeoRect;
import galberio.navinterface.NavTile;

public class NavTileManager extends NativeObject {
    private int requestID ;
    private userType mUserType;
    private boolean isConfigured =false;

    public enum userType {
        BASIC_USER,
        PREMIUM_USER
    }

    private List<NavTileManagerListener> listeners;

    // this proxy forward nativeCallback to list Of real listeners
    private final NavTileManagerListener proxyListener = new NavTileManagerListener() {
        @Override
        public void onUpdatesInfoReceived(long updatesNum, long numBytes) {
            synchronized ( listeners ) {
                for ( NavTileManagerListener listener : listeners )
                    listener.onUpdatesInfoReceived(updatesNum,numBytes);
            }
        }

        @Override
        public void onStatusUpdate(int requestID, int inStatus) {
            // These raw status codes end the current activity. The status returns to IDLE before
            // the listeners run, so a listener calling getStatus already sees IDLE.
            switch(inStatus) {
                case 5:
                case 2:
                case 3:
                case 7:
                case 8:
                    status = Status.IDLE;
                    break;
            }
            synchronized ( listeners ) {
                for ( NavTileManagerListener listener : listeners )
                    listener.onStatusUpdate(requestID,inStatus);
            }
        }

        @Override
        public void onProgressUpdate(int requestID, long currentProgress,
                                     long totalProgress) {

            synchronized ( listeners ) {
                for ( NavTileManagerListener listener : listeners )
                    listener.onProgressUpdate(requestID,currentProgress,totalProgress);
            }
        }

        @Override
        public void onInstallTilesUpdate(long currentProgress, int inStatus) {
            // Codes with no mapping become DM_UNKNOWN instead of null, so the switch never
            // receives null; only DM_FINISHED resets the status.
            Download_Manager_Install_Status javaInStatus = Download_Manager_Install_Status.fromInteger(inStatus);
            switch(javaInStatus) {
                case DM_FINISHED:
                    status = Status.IDLE;
                    break;
                default:
            }
            synchronized ( listeners ) {
                for ( NavTileManagerListener listener : listeners )
                    listener.onInstallTilesUpdate(currentProgress,inStatus);
            }
        }

        @Override
        public void onErrorUpdate(int requestID, int[] inError) {
            synchronized ( listeners ) {
                // A partial download or a connection problem ends the download, so the status goes
                // to IDLE; other error codes leave it unchanged.
                for (int anInError : inError)
                    if (anInError == NavNetworkCodes.DWNLMGR_STATUS_CODE.ePARTIAL_DOWNLOAD || anInError == NavNetworkCodes.DWNLMGR_STATUS_CODE.eCONNECTION_PROBLEM)
                        status = Status.IDLE;
                for (NavTileManagerListener listener : listeners)
                    listener.onErrorUpdate(requestID, inError);
            }
            // Runs after the lock is released and on every error callback, so the downloader's
            // list of downloaded regions is refreshed whatever the error code.
            BrinotorApplication.getNavBasemapsDownloader().refreshDownloadedRegions();
        }
    };

    public enum CheckingFor {
        NV2, UGD
    }

    public enum Status {
        IDLE, DOWNLOADING, INSTALLING, UNINSTALLING
    }

    /**
     * Written by the proxy callbacks and by the request and abort methods, and read through
     * getStatus; volatile makes each write visible to other threads.
     */
    private volatile Status status;
    /**
     * proxyListener is set by its field initializer before this body runs, so native init receives
     * a non-null listener.
     */
    public NavTileManager(NavContext inContext, int inWidth, int inHeight) {
        init(proxyListener,inContext,inWidth,inHeight);
        status = Status.IDLE;
        listeners = new LinkedList<NavTileManagerListener>();
        coverage = new Vector<NavGeoRect>(100);
    }
    public Status getStatus() { return status; }
    public boolean isConfigured() { return isConfigured; }
    /**
     * Rejects duplicates: returns false when the listener is already registered, and otherwise
     * returns the result of add.
     */
    public boolean addListener(NavTileManagerListener listener) {
        synchronized ( listeners ) {
            if (!listeners.contains(listener))
                return listeners.add(listener);
            else
                return false;
        }
    }
    public boolean removeListener(NavTileManagerListener listener) {
        synchronized ( listeners )  {  return listeners.remove(listener); }
    }

	private native void init(NavTileManagerListener inEnv,NavContext con,int width, int height);
	
	public native void shutdown();

	@Override
	protected native void free();
	
	private native int configure(String inAppName,String inVersion,String inLanguage,String inServerFolder,String[] inServerNames,int[] inRegionList, 
                                 int userType, boolean enable, String updateListFilename);

    public Integer Configure(String appName, String inVersion, String inLanguage, String inDestPath, String[] inServers,
                             int[] inRegions, userType userMode, boolean rpdLight, String inEmbeddedFileListPath) {
    	// BASIC_USER maps to 0; any other value, including null, maps to 1.
    	return configure(appName, inVersion, inLanguage, inDestPath, inServers, inRegions, (userMode == userType.BASIC_USER)?0:1, rpdLight, inEmbeddedFileListPath);
    }

    private native boolean uninstallTiles(String inType, NavGeoPoint inLlx, NavGeoPoint inUry);

    /**
     * Flushes the coverage database for both tile types whatever the native result, then returns
     * that result.
     */
    public boolean uninstallTiles(NavTile.TilesType type, NavGeoPoint llx, NavGeoPoint ury) {
          boolean result = uninstallTiles(type.toString(),llx,ury);
          NavTile.flushCoverageDB(NavTile.TilesType.BOTH);
          return result;
    }

    /** This method will suspend Harrier Map Processing.
     *  Note that this method will never fail, but if the module is already suspended it will produce no effect.
     */

    public native void suspend();

    /**
     * This method will resume Harrier Map Processing.
     * 	Note that this method will never fail, but if the module is already resumed it will produce no effect.
     */

    public native void resume();

    // External storage : Method to force Harrier to reload from external storage
    public native boolean loadTiles(NavGeoPoint inLlx , NavGeoPoint inUry, boolean notify);

    /**
     * Skips loading and returns false when the basemap downloader reports it is busy. Otherwise it
     * calls the native loader with notify set to true while holding the downloader mutex. An
     * interrupt while waiting for the mutex leaves the result false.
     */
    public boolean loadTiles(NavGeoPoint inLlx , NavGeoPoint inUry ) {
        boolean ret = false;
        if ( BrinotorApplication.getNavBasemapsDownloader().isModuleBusy() == false)  {
            try {
                BrinotorApplication.getNavBasemapsDownloader().getNavBasemapDownloaderMutex().acquire();
                 ret = loadTiles(inLlx, inUry, true);
            } catch (InterruptedException e) {
            } finally {
                BrinotorApplication.getNavBasemapsDownloader().getNavBasemapDownloaderMutex().release();
            }
        }
        return ret;
    }

    /**
     * This method is the same as loadTiles in false, it's used to unload tiles loaded for given area, But it does not send
     *  any message to Harrier Map Native Module.
     */
    private native boolean unloadTiles(String inType);

	/**
	 * Passes the enum name as the type string expected by the native unload.
	 */
	public boolean unloadAllTiles(NavTile.TilesType tilesType){
		return unloadTiles(tilesType.toString());		
	}
	
	private native int requestAreaTiles(String inType, NavGeoPoint inLlx , NavGeoPoint inUry, boolean inForceDownload, boolean inFilteringEnable, boolean inRemoveOldTiles);
	
	public int requestAreaTiles(NavTile.TilesType type, NavGeoPoint inLlx , NavGeoPoint inUry, boolean inForceDownload) {
		android.util.Log.i("NavTilesManager","requestAreaTiles llx: "+inLlx.getX()+" lly: "+inLlx.getY()+" urx: "+inUry.getX()+" ury: "+inUry.getY());
        // Filtering and removal of old tiles are always on here. The status becomes DOWNLOADING
        // only when the native side returns eREQUEST_OK; any other code leaves it unchanged.
        int err = requestAreaTiles(type.toString(),inLlx,inUry,inForceDownload,true, true);
        if (err == NavNetworkCodes.DWNLMGR_STATUS_CODE.eREQUEST_OK) {
            status = Status.DOWNLOADING;
        }
        return err;
	}
	
	private native void nativeAbortRequest(int inRequestID);
	
	public void abortRequest(int inRequestID) {
		// The status is reset on the Java side without waiting for any native callback.
		status = Status.IDLE;
		nativeAbortRequest(inRequestID);
	}
	
	private native void nativeAbortAllRequests();
	
	public void abortAllRequests() {
		status = Status.IDLE;
		nativeAbortAllRequests();
	}
	
	private native int checkUpdates(NavGeoPoint inCenterView,int inCheckingFor);
	
	public void checkForUpdate(NavGeoPoint inCenterView, CheckingFor inPreference) {
		// NV2 maps to 0, and UGD or null maps to 1. The returned id is stored for showRequestID
		// and replaced on each call.
		if ( inPreference == CheckingFor.NV2 ) 
			requestID = checkUpdates(inCenterView, 0);
		else
			requestID = checkUpdates(inCenterView, 1);
	}


	private native void setUserMode(int inUser);
	/**
	 * Same mapping as the native mode elsewhere: BASIC_USER to 0, PREMIUM_USER to 1; null is
	 * stored and no native call is made.
	 */
	public void setUserType(userType inUser) {
		mUserType = inUser;
        if (inUser == userType.BASIC_USER) this.setUserMode(0);
        if (inUser == userType.PREMIUM_USER) this.setUserMode(1);	
	}
	
	public int showRequestID() {
		return requestID;
	}
	
	public userType getUserType() {
		return mUserType;
	}
	
	public enum Download_Manager_Install_Status {
		DM_RUNNING, DM_FINISHED, DM_FINISHED_WITH_PENDING, DM_UNKNOWN;
		/**
		 * Example: 1 gives DM_FINISHED, while -1 or 3 gives DM_UNKNOWN.
		 */
		public static Download_Manager_Install_Status fromInteger(int inStatus) {
			switch(inStatus) {
			case 0:
				return DM_RUNNING;
			case 1:
				return DM_FINISHED;
			case 2:
				return DM_FINISHED_WITH_PENDING;
			default:
				return DM_UNKNOWN;
			}
		}
	};
	
	private native int nUpdate(boolean inCheckForUgd);
	
	public int update(boolean inCheckForUgd) {
		int err = nUpdate(inCheckForUgd);
		// Any non-negative return counts as a started download; a negative one leaves the status
		// unchanged.
		if ( err >= 0 )
			status = Status.DOWNLOADING;
		return err;
	}

	private native void coverage(String inType,NavGeoPoint inLlx,NavGeoPoint inUry,Vector<NavGeoRect> coverage);
	/**
	 * One vector, created with capacity 100, is reused for every coverage query.
	 */
	private Vector<NavGeoRect> coverage;
	
	public Vector<NavGeoRect> coverage(NavTile.TilesType type, NavGeoPoint inLlx,NavGeoPoint inUry) {
		// The same vector object is passed to the native call and returned every time. A caller
		// holding an earlier result therefore holds the object that later queries also pass to the
		// native side.
		coverage(type.toString(), inLlx, inUry, coverage);
		return coverage;
	}

}
