/*
 * Wraps a native navigation engine behind one Java object, which Config.getNavManager creates on
 * its first call from the paths, keys and settings the host supplies. InitNav must run first. It
 * sets the language, allocates the shared square image buffer and starts the native engine with
 * the chart keys and UGC paths. It then builds the search module and tile manager, sets UGC
 * activation and loads every .nv2 file found in the ski charts folder. Drawing, map selection,
 * quick info and chart add/remove calls run one at a time on the static drawSemaphore, search
 * calls on mSemSearch and UGC calls on mSemUgc. Three name-to-id maps remember the native id each
 * chart file got in the draw, POI and search engines, so a file can later be replaced or removed.
 */
package it.brinotor.nativelib;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.util.Log;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.BrinotorApplication;
import it.brinotor.map.MapInfos;
import it.brinotor.map.NMapView;
import it.brinotor.utils.Mutex;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Locale;

import galberio.navinterface.NavContext;
import galberio.navinterface.NavRouter;
import galberio.navinterface.NavTile;
import galberio.navnetwork.NavTileManager;

public class NavManager {
	public final static String TAG = "NAVMANAGER";
	public final static int fullSearch = 0;
	public final static int localSearch = 1;
	private final int EXTENSION_LENGHT = 4;
	private final int BYTE_FOR_PIXEL	=	4;
	
	/**
	 * Static, so every thread shares one lock around calls that touch the native draw context:
	 * InitNav, the draw wrappers, selectMapArea, the quick-info and trail-point lookups, language
	 * changes, chart add/remove and the POI update callback.
	 */
	public static final Mutex drawSemaphore = new Mutex("draw");
	/**
	 * Monitor for native search state: getSearchNameAtIndex and getCategory read back what the
	 * last search produced, so searchInCategoryAround holds this lock across both the search and
	 * its reads.
	 */
	public static final Object mSemSearch = new Object();
	/**
	 * Monitor serializing every sync UGC wrapper, both static and instance ones, and the
	 * detailed-info lookup.
	 */
	public static final Object mSemUgc = new Object();
	
	/**
	 * Static buffer handed to initNav; InitNav creates it square, getBitmapSize() on each side,
	 * and isInitialized requires it to be non-null.
	 */
	private static NavImageWrapper mapBuffer;
	
    /**
     * Chart file path mapped to the id addChart returned; navAddChart and navRemoveChart look up
     * this id to unload the chart from the draw engine.
     */
    private HashMap<String,Integer> mapHash;
    /**
     * Chart file path mapped to the id addChartToSearch returned, used to unload the chart from
     * the search engine.
     */
    private HashMap<String,Integer> searchmapHash;
    /**
     * Chart file path mapped to the id addChartToPoi returned, used to unload the chart from the
     * POI engine.
     */
    private HashMap<String,Integer> poiMapHash;
    
    private static int n_width, n_height;
    /**
     * Becomes true only as the last step of InitNav, after charts are loaded.
     */
    private boolean initialized;
    
    /**
     * Holds the router once getNavRouter has built it; null until the first call.
     */
    private NavRouter nr;
	private SearchModule mSearch;
	private NavTileManager mTileManager;

	public NavTileManager getTileManager() {
		return mTileManager;
	}
	
	/**
	 * Builds the router lazily from the external storage root and application name taken from
	 * mConfig.
	 */
	public NavRouter getNavRouter() {
		
		NavRouter route;
		if (nr != null) {
			route = nr;
    	} 	else {
    		// For external storage "/mnt/sdcard" and application name "App", this gives
    		// "/mnt/sdcard/Brinotor/App/". The router is created once and reused on every later
    		// call.
    		String chartDirectory = new StringBuilder()
		    		.append(mConfig.getExternalStorage())
		    		.append("/Brinotor/")
		    		.append(mConfig.getApplicationName())
		    		.append("/") 
		    		.toString();
    	
    		nr = new NavRouter(chartDirectory);
    		route = nr;
        }
		return route;
	}
	
	private static String[] keys;
	
	/**
	 * Mode codes for the navioniscMode argument of initNav; InitNav always passes mode_ski_eu.
	 */
	public final static class BrinotorMode {
		public final static int mode_marine = 0;
		public final static int mode_ski_eu = 1;
		public final static int mode_ski_us = 2;
	}
	
	public final static String paramKey_UgdMode 				= "ugdMode";
	public final static String paramKey_EasyView				= "easyView"; 
	public final static String paramKey_DepthUnit				= "depthUnit";
	public final static String paramKey_ShallowDepthLimit		= "shallowDepthLimit";
	public final static String paramKey_SafetyDepth				= "safetyDepth";
	public final static String paramKey_DepthStrip				= "depthStrip";
	public final static String paramKey_ContoursDepth			= "contoursDepth";
	public final static String paramKey_FishingMode				= "fishingMode";
	public final static String paramKey_ColouredSeabedArea		= "colouredSeabedArea";
	public final static String paramKey_AdvancedOverlayAllowed	= "advancedOverlayAllowed";
	public final static String paramKey_PoolWaterLevel 			= "poolWaterLevel";
	public final static String paramKey_S57Mode					= "s57Mode";
	
	public static  native void stopDrawing();
	
	private native String quickInfo(final int map_w, final int map_s, 
		final int map_e, final int map_n, final int mm_x, final int mm_y, final int surfaceSize);
	
	private native String quickInfoforliftandtrails( final int mm_x, final int mm_y, final int surfaceSize);

	public static native int getTrailDifficulty(String geocodeInfo);
	
	private native boolean removeChart(int idchart);

    private native boolean removeChartFromPoi(int idchart);
    
    private native boolean removeChartFromSearch(int idchart);

	private native void SetDateTime(final int Year, final int Month, final int Day, final int Hour, final int Minute, final int Second, final int MilliSecond);

    private native int addChart(String nvdb);

    private native int addChartToPoi(String nvdb);
    
    private native int addChartToSearch(String nvdb);
    
	/**
	 * Returns an int status that InitNav does not inspect; the two UGC paths are the same folder,
	 * the first with a trailing slash.
	 */
	private native int initNav(final NavImageWrapper mapBuffer, final String[] navKeys, final String storageRoot, final String navyVersion, final int navioniscMode, final int scaleMapFactor, final boolean enableUGC, final String UgcCachePath, final String UgcPermPath);
	
	private native void initPoiDetection();
	
	private native void initPoiDetectionJavaMethod();
	
	private native void updateMapDataInPoint();
	
	public native NavContext getDrawNavContext();
	
	public native NavContext getPoiNavContext();
	
	public native NavContext getSearchNavContext();
	
	public native Bitmap getIconForItem(final int idItem);
	
	public native void getCategoriesList();
	
	public native void setRegionFilterSubSet(final int regionCode);

	public native Object getParameterValueForKey(String key);
	
	public native float[] getContoursDepthArrayWithDepthUnit(int dpthUnit);
	
	public native float[] getSafetyDepthArrayWithDepthUnit(int dpthUnit);
	
	public static native String getGeoCoreVersion();
	
	public native boolean setParameterValueForKey(Object value, String key);

	private native void setLanguage(final String lan);
	
	private native int selectMap(final int map_w, final int map_s, final int map_e, final int map_n);
	
	/**
	 * These draw calls are reached only through drawMap, newDrawMap and newDrawMap2, which hold
	 * drawSemaphore around them.
	 */
	private native int draw(Buffer ib, boolean drawKms, boolean drawMapSpace);
	private native int NewDraw(Buffer ib, int visibility_flag,boolean drawKms, boolean avoidCleaning);
	private native int NewDraw2(Buffer ib, int visibility_flag,boolean drawKms, boolean avoidCleaning);
	
	private native int search(String fcl, int dowhat);
	private native String getSearchNameAtIndex(int index);
	
	private native String getPointsForTrailOrLift(String url, final int mm_x, final int mm_y, final int surfaceSize);
	private native int searchInCategoryAt(final String fcl, final String category, final int searchSize, final int mm_x, final int mm_y,final boolean bSort);
	private native int searchInCategoryByName(final String fcl, final String category, final int searchSize, final String name);
	private native int searchInCategoryFrom(final String fcl, final String category, final int searchSize, final boolean bSort);
	private native String getCategory();
	
	public native int ugcStatus(String url);
	private native void activateUGC(final boolean activate);
	private native void addUGCitem(final String json, final String mNickame);
	public  static native void ugcUpdateInfos(final String url, final int mm_x, final int mm_y, final String json,final String mNickname, final int category, final String categoryName, final String subCategoryName, final int visibility, final String keywords, final String comment);
	private native  void updateUgcTile(final String root);
	private static native void ugcMove(final int mm_x, final int mm_y, final String url, final String nickname);
	public  static native void ugcDelete(final String url, final String nickname);
	private static native void ugcUndelete(final String url, final String nickname);
	private static native String ugcGetMetainfoForURL(String url);
	private static native String ugcGetEmptyInfos(int idUgc, int size);
	private static native String ugcGetInfosForURL(String url);
	private static native Object[] ugcGetInfosForURL2(String url);
	private static native void ugcReportAbuse(String url, String nickname);
    public static native int ugcGetCategoryIdForURL(String url);
    private static native Object[] ugcGetEmptyInfos2(int idUgc, int size);
	
	
    private native String getDetailedInfoForUrl(String url, String mString, int mm_x, int mm_y, boolean usePoiManager);
    
	private static native int[] latLongToMm(double lat, double log);
	private static native double[] mMtoLatLong(int x, int y);
	private static native float getDistance(int src_x, int src_y, int dest_x, int dest_y);
	private static native float getBearing(int src_x, int src_y, int dest_x, int dest_y);
	
	public static native void installPanPho(final String folderPath);
	public static native void loadTimeZoneDB(final String storageFolder);
	public static native Bitmap DrawPanPho(String filename);
	public static native int [] PanPhoInfos(String filename);
    private static volatile NavManager instance = null;

    private Config mConfig;
    
    /**
     * Supplies the host application's settings; the manager it creates lives in a static field
     * shared by all Config instances, so the first Config to call getNavManager is the one every
     * later caller's manager is bound to.
     */
    public static abstract class Config
	{
		private static NavManager mManager = null;
	
		public final NavManager getNavManager()
		{
			if (mManager == null)
				mManager = new NavManager(this);
			return mManager;
		}
		
		public abstract String getApplicationName();
		public abstract String getApplicationVersion();
		public abstract String getApplicationVersionNumber();
		public abstract String[] getChartsKey();
		public abstract String getBaseURL();
		public abstract String getServerApplicationName();
		public abstract String getDeviceID();
		public abstract String getToken();
		public abstract String getExternalStorage();
		public abstract String getTilesPath();
		public abstract boolean enableUgcAtStartUp();
		public abstract int[] getRegionCodes();
		public abstract int getScreenSize();
		public abstract int getBitmapSize();
		public abstract String skiChartsPath();
	
		
	}
	
	/**
	 * Private, so the only way to obtain an instance is Config.getNavManager; the three chart maps
	 * start empty and the manager reports uninitialized.
	 */
	private NavManager(final Config config)
	{
		mConfig = config;
		
		mapHash=new HashMap<String, Integer>();
		searchmapHash=new HashMap<String, Integer>();
		poiMapHash=new HashMap<String, Integer>();
		initialized = false;
	}
    
    
    /**
     * Locks on this object rather than drawSemaphore; mapBuffer is set only by InitNav, so callers
     * must wait until InitNav has run.
     */
    public synchronized ByteBuffer getMapBuffer(){

    	return mapBuffer.getBuffer();
    	
    }
    
    public void InitNav(){
        Log.d(TAG, "InitNav");
        
        String language;
        Locale locale = Locale.getDefault();
        String mAppLanguage = locale.getLanguage().toUpperCase(locale);

        // Only Italian, French, Spanish and German are passed through; a default locale of de_DE
        // gives "DE", while ja_JP gives "JA", which is replaced by "EN".
        if (!mAppLanguage.equals("IT") && !mAppLanguage.equals("FR") && !mAppLanguage.equals("ES") && !mAppLanguage.equals("DE"))
            language = "EN";
        else
            language = mAppLanguage;
        
        setLanguage(language);
    	final int bmpSize = mConfig.getBitmapSize();    	
        final int navMode = BrinotorMode.mode_ski_eu;

        // The lock is held while the static buffer is replaced and the engine initialized, so no
        // draw or chart call reaches the engine midway through setup.
        try {
            drawSemaphore.acquire();
            mapBuffer = new NavImageWrapper(bmpSize, bmpSize);
			// POI detection is set up in two native steps, one before initNav and one after it.
			initPoiDetectionJavaMethod();
			initNav(mapBuffer, mConfig.getChartsKey(),
			mConfig.getExternalStorage(),
			mConfig.getApplicationName(),
			navMode,
			BrinotorApplication.SCALE_MAP_FACTOR,
			true,
			ApplicationCommonPaths.ugcRoot + "/",
			ApplicationCommonPaths.ugcRoot);
			initPoiDetection();

            
        }catch(InterruptedException e){
            Log.e(TAG, "Error locking the context");
        }finally{
            drawSemaphore.release();
        }
        
               
        // Runs after initNav, because the search module is built from the engine's search context.
        getSearchObject();
        // Created only once; a repeated InitNav keeps the existing tile manager, which is sized
        // square from getScreenSize().
        if (mTileManager == null) {
            mTileManager = new NavTileManager(getDrawNavContext(), mConfig.getScreenSize(), mConfig.getScreenSize());
            mTileManager.Configure(mConfig.getServerApplicationName(), mConfig.getApplicationVersionNumber(), language, mConfig.getTilesPath(),
                    new String[] { mConfig.getBaseURL() }, mConfig.getRegionCodes(), NavTileManager.userType.BASIC_USER, false, null);
        }
        // Sets UGC activation directly, without mSemUgc, because no other caller should be using
        // the engine before InitNav returns.
        activateUGC(mConfig.enableUgcAtStartUp());
        
    	// A null root or a folder that cannot be listed skips chart loading; any file whose name
    	// contains ".nv2" anywhere is loaded by its absolute path.
    	String root = mConfig.skiChartsPath();
    	if (root != null)
    	{
	    	final File dir = new File(root);
	    	final File files[] = dir.listFiles();
	    	if (files != null)
	    	{
		    	for (int i=0; i<files.length; i++)
		    	{
		    		final File f = files[i];
		    		final String name = f.getName();
		    		if (name.contains(".nv2"))
		    		{
		    			navAddChart(f.getAbsolutePath());
		    		}

		    	}
	    	}
    	}
        
        // Set only after charts are loaded, so isInitialized stays false while startup is still
        // running.
        initialized = true;   
        
        Log.d(TAG, "InitNav - finished");            
    }
    
    /**
     * A null name is ignored; a name already present has its id overwritten.
     */
    public void addChartIdInHashMap(int idChart,String chartName) {
        if(chartName!=null)
            mapHash.put(chartName, idChart);
    }
    
    public void addChartIdInHashSearchMap(int idChart,String chartName) {
        if(chartName!=null)
            searchmapHash.put(chartName, idChart);
    }
    
    public void addChartIdInHashPoiMap(int idChart,String chartName) {
        if(chartName!=null)
            poiMapHash.put(chartName, idChart);
    }

	public NavTile getNavTile() {
		return null;
	}

	/**
	 * Synchronized so two threads cannot each create a module; after freeSearchObject the next
	 * call builds a fresh one from the search context.
	 */
	public synchronized SearchModule getSearchObject() {
        if(mSearch == null){
            mSearch = new SearchModule(getSearchNavContext());
        }
        return mSearch;
    }
    
    public void freeSearchObject() {
        mSearch = null;
    }
    
    public void setDateTime(int Year, int Month, int Day, int Hour, int Minute, int Second, int MilliSecond){
    	
    	SetDateTime(Year, Month, Day, Hour, Minute, Second, MilliSecond);
    	    	
    }
    
    /**
     * Returns 0 whatever selectMap reports; the four bounds are passed in west, south, east, north
     * order.
     */
    public int selectMapArea(final int map_w, final int map_s, final int map_e, final int map_n) {
    	
    	try{
            drawSemaphore.acquire();
            selectMap( map_w,  map_s,  map_e,  map_n);
        }catch(InterruptedException e){
            Log.e(TAG, "Error locking the context");
        }finally{
            drawSemaphore.release();
        }
    	      
    	return 0;
    }

    
	/**
	 * Diagnostic pair: loggerIn marks entry to a section and loggerOut its exit with the elapsed
	 * time the caller measured, both tagged with the current thread.
	 */
	public static void loggerIn(String msg){
		Log.i(TAG, "SYNC ----------------------------------------------------\n");
		Log.i(TAG, "SYNC in "+msg+" currentThread: "+ Thread.currentThread());
	}
	
	public static void loggerOut(String msg, long time){
		Log.i(TAG, "SYNC out "+msg+" currentThread: "+ Thread.currentThread()+" elipsed time since in "+time);
		Log.i(TAG, "SYNC ----------------------------------------------------\n");
	}
	

    /**
     * Returns -1 if the wait for drawSemaphore is interrupted before draw runs, otherwise the
     * native result.
     */
    public int drawMap(final Buffer ib, boolean drawKms, boolean drawMapSpace){
        
    	int toRet=-1;
        try{
            drawSemaphore.acquire();
            toRet =  draw( ib, drawKms,  drawMapSpace);


        }catch(InterruptedException e){
            Log.e(TAG, "Error locking the context");
        }finally{
            drawSemaphore.release();
        }
        
        return toRet;

    }
    
    /**
     * Same locking and -1 default as drawMap, with the draw status turned into the int code
     * NewDraw expects.
     */
    public int newDrawMap(final Buffer ib, NMapView.DrawStatusType type, boolean drawKms, boolean  mHasFocus) {
        
    	int toRet=-1;
        try{
            drawSemaphore.acquire();
            toRet =  NewDraw( ib, fromDrawStatuTypeEnumToIntForJNI(type), drawKms,  mHasFocus);


        }catch(InterruptedException e){
            Log.e(TAG, "Error locking the context");
        }finally{
            drawSemaphore.release();
        }
        
        return toRet;

    }
    
    /**
     * Identical to newDrawMap except that it calls NewDraw2.
     */
    public int newDrawMap2(final Buffer ib, NMapView.DrawStatusType type, boolean drawKms, boolean  mHasFocus) {
        
    	int toRet=-1;
        try{
            drawSemaphore.acquire();
            toRet =  NewDraw2( ib, fromDrawStatuTypeEnumToIntForJNI(type), drawKms,  mHasFocus);


        }catch(InterruptedException e){
            Log.e(TAG, "Error locking the context");
        }finally{
            drawSemaphore.release();
        }
        
        return toRet;

    }
    
    /**
     * Maps DRAWING_POINTS to 1, DRAWING_TC to 2 and every other status to 0.
     */
    private int fromDrawStatuTypeEnumToIntForJNI(final NMapView.DrawStatusType type) {
    	
    	int returnValue = 0;
    	
    	switch (type) {
		case DRAWING_POINTS:
			returnValue = 1;
			break;
		case DRAWING_TC:
			returnValue = 2;
			break;
		default:
			break;
		}
    	
    	return returnValue;    	
    }
    
    /**
     * Changes the engine language under drawSemaphore, unlike the unlocked setLanguage call at the
     * start of InitNav.
     */
    public void syncSetLanguage(final String lan) {
    	
    	try{
            drawSemaphore.acquire();
            setLanguage(lan);
        }catch(InterruptedException e){
            Log.e(TAG, "Error locking the context");
        }finally{
            drawSemaphore.release();
        }
    }
    
    /**
     * Returns null if the lock wait is interrupted, otherwise the native info string for the point
     * and surface size.
     */
    public String syncQuickInfoforliftandtrails(final int mm_x, final int mm_y, final int surfaceSize) {
    	
    	String toRet=null;
    	
    	
    	try{
            drawSemaphore.acquire();
            toRet = quickInfoforliftandtrails( mm_x,  mm_y,  surfaceSize);
            
        }catch(InterruptedException e){
            Log.e(TAG, "Error locking the context");
        }finally{
            drawSemaphore.release();
        }

    	
    	return toRet;
    }
    
    /**
     * 
     * @param extents - the extents of the area where current visible charts need to be eventually inspected
     */
    public String syncQuickInfo(final MapInfos extents, final int mm_x, final int mm_y, final int surfaceSize) {
    	
    	
    	String toRet=null;
    	
    	
    	try{
            drawSemaphore.acquire();
            // Extents are unpacked in west, south, east, north order to match the native
            // signature; returns null if interrupted.
            toRet = quickInfo(extents.getWest(), extents.getSouth(), extents.getEast(), extents.getNorth(), mm_x, mm_y, surfaceSize);
            
            
        }catch(InterruptedException e){
            Log.e(TAG, "Error locking the context");
        }finally{
            drawSemaphore.release();
        }

    	
    	return toRet;
    }
    
    /**
     * Takes no lock despite its name; it forwards directly to the static native conversion.
     */
    public static int[] syncLatLongToMm(final double lat, final double log){
    	
    	int[] t = latLongToMm(lat,log);
    	return t;
    }
    
	/**
	 * Takes no lock; forwards both points to the native distance calculation.
	 */
	public static float syncGetDistance(final int src_x, final int src_y, final int dest_x, final int dest_y) {
		
		float f = getDistance(src_x, src_y, dest_x, dest_y);
		return f;
	}
	
	/**
	 * Takes no lock; forwards both points to the native bearing calculation.
	 */
	public static float syncGetBearing(final int src_x, final int src_y, final int dest_x, final int dest_y) {
		
		float f = getBearing(src_x, src_y, dest_x, dest_y);
		return f;
	}
	

    /**
     * Runs under mSemUgc rather than drawSemaphore, even when usePoiManager asks the engine to use
     * its POI manager.
     */
    public String syncGetDetailedInfoForUrl(String url, String mString, int mm_x, int mm_y, boolean usePoiManager) {
        
    	synchronized (mSemUgc) {
            
            return getDetailedInfoForUrl(url, mString, mm_x, mm_y, usePoiManager);
        }
    
    }
    
    /**
	 * Convert coordinate from location to mapping space
	 */
	public static Point latLongToMm(final Location loc){
		// The native result is a two-element array read as x at index 0 and y at index 1.
		int[] mm = latLongToMm(loc.getLatitude(),loc.getLongitude());
		return new Point(mm[0], mm[1]);
	}
	
	/**
	 * Convert coordinate from location to mapping space
	 */
	public static void latLongToMm(final Location loc, final Point dst)
    {
        // Writes into the caller's Point instead of allocating a new one.
        int[] mm = latLongToMm(loc.getLatitude(),loc.getLongitude());
    	dst.x = mm[0];
    	dst.y = mm[1];
    }
	
	/**
	 * Convert coordinate from mapping space to location
	 */
	public static Location mMtoLatLong(final Point p) {
		double[] ll = mMtoLatLong(p.x,p.y);
		// The native result gives latitude at index 0 and longitude at index 1; the provider name
		// is only a label.
		Location loc = new Location("Coversion from mm");
		loc.setLatitude(ll[0]);
		loc.setLongitude(ll[1]);
		return loc;
	}
	
	/**
	 * Later calls to syncGetSearchNameAtIndex read back the results of this search.
	 */
	public int syncSearch(String fcl, int dowhat){
		synchronized (mSemSearch) {
			int s = search(fcl,dowhat);
			return s;
		}
	}
	
	public String syncGetSearchNameAtIndex(int index){
		synchronized (mSemSearch) {
			String s = getSearchNameAtIndex(index);
			return s;
		}
	}
	
	/**
	 * Holds mSemSearch for the whole search-then-read sequence but drawSemaphore only during the
	 * native search; returns null when the search finds nothing, otherwise one name per hit, so a
	 * count of 3 yields names at indexes 0, 1 and 2.
	 */
	public String[] searchInCategoryAround(String fcl, String category,
            int searchSize, int mm_x, int mm_y) {
        int c = 0;
        String item[] = null;
        synchronized (mSemSearch) {
            try {
                drawSemaphore.acquire();
                c = searchInCategoryAt(fcl,category,searchSize,mm_x,mm_y,false);
            } catch (InterruptedException e) {
                Log.e(TAG, "Error locking the context");
            } finally {
                drawSemaphore.release();
            }
            if (c>0) {
                item = new String[c];
                for (int i=0; i<c; i++) {
                    item[i] = getSearchNameAtIndex(i);   
                }
             }  
        }
        
        return item;
    }
	
	
	public String syncGetCategory(){
		synchronized (mSemSearch) {
			String s = getCategory();
			return s;
		}
	}
	
	/**
	 * Unlike searchInCategoryAround, takes no drawSemaphore and never sorts; callers read results
	 * with syncGetSearchNameAtIndex.
	 */
	public int syncSearchInCategoryAt(String fcl, String category, int searchSize, int mm_x, int mm_y){
		synchronized (mSemSearch) {
			int c = searchInCategoryAt(fcl,category,searchSize,mm_x,mm_y,false);
			return c;
		}
	}

	/**
	 * The mmArray string is passed as the native category argument, and sorting is always off.
	 */
	public int syncSearchInCategoryFrom(String fcl, String mmArray, int searchSize){
		synchronized (mSemSearch) {
			int c = searchInCategoryFrom(fcl,mmArray,searchSize,false);
			return c;
		}
	}
	
	public void syncActivateUgc(boolean bActive) {
    	
    	synchronized (mSemUgc) {
    		activateUGC(bActive);
    	}
    	
    }
	
	/**
	 * Logs the calling thread before the native update so concurrent tile refreshes can be traced.
	 */
	public void syncUpdateUgcTile(String root) {
    	
    	synchronized (mSemUgc) {
    		Log.i("UGC", "syncUpdateUgcTile " + Thread.currentThread());
    		updateUgcTile(root);	
    	}
    	
    }
	
	public void syncAddUGCitem(String jsonObject, final String nickName) {
    	
    	synchronized (mSemUgc) {
    		addUGCitem(jsonObject, nickName);
    	}
    	
    }
	
	
	public static String syncUgcGetMetainfoForURL(String url) {
		
		synchronized (mSemUgc) {
			
			String s = ugcGetMetainfoForURL(url);
			return s;
		}
	}
	
	public static String syncUgcGetEmptyInfos(int idUgc, int size) {
		
		synchronized (mSemUgc) {
			
			String s = ugcGetEmptyInfos(idUgc,size);
			return s;
			
		}
	}
	
	
	public static Object[] syncUgcGetEmptyInfos2(int idUgc, int size) {
		
		synchronized (mSemUgc) {
			
			Object[] s = ugcGetEmptyInfos2(idUgc,size);
			return s;
			
		}
	}
	
	public static Object[] syncUgcGetInfosForURL2(String url) {
		synchronized (mSemUgc) {
			
			Object[] s = ugcGetInfosForURL2(url);
			return s;
			
		}
	}
	
	public static String syncUgcGetInfosForURL(String url) {
    	
    	synchronized (mSemUgc) {
    		
    		String s = ugcGetInfosForURL(url);
    		return s;
    		
    	}
    }
	
	public static void syncUgcMove(int mm_x, int mm_y, String url, String nickname) {
		
		synchronized (mSemUgc) {
			ugcMove(mm_x,mm_y,url,nickname);
		}
		
	}
	
	public static void syncUgcDelete(String url, String nickname) {
		
		synchronized (mSemUgc) {
			ugcDelete(url,nickname);
		}
		
	}
	
	public static void syncUgcUndelete(String url, String nickname) {
    	
    	synchronized (mSemUgc) {
            
    		ugcUndelete(url, nickname);
        }
    
    }
	
	
	/**
	 * Fills only the basic fields of the native update.
	 */
	public static void syncUgcUpdateInfos(String url, int mm_x, int mm_y, String jsonObject, String nickname) {
    	
    	synchronized (mSemUgc) {
    		
    		// The extended category/visibility fields are filled with invalid values
    		ugcUpdateInfos(url, mm_x, mm_y, jsonObject, nickname, -1, null, null, -1, null, null);
    	}
    	
    }
	
	public static void syncUgcReportAbuse(String url, String nickname) {
		
		synchronized (mSemUgc) {
			ugcReportAbuse( url,  nickname);
		}
		
	}
	
	/**
	 * Returns the native hit count; names are then read with syncGetSearchNameAtIndex.
	 */
	public int syncSearchInCategoryByName(String fcl, String category, int searchSize, String itemName){
	    synchronized (mSemSearch) {
	        return searchInCategoryByName( fcl,  category,  searchSize,  itemName);
	    }
    }
	
	/**
	 * Appends the extension when missing, so "alps" becomes "alps.nv2"; this full name is the key
	 * in all three maps.
	 */
	public void navAddChart(String chartName){
		
		try {
			
			if (!chartName.endsWith(".nv2"))
				chartName = chartName + ".nv2";
			
			drawSemaphore.acquire();
			int currentIdx;
			
			// Any earlier copy is unloaded from the draw, POI and search engines first, so
			// re-adding a file replaces it instead of loading it twice.
			Integer integer=mapHash.get(chartName);
			if(integer!=null){
		        currentIdx=integer.intValue();
				mapHash.remove(chartName);
				removeChart(currentIdx);
				Log.w("NAVMANAGER","Removed chart:"+chartName);
			}
			
			integer=poiMapHash.get(chartName);
			if(integer!=null){
		       
				currentIdx=integer.intValue();
				poiMapHash.remove(chartName);
				removeChartFromPoi(currentIdx);
			}
			
			integer=searchmapHash.get(chartName);
			if(integer!=null){
		       
				currentIdx=integer.intValue();
				searchmapHash.remove(chartName);
				removeChartFromSearch(currentIdx);
			}
			
			// Reloads into the POI engine, then search, then draw, recording each new id under the
			// same name; any exception stops the sequence and is swallowed, leaving later steps
			// undone.
			int currentPoiIdx = addChartToPoi(chartName);
			poiMapHash.put(chartName,currentPoiIdx);
			
			int currentSearchIdx = addChartToSearch(chartName);
			searchmapHash.put(chartName,currentSearchIdx);
			
			currentIdx = addChart(chartName);
			Log.w("NAVMANAGER","addChart:"+chartName);
			mapHash.put(chartName,currentIdx);
			
		} catch (final Exception e) {
		} finally{
			drawSemaphore.release();
		}
	}
	

	/**
	 * A bare name with no "/" gets the basemap prefix, so "alps.nv2" becomes basemap + "alps.nv2";
	 * no extension is appended, so the name must match the key navAddChart stored.
	 */
	public void navRemoveChart(String chartName){
		
		int currentIdx;
		
		String split[] = chartName.split("/");
		
		if (split.length <= 1)
			chartName = ApplicationCommonPaths.basemap + chartName;
		
		try {
			drawSemaphore.acquire();
			// Each engine is unloaded only if its map holds an id for the name; an unknown name
			// does nothing.
			Integer integer=mapHash.get(chartName);
			if(integer!=null){
		        currentIdx=integer.intValue();
				mapHash.remove(chartName);
				removeChart(currentIdx);
				Log.w("NAVMANAGER","navRemoveChart - Removed chart:"+chartName);
			}
			
			integer=poiMapHash.get(chartName);
			if(integer!=null){
		       
				currentIdx=integer.intValue();
				poiMapHash.remove(chartName);
				removeChartFromPoi(currentIdx);
			}
			
			integer=searchmapHash.get(chartName);
			if(integer!=null){
		       
				currentIdx=integer.intValue();
				searchmapHash.remove(chartName);
				removeChartFromSearch(currentIdx);
			}
			
		} catch (final Exception e) {
		} finally{
			drawSemaphore.release();
		}
		
	}
	
	/**
	 * Any exception, including an interrupted lock wait, gives null.
	 */
	public String syncgetPointsForTrailOrLift(String url, final int mm_x, final int mm_y, final int surfaceSize) {
		String answer = null;
		try {

			drawSemaphore.acquire();
			answer = getPointsForTrailOrLift(url, mm_x, mm_y, surfaceSize);

		} catch (final Exception e) {
			answer = null;
		} finally {
			drawSemaphore.release();
		}
		
		return answer;

	}
	
	/**
	 * True only after InitNav has both created the buffer and finished loading charts.
	 */
	public synchronized boolean isInitialized() {
		
		if (mapBuffer != null && initialized)
			return true;
		else 
			return false;
	}
	
	/*
	 * Dynamically called from POI Detection
	 */
	private void onPoiUpdate() {
		
		try {
			// Takes drawSemaphore before the native update, so a POI refresh never overlaps
			// drawing or chart changes; failures are logged and not rethrown.
			drawSemaphore.acquire();
			updateMapDataInPoint();
		} catch (Exception e) {
			Log.e(TAG, "Error on invoking POI Detection Callback method - GetMapDataInPoint: " + e.getMessage());
		} finally {
			drawSemaphore.release();
		}
	}
	
	
	
}
