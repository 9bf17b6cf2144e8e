package it.brinotor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import com.hcs.utils.ioperations.StreamUtils;
import it.brinotor.account.AccountRequests;
import it.brinotor.account.UploadUgcData;
import it.brinotor.applicationtoken.GetToken;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.broadcast.DialogReceiver;
import it.brinotor.common.ConnectionBroadcastReceiver;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.Route;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.localbanner.GetBanner;
import it.brinotor.map.GoogleMapsMainView;
import it.brinotor.map.NMainView;
import it.brinotor.map.NMapView;
import it.brinotor.map.SkiRouteManager;
import it.brinotor.resources.R;
import it.brinotor.route.RouteManager;
import it.brinotor.settings.FacebookManager;
import it.brinotor.settings.SettingsData;
import it.brinotor.ski.downloadservice.DownloadService;
import it.brinotor.track.TrackInfoData;
import it.brinotor.track.TrackService;
import it.brinotor.track.XYPlotHCS;
import it.brinotor.uds.UdsManager;
import it.brinotor.utils.StorageUtils;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import galberio.navnetwork.NavBasemapsDownloader;
import galberio.navtrack.Track;
import galberio.navtrack.TrackInfoUtility;

/**
 * Drives the main ski map screen for the activity in mActivity. The activity calls it through
 * onCreate and the listener interfaces it implements.
 */
public class CommonBase implements View.OnClickListener, SkiRouteManager.RouteStatesListener, ServiceConnection, XYPlotHCS.SampleChangedListener, NavBasemapsDownloader.OnDownloadBasemapListener, GetTokenInterface, RouteManager.OnRouteModeChangedListener
{
	private static final String TAG 				= CommonBase.class.getSimpleName();
	/**
	 * Shared by all instances. It is created once per process in onCreate and keeps the context of
	 * the first activity that created it.
	 */
	private static volatile TileManagerWifiLockListener wifiLockListener = null;

	private boolean startup 				= false;
	private boolean shouldShowAttention 	= false;
	private boolean isInitialStartup		= false;

	public SettingsData settingsData;
	
	private boolean trackIsRecoding;
	
	
	protected NMapView mapview = null;
	private boolean mDontReloadExtents = false;
	private boolean disableMapRefresh;
	/**
	 * Static, so the flag survives activity recreation for the life of the process.
	 */
	private static boolean gpsAlertShown = false;
	
	Intent downloadService = null;
	NavNetworkLoggerSendThread mTideAndCurrentThread = null;
	TrackInfoUtility trackInfoUtility = null; 
	
	protected Activity mActivity;
	private Handler mHandler;
	private UgcNetManagerListener mUgcListner;
	private DialogReceiver mDialogReceiver;
	
	protected NMainView mNMainView;
	
	private TrackItem mActiveTrackItem;
	
	private Dialog mDistanceDialog;
	private Dialog mTimeDialog;
	private Dialog mElevationDialog;
	private Dialog mRunsDialog;
	private Dialog mSpeedDialog;
	private Dialog mVerticalDialog;
	private View trackConsoleRootView;
	
	private View mTapOverlay;
	protected SharedPreferences mPreferences;
	
	private GetBanner mBanner;

	private UploadUgcData uploadUgcDataCallback;
	
	private Intent mUdsManager;
    private ImageButton skiGraphButton;

	private ConnectionNotifier connectionNotifier;
	private AccountRequests mAccountRequests;
	LocalBroadcastManager mBroadcastManager;
	private ConnectionBroadcastReceiver mConnBroadcastReceiver;
	/**
	 * These stay 0 unless the saved state carried a last position.
	 */
	private int mSavedLastX;
	private int mSavedLastY;

	//region Console refresh
    private void updateConsoleVertical(HashMap<String,TrackInfoData> trackInfoData, SettingsData settings) {
        TrackInfoData data = Utils.getTrackInfoValue(trackInfoData, "key_DescentsVertical");//get the descents vertical
        Utils.setSKIVerticalValues(trackConsoleRootView, data, settings.distanceUnits);
    }
	//endregion

    //region Track dialogs refresh
    private void updateDialogSpeed(HashMap<String, TrackInfoData> trackInfoData, SettingsData settings) {
        TrackInfoData speedAvgRunData = Utils.getTrackInfoValue(trackInfoData, "key_DescentsSpeedAvg");//get the descents avg speed
        TrackInfoData speedMaxRunData = Utils.getTrackInfoValue(trackInfoData, "key_LastDescentMaxSpeed");//get the last descent max speed
        TrackInfoData speedMaxTotalData = Utils.getTrackInfoValue(trackInfoData, "key_DescentsMaxSpeed");//get the descents max speed
        TrackInfoData puntualSpeedData = Utils.getTrackInfoValue(trackInfoData, "key_LastPointSpeed");//get the last point puntual speed

        Utils.updateSkiTrackSpeedDialog(mSpeedDialog, speedMaxTotalData, settings.distanceUnits, speedAvgRunData, speedMaxRunData, puntualSpeedData, true);
    }

    private void updateDialogElevation(HashMap<String,TrackInfoData> trackInfoData, SettingsData settings) {

        TrackInfoData maxElevationTotal = Utils.getTrackInfoValue(trackInfoData, "key_MaxElevation");//get the max elevation of the track
        TrackInfoData minElevationTotal = Utils.getTrackInfoValue(trackInfoData, "key_MinElevation");//get the min elevation of the track
        TrackInfoData lastPointElevation = Utils.getTrackInfoValue(trackInfoData, "key_LastPointElevation");//get the last point elevation
        TrackInfoData totalAscentsVertical = Utils.getTrackInfoValue(trackInfoData, "key_AscentsVertical");//get the total ascents vertical of the track
        TrackInfoData totalDescentsVertical = Utils.getTrackInfoValue(trackInfoData, "key_DescentsVertical");//get the total descents vertical of the track

        Utils.updateSkiTrackElevationDialog(mElevationDialog, totalAscentsVertical, totalDescentsVertical, lastPointElevation, maxElevationTotal, minElevationTotal, settings.distanceUnits, true);
    }

    private void updateDialogRuns(HashMap<String, TrackInfoData> trackInfoData) {
        TrackInfoData numberOfDescent = Utils.getTrackInfoValue(trackInfoData, "key_NumberOfDescents");//get the number of descents
        TrackInfoData numberOfAscents = Utils.getTrackInfoValue(trackInfoData, "key_NumberOfAscents");//get the number of ascents

        Utils.updateSkiTrackRunsDialog(mRunsDialog, numberOfDescent, numberOfAscents);
    }

    private void updateDialogTime( HashMap<String,TrackInfoData> trackInfoData) {
        TrackInfoData totalDuration=Utils.getTrackInfoValue(trackInfoData,getTotalDurationKey());
        TrackInfoData descentTimeData=Utils.getTrackInfoValue(trackInfoData, "key_DescentsMotionDuration");//get the descents motion time
        TrackInfoData stopAndBreakData=Utils.getTrackInfoValue(trackInfoData,"key_StopAndBreakDuration");
        Utils.updateSkiTrackTimeDialog(mTimeDialog, descentTimeData,stopAndBreakData,totalDuration,true);
    }

    private void updateDialogVertical(HashMap<String,TrackInfoData> trackInfoData, SettingsData settings) {
        TrackInfoData verticalSKIData = Utils.getTrackInfoValue(trackInfoData, "key_DescentsVertical");
        TrackInfoData verticalLiftData = Utils.getTrackInfoValue(trackInfoData, "key_AscentsVertical");
        TrackInfoData trackTotalSteps = Utils.getTrackInfoValue(trackInfoData, "key_DescentsAscentsVertical");
        Utils.updateSkiTrackVerticalDialog(mVerticalDialog, verticalSKIData, settings.distanceUnits, verticalLiftData, trackTotalSteps);
    }

    private void updateDialogDistance(HashMap<String,TrackInfoData> trackInfoData, SettingsData settings) {
        boolean updateExisting = true;
        TrackInfoData liftDistanceSKIData = Utils.getTrackInfoValue(trackInfoData, "key_AscentsDistance");
        TrackInfoData totalDistanceData = Utils.getTrackInfoValue(trackInfoData, "key_Total_Distance");
        TrackInfoData skiDistance = Utils.getTrackInfoValue(trackInfoData, "key_DescentsDistance");
        Utils.updateSkiTrackDistanceDialog(mDistanceDialog, skiDistance, settings.distanceUnits, liftDistanceSKIData, totalDistanceData, updateExisting);
    }

    /**
     * Refreshes the main console, then every track dialog, from one track-info query. Finally it
     * applies live speed and altitude from the intent.
     */
    public void updateGeneralInfos(Intent intent) {
        SettingsData settings = SettingsData.getInstance(mActivity);
        HashMap<String,TrackInfoData> trackInfoData = null;
        // With no active track the map stays null, and every console and dialog update below
        // receives null.
        if(getActiveTrack() != null){
            trackInfoData=trackInfoUtility.getTrackInfo(TrackInfoUtility.TrackInfoType.TRACK_INFO_CONSOLES_SKI,new Track[]{getActiveTrack().getTrack()});
        }
        // update value on main console UI
        updateConsoleRuns(trackInfoData);
        updateConsoleSpeed(trackInfoData, settings);
        updateConsoleAltitude(trackInfoData, settings);
        updateConsoleTime(trackInfoData, settings);
        updateConsoleDistance(trackInfoData, settings);
        updateConsoleVertical(trackInfoData, settings);

        // update value on dialogs
        updateDialogSpeed(trackInfoData,settings);
        updateDialogElevation(trackInfoData,settings);
        updateDialogRuns(trackInfoData);
        updateDialogTime( trackInfoData);
        updateDialogVertical(trackInfoData,settings);
        updateDialogDistance(trackInfoData, settings);

        //update altitude and speed (using intent values)
        updateCurrentSpeedAndElevation(intent, settings);
    }

    private void updateCurrentSpeedAndElevation(Intent intent, SettingsData settings) {
        if (intent != null) {
            int altitude = intent.getIntExtra("altitude", 0);
            // An altitude of exactly 0 cannot be told apart from a missing extra. Either way the
            // whole update is skipped, speed included.
            if (altitude != 0) {
                double punctualSpeed = intent.getDoubleExtra("puntual_speed", 0);
                // set speed
                if (settings.consoleDisplayedSpeed == 3)//if settings is Punctual Speed
                    Utils.setSKICurrentSpeed(trackConsoleRootView, punctualSpeed, settings.distanceUnits);

                // set altitude
                if (settings.consoleDisplayedAltitude == 0)
                    Utils.setSKIAltitude(trackConsoleRootView, altitude, settings.distanceUnits);

                //update open dialog
                boolean openDialog = true;
                Utils.updateSkiCurrentSpeedDialog(mSpeedDialog, punctualSpeed, settings.distanceUnits, openDialog);
                Utils.updateSkiAltitudeDialog(mElevationDialog, altitude, settings.distanceUnits, openDialog);
            }
        }
    }
	//endregion

	public NMainView getMainView(){return this.mNMainView;}
	public AccountRequests getAccountRequest(){return this.mAccountRequests;}

	/**
	 * @return the mTapOverlay
	 */
	public View getTapOverlay() {
		return mTapOverlay;
	}
	
	public NMapView getMapView() {return mapview;}
	public Activity getMainActivity() { return mActivity; }
	public Route getActiveRoute(){
		return RouteManager.getRoute();
	};
	
	public TrackItem getActiveTrack(){
		return mActiveTrackItem;
	}

	public void setActiveTrack(TrackItem t){
		this.mActiveTrackItem = t;
	}

	/**
	 * Passing true always builds a new main view, even if one exists; false builds one only when
	 * none exists yet. A null Boolean would throw on unboxing.
	 */
	private void initMainView(Boolean initMainViewFlag){
 	   if(initMainViewFlag || mNMainView == null){
			FrameLayout mainframe = (FrameLayout)mActivity.findViewById(R.id.mainviewFrame);
			// The activity must implement MainActivityInterface. Its main view class needs a
			// public (Context, AttributeSet) constructor, or the reflective call fails and the
			// fallbacks below take over.
			Class<? extends NMainView> mainViewCls = (Class<? extends NMainView>) ((MainActivityInterface)mActivity).getMainViewCls();

			try{
				Constructor<? extends NMainView> mainViewCstr = mainViewCls.getConstructor(Context.class, AttributeSet.class);
				mNMainView = (NMainView)mainViewCstr.newInstance(mActivity,null);
			}catch (Exception e){
				e.printStackTrace();
				try{
					mNMainView = new GoogleMapsMainView(mActivity,null);
				}catch (IllegalArgumentException |  IllegalStateException fallbackException){
					mNMainView = new NMainView(mActivity,null);
				}
			}finally {
				if(mNMainView == null)
					mNMainView = new NMainView(mActivity,null);

				mainframe.addView(mNMainView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}

			// The overlay is added after the main view, so the FrameLayout draws it on top and it
			// receives touches first.
			mTapOverlay = new View(mActivity,null);

			mainframe.addView((View)mTapOverlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		}
	}

	/**
	 * Called when the activity is first created.
	 */
	public void onCreate(Bundle savedInstanceState) {
		
		Log.w(TAG,"onCreate(): " + toString());
		disableMapRefresh = true;

		Context appContext = mActivity.getApplicationContext();
		// If the application has not initialised the navigation manager yet, it is initialised
		// here before anything uses it.
		if(!BrinotorApplication.getAppConfig().getNavManager().isInitialized()){
			Log.e(TAG, "onCreate - application not yet initialized");
			BrinotorApplication.getAppConfig().getNavManager().InitNav();
		}
		boolean isTablet = mActivity.getResources().getBoolean(R.bool.isTablet);
		// Phones are locked to portrait, and tablets keep free rotation.
		if (!isTablet){
			// Set to Portrait Mode
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// On a fresh start, or when the key is absent, extents are reloaded.
		if (savedInstanceState != null) {
			mDontReloadExtents = savedInstanceState.getBoolean("dontReloadExtents", false);
		} else {
			mDontReloadExtents = false;
		}
		mActivity.setResult(1);	
         
		// Mode 0 is Context.MODE_PRIVATE.
		mPreferences = mActivity.getSharedPreferences("BRINOTOR_SETTINGS_NavSkiEUFree", 0);
		if (ApplicationCommonCostants.getDeviceId()==null){
			ApplicationCommonCostants.setDeviceId(appContext);
		}

		startup = true;
		// This defaults to false when the key was never written.
		isInitialStartup = mPreferences.getBoolean("initialStart", false);
		shouldShowAttention = isInitialStartup;
		
		GetToken.GETTOKENINSTANCE.refreshToken();
		
		// last_pos_y is read only when last_pos_x is present, because the pair is saved together.
		// Otherwise both stay 0.
		if( savedInstanceState != null && savedInstanceState.containsKey("last_pos_x")) {
			mSavedLastX = savedInstanceState.getInt("last_pos_x");
			mSavedLastY = savedInstanceState.getInt("last_pos_y");
		}

		// Prepare the kmz_icons on the SDCARD for KML
		if (StorageUtils.isExternalStorageMounted()) {
			try {
				InputStream fIn = mActivity.getBaseContext().getResources().openRawResource(R.raw.kmz_brinotor_logo);
				File brinotorLogo = new File(ApplicationCommonPaths.iconPath, "kmz_brinotor_logo.png");
				StreamUtils.copy(fIn, brinotorLogo);
				StreamUtils.close(fIn);
				
				fIn = mActivity.getBaseContext().getResources().openRawResource(R.raw.kmz_end_icon);
				File endIcon = new File(ApplicationCommonPaths.iconPath, "kmz_end_icon.png");
				StreamUtils.copy(fIn, endIcon);
				StreamUtils.close(fIn);

				fIn = mActivity.getBaseContext().getResources().openRawResource(R.raw.kmz_photowp_icon);
				File photoMarkerIcon = new File(ApplicationCommonPaths.iconPath, "kmz_photowp_icon.png");
				StreamUtils.copy(fIn, photoMarkerIcon);
				StreamUtils.close(fIn);

				fIn = mActivity.getBaseContext().getResources().openRawResource(R.raw.kmz_start_icon);
				File startIcon = new File(ApplicationCommonPaths.iconPath, "kmz_start_icon.png");
				StreamUtils.copy(fIn, startIcon);
				StreamUtils.close(fIn);

				fIn = mActivity.getBaseContext().getResources().openRawResource(R.raw.kmz_wp_icon);
				File markerIcon = new File(ApplicationCommonPaths.iconPath, "kmz_wp_icon.png");
				StreamUtils.copy(fIn, markerIcon);
				StreamUtils.close(fIn);
			} catch (Exception e) {
				Log.e(TAG, "error copying raw resources");
				e.printStackTrace();
			}
		} else {
			// Without external storage the user is told, and OK finishes the activity. onCreate
			// keeps running meanwhile.
			AlertDialog noStorageDialog = new AlertDialog.Builder(mActivity).create();
			noStorageDialog.setTitle(mActivity.getString(R.string.alert_sd_not_found));
			noStorageDialog.setMessage(mActivity.getString(R.string.alert_mount_sd));
			noStorageDialog.setButton(mActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					mActivity.finish();
				}
			});
			noStorageDialog.show();			
		}
		
		// Skipped only if the activity is already finishing at this point.
		if(!mActivity.isFinishing()) FacebookManager.get(mActivity).checkLogin();// check facebook session validity
		
		settingsData = SettingsData.getInstance(mActivity);
				
		// wind overlay flag from the launching intent
		Bundle data = mActivity.getIntent().getExtras();
		// The wind overlay flag is false when the launching intent has no extras. It is saved
		// straight away so the setting persists.
		if (data != null){
			settingsData.windForecast = data.getBoolean("WIND_OVERLAY");
		}else{
			settingsData.windForecast = false;			
		}
		settingsData.doSave();

		// getAction() returns null when the launching intent has no action, and the equals call
		// then throws; the catch turns that into "no custom title". The window feature must be
		// requested before setContentView below, or Android rejects it.
		try{
			String mAction = mActivity.getIntent().getAction();
			if (mAction.equals("it.brinotor.track.PLAYBACK_ACTION"))
				mActivity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);			
		}catch (Exception e){
			// the intent action may be null
		}
		
		mActivity.setContentView(((MainActivityInterface)mActivity).getLayoutID());
		
		// The dialogs are created here, and updateGeneralInfos later fills them, so it relies on
		// onCreate having run first.
		mSpeedDialog = Utils.createSkiTrackSpeedDialog(mActivity);
		mRunsDialog = Utils.createSkiTrackRunsDialog(mActivity);
        mElevationDialog = Utils.createSkiTrackElevationDialog(mActivity);
        mTimeDialog = Utils.createSkiTrackTimeDialog(mActivity);
        mVerticalDialog = Utils.createSkiTrackVerticalDialog(mActivity);
        mDistanceDialog = Utils.createSkiTrackDistanceDialog(mActivity);
		
		Utils.setViewOnClickListener(mActivity,R.id.runs_layout, this);
		Utils.setViewOnClickListener(mActivity,R.id.max_speed_layout, this);
		Utils.setViewOnClickListener(mActivity,R.id.elevation_layout, this);
		Utils.setViewOnClickListener(mActivity,R.id.ski_time_layout, this);
		Utils.setViewOnClickListener(mActivity,R.id.ski_vertical_layout, this);
		Utils.setViewOnClickListener(mActivity,R.id.ski_distance_layout, this);
		Utils.setViewOnClickListener(mActivity, R.id.skigraphbutton, this);
		skiGraphButton = (ImageButton)mActivity.findViewById(R.id.skigraphbutton);
		// The graph button is forced visible only for the two main activity types while a track is
		// recording.
		if((mActivity instanceof MainActivity || mActivity instanceof GoogleMapsMainActivity)&& trackIsRecoding){
			if(skiGraphButton!=null && skiGraphButton.getVisibility() != View.VISIBLE)
				skiGraphButton.setVisibility(View.VISIBLE);
		}
		// This needs R.id.mainviewFrame, which exists only after setContentView above.
		initMainView(true);
		// mUgcListner must already be assigned before onCreate runs. The same holds for mHandler,
		// mDialogReceiver and uploadUgcDataCallback, which are dereferenced below.
		mUgcListner.setMainView(mNMainView);
	    
		// GPS enabled
		NLocationManager.init(appContext, mNMainView);
		
		try
		{
			// The disabled-GPS alert is shown at most once per process, because gpsAlertShown is
			// static. Exceptions are swallowed so GPS problems never abort onCreate.
			if (!NLocationManager.getInstance().enableGPS() && !gpsAlertShown) {
				Utils.showGpsDisabledAlert(mActivity);
				gpsAlertShown = true;
			}
		}catch (Exception e)
		{
			e.printStackTrace();
		}

		mActivity.startService(new Intent(mActivity, TrackService.class));

		createOrLoadSavedData().stateReaded();

		mAccountRequests = new AccountRequests(mActivity, TAG);
		mAccountRequests.setResultListener(new AccountRequests.LoginResultListenerInterface() {
			
			@Override
			public void getLoginResult(int loginResult) {
				// Only a 403 result reacts, and the wrong-password dialog is posted through
				// mHandler. All other codes are ignored.
				if(loginResult == 403){
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						mAccountRequests.showWrongPasswordDialog();
						
						
					}
				});}
				
			}
		});
		// The upload callback shares this same AccountRequests instance.
		uploadUgcDataCallback.setAccountRequest(mAccountRequests);
		mBanner = new GetBanner(mActivity);
		loadMap();
		Log.w(TAG,"Create activity " + mActivity.toString());
		
		mConnBroadcastReceiver = new ConnectionBroadcastReceiver();
		android.content.IntentFilter filter = new android.content.IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
		// This is registered on the application context, so it outlives the activity until it is
		// explicitly unregistered.
		appContext.registerReceiver(mConnBroadcastReceiver, filter);
		mUdsManager = new Intent(appContext, UdsManager.class);
		
		connectionNotifier = new ConnectionNotifier(this);
		ApplicationCommonCostants.isConnectionAlive = BrinotorApplication.getConnectionManager().isActiveNetworkConnected();
		if (wifiLockListener == null){
			wifiLockListener = new TileManagerWifiLockListener(mActivity);
		}
		
		IntentFilter attentionButtonFilter = new IntentFilter();
		attentionButtonFilter.addAction("handle_attention");

		downloadService = new Intent(mActivity, DownloadService.class);
		downloadService.setAction("DOWNLOADCHARTSACTION");
			// Local broadcasts stay inside this process.
			mBroadcastManager = LocalBroadcastManager.getInstance(mActivity.getApplicationContext());
			mBroadcastManager.registerReceiver(attentionReceiver,attentionButtonFilter);
			
			if (isInitialStartup){
			}

			IntentFilter filterDialog = new IntentFilter("show_product_details");
			filterDialog.addAction("show_products");
			mBroadcastManager.registerReceiver(mDialogReceiver, filterDialog);

			IntentFilter filterGift = new IntentFilter();
			filterGift.addAction("gift_ok");
			filterGift.addAction("gift_exit");
			mBroadcastManager.registerReceiver(giftReceiver, filterGift);

		// Started at most once per CommonBase instance.
		if (mTideAndCurrentThread == null){
			mTideAndCurrentThread = new NavNetworkLoggerSendThread();
			mTideAndCurrentThread.start();
		}

		NavBasemapsDownloader tmpBasemaDownloader = BrinotorApplication.getNavBasemapsDownloader();
		// The downloader may be absent, and then no basemap callbacks arrive.
		if (tmpBasemaDownloader!=null ){
			tmpBasemaDownloader.addListener(this);
		}
		
		// Route mode changes are listened to only on the main map. Elsewhere any route mode
		// listeners are unregistered.
		if (!isInMainMap()){
			unregisterRouteModeListeners();
		}else{
			RouteManager.addRouteModeListener( this);
		}
		IntentFilter trackPlaybackFilter = new IntentFilter();
		trackPlaybackFilter.addAction("track_playback");
		mBroadcastManager.registerReceiver(trackPlaybackReceiver, trackPlaybackFilter);
		
		IntentFilter saveTrackFilter = new IntentFilter();
		saveTrackFilter.addAction("save_track");
		mBroadcastManager.registerReceiver(saveTrackReceiver, saveTrackFilter);

		IntentFilter removeSkiRouteFilter = new IntentFilter();
		removeSkiRouteFilter.addAction("remove_ski_route");
		mBroadcastManager.registerReceiver(removeSkiRouteReceiver, removeSkiRouteFilter);
	}
	
}
