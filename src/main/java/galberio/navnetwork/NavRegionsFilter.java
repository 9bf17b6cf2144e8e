/*
 * Wraps a native region filter that sorts map regions into numbered filter sets, and prepares the
 * region data files it reads. The constructor binds the native side. installRPD copies the bundled
 * zip out of the assets and unpacks it. configureWithRequestParameters stores the embedded-regions
 * root and runs the native Configure, and it marks the filter configured only when that call
 * returns zero. After that, regions are added to filter sets or checked against them through
 * native calls, and small wrappers log each addition. regionsModuleIsEmbedded answers path lookups
 * by joining the stored root with a given name.
 */
package galberio.navnetwork;

import android.content.Context;
import android.util.Log;

import com.hcs.utils.ioperations.StreamUtils;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.common.Utils;
import it.brinotor.utils.MercatorPoint;
import it.brinotor.utils.MercatorRect;
import it.brinotor.utils.StringRef;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import galberio.NativeObject;
import galberio.navinterface.NavContext;

public class NavRegionsFilter extends NativeObject {

	  private static final String TAG = NavRegionsFilter.class.getSimpleName();
	
	 /**
	  * Filter-set indexes passed as the subset or inFilterSetEntry argument of the native region
	  * calls; addRegionCodesForOldBundle uses kRegionBasic.
	  */
	 public static final class RegionFilterSet  {
		 public static final int kRegionEmpty	= 0;
		 public static final int kRegionAll		= 1;
		 public static final int kRegionStandard		= 2;
		 public static final int kRegionBasic			= 3;
		 public static final int kRegionPremium			= 4;
		}
	
	   
    public enum userType {
		BASIC_USER,
		PREMIUM_USER
	}
	/**
	 * Each flag is a single bit, so adding distinct flags gives the same result as OR-ing them:
	 * 0x1 + 0x2 + 0x4 = 0x7.
	 */
	public static final class RegionFilterFeature  {
		public static final int RF_Search	= 0x1;
		public static final int RF_DownloadUpdates	= 0x2;
		public static final int RF_QuickInfoAndDraw = 0x4;
	} 
	   
	private boolean mConfigured = false;
	/**
	 * The base map rpd
	 */
	public static final String RPD_ASSET = "basemap/RPDs.zip";
	
    private HashMap<String, String> mEmbeddedDictionary = new HashMap<String, String>();
    
	private Context mAppContext = null;

	/**
	 * Copies the bundled zip into the rpd folder, then reopens the copy from disk and extracts
	 * each entry into appPath/tiles/Regions/. Any IOException is logged and swallowed, so the
	 * caller gets no signal, and any entries extracted before the failure stay on disk. The copied
	 * zip is left in the rpd folder afterwards.
	 */
	public void installRPD(){
		// create folder if not exists
		File rpdFolder = new File(ApplicationCommonPaths.rpd);	
    	// mkdir creates only the last path segment, so the parent of the rpd path must already
    	// exist; if it does not, the copy below throws and the catch block logs it.
    	if (!rpdFolder.exists()){
    		rpdFolder.mkdir();
    	}
    	
    	try {							
    		// copy rpd file
    		InputStream rpdStream = mAppContext.getAssets().open(RPD_ASSET);
    		File rpdZip = new File(rpdFolder, "RPDs.zip");
			try {
				StreamUtils.copy(rpdStream, rpdZip);
			} finally {
				// Closing in finally releases the asset stream even when the copy throws.
				rpdStream.close();
			}
			InputStream rpdsZipStream = new FileInputStream(rpdFolder+"/RPDs.zip");
			// unzip rpd
			ZipInputStream zis = new ZipInputStream(rpdsZipStream);
			try {
				// check folder exist
				File erpdPath = new File(ApplicationCommonPaths.appPath+"/tiles/Regions/"); 
				if (!erpdPath.exists()) {
					erpdPath.mkdirs();
				}
	    		ZipEntry zentry; 
				// getNextEntry moves to the next entry and returns null after the last one. The
				// copy relies on ZipInputStream signalling end of stream at the end of each entry,
				// so each output file gets only that entry's bytes.
				while ((zentry = zis.getNextEntry()) != null) {
					String zentryName = zentry.getName();
					File entry = new File(ApplicationCommonPaths.appPath+"/tiles/Regions/", zentryName);
					Log.d(TAG, "Extracting RPD file to " + entry.getAbsolutePath());
					StreamUtils.copy(zis, entry);
				} 
			} finally {
				if (zis != null) zis.close();
				if (rpdsZipStream != null) rpdsZipStream.close();
			}
	
		} catch (IOException e) {
			e.printStackTrace();	
			Log.d(TAG, "IoException while installRPD(): " + e.getMessage(), e);
		}
	}	
	public boolean isConfigured() {
		return mConfigured;
	}
		
	/**
	 * Binds the native side before storing the context, then enables all three features: 1 + 2 + 4
	 * gives a mask of 7.
	 */
	public NavRegionsFilter(Context appContext, NavContext ctx){
		NavRegionsFilter.this.init(this, ctx);		
		mAppContext = appContext;
		// Hard code Search, Download Updates and Quick Draw
		featuresMask = RegionFilterFeature.RF_Search + RegionFilterFeature.RF_DownloadUpdates + RegionFilterFeature.RF_QuickInfoAndDraw;		
	}

	private userType mUserType;
	
	/**
	 * Maps BASIC_USER to native mode 0 and PREMIUM_USER to 1; a null argument is stored but leaves
	 * the native mode untouched.
	 */
	public void setUserType(userType inUser) {
		mUserType = inUser;
		if (inUser == userType.BASIC_USER) this.setUserMode(0);
		if (inUser == userType.PREMIUM_USER) this.setUserMode(1);
	}
	
	public userType getUserType() {
		return mUserType;
	}
	
	/**
	 * This initializer runs before the constructor body, which then overwrites the value with 7,
	 * so every constructed instance starts with all three feature bits set.
	 */
	private int featuresMask = 0;
	// return true if feature should be filtered out
	boolean isFeatureFiltered(int inMask){
		// True only when every bit of inMask is also set in featuresMask. With mask 7, inMask 0x5
		// gives 7 & 5 = 5 and returns true, while 0x8 gives 0 and returns false. An inMask of 0
		// always returns true.
		return ((featuresMask & inMask) == inMask);
	}
	
    /**
     * Adds each code to the same subset in array order and discards the per-code boolean results;
     * a null array throws NullPointerException.
     */
    public void addRegions(String regionCodes[], int subset) {
     	for ( int k =0; k  <regionCodes.length; k ++) {
       		Log.i(TAG, "Add region " + regionCodes[k] +" to subset " + subset ); 
       		this.addRegion(regionCodes[k], subset);
       	}
    }
    
    /**
     * Public logging wrapper around the private native addRegion; returns the native result
     * unchanged.
     */
    public boolean AddRegion(String inRegionCode, int subset) {
   		Log.i(TAG, "Add region " + inRegionCode + " to subset " + subset ); 
   		return this.addRegion(inRegionCode,subset);
    }
    
	private native int Configure(String inSGDataBundle,String inVersion,String inLanguage, 
			String inRequestXML, String inRootPathForFileChecking, int inServerType, String inHostPathForFileChecking, int inCheckIndex, String inType);
	
	private native int Configure(String inSGDataBundle,String inVersion,String inLanguage, 
			String inRequestXML, String inRootPathForFileChecking, int inServerType, String inHostPathForFileChecking, String inRPDPath, String inType);
	
	/**
	 * Shorter form that passes ApplicationCommonPaths.tilesPath as both the RPD path and the final
	 * type argument.
	 */
	public int configureWithRequestParameters(String inSGDataBundle, String inSGDataVersion, String inLanguage,
			String inRequestXML, String inRootPathForFileChecking, int inServerType, String inHostPathForFileChecking){		
		return configureWithRequestParameters(inSGDataBundle, inSGDataVersion, inLanguage, inRequestXML, 
				inRootPathForFileChecking, inServerType, inHostPathForFileChecking, ApplicationCommonPaths.tilesPath, ApplicationCommonPaths.tilesPath);		
	}
	
    public int configureWithRequestParameters(String inSGDataBundle, String inSGDataVersion, String inLanguage,
			String inRequestXML, String inRootPathForFileChecking, int inServerType, String inHostPathForFileChecking, String inRPDPath, String inType) {
   	  
   	  // Stored before the native call so that regionsModuleIsEmbedded builds its paths from this
   	  // root from now on.
   	  mEmbeddedRegionsPath = inRootPathForFileChecking; 
   	  int retCode = this.Configure(inSGDataBundle, inSGDataVersion, inLanguage, inRequestXML, inRootPathForFileChecking, inServerType, inHostPathForFileChecking, inRPDPath, inType);
   	  // Only a zero return marks the filter configured; a later nonzero return does not reset an
   	  // earlier true.
   	  if ( retCode == 0 )
   			  mConfigured = true;
   	  return retCode;	
    }	
	
 	/**
 	 * Because the checks are chained with else, the first one that matches adds its code and the
 	 * rest are skipped. The vector therefore holds at most one code, and it is empty when no check
 	 * matches.
 	 */
 	public Vector<String> getRegionCodesForOldBundle() {
		Vector<String> regionCodes = new Vector<String>();
		
		String packageName = "it.brinotor.singleAppSkiEuropeHD";
		if ( packageName.contains("it.brinotor.singleAppEurope"))
			regionCodes.add("EU_001");
		else    			
			if ( packageName.contains("it.brinotor.singleAppUsa"))
				regionCodes.add("USHMP_001");
			else
				if ( packageName.contains("it.brinotor.singleAppUsaCanada"))
					regionCodes.add("USCHMP_001");
				else
					if ( packageName.contains("it.brinotor.singleAppCaribSAmerica"))
						regionCodes.add("CSAMERICA_001");
					else
						if ( packageName.contains("it.brinotor.singleAppOceania"))
							regionCodes.add("OCEANIA_001");
						else
							if ( packageName.contains("it.brinotor.singleAppDenamarkGreenland"))
								regionCodes.add("KMS_001");
							else
								if ( packageName.contains("it.brinotor.singleAppAustralasiaAfrica"))
									regionCodes.add("AFRICA_ASIA_001");
								else
									if ( packageName.contains("it.brinotor.singleAppUKHolland"))
										regionCodes.add("UKHO_001");								
		return regionCodes;
	} 
	       
	       
	
	 public void addRegionCodesForOldBundle() {
		 Vector<String> regionCodes = getRegionCodesForOldBundle();
	  	  
		 // An empty vector adds nothing. Otherwise the first code goes into the basic set, and the
		 // log reports isSet for that code, which shows whether the native add took effect.
		 if ( !regionCodes.isEmpty()) {
		 	 this.AddRegion(regionCodes.firstElement(), RegionFilterSet.kRegionBasic);
		 	 Log.i(TAG, "Enabled product  for old bundle, regions "+  regionCodes.firstElement() + " is included " +
					 this.isSet(RegionFilterSet.kRegionBasic, regionCodes.firstElement()));
		 }
	   }

	/**
	 * Only logs the request id; inStatus is not recorded.
	 */
	void regionsModuleDidReceiveStatusUpdateWithReqID(int reqID, int inStatus) {
		Log.i(TAG, "regionsModuleDidReceiveStatusUpdateWithReqID " + reqID );
	}


	/**
	 * Only logs the request id; inErrorMask is not recorded.
	 */
	void regionsModuleDidReceiveErrorUpdateWithReqID(int reqID,	int inErrorMask) {
		Log.i(TAG, "regionsModuleDidReceiveErrorUpdateWithReqID " + reqID );
	}


    String mEmbeddedRegionsPath;
    /**
     * Joins the stored root and repartitionData by plain concatenation with no separator, so the
     * root "/data/tiles/" and "R1" give "/data/tiles/R1". Before configuration the root is null,
     * and the result starts with "null". Fills the date-time holder with the build timestamp and
     * always returns true.
     */
    boolean regionsModuleIsEmbedded(String repartitionData,  StringRef outPath, StringRef outDateTime) {
        	outPath.string=mEmbeddedRegionsPath+repartitionData;
        	Log.i(TAG, "regionsModuleIsEmbedded outPath.string" + outPath.string );
      		outDateTime.string = Utils.getBuildTimestamp(mAppContext);
		    return true;
	}
	
	
	/**
	 * Binds this Java object to its native counterpart; the constructor calls it before any other
	 * field is assigned.
	 */
	private native void init(NavRegionsFilter filter, NavContext ctx);
	
	// return a vector with all RegionCodes belonging to an active filter Set 
	public native Vector<String> getRegionListForPoint(MercatorPoint onPoint, int onSet );
	// return  the region list for rect
	public native Vector<String> getRegionListForRect(MercatorRect theRect, int onSet);
	// return  true if region is enabled on filter set
	public native boolean checkRectWithSet(MercatorRect theRect, int onSet);
	
	/**
	 * Private, so Java callers add regions through addRegions or AddRegion, which log each
	 * addition.
	 */
	private native  boolean 	addRegion(String inRegionCode, int inFilterSetEntry);
	public native  boolean 	removeRegion(String inRegionCode, int inFilterSetEntry );
	public native boolean 	downloadRegions();
	public native boolean 	doesRegionContainPoint(String inRegionCode, MercatorPoint inPoint);
	public native boolean 	isSet(int inFilterSetEntry, String inRegion); // return true if the regionCode is enabled on filterSet
	public native MercatorPoint	 getCenterForRegion(String inRegionCode); //  Get Region Center point
	// set app token
	public native boolean setAppToken(String token);	
	private native void setUserMode(int inUser);
	
	@Override
	protected void free() {		
	}

}
