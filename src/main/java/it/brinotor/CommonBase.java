package it.brinotor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.androidplot.xy.SimpleXYSeries;
import com.flurry.android.FlurryAgent;
import it.brinotor.account.AccountRequests;
import it.brinotor.account.UploadUgcData;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.backup.BackedupCountersManager;
import it.brinotor.broadcast.DataReceiver;
import it.brinotor.broadcast.DialogReceiver;
import it.brinotor.common.ConnectionBroadcastReceiver;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.localbanner.GetBanner;
import it.brinotor.location.LocationButtonManager;
import it.brinotor.managers.UpdateManager;
import it.brinotor.map.ChartSelectorHandler;
import it.brinotor.map.MapInfos;
import it.brinotor.map.NMainView;
import it.brinotor.map.NMapView;
import it.brinotor.map.NOverlayView;
import it.brinotor.map.SightOverlay;
import it.brinotor.map.SkiRouteManager;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.resources.R;
import it.brinotor.route.RouteManager;
import it.brinotor.settings.SettingsData;
import it.brinotor.track.SkiTrack;
import it.brinotor.track.TrackInfoData;
import it.brinotor.track.TrackService;
import it.brinotor.track.XYPlotHCS;
import it.brinotor.weather.WindBarController;
import it.brinotor.weather.WindViewController;
import it.brinotor.widgets.RouteButton;
import it.brinotor.widgets.TitleBarHandler;
import it.brinotor.widgets.TrackButton;
import it.brinotor.widgets.handset.ActionSheet;

import java.io.File;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Timer;
import galberio.navnetwork.NavBasemapsDownloader;
import galberio.navnetwork.NavTileManager;
import galberio.navtrack.TrackInfoUtility;

public class CommonBase implements View.OnClickListener,
								   SkiRouteManager.RouteStatesListener,
								   ServiceConnection,
								   XYPlotHCS.SampleChangedListener,
								   NavBasemapsDownloader.OnDownloadBasemapListener,
								   GetTokenInterface,
								   RouteManager.OnRouteModeChangedListener {
	
	/**
	 * Single reusable runnable that centres the map on the latest track point. Call setPoint
	 * before posting it. run() does nothing until touchedAtLeast is true. The map centre gets a
	 * new Point copied from the stored one, while the track pin is handed the stored instance
	 * itself.
	 */
	private class CenterTrackRunnable implements Runnable
	{
		private Point point;
		
		public void setPoint(Point point)
		{
			this.point = point;
		}
		@Override
		public void run() {
			if(touchedAtLeast)
			{
				mNMainView.setCenter(new Point(point.x, point.y), false, false, true);
				overlayView.getTrackPinView().setPoint(point);
			}
		}
	}

	public static final int DEFAULT_REQUEST_CODE = -1;
	public static final int REQUEST_CODE_QUICKINFO = 1;
	public static final int REQUEST_CODE_SEARCH = 2;
	public static final int START_ADVANCED_MAP_OPTIONS = 11000;
	public static final int PRODUCT_LIST_ACTIVITY = 1010;
	public static final int PRODUCT_DETAILS_ACTIVITY = 1020;
	public static final int SEE_ALL_LIST_ACTIVITY = 1000;
	public static final int MAP_OPTIONS_ACTIVITY = 1020;
	public static final int ADVANCED_ROUTE_DETAILS = 2000;
	public static final String MULTIDIALOG_TAG = "MultiDialog";
	public static final String ATTENTION_SHOW_KEY = "shouldShowAttention";
	public static final String PROMPT_SHOW_KEY = "didShowProductRenewPrompt";
	public static final String PROMPT_UPDATE_KEY = "shouldUpdateProductRenewPrompt";
	public static final String INITIAL_START_KEY = "initialStart";
	public static final int NAV_MODULE_PURCHASED = 11040;
	public static final int REQUEST_FIRST_NPLUS_MAP_UPDATE = 11020;
	public static final int REQUEST_BASEMAP_DOWNLOAD = 11010;
	public static final int NAV_PLUS_MAP_UPDATE = 11030;
	
	public static final int SETROUTE = 5;
	public static final int MOVETOLATLON = 6;
	public static final int SETTRACK = 7;
	public static final int SETTINGS_RESULT = 9;

	public static final int PICTURE_RESULT = 8;
	public static final int WINDOVERLAY = 10;
	public static final int SEARCHFORROUTE = 11;
	public static final int MOVETO = 3;
	public static final int NAVTO = 4;
	public static final int ROUTETO = 21;
	public static final int UDS = 20;
	public static final int MYINFO = 30;
	public static final int SKITRACK = 60;

	public static final int PURCHASE_NAVIGATION_MODULE_REQUEST = 40;
	public static final int INSTALLTILEMODE = 15;
	public static final int UNINSTALLTILEMODE = 16;
	public static final int REQUEST_CODE_MENU = 50;

	protected static final int MODE_NONE = 0;
	protected static final int MODE_SIGHT = 1;
	protected static final int MODE_TIDE = 2;
	protected static final int MODE_PLAYPACK = 3;
	public static final int OVERLAY_NONE = -1;
	public static final int OVERLAY_GOOGLE = 1;
	public static final int OVERLAY_BING = 5;
	public static final int OVERLAY_TERRAIN = 6;
	
	public static final String OVERLAY_ACTIVITY_NONE = "MainActivity";
	public static final String OVERLAY_ACTIVITY_GOOGLE_MAPS = "GoogleMapsMainActivity";

	public static final int MAXWIDTH = 840;
	public static final int MAXHEIGHT = 840;
	public static final String navLogoFB = "http://logo.example:8080/icons/AppLogo.png";
	public static final String TRACK_CONVERTION_IN_PROGRESS = "TrackConversionInProgress";

	public enum Mode { NORMAL_MODE, INSTALL_MODE, UNINSTALL_MODE };

	private static final String TAG = CommonBase.class.getSimpleName();

	public static final String MAP_OVERLAY_NAME = "MAP_OVERLAY";
	public static final String DOWNLOAD_ACTIVE = "SETTINGS_DOWNLOAD_ACTIVE";

	public static final String PIN_ACTION = "it.brinotor.myinfo.PIN_ACTION";
	
    public static final String SIGHT_ACTION = "it.brinotor.myinfo.SIGTH_ACTION";
	
	/**
	 * Static, so the value is shared by every CommonBase instance.
	 */
	private static boolean gpsAlertShown = false;

	public static final String WIND_ACTION = "it.brinotor.myinfo.WIND_ACTION";
	public static final String MYINFO_RESTART_ACTION = "it.brinotor.myinfo.MYINFO_RESTART_ACTION";
	public static final String PLAYBACK_ACTION = "it.brinotor.track.PLAYBACK_ACTION";

	private static volatile TileManagerWifiLockListener wifiLockListener = null;
	
	public static boolean restrictingAutoMapZooming = false;
	
	private static Bitmap iconBitmap = null;
	/**
	 * Delay in milliseconds before a pending update is shown. A new "update_show" broadcast
	 * restarts it.
	 */
	private static final long DELAYTIME = 1000;

	private static boolean isPreview = false;
	private static final int NO_TRACK_RECOVERY = -1;
	
	private static Uri  picture = null;
	protected static MapInfos extents = null;
	

	protected SharedPreferences mPreferences;

	protected NMainView mNMainView;
	protected Activity mActivity;
	private UpdateManager updateManager;

	private Mode mode; 

	private AccountRequests mAccountRequests;

	private UploadUgcData uploadUgcDataCallback;
	private UgcNetManagerListener mUgcListner;
	private Handler mHandler;
	private Runnable updateSample;
	public SettingsData settingsData;

	private ConnectionBroadcastReceiver mConnBroadcastReceiver;
	private ConnectionNotifier connectionNotifier;

	private WindViewController winds;

	LocalBroadcastManager mBroadcastManager;
	EditText searchBox;
	private LocationButtonManager locationButtonManager;
	private NavTileManager tilesService;
	private Intent mUdsManager;
	private PopupWindow attentionWindow;
	private CheckBox attentionButton;
	private Runnable bannerRunnable;
	private Handler delayedHandler;
	private Runnable delayedShowAction;
	private String mLatestRegionPurchased = "";

	boolean enableForecast = false;
	private boolean sightEnabled = false;
	private boolean tideAndCurrentEnabled = false;
	
	private boolean isExiting = false;
	private boolean windEnabled = false;

	private boolean mDontReloadExtents = false;
	
	private boolean doNotSaveMapInfo;
	private boolean isFirstStart;
	private String locationName = null;
	
	private boolean MYINFO_SIGHT = false; // variable used to know if MyInfo has asked to activate the sight/tide functionality;

	Intent downloadService = null;
	
	private boolean mIsBasemapDownloading = false;
	private int mProgress = 0;
	private int mDownloadedBytes = 0;
	private int mTotBytes = 0;
	NavNetworkLoggerSendThread mTideAndCurrentThread = null;
	TrackInfoUtility trackInfoUtility = null;

	private Handler recoveryHandler = null;
	boolean repeted = false;
	int errorIndex = -1;
	int doubleChecked = 0;
	
	private final BroadcastReceiver attentionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (action != null) {
					if (action.equals("handle_attention")) {
						// With the show key present, the attention is only flagged to be shown
						// later. Without it, the attention check runs now.
						if (intent.hasExtra(CommonBase.ATTENTION_SHOW_KEY)) {
							shouldShowAttention = true;
						} else {
							checkAttention();
						}
					}
				}
			}
		}
	};
	
	/*
	 * I receiver per ricevere dal service l'informazione che c'é un file di
	 * track da convertire e caricare
	 */
	private final BroadcastReceiver saveTrackReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String trackFileName = intent.getStringExtra("active_track_filepath");
			String trackUuid = intent.getStringExtra("active_track_uuid");

			// Broadcasts other than "save_track", or ones missing a file path or uuid, are
			// ignored. The extras are read before the action is checked, so getAction must not be
			// null-sensitive here.
			if (action == null || !action.equals("save_track"))
				return;

			if (trackFileName == null || trackFileName.isEmpty() || trackUuid == null || trackUuid.isEmpty())
				return;

			String zippedTrackFile = Utils.getZippedTrackFile(trackFileName, trackUuid);
			if (zippedTrackFile != null)
				if (!mTrackService.addTrackToUpload(zippedTrackFile)) {
					File file = new File(zippedTrackFile);
					if (file.exists())
						file.delete();
				}
		}
	};

	/*
	 * Receiver per ricevere gli update
	 */
	final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Debounce for "update_show". Every broadcast cancels any pending show and schedules a
			// new one, so a burst of broadcasts ends in a single handleUpdate call DELAYTIME (1000
			// ms) after the last one. Nothing is scheduled until chartSelectorHandler, mNMainView
			// and extents are all non-null.
			if(action != null && action.equals("update_show") && chartSelectorHandler != null && mNMainView != null && extents != null) {
				
				// A cancelled show also clears shouldShowAttention and stops the attention button
				// animation, so the rescheduled show starts from a reset state.
				if(delayedHandler != null && delayedShowAction !=null) {
					// it was already been set, it's time to abort
					delayedHandler.removeCallbacks(delayedShowAction);
					delayedHandler = null;
					delayedShowAction = null;
					shouldShowAttention = false;
					if(attentionButton != null && attentionButton.getVisibility() == View.VISIBLE)
						attentionButton.clearAnimation();
				}
				
				delayedHandler = new Handler();
				delayedShowAction = new Runnable() {
                    
                    @Override
                    public void run() {
                    	handleUpdate();
                    }
                };
                delayedHandler.postDelayed(delayedShowAction, DELAYTIME);
              
			}
			// Checked separately from "update_show". The trial counter is backed up with the same
			// timestamp for both time arguments, and only then is a new route opened for editing
			// with the ENM_TRIAL_STARTED flag.
			if (action!= null && action.equals("start_enm_trial")) {
				BackedupCountersManager.getInstance().backupTrialCounter(2, System.currentTimeMillis(), System.currentTimeMillis(), true, 0, InAppProductsManager.getNavModuleStoreID());
                createAndEditNewRoute(EnumSet.of(RouteManager.RouteStateFlag.ENM_TRIAL_STARTED));
			}
		}
	};

	
	private final BroadcastReceiver giftReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
	    	if (intent != null) {
	    		String action = intent.getAction();
	    		if (action != null) {
	    			if (action.equals("gift_ok")) {
	    				// Must run before chartSelectorHandler is used, since the handler may not
	    				// exist yet. The update check uses the centre of the current extents.
	    				initChartSelectorHandlerIfNeeded();
	    				chartSelectorHandler.initiateManualCheckForUpdates(mNMainView, new Point(extents.getCenterX(), extents.getCenterY()));
	    			}else if (action.equals("gift_exit"))
	    			{}
	    		}
	    	}
        }
    };
    
    /*
	 * Receiver per ricevere le update dal service tracce se sono in corso
	 * ancora
	 */
	private final BroadcastReceiver trackPlaybackReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// if is running update values; the check tells whether the playback view exists
			if (mActivity.getWindow().getDecorView().findViewById(R.id.runAndLiftInfo) != null) {
				updateMapAndTopBarForCurrentPlaybackSample(intent);
			}
		}
	};

	/*
	 * Switches between the track console and the ski route console
	 */
	private final BroadcastReceiver removeSkiRouteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// true asks for the track console, but the switch happens only while the route console
			// is shown. false shows the route console only when it is hidden and both route points
			// exist. The pins are placed before the console becomes visible.
			boolean showTrackConsole = intent.getExtras().getBoolean("update_Ski_Route_Console");
			if (showTrackConsole) {
				if (isRouteConsoleShownInSki) {
					showTrackConsoleSki();
				}
			} else if (!isRouteConsoleShownInSki
					&& SkiRouteManager.getInstance().getFirstPoint() != null
					&& SkiRouteManager.getInstance().getSecondPoint() != null) {
				overlayView.setRoutePin1(SkiRouteManager.getInstance().getFirstPoint());
				overlayView.setRoutePin2(SkiRouteManager.getInstance().getSecondPoint());
				showRouteConsoleSki();
			}
		}
	};
	private boolean startup = false;
	private boolean alreadServingStartup = false;
	private TitleBarHandler handler;
	private boolean shouldShowAttention = false;
	private Timer timer;

	private boolean trackIsRecoding; // this is for the track console

	private boolean isInitialStartup = false;
	
	/**
	 * Receives the data broadcasts.
	 */
	private DataReceiver mDataReceiver;

	/**
	 * Receives the dialog broadcasts.
	 */
	private DialogReceiver mDialogReceiver;

	protected NOverlayView overlayView;
	protected NMapView mapview = null;
	private SightOverlay mSightOverlay;
	
	private View mTapOverlay;
	
	private WindBarController mBarController;
	
	private int mSavedLastX;
	private int mSavedLastY;

	private SkiRouteManager mRouter;

	private View trackConsoleRootView;
	private TrackService mTrackService;
	private Intent mIntentTrackService;
	private RouteButton routeButton;
	private TrackButton trackButton;
	private CheckBox distanceButton;

	private Dialog mDistanceDialog;
	private Dialog mTimeDialog;
	private Dialog mSpeedDialog;
	private Dialog mVerticalDialog;
	private Dialog mRunsDialog;
	private ActionSheet mTrackDialog;
	private ImageButton skiGraphButton;

	private Dialog mElevationDialog;
	private SkiTrack skiTrack;
	private boolean disableMapRefresh;

	private SimpleXYSeries altitudeSeries;
	private SimpleXYSeries speedSeries;


	private int mapSide;

	private int maxSide;

	private int offset;
	private LinearLayout myInfoL;

	/**
	 * what 0 resets the multitouch offset. If a blinker exists, it replays a neutral gesture (no
	 * translation, scale 1.0, identity matrix) anchored at the overlay centre. what 1 centres the
	 * map on the Point passed in obj. Other codes are ignored.
	 */
	@SuppressLint("HandlerLeak")
	protected Handler drawingThreadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				mNMainView.resetMultiTouchOffset();
				if (overlayView.blinker != null) {
					overlayView.multiTouchEvent(0.0, 0.0, 1.0, overlayView.getWidth() / 2,
							overlayView.getHeight() / 2, new Matrix());
				}
				break;
			case 1:
				Point p = (Point) msg.obj;
				mNMainView.setCenter(p, false);
				break;
			default:
				break;
			}
		}
	};

	private boolean playbackMode = false;

	private EditText trackNameET;
	
	private int trackID;

	/**
	 * Any editor action saves the typed name and logs the edit. Returning true consumes the
	 * action.
	 */
	private TextView.OnEditorActionListener al = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) { 
			saveTrackName(trackNameET.getText().toString(), trackNameET, null);
			
			FlurryAgent.logEvent("66. Playback - Track name edited");
			return true;
		}
	};

	Rect tmpRect = new Rect();

	private TextView routeDistance;
	private Intent routeResultIntent;

	private LinearLayout routeEditAdditionalControls;
	private boolean touchedAtLeast = false;
	/**
	 * One shared instance. Posting it again before it runs still uses whichever point was set
	 * last.
	 */
	private CenterTrackRunnable centerfortrack = new CenterTrackRunnable();

	Runnable flurryRunnable = new Runnable() {
		@Override
		public void run() {
			FlurryAgent.logEvent("148. Route - route not available");
		}
	};

	private long currentTime = 0L;
	private boolean isDownloadBasemapErrorPresent = false;

	private ChartSelectorHandler chartSelectorHandler;

	private GetBanner mBanner;
	
	private Timer mUgcRefreshTimer;

	private TrackItem mActiveTrackItem;
	
	/**
	 * Only activities that implement MainActivityInterface are accepted; anything else throws
	 * IllegalArgumentException. new Handler() binds to the calling thread's Looper, so construct
	 * this on a thread that has one. mHandler must exist before the UGC listener and the upload
	 * callback, which both receive it.
	 */
	public CommonBase(Activity activity) {
		if(!(activity instanceof MainActivityInterface))
			throw new IllegalArgumentException("Doesn't implement MainActivityInterface");
		
		
		mActivity = activity;
		mHandler = new Handler();
		mUgcListner = new UgcNetManagerListener(mHandler);
		this.setUploadUgcDataCallback(new UploadUgcData(getMainActivity(),mHandler));
		mode = Mode.NORMAL_MODE;
		
		mDataReceiver = new DataReceiver(this);
		mDialogReceiver = new DialogReceiver(mActivity);
	}

	
	public static boolean isGpsAlertShown() {
		return gpsAlertShown;
	}

	
	/**
	 * consoleDisplayedAltitude selects the value shown: 0 last point elevation, 1 vertical
	 * descent, 2 vertical ascent, 3 minimum elevation, 4 maximum elevation. Any other value passes
	 * null data to setSKIAltitude.
	 */
	private void updateConsoleAltitude(HashMap<String, TrackInfoData> info,
			SettingsData settingsData2) {
		TrackInfoData data = null;
		switch (settingsData2.consoleDisplayedAltitude) {
		case 0:
			data = Utils.getTrackInfoValue(info, "key_LastPointElevation");
			break;

		case 1:
			data = Utils.getTrackInfoValue(info, "key_DescentsVertical");
			break;

		case 2:
			data = Utils.getTrackInfoValue(info, "key_AscentsVertical");
			break;

		case 3:
			data = Utils.getTrackInfoValue(info, "key_MinElevation");
			break;

		case 4:
			data = Utils.getTrackInfoValue(info, "key_MaxElevation");
			break;

		default:
			break;
		}
		Utils.setSKIAltitude(trackConsoleRootView, data,
				settingsData2.distanceUnits);
	}

	/**
	 * Runs always show the number of descents, whatever the settings.
	 */
	private void updateConsoleRuns(HashMap<String, TrackInfoData> info) {
		TrackInfoData data;
		data = Utils.getTrackInfoValue(info, "key_NumberOfDescents");
		Utils.setSKIRuns(trackConsoleRootView, data);
	}

	/**
	 * consoleDisplayedSpeed selects the value shown: 0 maximum descent speed, 1 maximum speed of
	 * the last descent, 2 average descent speed, 3 last point speed. Other values pass null data.
	 */
	private void updateConsoleSpeed(HashMap<String, TrackInfoData> info,
			SettingsData settingsData2) {
		TrackInfoData data = null;
		switch (settingsData2.consoleDisplayedSpeed) {
		case 0:
			data = Utils.getTrackInfoValue(info, "key_DescentsMaxSpeed");
			break;

		case 1:
			data = Utils.getTrackInfoValue(info, "key_LastDescentMaxSpeed");
			break;

		case 2:
			data = Utils.getTrackInfoValue(info, "key_DescentsSpeedAvg");
			break;

		case 3:
			data = Utils.getTrackInfoValue(info, "key_LastPointSpeed");
			break;

		default:
			break;
		}
		Utils.setSKIMaxSpeed(trackConsoleRootView, data,
				settingsData2.distanceUnits);
	}

	/**
	 * consoleDisplayedTime selects 0 for descent motion time or 1 for total duration. Other values
	 * pass null data.
	 */
	private void updateConsoleTime(HashMap<String, TrackInfoData> info,
			SettingsData settingsData2) {
		TrackInfoData data = null;
		switch (settingsData2.consoleDisplayedTime) {
		case 0:
			data = Utils.getTrackInfoValue(info, "key_DescentsMotionDuration");
			break;

		case 1:
			data = Utils.getTrackInfoValue(info, getTotalDurationKey());
			break;

		default:
			break;
		}
		Utils.setSKITime(trackConsoleRootView, data);
	}

	/**
	 * While a track is recording, the real-time duration is shown. Otherwise the stored total
	 * duration is shown.
	 */
	private String getTotalDurationKey() {
		return trackIsRecoding ? "key_RealTimeDuration" : "key_TotalDuration";
	}

	/**
	 * 0 selects descent distance and 1 ascent distance. Every other value falls back to total
	 * distance, so data is always assigned.
	 */
	private void updateConsoleDistance(HashMap<String, TrackInfoData> info,
			SettingsData settingsData2) {
		TrackInfoData data ;
		switch (settingsData2.consoleDisplayedDistance) {
		case 0:
			data = Utils.getTrackInfoValue(info, "key_DescentsDistance");
			break;
			
		case 1:
			data = Utils.getTrackInfoValue(info, "key_AscentsDistance");
			break;

		default:
			data = Utils.getTrackInfoValue(info, "key_Total_Distance");
			break;
		}
			Utils.setSKIDistance(trackConsoleRootView, data,
					settingsData2.distanceUnits);
	}

	
	
	/* SKI ROUTE CONSOLE */
	private boolean isRouteConsoleShownInSki = false;
	/**
	 * Hides the track console. Route state 1 shows the tap-or-search prompt in place of the route
	 * panel; every other state shows the route panel.
	 */
	public void showRouteConsoleSki() {

		isRouteConsoleShownInSki = true;
		trackConsoleRootView.setVisibility(View.GONE);

		if (SkiRouteManager.getInstance().getCurrentState() == 1)
		{				
			mActivity.findViewById(R.id.route_taporsearch_layout).setVisibility(View.VISIBLE);
			mActivity.findViewById(R.id.skiroute_ll).setVisibility(View.GONE);
		}
		else
		{
			mActivity.findViewById(R.id.route_taporsearch_layout).setVisibility(View.GONE);
			mActivity.findViewById(R.id.skiroute_ll).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Inverse of showRouteConsoleSki. Both route layouts are hidden whatever the route state.
	 */
	public void showTrackConsoleSki() {
		isRouteConsoleShownInSki = false;
		trackConsoleRootView.setVisibility(View.VISIBLE);
		mActivity.findViewById(R.id.route_taporsearch_layout).setVisibility(View.GONE);
		mActivity.findViewById(R.id.skiroute_ll).setVisibility(View.GONE);
	}
	
}
