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
import it.brinotor.quickInfo.TrackDetailsActivity;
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
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.XYStepMode;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.hcs.utils.ioperations.StreamUtils;
import galberio.NavGeoPoint;
import galberio.navnetwork.NavRegionsFilter;
import galberio.navtrack.Point3D;
import galberio.navtrack.Track;
import galberio.navtrack.TrackGraph;
import galberio.navtrack.TrackPoint;
import galberio.navtrack.TrackSegment;
import it.brinotor.account.AccountConstants;
import it.brinotor.account.SaveLoginInformation;
import it.brinotor.applicationtoken.GetToken;
import it.brinotor.backup.BackedupCounter;
import it.brinotor.common.CommonShareData;
import it.brinotor.common.GeoItems;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.NavItem;
import it.brinotor.common.NavLatLon;
import it.brinotor.common.Route;
import it.brinotor.digitalSearch.SearchActivityGroup;
import it.brinotor.digitalSearch.route.AdvancedRouteSearch;
import it.brinotor.digitalSearch.route.RouteSearch;
import it.brinotor.flurry.FlurryService;
import it.brinotor.flurry.FlurryStrings;
import it.brinotor.geoViews.BlinkingView;
import it.brinotor.geoViews.WayPointViewModuleNavigation;
import it.brinotor.infos.InfoActivity;
import it.brinotor.map.AutoZoomInfo;
import it.brinotor.map.GoogleMapsMainView;
import it.brinotor.map.MapType;
import it.brinotor.map.NMainView.MODE;
import it.brinotor.map.SavedData;
import it.brinotor.mapoptions.GoogleMapsMapOptionsActivity;
import it.brinotor.mapoptions.MapOptionsActivity;
import it.brinotor.mapoptions.MapOptionsWorker;
import it.brinotor.menu.MenuCommand;
import it.brinotor.myinfo.MyInfoDescriptor;
import it.brinotor.myinfo.MyInfoSearch;
import it.brinotor.myinfo.MyInfosManager;
import it.brinotor.myinfo.SkiMyInfoManager;
import it.brinotor.nativelib.NavManager;
import it.brinotor.navinapp.InAppBillingProduct;
import it.brinotor.newsstand.NewsStandActivity;
import it.brinotor.newsstand.library.LibraryActivity;
import it.brinotor.newsstand.store.NearbyArticlesMapActivity;
import it.brinotor.photoManagement.GeoPhoto;
import it.brinotor.quickInfo.AdvancedRouteDetails;
import it.brinotor.quickInfo.RouteDetailsActivity;
import it.brinotor.quickInfo.ugc.UgcNetManager;
import it.brinotor.settings.FacebookManager;
import it.brinotor.settings.MenuActivity;
import it.brinotor.settings.SettingsActivity;
import it.brinotor.ski.downloadservice.DownloadService;
import it.brinotor.target.TargetCostants;
import it.brinotor.track.SkiTrackActivity;
import it.brinotor.track.TrackGraphSource;
import it.brinotor.tutorial.TutorialActivity;
import it.brinotor.uds.UdsManager;
import it.brinotor.ui.dialogs.GiftUpdateDialog;
import it.brinotor.ui.dialogs.MultiDialog;
import it.brinotor.ui.dialogs.ProductDialog;
import it.brinotor.ui.dialogs.TrialNotificationDialog;
import it.brinotor.utils.MercatorPoint;
import it.brinotor.utils.StorageUtils;
import it.brinotor.weather.WindControllerInterface;
import it.brinotor.widgets.ActionWidgetFactory;
import it.brinotor.widgets.SegmentController;
import it.brinotor.widgets.SegmentedControllerButtonBlue;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimerTask;
import java.util.Vector;
import org.json.JSONArray;
import org.json.JSONObject;
import android.net.wifi.WifiManager;
import galberio.navnetwork.NavNetworkCodes;
import galberio.navnetwork.NavTileManagerListener;
import it.brinotor.quickInfo.ugc.OnRefreshUgcListener;

/**
 * Class containing common code for MainActivity and GoogleMapsMainActivity
 * 
 */
public class CommonBase implements View.OnClickListener,
								   SkiRouteManager.RouteStatesListener,
								   ServiceConnection,
								   XYPlotHCS.SampleChangedListener,
								   NavBasemapsDownloader.OnDownloadBasemapListener,
								   GetTokenInterface,
								   RouteManager.OnRouteModeChangedListener {
	
	/**
	 * Runnable reused for every playback sample that needs the map recentred. The sample handler
	 * removes the pending instance, calls setPoint and posts it again, so only the newest point is
	 * applied when the handler runs.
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
			// Nothing moves until the user has touched one of the playback plots, so broadcasts
			// alone never pull the map away from where the user left it.
			if(touchedAtLeast)
			{
				mNMainView.setCenter(new Point(point.x, point.y), false, false, true);
				overlayView.getTrackPinView().setPoint(point);
			}
		}
	}

	/**
	 * Request codes passed to startActivityForResult. onActivityResult also matches several codes
	 * as literals (1, 2, 3, 5, 8, 9, 11, 20, 30), so renaming or renumbering a constant here does
	 * not change those branches.
	 */
	public static final int DEFAULT_REQUEST_CODE = -1;
	public static final int REQUEST_CODE_QUICKINFO = 1;
	public static final int REQUEST_CODE_SEARCH = 2;
	/**
	 * Compared with the result code, not the request code, at the end of onActivityResult; any
	 * child returning it opens MapOptionsActivity with FLAG_ACTIVITY_CLEAR_TOP.
	 */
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
	/**
	 * These four are result codes: the first three are tested after the request-code switch in
	 * onActivityResult, and NAV_PLUS_MAP_UPDATE is handled by handleMenuRequest.
	 */
	public static final int NAV_MODULE_PURCHASED = 11040;
	public static final int REQUEST_FIRST_NPLUS_MAP_UPDATE = 11020;
	public static final int REQUEST_BASEMAP_DOWNLOAD = 11010;
	public static final int NAV_PLUS_MAP_UPDATE = 11030;
	
	/**
	 * Result codes a child activity returns; the handler switches compare against equal literals,
	 * e.g. 3 moves to a point, 4 places distance pins, 5 sets a route, 6 moves to a
	 * latitude/longitude and 7 sets a track.
	 */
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
	/**
	 * Result codes from the menu or settings that only store a pending Mode; initTileManager
	 * applies it on the next resume and then resets it.
	 */
	public static final int INSTALLTILEMODE = 15;
	public static final int UNINSTALLTILEMODE = 16;
	/**
	 * Request code of MenuActivity; its results are handled by handleMenuRequest.
	 */
	public static final int REQUEST_CODE_MENU = 50;

	protected static final int MODE_NONE = 0;
	protected static final int MODE_SIGHT = 1;
	protected static final int MODE_TIDE = 2;
	protected static final int MODE_PLAYPACK = 3;
	public static final int OVERLAY_NONE = -1;
	public static final int OVERLAY_GOOGLE = 1;
	public static final int OVERLAY_BING = 5;
	public static final int OVERLAY_TERRAIN = 6;
	
	/**
	 * Equal to the strings onPause writes under the "MAP_OVERLAY" preference to record which map
	 * activity was in use.
	 */
	public static final String OVERLAY_ACTIVITY_NONE = "MainActivity";
	public static final String OVERLAY_ACTIVITY_GOOGLE_MAPS = "GoogleMapsMainActivity";

	public static final int MAXWIDTH = 840;
	public static final int MAXHEIGHT = 840;
	public static final String navLogoFB = "http://logo.example:8080/icons/AppLogo.png";
	public static final String TRACK_CONVERTION_IN_PROGRESS = "TrackConversionInProgress";

	/**
	 * Pending tile-manager mode. It stays set only until initTileManager runs, which always ends
	 * by putting it back to NORMAL_MODE, so a chosen mode is applied once.
	 */
	public enum Mode { NORMAL_MODE, INSTALL_MODE, UNINSTALL_MODE };

	private static final String TAG = CommonBase.class.getSimpleName();

	public static final String MAP_OVERLAY_NAME = "MAP_OVERLAY";
	public static final String DOWNLOAD_ACTIVE = "SETTINGS_DOWNLOAD_ACTIVE";

	public static final String PIN_ACTION = "it.brinotor.myinfo.PIN_ACTION";
	
    public static final String SIGHT_ACTION = "it.brinotor.myinfo.SIGTH_ACTION";
	
	/**
	 * Static, so the disabled-GPS alert in onCreate appears at most once per process even when the
	 * activity is recreated.
	 */
	private static boolean gpsAlertShown = false;

	public static final String WIND_ACTION = "it.brinotor.myinfo.WIND_ACTION";
	public static final String MYINFO_RESTART_ACTION = "it.brinotor.myinfo.MYINFO_RESTART_ACTION";
	public static final String PLAYBACK_ACTION = "it.brinotor.track.PLAYBACK_ACTION";

	/**
	 * Created once per process in onCreate and added to the tile manager on each initTileManager
	 * call; volatile because it is written and read as a static from different instances.
	 */
	private static volatile TileManagerWifiLockListener wifiLockListener = null;
	
	/**
	 * Set by onRouteCalculated: true when the route's computed zoom was capped, false otherwise.
	 */
	public static boolean restrictingAutoMapZooming = false;
	
	/**
	 * Icon for the next moveTo balloon, shared statically. setIconBitmap recycles the previous
	 * bitmap, and moveTo drops a reference that has already been recycled before using it.
	 */
	private static Bitmap iconBitmap = null;
	/**
	 * Delay in milliseconds before an update_show broadcast runs handleUpdate; repeated broadcasts
	 * within it restart the wait.
	 */
	private static final long DELAYTIME = 1000;

	private static boolean isPreview = false;
	/**
	 * Same value as the -1 that getRecoveredTrackID returns when no track recovery is pending; the
	 * recovery code compares with the literal.
	 */
	private static final int NO_TRACK_RECOVERY = -1;
	
	/**
	 * Uri that Utils.camera returns for the photo being taken; onActivityResult for request 8
	 * consumes it and sets it back to null. Being static, it outlives this object if the activity
	 * is recreated while the camera is open.
	 */
	private static Uri  picture = null;
	/**
	 * Current map bounds shared by every instance: west, north, east, south plus mapSize, maxSide
	 * and metersPerPixel. Filled by createOrLoadSavedData and loadMap, then read by timers,
	 * receivers and onPause.
	 */
	protected static MapInfos extents = null;
	

	/**
	 * Preferences file "BRINOTOR_SETTINGS_NavSkiEUFree", opened in onCreate; flags such as first
	 * start, gift shown, trial prompts and UGC_ON live there.
	 */
	protected SharedPreferences mPreferences;

	protected NMainView mNMainView;
	protected Activity mActivity;
	private UpdateManager updateManager;

    /** Set Install or Uninstall mode */
	private Mode mode; 

	private AccountRequests mAccountRequests;

	private UploadUgcData uploadUgcDataCallback;
	private UgcNetManagerListener mUgcListner;
	/**
	 * Created in the constructor, so it posts to the looper of the thread that built this object;
	 * dialogs and UI updates posted through it rely on that being the UI thread.
	 */
	private Handler mHandler;
	private Runnable updateSample;
	public SettingsData settingsData;

	private ConnectionBroadcastReceiver mConnBroadcastReceiver;
	private ConnectionNotifier connectionNotifier;

	private WindViewController winds;

	/**
	 * Assigned in onCreate. onPause, registerDataReceiver and onServiceDisconnected use it without
	 * a null check, so onCreate must have run first.
	 */
	LocalBroadcastManager mBroadcastManager;
	EditText searchBox;
	/* Managers */
	private LocationButtonManager locationButtonManager;
	private NavTileManager tilesService;
	private Intent mUdsManager;
	private PopupWindow attentionWindow;
	private CheckBox attentionButton;
	private Runnable bannerRunnable;
	/**
	 * Shared by updateReceiver and checkAttention; whichever assigned it last owns the pending
	 * runnable, and onPause cancels only that one.
	 */
	private Handler delayedHandler;
	private Runnable delayedShowAction;
	// This is the region most recently added from purchase. When the download
	// finishes, this
	// should be placed on the center of the map
	private String mLatestRegionPurchased = "";

	boolean enableForecast = false;
	/**
	 * Mode flags for the sight, tide/current pin and wind screens. onKeyDown shows the exit
	 * confirmation only when these and playbackMode are all false, and clears them all when
	 * leaving such a screen.
	 */
	private boolean sightEnabled = false;
	private boolean tideAndCurrentEnabled = false;
	
	/**
	 * Set when the user confirms leaving the app from the back-key dialog; onDestroy then also
	 * aborts tile requests and stops the UDS, download and analytics services.
	 */
	private boolean isExiting = false;
	private boolean windEnabled = false;

	/**
	 * Restored from the saved instance state, set when a result moves the map, written back in
	 * onSaveInstanceState and cleared in onPause.
	 */
	private boolean mDontReloadExtents = false;
	
	/**
	 * Reset to false on every onResume; onPause writes the map state to SavedData only while it is
	 * false.
	 */
	private boolean doNotSaveMapInfo;
	/**
	 * Read from "first_Start" in onResume, which then writes false, so the first-start branch runs
	 * once per installation.
	 */
	private boolean isFirstStart;
	/**
	 * Title of the last moveTo result while the sight screen is shown; it also becomes the search
	 * box hint there.
	 */
	private String locationName = null;
	
	private boolean MYINFO_SIGHT = false; // variable used to know if MyInfo has asked to activate the sight/tide functionality;

	/**
	 * Intent for DownloadService with action "DOWNLOADCHARTSACTION", built in onCreate and started
	 * by startDownloadService.
	 */
	Intent downloadService = null;
	
	/**
	 * Set and cleared by the basemap status and error callbacks; onResume uses it to show the
	 * progress bar again, and the settings click reports a running download.
	 */
	private boolean mIsBasemapDownloading = false; // true while a basemap is downloading
	/**
	 * Last progress values from the basemap download callback: percentage, bytes done and total
	 * bytes, passed together to the main view.
	 */
	private int mProgress = 0;
	private int mDownloadedBytes = 0;
	private int mTotBytes = 0;
	/**
	 * Logger thread started in onCreate when none exists and ended through kill() in onDestroy.
	 */
	NavNetworkLoggerSendThread mTideAndCurrentThread = null;
	/**
	 * Created in onResume. updateGeneralInfos dereferences it whenever a track is active, so with
	 * an active track that call must not happen before the first onResume.
	 */
	TrackInfoUtility trackInfoUtility = null;

	/**
	 * Handler that finishes a pending track recovery on the UI thread once the worker thread has
	 * loaded the track into the cache.
	 */
	private Handler recoveryHandler = null;
	boolean repeted = false;
	int errorIndex = -1;
	int doubleChecked = 0;
	
	/**
	 * Handles "handle_attention": with the ATTENTION_SHOW_KEY extra it only sets the flag so the
	 * next checkAttention bounces the button and opens the popup; without it, checkAttention runs
	 * at once.
	 */
	private final BroadcastReceiver attentionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (action != null) {
					if (action.equals("handle_attention")) {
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
		// Queues a zipped copy of the finished track for upload when the track service broadcasts
		// "save_track".
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String trackFileName = intent.getStringExtra("active_track_filepath");
			String trackUuid = intent.getStringExtra("active_track_uuid");

			// The action must be "save_track" and both the file path and the uuid extras must be
			// present and non-empty; otherwise the broadcast is ignored.
			if (action == null || !action.equals("save_track"))
				return;

			if (trackFileName == null || trackFileName.isEmpty() || trackUuid == null || trackUuid.isEmpty())
				return;

			// Utils.getZippedTrackFile returns the path of the zipped copy built from the path and
			// uuid, or null, in which case nothing is queued.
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
			// Runs only when the chart selector handler, main view and shared extents exist,
			// because handleUpdate reads all three after the delay.
			if(action != null && action.equals("update_show") && chartSelectorHandler != null && mNMainView != null && extents != null) {
				
				// Debounce: a second "update_show" within DELAYTIME cancels the pending check and
				// stops the attention bounce, then reschedules. Broadcasts at 0 ms and 600 ms
				// therefore lead to a single handleUpdate at about 1600 ms.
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
                // The handler is created here, so the delayed check runs on this receiver's
                // thread, which is the main thread for LocalBroadcastManager deliveries.
                delayedHandler.postDelayed(delayedShowAction, DELAYTIME);
              
			}
			// "start_enm_trial" records the trial counter for feature 2 with start and last-use
			// times set to now, enabled, count 0, for the navigation module product, and then
			// opens a new route in edit mode.
			if (action!= null && action.equals("start_enm_trial")) {
				BackedupCountersManager.getInstance().backupTrialCounter(2, System.currentTimeMillis(), System.currentTimeMillis(), true, 0, InAppProductsManager.getNavModuleStoreID());
                // The ENM_TRIAL_STARTED flag is passed on to disableNavigationMode;
                // onRouteDisableNavigationMode skips decreaseTrial when its flags contain it, so
                // starting the trial does not use it up.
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
	    			// "gift_ok" starts a manual update check at the centre of the shared extents;
	    			// "gift_exit" is received but needs no action.
	    			if (action.equals("gift_ok")) {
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
			// true asks to show the track console, which happens only if the route console is
			// currently on screen; false asks to show the route console again.
			boolean showTrackConsole = intent.getExtras().getBoolean("update_Ski_Route_Console");
			if (showTrackConsole) {
				if (isRouteConsoleShownInSki) {
					showTrackConsoleSki();
				}
			} else if (!isRouteConsoleShownInSki
					&& SkiRouteManager.getInstance().getFirstPoint() != null
					&& SkiRouteManager.getInstance().getSecondPoint() != null) {
				// Both route pins are placed again before the route console reappears, and only
				// when SkiRouteManager still holds both points.
				overlayView.setRoutePin1(SkiRouteManager.getInstance().getFirstPoint());
				overlayView.setRoutePin2(SkiRouteManager.getInstance().getSecondPoint());
				showRouteConsoleSki();
			}
		}
	};
	/**
	 * true from onCreate until the end of onResume; onResume uses it to apply the saved route
	 * state and post the delayed banner, and onPause clears it too.
	 */
	private boolean startup = false;
	/**
	 * Ensures the 60 s delayed banner request is posted only once per instance, even across
	 * several startup resumes.
	 */
	private boolean alreadServingStartup = false;
	/**
	 * Title bar handler built by the playback loader to hold the back button and the editable
	 * track name.
	 */
	private TitleBarHandler handler;
	/**
	 * Whether checkAttention should bounce the attention button and open its popup by itself. It
	 * starts equal to the "initialStart" preference and is cleared once the popup has been shown
	 * or by results that move to downloads.
	 */
	private boolean shouldShowAttention = false;
	private Timer timer;

	/**
	 * Set by startSkiTrack and skiOnServiceConnected. It chooses the duration key for the console
	 * and which data action registerDataReceiver listens to.
	 */
	private boolean trackIsRecoding=false; // this is for the track console

	/**
	 * Copy of the "initialStart" preference. While true, updateReceiver is registered and an
	 * UpdateManager exists; the first onPause clears it and writes false to the preference.
	 */
	private boolean isInitialStartup = false;
	
	/**
	 * Receives the data broadcasts.
	 */
	private DataReceiver mDataReceiver;

	/**
	 * Receives the dialog broadcasts.
	 */
	private DialogReceiver mDialogReceiver;

	protected NOverlayView overlayView; // populated by subtypes, it's used
	// there.
	protected NMapView mapview = null; // Map View
	/**
	 * Crosshair overlay from the layout, handed to the main view with the overlay and the wind
	 * view; the route button click logs when it is visible.
	 */
	private SightOverlay mSightOverlay;
	
	/**
	 * Transparent view added in front of the main view by initMainView, filling the same frame.
	 */
	private View mTapOverlay;
	
	/**
	 * Created by showWind; onResume shows its seek bar again once it reports being loaded.
	 */
	private WindBarController mBarController;
	
	/**
	 * Last GPS position restored from the saved instance state; passed to SkiTrackActivity and to
	 * Utils.processImage for camera results.
	 */
	private int mSavedLastX;
	private int mSavedLastY;

	/**
	 * SkiRouteManager singleton, set in onResume; onPause detaches its listener and overlay
	 * without a null check, so onResume must come first.
	 */
	private SkiRouteManager mRouter;

	/**
	 * Root of the ski track console, looked up again on every onResume; the console show methods
	 * and updaters write into it.
	 */
	private View trackConsoleRootView;
	/**
	 * Bound TrackService, set in onServiceConnected; it stays null until the binding started in
	 * onResume completes.
	 */
	private TrackService mTrackService;
	private Intent mIntentTrackService;
	private RouteButton routeButton;
	private TrackButton trackButton;
	private CheckBox distanceButton;

	/**
	 * Statistic dialogs created in onCreate after setContentView, refreshed by updateGeneralInfos
	 * and shown when the matching console field is tapped.
	 */
	private Dialog mDistanceDialog;
	private Dialog mTimeDialog;
	private Dialog mSpeedDialog;
	private Dialog mVerticalDialog;
	private Dialog mRunsDialog;
	private ActionSheet mTrackDialog;
	private ImageButton skiGraphButton;

	private Dialog mElevationDialog;
	private SkiTrack skiTrack;
	/**
	 * Set in onCreate and by the basemap and Nav+ update results, cleared on the next onResume.
	 */
	private boolean disableMapRefresh;

	/**
	 * Series currently added to each playback plot, kept so the next update can remove the old
	 * series before adding the new one.
	 */
	private SimpleXYSeries altitudeSeries;
	private SimpleXYSeries speedSeries;


	/**
	 * Size of the map bitmap from the app configuration; the zoom formulas divide spans by it, so
	 * it is expected to be positive.
	 */
	private int mapSide;

	/**
	 * Screen size from the app configuration, stored in extents.maxSide and used by
	 * calcMoveToOffsetY.
	 */
	private int maxSide;

	private int offset;
	/**
	 * Container inflated by showSight or showWind and added to the main area; searchMarinas,
	 * onActivityResult and onKeyDown look up its children.
	 */
	private LinearLayout myInfoL;

	/**
	 * Receives messages from the map drawing thread and from the overlay, since both are given
	 * this handler in onResume; it runs on the thread that built this object.
	 */
	@SuppressLint("HandlerLeak")
	protected Handler drawingThreadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// what 0 resets the main view's multi-touch offset and, when the overlay has a
			// blinker, sends it a neutral gesture: no shift, scale 1.0, centred on the overlay,
			// with an empty Matrix.
			case 0:
				mNMainView.resetMultiTouchOffset();
				if (overlayView.blinker != null) {
					overlayView.multiTouchEvent(0.0, 0.0, 1.0, overlayView.getWidth() / 2,
							overlayView.getHeight() / 2, new Matrix());
				}
				break;
			// what 1 carries the new centre Point in msg.obj and recentres the main view with the
			// false flag.
			case 1:
				Point p = (Point) msg.obj;
				mNMainView.setCenter(p, false);
				break;
			default:
				break;
			}
		}
	};

    /** Set Playback mode for tracks. */
	private boolean playbackMode = false;

	/**
	 * Title bar editor for the track name in playback; al saves its text on any editor action.
	 */
	private EditText trackNameET;
	
	/**
	 * Database id of the last saved track, read from SavedData; values of 0 or less mean none, and
	 * -1 is also used after a deletion.
	 */
	private int trackID;

	/**
	 * Any editor action on the playback name field saves the typed name and consumes the event.
	 */
	private TextView.OnEditorActionListener al = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) { 
			saveTrackName(trackNameET.getText().toString(), trackNameET, null);
			
			FlurryAgent.logEvent("66. Playback - Track name edited");
			return true;
		}
	};

	/**
	 * Reused by dispatchTouchEvent for the plots' visible rectangles so no Rect is allocated per
	 * touch event.
	 */
	Rect tmpRect = new Rect();

	private TextView routeDistance;
	/** Intent returned by a quick info route request. */
	private Intent routeResultIntent = null;

	private LinearLayout routeEditAdditionalControls;
	/**
	 * Becomes true on the first touch inside a playback plot; from then on playback samples may
	 * recentre the map.
	 */
	private boolean touchedAtLeast = false;
	private CenterTrackRunnable centerfortrack = new CenterTrackRunnable();

	/**
	 * Posted 200 ms after a route calculation error to log it. onSecondSelectionError removes it
	 * and logs its own event, so when both happen close together only the second is recorded.
	 */
	Runnable flurryRunnable = new Runnable() {
		@Override
		public void run() {
			FlurryAgent.logEvent("148. Route - route not available");
		}
	};

	/**
	 * Sample value of the last onSampleChanged call from a playback plot.
	 */
	private long currentTime = 0L;
	/**
	 * Set by any basemap error callback. The next finishing status then shows the connection alert
	 * instead of recentring, and clears the flag.
	 */
	private boolean isDownloadBasemapErrorPresent = false;

	/**
	 * Created lazily by initChartSelectorHandlerIfNeeded or startDownloadSelector, and cleaned up
	 * and set to null in every onPause.
	 */
	private ChartSelectorHandler chartSelectorHandler;

	private GetBanner mBanner;
	
	private Timer mUgcRefreshTimer;

	/**
	 * Track currently shown on the map and in the console. Recording, playback, saving, deletion,
	 * recovery and the service connection all replace it, and each replacement is passed to the
	 * main view and overlay.
	 */
	private TrackItem mActiveTrackItem;
	
	public CommonBase(Activity activity) {
		// Later code casts mActivity to MainActivityInterface for the layout id, the main view
		// class and the super key handler, so any other activity is rejected here.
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

	
	/**
	 * Static flag shared by all instances; see gpsAlertShown.
	 */
	public static boolean isGpsAlertShown() {
		return gpsAlertShown;
	}

	
	private void updateConsoleAltitude(HashMap<String, TrackInfoData> info,
			SettingsData settings) {
		TrackInfoData data = null;
		// consoleDisplayedAltitude picks the statistic: 0 last point elevation, 1 descents
		// vertical, 2 ascents vertical, 3 minimum and 4 maximum elevation. Any other value leaves
		// data null, which is still passed to the console. info is null when no track is active.
		switch (settings.consoleDisplayedAltitude) {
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
				settings.distanceUnits);
	}

	/**
	 * The runs field always shows the number of descents, whatever the settings.
	 */
	private void updateConsoleRuns(HashMap<String, TrackInfoData> info) {
		TrackInfoData data;
		data = Utils.getTrackInfoValue(info, "key_NumberOfDescents");
		Utils.setSKIRuns(trackConsoleRootView, data);
	}

	private void updateConsoleSpeed(HashMap<String, TrackInfoData> info,
			SettingsData settings) {
		TrackInfoData data = null;
		// consoleDisplayedSpeed picks 0 descents maximum, 1 maximum of the last descent, 2
		// descents average or 3 last point speed; other values pass null.
		switch (settings.consoleDisplayedSpeed) {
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
				settings.distanceUnits);
	}

	private void updateConsoleTime(HashMap<String, TrackInfoData> info,
			SettingsData settings) {
		TrackInfoData data = null;
		// consoleDisplayedTime picks 0 descent motion time or 1 total duration, whose key depends
		// on whether a track is being recorded.
		switch (settings.consoleDisplayedTime) {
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
	 * While recording, the real-time duration is shown so the clock keeps running; a stored track
	 * shows its total duration.
	 */
	private String getTotalDurationKey() {
		return trackIsRecoding ? "key_RealTimeDuration" : "key_TotalDuration";
	}

	private void updateConsoleDistance(HashMap<String, TrackInfoData> info,
			SettingsData settings) {
		TrackInfoData data ;
		// Unlike the other console fields, any setting other than 0 or 1 falls back to total
		// distance, so a key is always chosen.
		switch (settings.consoleDisplayedDistance) {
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
					settings.distanceUnits);
	}

	
	
	/* SKI ROUTE CONSOLE */
	private boolean isRouteConsoleShownInSki = false;
	/**
	 * SkiRouteManager state 1 shows the tap-or-search prompt; any other state shows the route
	 * console with the difficulty selector. The track console is hidden in both cases.
	 */
	public void showRouteConsoleSki() {

		isRouteConsoleShownInSki = true;
		trackConsoleRootView.setVisibility(View.GONE);

		// isRouteConsoleShownInSki is set first, so onResume and the ski route receiver can
		// restore the same console later.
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
	 * Shows the track console and hides both route layouts, recording the choice for onResume.
	 */
	public void showTrackConsoleSki() {
		isRouteConsoleShownInSki = false;
		trackConsoleRootView.setVisibility(View.VISIBLE);
		mActivity.findViewById(R.id.route_taporsearch_layout).setVisibility(View.GONE);
		mActivity.findViewById(R.id.skiroute_ll).setVisibility(View.GONE);
	}
	

	//region Console refresh
    private void updateConsoleVertical(HashMap<String,TrackInfoData> trackInfoData, SettingsData settings) {
        // The vertical field always shows the descents vertical, independent of the console
        // settings.
        TrackInfoData data = Utils.getTrackInfoValue(trackInfoData, "key_DescentsVertical");//get the descents vertical
        Utils.setSKIVerticalValues(trackConsoleRootView, data, settings.distanceUnits);
    }
	//endregion

    //region Track dialogs refresh
    private void updateDialogSpeed(HashMap<String, TrackInfoData> trackInfoData, SettingsData settings) {
        // The speed dialog receives descents average, last descent maximum, overall descents
        // maximum and last point speed together.
        TrackInfoData speedAvgRunData = Utils.getTrackInfoValue(trackInfoData, "key_DescentsSpeedAvg");//get the descents avg speed
        TrackInfoData speedMaxRunData = Utils.getTrackInfoValue(trackInfoData, "key_LastDescentMaxSpeed");//get the last descent max speed
        TrackInfoData speedMaxTotalData = Utils.getTrackInfoValue(trackInfoData, "key_DescentsMaxSpeed");//get the descents max speed
        TrackInfoData puntualSpeedData = Utils.getTrackInfoValue(trackInfoData, "key_LastPointSpeed");//get the last point puntual speed

        Utils.updateSkiTrackSpeedDialog(mSpeedDialog, speedMaxTotalData, settings.distanceUnits, speedAvgRunData, speedMaxRunData, puntualSpeedData, true);
    }

    /**
     * The elevation dialog receives maximum, minimum, last point, total ascent and total descent
     * vertical together.
     */
    private void updateDialogElevation(HashMap<String,TrackInfoData> trackInfoData, SettingsData settings) {

        TrackInfoData maxElevationTotal = Utils.getTrackInfoValue(trackInfoData, "key_MaxElevation");//get the max elevation of the track
        TrackInfoData minElevationTotal = Utils.getTrackInfoValue(trackInfoData, "key_MinElevation");//get the min elevation of the track
        TrackInfoData lastPointElevation = Utils.getTrackInfoValue(trackInfoData, "key_LastPointElevation");//get the last point elevation
        TrackInfoData totalAscentsVertical = Utils.getTrackInfoValue(trackInfoData, "key_AscentsVertical");//get the total ascents vertical of the track
        TrackInfoData totalDescentsVertical = Utils.getTrackInfoValue(trackInfoData, "key_DescentsVertical");//get the total descents vertical of the track

        Utils.updateSkiTrackElevationDialog(mElevationDialog, totalAscentsVertical, totalDescentsVertical, lastPointElevation, maxElevationTotal, minElevationTotal, settings.distanceUnits, true);
    }

    /**
     * The runs dialog shows both the number of descents and the number of ascents.
     */
    private void updateDialogRuns(HashMap<String, TrackInfoData> trackInfoData) {
        TrackInfoData numberOfDescent = Utils.getTrackInfoValue(trackInfoData, "key_NumberOfDescents");//get the number of descents
        TrackInfoData numberOfAscents = Utils.getTrackInfoValue(trackInfoData, "key_NumberOfAscents");//get the number of ascents

        Utils.updateSkiTrackRunsDialog(mRunsDialog, numberOfDescent, numberOfAscents);
    }

    /**
     * Total duration uses the same recording-dependent key as the console, so both show the same
     * running or stored time.
     */
    private void updateDialogTime( HashMap<String,TrackInfoData> trackInfoData) {
        TrackInfoData totalDuration=Utils.getTrackInfoValue(trackInfoData,getTotalDurationKey());
        TrackInfoData descentTimeData=Utils.getTrackInfoValue(trackInfoData, "key_DescentsMotionDuration");//get the descents motion time
        TrackInfoData stopAndBreakData=Utils.getTrackInfoValue(trackInfoData,"key_StopAndBreakDuration");
        Utils.updateSkiTrackTimeDialog(mTimeDialog, descentTimeData,stopAndBreakData,totalDuration,true);
    }

    /**
     * The vertical dialog receives descents vertical, ascents vertical and their combined value.
     */
    private void updateDialogVertical(HashMap<String,TrackInfoData> trackInfoData, SettingsData settings) {
        TrackInfoData verticalSKIData = Utils.getTrackInfoValue(trackInfoData, "key_DescentsVertical");
        TrackInfoData verticalLiftData = Utils.getTrackInfoValue(trackInfoData, "key_AscentsVertical");
        TrackInfoData trackTotalSteps = Utils.getTrackInfoValue(trackInfoData, "key_DescentsAscentsVertical");
        Utils.updateSkiTrackVerticalDialog(mVerticalDialog, verticalSKIData, settings.distanceUnits, verticalLiftData, trackTotalSteps);
    }

    /**
     * The distance dialog receives descent, ascent and total distance with the existing-dialog
     * flag set.
     */
    private void updateDialogDistance(HashMap<String,TrackInfoData> trackInfoData, SettingsData settings) {
        boolean updateExisting = true;
        TrackInfoData liftDistanceSKIData = Utils.getTrackInfoValue(trackInfoData, "key_AscentsDistance");
        TrackInfoData totalDistanceData = Utils.getTrackInfoValue(trackInfoData, "key_Total_Distance");
        TrackInfoData skiDistance = Utils.getTrackInfoValue(trackInfoData, "key_DescentsDistance");
        Utils.updateSkiTrackDistanceDialog(mDistanceDialog, skiDistance, settings.distanceUnits, liftDistanceSKIData, totalDistanceData, updateExisting);
    }

    /**
     * Refreshes every console field and statistic dialog from the active track, then overlays the
     * live values from the intent. Stored statistics are written first, so the live speed and
     * altitude written last win on the console.
     */
    public void updateGeneralInfos(Intent intent) {
        SettingsData settings = SettingsData.getInstance(mActivity);
        HashMap<String,TrackInfoData> trackInfoData = null;
        // With no active track, trackInfoData stays null and each updater receives null.
        if(getActiveTrack() != null){
            // One statistics map is computed for the ski console info type from the single track,
            // and every updater reads its keys from it.
            trackInfoData=trackInfoUtility.getTrackInfo(TrackInfoUtility.TrackInfoType.TRACK_INFO_CONSOLES_SKI,new Track[]{getActiveTrack().getTrack()});
        }
        // update value on main console UI
        updateConsoleRuns(trackInfoData);
        // All console fields are refreshed before the dialogs; each updater looks up only the keys
        // it needs.
        updateConsoleSpeed(trackInfoData, settings);
        updateConsoleAltitude(trackInfoData, settings);
        updateConsoleTime(trackInfoData, settings);
        updateConsoleDistance(trackInfoData, settings);
        updateConsoleVertical(trackInfoData, settings);

        // update value on dialogs
        updateDialogSpeed(trackInfoData,settings);
        // The dialogs are refreshed even when hidden, so they are current when the user taps a
        // console field.
        updateDialogElevation(trackInfoData,settings);
        updateDialogRuns(trackInfoData);
        updateDialogTime( trackInfoData);
        updateDialogVertical(trackInfoData,settings);
        updateDialogDistance(trackInfoData, settings);

        //update altitude and speed (using intent values)
        updateCurrentSpeedAndElevation(intent, settings);
    }

    /**
     * Writes the live altitude and speed carried by the service broadcast. onResume passes null,
     * and nothing happens in that case.
     */
    private void updateCurrentSpeedAndElevation(Intent intent, SettingsData settings) {
        if (intent != null) {
            int altitude = intent.getIntExtra("altitude", 0);
            // An altitude of 0 counts as "no live sample", so nothing is updated. With altitude
            // 1520 and puntual_speed 12.5, speed setting 3 and altitude setting 0, both console
            // fields and both dialogs get the live values.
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
                // The dialogs are updated whatever the console settings are; only the console
                // fields depend on them.
                Utils.updateSkiCurrentSpeedDialog(mSpeedDialog, punctualSpeed, settings.distanceUnits, openDialog);
                Utils.updateSkiAltitudeDialog(mElevationDialog, altitude, settings.distanceUnits, openDialog);
            }
        }
    }
	//endregion

	public NMainView getMainView(){return this.mNMainView;}
	/**
	 * Null before onCreate and again after onDestroy.
	 */
	public AccountRequests getAccountRequest(){return this.mAccountRequests;}

	/**
	 * @return the mTapOverlay
	 */
	public View getTapOverlay() {
		return mTapOverlay;
	}
	
	public NMapView getMapView() {return mapview;}
	public Activity getMainActivity() { return mActivity; }
	/**
	 * Delegates to the static RouteManager, so every instance sees the same route.
	 */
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
	 * Builds the main view once, or again when the flag is true. onCreate passes true so a new
	 * layout gets a new view; loadMap passes false and reuses it.
	 */
	private void initMainView(Boolean initMainViewFlag){
 	   // mNMainView is also null on a fresh instance, so a false flag still builds the first view.
 	   if(initMainViewFlag || mNMainView == null){
			FrameLayout mainframe = (FrameLayout)mActivity.findViewById(R.id.mainviewFrame);
			// The host activity names the main view class; it is created by reflection through its
			// (Context, AttributeSet) constructor.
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
				// The finally block guarantees a non-null view and attaches it to the frame
				// whichever path built it.
				if(mNMainView == null)
					mNMainView = new NMainView(mActivity,null);

				mainframe.addView(mNMainView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}

			// The tap overlay is added after the main view, so in the FrameLayout it is drawn
			// above it and sees touches first.
			mTapOverlay = new View(mActivity,null);

			mainframe.addView((View)mTapOverlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		}
	}

	/**
	 * Called when the activity is first created.
	 */
	public void onCreate(Bundle savedInstanceState) {
		
		// Order matters below: native manager, preferences, saved extents and setContentView all
		// come before loadMap, which needs the layout's views and the extents.
		Log.w(TAG,"onCreate(): " + toString());
		disableMapRefresh = true;

		Context appContext = mActivity.getApplicationContext();
		// The native navigation manager is initialised here if the application has not done it
		// yet, since loadMap and the map parameters use it.
		if(!BrinotorApplication.getAppConfig().getNavManager().isInitialized()){
			Log.e(TAG, "onCreate - application not yet initialized");
			BrinotorApplication.getAppConfig().getNavManager().InitNav();
		}
		// Phones are locked to portrait; tablets keep whatever orientation the manifest allows.
		boolean isTablet = mActivity.getResources().getBoolean(R.bool.isTablet);
		if (!isTablet){
			// Set to Portrait Mode
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// A fresh start clears the flag; a recreation keeps the value saved in
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			mDontReloadExtents = savedInstanceState.getBoolean("dontReloadExtents", false);
		} else {
			mDontReloadExtents = false;
		}
		// Result code 1 is reported to the caller unless a later step sets another.
		mActivity.setResult(1);	
         
		// The same file name is used again in onResume when the UGC setting is reset.
		mPreferences = mActivity.getSharedPreferences("BRINOTOR_SETTINGS_NavSkiEUFree", 0);
		if (ApplicationCommonCostants.getDeviceId()==null){
			ApplicationCommonCostants.setDeviceId(appContext);
		}

		startup = true;
		// The "initialStart" preference controls both the attention bounce and whether update
		// checks are set up later in this method.
		isInitialStartup = mPreferences.getBoolean("initialStart", false);
		shouldShowAttention = isInitialStartup;
		
		// Refreshes the application token without a listener; onResume calls refreshToken again
		// with this as listener when products are not configured yet.
		GetToken.GETTOKENINSTANCE.refreshToken();
		
		// The last GPS position is restored only when the saved state has it; on a fresh start
		// both coordinates stay 0.
		if( savedInstanceState != null && savedInstanceState.containsKey("last_pos_x")) {
			mSavedLastX = savedInstanceState.getInt("last_pos_x");
			mSavedLastY = savedInstanceState.getInt("last_pos_y");
		}

		// Prepare the kmz_icons on the SDCARD for KML
		if (StorageUtils.isExternalStorageMounted()) {
			// With external storage mounted, five raw icons used when exporting KML are copied to
			// iconPath. The one stream variable is closed after each copy, and the finally block
			// closes whichever stream is still open if a copy throws.
			InputStream fIn = null;
			try {
				fIn = mActivity.getBaseContext().getResources().openRawResource(R.raw.kmz_brinotor_logo);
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
				// A failed copy only logs; later icons in the list are then not copied, and
				// onCreate goes on.
				Log.e(TAG, "error copying raw resources");
				e.printStackTrace();
			} finally {
				if (fIn != null) {
					try {
						fIn.close();
					} catch (IOException e) {
					}
				}
			}
		} else {
			// Without storage the dialog is shown but onCreate continues; the activity finishes
			// only when OK is pressed.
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
		
		// Skipped when the activity is already finishing, e.g. after the storage dialog led to
		// finish.
		if(!mActivity.isFinishing()) FacebookManager.get(mActivity).checkLogin();// check facebook session validity
		
		settingsData = SettingsData.getInstance(mActivity);
				
		// wind overlay flag from the launching intent
		Bundle data = mActivity.getIntent().getExtras();
		// The wind overlay flag comes from the launching intent's "WIND_OVERLAY" extra; an intent
		// without extras turns it off. The value is saved straight away.
		if (data != null){
			settingsData.windForecast = data.getBoolean("WIND_OVERLAY");
		}else{
			settingsData.windForecast = false;			
		}
		settingsData.doSave();

		// The custom title is requested only for playback, and it must happen before
		// setContentView. getAction may return null, and the resulting exception is swallowed on
		// purpose.
		try{
			String mAction = mActivity.getIntent().getAction();
			if (mAction.equals("it.brinotor.track.PLAYBACK_ACTION"))
				mActivity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);			
		}catch (Exception e){
			// the intent action may be null
		}
		
		mActivity.setContentView(((MainActivityInterface)mActivity).getLayoutID());
		
		// The statistic dialogs are built after setContentView and before the click listeners that
		// show them.
		mSpeedDialog = Utils.createSkiTrackSpeedDialog(mActivity);
		mRunsDialog = Utils.createSkiTrackRunsDialog(mActivity);
        mElevationDialog = Utils.createSkiTrackElevationDialog(mActivity);
        mTimeDialog = Utils.createSkiTrackTimeDialog(mActivity);
        mVerticalDialog = Utils.createSkiTrackVerticalDialog(mActivity);
        mDistanceDialog = Utils.createSkiTrackDistanceDialog(mActivity);
		
		// Each console field opens its dialog through onClick, and the graph button opens
		// SkiTrackActivity.
		Utils.setViewOnClickListener(mActivity,R.id.runs_layout, this);
		Utils.setViewOnClickListener(mActivity,R.id.max_speed_layout, this);
		Utils.setViewOnClickListener(mActivity,R.id.elevation_layout, this);
		Utils.setViewOnClickListener(mActivity,R.id.ski_time_layout, this);
		Utils.setViewOnClickListener(mActivity,R.id.ski_vertical_layout, this);
		Utils.setViewOnClickListener(mActivity,R.id.ski_distance_layout, this);
		Utils.setViewOnClickListener(mActivity, R.id.skigraphbutton, this);
		skiGraphButton = (ImageButton)mActivity.findViewById(R.id.skigraphbutton);
		if((mActivity instanceof MainActivity || mActivity instanceof GoogleMapsMainActivity)&& trackIsRecoding){
			if(skiGraphButton!=null && skiGraphButton.getVisibility() != View.VISIBLE)
				skiGraphButton.setVisibility(View.VISIBLE);
		}
		// A new main view is built for the new layout; the UGC listener needs that view to refresh
		// the map when tiles arrive.
		initMainView(true);
		mUgcListner.setMainView(mNMainView);
	    
		// GPS enabled
		NLocationManager.init(appContext, mNMainView);
		
		try
		{
			// The disabled-GPS alert appears once per process thanks to the static flag; a failure
			// to reach the location manager is only printed.
			if (!NLocationManager.getInstance().enableGPS() && !gpsAlertShown) {
				Utils.showGpsDisabledAlert(mActivity);
				gpsAlertShown = true;
			}
		}catch (Exception e)
		{
			e.printStackTrace();
		}

		// The track service is started, so it can outlive the binding created in onResume;
		// checkTrackOnExit stops it.
		mActivity.startService(new Intent(mActivity, TrackService.class));

		// Fills the shared extents and trackID before loadMap reads them.
		createOrLoadSavedData().stateReaded();

		mAccountRequests = new AccountRequests(mActivity, TAG);
		mAccountRequests.setResultListener(new AccountRequests.LoginResultListenerInterface() {
			
			@Override
			public void getLoginResult(int loginResult) {
				// HTTP status 403 from a login shows the wrong-password dialog; it is posted to
				// mHandler because the result may arrive off the UI thread.
				if(loginResult == 403){
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						mAccountRequests.showWrongPasswordDialog();
						
						
					}
				});}
				
			}
		});
		uploadUgcDataCallback.setAccountRequest(mAccountRequests);
		mBanner = new GetBanner(mActivity);
		// Needs the content view, the main view and the extents prepared above.
		loadMap();
		Log.w(TAG,"Create activity " + mActivity.toString());
		
		// Connectivity receiver registered on the application context; onDestroy unregisters it
		// from the same context.
		mConnBroadcastReceiver = new ConnectionBroadcastReceiver();
		android.content.IntentFilter filter = new android.content.IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
		appContext.registerReceiver(mConnBroadcastReceiver, filter);
		mUdsManager = new Intent(appContext, UdsManager.class);
		
		connectionNotifier = new ConnectionNotifier(this);
		// Seeds the shared connection flag before ConnectionNotifier starts updating it.
		ApplicationCommonCostants.isConnectionAlive = BrinotorApplication.getConnectionManager().isActiveNetworkConnected();
		if (wifiLockListener == null){
			wifiLockListener = new TileManagerWifiLockListener(mActivity);
		}
		
		IntentFilter attentionButtonFilter = new IntentFilter();
		attentionButtonFilter.addAction("handle_attention");

		downloadService = new Intent(mActivity, DownloadService.class);
		downloadService.setAction("DOWNLOADCHARTSACTION");
			// All remaining receivers use LocalBroadcastManager, so only broadcasts sent inside
			// this process reach them.
			mBroadcastManager = LocalBroadcastManager.getInstance(mActivity.getApplicationContext());
			mBroadcastManager.registerReceiver(attentionReceiver,attentionButtonFilter);
			
			// Update broadcasts are listened to only on the initial startup; the first onPause
			// unregisters the receiver and drops the UpdateManager.
			if (isInitialStartup){
				IntentFilter updateFilter = new IntentFilter("update_show");
				updateFilter.addAction("start_enm_trial");
				mBroadcastManager.registerReceiver(updateReceiver, updateFilter);
				initChartSelectorHandlerIfNeeded();
				updateManager = new UpdateManager(mActivity);
			}

			IntentFilter filterDialog = new IntentFilter("show_product_details");
			filterDialog.addAction("show_products");
			mBroadcastManager.registerReceiver(mDialogReceiver, filterDialog);

			IntentFilter filterGift = new IntentFilter();
			filterGift.addAction("gift_ok");
			filterGift.addAction("gift_exit");
			mBroadcastManager.registerReceiver(giftReceiver, filterGift);

		// One logger thread per instance; onDestroy kills it.
		if (mTideAndCurrentThread == null){
			mTideAndCurrentThread = new NavNetworkLoggerSendThread();
			mTideAndCurrentThread.start();
		}

		// Receives the basemap download callbacks implemented below; onDestroy removes this
		// listener again.
		NavBasemapsDownloader tmpBasemaDownloader = BrinotorApplication.getNavBasemapsDownloader();
		if (tmpBasemaDownloader!=null ){
			tmpBasemaDownloader.addListener(this);
		}
		
		// Only the main map listens to route mode changes; map option and article map screens
		// detach all route listeners.
		if (!isInMainMap()){
			unregisterRouteModeListeners();
		}else{
			RouteManager.addRouteModeListener( this);
		}
		// Playback samples, save-track requests and ski route console switches arrive as local
		// broadcasts from other components.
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

	private void centerAppOnGpsPoint() {
		NLocationManager loc = null;

		try {
			loc = NLocationManager.getInstance();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		if (loc != null && loc.isEnabled()) {
			Point latestGpsPoint = loc.getLastGpsPoint();
			if (latestGpsPoint.x != 0 && latestGpsPoint.y != 0) {
				int tmpMapSize = extents.mapSize;
				double tmpMetersPerPixel = extents.metersPerPixel;
				if (tmpMapSize > 0 && tmpMetersPerPixel > 0) {
					int offset = (int) (tmpMapSize * tmpMetersPerPixel / 2);
					extents.setWest((int) (latestGpsPoint.x - offset));
					extents.setNorth((int) (latestGpsPoint.y + offset));
					extents.setEast((int) (latestGpsPoint.x + offset));
					extents.setSouth((int) (latestGpsPoint.y - offset));
				}
			}
		}
	}

	/**
	 * Opens the ski statistics screen for the active track; needs mActiveTrackItem to be non-null,
	 * since its dbId is read here.
	 */
	protected void startSkiTrackActivity() {
		Intent profileIntent = new Intent(mActivity, SkiTrackActivity.class);
		profileIntent.putExtra("mSavedLastX", mSavedLastX);
		profileIntent.putExtra("mSavedLastY", mSavedLastY);
		profileIntent.putExtra("dbId", mActiveTrackItem.dbId);
		mActivity.startActivityForResult(profileIntent, SKITRACK);
	}

	/**
	 * Fills the shared extents from SavedData when state was read, or sets fixed default bounds
	 * and no track when nothing was saved. Existing extents are reused, so their size fields from
	 * a previous load stay.
	 */
	private SavedData createOrLoadSavedData() {
		SavedData savedData = new SavedData("NavSkiEUFree");
		if (savedData.stateReaded() == true) {
			if (extents == null)
				extents = new MapInfos();
			extents.setWest(savedData.west);
			extents.setNorth(savedData.north);
			extents.setEast(savedData.east);
			extents.setSouth(savedData.south);
			trackID = savedData.trackID;
		} else {
			// No saved state: fall back to the default map extents
			extents = new MapInfos();
			extents.setWest(-847084);
			extents.setNorth(6860863);
			extents.setEast(3347220);
			extents.setSouth(2666559);
			// 0 means no saved track; loadMap restores a track only when trackID is greater than
			// 0.
			trackID = 0;
		}
		return savedData;
	}

	private void setConsoleOnRotation(int orientation) {
        if (!Utils.isHDonTablet(mActivity)) {
        	// currently empty nothing to do here
        }
		
	}
	
	/**
	 * The plots read their size after layout, so their old drawing is invalidated in a posted
	 * runnable, after the new configuration has been laid out.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		mNMainView.notifyConfigurationChanged(newConfig);
        if (!Utils.isHDonTablet(mActivity)) {
        }
	    mHandler.post(new Runnable() {

			@Override
			public void run() {
				XYPlotHCS altitudePlot = (XYPlotHCS)mActivity.findViewById(R.id.altitudePlot);
				XYPlotHCS speedPlot = (XYPlotHCS)mActivity.findViewById(R.id.speedPlot);
				if (speedPlot!=null) {
					speedPlot.invalidateOldDraw();
				}
				if (altitudePlot!=null) {
					altitudePlot.invalidateOldDraw();
				}
			}
		});
	    // Gives an open account dialog the chance to adapt to the new configuration.
	    if (mAccountRequests != null) {
	    	mAccountRequests.updateDialogIfNecessary();
	    }
	};

	/**
	 * Builds the map layer stack inside the main view and wires the on-screen buttons; it needs
	 * setContentView and the extents to be ready.
	 */
	private void loadMap() {

		setMapSize();
	    SettingsData appSettings = settingsData;

		// Map parameters go to the native manager before the map view draws its first frame.
		sendMapParameters();

		extents.mapSize = mapSide;
		extents.maxSide = maxSide;
		Log.i(TAG, "MAXSIDE " + maxSide);
		Log.i(TAG, "MAPSIDE " + mapSide);
		// Metres per pixel is the east-west span divided by the bitmap size; e.g. a span of
		// 2,048,000 with mapSide 1024 gives 2000.0.
		extents.metersPerPixel = (double) (extents.getEast() - extents.getWest()) / (double) extents.mapSize;

		// Distance, bearing and hideDistance stay null and are passed on as null.
		View distance = null;
		View bearing = null;
		View hideDistance = null;

		View scaleText = mActivity.findViewById(R.id.scaleText);
		View scaleLine = mActivity.findViewById(R.id.scaleLine);
		// Reuses the view built in onCreate; it creates one only when none exists.
		initMainView(false);
		mNMainView.setKey(TargetCostants.KEYS);
		mNMainView.setOwner(mActivity);
		mNMainView.setDistance(distance);
		mNMainView.setBearing(bearing);

		mNMainView.setScaleLine(scaleLine);
		mNMainView.setScaleText(scaleText);
	
		mNMainView.setExtents(extents);
		
		mNMainView.initS57Detector();
		// A new NMapView is created for the current extents on every loadMap call.
		mapview = new NMapView(mActivity, extents,false);
		try {
			// The Google map activity draws its own base map, so the native map view is made
			// transparent and both views get a minimum of 1.2 metres per pixel.
			boolean instanceOfGoogleMaps = mActivity instanceof GoogleMapsMainActivity;
			if (instanceOfGoogleMaps){
				mNMainView.setMinMPP(1.2);
				mapview.setTransparent(true, false);
				mapview.setMinMPP(1.2);
			}
		}catch (NoClassDefFoundError e) {
			// Thrown when the Google Maps classes are missing at run time; the app-wide flag
			// records it and the other code paths check it.
			BrinotorApplication.mNoGoogleClassFound = true;
		}
		// Layer order: native map first, then the wind view, then the overlay added below, so the
		// overlay draws on top.
		mNMainView.addView(mapview);
		mNMainView.setMapView(mapview);
		winds = new WindViewController(mActivity, null);
		winds.setExtents(extents);
		mNMainView.addView(winds);
		overlayView = new NOverlayView(mActivity, extents, distance, bearing,
				hideDistance);

		Button undo = (Button) mActivity.findViewById(R.id.routeUndoButton);
		mNMainView.setUndoButton(undo);

		routeEditAdditionalControls = (LinearLayout) mActivity.findViewById(R.id.routeEditAdditionalControls);
		mNMainView.setRouteLayout(routeEditAdditionalControls);

		routeDistance = (TextView) mActivity.findViewById(R.id.routeText);
		mNMainView.setRouteDistance(routeDistance);

		overlayView.setSpeedLabel((LinearLayout) mActivity.findViewById(R.id.speed_layout), true);

		mNMainView.addView(overlayView);
		overlayView.setScaleLine(scaleLine);
		overlayView.setScaleText(scaleText);
		overlayView.setWinds(winds);
		mSightOverlay = (SightOverlay)mActivity.findViewById(R.id.sightOverlay);
		// The main view receives the overlay, wind view and sight overlay together so it can
		// forward map changes to each.
		mNMainView.setObject(overlayView, winds, mSightOverlay);
		ImageButton zoomUp = (ImageButton) mActivity.findViewById(R.id.zoomup);
		ImageButton zoomDown = (ImageButton) mActivity.findViewById(R.id.zoomdown);
		ImageButton camera = (ImageButton) mActivity.findViewById(R.id.camera);

		// Zoom buttons talk to the main view directly; the camera and the other buttons go through
		// onClick here.
		zoomUp.setOnClickListener(mNMainView);
		zoomDown.setOnClickListener(mNMainView);
		camera.setOnClickListener(this);

		View settings = mActivity.findViewById(R.id.settingsButton);
		ImageButton search = (ImageButton) mActivity.findViewById(R.id.searchButton);

		locationButtonManager = new LocationButtonManager(this, overlayView);
		trackButton = (TrackButton) mActivity.findViewById(R.id.trackButton);
		distanceButton = (CheckBox) mActivity.findViewById(R.id.distanceButton);
		routeButton = (RouteButton) mActivity.findViewById(R.id.routeButton);
		mNMainView.setLocationButtonManager(locationButtonManager);

		settings.setOnClickListener(this);
		search.setOnClickListener(this);
		trackButton.setOnClickListener(this);
		distanceButton.setOnClickListener(this);
		routeButton.setOnClickListener(this);
		// The attention button is missing from some layouts, so it is wired only if found.
		attentionButton = (CheckBox) mActivity.findViewById(R.id.attentionButton);
		if (attentionButton != null) {
			attentionButton.setOnClickListener(this);
		}

		setupOverlayAndLogo(appSettings);

		// Turns the wind layer off when the forecast setting is off.
		if (!appSettings.windForecast)
			disableForecast();

	    checkNavigationModule();

	    final int orientation = mActivity.getResources().getConfiguration().orientation;
		setConsoleOnRotation(orientation);
		

		// The saved track is restored at startup only when no crash recovery is pending; otherwise
		// the recovery in onResume sets the track itself.
		if ((getRecoveredTrackID() == -1) && (trackID > 0))
			setTrack(trackID, true);
	}

	/**
	 * Moves the footer's left edge by offset pixels while keeping it as wide as its parent.
	 */
	public void setLeftOffset(int offset){
		ViewGroup footerLayout = (ViewGroup) mActivity.findViewById(R.id.footerLayout);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) footerLayout.getLayoutParams();
        layoutParams.leftMargin = offset;
        layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        footerLayout.requestLayout();
	}
	
	public void setupOverlayAndLogo(SettingsData appSettings){
		boolean shouldConsiderMainView = false;

		try {
			// The main view counts only for the two map activities and not for the map options
			// screen.
			if ( (mActivity instanceof MainActivity || mActivity instanceof GoogleMapsMainActivity) && !(mActivity instanceof MapOptionsActivity) ){
				shouldConsiderMainView = true;
			}
		} catch (Exception e) {
			if ((mActivity instanceof MainActivity) && !(mActivity instanceof MapOptionsActivity) ){
				shouldConsiderMainView = true;
			}
			BrinotorApplication.mNoGoogleClassFound = true;
		}
		setupOverlayAndLogoForMainView(appSettings, shouldConsiderMainView);
	}

	/**
	 * Applies the chosen map overlay, or for an S57 map shown in the Google map activity, restarts
	 * into MainActivity.
	 */
	public void setupOverlayAndLogoForMainView(SettingsData appSettings, boolean shouldConsiderMainView){
		ImageView googleLogo = (ImageView)mActivity.findViewById(R.id.googleLogo);
		boolean instanceOfGoogleMaps = false;
		try {
			instanceOfGoogleMaps = mActivity instanceof GoogleMapsMainActivity;
		}catch (NoClassDefFoundError e) {
			BrinotorApplication.mNoGoogleClassFound = true;
		}
		// The Google logo is visible only in the Google map activity.
		googleLogo.setVisibility(instanceOfGoogleMaps ? View.VISIBLE : View.INVISIBLE);
		
		// && binds tighter than ||, so the test reads (overlay is neither BING nor TERRAIN) or
		// (S57 map and main view counted). A TERRAIN overlay with an S57 map in the main view
		// therefore takes this branch and not enableOSM.
		if (appSettings.mapOverlayV2 != MapOptionsWorker.MapOverlay.BING
				&& appSettings.mapOverlayV2 != MapOptionsWorker.MapOverlay.TERRAIN
				|| appSettings.selectedMap.isS57Mode() && shouldConsiderMainView) {
			// An active overlay view is removed when the chosen overlay does not need it.
			if (mNMainView.isOSMEnalbed()) {
				Log.d(TAG, "disableOSM");
				disableOSM();
				if (!instanceOfGoogleMaps)
					googleLogo.setVisibility(View.INVISIBLE);
			}

			if (shouldConsiderMainView){
				Intent restart = null;
				try {
					// An S57 chart cannot stay in the Google map activity, so MainActivity is
					// started in its place.
					if (appSettings.selectedMap.isS57Mode() && mActivity instanceof GoogleMapsMainActivity) {
						restart = new Intent(mActivity,  MainActivity.class);
					}
				}
				catch (NoClassDefFoundError e) {
					BrinotorApplication.mNoGoogleClassFound = true;
				}
				if (restart != null) {
					// CLEAR_TOP plus zero transition animations on both finish and start make the
					// swap between map activities look instant.
					restart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mActivity.finish();
					mActivity.overridePendingTransition(0, 0);
					mActivity.startActivity(restart);
					mActivity.overridePendingTransition(0, 0);
				}
			}
		}
		else {
			// BING or TERRAIN outside the S57 case enables the overlay view with that overlay's
			// code.
			enableOSM(appSettings.mapOverlayV2.getOverlayCode());
		}
	}

    /**
     * With the navigation module, the route edit controls are hidden and fetched again, and the
     * undo button is handed to the main view again.
     */
    private void checkNavigationModule() {
    	boolean isNavigationModule = Utils.isNavigationModuleAvailable(mActivity);

    	if (isNavigationModule == true) {
		    if (routeEditAdditionalControls != null)
			    routeEditAdditionalControls.setVisibility(View.GONE);

		    routeEditAdditionalControls = (LinearLayout) mActivity.findViewById(R.id.routeEditAdditionalControls);
		    Button undo = (Button) mActivity.findViewById(R.id.routeUndoButton);
			mNMainView.setUndoButton(undo);
	    }
		// The overlay always gets the current route edit layout, with or without the module.
		overlayView.setRouteLayout(routeEditAdditionalControls);
	}

	/**
	 * Both sizes come from the app configuration; loadMap copies them into the extents.
	 */
	public void setMapSize() {
		mapSide = BrinotorApplication.getAppConfig().getBitmapSize();
		maxSide = BrinotorApplication.getAppConfig().getScreenSize();
	}

	/**
	 * Starts the download service; the first-download install mode is entered only during startup
	 * and while "FIRSTDOWNLOADSTARTED" is still false.
	 */
	private void startDownloadService() {
		boolean firstDone = mPreferences.getBoolean("FIRSTDOWNLOADSTARTED",
				false);
		mActivity.startService(downloadService);
		if (firstDone == false && startup) {
			mNMainView.setDownloadInstallMode();
		}
		// The ski receiver is registered on every call; onPause unregisters it.
		mNMainView.registerSKIReceiver();

	}



	public void onResume() {
        // The console root is looked up again because each onCreate sets a new layout.
        trackConsoleRootView = mActivity.findViewById(R.id.completeskitrack);
        Activity parent = mActivity.getParent();
        // Inside InfoActivity or in PlaybackMainActivity the track console is hidden; otherwise
        // the last shown console returns.
        if ((parent != null && parent instanceof InfoActivity) || mActivity instanceof PlaybackMainActivity) {
            trackConsoleRootView.setVisibility(View.GONE);
        } else {
            if (isRouteConsoleShownInSki) {
                showRouteConsoleSki();
            } else {
                showTrackConsoleSki();
            }
        }
        if(null == mActivity.getParent()) {}
		// Token refresh with this as listener leads to onGetTokenSucceed, which configures
		// products; it is done only while products are unconfigured and the connection is up.
		if (!InAppProductsManager.isConfigured() && ApplicationCommonCostants.isConnectionAlive) {
			Log.i(TAG, "onResume, calling products manager");
			GetToken t = GetToken.GETTOKENINSTANCE;
			t.refreshToken(this);
		}
		doNotSaveMapInfo=false;
		if (disableMapRefresh) {
			disableMapRefresh = false;
		}

        // Starts the map drawing thread; onPause destroys it, so each resume gets a fresh one
        // sharing drawingThreadHandler.
        mapview.startDrawingThread(drawingThreadHandler);
		overlayView.setHandler(drawingThreadHandler);

		// UdsManager gets the activity before its service starts; onPause unsets it again.
		UdsManager.setMainActivity((MainActivityInterface) mActivity);
		mActivity.startService(mUdsManager);

		// Starts the UGC worker and sends any queued UGC uploads through the shared callback.
		UgcNetManager instance = UgcNetManager.getInstance();
		instance.startUGCThread();
		instance.uploadAllData(getUploadUgcDataCallback());

        if(mAccountRequests != null)
			mAccountRequests.startRequestsThread();
		HashMap<String,Vector<InAppBillingProduct>> tmpProductMap = InAppProductsManager.getProductsMap();
		Vector<InAppBillingProduct> tmpProductVector = null;
		if(null != tmpProductMap) {
			tmpProductVector = tmpProductMap.get("PURCHASED");
		}
		boolean ugc_on;
		// UGC defaults to off for a boating build with no purchased product, and to on otherwise;
		// an explicit "UGC_ON" value always wins.
		if(ApplicationCommonCostants.isBoating() && (tmpProductVector == null || tmpProductVector.size() <= 0) ) {
			ugc_on = mPreferences.getBoolean("UGC_ON", false);
		}
		else {
			ugc_on = mPreferences.getBoolean("UGC_ON", true);
		}

		// The resolved value is written back, so later reads and the settings screen see the same
		// value.
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean("UGC_ON", ugc_on);
		editor.commit();
		// Starts or stops the five-minute UGC refresh timer.
		activateUgc(ugc_on);

		try {
			NLocationManager.getInstance().setMain(mNMainView);
		} catch (Exception e1) {e1.printStackTrace();}

		Location gpsLocation = null;
		try {
			// The map language is the two-letter system language in upper case, and anything other
			// than IT, FR, ES or DE falls back to EN; "pt" becomes "PT" and then "EN".
			Locale locale = Locale.getDefault();
			Log.i("LANGUAGE ",""+locale.getLanguage().toUpperCase(locale));
			String lan =locale.getLanguage().toUpperCase(locale); 
            if (!lan.equals("IT") && !lan.equals("FR")  && !lan.equals("ES")&& !lan.equals("DE")){
                lan = "EN";
            }
			NavManager navManager = BrinotorApplication.getAppConfig().getNavManager();
			navManager.syncSetLanguage(lan);

			// UGC drawing is enabled only below 13 metres per pixel; the refresh timer uses 13.0
			// or less.
			if (extents.metersPerPixel<13) navManager.syncActivateUgc(ugc_on);
            else navManager.syncActivateUgc(false);
			// The location manager is initialised again with the current main view, since this
			// instance may have a new one.
			NLocationManager.init(mActivity.getApplicationContext(), mNMainView);

			NLocationManager locationManager = NLocationManager.getInstance();

			NOverlayView overview = mNMainView.getOverlayView();

			// With GPS on, the last location is kept for the banner request and a location update
			// is forced so the overlay draws the GPS icon.
			if (locationManager!=null && locationManager.isEnabled()) {
				gpsLocation = locationManager.getLastGpsLocationForBanner();
				locationManager.forceGpsLocationChanged();
				if (overview.showGpsIcon(true))
					overview.setViewsInPosition();
			} else {
                // With GPS off, the location button leaves follow mode, the icon is hidden, and
                // pins not showing a distance are drawn as plain, unconnected pins.
                if(locationButtonManager != null)
                    locationButtonManager.setUnlinkedMode();
				overview.hideGpsIcon();
				if (!overview.isDistanceVisible()){
                    overview.pin1.connected = overview.pin2.connected = false;
					overview.pin1.setIconId(R.drawable.pin);
					overview.pin2.setIconId(R.drawable.pin);
				}
			}
		} catch (Exception e1) {e1.printStackTrace();}

		Intent currentIntent = mActivity.getIntent();

		// Intent extras and actions decide trials, playback, sight, tide pins and wind; handled
		// actions are removed so the next resume does not repeat them.
		handleIntent(currentIntent);

		// Banners are loaded only on the main map screen.
		if (isInMainMap()) {
			mBanner.setContext(mActivity);
			mBanner.restoreCookieStore();
			mBanner.startThread();
		}
		showGiftDialogIfNeeded();

		String action = "";
		if (currentIntent != null && currentIntent.getAction() != null) {
			action = currentIntent.getAction();
		}

		boolean firstDone = mPreferences.getBoolean("FIRSTDOWNLOADSTARTED", false);

		mRouter = SkiRouteManager.getInstance();

		// Playback and the sight screen do not use ski routes, so the router is attached only
		// outside them.
		if (!playbackMode && !action.equals("it.brinotor.myinfo.SIGTH_ACTION")) {
			mRouter.setOverlay(mNMainView.getOverlayView());
			mRouter.setmListener(this);

			if (!action.equals("it.brinotor.myinfo.SIGTH_ACTION") && !playbackMode) {
				// The download service starts when ski resort downloads are enabled or the first
				// download has not started yet.
				if(ApplicationCommonCostants.DOWLOAD_SKI_RESORT || !firstDone) {
					startDownloadService();
				}
			}
		}

		boolean bindToService;

		// Playback and sight do not bind to TrackService; every other resume binds on the
		// application context, and onPause unbinds.
		if (playbackMode || action.equals("it.brinotor.myinfo.SIGTH_ACTION")) {
			bindToService = false;
		} else {
			bindToService = true;
		}

		if (bindToService) {
			mIntentTrackService = new Intent(mActivity.getApplicationContext(), TrackService.class);
			mActivity.getApplicationContext().bindService(mIntentTrackService, this, Context.BIND_AUTO_CREATE);
		}

		// On the startup resume, a saved route state of 5 updates the route button from the track
		// button, and the router redraws its state on the overlay.
		if (startup) {
			if (!playbackMode && !action.equals("it.brinotor.myinfo.SIGTH_ACTION")) {
				if (mRouter.getCurrentState() == 5) {
					if (trackButton.isActive()) {
						routeButton.setRouteState(1);
					} else {
						routeButton.setRouteState(2);
					}
				}
				mRouter.applyState(overlayView);
			}

			if (alreadServingStartup == false) {
				alreadServingStartup = true;
				// The first banner request waits 60 s. BannerRunnable holds only weak references,
				// so a null or collected location makes it do nothing.
				if (mBanner != null)
					mHandler.postDelayed(new BannerRunnable(mBanner, gpsLocation), 60000);
			}
		}
		else {
			// Later resumes request a banner at once with the current location.
			if (mBanner != null)
				mBanner.getBanner(gpsLocation);
		}

		// The notifier starts receiving connection changes; onPause removes it again.
		ConnectionBroadcastReceiver.addNotifier(connectionNotifier);
		ApplicationCommonCostants.isConnectionAlive = ConnectionBroadcastReceiver.isConnectionEnabled(mActivity);

		// The tile manager is wired unless the tide/current pin screen is active.
		if (!tideAndCurrentEnabled)
			initTileManager();

		// On the very first run, a boating build inside an S57 area opens the chart selector;
		// otherwise the map zooms in until the banner is visible.
		isFirstStart = mPreferences.getBoolean("first_Start", true);
		if (isFirstStart) {
			mPreferences.edit().putBoolean("first_Start", false).commit();
			if (ApplicationCommonCostants.isBoating() && getMainView().isInsideS57()) {
				startDownloadSelector(this);
			}
			else {
				zoomToShowBannerIfNeeded();
			}
		}

		// From here on the instance is no longer in startup.
		startup = false;
		if (mBarController != null && mBarController.isLoaded())
			mBarController.showSeekBar();

		// Login data is loaded from the saved file once, or an empty file is created if none
		// exists.
		if (SaveLoginInformation.exists()) {
			if (SaveLoginInformation.hasBeenRead() == false) {
				readLoginInformation();
			}
		} else {
			new SaveLoginInformation().saveInfo();
		}
		
		// The overlay listens to GPS while resumed; onPause removes it.
		try {
			NLocationManager.getInstance().addListener(mNMainView.getOverlayView());
			NLocationManager.getInstance().forceGpsLocationChanged();
		} catch (Exception e) { Log.e(TAG, e.toString()); }
		
		Log.i(TAG, "Setup Sonar Charts");
		// Map parameters are sent again, since settings may have changed while paused.
		sendMapParameters();

		if (mNMainView != null) {
			if (overlayView != null) 
				overlayView.setDistanceUnits(settingsData.distanceUnits);
			mNMainView.refreshMap();
		}

		// Active distance pins get their distance label again, and the button state is logged.
		if (mNMainView.getOverlayView().pinsEnabled()) {
			mNMainView.getOverlayView().setDistanceForPins();
			setDistanceButton(true);
		} else {
			mNMainView.getOverlayView().hideBaloonDistance();
		}

		// A route result stored by onActivityResult is applied now, when the view has its size,
		// then cleared so it runs once.
		if (routeResultIntent != null)
			moveToRoute(routeResultIntent, true);
		routeResultIntent = null;

		if(mIsBasemapDownloading) {
			mNMainView.showNewProgressBar();
		}

		// Any purchased navigation product may reset UGC settings, and outside the initial
		// startup, expired product prompts are shown.
		if (!InAppProductsManager.getAllNavProductsPurchased().isEmpty()) {
			SettingsActivity.resetUGCIfNeeded(mActivity.getSharedPreferences("BRINOTOR_SETTINGS_NavSkiEUFree", 0));

			if (!isInitialStartup && !mActivity.isFinishing() && isInMainMap()) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						checkExpiredProducts();
					}
				});
			}
		}

		// Exists only during the initial startup.
		if (updateManager != null) {
			updateManager.checkForUpdate();
		}

		if(isInMainMap())
			RouteManager.onResume();

		// Distance pins that were visible before another screen replaced the overlay are restored
		// from the shared app data.
		if ((((BrinotorApplication)BrinotorApplication.getApplication()).mShareData.mDistanceData.mVisible == true) && (mNMainView.getOverlayView().pinsEnabled() == false)) {
			if ((isInMainMap() == true) && (mNMainView != null))
				restoreDistanceAfterOverlayChanged();
		}

		// Created before updateGeneralInfos, which needs it when a track is active.
		trackInfoUtility = new TrackInfoUtility();
		updateGeneralInfos(null);

		// If a track is pending recovery, restore it
		final int dbId = getRecoveredTrackID();
		// A pending recovery id starts a worker that loads the track into the cache; the handler
		// then renames and saves it on the UI thread and makes it the active track.
		if (dbId != -1) {
			// Created here, on the resuming thread, so the recovery and setTrack run there and not
			// on the worker.
			recoveryHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == 1) {
						recoverTrack(dbId);
						SharedPreferences sharedPreferences = mActivity.getSharedPreferences("it.brinotor.marine.prefs", 0);
						// This clears the whole "it.brinotor.marine.prefs" file, not just
						// "recover_track_id", so the recovery runs once.
						sharedPreferences.edit().clear().commit();
						// The recovered track becomes the active track without recentring the map,
						// because the startUp argument is true.
						setTrack(dbId, true);
					}
				}
			};
			new Thread(new Runnable() {
				@Override
				public void run() {
					fetchRecoveredTrack(dbId);
					// The worker reads the field, so it posts to whichever handler the latest
					// resume created.
					if (recoveryHandler != null)
						recoveryHandler.sendEmptyMessage(1);
				}
			}).start();
		}

	}

	/**
	 * Warms the track cache off the UI thread; the third argument to buildGenericItemFromId is
	 * true, as in recoverTrack.
	 */
	private void fetchRecoveredTrack(int dbId) {
		TrackItem trackItem = BrinotorApplication.getTrackCacheManager().getTrackItem(dbId);
		if (trackItem == null || trackItem.getTrack() == null) {
			TrackItem tmpTi = (TrackItem)Utils.buildGenericItemFromId(BrinotorApplication.getAppContext(), dbId, true);
			BrinotorApplication.getTrackCacheManager().addTrackItemToCache(dbId, tmpTi);
		}
	}

	/**
	 * Returns the "recover_track_id" stored in "it.brinotor.marine.prefs", or -1 when no recovery
	 * is pending.
	 */
	private int getRecoveredTrackID() {
		int recoveredID = -1;
		SharedPreferences sharedPreferences = mActivity.getSharedPreferences("it.brinotor.marine.prefs", 0);
		recoveredID = sharedPreferences.getInt("recover_track_id", -1);
		return recoveredID;
	}

	/**
	 * Keeps a recording that was still in the generic track file: the file is renamed after its
	 * database id, the item is named and saved, and it is removed from the database if the save
	 * fails.
	 */
	private void recoverTrack(int dbId) {
		try {
			TrackItem trackItem = BrinotorApplication.getTrackCacheManager().getTrackItem(dbId);
			// The cache is checked first; if the worker's load failed, the item is built here
			// again.
			if (trackItem == null || trackItem.getTrack() == null) {
				trackItem = (TrackItem) Utils.buildGenericItemFromId(BrinotorApplication.getAppContext(), dbId, true);
				BrinotorApplication.getTrackCacheManager().addTrackItemToCache(dbId, trackItem);
			}
			if(trackItem.getTrack() != null) {

				String tmpTrackFileName = trackItem.getTrack().getFilename();
				int tmpTrackDBID = trackItem.dbId;
				File tmpFile = new File(tmpTrackFileName);
				// Only a file still named "navtrack.ntf" with a positive database id is recovered;
				// other tracks are left alone.
				if(tmpFile.getName().toString().compareTo("navtrack.ntf") == 0 && tmpTrackDBID > 0) {

					// Get the filename and add the database id at the end
					String tmpFilePath = tmpFile.getParent();
					// e.g. "/x/navtrack.ntf" with dbId 42 becomes "/x/navtrack42.ntf" in the same
					// directory.
					String newFileName =  tmpFilePath + "/" + "navtrack" +  Integer.toString(tmpTrackDBID) + ".ntf";
					File newFile = new File(newFileName);
					boolean trackFileFlag = tmpFile.renameTo(newFile);

					// If the rename fails nothing else changes, and the track keeps its old file.
					if(trackFileFlag) {
						trackItem.setExtras("trackData", newFileName);

						// The generated name is used only when it is not empty; otherwise the item
						// keeps its name.
						TrackInfoUtility trackInfoUtility = new TrackInfoUtility();
						String trackName = trackInfoUtility.getNameForTrack(trackItem.getTrack());
						if (!trackName.isEmpty()) {
							trackItem.setName(trackName);
						}
						trackItem.temp = false;
						SkiTrack tmpSkiTrack = new SkiTrack(trackItem);
						// The second argument is true only when a UdsManager exists and its state
						// is not 0.
						if(!tmpSkiTrack.finallySave(this.mActivity.getApplicationContext(),
								UdsManager.getInstance() != null && UdsManager.getInstance().getUdsState() != 0?true:false,
								false)) {
							trackItem.removeFromDb(this.mActivity.getApplicationContext());
						}
					}
				}

			}
		} catch (Exception e) {
			// Any failure during recovery is only logged.
			Log.e(TAG, "Exception during track recovery");
		}
	}

	/**
	 * Shows the gift dialog once per installation on the main map. The flag is written even when
	 * the app is not an upgrade, so the check never runs again.
	 */
	private void showGiftDialogIfNeeded() {
		boolean giftPopupShown = mPreferences.getBoolean("gift_show_flag", false);
		if (giftPopupShown == false && isInMainMap()) {
			if (BrinotorApplication.isUpgradedApp()) {
				InAppProductsManager inAppProductManager = InAppProductsManager.getInstance();
				if (inAppProductManager != null) {
					boolean atLeastOneChartPurchased = inAppProductManager.isAtLeastOneProductPurchasedForType("chart");
					Intent intent = new Intent();
					Resources res = BrinotorApplication.getAppResources();
					// Boating builds with no chart purchase get the "never purchased" texts and an
					// empty first argument; everyone else gets "OK" and the "already purchased"
					// texts.
					if (atLeastOneChartPurchased == false && ApplicationCommonCostants.isBoating()) {
						promptMultiDialog(intent, MultiDialog.DialogType.APPLICATION_GIFT, "",
								Html.fromHtml(res.getString(R.string.gift_dialog_short_message_never_purchased_chart)),
								Html.fromHtml(res.getString(R.string.gift_dialog_message_never_purchased_chart)));
					} else {
						promptMultiDialog(intent, MultiDialog.DialogType.APPLICATION_GIFT, "OK",
								Html.fromHtml(res.getString(R.string.gift_dialog_short_message_already_purchased_chart)),
								Html.fromHtml(res.getString(R.string.gift_dialog_message_already_purchased_chart)));
					}

				}
			}
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putBoolean("gift_show_flag", true);
			editor.commit();
		}
	}

	private void showEndNavPlusTrialNotificationIfNeeded() {
		BackedupCountersManager bcManager = BackedupCountersManager.getInstance();
		bcManager.checkTrialRemainingDays(System.currentTimeMillis());
		boolean showNotification =	bcManager.isTrialStartedForFeature(1) &&
				!bcManager.isTrialActiveForFeature(1);
		if (showNotification) {
			boolean endNotification = mPreferences.getBoolean("NAV_PLUS_TRIAL_END_SHOWN", false);
			if (endNotification == false) {
				Intent intent = new Intent();
				intent.putExtra("TRIAL_NOTIFICATION_TYPE", TrialNotificationDialog.TrialNotificationType.NAV_PLUS_END);
				promptMultiDialog(intent, MultiDialog.DialogType.TRIAL_NOTIFICATION);
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putBoolean("NAV_PLUS_TRIAL_END_SHOWN", true);
				editor.commit();
			}
		}
	}

	private void showEndNavModuleTrialNotificationIfNeeded() {
		BackedupCountersManager bcManager = BackedupCountersManager.getInstance();
		boolean showNotification = bcManager.isTrialStartedForFeature(2) &&
				!bcManager.isTrialActiveForFeature(2);
		if (showNotification) {
			boolean endNotification = mPreferences.getBoolean("ENM_TRIAL_END_SHOWN", false);
			if (endNotification == false) {
				Intent enmTrialIntent = new Intent();
				enmTrialIntent.putExtra("DIALOG_TYPE", ProductDialog.DialogType.ENM_TRIAL_END);
				enmTrialIntent.putExtra("STORE_ID", InAppProductsManager.getNavModuleStoreID());
				enmTrialIntent.putExtra("TYPE", "UPGRADE");
				promptMultiDialog(enmTrialIntent, MultiDialog.DialogType.PRODUCT_RENEW_OR_PURCHASE);
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putBoolean("ENM_TRIAL_END_SHOWN", true);
				editor.commit();
			}
		}
	}

	private void zoomToShowBannerIfNeeded() {
		// Zooms in one step above 4000 metres per pixel; otherwise only ends the running
		// animation.
		if (getMapView().getMetersPerPixel() > 4000) // 4000 is used to check if the banner is visible at this zoom level
			getMainView().zoomUp();
		else
			getMainView().endAnimation();
	}

	/**
	 * Runs on the UI thread: enters the select-download-area mode, ensures a chart selector
	 * handler exists, and broadcasts "handle_chartselector" with the GOV map type's resource id.
	 */
	private void startDownloadSelector(final CommonBase commonBase) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setDownloadInstallTileMode(true);
				if (chartSelectorHandler == null)
					chartSelectorHandler = new ChartSelectorHandler(commonBase);
				Intent intent = new Intent("handle_chartselector");
				int resourceId = MapType.GOV.getResourceId();
				intent.putExtra("chartSelectorModeKey", resourceId);
				broadcastResult(intent);
			}
		});
	}

	/**
	 * Does nothing before onCreate has set the broadcast manager.
	 */
	private void broadcastResult(Intent intent) {
		if (mBroadcastManager != null)
			mBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Reads the pins and which one had the balloon from the shared application data, toggles the
	 * pins back on and checks the distance button.
	 */
	private void restoreDistanceAfterOverlayChanged() {
		Point p1 = ((BrinotorApplication)BrinotorApplication.getApplication()).mShareData.mDistanceData.mDistancePin1;
		Point p2 = ((BrinotorApplication)BrinotorApplication.getApplication()).mShareData.mDistanceData.mDistancePin2;
		mNMainView.getOverlayView().togglePins(p1, p2, ((BrinotorApplication)BrinotorApplication.getApplication()).mShareData.mDistanceData.mBalloonPin);
		setDistanceButton(mNMainView.getOverlayView().pinsEnabled());
		distanceButton.setChecked(true);
	}

    /**
     * Delayed banner request that holds its banner and location weakly, so a pending 60 s post
     * keeps neither alive.
     */
    private static class BannerRunnable implements Runnable {
        private WeakReference<GetBanner> banner;
        private WeakReference<Location> location;

        BannerRunnable(GetBanner getBanner, Location gpsLocation) {
            banner = new WeakReference<GetBanner>(getBanner);
            location = new WeakReference<Location>(gpsLocation);
        }

        @Override
        public void run() {
            final GetBanner mBase = banner.get();
            final Location myLocation = location.get();
            // If either reference is null or gone, no banner is requested.
            if(mBase != null && myLocation != null) {
                mBase.getBanner(myLocation);
            }
        }
    }

    /**
     * True only on the real main map: not the map options, Google map options or nearby articles
     * screens, and the camera button must be visible.
     */
    private boolean isInMainMap() {
        boolean ret = !(mActivity instanceof MapOptionsActivity);
        // Evaluating instanceof on a missing Google class throws NoClassDefFoundError; that case
        // counts as not the main map.
        try{
        	ret = ret & 
       			!(mActivity instanceof GoogleMapsMapOptionsActivity);
        }catch (NoClassDefFoundError e) {
        	ret = false;
        	BrinotorApplication.mNoGoogleClassFound = true;
        }
        ret = ret & !(mActivity instanceof NearbyArticlesMapActivity);
        // Needs the camera button in the layout, because the result of findViewById is used
        // without a null check.
        ret = ret & ((ImageButton)mActivity.findViewById(R.id.camera)).getVisibility() == View.VISIBLE;

        return ret;
    }

    /**
     * Wires the native tile manager to the main view and applies the pending Mode.
     */
    private void initTileManager() {

        tilesService = BrinotorApplication.getAppConfig().getNavManager().getTileManager();
        if (tilesService != null) {
            switch (tilesService.getStatus()) {

                // During a download or install, a pending install or uninstall mode shows the
                // download/install screen.
                case DOWNLOADING:
                case INSTALLING:
                    if (mode != Mode.NORMAL_MODE) {
                        mNMainView.setDownloadInstallMode();
                    }
                    break;
                // When idle, install mode opens the download area selector and uninstall mode the
                // uninstall selector; normal mode returns to the normal map unless playback or
                // sight is active.
                case IDLE:
                    switch (mode) {
                        case INSTALL_MODE:
                            mNMainView.setSelectDownloadAreaMode(false);
                            break;
                        case UNINSTALL_MODE:
                            mNMainView.setSelectUninstallAreaMode();

                            break;
                        default:
                            if (!playbackMode && !sightEnabled)
                                mNMainView.setNormalMode();

                            if (windEnabled) {
                                RelativeLayout ll = (RelativeLayout)mActivity.findViewById(R.id.mainarea);
                                // 8 is View.GONE; flag 1 hides the controls that the wind screen
                                // does not use.
                                toggleButtons(ll, 8, 1);
                            }
                            break;
                    }
                    break;
                default:
            }

            // The static wifi lock listener is added on every call, so each tile manager gets it.
            tilesService.addListener(wifiLockListener);
            mNMainView.setTileManager(tilesService);

            // Reset mode.
            mode = Mode.NORMAL_MODE;
        }
    }

    /**
     * Shows at most one renewal prompt per call: the first expired Nav+ product that is not in the
     * purchased list and has not been prompted for before.
     */
    private void checkExpiredProducts() {
        Vector<InAppBillingProduct> productsVector = InAppProductsManager.getInstance().getAllNavProductsVector();
        Vector<InAppBillingProduct> purchasedVector = InAppProductsManager.getAllNavProductsPurchased();
        Intent showIntent = null;

        for ( InAppBillingProduct product : productsVector) {
            if (product.isNavPlus() && product.ismExpired() && !purchasedVector.contains(product)) {
                String productID = product.getmStore_ID();
                // The prompt flag is stored per store id, so each product is prompted once, and
                // the flag is written before the dialog opens.
                String key = "didShowProductRenewPrompt" + productID;
                boolean didShowPrompt = mPreferences.getBoolean(key, false);

                if (didShowPrompt)
                    continue;

                showIntent = new Intent();
                showIntent.putExtra("STORE_ID", productID);
                showIntent.putExtra("TYPE", "npl");
                showIntent.putExtra("DIALOG_TYPE", it.brinotor.ui.dialogs.ProductDialog.DialogType.RENEW);

                SharedPreferences.Editor editor = mPreferences.edit();
                editor.putBoolean(key, true);
                editor.commit();
                // Stops at the first product needing a prompt; others wait for a later resume.
                break;

            }
        }

        if (showIntent != null)
            promptMultiDialog(showIntent, MultiDialog.DialogType.PRODUCT_RENEW_OR_PURCHASE);
    }

    /**
     * Shows a MultiDialog, or a plain dialog of the same type in the Google map activity or when
     * MultiDialog.show throws IllegalStateException.
     */
    public void promptMultiDialog(Intent intent, MultiDialog.DialogType dialogType, CharSequence... args) {
        boolean isGoogleMainActivityInstance = false;
        try {
        	isGoogleMainActivityInstance = mActivity instanceof GoogleMapsMainActivity;
        }
		catch (NoClassDefFoundError e) {	//Thrown if the Google Maps classes are missing
			Log.e(TAG, "message = " + e.toString(), e); 
			BrinotorApplication.mNoGoogleClassFound = true;
		}
		if (!isGoogleMainActivityInstance) {
			MultiDialog newDialog = MultiDialog.newInstance(dialogType, intent, args);
	        try {
		        newDialog.show(mActivity, "MultiDialog");
	        }catch (IllegalStateException e) {
	        	promptMultiDialogForGoogleActivity(intent, dialogType, args);
	        }
		}
		else {
			promptMultiDialogForGoogleActivity(intent, dialogType, args);
		}
    }

    private void promptMultiDialogForGoogleActivity(Intent intent, MultiDialog.DialogType dialogType, CharSequence... args)
    {
    	// APPLICATION_GIFT reads args[0] to args[2] and so needs three arguments; the other types
    	// ignore args, and any other type shows nothing.
    	switch (dialogType) {
			case PRODUCT_RENEW_OR_PURCHASE:
			{
				ProductDialog productDialog = new ProductDialog(mActivity);
				productDialog.updateConfiguration(intent);
				productDialog.show();
			}
			break;
			
			case APPLICATION_GIFT:
			{
				GiftUpdateDialog giftDialog = new GiftUpdateDialog(mActivity, args[0], args[1], args[2]);
				giftDialog.show();
			}
			break;

			case TRIAL_NOTIFICATION:
			{
				TrialNotificationDialog trialDialog = new TrialNotificationDialog(mActivity);
				trialDialog.updateConfiguration(intent);
				trialDialog.show();
			}
			break;
		}
    }

    /**
     * True only while a tile manager exists and reports DOWNLOADING.
     */
    public boolean isTileManagerDownloading() {
        boolean ret = false;
        if (tilesService != null){
            if (tilesService.getStatus() == NavTileManager.Status.DOWNLOADING){
                ret = true;
            }
        }

        return ret;
    }



    /**
     * Synchronized because UGC can be switched on from onResume and from outside through
     * extActivateUGC.
     */
    private synchronized void activateUgc(final boolean ugc_on) {
        final UgcNetManager instance = UgcNetManager.getInstance();
        // Turning UGC off cancels the timer; the field keeps the cancelled object.
        if (!ugc_on) {
            if (mUgcRefreshTimer != null) {
                mUgcRefreshTimer.cancel();
            }
        } else {
            mUgcRefreshTimer = new Timer();
            // 5 * 60 * 1000 = 300,000 ms between refreshes; the first refresh runs at once, with
            // delay 0.
            final long delay = 5 * 60 * 1000;
            mUgcRefreshTimer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {
                    // Runs on the timer thread and reads the shared static extents; above 13
                    // metres per pixel no UGC is requested.
                    if (extents.metersPerPixel <= 13.0) {
                        instance.refreshUGCData(extents, mUgcListner);
                    }
                }
            }, 0, delay);
        }
    }

    public void extActivateUGC(boolean ugc_on) {
        activateUgc(ugc_on);
    }


    /**
     * Called with every child activity result. First the request code picks a handler, then some
     * result codes act regardless of request, and finally the route state and markers are checked.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG,
              "requestCode " + requestCode + " resultCode " + resultCode);

        // Cleared first, so only results that store it again (request 11 result 3, or quick info
        // result 21) are applied by the next onResume.
        routeResultIntent = null;
        if (mNMainView != null) {
            mNMainView.updateRoute();
            if (mNMainView.getOverlayView() != null) {
                mNMainView.getOverlayView().disableUGC();
            }
        }

        boolean routeJustCreated = false;
        // UGC edit results (41, 42, 43 and 16724) keep their own force-discard setting; every
        // other result lets UGC updates apply again.
        if (resultCode != 43 &&
            resultCode != 41 &&
            resultCode != 42 &&
            resultCode != 16724 )

            UgcNetManager.getInstance().setForceDiscardUpdate(false);


        switch (requestCode) {
            case 3: {
                handleDetailedInfoRequest(requestCode, resultCode, data);
                break;
            }
            case 2: {
                handleSearchRequest(requestCode, resultCode, data);
                break;
            }
            case 1: {
                handleQuickInfoRequest(requestCode, resultCode, data);
                break;
            }
            case 20: {
                switch (resultCode) {
                    case 5:
                        setRoute(requestCode, data);
                        break;
                }
                break;
            }
            // Camera result: a cancelled capture returns before the route and marker checks at the
            // end of this method.
            case 8: {

                switch (resultCode) {
                    case Activity.RESULT_CANCELED:
                        return;
                    default:
                        // The photo is built from the saved Uri and the last position; the Uri is
                        // cleared whatever the outcome.
                        GeoPhoto photo =
                                Utils.processImage(data, mActivity, picture, mSavedLastX, mSavedLastY);
                        picture = null;
                        // A null photo shows the camera error; otherwise the photo is attached to
                        // the active track if that track is being edited.
                        if (photo == null) {
                            Utils.showCameraErrorAlert(mActivity);

                        } else {
                            int idPhoto = photo.dbId;
                            //if we are currently editing a track
                            if (mActiveTrackItem != null && mActiveTrackItem.editing) {
                                mActiveTrackItem.addPhotoDbId(idPhoto);
                                mActiveTrackItem.commitOnDb(mActivity);
                            }
                        }

                }
                break;
            }
            // Settings result: install or uninstall stores a pending Mode, and 9 re-sends map
            // parameters, units and forecast state when the navigation module is not present.
            case 9: {
                switch (resultCode) {
                    case INSTALLTILEMODE:
                        mode = Mode.INSTALL_MODE;
                        break;
                    case UNINSTALLTILEMODE:
                        mode = Mode.UNINSTALL_MODE;
                        break;
					case 9:
                        if (!Utils.isNavigationModuleAvailable(mActivity)) {
                            SettingsData s = SettingsData.getInstance(mActivity);
                            sendMapParameters();
                            mNMainView.getOverlayView().setDistanceUnits(s.distanceUnits);

                            if (!s.windForecast) {
                                Log.i("COMMONBASE", "disable forecast");
                                disableForecast();
                            }
                            mNMainView.refreshMap();
                        }
						break;
                }

                break;
            }
            // A route search result (3) is stored and applied in onResume, when the map has its
            // size.
            case 11: {
                switch (resultCode) {
                    case 3:
                        routeResultIntent = data;
                        break;
                }
                break;
            }
            case 30: {
                // The search container hidden by searchMarinas is shown again on return.
                if (myInfoL != null) {
                    View container;
                    container = myInfoL.findViewById(R.id.searchcontainer_l);
                    if (container != null) {
                        container.setVisibility(View.VISIBLE);
                    }
                }

                switch (resultCode) {
                    case 3: {
                        // Result 3 from the search keeps the extents on recreation and moves to
                        // the chosen item.
                        mDontReloadExtents = true;
                        moveTo(data);
                        break;
                    }
                    case 4: {
                        navTo(data);
                        break;
                    }

                    case 5: {
                        setRoute(requestCode, data);
                        break;
                    }
                    case 7: {
                        setTrack(data);
                        break;
                    }
                    case 16382: {
                        // Result 16382 finishes the parent with the same code only when the
                        // parent's intent has "dont_finish_on_add" set to true; with no parent
                        // nothing finishes.
                        Activity parent = mActivity.getParent();
                        boolean haveToFinish;
                        if (parent == null) {
                            parent = mActivity;
                            haveToFinish = false;
                        } else {
                            haveToFinish = parent.getIntent().getBooleanExtra("dont_finish_on_add", false);
                        }
                        if (haveToFinish) {
                            parent.setResult(16382);
                            parent.finish();
                        }
                        // Returns early, so the route and marker checks after the switch are
                        // skipped.
                        return;
                    }
                    case 92321:
                        mActivity.finish();
                        break;
                }
                break;
            }
            case REQUEST_CODE_MENU: {
                handleMenuRequest(requestCode, resultCode, data);
                break;
            }
            // Result 100 from SkiTrackActivity means the track was deleted there, so the graph
            // button is hidden.
            case SKITRACK: {
                switch (resultCode) {
                    case 100:
                        skiGraphButton.setVisibility(View.INVISIBLE);
                        FlurryAgent.logEvent("Home Screen - Stop&Delete button pressed");
                        break;
                }
                break;
            }
            // These four cases fall through into one another. Request ADVANCED_ROUTE_DETAILS with
            // result 100 and activeLeg 2 calls setCurrentWaypointIndex(2), then
            // changeWPInEditMode(2), skips the footer update (only 103 or 104), and calls
            // setCurrentWaypointIndex(2) again in case 5.
            case ADVANCED_ROUTE_DETAILS: {
                switch (resultCode) {
                    case 100:
                        if (Utils.isNavigationModuleAvailable(mActivity) && data != null) {
                            int activeLeg = -1;
                            Bundle bundle = data.getExtras();
                            if (bundle != null) {
                                activeLeg = bundle.getInt("activeLeg", -1);
                            }
                            overlayView.setCurrentWaypointIndex(activeLeg);
                        }
                        break;
                }
                // falls through
            }
            case it.brinotor.enm.EditRouteController.ROUTE_DETAILS_FROM_EDIT_MODE: {
                switch (resultCode) {
                    case 100:
                        if (Utils.isNavigationModuleAvailable(mActivity) && data != null) {
                            int activeLeg = -1;
                            Bundle bundle = data.getExtras();
                            if (bundle != null) {
                                activeLeg = bundle.getInt("activeLeg", -1);
                            }
                            if (activeLeg > -1) {
                                overlayView.changeWPInEditMode(activeLeg);
                            }
                        }
                        break;
                }
                // falls through
            }
            case 102: {
                switch (resultCode) {
                    case 103:
                    case 104:
                        // Results 103 and 104 refresh the route details footer, then fall into
                        // case 5.
                        mNMainView.routeDetailsController.updateRouteDetailsFooter();
                }
                // falls through
            }
            case 5: {
                switch (resultCode) {
                    case 100:
                        if (Utils.isNavigationModuleAvailable(mActivity) && data != null) {
                            int activeLeg = -1;
                            Bundle bundle = data.getExtras();
                            if (bundle != null) {
                                activeLeg = bundle.getInt("activeLeg", -1);
                            }
                            overlayView.setCurrentWaypointIndex(activeLeg);
                        }
                        break;
                }
                break;
            }
        }

        // These checks use the result code alone, so any child activity can trigger them.
        if (resultCode == START_ADVANCED_MAP_OPTIONS) {
            final Intent intent = new Intent(mActivity.getApplicationContext(), MapOptionsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mActivity.startActivity(intent);
        } else if (resultCode == REQUEST_BASEMAP_DOWNLOAD) {
            shouldShowAttention = false;
            disableMapRefresh = true;
            basemapDownloadAction(data);
        } else if (resultCode == REQUEST_FIRST_NPLUS_MAP_UPDATE) {
            shouldShowAttention = false;
            disableMapRefresh = true;
            if (!mNMainView.firstNPlusMapDownload) {
                initChartSelectorHandlerIfNeeded();
                chartSelectorHandler.setSonarButtonVisible();
            }
            showUpdateMapsDialog(data);
        } else if (resultCode == NAV_MODULE_PURCHASED) {
            routeJustCreated = true;
            createAndEditNewRoute();
        }
        // Otherwise the active route is reloaded by id, or cleared if it was deleted meanwhile.
        if (!routeJustCreated)
            checkForActiveRoute();

        if (mNMainView.getOverlayView() != null) {
            mNMainView.getOverlayView().refreshMarkers();
        }

        // The static editing flag is cleared when no route exists, and editing is enabled again
        // when a route is still being edited.
        if (getActiveRoute() == null) {
            it.brinotor.map.NOverlayView.editingRoute = false;
        }

        if (it.brinotor.map.NOverlayView.editingRoute && mNMainView.getOverlayView() != null) {
            mNMainView.getOverlayView().enableEditing();
        }
    }

    private void initChartSelectorHandlerIfNeeded() {
        if (chartSelectorHandler == null){
            chartSelectorHandler = new ChartSelectorHandler(this);
        }
    }

    /**
     * "Select area" opens the chart selector for the first Nav+ download, "Update all" refreshes
     * every region, and cancelling asks the main view for the login dialog.
     */
    private void showUpdateMapsDialog(Intent data) {
        AlertDialog.Builder updateMapDialog = new AlertDialog.Builder(mActivity);
        final CommonBase base = this;

        updateMapDialog.setTitle(R.string.brinotor_plus_purchased);
        updateMapDialog.setMessage(R.string.update_all_your_maps);
        updateMapDialog.setPositiveButton(R.string.select_area, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                FlurryAgent.logEvent("Nav+ Unlocked Alert Select Area");
                mNMainView.firstNPlusMapDownload = true;
                startDownloadSelector(base);
                dialog.dismiss();
            }
        });
        updateMapDialog.setNeutralButton(R.string.update_all, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                FlurryAgent.logEvent("Nav+ Unlocked Alert Update All");
                updateAllMapsNavPlus();
                dialog.dismiss();
            }
        });
        updateMapDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mNMainView.showLoginDialogNPlusFirstDownload();
            }
        });

        updateMapDialog.show();
    }

    /**
     * Marks the first Nav+ download, leaves the single-app view, enters download/install mode,
     * refreshes the downloaded regions and starts the tile update thread.
     */
    private void updateAllMapsNavPlus() {
        initChartSelectorHandlerIfNeeded();
        mNMainView.firstNPlusMapDownload = true;
        overlayView.disableSingleAppView();
        mNMainView.setDownloadInstallMode();
        NavBasemapsDownloader downloader = BrinotorApplication.getNavBasemapsDownloader();

        downloader.refreshDownloadedRegions();
        mNMainView.startUpdateTilesThread();
    }

    private void basemapDownloadAction(Intent data) {

        // The region is remembered so that the finishing status callback can centre the map on it.
        String regionCode = data.getStringExtra("PRODUCT_STORE_ID");
        mLatestRegionPurchased = regionCode;
        Log.i(TAG, "CommonBase received download request for region " + regionCode);

        String[] regionCodes = {regionCode};
        startBasemapDownload(regionCodes);

        //reset UGC if needed
        SettingsActivity.resetUGCIfNeeded(mPreferences);

    }

    private void setTrack(Intent data) {
    }

    private void recoveryTrack() {
    }

    private void setTrack(int dbId, Boolean startUp) {
        // The track button is reset before the track changes.
        setTrackButton(0);
        try {

            // The cache is checked first; a missing item or one without a track is built from the
            // database and cached.
            mActiveTrackItem = BrinotorApplication.getTrackCacheManager().getTrackItem(dbId);
            if (mActiveTrackItem == null || mActiveTrackItem.getTrack() == null) {
                mActiveTrackItem = (TrackItem) Utils.buildGenericItemFromId(mActivity, dbId);
                BrinotorApplication.getTrackCacheManager().addTrackItemToCache(dbId, mActiveTrackItem);
            }

        } catch (ClassCastException e) {
            recoveryTrack();
            e.printStackTrace();
            return;
        } catch (NullPointerException e) {
            e.printStackTrace();
            mActiveTrackItem = null;
        }

        // A valid item gets a new SkiTrack wrapper and leaves edit mode; otherwise both are
        // cleared and the views show no track.
        if (mActiveTrackItem != null) {
            mActiveTrackItem.editing = false;
            skiTrack = new SkiTrack(mActiveTrackItem);

        } else {
            mActiveTrackItem = null;
            skiTrack = null;
        }
        mNMainView.setTrack(mActiveTrackItem);
        overlayView.setTrack(mActiveTrackItem);
        // Startup restores keep the saved map position; other calls centre on the track.
        if (mActiveTrackItem != null && !startUp) {
            mNMainView.setCenter(mActiveTrackItem.getPoint(), true);
        }

    }

    /**
     * Opens MyInfoSearch centred on the map; with startSearch true, the search box text is passed
     * as the query.
     */
    private void searchMarinas(boolean startSearch) {
        View container = myInfoL.findViewById(R.id.searchcontainer_l);

        if (container != null) {
            container.setVisibility(View.GONE);
        }

        Intent i = new Intent(mActivity, MyInfoSearch.class);

        // The centre is the midpoint of the extents; e.g. west 1000 and east 3000 give centerX
        // 2000.
        int centerX = (extents.getWest() + ((extents.getEast() - extents.getWest()) / 2));
        int centerY = (extents.getSouth() + ((extents.getNorth() - extents.getSouth()) / 2));

        i.putExtra("centerX", centerX);
        i.putExtra("centerY", centerY);
        if (startSearch) {
            i.putExtra("startSearch", true);
            i.putExtra("key", searchBox.getText().toString());
        }

        // Request 30 brings the result back to the MYINFO branch of onActivityResult.
        mActivity.startActivityForResult(i, 30);
    }

    /**
     * Enters the tide/current pin screen: portrait, a hint toast, the map centred on the pin at
     * zoom level 501, the pin balloon open and the controls hidden.
     */
    private void showTideAndCurrentPin(int type, int pos, int x, int y) {
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Toast.makeText(mActivity, R.string.selectpin, Toast.LENGTH_LONG).show();
        mapview.setCenterAtZoomLevel(new Point(x, y), 501);
        overlayView.setPosition(type, pos, x, y);
        overlayView.toggleBaloonInit(true);
        tideAndCurrentEnabled = true;
        RelativeLayout ll = (RelativeLayout)mActivity.findViewById(R.id.mainarea);
        // Flag 2 matches no case in toggleButtons, so only its shared tail runs, here with
        // View.GONE.
        toggleButtons(ll, 8, 2);
        overlayView.invalidate();
    }
	
	/**
	 * Shows the sight (my info) screen. The container is built only once per instance; the search
	 * box listeners are set up again on every call.
	 */
	private void showSight(){
		overlayView.enableMyInfoSight();
		RelativeLayout mainarea = (RelativeLayout) mActivity.findViewById(R.id.mainarea);
		overlayView.disableMyInfoSight();
		// mode 1: hides zoom, search, camera and chart selector buttons
		toggleButtons(mainarea, View.GONE, 1);
		Log.i(TAG,"show sigth: "+extents.getEast());
		// The logo shows only for the TERRAIN and BING overlays, each with its own drawable.
		final boolean showLogo = (settingsData.mapOverlayV2 == MapOptionsWorker.MapOverlay.TERRAIN)|| (settingsData.mapOverlayV2 == MapOptionsWorker.MapOverlay.BING);
		final int logVisibility = showLogo ? View.VISIBLE : View.INVISIBLE;
		// -1 means no drawable is set on the logo view.
		final int resID = showLogo ? (settingsData.mapOverlayV2 == MapOptionsWorker.MapOverlay.TERRAIN ? R.drawable.osmlogo : R.drawable.binglogo): -1;
		// The container, scale text, pin thread and pin requests are set up only on the first
		// call, guarded by sightEnabled.
		if (!sightEnabled) {
			
			// force portrait orientation on phones
			if (!mActivity.getResources().getBoolean(R.bool.isTablet)) {
				mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			
			final LayoutInflater mInflater = (LayoutInflater) mActivity.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
			View v =mInflater.inflate(R.layout.myinfocontainer, null);
			myInfoL= (LinearLayout)v.findViewById(R.id.stc);
			Utils.setViewOnClickListener(myInfoL, R.id.zoomdown, mNMainView);
			Utils.setViewOnClickListener(myInfoL, R.id.zoomup, mNMainView);
			Utils.setViewOnClickListener(myInfoL, R.id.locationButton, this);
			Utils.setViewVisibility(myInfoL, R.id.googleLogo, logVisibility);
			if(resID!=-1){
				ImageView iv = (ImageView)myInfoL.findViewById(R.id.googleLogo);
				iv.setImageResource(resID);
			}
			final View scaleSightsLine = myInfoL.findViewById(R.id.scaleText);
			mNMainView.setSight((CompoundButton) myInfoL.findViewById(R.id.locationButton), scaleSightsLine);
			overlayView.setSightScaleText(scaleSightsLine);
			mainarea.addView(myInfoL);
			
			sightEnabled =true;
			Utils.setViewVisibility(v, R.id.confirmButton, View.GONE);
			TextView confirmTV = (TextView)v.findViewById(R.id.confirmText);
            confirmTV.setText(R.string.pinoverlayhinte);
            // 10 raw pixels of bottom padding, not scaled by density.
            int px = 10;
            confirmTV.setPadding(0, 0, 0, px);
            
			mNMainView.startSKIPinThread();
			mNMainView.manageSkiPinRequests();
			
			overlayView.disableSightOverlay();
		}

		searchBox = (EditText)myInfoL.findViewById(R.id.myInfoSearch);
		searchBox.setOnClickListener(this);
		searchBox.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, android.view.KeyEvent event)
			{
				// Enter or D-pad centre on key-down runs the search and hides the keyboard; key-up
				// and other keys are not consumed.
				switch (keyCode){
				case KeyEvent.KEYCODE_ENTER:
				case KeyEvent.KEYCODE_DPAD_CENTER:
					if(event.getAction()==android.view.KeyEvent.ACTION_DOWN){
						searchMarinas(true);
						InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(
								Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
						return true;
					}
				}
				return false;
			}
		});

		Button searchBtn = (Button) myInfoL.findViewById(R.id.myInfoSearchButton);
		searchBtn.setOnClickListener(this);

		// The confirm button hands orientation back to the system after 500 ms.
		Button confirmButton = (Button) myInfoL.findViewById(R.id.confirmButton);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mHandler.postDelayed(new Runnable(){
					@Override
					public void run() {
						mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					}
				},500			);
			}
		});

	}
	private MyInfoDescriptor saveCurrentLocation(){
		int x = 	extents.getWest() 	+ ((extents.getEast()  - extents.getWest() ) /2);
		int y = 	extents.getSouth() 	+ ((extents.getNorth() - extents.getSouth()) /2);
		y+=calcMoveToOffsetY(1.5f);
		final MyInfoDescriptor mid = MyInfoDescriptor.createInfoDescriptor(x, y,locationName,(Context)mActivity);
		if(mid==null)
			return null;
		return mid;
	}

	/**
	 * Shows or hides controls for a screen mode. Flag 3 hides the main controls and returns; every
	 * other flag also runs the shared tail below.
	 */
	protected void toggleButtons(RelativeLayout mainarea, int v, int flags ) {
		switch (flags) {
		case 0:
			// my-info mode: only zoom buttons
			Utils.setViewVisibility(mainarea, R.id.zoomup, v);
			Utils.setViewVisibility(mainarea, R.id.zoomdown, v);
			
			break;
		// Flag 1 also hides search, camera and chart selector and sets the location button to v,
		// before the shared tail applies v to search and camera in the main area.
		case 1:
			// wind mode
			Utils.setViewVisibility(mainarea, R.id.zoomup, v);
			Utils.setViewVisibility(mainarea, R.id.zoomdown, v);
			Utils.setViewVisibility(mActivity, R.id.searchButton, View.GONE);
			Utils.setViewVisibility(mActivity, R.id.camera, View.GONE);
			Utils.setViewVisibility(mainarea, R.id.searchButton, View.GONE);
			Utils.setViewVisibility(mainarea, R.id.camera, View.GONE);
			Utils.setViewVisibility(mainarea, R.id.chart_selector_button, View.GONE);
			locationButtonManager.setVisibility(v);
			break;
		case 3:
			// ski mode: hide everything and stop here
			Utils.setViewVisibility(mainarea, R.id.zoomup, View.GONE);
			Utils.setViewVisibility(mainarea, R.id.zoomdown, View.GONE);
			Utils.setViewVisibility(mActivity, R.id.searchButton, View.GONE);
			Utils.setViewVisibility(mActivity, R.id.camera, View.GONE);
			Utils.setViewVisibility(mActivity, R.id.lowerMenu, View.GONE);
			Utils.setViewVisibility(mActivity, R.id.distanceButton, View.GONE);
			Utils.setViewVisibility(mActivity, R.id.locationButton, View.GONE);
			Utils.setViewVisibility(mActivity, R.id.scaleLayout, View.GONE);
			// Flag 3 returns before the tail, so settings, the logo and the scale stay as they
			// were.
			return;
		default:
			break;
		}

		// Shared tail: v goes to search, camera, lower menu, settings and distance buttons; the
		// logo follows the overlay, and the scale layout is always made invisible.
		Utils.setViewVisibility(mainarea, R.id.searchButton, v);
		Utils.setViewVisibility(mainarea, R.id.camera, v);
		Utils.setViewVisibility(mainarea, R.id.lowerMenu, v);
		Utils.setViewVisibility(mainarea, R.id.settingsButton, v);
		final boolean showLogo = (settingsData.mapOverlayV2 == MapOptionsWorker.MapOverlay.TERRAIN)|| (settingsData.mapOverlayV2 == MapOptionsWorker.MapOverlay.BING);
		final int logVisibility = showLogo ? View.VISIBLE : View.INVISIBLE;
		Utils.setViewVisibility(mainarea, R.id.googleLogo, logVisibility);
		Utils.setViewVisibility(mainarea, R.id.distanceButton, v);
		Utils.setViewVisibility(mainarea, R.id.scaleLayout, View.INVISIBLE);


	}
	/**
	 * Reloads the active route by id. If it was deleted, it leaves navigation and edit modes and
	 * is cleared; otherwise it takes the stored name. Returns whether a route is still active.
	 */
	private boolean checkForActiveRoute()
	{
		// Routes with a negative id, i.e. not yet saved, are left as they are.
		if(getActiveRoute()!=null&&getActiveRoute().dbId>-1){
			Route mnoRoute=Route.loadRoute(getActiveRoute().dbId, mActivity.getApplicationContext(),null);
			if(mnoRoute==null){
				if(RouteManager.getRoute().isInNavigationMode()){
					RouteManager.disableNavigationMode();
				}							
				if(RouteManager.getRoute().isInEditMode()){
					RouteManager.disableEditMode();
				}
				RouteManager.clearRoute();
			}else{
				getActiveRoute().setName(mnoRoute.getName());
			}
		}
		return getActiveRoute()!=null;
	}
	/**
	 * Closes the balloon, stops and hides the wind view and detaches it from the overlay, so it
	 * does not come back by itself.
	 */
	public void disableForecast(){
		overlayView.hideBaloon();
		winds.disable();
		winds.setReactivate(false);
		winds.setVisibility(View.GONE);
		overlayView.setWinds(null);
	}
	public void disableOSM(){
		Log.d("disableOSM", "disableOSM");
		mNMainView.removeOSMView();
	}
	/**
	 * Enables the overlay view for code t only if it is not already enabled for that code.
	 */
	public void enableOSM(int t){
		boolean c =mNMainView.isOSMEnalbed(t);
		Log.i(TAG,"enabled: "+c);
		if(!c){
			mNMainView.enableOSMView(t); 
		}

	}
    /**
     * Opens the wind forecast screen at the point in the bundle. It does work only when the wind
     * view exists and wind is not yet enabled; orientation is set in both cases.
     */
    private void showWind(Bundle bundle) {

		{
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			if (winds!=null&&!windEnabled) {

				// The view's scale value of 809.0 is set before centring on the bundle's x and y.
				mNMainView.setCenter(809.0);
				int x = bundle.getInt("x");
				int y = bundle.getInt("y");
				mNMainView.setCenter(new Point(x,y),false);
				String nameOfLocation = bundle.getString("name");
				// A missing name shows as an empty place label.
				if(nameOfLocation==null)nameOfLocation="";
				final String name = nameOfLocation;
				windEnabled=true;
				winds.enable();
				winds.setVisibility(View.VISIBLE);

				
				final boolean showLogo = (settingsData.mapOverlayV2 == MapOptionsWorker.MapOverlay.TERRAIN)|| (settingsData.mapOverlayV2 == MapOptionsWorker.MapOverlay.BING);
				final int logVisibility = showLogo ? View.VISIBLE : View.INVISIBLE;
				final int resID = showLogo ? (settingsData.mapOverlayV2 == MapOptionsWorker.MapOverlay.TERRAIN ? R.drawable.osmlogo : R.drawable.binglogo): -1;

				final LayoutInflater mInflater = (LayoutInflater) mActivity.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
				View v =mInflater.inflate(R.layout.mywindcontainer, null);
				myInfoL= (LinearLayout)v.findViewById(R.id.stc);
				Utils.setViewOnClickListener(myInfoL, R.id.zoomdown, mNMainView);
				Utils.setViewOnClickListener(myInfoL, R.id.zoomup, mNMainView);
				Utils.setViewOnClickListener(myInfoL, R.id.locationButton, this);
				Utils.setViewVisibility(myInfoL, R.id.googleLogo, logVisibility);
				if(resID!=-1){
					ImageView iv = (ImageView)myInfoL.findViewById(R.id.googleLogo);
					iv.setImageResource(resID);
				}
				final View scaleSightsLine = myInfoL.findViewById(R.id.scaleText);
				RelativeLayout mainarea = (RelativeLayout) mActivity.findViewById(R.id.mainarea);
				toggleButtons(mainarea, View.GONE, 1);
				mainarea.addView(myInfoL);
				overlayView.setSightScaleText(scaleSightsLine);
                
                // Both the progress and the seek bar run from 0 to 24.
                ProgressBar mProgress = (ProgressBar) myInfoL
                        .findViewById(R.id.MyWindContainerprogressBar);             
                SeekBar mSeekBar = (SeekBar) myInfoL
                        .findViewById(R.id.MyWindContainerSeekBar);                
                mProgress.setProgress(0);
                mProgress.setMax(24);
                mSeekBar.setProgress(0);
                mSeekBar.setMax(24);
                
				TextView hour = (TextView)myInfoL.findViewById(R.id.MyWindContainerHour);
				TextView date = (TextView)myInfoL.findViewById(R.id.MyWindContainerDate);
				ImageButton playButton = (ImageButton)myInfoL.findViewById(R.id.MyWindContainerPlayButton);

				TextView placeName = (TextView) myInfoL
						.findViewById(R.id.MyWindContainerPlaceName);
				placeName.setText(name);

				mBarController = new WindBarController(
						myInfoL,
						playButton,
						mProgress,
						mSeekBar,
						hour,
						date);

				// The seek bar stays hidden until the controller reports loaded; onResume then
				// shows it.
				mBarController.hideSeekBar();
                mBarController.setTimeAndDate(Calendar.getInstance());
				// Closing the balloon when asked is the only action; updateData needs none here.
				mBarController.setWindViewListener(new WindControllerInterface() {

					@Override
					public void dismissBaloon() {
						overlayView.hideBaloon();
					}
					@Override
					public void updateData() {

					}
				});
				winds.setWindBarController(mBarController);

				overlayView.setWinds(winds);
				mNMainView.setWindBarController(mBarController);
			}
		}
	}
	/**
	 * Every menu item is reported as handled.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		default:
			break;
		}
		return true;
	}


	private void removeSelectionFromTrackButton(){

		if(trackButton.isSelected())
		{
		}

	}
	/**
	 * Handles the ski track button. Starting a recording needs GPS; an active recording opens its
	 * action sheet or is deleted; an inactive button resumes a pause or starts a new track.
	 */
	private void manageTrackSki(){

		// When not recording and GPS is off, the error is shown and the button reset; a running
		// recording may still be managed without GPS.
		if(!trackIsRecoding && !checkGpsActiveAndShowErrorIfNot()){
			setTrackButton(0);
		}else{
			if (trackButton.isActive()){
				if (!isRouteConsoleShownInSki){

					// A track with fewer than two valid points is deleted at once, since there is
					// nothing worth saving.
					if(mActiveTrackItem!=null && mActiveTrackItem.getTrack()!=null && mActiveTrackItem.getTrack().getValidPointCount()>1)
						showSkiTrackRecordingActionsheets();
					else deleteSkiTrack();
				}
				else showTrackConsoleSki();
			}
			else
			{
				// state 3: track recording is paused
				if((trackButton.getState()== 3 && mTrackService.getPauseStatus())) 
					resumeSkiTrack();
				else 
					startSkiTrack();
			}

			// Starting or managing a track leaves the ski route state, and the data receiver is
			// registered again for the new recording state.
			removeSelectionFromRouteSki();
			registerDataReceiver();
		}
	}

	/**
	 * Route state 5 keeps the route and only changes the button to state 1; every other state
	 * stops the route.
	 */
	private void removeSelectionFromRouteSki() {
		if(SkiRouteManager.getInstance().getCurrentState() != 5)
			SkiRouteManager.getInstance().stopRoute(overlayView);
		else
			routeButton.setRouteState(1);
	}

	private void showSkiTrackRecordingActionsheets(){
		final ActionWidgetFactory factory = new ActionWidgetFactory(mActivity);
		ActionSheet.BaseAction saveSkiTrackAction	 	=	 factory.createAction  (MenuCommand.SAVE_SKI_TRACK,   mActivity.getString(R.string.save));
		ActionSheet.BaseAction pauseSkiTrackAction	 	=	 factory.createAction  (MenuCommand.PAUSE_SKI_TRACK,   mActivity.getString(R.string.ski_pause));
		ActionSheet.BaseAction deleteiTrackAction	 	=	 factory.createRedAction(MenuCommand.DELETE_SKI_TRACK, mActivity.getString(R.string.del));

		// An open sheet is dismissed before a new one takes the same field.
		if (mTrackDialog != null && mTrackDialog.isShowing()){
			mTrackDialog.dismiss(); 
		}
		mTrackDialog = null;

		mTrackDialog = factory.createActionSheet(
				new ActionSheet.BaseAction[]{
						saveSkiTrackAction, pauseSkiTrackAction, deleteiTrackAction}, ActionSheet.ActionSheetAlign.CENTER);


		if (mTrackDialog != null){
			mTrackDialog.setBottomMargin(mActivity.findViewById(R.id.mainarea),mActivity.findViewById(R.id.lowerMenu));
			mTrackDialog.setActionListener(getTrackActionsheetListener());
			mTrackDialog.show();
		}

	}

	private void manageTrack(){
		Log.i(TAG,"manageTrack()");
		final ActionWidgetFactory factory = new ActionWidgetFactory(mActivity);

		ActionSheet.BaseAction newTrackAction		=	factory.createAction(MenuCommand.NEW_TRACK, 	mActivity.getString(R.string.new_track));
		ActionSheet.BaseAction saveTrackAction	 	=	factory.createAction(MenuCommand.SAVE_TRACK,   		mActivity.getString(R.string.save_track));
		ActionSheet.BaseAction startTrackAction 	=	factory.createAction(MenuCommand.CONTINUE_TRACK,	mActivity.getString(R.string.continue_track));
		ActionSheet.BaseAction deleteRouteAction	=	factory.createAction(MenuCommand.DELETE_TRACK, 		mActivity.getString(R.string.del_track));

		if (mTrackDialog != null && mTrackDialog.isShowing()){
			mTrackDialog.dismiss(); 
		}
		mTrackDialog = null;
		if(skiTrack != null && mActiveTrackItem!=null){

			if (mActiveTrackItem.getPointCount()>1 && (mActiveTrackItem.dbId<0 || mActiveTrackItem.editing)){
				mTrackDialog = factory.createActionSheet(
						new ActionSheet.BaseAction[]{
								saveTrackAction,deleteRouteAction}, ActionSheet.ActionSheetAlign.CENTER);
			}else
				if (mActiveTrackItem.getPointCount()>0&&mActiveTrackItem.dbId>0){

					if (!checkGpsActiveAndShowErrorIfNot()) {
						setTrackButton(0);
						return;
					}

					mTrackDialog = factory.createActionSheet(
							new ActionSheet.BaseAction[]{
									newTrackAction, startTrackAction, deleteRouteAction}, ActionSheet.ActionSheetAlign.CENTER);

				} else{
					//track cancelled
					if (!checkGpsActiveAndShowErrorIfNot()) {
						setTrackButton(0);
					}
					setTrackButton(false);
					mTrackService.deleteSkiTrack();
					mNMainView.setTrack(null);
					overlayView.setTrack(null);
					File oldR = new File(mActiveTrackItem.getTrack().getFilename());
					if(oldR.exists())
						oldR.delete();
					mActiveTrackItem=null;
					trackID=-1;

				}
		}else{
			if (!checkGpsActiveAndShowErrorIfNot()) {
				setTrackButton(0);
				return;
			}
			mTrackDialog = factory.createActionSheet(
					new ActionSheet.BaseAction[]{
							newTrackAction}, ActionSheet.ActionSheetAlign.CENTER);
		}

		if (mTrackDialog != null){
			mTrackDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if(!mNMainView.getOverlayView().isTracking())
						setTrackButton(false);

				}
			});
			mTrackDialog.setBottomMargin(mActivity.findViewById(R.id.mainarea),mActivity.findViewById(R.id.lowerMenu));
			mTrackDialog.setActionListener(getTrackActionsheetListener());
			mTrackDialog.show();
       }
	}

	/**
	 * Starts a new recording. If the service is not bound yet, binding is started again, an error
	 * is shown, and the user must press the button again.
	 */
	private void startSkiTrack(){
		showTrackConsoleSki();
		try {
			
			if (mTrackService == null && mActivity!=null) {
				mIntentTrackService = new Intent(mActivity.getApplicationContext(),TrackService.class);
				mActivity.getApplicationContext().bindService(mIntentTrackService, (ServiceConnection) CommonBase.this, Context.BIND_AUTO_CREATE);

				AlertDialog ad = Utils.buildErrorForMessage(
						mActivity,mActivity.getString(R.string.error),mActivity.getString(R.string.no_data_available));
				ad.setButton(mActivity.getString(R.string.ok),
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				
				ad.setCancelable(false);

				// The dialog is shown only while the activity is not finishing.
				if ( !mActivity.isFinishing()) 
					ad.show();

				return;
			}
			mTrackService.startNewSkiTrack();
			skiTrack = mTrackService.getSkiTrack();
			// From here on the console uses the real-time duration and the live data action.
			trackIsRecoding=true;
			mActiveTrackItem = skiTrack.getTrack();

			if (mTrackService.getPauseStatus()) mTrackService.sendUpdatedNotif();
			// state 2: track recording active
			trackButton.setTrackState(2);

			mNMainView.setTrack(mActiveTrackItem);
			overlayView.setTrack(mActiveTrackItem);
			skiGraphButton.setVisibility(View.VISIBLE);

		} catch (Track.TrackCreateException e) {
			e.printStackTrace();
		}
	}

    /**
     * Actions of the track action sheets. Each one updates the service, the active item and the
     * views together.
     */
    private ActionSheet.OnActionClickListener getTrackActionsheetListener() {
        ActionSheet.OnActionClickListener trackListener = new ActionSheet.OnActionClickListener() {

            @Override
            public void onClick(ActionSheet.BaseAction action) {
                switch (action.getCommand()) {
                    case NEW_TRACK:
                        // remove the files left by the previous track
                        File oldTrack = new File(ApplicationCommonPaths.rootPath + "/NavSkiEUFree/navtrack.ntf");
                        // The files a previous recording left under rootPath "/NavSkiEUFree" are
                        // deleted before the new one starts.
                        if (oldTrack.exists()) {
                            oldTrack.delete();
                        }

                        File oldNts = new File(ApplicationCommonPaths.rootPath + "/NavSkiEUFree/navtrack.nts");
                        if (oldNts.exists()) {
                            oldNts.delete();
                        }

                        File oldSnap = new File(ApplicationCommonPaths.rootPath + "/NavSkiEUFree/navtrack.snap");
                        if (oldSnap.exists()) {
                            oldSnap.delete();
                        }

                        try {
                            mTrackService.startNewSkiTrack();
                            skiTrack = mTrackService.getSkiTrack();
                            mActiveTrackItem = skiTrack.getTrack();
                            trackButton.setTrackState(2);
                            mNMainView.setTrack(mActiveTrackItem);
                            overlayView.setTrack(mActiveTrackItem);
                        } catch (Track.TrackCreateException e) {
                            Log.e("!#", "error track create: " + e.getMessage(), e);
                            e.printStackTrace();
                        }

                        break;
                    case CONTINUE_TRACK:
                        // Continuing needs GPS; without it the button is reset and nothing else
                        // happens.
                        if(!checkGpsActiveAndShowErrorIfNot()) {
                            setTrackButton(0);
                            break;
                        }
                        if (mActiveTrackItem != null) {
                            int dbId = mActiveTrackItem.dbId;
                            // The service continues the stored track by id; a null result leaves
                            // everything unchanged.
                            skiTrack = mTrackService.continueTrack(dbId);
                            if (skiTrack == null)
                                break;
                            mActiveTrackItem = skiTrack.getTrack();
                            mActiveTrackItem.editing = true;
                            mNMainView.setTrack(mActiveTrackItem);
                            overlayView.setTrack(mActiveTrackItem);
                            setTrackButton(2);
                        }
                        break;
                    case SAVE_SKI_TRACK:
                        FlurryAgent.logEvent("Tracking - Save button pressed");
                        // The generated name replaces the current one only when it is not empty.
                        TrackInfoUtility trackInfoUtility = new TrackInfoUtility();
                        String temp = trackInfoUtility.getNameForTrack(mActiveTrackItem.getTrack());
                        if (!temp.isEmpty()) {
                            mActiveTrackItem.setName(temp);
                        }
                        mActiveTrackItem.commitOnDb(mActivity.getApplicationContext(), false);
                        // The saved id lets skiOnServiceConnected and the next start find the
                        // finished track.
                        SavedData sd = new SavedData("NavSkiEUFree");          // Save last active track.
                        sd.trackID = mActiveTrackItem.dbId;
                        sd.doSave();
                        mTrackService.saveSkiTrack();

                        // After the service has saved, the stored track is reloaded in the
                        // background and then shown.
                        skiOnServiceConnected(true);
                        skiGraphButton.setVisibility(View.INVISIBLE);
                        break;
                    case SAVE_TRACK:
                        // The service's current track is preferred. If it has none,
                        // mActiveTrackItem keeps its old value.
                        SkiTrack tmpSkiTrack = null;
                        if (mTrackService != null){
                            tmpSkiTrack = mTrackService.getSkiTrack();
                        }
                        TrackItem tmpTrackItem = null;
                        if (tmpSkiTrack != null){
                            tmpTrackItem = tmpSkiTrack.getTrack();
                        }
                        if (tmpTrackItem != null){
                            mActiveTrackItem = tmpTrackItem;
                            mTrackService.saveSkiTrack();
                        }
                        setTrackButton(0);
                        // saveSkiTrack's "save_track" broadcast has saveTrackReceiver queue a zipped
                        // copy for upload; the track file itself is never queued, as a finished
                        // upload deletes the queued file.
                        FlurryAgent.logEvent("Home Screen - Stop&Save Track button pressed");
                        break;
                    case DELETE_SKI_TRACK:
                        ActionWidgetFactory factory = new ActionWidgetFactory(mActivity);
                        ActionSheet.BaseAction[] deleteTrack = new ActionSheet.BaseAction[1];
                        // Deleting asks for confirmation in a second sheet; only its action
                        // deletes.
                        deleteTrack[0] = factory.createRedAction(MenuCommand.DELETE_SKI_TRACK, mActivity.getString(R.string.confirmroutedelete));

                        ActionSheet actionSheet = factory.createActionSheet(deleteTrack, ActionSheet.ActionSheetAlign.CENTER, false);
                        actionSheet.setActionListener(new ActionSheet.OnActionClickListener() {

                            @Override
                            public void onClick(ActionSheet.BaseAction action) {
                                deleteSkiTrack();
                            }
                        });
                        showActionSheet(actionSheet);
                        break;
                    // Deletes the recording in the service and the stored item, clears the views
                    // and resets the active track.
                    case DELETE_TRACK:
                        mTrackService.deleteSkiTrack();
                        if (mActiveTrackItem != null)
                            mActiveTrackItem.removeFromDb(mActivity);
                        mNMainView.setTrack(null);
                        overlayView.setTrack(null);
                        mActiveTrackItem = null;
                        setTrackButton(0);
                        setTrack(-1, false);
                        FlurryAgent.logEvent("Home Screen - Stop&Delete button pressed");
                        break;


                    // Pausing sets the button to state 3 and re-registers the data receiver, which
                    // then listens to "update_data_no_track".
                    case PAUSE_SKI_TRACK:
                        FlurryAgent.logEvent("Tracking - Pause button pressed");
                        mTrackService.togglePause(true);
                        setTrackButton(3);
                        registerDataReceiver();
                        break;
                    default:
                        break;
                }
            }
        };
        return trackListener;

    }
    private void showActionSheet(ActionSheet actionSheet) {
            actionSheet.setBottomMargin(mActivity.findViewById(R.id.mainarea), mActivity.findViewById(R.id.lowerMenu));
            // Applies the action sheet animation style before showing.
            actionSheet.getWindow().getAttributes().windowAnimations = R.style.ActionSheet;
            actionSheet.show();
    }

    /**
     * A recording is deleted through the service; a stored track is deleted through its SkiTrack.
     * Either way the state is then reloaded from the service.
     */
    private void deleteSkiTrack(){
        if (trackIsRecoding) {
            mTrackService.deleteSkiTrack();
        }
        else {
            skiTrack.delete(mActivity.getApplicationContext());
        }
        skiGraphButton.setVisibility(View.INVISIBLE);
        skiOnServiceConnected(false);
        FlurryAgent.logEvent("Home Screen - Stop&Delete button pressed");
    }

    /**
     * Resumes the paused recording in the service and sets the button back to state 2.
     */
    private void resumeSkiTrack(){
        FlurryAgent.logEvent("Tracking - Resume button pressed");
        mTrackService.togglePause(false);
        setTrackButton(2);
    }

    /**
     * Returns true only when GPS is enabled; a disabled GPS shows the error, and a failure to
     * check returns false without a dialog.
     */
    private boolean checkGpsActiveAndShowErrorIfNot() {
        try {
            if (NLocationManager.getInstance().isEnabled())
                return true;
            showGpsNotActiveError();
        } catch (Exception e) {
            Log.e(TAG, "Error on check/show GPS state "
                    + e.getMessage(), e);
        }
        return false;
    }

    private void showGpsNotActiveError() {
        final AlertDialog ad = Utils.buildErrorForMessage(mActivity, mActivity.getString(R.string.status_gps), mActivity.getString(R.string.alert_gps_not_active));
        ad.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ad.dismiss();
            }
        });
        ad.show();
    }

    /**
     * Opens the search screen centred on the GPS fix when there is one, else on the map centre.
     * Both centres and the scale text are passed.
     */
    public boolean onSearchRequested() {
        Intent myIntent = new Intent(mActivity.getApplicationContext(), SearchActivityGroup.class);

        NLocationManager gpsManager = null;
        try {
            gpsManager = NLocationManager.getInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Point tmp = gpsManager.getLastGpsPoint();
        int centerX, centerY;

        int monitorCenterX, monitorCenterY;
        monitorCenterX = extents.getWest()
                + (extents.getEast() - extents.getWest()) / 2;
        monitorCenterY = extents.getSouth()
                + (extents.getNorth() - extents.getSouth()) / 2;

        // A GPS point of (0, 0) counts as no fix.
        if (gpsManager.isEnabled() && tmp != null && (tmp.x != 0 || tmp.y != 0)) {
            centerX = tmp.x;
            centerY = tmp.y;
        } else {
            centerX = monitorCenterX;
            centerY = monitorCenterY;
        }
        Bundle qiBundle = new Bundle();
        qiBundle.putInt("centerX", centerX);
        qiBundle.putInt("centerY", centerY);
        qiBundle.putInt("mCenterX", monitorCenterX);
        qiBundle.putInt("mCenterY", monitorCenterY);
        qiBundle.putString("scale", mNMainView.scaleS);

        // Route states 0 and 5 open a normal search (request 2); any other state marks it as a
        // route search (request 11), whose result is kept in routeResultIntent.
        if ((SkiRouteManager.getInstance().getCurrentState() == 0
                || SkiRouteManager.getInstance().getCurrentState() == 5)) {
            myIntent.putExtras(qiBundle);
            mActivity.startActivityForResult(myIntent, 2);
        } else {
            qiBundle.putBoolean("route", true);
            myIntent.putExtras(qiBundle);
            mActivity.startActivityForResult(myIntent, 11);
        }
        return true;
    }

    /**
     * Sets the difficulty buttons' texts again after the state is restored.
     */
    public void onRestoreInstanceState(Bundle outState) {
        SegmentedControllerButtonBlue bt = ((SegmentedControllerButtonBlue) mActivity.findViewById(R.id.hardDifficulty));
        bt.setText(R.string.difficult);
        bt = ((SegmentedControllerButtonBlue) mActivity.findViewById(R.id.mediumDifficulty));
        bt.setText(R.string.medium);
        bt = ((SegmentedControllerButtonBlue) mActivity.findViewById(R.id.easyDifficulty));
        bt.setText(R.string.easy);
    }

    /**
     * Saves the bounds, track id, the extents flag and the last GPS position; onCreate reads
     * "dontReloadExtents", "last_pos_x" and "last_pos_y" back.
     */
    public void onSaveInstanceState(Bundle outState) {

        Log.d(TAG, "onSaveInstanceState");
        outState.putInt("east", extents.getEast());
        outState.putInt("south", extents.getSouth());
        outState.putInt("north", extents.getNorth());
        outState.putInt("west", extents.getWest());
        // Stored with putLong.
        outState.putLong("trackID", trackID);
        outState.putBoolean("dontReloadExtents", mDontReloadExtents);
        // If the location manager is unavailable, the position is simply not saved.
        try {
            NLocationManager man = NLocationManager.getInstance();
            Point loc = man.getLastGpsPoint();
            outState.putInt("last_pos_y", loc.y);
            outState.putInt("last_pos_x", loc.x);
        } catch (Exception e) {

        }
    }

    public void onDestroy() {
        if(mActivity == null){
            Log.e(TAG, "onDestroy invalid activity");
            return;
        }

        // Ends the timed playback event started by manageSkiPlaybackInterface.
        String action = mActivity.getIntent().getAction();
        if (action != null && action.equals("it.brinotor.track.PLAYBACK_ACTION")) {
            FlurryAgent.endTimedEvent("62. Playback - Time spent using playback");
        }

        NOverlayView.editingRoute = false;
        if (BrinotorApplication.getNavBasemapsDownloader() != null)
            BrinotorApplication.getNavBasemapsDownloader().removeListener(this);

        if (mBanner != null) {
            mBanner.quit();
            mBanner = null;
        }

        Context appContext = mActivity.getApplicationContext();
        if (mConnBroadcastReceiver != null)
            appContext.unregisterReceiver(mConnBroadcastReceiver);

        // LocalBroadcastManager ignores receivers that are not registered, so updateReceiver can
        // be removed here even when it was never registered.
        if (mBroadcastManager != null) {
            if (attentionReceiver != null) {
                mBroadcastManager.unregisterReceiver(attentionReceiver);
            }

            if (updateReceiver != null) {
                mBroadcastManager.unregisterReceiver(updateReceiver);
            }

            if (mDialogReceiver != null) {
                mBroadcastManager.unregisterReceiver(mDialogReceiver);
            }

            if (giftReceiver != null) {
                mBroadcastManager.unregisterReceiver(giftReceiver);
            }

            if (trackPlaybackReceiver != null) {
                mBroadcastManager.unregisterReceiver(trackPlaybackReceiver);
            }

            if (saveTrackReceiver != null) {
                mBroadcastManager.unregisterReceiver(saveTrackReceiver);
            }

            if (removeSkiRouteReceiver != null) {
                mBroadcastManager.unregisterReceiver(removeSkiRouteReceiver);
            }
        }

        // Extra shutdown only after the user confirmed leaving: tile requests are aborted and the
        // UDS, download and analytics services stopped.
        if (isExiting) {
            if (BrinotorApplication.getAppConfig().getNavManager().getTileManager() != null)
                BrinotorApplication.getAppConfig().getNavManager().getTileManager().abortAllRequests();
            try {
                mActivity.stopService(mUdsManager);
                mActivity.stopService(downloadService);
                FlurryService.stopServiceIfEnabled(appContext);
            } catch (Exception e) {
                Log.e(TAG, "onDestroy - Exception", e);
                e.printStackTrace();
            }
        }

        // When a login file exists, it is read first if not yet read, so saving does not write
        // empty values over it.
        if (SaveLoginInformation.exists()) {
            if (!SaveLoginInformation.hasBeenRead()) {
                readLoginInformation();
            }
            saveLoginInformation();
        }
        if (mAccountRequests != null) {
            mAccountRequests.destroy();
            mAccountRequests = null;
        }
        // The UGC callback outlives this method, so its account reference is dropped.
        if (uploadUgcDataCallback != null) {
            uploadUgcDataCallback.setAccountRequest(null);
        }

        try {
            NLocationManager loc = NLocationManager.getInstance();
            if (loc != null) {
                loc.setAutoCenter(false);
            }
        } catch (Exception e) {
        }

        // Autozoom is turned off so it does not act on a destroyed activity.
        if (mNMainView != null) {
            mNMainView.disableAutozoom();
        }

        if (mTideAndCurrentThread != null) {
            mTideAndCurrentThread.kill();
        }

    }

    /**
     * Copies the current account values into the login file.
     */
    public void saveLoginInformation() {
        SaveLoginInformation save = new SaveLoginInformation();
        save.setUsername(AccountConstants.getUsername());
        save.setPassword(AccountConstants.getPassword());
        save.setUserToken(AccountConstants.getUserToken());
        save.setTokenExpiresAt(AccountConstants.getTokenExpiresAt());
        save.setNickname(AccountConstants.getNickname());
        save.setUserId(AccountConstants.getId());
        save.setEmailConfirmed(AccountConstants.getEmailConfirmed());
        save.saveInfo();
    }

    /**
     * Loads the login file into the static account values.
     */
    public void readLoginInformation() {
        SaveLoginInformation save = new SaveLoginInformation();
        AccountConstants.setUsername(save.getUsername());
        AccountConstants.setPassword(save.getPassword());
        AccountConstants.setUserToken(save.getUserToken());
        AccountConstants.setTokenExpiresAt(save.getTokenExpiresAt());
        AccountConstants.setNickname(save.getNickname());
        AccountConstants.setId(save.getUserId());
        AccountConstants.setEmailConfirmed(save.getEmailConfirmed());
    }

	public void onPause() {
		Log.w(TAG, "onPause(): " + toString());
		// A pending update check or attention popup is cancelled so it does not fire on a paused
		// screen.
		if (delayedHandler != null && delayedShowAction != null)
			delayedHandler.removeCallbacks(delayedShowAction);
		// The first pause ends the initial startup: update checks stop and "initialStart" is
		// stored as false.
		if (isInitialStartup) {
			isInitialStartup = false;
			mBroadcastManager.unregisterReceiver(updateReceiver);
			updateManager = null;
			SharedPreferences.Editor edit = mPreferences.edit();
			edit.putBoolean("initialStart", false);
			edit.commit();
		}
		ConnectionBroadcastReceiver.removeNotifier(connectionNotifier);
		// Stops the UGC refresh timer; onResume starts it again.
		activateUgc(false);
		mRouter.setmListener(null);
		mRouter.setOverlay(null);
		mNMainView.unregisterSKIReceiver();
		// The drawing thread and the overlay's handler are released; onResume creates a new
		// thread.
		mapview.destroyDrawingThread();
		overlayView.setHandler(null);
		if (startup) {
			mHandler.removeCallbacks(bannerRunnable);
			startup = false;
		}
		if (mBanner != null) {
			mBanner.quit();
		}
		if (mAccountRequests != null)
			mAccountRequests.stopRequestsThread();
		// Pending UGC updates are discarded, uploads cleared and the UGC thread stopped.
		UgcNetManager instance = UgcNetManager.getInstance();
		instance.setForceDiscardUpdate(true);
		instance.clearUploadRequest();
		instance.stopUgcThread();
		// trackId here carries the active route's id when it is above 0, otherwise -1; the track
		// id goes in activeTrack.
		int trackId = -1;
		int activeTrack = trackID;
		if (mActiveTrackItem != null) 
			activeTrack = mActiveTrackItem.dbId;
		if (getActiveRoute() != null && getActiveRoute().dbId > 0) 
			trackId = getActiveRoute().dbId;
		// Map state is saved except in playback; pins are stored only while enabled, otherwise as
		// -1.
		if (!playbackMode && mNMainView != null) {
			SavedData data; 
			NOverlayView overlayView = mNMainView.getOverlayView();
			if (overlayView != null && overlayView.pinsEnabled()) {
				GeoItems item1, item2;
				item1 = overlayView.pin1.item;
				item2 = overlayView.pin2.item;
				data = new SavedData(extents, 
					trackId, activeTrack, true, item1.getX(), item1.getY(), item2.getX(), item2.getY(),
					"NavSkiEUFree");
			}
			else {
				data = new SavedData(extents, 
					trackId, activeTrack, false, -1, -1, -1, -1, "NavSkiEUFree");
			}
			if (overlayView != null) 
				overlayView.hideBaloon();
			// Skipped while doNotSaveMapInfo is true.
			if (!doNotSaveMapInfo )
				data.doSave();
		}
		mDontReloadExtents = false;
		try {
			NLocationManager.getInstance().removeListener(mNMainView.getOverlayView()); 
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			Location location = NLocationManager.getInstance().getLastGpsLocation();
			SharedPreferences prefs = mPreferences;
			SharedPreferences.Editor edit = prefs.edit();
			try {
				// Records which map activity was last used, with the values of the
				// OVERLAY_ACTIVITY constants.
				if (mActivity instanceof GoogleMapsMainActivity)
					edit.putString("MAP_OVERLAY", "GoogleMapsMainActivity");
				else 
					edit.putString("MAP_OVERLAY", "MainActivity");
			} catch (NoClassDefFoundError e) {
				edit.putString("MAP_OVERLAY", "MainActivity");
				BrinotorApplication.mNoGoogleClassFound = true;
			}
			// The last GPS fix is stored as floats for the next start.
			if (location != null) {
				edit.putFloat("LAST_LATITUDE", (float) location.getLatitude());
				edit.putFloat("LAST_LONGITUDE", (float) location.getLongitude());
			}
			edit.commit();
			NLocationManager.getInstance().setMain(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The UDS cache is saved asynchronously when UDS is active.
		try {
			if (UdsManager.getInstance().getUdsState() != 0)
				UdsManager.getInstance().saveCacheAsync();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		UdsManager.unsetMainActivity();
		mNMainView.stopSKIPinThread();
		mNMainView.unsetTileManager();
		tilesService = null;
		// The chart selector is dropped; it is created again when needed.
		if (chartSelectorHandler != null) {
			chartSelectorHandler.cleanUp();
			chartSelectorHandler = null;
		}
        mBroadcastManager.unregisterReceiver(mDataReceiver);
		// Unbinding when nothing is bound throws; that case is only logged.
		try {
			mActivity.getApplicationContext().unbindService(this);
		} catch (Exception e) {
			Log.d(TAG, "Ignoring exception while unbinding service: " + e.getMessage());
		}
		overlayView.hideBaloon();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i(TAG, "onKeyDown");
		// Back in the normal map asks to leave the app; in playback it leaves playback; in sight,
		// tide or wind screens it closes them. Other keys go to the activity.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& keyCode == KeyEvent.KEYCODE_BACK) {
			if (!playbackMode && !sightEnabled && !tideAndCurrentEnabled && !windEnabled) {
				String title = mActivity
						.getString(R.string.alert_warning);
				String message = mActivity.getString(R.string.alert_exit_app);
				AlertDialog buildErrorForMessage = Utils
						.buildErrorForMessage(mActivity, title, message);
				buildErrorForMessage.setCancelable(false);
				buildErrorForMessage.setIcon(0);
				buildErrorForMessage.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.ok),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								// Confirming leaves through checkTrackOnExit, after saving the
								// service's upload queue and turning the screen saver off.
								isExiting = true;
								dialog.dismiss();
								checkTrackOnExit();
								if (mTrackService != null)
									mTrackService.saveTrackQueue();	
								BrinotorApplication.setScreenSaver(false);
							}
						});
				buildErrorForMessage.setButton(AlertDialog.BUTTON_NEGATIVE,
						mActivity.getString(R.string.cancel),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

				if (!mActivity.isFinishing())
					buildErrorForMessage.show();
				return true;

			} else if (playbackMode == true) {
				// Playback is left, and the activity handles the back key itself.
				playbackMode = false;
				overlayView.unsetPlaybackMode();
				return ((MainActivityInterface)mActivity).superOnKeyDown(keyCode, event);
				
			} else {
				mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				mNMainView.stopSKIPinThread();
				MyInfosManager myInfoMgr = new SkiMyInfoManager(mActivity);
				// Tide mode, or any saved my-info location, finishes the activity; the pins are
				// cleared 300 ms later.
				if (tideAndCurrentEnabled
						|| myInfoMgr.getLocationSize() > 0) {
					mActivity.finish();
					mHandler.postDelayed(new Runnable() {
						public void run() {
							overlayView.disableMyInfoSight();
							overlayView.disableTidePins();
						}
					}, 300);
				}

				if (windEnabled) {
					if (winds != null)
						winds.stopModelDownload();
					mActivity.finish();
				}
				// In the sight screen, the location button loses its listener and the sight
				// overlay is enabled again.
				if (sightEnabled) {
					CompoundButton locationButton = (CompoundButton) myInfoL
							.findViewById(R.id.locationButton);
					if (locationButton != null) {
						locationButton.setOnClickListener(null);
					}
					overlayView.enableSightOverlay();
				}
				// All screen mode flags are cleared after the special screen is closed.
				playbackMode = false;
				sightEnabled = false;
				tideAndCurrentEnabled = false;
				windEnabled = false;
			}
		}
		else return ((MainActivityInterface)mActivity).superOnKeyDown(keyCode, event);
		return true;
	}

	/**
	 * With a recording still in the service, the user is warned and the activity finishes on OK
	 * while the service keeps recording. Otherwise GPS is turned off, the service stopped and
	 * unbound, and the activity finishes.
	 */
	private void checkTrackOnExit() {
		boolean trackableGps = (mTrackService != null && mTrackService.getSkiTrack() != null);
		if (trackableGps) {
			String title = mActivity
					.getString(R.string.alert_gps_wll_active);
			String message = mActivity
					.getString(R.string.alert_gps_active_rec_track);
			AlertDialog buildErrorForMessage = Utils
					.buildErrorForMessage(mActivity, title, message);
			buildErrorForMessage.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							mActivity.finish();
						}
					});
			buildErrorForMessage.show();
		} else {
			try {
				NLocationManager.getInstance().disableGPS();
				mActivity.stopService(new Intent(mActivity,
						TrackService.class));
				mActivity.getApplicationContext().unbindService(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				// finally ensures the activity finishes even when stopping or unbinding fails.
				mActivity.finish();
			}
		}
	}

	/**
	 * Handles the route button. When the HCS route is active, state 1 cancels it and other states
	 * show the route sheet; a selected button reopens the console; otherwise a new route starts.
	 */
	private void manageRouteSki() {
		if (routeButton.isActiveHCS()) {
			if (SkiRouteManager.getInstance().getCurrentState() == 1) {
				removeSelectionFromRouteSki();
				showTrackConsoleSki();
			}
			else {
				showRouteConsoleSki();
				showSkiRouteActionsheets();
			}
		}
		else if (routeButton.isSelected()) {
			removeSelectionFromTrackButton();
			overlayView.setVisibileRouteBaloon(true);
			routeButton.setRouteState(2);
			showRouteConsoleSki();

		} else {
			removeSelectionFromTrackButton();
			showRouteConsoleSki();
			SkiRouteManager.getInstance().startRoute(overlayView);
		}
	}

	/**
	 * Starts a ski route on the overlay and marks the button selected.
	 */
	private void showRouteMenuForIdle() {
		SkiRouteManager.getInstance().startRoute(overlayView);
		routeButton.setRouteState(2);
	}
	
	/**
	 * Uses request 2, so the chosen route comes back as result 5 through handleSearchRequest.
	 */
	final void openRoutesArchive() {
    	Intent intent;
    	boolean isNavigationModuleAvailable = Utils.isNavigationModuleAvailable(mActivity);
    	if (isNavigationModuleAvailable) { 
    		intent = new Intent(mActivity, AdvancedRouteSearch.class);
    	} else {
    		intent = new Intent(mActivity, RouteSearch.class);
    	}
    	mActivity.startActivityForResult(intent, 2);
    }
	
	private void showSkiRouteActionsheets() {
		ActionWidgetFactory factory = new ActionWidgetFactory(mActivity);
		ActionSheet.BaseAction newRoute = factory.createAction(MenuCommand.NEW_ROUTE, mActivity.getString(R.string.new_route));
		ActionSheet.BaseAction deleteRoute = factory.createRedAction(MenuCommand.DELETE_ROUTE, mActivity.getString(R.string.del_route));
		ActionSheet actionSheet = factory.createActionSheet(new ActionSheet.BaseAction[] {newRoute, deleteRoute}, ActionSheet.ActionSheetAlign.LEFT);
		actionSheet.setActionListener(getRouteListener());	
		showActionSheet(actionSheet);
	}
	
	/**
	 * In state 1 the route is stopped and the prompt hidden; otherwise the navigation module or
	 * basic menu is shown.
	 */
	private void showRouteMenuForEditOrNavigation() {
		if (SkiRouteManager.getInstance().getCurrentState() == 1) {
			SkiRouteManager.getInstance().stopRoute(overlayView);
			mNMainView.mEditRouteController.setRouteButtonActive(false);
			Utils.setViewVisibility(mActivity, R.id.route_taporsearch_layout, View.INVISIBLE);
		} 
		else {
			ActionSheet actionSheet = null;
			ActionWidgetFactory factory = new ActionWidgetFactory(mActivity);
			boolean enmAvailable = Utils.isNavigationModuleAvailable(mActivity);
			if (enmAvailable) 
				actionSheet = createMenuEditOrNavigationEnm(factory);
			else
				actionSheet = createMenuEditOrNavigationBoatingNoEnm(factory);
			actionSheet.setActionListener(getRouteListener());	
			showActionSheet(actionSheet);
		}

	}

	/**
	 * Actions of the route sheets.
	 */
	private ActionSheet.OnActionClickListener getRouteListener() {
		ActionSheet.OnActionClickListener routeListener = new ActionSheet.OnActionClickListener() {
			public void onClick(ActionSheet.BaseAction action) {
				switch (action.getCommand()) {
				case NEW_ROUTE:
					SkiRouteManager.getInstance().startRoute(overlayView);
					break;
				case EDIT_ROUTE: 
					{
						// Edit-while-navigating: navigation is left with EDIT_WHILE_NAV, so
						// onRouteDisableNavigationMode keeps "current_wp" and does not use up the
						// trial.
						RouteManager.disableNavigationMode(RouteManager.RouteStateFlag.EDIT_WHILE_NAV);
						RouteManager.enableEditMode(RouteManager.RouteStateFlag.EDIT_WHILE_NAV);
					}
					break;
				case ROUTE_ARCHIVE: 
					{
						openRoutesArchive();
					}
					break;	
				case STOP_NAVIGATION: 
					{
						RouteManager.disableNavigationMode();
						RouteManager.clearRoute();
					}
					break;
				case REVERSE_ROUTE:
					mNMainView.reverseRoute();
					break;
				case ROUTE_DETAILS: 
					{
						Intent	intent;
						boolean isNavigationModuleAvailable = Utils.isNavigationModuleAvailable(mActivity);
				    	if (isNavigationModuleAvailable)
				    		intent = new Intent(mActivity, AdvancedRouteDetails.class);
				    	else intent = new Intent(mActivity, RouteDetailsActivity.class);
				    	Bundle bundle = new Bundle();
				    	// The details screen gets the route id and the overlay's current target;
				    	// its result 100 returns under ADVANCED_ROUTE_DETAILS.
				    	bundle.putInt("dbId", getActiveRoute().dbId);
				    	bundle.putInt("activeleg", overlayView.getTargetIndex() );
						intent.putExtras(bundle);
				    	mActivity.startActivityForResult(intent, ADVANCED_ROUTE_DETAILS);
					}
					break;
				// Saving leaves edit mode, stores the route explicitly, then starts navigation on
				// it.
				case SAVE_ROUTE: 
					{
						FlurryAgent.endTimedEvent("2 - Time spent in Route");
						RouteManager.disableEditMode();
						RouteManager.saveRoute(mActivity.getApplicationContext(), RouteManager.RouteSaveFlag.EXPLICIT);
						RouteManager.enableNavigationMode();
					}
					break;
				// Deleting stops the ski route and returns to the track console; with the
				// navigation module, navigation, autozoom and the console route are also turned
				// off.
				case DELETE_ROUTE:
					SkiRouteManager.getInstance().stopRoute(overlayView);
					showTrackConsoleSki();
					if (Utils.isNavigationModuleAvailable(mActivity) && overlayView != null) {
						overlayView.stopRouteNavigation();
						if (mNMainView != null) {
							mNMainView.disableAutozoom();
							mNMainView.setRouteInConsole(false);
						}
					}
					break;
				default:
					break;
				}
			}
		};
		return routeListener;
	}
	
	private ActionSheet createMenuEditOrNavigationBoatingNoEnm(ActionWidgetFactory factory) {
		ActionSheet.BaseAction deleteRoute = factory.createRedAction(MenuCommand.DELETE_ROUTE, mActivity.getString(R.string.del_route));
		ActionSheet.BaseAction saveRoute = factory.createAction(MenuCommand.SAVE_ROUTE, mActivity.getString(R.string.save_route));
		ActionSheet.BaseAction[] actions;
		// Save is offered only for a route with more than one point.
		if (RouteManager.getRoute().getPoints().size() > 1) {
			actions = new ActionSheet.BaseAction[] {saveRoute, deleteRoute};
		}
		else actions = new ActionSheet.BaseAction[] {deleteRoute};
		return factory.createActionSheet(actions, ActionSheet.ActionSheetAlign.LEFT);	
	}
	
	private ActionSheet createMenuEditOrNavigationEnm(ActionWidgetFactory factory) {
		ActionSheet.BaseAction stop = factory.createRedAction(MenuCommand.STOP_NAVIGATION, mActivity.getString(R.string.stop));
		ActionSheet.BaseAction reverse = factory.createAction(MenuCommand.REVERSE_ROUTE, mActivity.getString(R.string.reverse));
		ActionSheet.BaseAction edit = factory.createAction(MenuCommand.EDIT_ROUTE, mActivity.getString(R.string.edit));
		ActionSheet.BaseAction routesArchive = factory.createAction(MenuCommand.ROUTE_ARCHIVE, mActivity.getString(R.string.routesarchive));
		ActionSheet.BaseAction[] actions;
		// The details action is left out on HD tablets.
		if (!Utils.isHDonTablet(mActivity)) {
			ActionSheet.BaseAction details = factory.createAction(MenuCommand.ROUTE_DETAILS, mActivity.getString(R.string.details));
			actions = new ActionSheet.BaseAction[] {stop, reverse, edit, details, routesArchive};
		}
		else actions = new ActionSheet.BaseAction[] {stop, reverse, edit, routesArchive};
		return factory.createActionSheet(actions, ActionSheet.ActionSheetAlign.LEFT);	
	}
	
	private void showRouteMenu() {
		boolean isNavigating = false;
		// Editing counts both for edit mode and for navigation with the module present; either
		// opens the edit/navigation menu, otherwise a new route starts.
		if (RouteManager.getRoute() != null && RouteManager.getRoute().isInNavigationMode()
				&& Utils.isNavigationModuleAvailable(mActivity))
				isNavigating = true;
		boolean isEditing = false;

		if (RouteManager.getRoute() != null && (RouteManager.getRoute().isInEditMode() || isNavigating))
			isEditing = true;

		if (isEditing) 
			showRouteMenuForEditOrNavigation();
		else 
			showRouteMenuForIdle();
	}

	/**
	 * Defaults to false when the preference is missing.
	 */
	public boolean isRouteButtonEnabled() {
		boolean ret = mPreferences.getBoolean(
				"route_button_enable", false);
		return ret;
	}
	
	/**
	 * true sets recording state 2, false sets 0.
	 */
	private void setTrackButton(boolean recbtn) {
		if (recbtn) 
			trackButton.setTrackState(2);
		else trackButton.setTrackState(0);
		return;
	}
	
	/**
	 * Only logs when pins are turned on.
	 */
	private void setDistanceButton(boolean recbtn) {
		if (recbtn) 
			FlurryAgent.logEvent("Home Screen - distance button pressed");
		return;
	}

	
	private void setTrackButton(int state) {
		trackButton.setTrackState(state);
		return;
	}

	@Override
	public void onClick(View v) {
		// Pin positions go to shared app data before leaving the screen, so they can be restored
		// on return.
		BrinotorApplication navApp = ((BrinotorApplication) BrinotorApplication.getApplication());
		CommonShareData.DistanceDataForRestore distanceDataSaver = navApp.mShareData.mDistanceData;

		switch (v.getId()) {
		// Ski Button on the right corner
		case R.id.routeButton:
			FlurryAgent.logEvent("Home Screen - route button pressed");
			// Logs when the route button is used while the crosshair is visible.
			if (mSightOverlay.getVisibility() == View.VISIBLE)
				FlurryAgent.logEvent(FlurryStrings.FLURRY_ROUTE_AND_CROSSHAIR_TOGETHER);
			manageRouteSki();
			break;

		case R.id.settingsButton:
			distanceDataSaver.storePinsPosition(overlayView.pin1.getPoint(),
					overlayView.pin2.getPoint());
			distanceDataSaver.storeWhichPinHasBalloon(overlayView.getPinIndexHavingBalloon());

			if (locationButtonManager != null)
				locationButtonManager.setUnlinkedMode();
			FlurryAgent.logEvent("4 - Home Screen - menu button pressed");

			Intent i = new Intent(mActivity.getApplicationContext(), MenuActivity.class);
			// The download setting is marked active while the single-app view is on, tiles are
			// downloading, or a basemap is downloading.
			boolean enableSA = overlayView.isSingleAppEnabled();

			if (tilesService != null) { // a running download also marks the download setting as active
				enableSA = (enableSA || tilesService.getStatus() == NavTileManager.Status.DOWNLOADING || mIsBasemapDownloading);
			}
			i.putExtra("SETTINGS_DOWNLOAD_ACTIVE", enableSA);
			i.putExtra("centerX", extents.getCenterX());
			i.putExtra("centerY", extents.getCenterY());
			i.putExtra("s57available", mNMainView.isInsideS57());

			String textScale = overlayView.getScaleTextValue();
			i.putExtra("scaleText", textScale);

			mActivity.startActivityForResult(i, REQUEST_CODE_MENU);
			mActivity.overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);

			break;
			// Ski Track Button
		case R.id.trackButton:
			FlurryAgent.logEvent("Home Screen - track button pressed");

			// The track button needs GPS enabled and a fix other than (0, 0); if the check itself
			// throws, the track is still managed.
			try {
				final NLocationManager loc = NLocationManager.getInstance();
				if(!loc.isEnabled()){
					Utils.showGpsDisabledAlert(getMainActivity());
					break;
				}
				if(loc.getLastGpsPoint().equals(0, 0)){
					Utils.showGpsNoSignalAlert(getMainActivity());
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			manageTrackSki();
			break;
		case R.id.searchButton:
			// show tutorial on home if is not purchased
			distanceDataSaver.storePinsPosition(overlayView.pin1.getPoint(),
					overlayView.pin2.getPoint());
			distanceDataSaver.storeWhichPinHasBalloon(overlayView.getPinIndexHavingBalloon());

			// Without any purchase the tutorial opens in place of the search.
			if (!InAppProductsManager.getInstance().hasPurchasedProduct()) {
				showTutorial();
				break;
			}

			// The search is logged as a route search when the HCS route is active.
			boolean lognormal = true;
			try {
				RouteButton _routebutton = routeButton;
				if (_routebutton.isActiveHCS()) {
					lognormal = false;
					FlurryAgent.logEvent("Route - Search button pressed");
				}
			} catch (ClassCastException ex) {
				// ignore cast exception because is not an HCS. Log normal, i.e. Pro.
			}

			if (lognormal) {
				FlurryAgent.logEvent("Home Screen - search button pressed");
			}

			onSearchRequested();

			break;
		// The camera needs the same GPS checks as tracking, since the photo gets the current
		// position.
		case R.id.camera:
			distanceDataSaver.storePinsPosition(overlayView.pin1.getPoint(), overlayView.pin2.getPoint());
			distanceDataSaver.storeWhichPinHasBalloon(overlayView.getPinIndexHavingBalloon());

			FlurryAgent.logEvent("Home Screen - camera button pressed");

			try {
				final NLocationManager loc = NLocationManager.getInstance();
				if(!loc.isEnabled()){
					Utils.showGpsDisabledAlert(getMainActivity());
					break;
				}
				if(loc.getLastGpsPoint().equals(0, 0)){
					Utils.showGpsNoSignalAlert(getMainActivity());
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			camera();

			break;

		case R.id.locationButton:
			setCenterOnLocationButtonClick();
			break;

		// Toggling pins stores their positions, the balloon owner and the button state for later
		// restore.
		case R.id.distanceButton:
			mNMainView.getOverlayView().togglePins();
			setDistanceButton(mNMainView.getOverlayView().pinsEnabled());
			distanceDataSaver.storePinsPosition(overlayView.pin1.getPoint(),
					overlayView.pin2.getPoint());
			distanceDataSaver.storeWhichPinHasBalloon(overlayView.getPinIndexHavingBalloon());

			distanceDataSaver.storeDistanceButtonState(mNMainView.getOverlayView().pinsEnabled());
			break;

		case R.id.skigraphbutton:
			startSkiTrackActivity();
			break;

		case R.id.attentionButton:
			handleAttentionButton();
			break;
		case R.id.myInfoSearch:
			searchMarinas(false);
			break;
		case R.id.myInfoSearchButton:
			searchMarinas(true);
			break;

		// STATISTICS
		case R.id.ski_time_layout:
			FlurryAgent.logEvent("Track - Ski Time pressed");
			mTimeDialog.show();
			break;

		case R.id.ski_vertical_layout:
			FlurryAgent.logEvent("Track - Ski Vertical button pressed");
			mVerticalDialog.show();
			break;

		case R.id.ski_distance_layout:
			FlurryAgent.logEvent("Track - Ski Distance pressed");
			mDistanceDialog.show();
			break;

		case R.id.max_speed_layout:
			FlurryAgent.logEvent("Track - Max Speed button pressed");
			mSpeedDialog.show();
			break;

		case R.id.runs_layout:
			FlurryAgent.logEvent("Track - Runs button pressed");
			mRunsDialog.show();
			break;

		case R.id.elevation_layout:
			FlurryAgent.logEvent("Track - Elevation pressed");
			mElevationDialog.show();
			break;

		}// switch
	}

	/**
	 * Opens the tutorial with the screen size in pixels.
	 */
	private void showTutorial() {
		final Display display = getMainActivity().getWindowManager().getDefaultDisplay();
		// Determine dimensions of screen in px
		final int width = display.getWidth();
		final int height = display.getHeight();

		final Intent intent = new Intent(getMainActivity(), TutorialActivity.class);
		intent.putExtra("WIDTH", width);
		intent.putExtra("HEIGHT", height);
		// A negative request code starts the activity without expecting a result, so
		// onActivityResult is not called for it.
		getMainActivity().startActivityForResult(intent, -1);
	}

	private void camera() {
		picture = Utils.camera(mActivity);
	}

	/**
	 * Shows a route search result: the route menu opens if needed, the map zooms to the segment
	 * ends, the lifts balloon is placed, and a point without geometry becomes the next route
	 * point.
	 */
	private void moveToRoute(Intent data,boolean autozoom){
		SkiRouteManager.getInstance().setOverlay(mNMainView.getOverlayView());
		SkiRouteManager.getInstance().setmListener(this);

		if (!routeButton.isSelected()) {
			showRouteMenu();
		}
		int lowerLeftX,lowerLeftY,upperLeftX,upperLeftY;

		Bundle bundle = data.getExtras();
		String json = bundle.getString("pointsJson"); // in json map format by 2 coords
		// Corners start at -1 and keep it if parsing fails; the exception is only printed.
		lowerLeftX= lowerLeftY = upperLeftX = upperLeftY =-1;
		try{
			JSONObject pointsJSON=new JSONObject(json);
			JSONArray segments = pointsJSON.optJSONArray("segments");

			// Without segments the JSON's own box corners are used; otherwise the first point of
			// the first segment and the last point of the last segment.
			if (segments.length() == 0) {

				lowerLeftX = pointsJSON.getInt ("lowerLeftX");
				lowerLeftY =(int) pointsJSON.getInt("lowerLeftY");
				upperLeftX = pointsJSON.getInt ("upperLeftX");
				upperLeftY =(int) pointsJSON.getInt("upperLeftY");

			} else {


			JSONArray firstLine = segments.getJSONArray(0);
			int lineIndex = segments.length() - 1;
			JSONArray lastLine = null;
			if (lineIndex >= 0) {
				lastLine = segments.getJSONArray(lineIndex);
			}

			JSONObject firstPoint = firstLine.getJSONObject(0);

			JSONObject lastPoint = null;
			int pointIndex = 0;
			if(lastLine != null){
				pointIndex = lastLine.length() - 1;

				if(pointIndex < 0) pointIndex = 0;

				lastPoint = lastLine.getJSONObject(pointIndex);
			}
			lowerLeftX = (int)firstPoint.getInt ("X");
			lowerLeftY = (int)firstPoint.getInt("Y");
			upperLeftX = lowerLeftX;
			upperLeftY = lowerLeftY;
			if (lastPoint != null) {
				upperLeftX = (int)lastPoint.getInt ("X");
				upperLeftY = (int)lastPoint.getInt("Y");
				}

			}
		}catch(Exception e) {e.printStackTrace();}

		// The centre is the middle of the box made by the two points.
		int maxX = Math.max(lowerLeftX, upperLeftX);
		int minX = Math.min(lowerLeftX, upperLeftX);
		int maxY = Math.max(lowerLeftY, upperLeftY);
		int minY = Math.min(lowerLeftY, upperLeftY);
		int x = minX + (maxX - minX) / 2;
		int y = minY + (maxY - minY) / 2;

		AutoZoomInfo info = new AutoZoomInfo();
		info.p = new Point(x,y);
		// consider also screen width and height
		float tmpZoom;
		// Zoom is the larger ratio of span to a third of the view size. A span of 3000 × 1200 in a
		// 900 × 1200 view gives 3000 / 300 = 10 and 1200 / 400 = 3, so 10.
		float xSheet = (float) (maxX - minX) / (float) (mNMainView.getWidth() / 3);
		float ySheet = (float) (maxY - minY) / (float) (mNMainView.getHeight() / 3);
		if (xSheet > ySheet)
			tmpZoom = xSheet;
		else
			tmpZoom = ySheet;

		info.zoom = tmpZoom;

		if (autozoom)
			mNMainView.setCenterForAutozoom(info, true, (float) maxX - minX,  (float) maxY - minY);

		overlayView.showLiftsBaloon( lowerLeftX, lowerLeftY,  upperLeftX,  upperLeftY);



		// An idle router starts a route so the following point can be added.
		if (SkiRouteManager.getInstance().getCurrentState()==0)
			SkiRouteManager.getInstance().startRoute(overlayView);

		// Without JSON, the X/Y extras give the next point, shifted up by the sight offset.
		if (json == null){
			// Add next XY created from Nav Point Menu
			x = data.getExtras().getInt("X");
			y = data.getExtras().getInt("Y")
					- calcMoveToOffsetY(1.5f);

			// The map is centred only when the point is not the second one, since a finished pair
			// is zoomed elsewhere.
			boolean needCenter = !SkiRouteManager.getInstance().isNextSecondPoint();
			SkiRouteManager.getInstance().setNextPoint(new NavGeoPoint(x,y), overlayView);
			if (needCenter)
				mNMainView.setCenter(new Point(x, y), true);
		}

		try {
			final NLocationManager loc = NLocationManager.getInstance();
			// Auto-centre is turned off so GPS updates do not pull the map away from the result.
			loc.setAutoCenter(false);
		}catch(Exception e){
			Log.e(TAG, "Can't get the location manager");
		}
	}

	/**
	 * Moves the map to a search or info result, places its balloon and, with geometry, zooms to
	 * fit it.
	 */
	private void moveTo(Intent data) {
		if(iconBitmap!=null)
			if(iconBitmap.isRecycled())
				iconBitmap = null;
		// The map view is cleared before the new balloon and geometry are drawn.
		mapview.clearScreen();
		String url=null,cate=null;
		int catId = -1;
		String pointsJson = null;
		Bundle bundle = data.getExtras();
		try {
			url = bundle.getString("url");
			cate = bundle.getString("cat");
			catId = bundle.getInt("catId");
			pointsJson =data.getExtras().getString("pointsJson"); // in json map format

		} catch (Exception e) {
			e.printStackTrace();
		}

		int x = bundle.getInt("X");
		// y is raised by the sight offset so the point is not hidden under the sight panels.
		int y = bundle.getInt("Y") - calcMoveToOffsetY(1.5f);

		int iconid = bundle.getInt("iconid", -1);
		String title = bundle.getString("name");

		if (searchBox != null) {
			if (sightEnabled == true) {
				locationName = title;
				searchBox.setHint(title);
			}
		}

		// Builds the latitude/longitude text shown in the balloon.
		Vector<String> latl = Utils.LatLongRep(NavManager.mMtoLatLong(new Point(
				x, y)));
		String latLong = latl.elementAt(0) + " " + latl.elementAt(1);
		// A result with a URL gets a NavItem balloon. Otherwise only the database id is kept on
		// the overlay, and no earlier NavItem is left to take the balloon's tap.
		if (url != null) {
			NavItem item = new NavItem(x, y, -1, title, cate, catId,
					url, iconid);
			mNMainView.getOverlayView().balloonItem = item;
			item.setIcon(iconBitmap);
		} else {
			mNMainView.getOverlayView().balloonItem = null;
			mNMainView.getOverlayView().itemId = bundle.getInt("dbId");
		}
		int id1;
		Intent currentIntent = mActivity.getIntent();
		String action;
		if(currentIntent != null && currentIntent.getAction() != null)
			action = currentIntent.getAction();
		else
			action = "";
		// In the sight screen, the map centres without animation and requests the ski pins around
		// the point.
		if (action.equalsIgnoreCase("it.brinotor.myinfo.SIGTH_ACTION") == true) {
			mNMainView.setCenter(new Point(x,y), false, true);
			mNMainView.startSKIPinThread();
			mNMainView.manageSkiPinRequests(x, y);
		} else {
			mNMainView.setCenter(new Point(x,y), true, true);

			// Balloon type 0 is normal and 10 is a photo; catId 264 uses type 7 even for photos.
			boolean isPhoto = bundle.getBoolean("photo", false);
			int baloonType = 0;
			if (isPhoto == false)
				baloonType = 0;
			else
				baloonType = 10;
			if (catId == 264)
				baloonType = 7;

			Vector<Vector<Point3D>> pointsToDraw = null;
			// Each JSON segment becomes its own list of points, so a feature drawn in several
			// parts keeps all of them.
			if(pointsJson != null){
				try {
					JSONObject pointsJSON=new JSONObject(pointsJson);
					JSONArray segments = pointsJSON.getJSONArray("segments");
					pointsToDraw = new Vector<Vector<Point3D>>();
					for(int k = 0; k < segments.length(); k++){
						Vector<Point3D> seg = new Vector<Point3D>();
						JSONArray segment = segments.getJSONArray(k);
						/*
						 * address the case in which the polygon feature is
						 * represented by many. Pass all arrays to the
						 * overlayview.
						 */

						for (int i = 0; i < segment.length(); i++) {
							Point3D p = new Point3D(segment.getJSONObject(i)
									.getInt("X"), segment.getJSONObject(i)
									.getInt("Y"), 0);

							seg.add(p);
						}
						pointsToDraw.add(seg);
					}
				} catch(Exception e) {
				}
			}

			// A photo result shows the small image, whose path is the photo path plus
			// "_small.jpg".
			if (isPhoto == true) {
				id1 = bundle.getInt("dbId");
				GeoPhoto geoPhoto = (GeoPhoto) Utils.buildGenericItemFromId(
						mActivity, id1);
				String tmp = geoPhoto.getPhotoPath();
				tmp = tmp.concat("_small.jpg"); // here we load the small
				// version
				overlayView.setBaloon(x, y, -1, "", latLong, baloonType, tmp,
						pointsToDraw);
			} else if (iconBitmap != null) {
				mNMainView.getOverlayView().setBaloon(x, y, iconBitmap, title, latLong,
						baloonType, "", pointsToDraw);
			} else {
				mNMainView.getOverlayView().setBaloon(x, y, iconid, title, latLong,
						baloonType, "", pointsToDraw);
			}

			if (pointsJson != null) {
				try {
					JSONObject pointsJSON=new JSONObject(pointsJson);
					// maxOff is the largest distance from the point to a box corner along either
					// axis.
					int difX1 = Math.abs(x-pointsJSON.getInt ("lowerLeftX"));
					int difX2 = Math.abs(x-pointsJSON.getInt("upperLeftX"));
					int difY1 = Math.abs(y-pointsJSON.getInt("lowerLeftY"));
					int difY2 = Math.abs(y-pointsJSON.getInt("upperLeftY"));
					int maxOff = Math.max(difX1, difX2);
					maxOff = Math.max(maxOff, difY1);
					maxOff = Math.max(maxOff, difY2);
					// zoom from the max distance in mm between the tapped point and
					// the bounding box of the geometry, relative to the map size in pixels
					float factor = 4;
					// e.g. maxOff 2560 with mapSide 1024 gives 4 × 2560 / 1024 = 10.
					float fZ2 = (factor * maxOff / mapSide);
					AutoZoomInfo azi = new AutoZoomInfo();
					azi.p = new Point(x, y);
					azi.zoom = fZ2;
					mNMainView.setCenterForAutozoom(azi, true, 0);

				}
				catch(Exception e) {
				}
			}
			else
				mNMainView.setCenter(new Point(x,y), true, true);

			try{
				final NLocationManager loc = NLocationManager.getInstance();
				loc.setAutoCenter(false);
			}catch(Exception e){
				e.printStackTrace();
			}

		}

	}

	/**
	 * Replaces the shared icon. The old bitmap is recycled only when it differs from the new one
	 * and is not recycled yet; System.gc is then requested.
	 */
	public static void setIconBitmap(Bitmap icon){
		if (iconBitmap != null && icon != iconBitmap){
			if(!iconBitmap.isRecycled()){
				iconBitmap.recycle();
				iconBitmap = null;
				System.gc();
			}
		}
		iconBitmap = icon;
	}

	/**
	 * Places the distance pins from the last GPS point to the target and centres on the target;
	 * the distance button is checked if the pins are now enabled.
	 */
	private void navTo(Intent data) {
		if (data != null) {
			try{
				int startX = NLocationManager.getInstance().getLastGpsPoint().x;
				int startY = NLocationManager.getInstance().getLastGpsPoint().y;
				mNMainView.getOverlayView().movePins(startX, startY,
						data.getExtras().getInt("X"),
						data.getExtras().getInt("Y"));
				mNMainView.setCenter(new Point(data.getExtras().getInt("X"),
						data.getExtras().getInt("Y")), true);

				if (overlayView != null) {
					if (overlayView.pinsEnabled()) {
						if (distanceButton != null)
							distanceButton.setChecked(true);
					}

				}

			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}


	/**
	 * Set a new active route from the route archive.
	 *
	 * If the route with the ID in the returned intent is already the current
	 * one and it is in edit mode, it is reloaded keeping the edit mode.
	 * Otherwise the current route, if any, leaves navigation or edit mode and
	 * is cleared, the new route is loaded from its ID and navigation mode is
	 * enabled, flagged as set from UDS when requestCode is 20.
	 *
	 * @param requestCode
	 * @param data
	 */
	private void setRoute(int requestCode, Intent data) {
		boolean fromScratch;
		// The route id comes from the "ID" extra.
		int dbId = (int) data.getExtras().getInt("ID");
		if (RouteManager.hasRoute()
				&& dbId == RouteManager.getRoute().dbId) {
			Log.i(TAG + "/RM",
					String.format(
							"Current route %s is selected from archive",
							RouteManager.getRoute().toString()));
			// Reselecting the current route reloads it only when it is being edited, keeping edit
			// mode; otherwise nothing changes.
			if (RouteManager.getRoute().isInEditMode()) {
				Log.i(TAG + "/RM",
						"Current route is in edit mode, reloading.");
				RouteManager.disableEditMode();
				RouteManager.setRoute(RouteManager.loadRoute(dbId,
						mActivity.getApplicationContext()));
				RouteManager.enableEditMode();
			}
		} else {
			// A different route replaces the current one after leaving navigation or editing.
			if (RouteManager.hasRoute()
					&& dbId != RouteManager.getRoute().dbId) {
				if (RouteManager.getRoute().isInNavigationMode()) {
					RouteManager.disableNavigationMode();
				} else if (RouteManager.getRoute().isInEditMode()) {
					RouteManager.disableEditMode();
				}
				RouteManager.clearRoute();
			}
			if (RouteManager.hasRoute())
				Log.e(TAG + "/RM",
						"Active route still exists: "
								+ RouteManager.getRoute().toString());
			Route r = RouteManager.loadRoute(dbId,
					mActivity.getApplicationContext());
			// Request 20 comes from UDS, so navigation is started with SET_FROM_UDS; other
			// requests pass NONE.
			fromScratch = (requestCode == 20);
			RouteManager.setRoute(r);
			RouteManager
					.enableNavigationMode(fromScratch ? RouteManager.RouteStateFlag.SET_FROM_UDS
									: RouteManager.RouteStateFlag.NONE);
		}
	}


	/**
	 * Parses the "location" extra, converts it to map coordinates, centres there and opens a
	 * balloon with the parsed position.
	 */
	private void moveToLatLon(Intent data) {
		NavLatLon latlon = NavLatLon.fromString(data
				.getStringExtra("location"));
		double lat = latlon.latitudeAsDouble();
		double lon = latlon.longitudeAsDouble();
		Point toMov = new Point();
		Location l = new Location("");
		l.setLatitude(lat);
		l.setLongitude(lon);
		NavManager.latLongToMm(l, toMov);
		mNMainView.setCenter(toMov, true);
		mNMainView.getOverlayView().setBaloon(toMov.x, toMov.y, latlon);

	}

	private void setDownloadInstallTileMode(boolean firstStart) {
		// The compass is unregistered before entering the area selector.
		if (mNMainView.isCompass())
				mNMainView.unregisterCompass();

		mNMainView.setSelectDownloadAreaMode(firstStart);

		// The attention button is checked again against the new mode.
		checkAttention();
	}

	/**
	 * Click handler for the UGC move controls: apply uploads the new position, gps moves the
	 * finder to the GPS fix, and cancel leaves the move.
	 */
	public void moveUgcObject(View view) {
		Log.i(TAG, "moveUgcObject " + view.getId());
		switch (view.getId()) {
		case R.id.apply:
			Point movePoint = overlayView.applyUgcMove();
			// The apply button's tag holds the object's URL, set by moveUgcObject_.
			String uniqueID = (String) view.getTag();
			UgcNetManager instance = UgcNetManager.getInstance();
			instance.setForceDiscardUpdate(false);
			instance.moveObjectTo(movePoint.x, movePoint.y, uniqueID, "",
					getUploadUgcDataCallback());

			if (overlayView.blinker != null) {
				overlayView.blinker.setXY(movePoint.x, movePoint.y);
				overlayView.blinker.start(3, BlinkingView.BlinkColor.GREEN);
			}
			overlayView.toggleUGCComponents(0, 0, "", "");
			mapview.refreshMap();

			break;

		case R.id.gps: // in mm
			Location l = getLocation();
			// A null location or (0, 0) counts as no signal.
			if (l == null
					|| (l.getLatitude() == 0 && l.getLongitude() == 0)) {
				Utils.showGpsNoSignalAlert(mActivity);
				return;
			}
			Point tmpPoint = NavManager.latLongToMm(l);
			overlayView.moveViewFinderOnGps(tmpPoint.x, tmpPoint.y);
			mNMainView.setCenter(tmpPoint, false);

			break;
		case R.id.cancel:
			overlayView.toggleUGCComponents(0, 0, "", "");
			mapview.refreshMap();
			UgcNetManager instance2 = UgcNetManager.getInstance();
			instance2.setForceDiscardUpdate(false);
			break;
		}
	}

	
	private Location getLocation(){
		Location l = null;
		try {
			l = NLocationManager.getInstance().getLastGpsLocation();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return l;
	}
	
	/**
	 * Deletes a UGC object by position and URL; a red blink marks it only when the "blink" extra
	 * is true.
	 */
	private void deleteUgcObject(Intent data){
		if (data != null){
			boolean blink = data.getBooleanExtra("blink", false);
			int x = data.getIntExtra("blinkX", -1);
			int y = data.getIntExtra("blinkY", -1);
			String url = data.getStringExtra("url");
			final UgcNetManager instance = UgcNetManager.getInstance();
			instance.deleteUgcObject(x, y, url, getUploadUgcDataCallback());
			
			if (blink && overlayView.blinker != null) {
				overlayView.blinker.setXY(x, y);
				overlayView.blinker.start(3, BlinkingView.BlinkColor.RED);
			}
			mNMainView.getOverlayView().hideBaloon();
			mapview.refreshMap();
		}
	}
	
	private void undeleteUgcObject(Intent data) {
		if (data != null) {
			int x = data.getIntExtra("blinkX", -1);
			int y = data.getIntExtra("blinkY", -1);
			String url = data.getStringExtra("url");
			final UgcNetManager instance = UgcNetManager.getInstance();
			// Updates are discarded during the undelete so the map does not redraw old data first.
			instance.setForceDiscardUpdate(true);
			instance.undeleteUgcObject(x, y, url, getUploadUgcDataCallback());
			if (overlayView.blinker != null) {
				overlayView.blinker.setXY(x, y);
				overlayView.blinker.start(3, BlinkingView.BlinkColor.GREEN);
			}
			mNMainView.getOverlayView().hideBaloon();
		}
	}
	
	/**
	 * Starts moving a UGC object: the URL goes to the apply button's tag, updates are held back,
	 * the move controls appear and the map centres on the object.
	 */
	private void moveUgcObject_(Intent data){
		if (data != null) {
			Bundle d = data.getExtras();
			int x = d.getInt("CoordX");
			int y = d.getInt("CoordY");
			String url = d.getString("url");
			String name = d.getString("title");
			Button apply = (Button) mActivity.findViewById(R.id.apply);	
			apply.setTag(url);
			UgcNetManager.getInstance().setForceDiscardUpdate(true);
			mNMainView.getOverlayView().toggleUGCComponents(x,y,url,name);
			mNMainView.setCenterNA(new Point(x,y));
			try {
				NLocationManager.getInstance().setAutoCenter(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void addUgcObject(Intent data){
		if(data != null){
			UgcNetManager instance = UgcNetManager.getInstance();
			// Updates are held back until the upload finishes; a green blink marks the new object.
			instance.setForceDiscardUpdate(true);
			
			int x = data.getIntExtra("x", -1);
			int y = data.getIntExtra("y", -1);
			String url = data.getStringExtra("url");
			String addData = data.getStringExtra("data");
			
			instance.addUgcObject(x, y, url, addData, getUploadUgcDataCallback());
			ugcBlinker(data, BlinkingView.BlinkColor.GREEN);
		}
	}
	
	private void editUgcObject(Intent data){
		if(data != null){
			UgcNetManager instance = UgcNetManager.getInstance();
			instance.setForceDiscardUpdate(true);
			
			int x = data.getIntExtra("x", -1);
			int y = data.getIntExtra("y", -1);
			String url = data.getStringExtra("url");
			String addData = data.getStringExtra("data");
			
			// An edit is sent through addUgcObject as well; a blue blink tells it apart from an
			// add.
			instance.addUgcObject(x, y, url, addData, getUploadUgcDataCallback());
			ugcBlinker(data, BlinkingView.BlinkColor.BLUE);
		}
	}
	
	private void ugcBlinker(final Intent data, final BlinkingView.BlinkColor color){
		int x = data.getIntExtra("x", -1);
		int y = data.getIntExtra("y", -1);
		// -1 is the default for missing coordinates, and then no blink is shown.
		if(x != -1 && y != -1 && overlayView.blinker != null){
			overlayView.blinker.setXY(x, y);
			overlayView.blinker.start(3, color);
		}
	}


	/**
	 * A new intent is handled as in onResume; setIntent is left to the activity.
	 */
	public void onNewIntent(Intent intent) {
		handleIntent(intent);
	}
	
	/**
	 * Enters track playback: controls are hidden, the top bar is added, the track comes from the
	 * cache or the database, and a worker sets up the plots.
	 */
	private void manageSkiPlaybackInterface(final int idItem){//here start the track plot reading from the database
		playbackMode = true;
		mNMainView.setIsPlayback(true);
		FlurryAgent.logEvent("62. Playback - Time spent using playback",true);
		final RelativeLayout ll = (RelativeLayout) mActivity.findViewById(R.id.mainarea);
		// Flag 3 hides every main control for playback.
		toggleButtons(ll,View.GONE,3);
		final View view = LayoutInflater.from(mActivity).inflate(R.layout.playbacktoplabel, null);
		
		View zoomdown = view.findViewById(R.id.zoomdown);
		View zoomup = view.findViewById(R.id.zoomup);
		
		zoomdown.setOnClickListener(mNMainView);
		zoomup.setOnClickListener(mNMainView);

		view.setVisibility(View.INVISIBLE);
		ll.addView(view);
		// The radio group shows one plot at a time; altitude is checked by default.
		final RadioGroup g = (RadioGroup)view.findViewById(R.id.radiogroup);
		g.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.radio_speed) {
					mActivity.findViewById(R.id.speedPlot).setVisibility(View.VISIBLE);
					mActivity.findViewById(R.id.altitudePlot).setVisibility(View.GONE);
					FlurryAgent.logEvent("Playback - Speed button pressed");
				} else {
					mActivity.findViewById(R.id.speedPlot).setVisibility(View.GONE);
					mActivity.findViewById(R.id.altitudePlot).setVisibility(View.VISIBLE);
					FlurryAgent.logEvent(" Playback - Altitude button pressed");
				}
					
			}
			
		});
		g.check(R.id.radio_altitude);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		/** get the playback track from the cache, or build it from its id **/
		mActiveTrackItem = BrinotorApplication.getTrackCacheManager().getTrackItem(idItem);
		// Missing or trackless cache entries are built from the database and cached.
		if (mActiveTrackItem == null || mActiveTrackItem.getTrack() == null) {
			mActiveTrackItem = (TrackItem) Utils.buildGenericItemFromId(mActivity, idItem);
		BrinotorApplication.getTrackCacheManager().addTrackItemToCache(idItem, mActiveTrackItem);
		}
		view.setVisibility(View.VISIBLE);
		if(mActivity != null)
		((new PlaybackTrackLoader())).start();		
	}
		
	/**
	 * Returns the bounding box of the points under the keys "minx", "miny", "maxx" and "maxy".
	 */
	private Hashtable<String, Integer> getMinMaxValue(Vector<TrackPoint> points) {
		// An empty list leaves the extreme start values in the result.
		int minx = Integer.MAX_VALUE;
		int miny = Integer.MAX_VALUE;
		int maxx = Integer.MIN_VALUE;
		int maxy = Integer.MIN_VALUE;
		Hashtable<String, Integer> values = new Hashtable<String, Integer>();
		for (int i = 0; i < points.size(); i++) {
			TrackPoint point = points.get(i);
			minx = Math.min(minx, point.getX());
			miny = Math.min(miny, point.getY());
			maxx = Math.max(maxx, point.getX());
			maxy = Math.max(maxy, point.getY());
		}
		values.put("minx", minx);
		values.put("miny", miny);
		values.put("maxx", maxx);
		values.put("maxy", maxy);
		return values;
	}
	
	/**
	 * Centres on the track's box, with zoom 4 × the larger span / mapSide; spans of 8000 × 3000
	 * with mapSide 1024 give 31.25.
	 */
	private AutoZoomInfo findAutoZoomForTrack(Track t) {
		Vector<TrackPoint> points = new Vector<TrackPoint>();
		t.retrieveTrackWithNtfFormat(points);
		
		Hashtable<String, Integer> values = getMinMaxValue(points);
		int minx = values.get("minx");
		int miny = values.get("miny");
		int maxx = values.get("maxx");
		int maxy = values.get("maxy");
		float mpp = 4.0f * Math.max(Math.abs(minx - maxx), Math.abs(miny - maxy)) / mapSide;
		AutoZoomInfo azi = new AutoZoomInfo();
		azi.p = new Point((maxx - minx) / 2 + minx, (maxy - miny) / 2 + miny);
		azi.zoom = mpp;
		return azi;
	}
	
	private void updatePlotInfos(final boolean adjustPlots,
			final SettingsData settings, final XYPlotHCS speedPlot,
			final XYPlotHCS altitudePlot, long stt) {
		final long startTrackTime = stt;
		
		// Computes the speed and altitude samples and updates both plots through the listener.
		TrackGraphSource trackGraphSource = new TrackGraphSource(skiTrack, new TrackGraphSource.TrackGraphSourceDataListener() {
			
			@Override
			public void speedData(Number[] speedSamplesTimeNumber,
					Number[] speedSamplesNumber, final TrackGraph speedGraphSource) {
				// The first and last sample times set the plot's domain; the arrays need at least
				// one sample.
				final long firstValue = speedSamplesTimeNumber[0].longValue();
				final long lastVal = speedSamplesTimeNumber[speedSamplesTimeNumber.length - 1]
						.longValue();

				// With adjustPlots, speed is fixed from 0 to the maximum sample.
				if (adjustPlots) {
					speedPlot.setDomainBoundaries(firstValue, lastVal, BoundaryMode.FIXED);
					speedPlot.setRangeBoundaries(0.0, speedGraphSource.getMaxYSample().getY(), BoundaryMode.FIXED);
				}
				updateSpeedPlot(lastVal, speedGraphSource.getMaxYSample().getY(), startTrackTime, speedPlot, speedSamplesTimeNumber, speedSamplesNumber);
			}
			
			@Override
			public void altitudeData(Number[] altitudeSamplesTimeNumber,
					Number[] altitudeSamplesNumber, final TrackGraph altitudeGraphSource) {
				final long firstValue = altitudeSamplesTimeNumber[0].longValue();
				final long lastVal = altitudeSamplesTimeNumber[altitudeSamplesTimeNumber.length - 1]
						.longValue();
				// Altitude is fixed from its minimum to its maximum sample, and its series is
				// refreshed only when adjustPlots is true.
				if (adjustPlots) {
					altitudePlot.setDomainBoundaries(firstValue, lastVal, BoundaryMode.FIXED);
					altitudePlot.setRangeBoundaries(altitudeGraphSource.getMinYSample().getY(), altitudeGraphSource.getMaxYSample().getY(), BoundaryMode.FIXED);
					updateAltitudePlot(lastVal, altitudeGraphSource.getMinYSample().getY(), altitudeGraphSource.getMaxYSample().getY(), startTrackTime, altitudePlot, altitudeSamplesTimeNumber, altitudeSamplesNumber);
				}
			}
		});
		
		trackGraphSource.calculateSpeedSample();
		trackGraphSource.calculateAltitudeSample();		
	}
	
	private void updateAltitudePlot(long time, double minAltitude, double maxAltitude, long startTrackTime, XYPlotHCS altitudePlot, Number[] altitudeSamplesTimeNumber, Number[] altitudeSamplesNumber) {

		// The domain is widened to start..time once more than three minutes (180,000 ms) have
		// passed; at 120,000 ms it stays as it is.
		if (time > startTrackTime + (3 * 60 * 1000)) {
			altitudePlot.setDomainBoundaries(startTrackTime, time, BoundaryMode.FIXED);
		}
		altitudePlot.setRangeBoundaries(minAltitude, maxAltitude, BoundaryMode.FIXED);

		// The previous series is removed so the plot never holds two altitude series.
		if (altitudeSeries != null) {
			altitudePlot.removeSeries(altitudeSeries);
		}

		refreshAltitudePlot(altitudeSamplesTimeNumber, altitudeSamplesNumber,
				settingsData, altitudePlot);

	}
	
	/**
	 * Draws the altitude series as a blue line with a gradient fill fading to transparent.
	 */
	private void refreshAltitudePlot(Number[] timeSamplesNumber,
			Number[] altitudeSamplesNumber, SettingsData settings, XYPlotHCS altitudePlot) {

		if (timeSamplesNumber != null && altitudeSamplesNumber != null) {

			altitudeSeries = new SimpleXYSeries(Arrays
					.asList(timeSamplesNumber), Arrays
					.asList(altitudeSamplesNumber), "");

			LineAndPointFormatter formatter = new LineAndPointFormatter(
					Color.rgb(2, 115, 225), Color.TRANSPARENT,
					Color.rgb(2, 115, 225), null);

			Paint lineFill = new Paint();
			lineFill.setAlpha(220);

			final float scale = mActivity.getResources().getDisplayMetrics().density;
			// The gradient runs from solid colour at the top to transparent 200 dp lower,
			// repeating mirrored beyond that.
			lineFill.setShader(new LinearGradient(0, 0, 0, 200 * scale, Color
					.rgb(2, 115, 225), Color.TRANSPARENT, Shader.TileMode.MIRROR));

			Paint linePaint = new Paint();
			linePaint.setColor(Color.rgb(2, 115, 225));
			linePaint.setStyle(Paint.Style.STROKE);
			linePaint.setAntiAlias(true);
			linePaint.setStrokeJoin(Paint.Join.ROUND);
			linePaint.setStrokeWidth(4 * scale);
			formatter.setLinePaint(linePaint);

			formatter.setFillPaint(lineFill);

			// Index 0 registers these samples as the altitude series; speed uses 1.
			altitudePlot.setCurrentSamples(altitudeSamplesNumber, timeSamplesNumber, 0);
			altitudePlot.addSeries(altitudeSeries, formatter);

			altitudePlot.redraw();
		}
	}
	
	private void updateSpeedPlot(long time, double currentMaxSpeed, long startTrackTime, XYPlotHCS speedPlot, Number[] speedSamplesTimeNumber, Number[] speedSamplesNumber) {

		if (time > startTrackTime + (3 * 60 * 1000)) {
			speedPlot.setDomainBoundaries(startTrackTime, time, BoundaryMode.FIXED);
		}
		// A maximum of 0 leaves the previous range, so a track with no speed does not collapse the
		// axis.
		if (currentMaxSpeed != 0)
			speedPlot.setRangeBoundaries(0.0, currentMaxSpeed, BoundaryMode.FIXED);

		if (speedSeries != null) {
			speedPlot.removeSeries(speedSeries);
		}

		refreshSpeedPlot(speedSamplesTimeNumber, speedSamplesNumber,
				settingsData, speedPlot);

	}
	
	private void refreshSpeedPlot(Number[] timeSpeedSamplesNumber, Number[] speedSamplesNumber,
			SettingsData settings, XYPlotHCS speedPlot) {

		if (speedSamplesNumber != null && timeSpeedSamplesNumber != null) {

			speedSeries = new SimpleXYSeries(Arrays
					.asList(timeSpeedSamplesNumber), Arrays
					.asList(speedSamplesNumber), "");

			LineAndPointFormatter formatter = new LineAndPointFormatter(
					Color.rgb(200, 6, 9), Color.TRANSPARENT,
					Color.rgb(200, 6, 9), null);

			Paint lineFill = new Paint();
			lineFill.setAlpha(220);

			final float scale = mActivity.getResources().getDisplayMetrics().density;
			lineFill.setShader(new LinearGradient(0, 0, 0, 200 * scale, Color
					.rgb(200, 6, 9), Color.TRANSPARENT, Shader.TileMode.MIRROR));

			Paint linePaint = new Paint();
			linePaint.setColor(Color.rgb(200, 6, 9));
			linePaint.setAntiAlias(true);
			linePaint.setStrokeJoin(Paint.Join.ROUND);
			linePaint.setStyle(Paint.Style.STROKE);
			linePaint.setStrokeWidth(4 * scale);
			formatter.setLinePaint(linePaint);

			formatter.setFillPaint(lineFill);

			// Index 1 registers these samples as the speed series.
			speedPlot.setCurrentSamples(speedSamplesNumber, timeSpeedSamplesNumber, 1);
			speedPlot.addSeries(speedSeries, formatter);

			speedPlot.redraw();
		}
	}

	/**
	 * Starts a silent update check at the map centre; needs chartSelectorHandler, which
	 * updateReceiver checks before scheduling.
	 */
	private void handleUpdate() {
		Point center = new Point();
		center.x=extents.getCenterX();
		center.y=extents.getCenterY();
		chartSelectorHandler.initiateSilentUpdateCheck(center);
	}

	/**
	 * Toggles the water level popup. A second press closes it; otherwise a new popup shows the
	 * level and unit next to the button.
	 */
	private void handleAttentionButton() {
		attentionButton.setChecked(false);
		if (attentionWindow != null) {
			attentionWindow.dismiss();
			attentionWindow=null;
		}
		else
		if(!mActivity.isFinishing()){
			
			RelativeLayout main = (RelativeLayout) mActivity.findViewById(R.id.mainarea);
			View contentView = LayoutInflater.from(mActivity).inflate(R.layout.popup_attention_layout, null, false);
			TextView contentText = (TextView) contentView.findViewById(R.id.popup_attention_text);
			// The popup does not take focus, so the map keeps receiving input.
			attentionWindow = new PopupWindow(contentView, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, false);
			attentionWindow.setAnimationStyle(R.style.Animations_PopUpMenu_Right);
			attentionWindow.setOutsideTouchable(true);
			// The background drawable lets touches outside the popup reach the interceptor below.
			attentionWindow.setBackgroundDrawable(new BitmapDrawable());
			View.OnTouchListener touchListener = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					int xPosition = (int) event.getRawX();
					int yPosition = (int) event.getRawY();
					Rect buttonRect = new Rect();
					attentionButton.getGlobalVisibleRect(buttonRect);
					// Outside and down touches not on the button close the popup; touches on the
					// button are left to its click, which toggles.
					if (!buttonRect.contains(xPosition, yPosition) && (event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_DOWN)) {
						attentionWindow.dismiss();
						attentionWindow=null;
					}
					return true;
				}
			};
			attentionWindow.setTouchInterceptor(touchListener);
			
			SettingsData settings = SettingsData.getInstance(mActivity);
			int waterLevel=settings.waterLevel;
			int unitValue=settings.depthUnits;
			String depthUnits=SettingsData.getShortDepthUnits(unitValue);

			CharSequence attentionText = mActivity.getText(R.string.water_level_attention);
			String attention=attentionText.toString().toUpperCase(Locale.getDefault());
			contentText.setText(attention +" "+ waterLevel+" "+depthUnits);
			// The popup is placed at the bottom right, raised to the button's position.
			int offset=calculateOffsetFromBottomForAttentionPopup();
			attentionWindow.showAtLocation(main, Gravity.BOTTOM|Gravity.RIGHT, 0, offset);
			shouldShowAttention = false;
		}
		
	}
	/**
	 * Distance from the bottom of the visible window to the button's top; a frame bottom of 1920
	 * with the button at y 1700 gives 220.
	 */
	private int calculateOffsetFromBottomForAttentionPopup() {
		Rect rc = new Rect();
		attentionButton.getWindowVisibleDisplayFrame(rc);
		int[] xy=new int[2];
		attentionButton.getLocationInWindow(xy);
		int bottomScreen=rc.bottom;
		int offset=(bottomScreen - xy[1]);
		
		return offset;
	}
	
	/**
	 * Shows or hides the attention button from the water level and map mode, and may bounce it and
	 * open its popup.
	 */
	private void checkAttention() {
		SettingsData settings = SettingsData.getInstance(mActivity);
		float waterLevel=settings.waterLevel;
		NMainView.MODE currentMode = mNMainView.getCurrentMode();
		// Outside the normal and download/install modes the button is always hidden.
		if (currentMode != NMainView.MODE.NORMAL_MODE && currentMode != NMainView.MODE.DOWNLOAD_INSTALL){
			attentionButton.setVisibility(View.GONE);
			return;
		}
		if (attentionButton == null || attentionButton.getVisibility() == View.INVISIBLE) return;
		// A positive water level shows the button; a level of 0 or less hides it and closes an
		// open popup.
		if (waterLevel > 0) {
			attentionButton.setVisibility(View.VISIBLE);
			
			// During download/install, the popup opens only when explicitly requested.
			if (currentMode == NMainView.MODE.DOWNLOAD_INSTALL && !shouldShowAttention) return;
				
			if (attentionWindow == null) { // when attention popup is not shown yet
				if (shouldShowAttention) {
					// The button bounces and the popup opens 1000 ms later; onPause cancels the
					// delayed open.
					delayedHandler = new Handler();
					delayedShowAction = new Runnable(){
						@Override
						public void run() {
							handleAttentionButton();
						}
				    };

					Animation anim = AnimationUtils.loadAnimation(mActivity, R.anim.attention_bounce);
					Animation.AnimationListener animationListener = new Animation.AnimationListener() {

						@Override
						public void onAnimationEnd(Animation animation) {
							attentionButton.clearAnimation();
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationStart(Animation animation) {
						}
					};
					anim.setAnimationListener(animationListener);
					attentionButton.startAnimation(anim);
					delayedHandler.postDelayed(delayedShowAction, 1000);
				}
			} else {
				// An open popup is moved again to follow the button.
				if (attentionWindow != null){//attention popup already open: reposition it
					updateAttention();
				}

			}
		} else if (waterLevel <= 0){
			attentionButton.setVisibility(View.GONE);
			if (attentionWindow != null){
				handleAttentionButton(); //close attention View
			}
		}
	}
	
	/**
	 * Re-shows the open popup at the button's current position.
	 */
	private void updateAttention(){
		attentionWindow.dismiss();
		RelativeLayout main = (RelativeLayout) mActivity.findViewById(R.id.mainarea);
		int offset=calculateOffsetFromBottomForAttentionPopup();
		attentionWindow.showAtLocation(main, Gravity.BOTTOM|Gravity.RIGHT, 0, offset);
	}   

	
	
									
/*
 * Calculates y offset to move the map in order to comply with new 
 * sight INFO dimesions (if any) and the overall map visible dimensions 
 */
	private int calcMoveToOffsetY(float percCur){
		int yOffset = 0;
		final View vt = mActivity.findViewById(R.id.searchcontainer_l);
		final View vb = mActivity.findViewById(R.id.sightBottom);
		float boxheight = 0;
		if (vt!= null && vb!= null) {
			// Only when both sight panels are visible: half their height difference, scaled from
			// screen pixels to map size. Heights 600 and 200 with mapSize 1024, maxSide 2048 and
			// 1.5 give 200 × 0.75 = 150.
			if (vt.getVisibility() == View.VISIBLE && vb.getVisibility() == View.VISIBLE) {
				float deltaheight = vb.getHeight() - vt.getHeight();
				boxheight = deltaheight / 2;
				float mapsize = extents.mapSize;
				float w = extents.maxSide;
				yOffset = (int)(boxheight*(percCur*mapsize/w));
				
			}
		}
		return yOffset;
	}
	
	private void handleIntent(Intent intent){
		// The ENM trial extra starts a new route in edit mode and is removed, so later resumes do
		// not repeat it.
		boolean enmTrial = intent.getBooleanExtra("ENM_TRIAL_STARTED", false);
		if(enmTrial){			
			// A pending route state restore would replace the new route, so it is cancelled.
			if(RouteManager.hasStateToRestore()){
				RouteManager.cancelStateRestore();
			}
			createAndEditNewRoute(EnumSet.of(RouteManager.RouteStateFlag.ENM_TRIAL_STARTED));
			intent.removeExtra("ENM_TRIAL_STARTED");
		}
		else{
			// The map options trial extra opens the map options screen once.
			boolean moTrial = intent.getBooleanExtra("MO_TRIAL_STARTED", false);
			if(moTrial){
				intent.removeExtra("MO_TRIAL_STARTED");
				Intent intent1 = new Intent(mActivity.getApplicationContext(), MapOptionsActivity.class);
				intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mActivity.startActivity(intent1);
			}
			else{
				String action = intent.getAction();
				if (action != null) {
					if (action.equals("it.brinotor.track.PLAYBACK_ACTION")) {
						// The playback action is cleared so a later resume does not load playback
						// again.
						intent.setAction("");
						int type = intent.getIntExtra("dbId", -1);
						manageSkiPlaybackInterface(type);
					} else {
						// Any other action leaves the current route before the sight, pin or wind
						// screen opens.
						removeRouteFromScreenAndDisableConsole();
						// The sight screen also turns off the attention popup and marks that
						// my-info asked for sight.
						if (action.equals("it.brinotor.myinfo.SIGTH_ACTION")) {
							showSight();
							MYINFO_SIGHT = true;
							shouldShowAttention = false;
						} else if (action.equals("it.brinotor.myinfo.PIN_ACTION")) {
							mapview.clearScreen();
							int type = intent.getExtras().getInt("type");
							int pos = intent.getExtras().getInt("position");
							int x = intent.getIntExtra("x", 0);
							int y = intent.getIntExtra("y", 0);
							showTideAndCurrentPin(type, pos, x, y);
						} else if (action.equals("it.brinotor.myinfo.WIND_ACTION")) {
							showWind(intent.getBundleExtra("xy"));
						}
						// The Google map activity is told it hosts a my-info screen for any
						// non-playback action.
						if (mActivity instanceof GoogleMapsMainActivity) {
							((GoogleMapsMainActivity) mActivity).isMyInfo = true;
						}						
					}
				}
			}
		}
	}
	
	
	/**
	 * Ends the route timer, unlinks the location button, and leaves navigation and editing before
	 * clearing the route.
	 */
	private void removeRouteFromScreenAndDisableConsole(){
		FlurryAgent.endTimedEvent("2 - Time spent in Route");
		locationButtonManager.setUnlinkedMode();
		if(RouteManager.hasRoute()){
			if(RouteManager.getRoute().isInNavigationMode()){
				RouteManager.disableNavigationMode();
			}
			if(RouteManager.getRoute().isInEditMode()){
				RouteManager.disableEditMode();
			}
			RouteManager.clearRoute();
		}
	}

	private void createAndEditNewRoute(){
		createAndEditNewRoute(EnumSet.<RouteManager.RouteStateFlag>of(RouteManager.RouteStateFlag.NONE));
	}

	/**
	 * Replaces any route with a new one in edit mode; flags go to disableNavigationMode when
	 * navigation was on.
	 */
	private void createAndEditNewRoute(EnumSet<RouteManager.RouteStateFlag> flags){
		FlurryAgent.logEvent("Home Screen - New Route Button pressed");
		FlurryAgent.logEvent("2 - Time spent in Route", true);
		
		if(RouteManager.hasRoute()){
			if(RouteManager.getRoute().isInNavigationMode()){
				RouteManager.disableNavigationMode(flags);
			}
			else if(RouteManager.getRoute().isInEditMode()){
				RouteManager.disableEditMode();
			}
			RouteManager.clearRoute();
		}
		RouteManager.setRoute(RouteManager.createRoute(mActivity.getApplicationContext()));
		RouteManager.enableEditMode();
	}
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean toBeConsumed = false;
		// Only in playback: a touch in either plot goes to both plots so their markers stay
		// together, and is consumed.
		if(playbackMode){
			XYPlotHCS altitudePlot = (XYPlotHCS)mActivity.findViewById(R.id.altitudePlot);
			XYPlotHCS speedPlot = (XYPlotHCS)mActivity.findViewById(R.id.speedPlot);
			altitudePlot.getGlobalVisibleRect(tmpRect);
			if(tmpRect.contains((int)ev.getX(), (int)ev.getY())){
				altitudePlot.touched(ev, mActivity.findViewById(R.id.radiogroup ));
				speedPlot.touched(ev, mActivity.findViewById(R.id.radiogroup ));
				// The first plot touch lets samples recentre the map.
				touchedAtLeast = true;
				toBeConsumed = true;
			}else {
				speedPlot.getGlobalVisibleRect(tmpRect);
				if(tmpRect.contains((int)ev.getX(), (int)ev.getY())){
					altitudePlot.touched(ev, mActivity.findViewById(R.id.radiogroup ));
					speedPlot.touched(ev, mActivity.findViewById(R.id.radiogroup ));
					touchedAtLeast = true;
					toBeConsumed = true;
				}
			}
		}
		return toBeConsumed;
	}


	





	/**
	 * Moves the playback position to ratio, from 0.0 at the start to 1.0 at the end.
	 */
	private void updateMapAndTopBarForCurrentSample(double ratio) {
		if(skiTrack != null){
			skiTrack.getPlaybackManager().setPlaybackRatio(ratio);
		}	
	}
	
	
	


	/**
	 * Applies a playback sample from the service: moves the track pin, possibly recentres, and
	 * fills the top bar with the segment's type, icon, time, distance and vertical.
	 */
	@SuppressWarnings("unchecked")
	private void updateMapAndTopBarForCurrentPlaybackSample(Intent intent){
		if(skiTrack != null){
			Bundle b = intent.getBundleExtra("serialize_bundle");
			TrackSegment ts = (TrackSegment) b.getSerializable("playback_segments");
			HashMap<String,TrackInfoData> hm = (HashMap<String,TrackInfoData>)b.getSerializable("playback_segment_hashmap");
			final int interpolatedPointX = intent.getIntExtra("interpolated_point_x", -1);
			final int interpolatedPointY = intent.getIntExtra("interpolated_point_y", -1);
			if(ts != null && hm != null){
				// -1 means no interpolated point; the bar is still updated.
				if(interpolatedPointX != -1 && interpolatedPointY != -1) {
					final  Point p = new Point(interpolatedPointX, interpolatedPointY);

					// When the main view says the point needs recentring, the shared runnable is
					// posted again; otherwise only the pin moves and a neutral gesture redraws the
					// overlay.
					if(mNMainView.checkifShouldZoom(p)){
						mHandler.removeCallbacks(centerfortrack);
						centerfortrack.setPoint(p);
						mHandler.post(centerfortrack);
					}
					else{
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								overlayView.getTrackPinView().setPoint(p);
								overlayView.multiTouchEvent(0, 0, 1, 0, 0, new Matrix());
							}
						});
						
					}
						
				}

				// Ascent and Unknown read as lift, Descent as run, Horizontal as "Flat" and Stop
				// as stop.
				String verticalName ="";
				if(ts.getType()==TrackSegment.SegmentType.Ascent|| ts.getType()==TrackSegment.SegmentType.Unknown){
					verticalName  = mActivity.getString(R.string.lift);
				}else if(ts.getType()==TrackSegment.SegmentType.Descent){
					verticalName = mActivity.getString(R.string.run);
				} else  if(ts.getType()==TrackSegment.SegmentType.Horizontal){
					verticalName = "Flat";
				} else  if(ts.getType()==TrackSegment.SegmentType.Stop){
					verticalName = mActivity.getString(R.string.stop);
				}


				int difficulty = ts.getDifficulty();

				int n;
				// Ascents with no map object show a grey lift and otherwise blue; descents and
				// unknown segments use the run difficulty icon, flats the flat icon, and stops the
				// coffee icon.
				if (ts.getType() == TrackSegment.SegmentType.Ascent) {
					if (ts.getListOfMapObjectInfo().size() == 0) n =R.drawable.lift_gray;
					else n =R.drawable.lift_blue;
				} else if (ts.getType() == TrackSegment.SegmentType.Descent ) {
					 n = Utils.getIconForRunDifficulty(difficulty);
				}  else if (ts.getType()==TrackSegment.SegmentType.Horizontal) {
					n = Utils.getIconForFlatDifficulty(difficulty);				
				} else if(ts.getType()==TrackSegment.SegmentType.Stop){
					n =  R.drawable.ski_stop_coffee;
				} else {
					 n = Utils.getIconForRunDifficulty(difficulty);
				}
				TrackInfoData t = (TrackInfoData)hm.get("key_TotalDuration");
				SpannableStringBuilder ss  = Utils.formatSKITime(mActivity, t, 15, 10);

				TextView liftOrRun = (TextView)mActivity.findViewById(R.id.liftOrRun);
				liftOrRun.setText(verticalName);

				TextView title = (TextView)mActivity.findViewById(R.id.title);
				title.setText(verticalName);

				TextView distance = (TextView)mActivity.findViewById(R.id.distance);
				TrackInfoData tid = (TrackInfoData) hm.get("key_Total_Distance");
				distance.setText(Utils.getValidDataOf(tid,TrackInfoData.TrackInfoDataKey.TrackInfoDataFullString));

				TextView distance2 = (TextView)mActivity.findViewById(R.id.distance2);

				// The second value is the vertical for the segment type, from getVerticalKey.
				tid = (TrackInfoData) hm.get(getVerticalKey(ts.getType()));
				distance2.setText(Utils.getValidDataOf(tid,TrackInfoData.TrackInfoDataKey.TrackInfoDataFullString));


				ImageView liftIcon = (ImageView)mActivity.findViewById(R.id.liftIcon);
				liftIcon.setImageResource(n);

				ImageView im1 = (ImageView)mActivity.findViewById(R.id.arrow_pb);
				
				// The first arrow turns -135° for lift or unknown, -90° for flat and -45°
				// otherwise; the second turns 180° for lift or unknown and 0° otherwise.
				switch (ts.getType()) {
				
				case Ascent:
				case Unknown:
					im1.setRotation(-135);

					break;
				case Horizontal:
					im1.setRotation(-90);

					break;
				default:
					im1.setRotation(-45);

					break;
				}
				im1 = (ImageView)mActivity.findViewById(R.id.arrow_pb2);
				switch (ts.getType()) {
				
				case Ascent:
				case Unknown:
					im1.setRotation(180);

					break;
				default:
					im1.setRotation(0);

					break;
				}
				TextView time = (TextView)mActivity.findViewById(R.id.time);
				time.setText(ss);



			}
		}
	}

	/**
	 * Horizontal maps to flat vertical, Descent to descents vertical, and every other type to
	 * ascents vertical.
	 */
	public String getVerticalKey(TrackSegment.SegmentType s){
		String ret;
		switch (s) {
		case Horizontal:
			ret = "key_FlatVertical";
			break;
		case Descent:
			ret = "key_DescentsVertical";
			break;

		default:
			ret = "key_AscentsVertical";
			break;
			
		}
		return ret;
	}

	
	

	/**
	 * A new ski route shows the tap-or-search prompt and marks the edit controller's route button
	 * active.
	 */
	@Override
	public void onRouteStart() {
		mActivity.findViewById(R.id.route_taporsearch_layout).setVisibility(View.VISIBLE);
		mActivity.findViewById(R.id.skiroute_ll).setVisibility(View.GONE);
		mNMainView.mEditRouteController.setRouteButtonActive(true);
	}

	/**
	 * A stopped route returns to the track console and deactivates the route button.
	 */
	@Override
	public void onRouteStop() {
		showTrackConsoleSki();
		mNMainView.mEditRouteController.setRouteButtonActive(false);
	}

	/**
	 * Once the first route point is chosen, the route button is selected and the difficulty and
	 * second point controls are wired.
	 */
	@Override
	public void onFirstSelected() {
		if(!routeButton.isSelected()){			
			routeButton.setRouteState(2);
		}
		SegmentController skiRouteSelector = (SegmentController)mActivity.findViewById(R.id.difficultyController);				
		skiRouteSelector.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {					
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The difficulty buttons set levels 0, 1 and 2 on the route manager.
				switch (checkedId) {
				case R.id.easyDifficulty:
					FlurryAgent.logEvent( " Route - Easy button pressed");
					SkiRouteManager.getInstance().setDifficultyLevel(0, overlayView);
					break;
					
				case R.id.mediumDifficulty:
					FlurryAgent.logEvent("Route - Medium button pressed");
					SkiRouteManager.getInstance().setDifficultyLevel(1, overlayView);
					break;
					
				case R.id.hardDifficulty:	
					FlurryAgent.logEvent( "Route - Difficult button pressed");
					SkiRouteManager.getInstance().setDifficultyLevel(2, overlayView);
					break;
					

				default:
					break;
				}
			}
		});
		// When the route console is showing, the second point choices appear in place of the
		// prompt.
		if(isRouteConsoleShownInSki){
			Utils.setViewVisibility(mActivity, R.id.route_taporsearch_layout, View.INVISIBLE);
			Utils.setViewVisibility(mActivity, R.id.skiroute_ll, View.VISIBLE);
			Utils.setViewVisibility(mActivity, R.id.selectsecondinputlayout, View.VISIBLE);
		}
		// "Other location" lets the user tap the second point on the map.
		Utils.setViewOnClickListener(mActivity, R.id.otherLoc, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SkiRouteManager.getInstance().setSecondPointSelectable(true);
				FlurryAgent.logEvent( " Route - Other Location button pressed");
				Utils.setViewVisibility(mActivity, R.id.selectsecondinputlayout, View.GONE);
			}
		});
		Utils.setViewVisibility(mActivity, R.id.selectsecondinputlayout, View.VISIBLE);
		Utils.setViewOnClickListener(mActivity, R.id.gpsLoc, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					
					NLocationManager loc = NLocationManager.getInstance();
					if(!loc.isEnabled()){
						Utils.showGpsDisabledAlert(mActivity);
					}else{
						// A (0, 0) fix is treated like disabled GPS.
						if(loc.getLastGpsPoint().equals(0,0)){
							Utils.showGpsDisabledAlert(mActivity);	
						}else{
							FlurryAgent.logEvent( " Route - Current Position button pressed");
							Utils.setViewVisibility(mActivity, R.id.selectsecondinputlayout, View.GONE);
							SkiRouteManager.getInstance().setSecondPoint(new NavGeoPoint(loc.getLastGpsPoint().x,loc.getLastGpsPoint().y), overlayView);
						}
					}

				} catch (Exception e) {
					Log.e(TAG, "Can't get the location manager");
				}				
			}
		});
	}

	@Override
	public void onSecondSelectionError() {
		// Outside state 5, the second point choices are shown again.
		if(SkiRouteManager.getInstance().getCurrentState()!= 5){
			Utils.setViewVisibility(mActivity, R.id.selectsecondinputlayout, View.VISIBLE);
		}
		mHandler.removeCallbacks(flurryRunnable);
		FlurryAgent.logEvent("149. Route - route not available");
	}

	/**
	 * Shows the no-route error, logs it 200 ms later unless cancelled, and sets the difficulty
	 * selector back to the route manager's level.
	 */
	@Override
	public void onCalculationError() {
		if(!mActivity.isFinishing()) {
			final AlertDialog ad = Utils.buildErrorForMessage(mActivity, mActivity.getString(R.string.error) ,  mActivity.getString(R.string.norouteavailable));
			ad.setButton(mActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {					
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ad.dismiss();
               
				}
			});
			ad.show();
		}
		// onSecondSelectionError removes this post when it follows quickly.
		mHandler.postDelayed(flurryRunnable, 200);

		
		int currentDifficulty = SkiRouteManager.getInstance().getDifficultyLevel();

		switch (currentDifficulty) {
		case 0:
			((SegmentController)mActivity.findViewById(R.id.difficultyController)).check(R.id.easyDifficulty);
			break;
		case 1:
			((SegmentController)mActivity.findViewById(R.id.difficultyController)).check(R.id.mediumDifficulty);
			break;
		case 2:
			((SegmentController)mActivity.findViewById(R.id.difficultyController)).check(R.id.hardDifficulty);
			break;
		default:
			break;
		}

	}

	/**
	 * Zooms to fit the calculated route and shows the distance label at its middle point.
	 */
	@Override
	public void onRouteCalculated(Vector<Vector<NavGeoPoint>> points) {
		Utils.setViewVisibility(mActivity, R.id.selectsecondinputlayout, View.GONE);
		if( points != null){
			// Bounding box of all route points over every segment.
			int llx = Integer.MAX_VALUE;
			int lly = Integer.MAX_VALUE;
			int tprx = Integer.MIN_VALUE;
			int tpry = Integer.MIN_VALUE;
			
			for(int i= 0; i<points.size(); i++){
				for(int j= 0; j<points.elementAt(i).size(); j++){
					NavGeoPoint p = points.elementAt(i).elementAt(j);
					int x = (int)p.getX();
					int y = (int)p.getY();
					
					if(x < llx){
						llx = x;
					}
					if(x > tprx){
						tprx = x;
					}
					if(y<lly){
						lly = y;
					}
					if(y>tpry){
						tpry = y;
					}
				}			
			}
			int x = llx+(tprx-llx)/2;
			int y = lly+(tpry-lly)/2;
			// Half the box size in each direction.
			int greatestXDiff = Math.abs(x-llx);
			int greatestYDiff = Math.abs(y-lly);
			
			// 6 × the larger half-span / mapSide; a half-span of 10,000 with mapSide 1024 gives
			// 58.6, which is above 41.336 and so capped to 31.007.
			float mpp = 6.0f*Math.max(greatestXDiff, greatestYDiff)/mapSide;
			final float maxRoutePixel = 41.336f;
			
			if(mpp>maxRoutePixel){ 
				// cap the zoom for very long routes
				mpp = 31.007f;
				// The static flag records whether the zoom was capped.
				restrictingAutoMapZooming = true;
				Log.i(TAG, "Set restricted zoom factor");
			}
			else{
				restrictingAutoMapZooming = false;
			}

			final AutoZoomInfo fazi = new AutoZoomInfo();
			fazi.p = new Point (x,y);
			fazi.zoom = mpp;
			
			// The zoom is applied after 300 ms, giving the route time to be drawn first.
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mNMainView.setCenterForAutozoom(fazi, true,0);
					
				}
			}, 300);
			
			
			NavGeoPoint point = null;
			int psize = points.size();
			if(psize > 0){
				// The label goes to the middle point of the middle segment: with 5 segments, index
				// 2, and with 7 points in it, index 3.
				int psizemezzi = psize/2;
				int ppsize = points.elementAt(psizemezzi).size();
				if(ppsize > 0){
					int ppsizemezzi = ppsize/2;
					point = points.elementAt(psizemezzi).elementAt(ppsizemezzi);
				}
			}
			if(point != null){			
				Point src= new Point((int)point.getX(), (int)point.getY());

				overlayView.loadDistanceBetweenRoutePins(src, true);
			}
		}		
	}



	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Keeps the service and syncs the current state from it, without saving.
		mTrackService = ((TrackService.TrackServiceBinder)service).getService();
		skiOnServiceConnected(false);

	}


	/**
	 * Syncs with the service: a track in the service means it is recording; otherwise the last
	 * saved track is loaded. forSave loads it in the background and finishes afterwards.
	 */
	private void skiOnServiceConnected(boolean forSave){
		skiTrack = mTrackService.getSkiTrack();
		// Cleared first, so no stale track stays if nothing is found.
		mActiveTrackItem = null;
		if(skiTrack != null){
			trackIsRecoding = true;
			skiGraphButton.setVisibility(View.VISIBLE);
			mActiveTrackItem = skiTrack.getTrack();
			trackButton.setTrackState(2);
		} else{
			trackIsRecoding = false;
			final SavedData sd = new SavedData("NavSkiEUFree");
			trackID = sd.trackID;
			// A saved track id above 0 is loaded from cache or database.
			if(trackID > 0){
				if(forSave){
					new AsyncTask<Void, Void, Void>() {

						@Override
						protected Void doInBackground(Void ...params ) {
							 buildGenaricItem(sd);
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							doAfterTrack();
						}

					}.execute();

				}
				else{
					buildGenaricItem(sd);
				}
			}
			// Without a recording, the track button goes to state 0.
			removeSelectionFromTrackButton();
			trackButton.setTrackState(0);
		}

		// A selected route button brings its console back.
		if(routeButton.isSelected()){
			routeButton.setRouteState(2);
			showRouteConsoleSki();
		}

		// When saving, doAfterTrack runs in onPostExecute after the background load.
		if(!forSave)
			doAfterTrack();

	}
	
    /**
     * Loads trackID from cache or database; a failure clears the saved id to -1 so the same track
     * is not tried again.
     */
    private void buildGenaricItem(SavedData sd) {
    	try {
    		mActiveTrackItem = BrinotorApplication.getTrackCacheManager().getTrackItem(trackID);
    		if (mActiveTrackItem == null || mActiveTrackItem.getTrack() == null) {
    			mActiveTrackItem = (TrackItem) Utils.buildGenericItemFromId(mActivity, trackID);
    			BrinotorApplication.getTrackCacheManager().addTrackItemToCache(trackID, mActiveTrackItem);
    		}
    		
    	} catch (Exception e) {
    		trackID = -1;
    		sd.trackID = -1;
    		sd.doSave();
    	}
    }
	 
	/**
	 * Registers the data receiver, sends a paused notification, and shows the active track; a
	 * track still being recorded sets the button to paused (3) or recording (2).
	 */
	private void doAfterTrack() {
		registerDataReceiver();
		if(skiTrack != null && mTrackService.getPauseStatus()) {
			mTrackService.sendUpdatedNotif();
		}
		mNMainView.setTrack(mActiveTrackItem);
		mapview.setTrack(mActiveTrackItem);
		overlayView.setTrack(mActiveTrackItem);
		
		if (mNMainView.getOverlayView().isTracking()) {
			if (mTrackService.getPauseStatus())
				setTrackButton(3);
			else
				setTrackButton(2);
		}
	}
	
	/**
	 * Replaces the data receiver's filter by unregistering it first.
	 */
	private void registerDataReceiver() {
		mBroadcastManager.unregisterReceiver(mDataReceiver);
		IntentFilter trackFilter = new IntentFilter();
		// Recording and not paused listens to "update_data", anything else to
		// "update_data_no_track"; "update_plot" is always included. The service is asked for its
		// pause state only while recording.
		trackFilter.addAction((trackIsRecoding && !mTrackService.getPauseStatus()) ? "update_data" : "update_data_no_track");
		trackFilter.addAction("update_plot");
		mBroadcastManager.registerReceiver(mDataReceiver, trackFilter);
		// Forces a location update so the console refreshes at once.
		NLocationManager.getInstance().forceGpsLocationChanged();
	}
	
	private void marineOnServiceConnected() {
		SkiTrack serviceTrack = mTrackService.getSkiTrack();
		if (serviceTrack != null) {
			if (skiTrack != null) {
				if (skiTrack.getTrack().dbId == serviceTrack.getTrack().dbId) {
					trackIsRecoding = true;
					skiTrack = serviceTrack;
					mActiveTrackItem = skiTrack.getTrack();	
				} else {
					if (serviceTrack.getTrack().getTrack().getPointCount() > 1) mTrackService.saveSkiTrack();
					else mTrackService.deleteSkiTrack();
					mActiveTrackItem = skiTrack.getTrack();
					trackIsRecoding = false;
				}
			} else {
				trackIsRecoding = true;
				skiTrack = serviceTrack;
				mActiveTrackItem = skiTrack.getTrack();
			}
		} else {
			trackIsRecoding = false;
			mActiveTrackItem = (skiTrack != null) ? skiTrack.getTrack() : null;
		}
		mNMainView.setTrack(mActiveTrackItem);
		mapview.setTrack(mActiveTrackItem);
		overlayView.setTrack(mActiveTrackItem);
		if (trackIsRecoding)
			setTrackButton(2);
	}
	/**
	 * Stops data updates when the service connection is lost.
	 */
	@Override
	public void onServiceDisconnected(ComponentName name) {
		mBroadcastManager.unregisterReceiver(mDataReceiver);
	}
    
	@Override
	public void onSampleChanged(double ratio, long sample) {
		// Only the newest sample is applied; an earlier one still pending is removed.
		if (updateSample != null) mHandler.removeCallbacks(updateSample);
		final double playbackRatio = ratio;
		currentTime = sample;
		updateSample = new Runnable() {
			public void run() {
				updateMapAndTopBarForCurrentSample(playbackRatio);
			}
		};
		mHandler.post(updateSample);
	}

	/**
	 * Renames the playback track: an empty name is refused, the same name is saved again, and a
	 * new name must not already exist.
	 */
	protected void saveTrackName(String name, final View tokenHolder, final DialogInterface todismiss) {
		String originalName = skiTrack.getTrack().getName();
		// An empty name shows an error and restores the old name in the field.
		if (name.length() == 0){
			AlertDialog.Builder alertS = new AlertDialog.Builder(mActivity);
			alertS.setTitle(mActivity.getResources().getString(R.string.error));
			alertS.setMessage(mActivity.getResources().getString(R.string.alert_insert_name));
			alertS.setPositiveButton(mActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton){
					dialog.cancel();
				}
			});
			alertS.show();
			if (trackNameET != null)
				trackNameET.setText(skiTrack.getTrack().getName());
		} else if (name.toString().equals(skiTrack.getTrack().getName())) {
			// The same name is committed again, the service saves, and TRACKMODIFIED is returned
			// with trackID as "markerId".
			skiTrack.getTrack().setName(originalName);
			skiTrack.getTrack().commitOnDb(mActivity,false);
			if (mTrackService != null) mTrackService.saveSkiTrack();
			InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(tokenHolder.getWindowToken(), 0);
			Bundle b = new Bundle();
			b.putInt("markerId", trackID);
			Intent i = new Intent();
			i.putExtras(b);
			mActivity.setResult(TrackDetailsActivity.TRACKMODIFIED, i);
		} else {
			originalName = skiTrack.getTrack().getName();
			// The new name must not already exist for type 3; a duplicate or a failed commit
			// brings back the old name with an error.
			boolean alreadypresent = Utils.checkIfNameExists(mActivity, name.toString(), 3); 			
			boolean done = false;
			if(!alreadypresent){
				skiTrack.getTrack().setName(name.toString());
				skiTrack.getTrack().temp = false;
				done = skiTrack.getTrack().commitOnDb(mActivity,false);
			}
			if (done){
				InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(tokenHolder.getWindowToken(), 0);
				Bundle bu = new Bundle();
				bu.putInt("markerId", trackID);
				Intent i = new Intent();
				i.putExtras(bu);
				mActivity.setResult(TrackDetailsActivity.TRACKMODIFIED, i);
			} else {
				skiTrack.getTrack().setName(originalName);
				AlertDialog.Builder alertS = new AlertDialog.Builder(mActivity);
				alertS.setTitle(mActivity.getResources().getString(R.string.error));
				alertS.setMessage(mActivity.getResources().getString(R.string.alert_track_already_exist));
				alertS.setPositiveButton(mActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton){
						dialog.cancel();
					}
				});
				alertS.show();
			}
		}
	}
	
	/**
	 * Sends the chart display settings to the native manager, with advanced overlays forced off
	 * when not allowed.
	 */
	public void sendMapParameters(){
		SettingsData settings = SettingsData.getInstance(mActivity);
		NavManager mNavManager = BrinotorApplication.getAppConfig().getNavManager();
		boolean advancedOverLayAllowed = true;
		int depthUnits = settings.depthUnits;
		// Defaults from the package settings fill a missing map and supply the safety depth used
		// for S57 charts.
		SettingsData settingsData = SettingsData.buildDefault(mActivity.getPackageName());
		if (settings.selectedMap == null) settings.selectedMap = settingsData.selectedMap;
		// S57 maps use the default safety depth converted into the current depth units; other maps
		// use the saved value.
		float safetyDepths = ((!settings.selectedMap.isS57Mode()) ? settings.safetyDepthsV2:SettingsData.doDepthConversion(settingsData.safetyDepthsV2, settingsData.depthUnits, depthUnits));
		float shallowArea = settings.shallowArea;
		float depthContours = settings.depthContours;
		float waterLevel = settings.waterLevel;
		float[] fishingRange= new float[]{settings.fishingRangeLow,settings.fishingRangeHigh};

		boolean easyView = settings.easyView;
		boolean fishingMode = settings.fishingMode;
		boolean seabedAreas = settings.seabedAreas;
		InAppProductsManager inAppProductsManager = InAppProductsManager.getInstance();
		boolean isAmoTrialActive = BackedupCountersManager.getInstance().isTrialActiveForFeature(0);
		// Advanced overlays need the map options purchase or an active trial, and are never used in S57 mode
		if( inAppProductsManager != null && 
			((!inAppProductsManager.isProductPurchased(InAppProductsManager.getMapOptionStoreID() ) && 
			!isAmoTrialActive)|| settings.selectedMap.isS57Mode())){			
			// Advanced overlays need the map options purchase or its trial (feature 0), and are
			// never used on S57; otherwise contours become 255 and the other depth options 0.
			fishingMode = false;
			seabedAreas = false;
			advancedOverLayAllowed = false;
			depthContours = 255;
			shallowArea = 0;
			waterLevel = 0;
			fishingRange= new float[]{0,0};
			
		}
		
		// Each value goes to the native manager under its parameter key.
		mNavManager.setParameterValueForKey(advancedOverLayAllowed,   "advancedOverlayAllowed");
		Log.i(TAG,"sendMapParameters advancedOverLayAllowed: " + advancedOverLayAllowed);
		mNavManager.setParameterValueForKey(depthUnits,   "depthUnit");
		mNavManager.setParameterValueForKey(safetyDepths, "safetyDepth");
		Log.i(TAG,"sendMapParameters safetyDepths:" + safetyDepths);
		mNavManager.setParameterValueForKey(shallowArea,  "shallowDepthLimit");
		Log.i(TAG,"sendMapParameters shallowArea:" + shallowArea);
		mNavManager.setParameterValueForKey(depthContours,"contoursDepth");
		Log.i(TAG,"sendMapParameters depthContours:" + depthContours);
		mNavManager.setParameterValueForKey(waterLevel,   "poolWaterLevel");     //Water level offset for pools 
		Log.i(TAG,"sendMapParameters waterLevel:" + waterLevel);
		mNavManager.setParameterValueForKey(fishingRange, "depthStrip");         //Depth Strip used for fishing mode 
		Log.i(TAG,"sendMapParameters fishingRange: " + fishingRange[0] + " - " + fishingRange[1]);
		mNavManager.setParameterValueForKey(easyView,     "easyView");
		Log.i(TAG,"sendMapParameters EasyView: " + settings.easyView);
		mNavManager.setParameterValueForKey(fishingMode,  "fishingMode");
		Log.i(TAG,"sendMapParameters fishingMode: " + settings.fishingMode);
		mNavManager.setParameterValueForKey(seabedAreas,  "colouredSeabedArea");
		Log.i(TAG,"sendMapParameters seabedAreas: " + settings.seabedAreas);
		
		// When overlays are allowed, the water level attention button is updated.
		if(advancedOverLayAllowed)checkAttention();
	}
	
	public static void setIsPreview(boolean isPreview) {
		CommonBase.isPreview = isPreview;
	}
	public static boolean isPreview(){
		return isPreview;
	}
	
	void startBasemapDownload(String[] regionCodes) {
		// Adds the regions to the filter with 3, ends the map animation and starts the download.
		BrinotorApplication.getNavRegionsFilter().addRegions(regionCodes, 3);
		mNMainView.endAnimation();
		BrinotorApplication.getNavBasemapsDownloader().DownloadBasemapsForRegions(regionCodes);

		NavManager mNavManager = BrinotorApplication.getAppConfig().getNavManager();

		NavTileManager tman = mNavManager.getTileManager();
		// The downloaded regions are refreshed when the tile manager is idle or absent.
		if (tman != null) {
			if (tman.getStatus() == NavTileManager.Status.IDLE) {
				BrinotorApplication.getNavBasemapsDownloader().refreshDownloadedRegions();
			}
		} else {
			BrinotorApplication.getNavBasemapsDownloader().refreshDownloadedRegions();
		}
	}
	
	@Override
	public void basemapsModuleDidReceiveProgressUpdateWithReqID(int reqID, final int downloadedBytes, final int totBytes) {
		// Called from the downloader; the UI work runs on the UI thread.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mNMainView.showNewProgressBarIfPossible();
				// e.g. 512,000 of 2,048,000 bytes gives 25.
				float floatProgress = downloadedBytes * 100.0f / totBytes;
				mProgress = (int) floatProgress;
				mDownloadedBytes = downloadedBytes;
				mTotBytes = totBytes;
				mNMainView.setNewProgressBarValue(mProgress,mDownloadedBytes,mTotBytes);
			}
		});
	}

	/**
	 * Shows the connection failure alert if the activity is still alive; otherwise only logs.
	 */
	private void generalAlertConnectionFailed() {
		if (mActivity != null && !mActivity.isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
	        builder.setTitle(mActivity.getString(R.string.basemap_downlaod_alert_title));
	        builder.setMessage(mActivity.getString(R.string.basemap_downlaod_alert_text));
	        builder.setNegativeButton(mActivity.getString(R.string.close), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	            }
	        });
	        AlertDialog dialog = builder.create();
	        dialog.show();
		} else {
			Log.e(TAG, "generalAlertConnectionFailed - Invalid activity");
		}
    }
	
	@Override
	public void basemapsModuleDidReceiveStatusUpdateWithReqID(int reqID, int status) {
		// Status 6 shows the progress bar, 8 removes it, and 7 or 5 also recentre on the purchased
		// region or show the connection alert.
		if (status == 6) {
			mIsBasemapDownloading = true;
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.i(TAG, "Showing basemap download progress bar");
					mNMainView.showNewProgressBar();
				}
			});
		} else if (status == 8) {
			mIsBasemapDownloading = false;
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mNMainView.getCurrentMode() == MODE.NORMAL_MODE || mNMainView.getCurrentMode() == MODE.SELECT_DOWNLOAD_AREA) {
						mNMainView.removeNewProgressBar();
					}
					if (mNMainView.getCurrentMode() == MODE.SELECT_DOWNLOAD_AREA) {
						mNMainView.showMapDownloadButtons();
					}
				}
			});
		} else if (status == 7 || status == 5) {
			// On 7 or 5 the bar is removed and, without an earlier error, the map moves to the
			// purchased region.
			mIsBasemapDownloading = false;
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mNMainView.getCurrentMode() == MODE.NORMAL_MODE || mNMainView.getCurrentMode() == MODE.SELECT_DOWNLOAD_AREA) {
						mNMainView.removeNewProgressBar();
					}
					if (mNMainView.getCurrentMode() == MODE.SELECT_DOWNLOAD_AREA) {
						mNMainView.showMapDownloadButtons();
					}
					
					if (!isDownloadBasemapErrorPresent) {
						// An empty string means no purchase is pending.
						if (mLatestRegionPurchased.compareTo("") != 0) { 
							MercatorPoint currentPoint = new MercatorPoint(CommonBase.extents.getCenterX(), CommonBase.extents.getCenterY());
							NavRegionsFilter tmpRegionFilter = BrinotorApplication.getNavRegionsFilter();
							// The map moves only when the region does not contain the current
							// centre, in normal mode and outside UGC chart editing, keeping the
							// current scale.
							if (tmpRegionFilter != null && !tmpRegionFilter.doesRegionContainPoint(mLatestRegionPurchased, currentPoint)) {
								MercatorPoint point = BrinotorApplication.getNavRegionsFilter().getCenterForRegion(mLatestRegionPurchased);
								Point regionPoint = new Point(point.x, point.y);
								if (mNMainView.getCurrentMode() == NMainView.MODE.NORMAL_MODE && !overlayView.isInUgcChartEditMode()) {
									mNMainView.setCenter(regionPoint, (float) CommonBase.extents.metersPerPixel);
								}
							}

						}
					
						// After a purchase download, the map enters install mode.
						if (mNMainView.getCurrentMode() == MODE.NORMAL_MODE && !overlayView.isInUgcChartEditMode()) {
							if (mLatestRegionPurchased.compareTo("") != 0) {
								setDownloadInstallTileMode(false);
							}
						}
						// Cleared so the recentring happens once.
						mLatestRegionPurchased = "";
					}
					else {
						isDownloadBasemapErrorPresent = false;
						generalAlertConnectionFailed();
					}
				}
			});
			// Invitations are removed on the main view's thread.
			mNMainView.post(new Runnable() {
				@Override
				public void run() {
					mNMainView.removeInvitationsFromScreen(true);
				}
			});
		}
	}

	@Override
	public void basemapsModuleDidReceiveErrorUpdateWithReqID(int reqID, int errorMask) {
		
		// Any error sets the flag; the next finishing status shows the alert.
		isDownloadBasemapErrorPresent = true;
		
		// Only errors 7 and 5 also stop the bar and leave download/install mode.
		if (errorMask == 7 || errorMask == 5) {
			mIsBasemapDownloading = false;
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mNMainView.getCurrentMode() == MODE.NORMAL_MODE || mNMainView.getCurrentMode() == MODE.SELECT_DOWNLOAD_AREA) {
						mNMainView.removeNewProgressBar();
					}
					if (mNMainView.getCurrentMode() == MODE.SELECT_DOWNLOAD_AREA) {
						mNMainView.showMapDownloadButtons();
					}
					if (mNMainView.getCurrentMode() == MODE.DOWNLOAD_INSTALL) {
						mNMainView.setNormalMode();
					}
				}
			});
		}
	}

	/**
	 * The map is refreshed on the UI thread so the new basemap shows.
	 */
	@Override
	public void basemapInstalled() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mNMainView.refreshMap();
			}
		});
	}
	/**
	 * Configures product access once, with the app version, language, tokens and cache paths, then
	 * requests the product list.
	 */
	@Override
	public void onGetTokenSucceed() {
		InAppProductsManager inAppProductManager = InAppProductsManager.getInstance();
		
		if (inAppProductManager != null) {
			// Products are configured only once; later calls only request the product list.
			if(!InAppProductsManager.isConfigured()){
				String appVersion = BrinotorApplication.APP_VERSION;
				Locale locale = Locale.getDefault();
				String language = locale.getLanguage().toUpperCase(locale);
				// Same language fallback as onResume: anything other than IT, FR, ES or DE becomes
				// EN.
				if (!language.equals("IT") && !language.equals("FR") && !language.equals("ES") && !language.equals("DE")) {
					language = "EN";
				}
				Vector<String> oldBundleRegionsCodes = BrinotorApplication.getNavRegionsFilter().getRegionCodesForOldBundle();
				// Configure products:
				String token		= GetToken.GETTOKENINSTANCE.getToken();
	            String userToken	= AccountConstants.getUserToken();
	            // A missing user token is sent as an empty string.
	            if (userToken == null) userToken = ""; 
				inAppProductManager.Configure(	"NavSkiEUFree",
											appVersion,
											language,
											token,
											userToken, 
											ApplicationCommonPaths.appPath + "/products_dwl/",
											ApplicationCommonPaths.appPath + "/products_cache/",
											TargetCostants.BASE_URL, 
											1, 
											oldBundleRegionsCodes	);
			}
			
			// Retrieve products:
			InAppProductsManager.getInstance().GetProducts(null, true, null);
		}
	}

	@Override
	public void onGetTokenError() {}
	
	/**
	 * Nav+ update of all maps: download/install mode with the update tiles thread.
	 */
	public void updateAllMapsPlus() {
		overlayView.disableSingleAppView();
		mNMainView.setDownloadInstallMode();
		mNMainView.startUpdateTilesThread();
	}

	/**
	 * Same as updateAllMapsPlus, but with the tile fetching thread.
	 */
	public void updateAllMaps() {
		overlayView.disableSingleAppView();
		mNMainView.setDownloadInstallMode();
		mNMainView.startGetTilesThread();
	}
	
	public void selectDownloadArea(){
		mNMainView.setSelectDownloadAreaMode(false);
	}
	
	UploadUgcData getUploadUgcDataCallback() {
		return uploadUgcDataCallback;
	}

	private void setUploadUgcDataCallback(UploadUgcData uploadUgcDataCallback) {
		this.uploadUgcDataCallback = uploadUgcDataCallback;
	}
	
	public void dismissChartSelectorPopup() {
		if (chartSelectorHandler != null) {
			chartSelectorHandler.dismissPopup();
		}
	}

    /**
     * Shows the no-signal alert and stops following the location.
     */
    public void showGpsNoSignalAlert() {
        Utils.showGpsNoSignalAlert(mActivity);
        locationButtonManager.setUnlinkedMode();
    }

    public void setCenterOnLocationButtonClick() {
        try {
            Point gpsPoint = NLocationManager.getInstance().getLastGpsPoint();
            Point point = new Point(gpsPoint.x, gpsPoint.y);
            // The GPS point is raised by the sight offset, as for search results.
            point.y -= calcMoveToOffsetY(1.5f);
            mNMainView.setCenter(point, false);
            // In the wind screen, a pending timer is cancelled and the wind display is asked for
            // the new point.
            if (windEnabled) {
                Bundle b = new Bundle();
                b.putInt("x", point.x);
                b.putInt("y", point.y);
                if (timer != null) {
                    timer.cancel();
                }
                showWind(b);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Handle route navigation mode events
    @Override
    public void onRouteEnableNavigationMode(EnumSet<RouteManager.RouteStateFlag> stateFlags) {
        // Navigation start needs no work here; it is only logged.
        Log.d(TAG + "/RM", "--onRouteEnableNavigationMode " + stateFlags);
    }

    // Handle route navigation mode events
    @Override
    public void onRouteDisableNavigationMode(EnumSet<RouteManager.RouteStateFlag> stateFlags) {
        Log.d(TAG + "/RM", "--onRouteDisableNavigationMode " + stateFlags);
        // Leaving navigation resets the active leg shared by the navigation waypoints.
        WayPointViewModuleNavigation.activeLegIndex = -1;
        boolean isAlreadyInEditWhileNavigation = stateFlags.contains(RouteManager.RouteStateFlag.EDIT_WHILE_NAV);
        // "current_wp" is removed except when navigation is left to edit, so editing can return to
        // the same waypoint.
        if (!isAlreadyInEditWhileNavigation) {
            mPreferences.edit().remove("current_wp").commit();
        }

        // block navigation module trial counter decreasing both when going to edit while navigation mode
        // and when just starting the trial
        boolean justStartedENMTrial = stateFlags.contains(RouteManager.RouteStateFlag.ENM_TRIAL_STARTED);

        boolean isENMTrialActive = Utils.isNavigationModuleTrialActive();

        // The trial is used up only when it is active, and not for edit-while-navigating or a
        // trial that has just started.
        if (isENMTrialActive && !isAlreadyInEditWhileNavigation && !justStartedENMTrial) {
            decreaseTrial();
        }
    }

    /**
     * Stores the navigation module trial counter again with the count raised by one and the
     * last-use time set to now.
     */
    private void decreaseTrial() {
        BackedupCountersManager bmManager = BackedupCountersManager.getInstance();

        BackedupCounter enmCounter = bmManager.getBackedupTrialCounter(2);
        bmManager.backupTrialCounter(enmCounter.getmTrialType(), System.currentTimeMillis(), enmCounter.getmStart(), enmCounter.ismEnabled(), enmCounter.getmCounter() + 1, enmCounter.getmProductStoreID());

        Log.i(TAG + "/RM", "Decreased trial: " + (enmCounter.getmCounter() - 1) + " -> " +  enmCounter.getmCounter());
    }

    /**
     * Edit mode changes are only logged.
     */
    @Override
    public void onRouteEnableEditMode(EnumSet<RouteManager.RouteStateFlag> stateFlags) {
        Log.d(TAG + "/RM", "--onRouteEnableEditMode " + stateFlags.toString());
    }

    @Override
    public void onRouteDisableEditMode() {
        Log.d(TAG + "/RM", "--onRouteDisableEditMode");
    }

    /**
     * Detaches this object, the main view and the overlay from route mode events.
     */
    public void unregisterRouteModeListeners() {
        RouteManager.removeRouteModeListener(this);
        mNMainView.onUnregisterRouteModeListeners();
        overlayView.onUnregisterRouteModeListeners();
    }

    /**
     * Results from the detailed info screen: 1 adds to favourites, 4 places pins, 41 to 45 edit,
     * move, delete or restore UGC, and 16724 reports spam.
     */
    private void handleDetailedInfoRequest(int requestCode, int resultCode, final Intent data) {
        switch (resultCode) {
            case 1:
                mNMainView.getOverlayView().addNavItemToFav();
                break;
            case 4:
                navTo(data);
                break;
            case 41:
                editUgcObject(data);
                break;
            case 42:
                moveUgcObject_(data);
                break;
            case 44:
                deleteUgcObject(data);
                break;
            case 45:
                undeleteUgcObject(data);
                break;
            // A spam report holds back UGC updates and sends the URL through the upload callback.
            case 16724:
                Bundle b = data.getExtras();
                String key = b.getString("url");
                UgcNetManager instance = UgcNetManager.getInstance();
                instance.setForceDiscardUpdate(true);
                instance.reportSpam(key, getUploadUgcDataCallback());
                break;
        }
    }

    /**
     * Quick info results: moves, pins, library, a route to apply later (21), UGC edits, the active
     * waypoint (100) and spam reports.
     */
    private void handleQuickInfoRequest(int requestCode, int resultCode, final Intent data) {
        switch (resultCode) {
            case 1:
                mNMainView.getOverlayView().addNavItemToFav();
                break;

            case 3:
                moveTo(data);
                break;
            case 4:
                navTo(data);
                break;
            case 12:
            case 13:
                Intent i = new Intent(mActivity.getApplicationContext(), LibraryActivity.class);
                mActivity.startActivityForResult(i, 30);
                break;
            // Kept and applied in onResume by moveToRoute.
            case 21:
                routeResultIntent = data;
                break;
            case 41:
                editUgcObject(data);
                break;
            case 42:
                moveUgcObject_(data);
                break;
            case 43:
                addUgcObject(data);
                break;
            case 44:
                deleteUgcObject(data);
                break;
            case 45:
                undeleteUgcObject(data);
                break;
            case 100:
                if(Utils.isNavigationModuleAvailable(mActivity)) {
                    if(data != null) {
                        int activeLeg = -1;
                        Bundle bundle = data.getExtras();
                        if (bundle != null) {
                            activeLeg = bundle.getInt("activeLeg", -1);
                        }
                        overlayView.setCurrentWaypointIndex(activeLeg);
                    }
                }
                break;
            case 16724:
                Bundle b = data.getExtras();
                String key = b.getString("url");
                UgcNetManager instance = UgcNetManager.getInstance();
                instance.setForceDiscardUpdate(true);
                instance.reportSpam(key, getUploadUgcDataCallback());
                break;
            case 1225342:
                setTrack(data);
                break;
        }
    }

    private void handleSearchRequest(int requestCode, int resultCode, final Intent data) {
        // Every result other than 0 (RESULT_CANCELED) clears the map view first.
        if(resultCode != 0) {
            mapview.clearScreen();
        }
        switch (resultCode) {
            case 3:
                moveTo(data);
                break;
            case 4:
                navTo(data);
                break;
            case 5:
                checkNavigationModule();
                setRoute(requestCode, data);
                break;
            case 6:
                moveToLatLon(data);
                break;
            case 7:
                setTrack(data);
                break;
            // These results open the newsstand with request 30.
            case 12:
            case 13:
            case 102:
            case 3001:
                Intent myIntent = new Intent(mActivity.getApplicationContext(), NewsStandActivity.class);
                myIntent.putExtra("newsstand_activity_request_code", 1);
                mActivity.startActivityForResult(myIntent, 30);
                break;
            case 41:
                editUgcObject(data);
                break;
            case 42:
                moveUgcObject_(data);
                break;
            case 43:
                addUgcObject(data);
                break;
            case 44:
                deleteUgcObject(data);
                break;
            case 45:
                undeleteUgcObject(data);
                break;
            case 16724:
                Bundle b = data.getExtras();
                String key = b.getString("url");
                UgcNetManager uMan = UgcNetManager.getInstance();
                uMan.setForceDiscardUpdate(true);
                uMan.reportSpam(key, getUploadUgcDataCallback());
                break;
        }
    }

    /**
     * Menu results: move, pins, route, track, the saved route state, tile modes, Nav+ update and
     * finishing.
     */
    private void handleMenuRequest(int requestCode, int resultCode, final Intent data) {
        switch (resultCode) {
            case 3:
                mDontReloadExtents = true;
                moveTo(data);
                break;
            case 4:
                navTo(data);
                break;
            case 5:
                setRoute(requestCode, data);
                break;
            case 7:
                setTrack(data);
                break;
            case 9:
                // 9 redraws a route in state 5, attaching this object again as listener if it was
                // detached.
                if(mRouter != null && mRouter.getCurrentState() == 5) {
                    if(mRouter.getmListener() == null) {
                        mRouter.setmListener(this);
                    }
                    mRouter.applyState(overlayView);
                }
                break;
            case INSTALLTILEMODE:
                mode = Mode.INSTALL_MODE;
                break;
            case UNINSTALLTILEMODE:
                mode = Mode.UNINSTALL_MODE;
                break;
            case NAV_PLUS_MAP_UPDATE:
                updateAllMapsPlus();
                break;
            case 16382:
                // Inside InfoActivity the screen stays open; otherwise it finishes with 16382.
                Activity parent = mActivity.getParent();
                if(parent != null && parent instanceof InfoActivity) {
                    // hosted inside InfoActivity: stay open
                } else {
                    mActivity.setResult(16382);
                    mActivity.finish();
                }
                break;
            case 92321:
                mActivity.finish();
                break;
            default :
                break;
        }
    }

    /**
     * Worker thread that prepares the playback plots, builds the SkiTrack, finishes setup on the
     * UI thread, and starts playback at ratio 0.
     */
    private class PlaybackTrackLoader extends Thread {

        @Override
        public void run() {

            final XYPlotHCS altitudePlot = (XYPlotHCS) mActivity.findViewById(R.id.altitudePlot);
            final XYPlotHCS speedPlot = (XYPlotHCS) mActivity.findViewById(R.id.speedPlot);

            // Layouts without both plots skip playback setup.
            if (altitudePlot == null || speedPlot == null) {
                return;
            }
            altitudePlot.setIsPlayback(true);
            speedPlot.setIsPlayback(true);
            speedPlot.setListener(CommonBase.this);
            altitudePlot.setListener(CommonBase.this);
            altitudePlot.setIsSpeed(false);
            speedPlot.setDomainLabel("");
            altitudePlot.setDomainLabel("");
            // Only the lengths are used: the domain is split into 4 parts and the range into 3.
            Number[] hours = { 0, 1, 2, 3 };
            Number[] altitude = { 0, 1, 2 };
            float scale = mActivity.getResources().getDisplayMetrics().density;
            speedPlot.setGridPadding(0, 5.0f*scale, 5.0f*scale, 0);
            speedPlot.getGraphWidget().setMarginRight(22.0f * scale);

            speedPlot.setRangeStep(XYStepMode.SUBDIVIDE, altitude.length);
            speedPlot.setDomainStep(XYStepMode.SUBDIVIDE, hours.length);

            altitudePlot.getGraphWidget().setMarginRight(22.0f * scale);
            altitudePlot.setGridPadding(0, 5.0f*scale, 5.0f*scale, 0);

            altitudePlot.setRangeStep(XYStepMode.SUBDIVIDE, altitude.length);
            altitudePlot.setDomainStep(XYStepMode.SUBDIVIDE, hours.length);
            altitudePlot.setRangeValueFormat(new DecimalFormat("0"));
            SettingsData settings = SettingsData.getInstance(mActivity);

            int distanceUnit = settings.distanceUnits;
            String speed = mActivity.getResources().getString(R.string.speed);
            speedPlot.setRangeLabel(speed.concat(" (" + Utils.getSpeedLabelNoSpace(distanceUnit) + ")"));
            altitudePlot.setRangeLabel(mActivity.getResources().getString(R.string.altitude).concat(" (").concat(Utils.getSKIDistanceLabel(distanceUnit)).concat(")"));
            // Assigned on the worker thread; samples need it, and are ignored while it is null.
            skiTrack = new SkiTrack(mActiveTrackItem);
            final long startTTime = skiTrack.getTrackStartTime();

            // View setup, the title bar and the map zoom run on the UI thread.
            mActivity.runOnUiThread(new Runnable() {

                public void run() {
                    float scale = mActivity.getResources().getDisplayMetrics().density;
                    // The title bar gets the editable track name in place of the back button.
                    handler = TitleBarHandler.createHandler(mActivity);

                    if (handler != null) {
                        handler.setBackButton(mActivity.getString(R.string.back), new View.OnClickListener() {

                            public void onClick(View v) {
                                mActivity.finish();
                                FlurryAgent.logEvent("61. Playback - Back button pressed");
                            }
                        });
                        View mview = mActivity.getLayoutInflater().inflate(R.layout.track_name, null);
                        trackNameET = (EditText) mview.findViewById(R.id.TrackNameEditText);
                        trackNameET.setText(mActiveTrackItem.getName());
                        trackNameET.setSingleLine();
                        trackNameET.setOnEditorActionListener(al);
                        handler.hideBackButton();
                        handler.setTitle(mview);
                        handler.closeHandler();
                    }

                    XYPlotHCS altitudePlot = (XYPlotHCS) mActivity.findViewById(R.id.altitudePlot);
                    XYPlotHCS speedPlot = (XYPlotHCS) mActivity.findViewById(R.id.speedPlot);

                    speedPlot.getGraphWidget().setPaddingRight(2.0f);
                    altitudePlot.getGraphWidget().setMarginRight(22.0f * scale);
                    altitudePlot.setGridPadding(0, 5.0f*scale, 5.0f*scale, 0);
                    altitudePlot.setRangeValueFormat(new DecimalFormat("0"));
                    altitudePlot.setDomainLabel("");
                    boolean is24 = DateFormat.is24HourFormat(mActivity);
                    SkiTrackActivity.setupPlot(speedPlot, mActivity, startTTime, is24);
                    SkiTrackActivity.setupPlot(altitudePlot, mActivity, startTTime, is24);
                    mNMainView.disableMainUIComponents();
                    mNMainView.setTrack(mActiveTrackItem);
                    mapview.setTrack(mActiveTrackItem);
                    overlayView.setTrack(mActiveTrackItem, true);
                    altitudePlot.setShouldShowPunctualValue(true);
                    speedPlot.setShouldShowPunctualValue(true);
                    altitudePlot.setColor(Color.rgb(2, 115, 225));
                    speedPlot.setColor(Color.rgb(200, 6, 9));
                    // The plot ranges are fixed to the whole track before the view zooms to it.
                    updatePlotInfos(true, settingsData, speedPlot, altitudePlot, startTTime);
                    AutoZoomInfo fazi = findAutoZoomForTrack(mActiveTrackItem.getTrack());
                    mActivity.findViewById(R.id.loadingLayout).setVisibility(View.GONE);
                    altitudePlot.setVisibility(View.VISIBLE);
                    // The y offset from resources leaves room for the plots under the map.
                    mNMainView.setCenterForAutozoom(fazi, false,
                            (int) mActivity.getResources().getDimension(R.dimen.track_playback_y_offset));
                }
            });
            // Runs after the post is queued, so it may run before the UI setup.
            skiTrack.getPlaybackManager().setPlaybackRatio(0.0);
        }

    }

    /**
     * Wraps ExifInterface; the static block throws at class load if the class is missing, and
     * checkAvailable loads the class to trigger that check.
     */
    public static class ExifInterfaceWrapper {
        private ExifInterface mInstance;
        public static void checkAvailable() {
        }

        public ExifInterfaceWrapper(String filePath) throws IOException {
            mInstance = new ExifInterface(filePath);
        }

        public int getAttributeInt(String attrName, int defaultValue) {
            return mInstance.getAttributeInt(attrName, defaultValue);
        }

        static {
            try {
                Class.forName("android.media.ExifInterface");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static class ConnectionNotifier implements ConnectionBroadcastReceiver.ConnectionNotifier {
        /**
         * Weak reference, so the static receiver list does not keep a finished CommonBase alive.
         */
        private WeakReference<CommonBase> mWeakBase;
        private LicenseChecker mChecker;
        public ConnectionNotifier(CommonBase base) {
            mWeakBase = new WeakReference<CommonBase>(base);
        }
        /**
         * Called on each new connection: a license check, UGC uploads, the download service
         * outside sight and playback, and a token refresh.
         */
        @Override
        public void onConnectionActive(int type) {
            Log.i(TAG, " connection alive.... ");
            ApplicationCommonCostants.isConnectionAlive = true;
            final CommonBase commonBase = mWeakBase.get();
            if (commonBase != null) {
                // The license checker is created on the first connection and reused after that.
                if (mChecker == null) {
                    mChecker = new LicenseChecker(commonBase.mActivity.getApplicationContext(), new ServerManagedPolicy(commonBase.mActivity.getApplicationContext(), new AESObfuscator(SplashActivity.SALT, commonBase.mActivity.getApplicationContext().getPackageName(), "AAAandroid_idCCC")), "YOUR_LICENSE_PUBLIC_KEY");
                }
                mChecker.checkAccess(new LicenseCheckerCallback() {
                    @Override
                    public void allow(int reason) {
                    }
                    @Override
                    public void dontAllow(int reason) {
                    }
                    @Override
                    public void applicationError(int errorCode) {
                    }
                });

                UgcNetManager instance = UgcNetManager.getInstance();
                instance.startUGCThread();
                instance.uploadAllData(commonBase.uploadUgcDataCallback);

                // The download service is started except when my-info sight or playback is active.
                if(!commonBase.MYINFO_SIGHT && !commonBase.playbackMode) {
                    commonBase.startDownloadService();
                }

                GetToken t = GetToken.GETTOKENINSTANCE;
                t.refreshToken(commonBase);
            }
        }
        /**
         * Only the shared connection flag changes when the connection drops.
         */
        @Override
        public void onConnectionGone() {
            Log.i(TAG, " oops.. no connection");
            ApplicationCommonCostants.isConnectionAlive = false;
        }
    }

	/**
	 * Holds a Wi-Fi lock while the tile manager is downloading, so the radio is not switched off in
	 * the middle of a download, and releases it when the download ends, fails or is aborted.
	 */
	private static class TileManagerWifiLockListener implements NavTileManagerListener {
		private final WifiManager.WifiLock wifiLock;

		TileManagerWifiLockListener(Activity activity) {
			WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			// No WifiManager means no lock, and hold does nothing.
			wifiLock = wifi == null ? null : wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
			// Not reference counted, so one release frees the lock however many acquires came
			// before.
			if (wifiLock != null)
				wifiLock.setReferenceCounted(false);
		}

		/**
		 * Acquires only when not held and releases only when held, so repeated statuses do not
		 * change the state.
		 */
		private void hold(boolean on) {
			if (wifiLock == null)
				return;
			if (on && !wifiLock.isHeld())
				wifiLock.acquire();
			else if (!on && wifiLock.isHeld())
				wifiLock.release();
		}

		@Override
		public void onUpdatesInfoReceived(long updatesNum, long numBytes) {
		}

		@Override
		public void onStatusUpdate(int requestID, int inStatus) {
			// Start statuses take the lock; end, abort, nothing-to-download and suspend statuses
			// release it.
			switch (inStatus) {
			case NavNetworkCodes.DWNLMGR_REQUEST_STATUS.DOWNLOAD_STARTED:
			case NavNetworkCodes.DWNLMGR_REQUEST_STATUS.eREQ_STARTED:
				hold(true);
				break;
			case NavNetworkCodes.DWNLMGR_REQUEST_STATUS.DOWNLOAD_ENDED:
			case NavNetworkCodes.DWNLMGR_REQUEST_STATUS.DOWNLOAD_ABORTED:
			case NavNetworkCodes.DWNLMGR_REQUEST_STATUS.NOTHING_TO_DOWNLOAD:
			case NavNetworkCodes.DWNLMGR_REQUEST_STATUS.SUSPENDED:
			case NavNetworkCodes.DWNLMGR_REQUEST_STATUS.eREQ_ENDED:
			case NavNetworkCodes.DWNLMGR_REQUEST_STATUS.eREQ_ABORTED:
				hold(false);
				break;
			default:
			}
		}

		@Override
		public void onProgressUpdate(int requestID, long currentProgress, long totalProgress) {
		}

		@Override
		public void onInstallTilesUpdate(long currentProgress, int inStatus) {
		}

		/**
		 * Any error releases the lock.
		 */
		@Override
		public void onErrorUpdate(int requestID, int[] inError) {
			hold(false);
		}
	}

	/**
	 * Background sender of the tide and current logs, started once per CommonBase and ended by
	 * kill() in onDestroy. No tide/current log source exists in this app's code, so while
	 * TargetCostants.TIDE_AND_CURRENT_LOGGER_APP_TEST is on it only waits to be killed.
	 */
	private static class NavNetworkLoggerSendThread extends Thread {
		private volatile boolean killed = false;

		/**
		 * A daemon thread, so it never keeps the process alive.
		 */
		NavNetworkLoggerSendThread() {
			super("NavNetworkLoggerSendThread");
			setDaemon(true);
		}

		/**
		 * Sets the flag and interrupts the sleep, so the thread ends at once.
		 */
		public void kill() {
			killed = true;
			interrupt();
		}

		@Override
		public void run() {
			// Wakes once a minute and ends when killed, when interrupted, or when the test flag is
			// off.
			while (!killed && TargetCostants.TIDE_AND_CURRENT_LOGGER_APP_TEST) {
				try {
					Thread.sleep(60 * 1000);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	/**
	 * Applies the UGC tiles that UgcNetManager loads for the map extents: each tile path is handed
	 * to the native layer on the handler's thread, unless the manager is discarding updates, and
	 * the map view set by setMainView is refreshed.
	 */
	private static class UgcNetManagerListener implements OnRefreshUgcListener {
		private final Handler handler;
		/**
		 * Set in onCreate after the main view exists; until then tiles are applied without a
		 * refresh.
		 */
		private NMainView mainView;

		UgcNetManagerListener(Handler handler) {
			this.handler = handler;
		}

		public void setMainView(NMainView mainView) {
			this.mainView = mainView;
		}

		@Override
		public void onUGCTileLoaded(final String path) {
			// Tile paths arrive on the UGC thread and are applied on the handler's thread.
			handler.post(new Runnable() {
				public void run() {
					// While updates are held back, for example during an edit, loaded tiles are
					// dropped.
					if (UgcNetManager.getInstance().isDiscardingUpdate())
						return;
					BrinotorApplication.getAppConfig().getNavManager().syncUpdateUgcTile(path);
					if (mainView != null)
						mainView.refreshMap();
				}
			});
		}

		@Override
		public void onUGCDataLoaded() {
		}

		/**
		 * Tile and data errors are only logged.
		 */
		@Override
		public void onUGCTileError(int tilex, int tiley, int errorCode) {
			Log.e(TAG, String.format("UGC tile error %d at (%d,%d)", errorCode, tilex, tiley));
		}

		@Override
		public void onUGCDataError(int errorCode) {
			Log.e(TAG, "UGC data error " + errorCode);
		}
	}
}
