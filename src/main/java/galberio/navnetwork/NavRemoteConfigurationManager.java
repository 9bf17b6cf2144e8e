/*
 * Keeps one process-wide manager that requests remote configuration key/value pairs through native
 * code and hands them to a listener. initialize builds the instance once, collecting the app
 * version, language, token, OS release and server address. getConfigurationParametersIfReady
 * returns the cached map; when the map is missing or empty, it asks the native side to fetch it
 * and returns null. handleRemoteConfiguration turns the returned flat list into the shared map and
 * tells the listener whether it succeeded or failed.
 */
package galberio.navnetwork;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import it.brinotor.ApplicationCommonCostants;
import it.brinotor.BrinotorApplication;
import it.brinotor.applicationtoken.GetToken;
import it.brinotor.target.TargetCostants;

import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import galberio.NativeObject;

public class NavRemoteConfigurationManager extends NativeObject {
	
	private static final String TAG = NavRemoteConfigurationManager.class.getSimpleName();
	
	public static NavRemoteConfigurationManager mIstance = null;
	private static volatile HashMap<String,String> mConfigurationHashMap = null;
	
	 public interface OnConfigurationManagerListener {
	        void onConfigurationParametersReady(HashMap<String,String> configurationParameters);
	        void onConfigurationParametersNotSet(int inStatus, int inErrCode);
	    }
	
	private Context mActivity = null;
	private Context mAppContext = null;
	private String mAppVersion = "";
	private String mOsVersion = "";
	private String mAppName = "";
	private String mLanguage = "";
	private String mInServerAddress = "";
	private	String mAppToken = "";
	private int COMPLETED = 2;	
	private OnConfigurationManagerListener mConfigurationListener;
	
	private NavRemoteConfigurationManager(Context activity, OnConfigurationManagerListener configurationListener){		
		mConfigurationListener = configurationListener;
		mActivity = activity;	
		mAppContext = BrinotorApplication.getAppContext();		
		
		// Keeps the first space-separated token, so "3.2 (45)" gives "3.2". A string made only of
		// spaces splits into an empty array, which is why the length check is there; in that case
		// the version stays empty.
		String[] appVersionArray = ApplicationCommonCostants.getAppVersion(mAppContext.getApplicationContext()).split(" ");
    	mAppVersion = "";
    	if(appVersionArray.length > 0){
    		mAppVersion = appVersionArray[0];
    	}
		
		Locale mLoc = Locale.getDefault();
		// Upper-cased language code; anything other than IT, FR, ES or DE falls back to EN, so
		// "pt" becomes "EN".
		mLanguage = mLoc.getLanguage().toUpperCase(mLoc);
		if(!mLanguage.equals("IT") && !mLanguage.equals("FR") && !mLanguage.equals("ES") && !mLanguage.equals("DE")){
			mLanguage = "EN";
		}
		
		mAppName = "NavSkiEUFreeAndroid";
		mAppToken = GetToken.GETTOKENINSTANCE.getToken();
		mOsVersion = Build.VERSION.RELEASE; 
     	mInServerAddress = TargetCostants.BASE_URL + "/";
		
		// The constructor publishes itself as the shared instance, which is why initialize
		// discards the result of its new expression.
		mIstance = this;

	}
	
	public static NavRemoteConfigurationManager getIstance(){
		
		return mIstance;
	}
	
	/**
	 * Once an instance exists, later calls are ignored, so a listener passed in a second call is
	 * never registered.
	 */
	public static void initialize(Context activity, OnConfigurationManagerListener configurationListener){
		
		if(mIstance == null){
			new NavRemoteConfigurationManager(activity, configurationListener);
		}
	}
	
	public HashMap<String, String> getConfigurationParametersIfReady(){
		
		Log.i(TAG, "getConfigurationParametersIfReady");
		
		// A null or empty map triggers another native init request on every call; the parameters
		// arrive later through handleRemoteConfiguration.
		if(mConfigurationHashMap != null && mConfigurationHashMap.size() != 0){
			return mConfigurationHashMap;
		} else {
			init(mInServerAddress, mAppName, mAppToken, mAppVersion, mLanguage, mOsVersion);
			
			return null;
		}		
	}
	
	public synchronized void handleRemoteConfiguration(int inReqID, int inStatus, int inErrCode, Vector<String> inParameters){
		
		if (inStatus == COMPLETED){
			int vectorSize = inParameters.size();
			// Parameters come flattened as key, value, key, value. An odd count keeps the previous
			// map, and the listener still receives that previous map, which may be null. Example:
			// ["a","1","b","2"] becomes {a=1, b=2}; a repeated key keeps its last value.
			int result = vectorSize % 2;
			if (result == 0) {
				HashMap<String,String> newConfigurationHashMap = new HashMap<String,String>();
				for (int i = 0; i < vectorSize; i+=2) {				    	
					newConfigurationHashMap.put(inParameters.get(i), inParameters.get(i+1));
				}
				// The map is filled completely before it is assigned to the volatile field, so
				// readers never see a partly built map.
				mConfigurationHashMap = newConfigurationHashMap;
			}
			if(mConfigurationListener!=null)
	        	mConfigurationListener.onConfigurationParametersReady(mConfigurationHashMap);
		} else {
			if(mConfigurationListener!=null)
	        	mConfigurationListener.onConfigurationParametersNotSet(inStatus, inErrCode);
		}
	}
	
	private native int init(String inServerAddress,String inAppName,String inAppToken,String inAppVersion,String inLanguage,String inOsVersion);
	
	@Override
	protected native void free();
}
