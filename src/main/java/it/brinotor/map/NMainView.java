/*
 * Hosts the stacked map layers and turns touch and zoom input into an animated pan, zoom and
 * rotation of those layers. The layers are the map view, an overlay view, a wind view and an
 * optional street-map layer. Gestures, zoom buttons and timed ZoomRunnable steps feed
 * setPartialIncrementForTransformation, which keeps a pending scroll and scale and pushes them to
 * the children through getChildStaticTransformation. endAnimation then commits them to NMapView
 * and folds them into the pushed matrix. Tile download and uninstall requests go through
 * NavTileManager, and its listener callbacks become messages handled by mGetTileThreadHandler.
 * After each animation the view also manages purchase invitations, the compass and course-up
 * rotation, an autozoom loop and a ski-weather request queue. setMapView, setExtents, setObject,
 * setOwner and setLocationButtonManager must run before touch or animation, because most methods
 * dereference those fields without checks.
 */
package it.brinotor.map;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.hcs.utils.TouchWrapper;

import it.brinotor.ApplicationCommonCostants;
import it.brinotor.ApplicationCommonPaths;
import it.brinotor.CommonBase;
import it.brinotor.GoogleMapsMainActivity;
import it.brinotor.MainActivity;
import it.brinotor.BrinotorApplication;
import it.brinotor.account.AccountRequests;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.enm.EditRouteController;
import it.brinotor.enm.OnEasyViewChangeListener;
import it.brinotor.enm.RouteNavigationConsoleView;
import it.brinotor.enm.routedetails.AdvancedRouteDetailsHandsetController;
import it.brinotor.enm.routedetails.AdvancedRouteDetailsHdController;
import it.brinotor.enm.routedetails.RouteDetailsController;
import it.brinotor.flurry.FlurryStrings;
import it.brinotor.invitation.BorderView;
import it.brinotor.invitation.InvitationView;
import it.brinotor.location.LocationButtonManager;
import it.brinotor.map.listeners.S57ModeListener;
import it.brinotor.map.singleapp.SingleAppConstants;
import it.brinotor.mapoptions.MapOptionsWorker;
import it.brinotor.myinfo.skiweather.GetWeatherInfoThread;
import it.brinotor.myinfo.skiweather.NaviItemAppSkiResort;
import it.brinotor.myinfo.skiweather.WeatherListener;
import it.brinotor.myinfo.skiweather.WeatherRequests;
import it.brinotor.nativelib.NavManager;
import it.brinotor.navinapp.InAppBillingProduct;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.quickInfo.ugc.OnRefreshUgcListener;
import it.brinotor.quickInfo.ugc.UgcNetManager;
import it.brinotor.resources.R;
import it.brinotor.route.RouteManager;
import it.brinotor.settings.SettingsData;
import it.brinotor.ski.downloadservice.DownloadService;
import it.brinotor.utils.MercatorPoint;
import it.brinotor.utils.MercatorRect;
import it.brinotor.weather.WindBarController;
import it.brinotor.weather.WindViewController;

import java.io.File;
import java.text.DecimalFormat;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.andnav.osm.util.GeoPoint;
import org.andnav.osm.views.OpenStreetMapView;
import org.andnav.osm.views.OpenStreetMapViewController;
import org.andnav.osm.views.util.BingRestTileSource;
import org.andnav.osm.views.util.OpenStreetMapRendererFactory;

import galberio.NavGeoPoint;
import galberio.navigationfeatures.NavAutoZoom;
import galberio.navinterface.NavTile;
import galberio.navnetwork.NavNetworkCodes;
import galberio.navnetwork.NavRegionsFilter;
import galberio.navnetwork.NavTileManager;
import galberio.navnetwork.NavTileManagerListener;

/**
 * The implemented interfaces let this view receive zoom-button clicks, gesture-detector callbacks,
 * animation end events, compass azimuth updates, S57 area transitions, easy-view toggles, route
 * mode changes and course-up bearing changes, all routed into the same pan/zoom state.
 */
public class NMainView extends ViewGroup implements
		 View.OnClickListener, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
		Animation.AnimationListener, Compass.CompassInterface,
		S57ModeListener, OnEasyViewChangeListener,
		RouteManager.OnRouteModeChangedListener,CourseUp.CourseUpListener
{

	private final String TAG = "NMAINVIEW";
	protected float currGoogleScale;
	/**
	 * Basemap download bar views, looked up lazily inside singleAppLayout by showNewProgressBar;
	 * they stay null until that lookup succeeds, and setNewProgressBarValue does nothing while
	 * they are null.
	 */
	private LinearLayout mNewBasemapDownloaderLinearLayout = null;
	private ProgressBar mBasemapProgressBar = null;
	private TextView mBasemapTextView = null;
	/*OSM*/
	protected OpenStreetMapView mOsmv = null;
	/**
	 * Street-map layer controller, view group and view; created in the constructor unless the host
	 * is GoogleMapsMainActivity, or later by enableOSMView when still missing.
	 */
	protected OpenStreetMapViewController mOsmvController = null;
    protected OpenStreetMapsVG mOsmgv=null;
	
	private static final String FLURRY_PAN_MAP = "Home Screen - Pan on the map";
/*NEW SINGLEAPP INVITATION*/	
	private static final long INVITATION_TIMER_DELAY = 500; //0.5 s
	/**
	 * Preference key counting how often the purchase invitation dialog was offered after
	 * DOWNLOAD_FAILED; the handler stops offering it once the count reaches 2.
	 */
	private static final String NAV_PLUS_INVITATION_SHOWN_TIMES = "nav_plus_invitation_shown_times";
	/**
	 * Compared against extents.metersPerPixel: when the map is zoomed out beyond this many meters
	 * per pixel, invitations are removed instead of shown.
	 */
	public static final int INVITATION_ZOOM_LEVEL = 4000;	
	/**
	 * Checked by newSingleAppInvitation before building anything; turning it off does not remove
	 * invitations already on screen.
	 */
	private boolean mShowInvitations = true;
	private InvitationView invitation1,invitation2, invitationSeeAll;
	private BorderView borderView;
	/**
	 * Single reusable runnable, so doUgcUpdate can remove a pending post before re-posting it.
	 */
	private DoUgcUpdate doUgcUpdate;
	
	/**
	 * One animation step of a pan and zoom: the caller sets count from 1 to 10 and each run
	 * applies the state for that count. The scale is absolute (base to target), while the scroll
	 * is passed as an increment covering only the steps since the previous run.
	 */
	public class ZoomRunnable implements Runnable
			{
				/**
				 * count is the step to reach (1 to 10) and lastCount the step already applied, so
				 * a skipped tick still moves the full distance on the next run.
				 */
				private int count = 1;
				private int lastCount = 0;
				private float base;
				private float scrollX;
				private float target;
				private boolean cancel= false;
				
				/**
				 * Setting cancel stops the scroll loop from adding further offsets; the scale
				 * still follows count.
				 */
				public void pd(){
					cancel=true;
				}
				public void end(){
					endAnimation();
				}
				private float scrollY;
				
				/**
				 * The timer driving this runnable supplies the step number here before calling
				 * run.
				 */
				public void setCount(int newCount){
					count=newCount;
				}
				
				
		
			/**
			 * scrollX and scrollY are the total pan in view pixels to cover over the 10 steps;
			 * base and target are the starting and final multiTouchScale.
			 */
			public ZoomRunnable (float baseScale, float target, float scrollX, float scrollY){
				super();
				this.base	=baseScale;
				this.scrollX=scrollX;
				this.scrollY=scrollY;
				this.target=target;
			}
			public void run() {
				// Guard against a count past the final step, which would overshoot the target
				// scale.
				if (count>10){
					Log.e("CRITICAL ERROR", "RETURNING " + count);
					return;
				}
				float sX = 0;
				float sY = 0;
				
				int steps = 10;
				
				// Sums one tenth of the total scroll for each step not yet applied. Example:
				// scrollX 100, lastCount 3, count 5 gives sX 20, so the accumulated pan after step
				// 5 is 50.
				for (int i=lastCount;(i<count && !cancel);i++){
					sX+=( scrollX)/steps;
					sY+=(scrollY)/steps;	
				}
				
				// The increment is expressed as a destination for the view center so it can be
				// rotated about that center below.
				float destCenterX =getWidth()/2+sX;
				float destCenterY =getHeight()/2+sY;
				float angle2;
                // In course-up mode the map is rotated, so the screen-space increment is rotated
                // by the bearing offset around the view center. Example: offset 90 degrees turns a
                // delta of (10, 0) into (0, 10); the int casts drop fractions.
                if(mNOverlayView.getBearingOffsetForCourseUpMode()!=0)
                {
                    angle2= (float) Math.toRadians( mNOverlayView.getBearingOffsetForCourseUpMode());
                    float anglecenterX=destCenterX;
                    float anglecenterY=destCenterY;
                    float centerTX=getWidth()/ 2;
                    float centerTY=getHeight()/ 2;
                    destCenterX=(int) ((float) (FloatMath.cos(angle2)*(anglecenterX-centerTX))-
                            (float)(FloatMath.sin(angle2)*(anglecenterY-centerTY))+centerTX);
                    destCenterY=(int) ((float) (FloatMath.sin(angle2)*(anglecenterX-centerTX))+
                            (float)(FloatMath.cos(angle2)*(anglecenterY-centerTY))+centerTY);
                }

				// Scale is interpolated linearly from base to target. Example: base 1, target 2,
				// count 5 gives 1 + 1 * 5/10 = 1.5.
				setPartialIncrementForTransformation(	destCenterX-getWidth()/2,
														destCenterY-getHeight()/2,
														base+(target-base)*((float)count/(float)steps));
				invalidate();
				// Marks the map as touched so it keeps showing the transformed preview until
				// endAnimation clears the flag.
				mNMapView.setTouched(true);
				 lastCount=count;

			}
		}


	/**
	 * Progress dialog shown between the UNINSTALL_START and UNINSTALL_DONE messages.
	 */
	ProgressDialog mProgressDialog;
	/**
	 * Whether the current extents were inside the S57 region set at the last check; seeded by
	 * initS57Detector and updated by endAnimation so only transitions trigger callbacks.
	 */
	private boolean mIsInsideS57;

	@Override
	public void onEnteringS57Area() {
	}

	/**
	 * Leaving the S57 area while the GOOGLE overlay and an S57 chart are selected on MainActivity
	 * restarts into GoogleMapsMainActivity. The current activity is finished before the new one
	 * starts, and both transition overrides use zero animations so the switch is not animated.
	 */
	@Override
	public void onExitingS57Area() {
		SettingsData settingsData = SettingsData.getInstance(owner);
		if (settingsData.mapOverlayV2 == MapOptionsWorker.MapOverlay.GOOGLE
				&& settingsData.selectedMap.isS57Mode()
				&& owner instanceof MainActivity) {
			Intent intent = new Intent(owner, GoogleMapsMainActivity.class);
			if (intent != null) {
				//finish all activity
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				owner.finish();
				owner.overridePendingTransition(0, 0);
				owner.startActivity(intent);
				owner.overridePendingTransition(0, 0);
			}
		}
	}

	/**
	 * The context must be an Activity, because it is cast to look up the download container and to
	 * build the route controllers. singleAppLayout is searched in the activity at construction
	 * time, so it stays null if the activity content does not yet contain that container.
	 */
	@SuppressLint("WrongViewCast")
	public NMainView(Context context, AttributeSet attrs) {
		super(context, attrs);
        scaleScreen = getContext().getResources().getDisplayMetrics().density;
        // Settings store read later for UGC_ON, current_wp, the invitation counter and the
        // first-download flag.
        mPreferences = context.getSharedPreferences("BRINOTOR_SETTINGS_NavSkiEUFree", 0);

        pushed = new Matrix();

		singleAppProgressBarDrawable = context.getResources().getDrawable(
				 R.drawable.singleapp_progressbar);

		// singleAppPB is only looked up when the container exists, and later code checks both for
		// null before use.
		singleAppLayout = ((Activity) context)
				.findViewById(R.id.donwloadContainer);
		if (singleAppLayout != null)
			singleAppPB = (ProgressBar) singleAppLayout
					.findViewById(R.id.ProgressBar);
		if (singleAppPB != null)
			singleAppPB.setProgressDrawable( getResources().getDrawable(
					R.drawable.singleapp_progressbar));

		// Children are transformed by pan and zoom, so clipping is disabled to let them draw
		// outside their own bounds during a gesture.
		setClipChildren(false);
		setClipToPadding(false);
		// All scale values start at 1, the identity, so the first gesture or animation starts from
		// the committed map state.
		multiTouchScale = 1d;
		partialMultiScale= 1.0d;
		prevScaleToAdd= 1;
		routeEditing = false;

		
		// The detector handles single-finger gestures (scroll, double tap, down); pinch handling
		// goes through mPinch in onTouchEvent instead.
		detector = new GestureDetector(this);
		detector.setOnDoubleTapListener(this);

		tmpPoint = new Point();
		mHandler = new Handler();
        /** OPENSTREET*/
		try
		{
	    // If GoogleMapsMainActivity cannot be loaded, the instanceof check throws
	    // NoClassDefFoundError. The catch still creates the OSM layer and records the missing
	    // class in BrinotorApplication.
	    if (!(context instanceof GoogleMapsMainActivity))
	    {
	    	if (mOsmgv==null)
	    		mOsmgv = new OpenStreetMapsVG(context);
	    	mOsmv=mOsmgv.getView();
	        mOsmvController = mOsmgv.getController();
	        mOsmv.setMultiTouchControls(false);
	    }
		}
		catch(NoClassDefFoundError e)
		{
			if (mOsmgv==null)
				mOsmgv = new OpenStreetMapsVG(context);
			mOsmv=mOsmgv.getView();
	        mOsmvController=mOsmgv.getController();
	        
	        mOsmv.setMultiTouchControls(false);
	        BrinotorApplication.mNoGoogleClassFound = true;
		}
		
		// PinchZoom reads pointer data from each MotionEvent through the wrapper and also builds
		// the translation matrices used by getTranslationMatrix.
		mTouchWrapper = new TouchWrapper();
		mPinch = new PinchZoom(mTouchWrapper);

		// Static transformations must be enabled, otherwise getChildStaticTransformation is not
		// consulted and the pan/zoom preview would not appear on the children.
		toogleStaticTransformation(true);

		// Without a sensor service compass stays null; isCompass, registerCompass and
		// unregisterCompass all check for that.
		mSensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		if (mSensorManager != null) {
			compass = new Compass(mSensorManager);
		}

		// Reused by the autozoom runnable every 20 ms instead of allocating new points each tick.
		firstPoint = new NavGeoPoint(0f, 0f);
		secondPoint = new NavGeoPoint(0f, 0f);
		firstScreen = new Point();
		secondScreen = new Point();
		doUgcUpdate = new DoUgcUpdate();
		instance = UgcNetManager.getInstance();
		
		// Local broadcasts from the download service; the receiver is only attached when
		// registerSKIReceiver is called and detaches itself after DOWNLOADERROR.
		chartDownloadStatus = LocalBroadcastManager.getInstance(getContext());
		resortsIntentFilter = new IntentFilter();
		resortsIntentFilter.addAction("DOWNLOADCHARTSACTION");
        resortsIntentFilter.addAction("NAVDOWNLOADPROGRESS");
        resortsIntentFilter.addAction("DOWNLOADENDED");
        resortsIntentFilter.addAction("DOWNLOADERROR");
		resortsIntentFilter.addAction("ISREADYTODOWNLOAD");
        resortsIntentFilter.addAction("DOWNLOADFROMGREENBUTTON");
        resortsIntentFilter.addAction("RECOVERDOWNLOADAFTERERROR");
		
		// HD tablets get the advanced route details controller that also listens to waypoint
		// changes (see setObject and onRouteEnableNavigationMode).
		isHdOnTablet = Utils.isHDonTablet(context);
		
		if (isHdOnTablet){
			routeDetailsController = new AdvancedRouteDetailsHdController((Activity)context,this,null);
		} else{
			routeDetailsController = new AdvancedRouteDetailsHandsetController((Activity)context,this,null);
		}
		
		if (mEditRouteController != null) {
			mEditRouteController.onUnregisterRouteModeListeners();
		}
		mEditRouteController = new EditRouteController((Activity)context,this,null);

		// Registers this view for route mode callbacks; onUnregisterRouteModeListeners removes it
		// again.
		RouteManager.addRouteModeListener(this);
		courseUp = new CourseUp();
	}

    private final DecimalFormat mPercentFormat = new DecimalFormat("0.00");

	/**
	 * Only records the flag; the next call to newSingleAppInvitation decides what to show based on
	 * it.
	 */
	public void showInvitations(boolean shouldShowInvitations) {
		/*NEW SINGLEAPP INVITATION*/
		mShowInvitations = shouldShowInvitations;
	}

	protected WindBarController mBarController;

	public void setWindBarController(WindBarController barController) {
		mBarController = barController;
	}

	/**
	 * Shows the download container and, when the basemap bar layout exists, caches its progress
	 * bar and text views and applies the shared progress drawable.
	 */
	public void showNewProgressBar() {
		if (singleAppLayout != null) {
			singleAppLayout.setVisibility(View.VISIBLE);
			mNewBasemapDownloaderLinearLayout = (LinearLayout) singleAppLayout.findViewById(R.id.mainDownloadBarBM2LinearLayout);
		}
		if (mNewBasemapDownloaderLinearLayout != null) {
			mNewBasemapDownloaderLinearLayout.setVisibility(View.VISIBLE);
			mBasemapProgressBar = (ProgressBar) singleAppLayout.findViewById(R.id.downloadBarBM2ProgressBar);
			mBasemapProgressBar.setProgressDrawable(singleAppProgressBarDrawable);
			mBasemapTextView = (TextView) singleAppLayout.findViewById(R.id.downloadBarBM2TextView);
		}
	}

	/**
	 * Re-queries the layout each time and returns false when the container or the basemap bar is
	 * missing, so showNewProgressBarIfPossible then tries to show it.
	 */
	private boolean isNewProgressBarVisible() {
		boolean ret = false;
		if (singleAppLayout != null) {
			mNewBasemapDownloaderLinearLayout = (LinearLayout) singleAppLayout.findViewById(R.id.mainDownloadBarBM2LinearLayout);
		}
		if (mNewBasemapDownloaderLinearLayout != null) {
			if(mNewBasemapDownloaderLinearLayout.getVisibility() == View.VISIBLE) {
				ret = true;
			} else {
				ret = false;
			}
		}
		return ret;
	}
	public void showNewProgressBarIfPossible() {
		if (!this.isNewProgressBarVisible()) {
			showNewProgressBar();
		}
	}

	/**
	 * Only totalProgress reaches the bar; the other counts are accepted but not displayed. Nothing
	 * happens until showNewProgressBar has cached both views.
	 */
	public void setNewProgressBarValue(int totalProgress, int downloadProgress, int downloadErrors) {
		if(mBasemapProgressBar != null && mBasemapTextView != null) {
			mBasemapProgressBar.setProgress(totalProgress);
		}
	}

	public void removeNewProgressBar() {
		if (singleAppLayout != null) {
			if (mNewBasemapDownloaderLinearLayout != null) {
				mNewBasemapDownloaderLinearLayout.setVisibility(View.GONE);
			}
			singleAppLayout.setVisibility(View.GONE);
		}
	}

	public void showMapDownloadButtons() {
		if (singleAppLayout != null) {
			Button btnDownload = (Button) singleAppLayout.findViewById(R.id.downloadId);
			Button btnCancel = (Button) singleAppLayout.findViewById(R.id.cancelId);
			btnDownload.setVisibility(View.VISIBLE);
			btnCancel.setVisibility(View.VISIBLE);
			singleAppLayout.setVisibility(View.VISIBLE);
		}
	}
	

	/**
	 * True only while a compass exists and its listener is registered, i.e. the map is rotating
	 * with the device heading.
	 */
	public boolean isCompass() {
		return compass != null && compass.isRegistered();
	}

	/**
	 * With the compass active the map is hidden (4 is View.INVISIBLE) and the last azimuth is
	 * reapplied, because getAzimuth compensates for display rotation, which has just changed.
	 * Visibility of the camera button is used as the sign that the main screen is showing before
	 * invitations are re-evaluated.
	 */
	public void notifyConfigurationChanged(Configuration newConfig) {
		if (isCompass()) {
			mNMapView.setVisibility(4);
			getAzimuth(globalAzimuth);
			mNMapView.refreshMap();
		}

		if (owner != null) {
			int visible = owner.findViewById(R.id.camera)
					.getVisibility();
			if (visible == View.VISIBLE) {
				invitationHandling();
			}	
		} 
		routeDetailsController.configurationChanged(newConfig);
	}

	/**
	 * The compass is only attached while location is enabled, auto-center is on and no zoom
	 * animation is running (cdt absent or ended), so heading rotation does not fight an ongoing
	 * pan.
	 */
	public void registerCompass() {
		
		NLocationManager loc = null;
		try {
			loc = NLocationManager.getInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A null cdt counts as ended, so registration is possible before any animation has run.
		boolean cdtEnded;
		if (cdt == null ) {
			cdtEnded = true;
		} else {
			cdtEnded = ((MapCountDownTimer) cdt).ended;
		}
		if (loc != null && loc.isEnabled() && loc.isAutoCenter() && cdtEnded) {

			if (compass != null && !compass.isRegistered()) {
				compass.registListener(this);
				
			}
		}
	}

	public void unregisterCompass() {
		if (compass != null && compass.isRegistered()) {
			// If a gesture left an uncommitted transform, the map is hidden until refreshMap
			// redraws it without rotation.
			if ((multiTouchScale != 1) || (scrollTranslX != 0)
				|| (scrollTranslY != 0)) {
				mNMapView.setVisibility(4);
			}
			firstAngle = true;
			// Hands the last compass heading to course-up so that mode can continue from the same
			// bearing.
			courseUp.setOldBearingFromCompass(globalAzimuth);
			compass.unregisterListner();
			// Resets the committed matrix to a zero rotation about the view center; the overlay,
			// wind view and street-map layer are then reset to match.
			pushed.setRotate(0, getWidth() / 2, getHeight() / 2);
			if (mOsmgv != null) {
				mOsmgv.setMatrix(pushed);
				setOpenStreetMaps();
			} 
			if (mOsmgv != null) {
				mOsmgv.setMatrix(pushed);
				setOpenStreetMaps();
			} 
			
			mNOverlayView.angle = 0;
			mNOverlayView.invalidateForRotation();
			globalAzimuth = 0;
			doubleChecked--;
			winds.setRotate(globalAzimuth);
			winds.invalidate();
			mNMapView.refreshMap();
			
		}
	}

	/**
	 * Decides per child what pending transform it is drawn with. The street-map group returns
	 * false because it receives its own matrix through setMatrix. The overlay gets an identity
	 * matrix because it repositions itself in multiTouchEvent. The wind view gets only the pending
	 * pan and zoom. Every other child (the map view) gets the committed rotation in pushed
	 * followed by the pending pan and zoom.
	 */
	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		if (child.getClass().equals(OpenStreetMapsVG.class)) {
			return false;
		} 
		if (child.getClass().equals(NOverlayView.class)) {
			t.clear();
			t.setTransformationType(Transformation.TYPE_MATRIX);

			t.getMatrix().set(null);
			return false;
		} 
		if (child.getClass().equals(WindViewController.class)) {
			t.setTransformationType(Transformation.TYPE_MATRIX);
			t.getMatrix()
					.postConcat(
							getTranslationMatrix(-centerTransformX,
									-centerTransformY, (float) (centerTransformX
											+ scrollPartialX), (float) (centerTransformY
											+ scrollPartialY)));
			return true;
		} else {
			t.setTransformationType(Transformation.TYPE_MATRIX);
			t.getMatrix().set(pushed);
			t.getMatrix()
					.postConcat(
							getTranslationMatrix(-centerTransformX,
									-centerTransformY, (float) (centerTransformX
											+ scrollPartialX), (float) (centerTransformY
											+ scrollPartialY)));
			return true;
		}
	}

	/**
	 * Builds translate(x1, y1), then scale, then translate(x2, y2). With the PinchZoom matrices as
	 * translations, passing the negative center first and center plus scroll last scales about the
	 * center and then pans. Example: center (240, 400), scale 2, no scroll maps (250, 400) to (240
	 * + 10 * 2, 400) = (260, 400).
	 */
	protected Matrix getTranslationMatrix(float x1, float y1, float x2,
			float y2) {
		Matrix transl = mPinch.getTranslationMatrix(x1, y1);
		Matrix transl2 = mPinch.getTranslationMatrix(x2, y2);
		Matrix scaleM = new Matrix();
		scaleM.setScale((float) multiTouchScale, (float) multiTouchScale);
		scaleM.preConcat(transl);
		scaleM.postConcat(transl2);
		return scaleM;
	}

	/**
	 * Returns false when offline, without an overlay, or while the single-app area selector is on;
	 * returns true without requesting when the tile service is absent or busy, or when zoomed out
	 * past 125 meters per pixel. Otherwise it requests tiles for the visible extents and returns
	 * whether the request code is positive.
	 */
	protected boolean autoDownloadTiles() {
		if (!ApplicationCommonCostants.isConnectionAlive
				|| mNOverlayView == null || mNOverlayView.isSingleAppEnabled()) {
			return false;
		}

		// Requests are only issued when the tile service is idle
		if (tilesService == null
				|| tilesService.getStatus() != NavTileManager.Status.IDLE) {
			return true;
		}

		// Tile type follows zoom: up to 61 meters per pixel requests T08, up to 125 requests T32.
		// Example: 50 gives T08, 100 gives T32, 200 requests nothing. The return code is kept in
		// mNavTileRetValue for the ENDEDINSTALLATION handler.
		if (extents.metersPerPixel <= 61) {
			int ret = tilesService.requestAreaTiles(NavTile.TilesType.T08,
					new NavGeoPoint(extents.getWest(), extents.getSouth()),
					new NavGeoPoint(extents.getEast(), extents.getNorth()), true);
			mNavTileRetValue = ret;
			return ret > 0;
		} else if (extents.metersPerPixel <= 125) {
			int ret= tilesService.requestAreaTiles(NavTile.TilesType.T32,
					new NavGeoPoint(extents.getWest(), extents.getSouth()),
					new NavGeoPoint(extents.getEast(), extents.getNorth()), true);
			mNavTileRetValue = ret;
			return ret> 0;
		}
		return true;
	}

	/*NEW SINGLEAPP INVITATION*/
	private boolean checkForSameInvitation(Vector<InAppBillingProduct> products){
		// Counts matches between the candidate products and the regions last shown, and reports
		// the same set only when both lists have equal size and the match count equals that size.
		// Example: shown [A, B] and products for A and B give 2 matches, so true. Two empty lists
		// also compare as the same.
		boolean retValue = false;
		int sameProductCount = 0;
		int productsToCheckCount =  products.size();
		if(mLatestRegionShown.size() == productsToCheckCount){	
			for(int i = 0; i<products.size(); i++){
				for(int j = 0; j<mLatestRegionShown.size(); j++){
					if(products.elementAt(i).isForRegion(mLatestRegionShown.elementAt(j))){
						sameProductCount++;
					}
				}
			}
			if(sameProductCount == productsToCheckCount){
				retValue = true;
			}
		}
		return retValue;
	}

	/**
	 * Region codes behind the invitations currently on screen; written by updateInvitation and
	 * cleared by removeInvitationsFromScreen(true).
	 */
	private Vector<String> mLatestRegionShown = new Vector<String>();

	/**
	 * Queries the region filter at the center of the current extents; the invitation products are
	 * matched against these codes.
	 */
	public Vector<String> getRegionListForPoint() {
		NavRegionsFilter regionFilter = BrinotorApplication
				.getNavRegionsFilter();
		return regionFilter.getRegionListForPoint(new MercatorPoint(extents
				.getCenterX(), extents.getCenterY()),
				1);
	}

	/**
	 * Checks the rectangle of the visible extents against region set 2 of the filter; endAnimation
	 * compares the result with mIsInsideS57 to detect entering or leaving.
	 */
	public boolean isInsideS57() {
		NavRegionsFilter regionFilter = BrinotorApplication
				.getNavRegionsFilter();
		MercatorPoint ll = new MercatorPoint();
		ll.x = extents.getWest();
		ll.y = extents.getSouth();
		MercatorPoint ur = new MercatorPoint();
		ur.x = extents.getEast();
		ur.y = extents.getNorth();
		return regionFilter.checkRectWithSet(new MercatorRect(ll, ur),
				2);

	}

	/**
	 * The task is replaced on each invitationAction call; onTouchEvent and endAnimation cancel a
	 * pending one, so invitations only appear after the map has been still for the delay.
	 */
	private TimerTask mInvitationTimerTask = null;
	private Timer mInvitationTimer = null;
	/**
	 * Removes invitations when zoomed out past INVITATION_ZOOM_LEVEL, in S57 mode, while editing a
	 * route or while the navigation console is visible. Otherwise it schedules
	 * newSingleAppInvitation after INVITATION_TIMER_DELAY on a daemon timer thread; that method
	 * switches to the UI thread itself.
	 */
	private void invitationAction() {
		
		SettingsData settingsData = SettingsData
				.getInstance(getContext());
		boolean s57Mode = settingsData.selectedMap.isS57Mode();
		RouteNavigationConsoleView routeNavigationConsole = ((RouteNavigationConsoleView) owner
				.findViewById(R.id.routeNavigationConsole));
		boolean isInEditMode = mEditRouteController!=null?mEditRouteController.isRouteInEditMode():false;
		boolean isInNavigationMode = routeNavigationConsole != null
				&& routeNavigationConsole.isVisible();
		
		if (extents.metersPerPixel > INVITATION_ZOOM_LEVEL || s57Mode || isInEditMode || isInNavigationMode) {
			removeInvitationsFromScreen(true);
			return;
		}
		
		mInvitationTimerTask = new TimerTask() {
			
			@Override
			public void run() {
				newSingleAppInvitation();	
			}
		};
		// One timer is created lazily and reused; only the task is new each time.
		if (mInvitationTimer == null) {
			mInvitationTimer = new java.util.Timer("Invitation initialization timer", true);
		}
		mInvitationTimer.schedule(mInvitationTimerTask, INVITATION_TIMER_DELAY); 
	}
	
	/**
	 * Invitations are added at index 0 ahead of the border, which pushes the border down. The
	 * border reaches index 0 again only after every invitation above it is removed, and only then
	 * is it dropped.
	 */
	public void removeBorderIfNeeded(ViewGroup parentViewGroup){
		if(borderView != null){
			int id = parentViewGroup.indexOfChild(borderView.getView());
			if(id == 0){
				parentViewGroup.removeView(borderView.getView());
				borderView = null;
			}
		}
	}
	
	
	/**
	 * HD tablets place invitations in the container shared with the speed layout; other devices
	 * use the main screen layout.
	 */
	private ViewGroup getMainScreenForInvitations(){
		ViewGroup mainScreen;
		if(Utils.isHDonTablet(getContext())){
			mainScreen = (ViewGroup) owner.findViewById(R.id.linearContainingInvitationAndSpeedLayout);
		}else{
			mainScreen = (ViewGroup) owner.findViewById(R.id.mainscreen);
		}
		return mainScreen;
	}
	
	/**
	 * Passing true also forgets the regions last shown, so the next invitation check redraws even
	 * for the same products; passing false keeps them.
	 */
	public void removeInvitationsFromScreen(boolean shouldClearRegionsShown){
		ViewGroup tmpMainScreen = getMainScreenForInvitations();
		if(shouldClearRegionsShown)mLatestRegionShown.clear();
		removeInvitationFromContainer(invitation1, tmpMainScreen);
		removeInvitationFromContainer(invitation2, tmpMainScreen);
		removeInvitationFromContainer(invitationSeeAll, tmpMainScreen);
		if(borderView != null && borderView.getView().getParent() != null){
			tmpMainScreen.removeView(borderView.getView());
			borderView = null;
		}
	}
	
	/**
	 * Compares the display metrics, so a square screen counts as portrait.
	 */
	private boolean isOrientationPortrait() {
		boolean isInPortrait = true;
		DisplayMetrics metrics = owner.getResources().getDisplayMetrics();
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		if (width > height) {
			isInPortrait = false;
		}
		return isInPortrait;
	}
	/*NEW SINGLEAPP INVITATION*/
	protected void invitationHandling(){
		// Preview builds get no invitations. HD tablets show them in any orientation, handsets
		// only in portrait; handsets in landscape have them removed.
		if(!CommonBase.isPreview()){	
			if ((Utils.isHDonTablet(owner)) || (isOrientationPortrait() && !Utils.isHDonTablet(owner))) {
				invitationAction();
			} else {
				removeInvitationsFromScreen(true);
			}
		}
		// The listener is told that the animation ended whether or not invitations were handled.
		if (onSonarChartsRegionsHandlingListener != null)
			onSonarChartsRegionsHandlingListener.onEndAnimation();
	}
	
	/**
	 * Returns false when the products match the regions already shown; otherwise it records the
	 * new region codes as a side effect, so the next identical call returns false.
	 */
	private boolean updateInvitation(Vector<InAppBillingProduct> products) {
		boolean shouldUpdate = true;
		if (checkForSameInvitation(products)){
			shouldUpdate = false;
		}
		else{
			mLatestRegionShown.clear();
			for(int i=0; i<products.size(); i++){
				mLatestRegionShown.add(products.elementAt(i).getmRegion_Code());
			}
		}
		return shouldUpdate;
	}

	public void newSingleAppInvitation() {
		newSingleAppInvitation(false);
	}	
	
	/**
	 * With doUpdateEvenWithSameData false, nothing changes unless the zoom is within
	 * INVITATION_ZOOM_LEVEL and the product set differs from the one last shown. All view changes
	 * run on the UI thread through runOnUiThread, because invitationAction calls this from a timer
	 * thread.
	 */
	public void newSingleAppInvitation(final boolean doUpdateEvenWithSameData) {
		if(!CommonBase.isPreview() && mShowInvitations && ApplicationCommonCostants.isConnectionAlive){
			owner.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final ViewGroup tmpMainScreen = getMainScreenForInvitations();
					// Reduces to: forced, or zoomed in at most INVITATION_ZOOM_LEVEL meters per
					// pixel.
					if (doUpdateEvenWithSameData || ((!doUpdateEvenWithSameData && extents.metersPerPixel <= INVITATION_ZOOM_LEVEL))) {
						final Vector<InAppBillingProduct> productTitle = new Vector<InAppBillingProduct>();
						final Vector<Integer> productIndex = new Vector<Integer>();
						// Fills both vectors in step, so productIndex.elementAt(k) is the position
						// of productTitle.elementAt(k) in the CHART product list.
						retrieveProductsToShowInInvitation(productTitle, productIndex);
						// The forced path skips updateInvitation, so mLatestRegionShown is not
						// refreshed then.
						if (doUpdateEvenWithSameData || updateInvitation(productTitle)) { 
							// InvitationView.OnInvitationClickListener is the interface that tells 
							// the invitation that it must be removed from the container
							InvitationView.OnInvitationClickListener invitationOnClickListener = new InvitationView.OnInvitationClickListener() {
								@Override
								public void onRemoveInvitation(InvitationView invitation, View viewToRemove) {
									removeInvitationFromContainer(invitation,tmpMainScreen);
								}
							};
							// No products: every invitation view is taken off screen and the
							// border follows once nothing remains above it.
							if(productTitle.size() == 0){
									removeInvitationFromContainer(invitation1, tmpMainScreen);
									removeInvitationFromContainer(invitation2, tmpMainScreen);
									removeInvitationFromContainer(invitationSeeAll, tmpMainScreen);
							} 
							// Two or more products: a see-all view still attached is removed, and
							// a detached one is forgotten so it is rebuilt.
							if (productTitle.size() > 1) {
								// There are two or more products to invite user to Purchase
								if(invitationSeeAll != null){
									if(invitationSeeAll.getView().getParent() != null){
										removeInvitationFromContainer(invitationSeeAll, tmpMainScreen);
									}
									else{
										invitationSeeAll = null;
									}
								}
								// More than two products: everything is cleared (keeping the
								// region record), then a see-all view and a border are added at
								// index 0 before the two single invitations are re-added above
								// them.
								if (productTitle.size() > 2) {
									// There are more then two products to show: let's user
									// choose in a prettier UI from the grid of products
									removeInvitationsFromScreen(false);
									
									invitationSeeAll = new InvitationView(owner, invitationOnClickListener);
									borderView = new BorderView(owner);
									if(invitationSeeAll.getView().getParent() == null){
										tmpMainScreen.addView(borderView.getView(),0);
										tmpMainScreen.addView(invitationSeeAll.getView(), 0);
									}
									if(Utils.isHDonTablet(owner)){
										LinearLayout.LayoutParams layoutParamsLinear = new LinearLayout.LayoutParams(getInvitationWidthHD(), LayoutParams.WRAP_CONTENT);
										if(invitationSeeAll != null){
											invitationSeeAll.getView().setLayoutParams(layoutParamsLinear);
										}
									}
							   }
									
									// Ensures a border exists under the invitations even when the
									// see-all branch above did not create one.
									if(borderView == null){
										borderView = new BorderView(owner);
										tmpMainScreen.addView(borderView.getView(),0);
									}
									
									// Two products to show. UI has two titles
									if (invitation1 != null) {
										// Existing invitation views are reused by swapping in the
										// new product and index and refreshing their content; only
										// missing ones are created.
										invitation1.setmProduct(productTitle.elementAt(0));
										invitation1.setmProductIndex(productIndex.elementAt(0));
										
										invitation1.setupInvitationData();
									} else {
										invitation1 = new InvitationView(owner,
												invitationOnClickListener, productTitle.elementAt(0),
												productIndex.elementAt(0));
									}
									if (invitation2 != null) {
										invitation2.setmProduct(productTitle.elementAt(1));
										invitation2.setmProductIndex(productIndex.elementAt(1));
										invitation2.setupInvitationData();
									} else {
										invitation2 = new InvitationView(owner,
												invitationOnClickListener, productTitle.elementAt(1),
												productIndex.elementAt(1));
									}
									// Views are only added when detached, because adding a view
									// that already has a parent throws.
									if(invitation1.getView().getParent() == null){
										tmpMainScreen.addView(invitation1.getView(), 0);
									}
									if(invitation2.getView().getParent() == null){
										tmpMainScreen.addView(invitation2.getView(), 0);
									}
									// On HD tablets each invitation gets the computed width so
									// they line up in the tablet container.
									if(Utils.isHDonTablet(owner)){
										LinearLayout.LayoutParams layoutParamsLinear = new LinearLayout.LayoutParams(getInvitationWidthHD(), LayoutParams.WRAP_CONTENT);
										invitation1.getView().setLayoutParams(layoutParamsLinear);
										invitation2.getView().setLayoutParams(layoutParamsLinear);
										if(invitationSeeAll != null){
											invitationSeeAll.getView().setLayoutParams(layoutParamsLinear);
										}
									}

									
								} else if (productTitle.size() > 0) {									
											
									// There is only one product to show. UI has one title
									if(invitation2 != null){
										// Single product: the second invitation and the see-all
										// view are removed if attached, or forgotten if detached,
										// before invitation1 is updated or created.
										if(invitation2.getView().getParent() != null){
											removeInvitationFromContainer(invitation2, tmpMainScreen);
										}
										else{
											invitation2 = null;
										}
									}
									if(invitationSeeAll != null){
										if(invitationSeeAll.getView().getParent() != null){
											removeInvitationFromContainer(invitationSeeAll, tmpMainScreen);
										}
										else{
											invitationSeeAll = null;
										}
									}
									if(borderView == null){
										borderView = new BorderView(owner);
										tmpMainScreen.addView(borderView.getView(),0);
									}
									if (invitation1 != null) {
										invitation1.setmProduct(productTitle.elementAt(0));
										invitation1.setmProductIndex(productIndex.elementAt(0));
										invitation1.setupInvitationData();
										
									} else {
										invitation1 = new InvitationView(owner,
												invitationOnClickListener, productTitle.elementAt(0),
												productIndex.elementAt(0));
										tmpMainScreen.addView(invitation1.getView(), 0);
									}
									// A newly created invitation1 was already added just above, so
									// this check keeps it from being added a second time.
									if(invitation1.getView().getParent() == null) {
										tmpMainScreen.addView(invitation1.getView(), 0);
									}
									if(Utils.isHDonTablet(owner)){
										LinearLayout.LayoutParams layoutParamsLinear = new LinearLayout.LayoutParams(getInvitationWidthHD(), LayoutParams.WRAP_CONTENT);
										invitation1.getView().setLayoutParams(layoutParamsLinear);
								   }					
							  }
							
							}
					}
				}
			});
		}

	}
	
	/**
	 * HD tablet invitation width: two thirds of the screen in portrait, half in landscape.
	 * Example: 1200 px wide in portrait gives 800.
	 */
	private int getInvitationWidthHD() {
		int screenWidth = owner.getResources().getDisplayMetrics().widthPixels;
		int invitationWidth;
		if (isOrientationPortrait()) {
			invitationWidth=screenWidth*2/3;
		}
		else{
			invitationWidth=screenWidth/2;
		}
		
		return invitationWidth;
	}
	

	/**
	 * Removes the view only when it is attached to a parent, then lets removeBorderIfNeeded drop
	 * the border if nothing is left above it.
	 */
	private void removeInvitationFromContainer(InvitationView invitation, ViewGroup parentViewGroup){
		if(invitation != null && invitation.getView().getParent() != null){
			parentViewGroup.removeView(invitation.getView());
		}
		removeBorderIfNeeded(parentViewGroup);
	}
	
	/**
	 * On HD tablets the invitation widths depend on orientation, so each existing invitation is
	 * resized and its content rebuilt after a configuration change.
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (Utils.isHDonTablet(owner)){
			LinearLayout.LayoutParams layoutParamsLinear = new LinearLayout.LayoutParams(getInvitationWidthHD(), LayoutParams.WRAP_CONTENT);
				if (invitation1 != null) {
					invitation1.getView().setLayoutParams(layoutParamsLinear);
					invitation1.setupInvitationData();
				}
				if (invitation2 != null) {
					invitation2.getView().setLayoutParams(layoutParamsLinear);
					invitation2.setupInvitationData();
				}
				if (invitationSeeAll != null) {
					invitationSeeAll.getView().setLayoutParams(layoutParamsLinear);
					invitationSeeAll.setupSeeAllRowInvitationData();
				}
			}
	}

	/**
	 * Asks for confirmation before deleting the tiles in the selected area; the dialog is skipped
	 * when the activity is finishing, since showing it then would fail.
	 */
	private void showUninstallDialog() {
		AlertDialog.Builder mDialog = new AlertDialog.Builder(getContext());
		mDialog.setMessage(getContext().getString(
				R.string.alert_sure_del_cache_map));
		mDialog.setPositiveButton(getContext().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						uninstallCharts();
					}
				});

		mDialog.setNegativeButton(getContext().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
		if (!((Activity) getContext()).isFinishing())
			mDialog.show();
	}

	/**
	 * Uninstalls tiles for the area selected in the overlay on a separate thread. The start and
	 * done messages go through mGetTileThreadHandler so the progress dialog and map refresh happen
	 * on the handler's thread.
	 */
	private void uninstallCharts() {
		mNOverlayView.disableSingleAppView();
		new Thread("Uninstall Thread") {
			public void run() {
				mGetTileThreadHandler.sendEmptyMessage(UNINSTALL_START);
				tilesService.uninstallTiles(NavTile.TilesType.BOTH,
						mNOverlayView.getLowerLeftCorner(), mNOverlayView
								.getUpperRightCorner());
				mGetTileThreadHandler.sendEmptyMessage(UNINSTALL_DONE);
			}
		}.start();
	}

	/**
	 * Restores the buttons hidden by the area selection and download modes, and re-enables the
	 * sight overlay.
	 */
	private void enableMainUIComponents() {

		Utils.setViewVisibility(owner, R.id.lowerMenu, View.VISIBLE);
		Utils.setViewVisibility(owner, R.id.trackButton, View.VISIBLE);
		Utils.setViewVisibility(owner, R.id.routeButton, View.VISIBLE);
		Utils.setViewVisibility(owner, R.id.settingsButton, View.VISIBLE);
		Utils.setViewVisibility(owner, R.id.searchButton, View.VISIBLE);
		Utils.setViewVisibility(owner, R.id.camera, View.VISIBLE);
		Utils.setViewVisibility(owner, R.id.distanceButton, View.VISIBLE);
		Utils.setViewVisibility(owner, R.id.chart_selector_button, View.VISIBLE);
		Utils.setViewVisibility(owner, R.id.trackButton, View.VISIBLE);
		Utils.setViewVisibility(owner, R.id.routeButton, View.VISIBLE);
		Utils.setViewVisibility(owner, R.id.settingsButton, View.VISIBLE);

		mNOverlayView.enableSightOverlay();
	}

	/**
	 * Hides the main buttons and the sight overlay while a tile download runs, so the user cannot
	 * start other actions over the progress UI.
	 */
	public void disableMainUIComponents() {

		Utils.setViewVisibility(owner, R.id.trackButton, View.GONE);
		Utils.setViewVisibility(owner, R.id.routeButton, View.GONE);
		Utils.setViewVisibility(owner, R.id.settingsButton, View.GONE);
		Utils.setViewVisibility(owner, R.id.settingsButton, View.GONE);
		Utils.setViewVisibility(owner, R.id.searchButton, View.GONE);
		Utils.setViewVisibility(owner, R.id.camera, View.GONE);
		Utils.setViewVisibility(owner, R.id.distanceButton, View.GONE);
		Utils.setViewVisibility(owner, R.id.chart_selector_button, View.GONE);
		
		mNOverlayView.disableSightOverlay();
	}

	/**
	 * Refreshes user-generated content for the visible extents once the map has settled. It only
	 * runs when zoomed in below 13 meters per pixel and the UGC_ON preference (default true) is
	 * on.
	 */
	private class DoUgcUpdate implements Runnable {

		@Override
		public void run() {
			// Read on each run, so toggling the preference takes effect at the next settled pan.
			boolean ugc_on = mPreferences.getBoolean("UGC_ON", true);
			if (extents.metersPerPixel < 13 && ugc_on) {
				final NavManager navManager = BrinotorApplication.getAppConfig()
						.getNavManager();
				navManager.syncActivateUgc(true);
				instance.refreshUGCData(extents,
						new OnRefreshUgcListener() {

							static final String TAG = "UGC";

							public void onUGCTileLoaded(String path) {
								final String inPath = path;
								// Tile updates are posted to mHandler so the native update runs on
								// the view's thread; updates are dropped when the net manager
								// reports it is discarding them.
								mHandler.post(new Runnable() {
									public void run() {
										if(!instance.isDiscardingUpdate()) {
											Log.e(TAG, "in path is: " + inPath);
											navManager
											.syncUpdateUgcTile(inPath);											
										}
										
									}
								});
									
							}

							public void onUGCDataLoaded() {
							}

							@Override
							public void onUGCTileError(final int tilex,
									final int tiley, final int errorCode) {
								Log.e(TAG, String.format(
										"Errorcode: %d Coords: (%d,%d)",
										errorCode, tilex, tiley));
							}

							@Override
							public void onUGCDataError(int errorCode) {
							}
						});
			}
		}
	}

	/**
	 * Both arguments are ignored; the text is set to the fixed download label. Callers pass -1 and
	 * -2 without effect on the shown text. singleAppLayout must exist here.
	 */
	public void setDownloadProgress(int progress, int max) {
		TextView p = (TextView) singleAppLayout
				.findViewById(R.id.progressTextId);
		p.setText(getContext().getString(R.string.skidownload));
	}

	private void showDownloadInstallTileInterface() {
		showDownloadInstallTileInterface(false);
	}

	/**
	 * Shows the progress area, resets the bar to 0 and wires the cancel button. When updating, the
	 * basemap bar is hidden and its text is set to the requesting message.
	 */
	private void showDownloadInstallTileInterface(boolean isUpdating) {
		progressLL = (LinearLayout) singleAppLayout
				.findViewById(R.id.singleAppLL);
		progressLL.setVisibility(View.VISIBLE);
		if (singleAppPB != null) {
				singleAppPB.setProgressDrawable(singleAppProgressBarDrawable);
				singleAppPB.setVisibility(View.VISIBLE);
				singleAppPB.setProgress(0);
		}
		
		ImageButton cancelDownload = (ImageButton) singleAppLayout.findViewById(R.id.cancelDownload);
		cancelDownload.setOnClickListener(cancelDownloadListener);
		
		if(isUpdating) {
			mBasemapTextView = (TextView) singleAppLayout.findViewById(R.id.downloadBarBM2TextView);
			mBasemapTextView.setText(R.string.singelapprequesting);
			LinearLayout singleAppBDLinearLayout = (LinearLayout) singleAppLayout.findViewById(R.id.mainDownloadBarBM2LinearLayout);
			if(singleAppBDLinearLayout != null) {
				singleAppBDLinearLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Hides the progress area, returns to normal mode, aborts requests and notifies listeners
	 * through a local broadcast.
	 */
	private void hideDownloadInstallTileInterface() {
		singleAppLayout.findViewById(R.id.singleAppLL).setVisibility(View.GONE);
		setNormalMode();
		stopGetTilesThread();
		broadcastChanges();
	}
	
	/**
	 * The cancel button asks for confirmation before stopping. The cancel is logged before stop()
	 * runs.
	 */
	private final View.OnClickListener cancelDownloadListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			new AlertDialog.Builder(getContext())
				.setTitle(null)
				.setMessage(R.string.stop_download)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								logDownloadStoppedEvent(DOWNLOAD_CANCELED);
								stop();
								dialog.dismiss();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
				.show();
		}
		
		// Sets the shared interrupted flag, hides the progress area, restores normal mode, aborts
		// tile requests and creates the first-start marker so the start flow counts as done.
		private void stop() {
			SingleAppConstants.isInterrupted = true;
			singleAppLayout.findViewById(R.id.singleAppLL).setVisibility(View.GONE);
			setNormalMode();
			stopGetTilesThread();
			firstStartChecks();
		}
	};
	

	/**
	 * Requests tiles of both types for the area selected in the overlay and returns the request
	 * status. Any status other than request-OK hides the download UI at once. The timed analytics
	 * event started here is ended by ENDED, stopGetTilesThread or an interrupting dialog.
	 */
	public int startGetTilesThread() {

		showDownloadInstallTileInterface();
		
		// Users who bought any product of type "npl" are flagged as premium on the tile service
		// before the request.
		if(InAppProductsManager.getInstance().isAtLeastOneProductPurchasedForType("npl"))
			tilesService.setUserType(NavTileManager.userType.PREMIUM_USER);
		
		int err = tilesService.requestAreaTiles(NavTile.TilesType.BOTH,
				mNOverlayView.getLowerLeftCorner(), mNOverlayView
						.getUpperRightCorner(), false);
		if (err != NavNetworkCodes.DWNLMGR_STATUS_CODE.eREQUEST_OK) {
			hideDownloadInstallTileInterface();

		}
		
		FlurryAgent.logEvent(
				"Tiles - Time to complete manual download", true);
		return err;
	}
	
	/**
	 * Shows the update variant of the progress UI, fetches the application's tile manager and asks
	 * it to check for updates at a fixed point. The result arrives through onUpdatesInfoReceived,
	 * which leads to startDownload when updates exist.
	 */
	public void startUpdateTilesThread () {
		
		showDownloadInstallTileInterface(true);

		tilesService = BrinotorApplication.getAppConfig().getNavManager().getTileManager();
		
		if(InAppProductsManager.getInstance().isAtLeastOneProductPurchasedForType("npl")) {
			tilesService.setUserType(NavTileManager.userType.PREMIUM_USER);
		}
		tilesService.checkForUpdate(new NavGeoPoint(-847084f,2666559f), NavTileManager.CheckingFor.UGD);
		
		FlurryAgent.logEvent("Tiles - Time to complete manual download", true);
	}

	/**
	 * Fetches the tile manager from the application again before aborting, so the abort reaches
	 * the shared manager even if tilesService was unset.
	 */
	public void stopGetTilesThread() {
		FlurryAgent.endTimedEvent("Tiles - Time to complete manual download");
		tilesService = BrinotorApplication.getAppConfig().getNavManager().getTileManager();
		SingleAppConstants.isInterrupted = true;
		tilesService.abortAllRequests();
	}

	/**
	 * Last request code from autoDownloadTiles, -1 when none. ENDEDINSTALLATION skips the map
	 * refresh when it equals 16 and then resets it to -1.
	 */
	private int mNavTileRetValue = -1;

	/**
	 * Tile service callbacks are turned into messages for mGetTileThreadHandler, so all UI work
	 * happens on that handler's thread and not in the callback.
	 */
	private final NavTileManagerListener tileManagerListener = new NavTileManagerListener() {

		private final String TAG = NavTileManagerListener.class.getSimpleName();

		// Both counts are narrowed to int for the message arguments. During the first download the
		// message type switches to FIRST_NAV_PLUS_DOWNLOAD_FILE_SIZE; a zero count is only
		// reported in that first-download case.
		public void onUpdatesInfoReceived(long updatesNum, long numBytes) {
			if (updatesNum > 0) {
				Message message = mGetTileThreadHandler.obtainMessage(
						UPDATE_FILE_SIZE,
						(int) updatesNum,
						(int) numBytes);

				if (firstNPlusMapDownload) {
					message.what = FIRST_NAV_PLUS_DOWNLOAD_FILE_SIZE;
				} 
				mGetTileThreadHandler.sendMessage(message);
			} else if (firstNPlusMapDownload) {
				mGetTileThreadHandler.sendMessage(mGetTileThreadHandler
						.obtainMessage(FIRST_NAV_PLUS_DOWNLOAD_FILE_NO_UPDATES,
								(int) updatesNum, (int) numBytes));
			}
		}

		// Only status codes 3 and 5 (sent as DOWNLOAD_FAILED) and 7 (sent as ENDED) reach the
		// handler; other codes are ignored here.
		public void onStatusUpdate(int requestID, int statusCode) {
			switch (statusCode) {
			case 3:
			case 5:
				mGetTileThreadHandler.sendEmptyMessage(DOWNLOAD_FAILED);
				break;
			case 7:
				mGetTileThreadHandler.sendEmptyMessage(ENDED);
				break;
			}
		}

		// Progress is forwarded only while the service reports DOWNLOADING, so late callbacks
		// after an abort do not move the bar.
		public void onProgressUpdate(int requestID, long downloadedBytes,
				long totalBytes) {
			if (tilesService != null
					&& tilesService.getStatus() == NavTileManager.Status.DOWNLOADING) {
				mGetTileThreadHandler.sendMessage(mGetTileThreadHandler
						.obtainMessage(REPORT_PROGRESS, (int) downloadedBytes,
								(int) totalBytes));
			}
		}

		// A finished install forces the map to redraw and posts ENDEDINSTALLATION; finishing with
		// pending work unloads all loaded tiles instead.
		public void onInstallTilesUpdate(long installedTilesCount,int inStatus ) {
			NavTileManager.Download_Manager_Install_Status javaInStatus= NavTileManager.Download_Manager_Install_Status.fromInteger(inStatus);
			switch (javaInStatus){
			case DM_FINISHED:
				mNMapView.setmForceDrawing(true);
				mGetTileThreadHandler
							.sendEmptyMessage(ENDEDINSTALLATION);
				break;
				
			case DM_FINISHED_WITH_PENDING:
				tilesService.unloadAllTiles(NavTile.TilesType.BOTH);
				break;
			default:
				break;
			}
		}

		// Each error code sends its own message, so several codes can queue several dialogs; after
		// the first error dialog netErrorShown suppresses the rest.
		@Override
		public void onErrorUpdate(int requestID, int[] errorCodes) {
			for (int errorCode : errorCodes) {
				switch (errorCode) {
				case NavNetworkCodes.DWNLMGR_STATUS_CODE.ePARTIAL_DOWNLOAD:
				case NavNetworkCodes.DWNLMGR_STATUS_CODE.eCONNECTION_PROBLEM:
					mGetTileThreadHandler.sendEmptyMessage(DOWNLOAD_ERROR);
					break;
				case NavNetworkCodes.DWNLMGR_STATUS_CODE.eFILES_FORBIDDEN:
					mGetTileThreadHandler.sendEmptyMessage(APPLICATION_CANCELLED);
					break;
				}
			}
		}

	};

	/**
	 * The tile name is not used; any installed tile just triggers a full map refresh.
	 */
	private void installSingleTile(String tileName) {
		mNMapView.refreshMap();
	}

	/**
	 * Created in a field initializer, so it is bound to the looper of the thread that constructs
	 * the view. Messages come from the tile listener, the uninstall thread and the download
	 * broadcast receiver.
	 */
	protected final Handler mGetTileThreadHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case REPORT_PROGRESS:
				onReportProgress(msg.arg1, msg.arg2);
				break;
			case REPORT_TILE_INSTALL_PROGRESS:
				onReportTileInstallProgress(msg.arg1);
				break;
			case SETMAX:
				onSetMax(msg.arg1);
				break;
			case ENDED:
				FlurryAgent
						.endTimedEvent("Tiles - Time to complete manual download");
				// Only ends the timed analytics event and resets the text; the UI returns to
				// normal mode through ENDEDINSTALLATION or the receiver.
				setDownloadProgress(-2, 0);
				break;
			case INSTALLSINGLETILE:
				installSingleTile((String) msg.obj);
				break;
			case NET_ERROR:
				logDownloadStoppedEvent(msg.what);
				createSingleAppDialog(R.string.singleappnetworkerrortitle,
						R.string.singleappnetworkerrormessage, true);
				// Set after logging and showing the dialog, because both check this flag: the
				// first error is logged and shown, later ones are suppressed until a select-area
				// mode resets it.
				netErrorShown = true;
				break;
			case DOWNLOAD_ERROR:
				logDownloadStoppedEvent(msg.what);
				createSingleAppDialog(R.string.skimapdownloadedtitle,
						R.string.skimapdownloadedmessage, true);
				netErrorShown = true;
				break;
			case DISK_FULL:
				logDownloadStoppedEvent(msg.what);
				createSingleAppDialog(R.string.alert_no_disk_space_title,
						R.string.alert_no_disk_space_message, true);
				break;
			case STORE_FULL:
				createSingleAppDialog(R.string.singleappmapdownloadedtitle,
						R.string.alert_limited_disk_space_message, false);
				break;
			// The map is refreshed unless the last auto-download code was 16. Leaving any
			// non-normal mode also runs the normal-mode cleanup.
			case ENDEDINSTALLATION:
				if (mNavTileRetValue != 16) {
					mNMapView.refreshMap();
				}
				mNavTileRetValue = -1;
				if (currentMode != MODE.NORMAL_MODE) {
					onDownloadSucceeded();
				}
				break;
			// Users without any "npl" purchase are offered the purchase invitation up to two
			// times, counted in preferences. Example: counter 0 shows the invitation and stores 1,
			// the next failure stores 2, and the third failure shows the generic dialog. Without a
			// listener the counter still increases but nothing is shown.
			case DOWNLOAD_FAILED:
				logDownloadStoppedEvent(msg.what);
				int navPlusInvitationShownTimes = mPreferences.getInt(NAV_PLUS_INVITATION_SHOWN_TIMES, 0);
				boolean navPlusPurchased = InAppProductsManager.getInstance().isAtLeastOneProductPurchasedForType("npl");
				
				if (!navPlusPurchased && (navPlusInvitationShownTimes < 2)) {
					if(onSonarChartsRegionsHandlingListener != null) {
						onSonarChartsRegionsHandlingListener
								.showPurchaseInvitationDialog();
						onDownloadSucceeded();
					}
					navPlusInvitationShownTimes += 1;
					SharedPreferences.Editor editor = mPreferences.edit();
					editor.putInt(NAV_PLUS_INVITATION_SHOWN_TIMES, navPlusInvitationShownTimes);
					editor.commit();
				}
				else {
					createSingleAppDialog(R.string.singleappmapdownloadedtitle,
							R.string.singleappmapdownloadedmessage, true);	
				}
				break;
			case UPDATE_FILE_SIZE:
				int updatesNumber = msg.arg1;
				int bytes = msg.arg2;
				showTilesUpdateMessage(updatesNumber, bytes);
				break;
			case FIRST_NAV_PLUS_DOWNLOAD_FILE_SIZE:
				showTilesUpdateMessage(msg.arg1, msg.arg2, true);
				break;
			case FIRST_NAV_PLUS_DOWNLOAD_FILE_NO_UPDATES:
				showTilesNoUpdateMessage();
				break;
			// The dialog cannot be cancelled, so the user waits for UNINSTALL_DONE.
			case UNINSTALL_START:
				mProgressDialog = ProgressDialog.show(getContext(), null,
						"Please wait...");
				mProgressDialog.setCancelable(false);
				break;
			case UNINSTALL_DONE:
				if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				mNMapView.refreshMap();
				onDownloadSucceeded();
				break;
			// Marks the next refresh as an automatic download before redrawing the map.
			case AUTO_DOWNLOAD:
				SingleAppConstants.isAutoDownload = true;
				mNMapView.refreshMap();
				break;
			// Retries through the same checks as a normal auto download, so it is skipped while
			// offline or while the service is busy.
			case AUTO_DOWNLOAD_RETRY:
				autoDownloadTiles();
				break;
			// Unlisted codes, including APPLICATION_CANCELLED sent for forbidden files, fall here
			// and are reported as a network error.
			default:
				logDownloadStoppedEvent(msg.what);
				createSingleAppDialog(R.string.singleappnetworkerrortitle,
						R.string.singleappnetworkerrormessage, true);
				netErrorShown = true;
				break;
			}
			
		}
	};

	/**
	 * Skipped after an error dialog was shown, so one failed download logs one interruption.
	 * DOWNLOAD_ERROR and NET_ERROR share the network cause; every other code logs a generic cause.
	 */
	private void logDownloadStoppedEvent(int eventCode) {
		if (!netErrorShown) {
			String eventParam;
			switch (eventCode) {
			case DOWNLOAD_CANCELED:
				eventParam = "Download canceled";
				break;
			case DOWNLOAD_ERROR:
			case NET_ERROR:
				eventParam = "Generic network error";
				break;
			default:
				eventParam = "Generic error";
			}
			HashMap<String, String> event = new HashMap<String, String>(1);
			String key = "Cause";
			event.put(key, eventParam);
			FlurryAgent.logEvent(
					"Tiles - How many download interruptions", event);
		}
	}

	/**
	 * A title or message of -1 leaves that part out. With interrupt set, the timed download event
	 * ends and both OK and cancelling the dialog return the view to normal mode. Nothing is shown
	 * once netErrorShown is set.
	 */
	public void createSingleAppDialog(int title, int message,
			final boolean interrupt) {
		if (!netErrorShown) {
			if (interrupt)
				FlurryAgent
						.endTimedEvent("Tiles - Time to complete manual download");
			AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

			if (title != -1) {
				alert.setTitle(getContext().getString(title));
			}

			if (message != -1) {
				alert.setMessage(getContext().getString(message));
			}

			alert.setPositiveButton(getContext().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							if (interrupt)
								onDownloadSucceeded();
							dialog.cancel();
						}

					});

			alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (interrupt)
						onDownloadSucceeded();
				}
			});

			// Showing can fail when the activity window is gone; the failure is ignored so the
			// handler keeps running.
			try {
				alert.show();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Also used after cancels, errors and uninstalls: it restores normal mode, records the first
	 * start and notifies listeners through the local broadcast.
	 */
	protected void onDownloadSucceeded() {
		setNormalMode();
		firstStartChecks();
		broadcastChanges();
	}

	/**
	 * Creates an empty marker file when it is missing; failures to create it are ignored.
	 */
	private void firstStartChecks() {
		File startMarker = new File(
				ApplicationCommonPaths.firstStartMarkerPath);
		if (!startMarker.exists()) {
			try {
				startMarker.createNewFile();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The maximum is set before the progress so the new value is not clamped against the old
	 * maximum. Example: a receiver message sends progress 40 with max 100.
	 */
	protected void onReportProgress(int progress, int max) {
		if (singleAppPB != null) {
				singleAppPB.setMax(max);
			singleAppPB.setProgress(progress);
		}
		setDownloadProgress(progress, max);
	}

	protected void onReportTileInstallProgress(int progress) {
		if (singleAppPB != null) {
			singleAppPB.setProgress(progress);
		}
	}

	protected void onSetMax(int progress) {

	}

	/**
	 * The host activity used for view lookups, dialogs and invitations; most UI methods assume it
	 * has been set.
	 */
	public void setOwner(Activity activity) {
		owner = activity;
	}

	
	
	@Override
	public void finalize() {
		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void updateRoute() {
		if (mNOverlayView != null) {
			mNOverlayView.updateRoutes();
		}
	}

	/**
	 * Only on a size change: the transform center moves to the middle of the new bounds, the three
	 * layer children fill this view, and the street-map layer is laid out again to match the
	 * extents.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		if (changed) {
			centerTransformX = (r - l) / 2;
			centerTransformY = (b - t) / 2;
			if (mNMapView != null) {
				mNMapView.layout(l, t, r, b);
			}
			if (mNOverlayView != null) {
				mNOverlayView.layout(l, t, r, b);
			}
			if (winds != null) {
				winds.layout(l, t, r, b);
			}
			if (openStreetMapEnabled) {
				setOpenStreetMaps();
			}

		}
	}

	/**
	 * Must run after setMapView, because the wind view is also passed to mNMapView. HD tablets
	 * also register the route details controller for target waypoint changes.
	 */
	public void setObject(NOverlayView overlay, WindViewController windView,
			SightOverlay sight) {

		mNOverlayView = overlay;
		mNOverlayView.setRouteEditor(mEditRouteController);
		if(isHdOnTablet)
			mNOverlayView.addChangeWPListener(((NOverlayView.OnChangedTargetWPListener)routeDetailsController));
		
		winds = windView;
		mNMapView.setWinds(windView);
		mSightOverlay = sight;
		if (mSightOverlay != null)
			mSightOverlay.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mNOverlayView != null) {
						// Search radius of 40 screen pixels converted to map units. Example:
						// extents 48000 units wide on a maxSide of 1200 pixels gives 48000 / 1200
						// * 40 = 1600.
						int radius = (int) (((float) (extents.getEast() - extents
								.getWest())
								/ (float) extents.maxSide * 40));
						Point xyPoint = new Point();
						int x, y;
						switch (mSightOverlay.getSightMode()) {
						// Center mode queries the middle of the extents and leaves xyPoint at (0,
						// 0).
						case SIGHT_ON_CENTER:
							x = extents.getWest()
									+ (extents.getEast() - extents.getWest())
									/ 2;
							y = extents.getSouth()
									+ (extents.getNorth() - extents.getSouth())
									/ 2;
							break;
						// Finger mode uses the window position of the coordinates label, corrected
						// by the height of the display not covered by this view, and converts that
						// screen point to map coordinates.
						case SIGHT_ON_FINGER:

							int[] locations = new int[2];
							int offsetYNotVisibleInTablet = 0;

							DisplayMetrics dm = new DisplayMetrics();
							if (owner != null
									&& owner.getWindowManager() != null
									&& owner.getWindowManager()
											.getDefaultDisplay() != null) {
								owner.getWindowManager().getDefaultDisplay()
										.getMetrics(dm);
								if (dm != null) {
									offsetYNotVisibleInTablet = dm.heightPixels
											- getMeasuredHeight();
								}
							}
							mSightOverlay.findViewById(
									R.id.quickInfoCoordinates)
									.getLocationInWindow(locations);
							xyPoint = new Point(locations[0], locations[1]
									- offsetYNotVisibleInTablet);
							Point mmPoint = new Point();
							extents.xyToMM(xyPoint, mmPoint);
							x = (int) mmPoint.x;
							y = (int) mmPoint.y;
							break;
						default:
							// Any other sight mode is treated as an invalid state.
							throw new IllegalStateException();
						}
						mNOverlayView.doGCQuickInfoWithCoords(extents, xyPoint,
								x, y, radius);
					}
				}
			});

	}

	/**
	 * Detaches the street-map layer, makes the map opaque again, hides both attribution views and
	 * forgets the overlay position. osmFactor 1 restores the full zoom-out range in
	 * updateMultiTouchScale.
	 */
	public void removeOSMView() {
        osmFactor =1;

        if (openStreetMapEnabled) {
            mOsmgv.removeView(mOsmv);
			this.removeView(mOsmgv);
			mNMapView.setTransparent(false);

			openStreetMapEnabled = false;
			lastPosition = -1;
			((Activity) getContext())
					.findViewById(R.id.googleLogo)
					.setVisibility(View.INVISIBLE);
			View overlayTextLogo = ((Activity) getContext()).findViewById(R.id.overlayTextLogo);
			if(overlayTextLogo != null) {
				overlayTextLogo.setVisibility(View.INVISIBLE);
			}
		}
	}

	public void enableOSMView(int position) {
		// With the street-map layer on, osmFactor 2 halves the maximum meters per pixel allowed by
		// updateMultiTouchScale.
		osmFactor = 2;

        // Creates the layer when the constructor skipped it, for example under
        // GoogleMapsMainActivity.
        if (mOsmv==null)
        {
            mOsmgv= new OpenStreetMapsVG(getContext());
            mOsmv=mOsmgv.getView();
            mOsmvController=mOsmgv.getController();
            mOsmv.setMultiTouchControls(false);
        }
		if (!openStreetMapEnabled) {

			lastPosition = position;
			// When zoomed out beyond half the maximum, the map is zoomed in first so the
			// street-map layer stays within its range.
			if (extents.metersPerPixel > extents.getMaxMpu() / 2) {

				mNMapView.setVisibility(View.INVISIBLE);
				mNMapView.zoomUp();
				setOpenStreetMaps();
			}
			mNMapView.setTransparent(true);
            // Added at index 0 so it draws beneath the now transparent map view.
            mOsmgv.addView(mOsmv,0);
            addView(mOsmgv,0);
			mNMapView.setVisibility(View.VISIBLE);
		} else {
			if (position != lastPosition) {
				lastPosition = position;
			}
		}

		openStreetMapEnabled = true;
		mNMapView.setTransparent(true);
		setOpenStreetMaps();

		ImageView logo = (ImageView)  ((Activity) getContext())
				.findViewById(R.id.googleLogo);
		TextView overlayTextLogo = (TextView)  ((Activity) getContext())
				.findViewById(R.id.overlayTextLogo);
		if (logo != null && position == MapOptionsWorker.MapOverlay.BING.getOverlayCode()) {
			if (position == 5) {

				logo.setImageDrawable(getResources().getDrawable(
						R.drawable.binglogo));
				if(overlayTextLogo != null) {
					overlayTextLogo.setVisibility(View.INVISIBLE);	
				}

				logo.setVisibility(View.VISIBLE);
				String bingKey = ApplicationCommonCostants.getBingKey();
				((BingRestTileSource) OpenStreetMapRendererFactory.NAVIONICSBING)
						.setBingMapKey(bingKey);
				mOsmv.setRenderer(OpenStreetMapRendererFactory.NAVIONICSBING);
			}
		} else 
				if (overlayTextLogo != null && position == (MapOptionsWorker.MapOverlay.TERRAIN
				.getOverlayCode())) {
					if (position == 6) {
						
						overlayTextLogo.setMovementMethod(LinkMovementMethod.getInstance());
			        	overlayTextLogo.setText(Html.fromHtml(getContext().getString(R.string.osm_new_copyright)));
	
			        	if(logo != null) {
			        		logo.setVisibility(View.INVISIBLE);
			        	}
			        	overlayTextLogo.setVisibility(View.VISIBLE);
			        	mOsmv.setRenderer(OpenStreetMapRendererFactory.BRINOTOR);
			        	
					}
		} 
		
	}

	public boolean isOSMEnalbed() {
		return openStreetMapEnabled;
	}

	public boolean isOSMEnalbed(int position) {
		return openStreetMapEnabled && position == lastPosition;
	}

	/**
	 * Aligns the street-map view with the current extents. It lays the layer out as a maxSide
	 * square centered on this view, centers it on the extents, picks the closest tile zoom and
	 * scales the view by the remaining ratio.
	 */
	public void setOpenStreetMaps() {

		// The square is maxSide wide and may be larger than the view, so l and t can be negative.
		int l = (getWidth() - extents.maxSide) / 2;
		int t = (getHeight() - extents.maxSide) / 2;
		int r = (getWidth() - extents.maxSide) / 2 + extents.maxSide;
		int b = (getHeight() - extents.maxSide) / 2 + extents.maxSide;

		if (mOsmgv != null) {
			mOsmgv.layout(l, t, r, b);
            mOsmv.layout(0, 0, mOsmgv.getWidth(), mOsmgv.getHeight());
		}

		int centerX = extents.getWest()
				+ (extents.getEast() - extents.getWest()) / 2;
		int centerY = extents.getSouth()
				+ (extents.getNorth() - extents.getSouth()) / 2;
		Location lsW = NavManager.mMtoLatLong(new Point(extents.getWest(),
				extents.getSouth()));
		Location lnE = NavManager.mMtoLatLong(new Point(extents.getEast(),
				extents.getNorth()));
		Location location = NavManager.mMtoLatLong(new Point(centerX, centerY));

		if (mOsmvController != null) {
			mOsmvController
					.setCenter(new GeoPoint((int) Math.round(location
							.getLatitude() * 1E6), (int) Math.round(location
							.getLongitude() * 1E6)));
		}
		int spanLat;
		double latN = lnE.getLatitude();
		double latS = lsW.getLatitude();

		// A span crossing the equator is measured as the sum of both sides.
		if (latS < 0 && latN > 0) {
			spanLat = (int) ((Math.abs(latS) + latN) * 1E6);
		} else {
			spanLat = (int) ((latN - latS) * 1E6);
		}
		double lonE = lnE.getLongitude();
		double lonW = lsW.getLongitude();
		int spanLon;
		// A span crossing the 180th meridian gets 360 added. Example: west 170, east -170 gives
		// 360 - 170 - 170 = 20 degrees.
		if (lonE < 0 && lonW > 0) {
			spanLon = (int) ((360 + lonE - lonW) * 1E6);
		} else {
			spanLon = (int) ((lonE - lonW) * 1E6);
		}

		// Both start large so the loop runs at least once.
		scale = 200;
		prevScale = 200;

		// Zoom rises from 3 until the layer shows no more than the wanted span in both axes (ratio
		// at most 1), stopping after zoom 19 is tried.
		int i = 2;
		while ((scale > 1)) {
			prevScale = scale;
			i++;
			mOsmvController.setZoom(i);
			if (i > 18) {
				break;
			}
			int realSpanLat = mOsmv.getLatitudeSpanE6();
			// Ratio of the span shown by the layer to the span wanted; the larger of the two axes
			// is kept.
			scale = realSpanLat / (float) spanLat;
			int realSpanLon = mOsmv.getLongitudeSpanE6();
			float scale2 = realSpanLon / (float) spanLon;

			if (scale2 > scale)
				scale = scale2;
		}
		// Steps back to the last zoom that showed more than the wanted area and reuses its ratio.
		// Example: zoom 10 gives 1.6 and zoom 11 gives 0.8, so zoom 10 is used with a scale of
		// 1.6.
		i--;

		scale = prevScale;
		if (mOsmvController != null) {
			mOsmvController.setZoom(i);
			mOsmvController
					.setCenter(new GeoPoint((int) Math.round(location
							.getLatitude() * 1E6), (int) Math.round(location
							.getLongitude() * 1E6)));
		}
		// A zero-length animation that fills after applies the remaining scale at once around the
		// view center, so the tiles cover exactly the extents.
		ScaleAnimation sa = new ScaleAnimation(scale, scale, scale, scale,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		sa.setDuration(0);
		sa.setFillAfter(true);
		if (mOsmv != null) {
			mOsmv.startAnimation(sa);
		}

	}

	public WindViewController getWinds() {
		return winds;
	}

	public OpenStreetMapView getOSMView() {
		return mOsmv;
	}

	/**
	 * Zooms in by a factor of two over a 500 ms animation in 50 ms ticks. With location
	 * auto-center on, the pan moves toward the last GPS position; otherwise any running animation
	 * is cancelled before the new one starts.
	 */
	public void zoomUp() {
		NLocationManager loc = null;
		try {
			loc = NLocationManager.getInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		float offsetX=0, offsetY=0;
		Location lastLocation = null;
		if (loc != null) {
			lastLocation = loc.getLastGpsLocation();
		}
		int offX;
		int offY;
		if (lastLocation != null && loc.isEnabled() && loc.isAutoCenter()) {
			Point center = NavManager.latLongToMm(lastLocation);
			int centerX = (center.x);
			int centerY = (center.y);
			// Pixel distance between the current left or top edge and the edge the extents would
			// have if centered on the GPS point. The division by mapSize over maxSide converts map
			// pixels to view pixels.
			offX = (int) ((extents.getWest() - (centerX - extents.mapSize
					* extents.metersPerPixel / 2.0)) / extents.metersPerPixel);
			offY = -(int) ((extents.getNorth() - (centerY + extents.mapSize
					* extents.metersPerPixel / 2.0)) / extents.metersPerPixel);
			offsetX = (float) offX
					/ ((float) extents.mapSize / (float) extents.maxSide);
			offsetY = (float) offY
					/ ((float) extents.mapSize / (float) extents.maxSide);
			// The running animation is stopped without its end step here, while the other branch
			// cancels it outright.
			if (cdt != null) {
				((MapCountDownTimer) cdt).cancelEnding();
			}

		} else {
			if (cdt != null) {
				cdt.cancel();
			}
		}

		// The target scale is doubled, and the offsets are doubled with it so the GPS point ends
		// at the center at the new scale.
		ZoomRunnable zu = new ZoomRunnable((float) multiTouchScale,
				(float) multiTouchScale * 2, (float) multiTouchScale * 2
						* offsetX, (float) multiTouchScale * 2 * offsetY);

		cdt = new MapCountDownTimer(500, 50, zu);
		((MapCountDownTimer) cdt).startMapCountDownTimer();
		this.autoDownloadTiles();
	}

	/**
	 * Commits the pending gesture. The order matters: the partial scroll and scale must reach
	 * NMapView and be folded into pushed before they are reset, and the center reset must follow
	 * the matrix update that uses the old center.
	 */
	public void endAnimation() {

		/*NEW SINGLEAPP INVITATION*/
		if (mInvitationTimerTask != null) {
			mInvitationTimerTask.cancel();
			mInvitationTimerTask = null;
		}
		
		// The committed map takes over, so the street-map layer drops its temporary matrix.
		if(mOsmgv!=null){
            mOsmgv.setMatrix(null);
        }
				
		 mPinch.setMultiTouch(false);
		 // Each settled pan schedules a UGC refresh; rapid pans only trigger the last one.
		 doUgcUpdate();
		
		mNMapView.setMultiTouchValuesWithOsm(scrollPartialX, scrollPartialY,
				(float) multiTouchScale, centerTransformX, centerTransformY,osmFactor,mNOverlayView.getBearingOffsetForCourseUpMode());
		pushed.postConcat(getTranslationMatrix(-centerTransformX,
				-centerTransformY,(float) (centerTransformX + scrollPartialX),
				(float) (centerTransformY +scrollPartialY)));
		// The accumulated scale carries the committed scale into the next pinch limit check in
		// updateMultiTouchScale.
		prevScaleToAdd *= multiTouchScale;
		multiTouchScale = 1;
		scrollPartialY = 0;
		scrollPartialX = 0;

		// Runs after the scroll reset, with extents updated for the committed position.
		autoDownloadTiles();

		centerTransformX = getWidth() / 2;
		centerTransformY = getHeight() / 2;

		mNOverlayView.resetScroll();
		if (winds != null) {
			winds.resetScroll();
		}
		mNMapView.setTouched(false);
		if (openStreetMapEnabled) {
			setOpenStreetMaps();
		}
		mNOverlayView.animationGoing = false;
		/*NEW SINGLEAPP INVITATION*/
		if (owner != null) {
			// Visibility of the camera button is used as the sign that the main screen is showing
			// before invitations are handled.
			int visible = owner.findViewById(R.id.camera)
					.getVisibility();
			if (visible == View.VISIBLE) {
				invitationHandling();
			}
		} 
		// Each entering or leaving the S57 area fires once, because mIsInsideS57 is flipped before
		// the callback.
		if(mIsInsideS57 && !isInsideS57()) {
			mIsInsideS57 = false;
			onExitingS57Area();
		}

		if(!mIsInsideS57 && isInsideS57()) {
			mIsInsideS57 = true;
			onEnteringS57Area();
		}
	}
	
	/**
	 * Doubles the scale and pans so the tapped point ends at the view center.
	 */
	protected void zoomAtPoint(int x, int y) {

		float currentMPU = (float) extents.metersPerPixel;
		float target = (float) multiTouchScale * 2;
		// The zoom is refused when the resulting meters per pixel would drop below 0.74. Example:
		// 1.2 meters per pixel at scale 1 gives 1.2 / 2 = 0.6, so nothing happens.
		float zoomLimit = (currentMPU / target);
		if (zoomLimit < 0.74)
			return;
		int viewCenterX = getWidth() / 2;
		int viewCenterY = getHeight() / 2;

		// Offsets of the tapped point from the view center; the pan below is their negative scaled
		// by the target scale.
		float offX = x - viewCenterX;
		float offY = y - viewCenterY;
		try {
			NLocationManager loc = NLocationManager.getInstance();
			// While following GPS, a tap more than 50 pixels from the GPS position on screen
			// switches the location button to unlinked, unless a route is in the console.
			if (loc.isEnabled() && loc.isAutoCenter()) {
				Point gps = loc.getLastGpsPoint();
				extents.MMToXy(gps, tmpPoint);
				int diffX = (int) ((offX) - tmpPoint.x);
				int diffY = (int) (offY - tmpPoint.y);

				if ((Math.abs(diffX) > 50 || Math.abs(diffY) > 50)
						&& !routeInConsole && locationButtonManager != null)
					locationButtonManager.setUnlinkedMode();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (cdt != null) {
			cdt.cancel();
		}
			ZoomRunnable zu = new ZoomRunnable((float) multiTouchScale,
					(float) multiTouchScale * 2, (float) -(offX
							* multiTouchScale * 2), (float) -(offY
							* multiTouchScale * 2));
			
			cdt = new MapCountDownTimer(500, 50, zu);
			((MapCountDownTimer) cdt).startMapCountDownTimer();

			autoDownloadTiles();
		}

	/**
	 * Halves the scale around the view center over 500 ms; the zoom-out limit is enforced per step
	 * by updateMultiTouchScale.
	 */
	public void zoomDown() {
		if (cdt != null) {
			cdt.cancel();
		}
		ZoomRunnable zu = new ZoomRunnable((float) multiTouchScale,
				(float) multiTouchScale / 2, 0, 0);
		cdt = new MapCountDownTimer(500, 50, zu);
		((MapCountDownTimer) cdt).startMapCountDownTimer();

		autoDownloadTiles();
	}

	/**
	 * Zoom buttons also log an analytics event, with playback and live map logged under different
	 * names.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.zoomup:
			zoomUp();

			if (isPlayback) {

				FlurryAgent.logEvent( "63. Playback - Plus button pressed");
			} else {

				FlurryAgent.logEvent( "Home Screen - plus button pressed");
			}

			break;

		case R.id.zoomdown:

			zoomDown();
			if (isPlayback) {

				FlurryAgent.logEvent( "64. Playback - Minus button pressed");
			} else {

				FlurryAgent.logEvent( "Home Screen - minus button pressed");
			}

			break;

		}
	}

	/**
	 * Resets the sight overlay and unlinks the location button, since the map no longer follows
	 * the GPS after a manual zoom.
	 */
	@Override
	public boolean onDoubleTap(MotionEvent event) {
		mSightOverlay.reset();
		zoomAtPoint((int) event.getX(), (int) event.getY());

		locationButtonManager.setUnlinkedMode();
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent event) {

		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {

		return true;
	}

	/**
	 * Saves the map bounds and marks it touched at the start of any gesture; returning false
	 * leaves further handling to onTouchEvent.
	 */
	@Override
	public boolean onDown(MotionEvent event) {

		mNMapView.saveBounds();

		mNMapView.setTouched(true);

		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		return false;
	}

	@Override
	public void onLongPress(MotionEvent event) {

	}

	/**
	 * Ignored while the overlay is dragging one of its items. The detector passes the distance
	 * moved since the last call as last minus current, so the sign is flipped to get the finger
	 * movement used as increment.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		if (mNOverlayView.movingView == null) {

			locationButtonManager.setUnlinkedMode();
			if (cdt != null) {
				cdt.cancel();
			}

			if (isPlayback) {

				FlurryAgent.logEvent( "65. Playback - Pan on the map");
			} else {


				FlurryAgent.logEvent( FLURRY_PAN_MAP);
			}
			scrollX = (int)( - distanceX);
			scrollY = (int)( - distanceY);
			setPartialIncrementForTransformation(scrollX, scrollY,
					(float) multiTouchScale);
		}
		return true;
	}

	@Override
	public void onShowPress(MotionEvent event) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		return false;

	}

	/**
	 * The argument is ignored; static transformations are turned on in every case.
	 */
	public void toogleStaticTransformation(boolean toogle) {
		setStaticTransformationsEnabled(true);
		
	}

	/**
	 * Checks the effective scale tmp times prevScaleToAdd. Zooming in is refused when the
	 * resulting meters per pixel would fall below minMPP, zooming out when twice the result would
	 * exceed the maximum divided by osmFactor. A refusal also resets prevScaleToAdd to 1. Example:
	 * 1.0 meters per pixel with an effective scale of 2 gives 0.5, below 0.74, so the change is
	 * rejected.
	 */
	protected boolean updateMultiTouchScale(float tmp) {
		boolean updated =true;
		if (tmp*prevScaleToAdd!=1){
		if (tmp*prevScaleToAdd > 1) {
			if (((extents.metersPerPixel) / (tmp*prevScaleToAdd)) < minMPP) {
				prevScaleToAdd = 1;
				updated =false;
			}
		} else if (tmp*prevScaleToAdd < 1) {
			if(((extents.metersPerPixel) / (tmp*prevScaleToAdd))*2> (extents.getMaxMpu()/osmFactor)){
				prevScaleToAdd = 1;
				updated =false;
			}
			
		}
		}
		return updated;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Any touch cancels a pending invitation so invitations do not appear mid-gesture.
		if (mInvitationTimerTask != null) {
			mInvitationTimerTask.cancel();
			mInvitationTimerTask = null;
		}
		// A new touch drops a queued ski weather request and its pending post.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (skiHandler != null) {
				skiHandler.removeCallbacks(skiRunnable);
			}
			if (getWeatherInfoThread != null) {
				getWeatherInfoThread.clearRequest();
			}
		}

		mPinch.setCurrentMotionEvent(event);

		int pointNumber = mPinch.getPointerCount();

		boolean isSightOverlayEnabled = mNOverlayView.isSightOverlayEnabled();
		SkiRouteManager manager = SkiRouteManager.getInstance();
		boolean skiRouteNotActive = false;
		// Ski route states 0 and 5 count as inactive; only then is the sight overlay fed
		// single-finger touches or reset on multi-touch.
		if (manager != null) {
			int currentState = manager.getCurrentState();
			if (currentState == 0
					|| currentState == 5) {
				skiRouteNotActive = true;
			}
		}
		if (mSightOverlay != null && !mNOverlayView.isBallonVisible()
				&& mNOverlayView.isMainScreen() && isSightOverlayEnabled
				&& skiRouteNotActive) {

			if (pointNumber == 1) {
				mSightOverlay.onTouch(event);
			} else {
				mSightOverlay.reset();
			}
		}

		// In wind bar mode 1 the event is returned unhandled, so the map does not pan or zoom.
		if (mBarController != null) {
			int mode = mBarController.getMode();
			if (mode == 1) {
				return false;
			}
		}

		PointF point1 = null;
		PointF point2 = null;

		// Two or more pointers give point1 and point2; otherwise point2 stays null and the event
		// is handled as a single-finger gesture.
		PointF[] mP = mPinch.setPinchPoint();

		if (mP != null) {
			if (mP.length > 1) {
				point1 = mP[0];
				point2 = mP[1];
			}
		}
		mNMapView.setTouched(true);

		// The overlay gets every event first; when it does not consume an ACTION_UP, the map
		// leaves the touched state.
		if (!mNOverlayView.dispatchTouchEvent(event)) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				mNMapView.setTouched(false);

			}
		}

		// A single-finger ACTION_UP ends the gesture when a pinch was running or the detector did
		// not consume the event. It clears the pinch baseline and commits through endAnimation.
		if (point2 == null
				&& (mPinch.getMultiTouch() || !detector.onTouchEvent(event))
				&& event.getAction() == MotionEvent.ACTION_UP) {

			prevDist = 0;
			if (mOsmv != null) {
				mOsmv.isPinching(false);
			}

			this.endAnimation();
		} else {
			if (point2 != null) {
				mNMapView.setTouched(true);
				mPinch.setMultiTouch(true);

				double Ax = point1.x - point2.x;
				double Ay = point1.y - point2.y;
				double d = Math.sqrt(Ax * Ax + Ay * Ay);

				float incX = 0;
				float incY = 0;
				// The first two-finger event only records the baseline distance, the current scale
				// and the midpoint as transform center; scaling starts with the next move.
				if (prevDist == 0) {
					prevDist = d;
					prevScaleToAdd = multiTouchScale;
					centerTransformX = (point2.x + point1.x) / 2;
					centerTransformY = (point2.y + point1.y) / 2;
				}  else {
					if (cdt != null)
						cdt.cancel();

					// middleTouch.x of 0 means no previous midpoint, so the first move pans
					// nothing; later moves pan by the midpoint drift.
					if (middleTouch.x != 0) {
						incX = (point2.x + point1.x) / 2 - middleTouch.x;
						incY = (point2.y + point1.y) / 2 - middleTouch.y;
					}
					// Scale is the distance ratio times the carried scale. Example: fingers moving
					// from 200 to 300 pixels apart with a carried scale of 1 give 1.5.
					float tmpMultiTouchScale = (float) (d / prevDist) * (float)prevScaleToAdd;
					// After the first move the carried scale is set to 1, so later moves use the
					// pure distance ratio against the baseline.
					prevScaleToAdd=1.0;
					setPartialIncrementForTransformation(incX, incY,
							tmpMultiTouchScale);
					if (mOsmv != null) {
						mOsmv.isPinching(true);

					}
					invalidate();
					locationButtonManager.setUnlinkedMode();
				}
				middleTouch.x = (point2.x + point1.x) / 2;
				middleTouch.y = (point2.y + point1.y) / 2;
			}

			}
		

		return true;
		
	}

	/**
	 * Applies a pending pan increment and an absolute scale to every layer. Scale changes are
	 * accepted only when updateMultiTouchScale allows them, and NMapView adjusts the requested
	 * scroll before it is stored.
	 */
	@SuppressLint("NewApi")
	protected void setPartialIncrementForTransformation(float incX, float incY,
			float scaleInc) {
		// Tells the overlay a transform is in progress; endAnimation clears the flag.
		mNOverlayView.animationGoing = true;

		if (updateMultiTouchScale(scaleInc))
			multiTouchScale = scaleInc;

		float[] realScroll = mNMapView.getRealScroll(scrollPartialX+incX, scrollPartialY+incY,
				(float) multiTouchScale);

		// Running totals of the scroll actually applied since the last reset; unregisterCompass
		// uses them to see whether a transform is pending.
		scrollTranslX += realScroll[0] - scrollPartialX;
		scrollTranslY += realScroll[1] - scrollPartialY;
		scrollPartialX = realScroll[0];
		scrollPartialY = realScroll[1];
		if (display == null) {
			display = ((Activity) getContext()).getWindowManager()
					.getDefaultDisplay();
		}
		int height = display.getHeight();
		// Height of the display not covered by this view; the street-map matrix and rotation
		// center are shifted by it to line up with this view.
		int diff = height - getHeight();
		Matrix r = new Matrix();
		r.setRotate(globalAzimuth, mNMapView.getWidth() / 2,
				mNMapView.getHeight() / 2 + diff);
		// The street-map layer gets the pending pan and zoom with the compass rotation applied
		// first.
		if (mOsmgv != null) {
			mOsmgv.setMatrix(getTranslationMatrix(-centerTransformX,
					-(centerTransformY + diff),
					(float) (centerTransformX + scrollPartialX), (float) (centerTransformY
							+ scrollPartialY + diff)));
			mOsmgv.getMatrix().preConcat(r);
		}
		
		Matrix m = new Matrix();
		
		// The overlay receives the committed matrix plus the pending transform, matching what
		// getChildStaticTransformation draws for the map.
		m.set(pushed);
		 m.postConcat(getTranslationMatrix(-centerTransformX,
				-centerTransformY,
				(float) (centerTransformX + scrollPartialX), (float) (centerTransformY
						+ scrollPartialY)));
		// In course-up mode the scroll is rotated by the negative bearing offset so the overlay
		// moves with the rotated map. Example: offset 90 degrees turns a scroll of (10, 0) into
		// (0, -10).
		if(mNOverlayView.getBearingOffsetForCourseUpMode()!=0)
		{
			Log.d("NMAINVIEW", "mBearingAngle:"+mNOverlayView.getBearingOffsetForCourseUpMode());
			double bearingAngleRads=Math.toRadians(-mNOverlayView.getBearingOffsetForCourseUpMode());
	    	double translatedScrollX=scrollPartialX*(Math.cos(bearingAngleRads))-
			scrollPartialY*(Math.sin(bearingAngleRads));
				double translatedScrollY=scrollPartialX*(Math.sin(bearingAngleRads))+
						scrollPartialY*(Math.cos(bearingAngleRads));
		        mNOverlayView.multiTouchEvent(translatedScrollX, translatedScrollY,
		                multiTouchScale, centerTransformX, centerTransformY, m);
		}
		else
		{
			mNOverlayView.multiTouchEvent(scrollPartialX, scrollPartialY,
					multiTouchScale, centerTransformX, centerTransformY, m);
		}

		mNMapView.invalidate();

	}

	// Defaulting multitouch offsets to startup value at re-touch
	public void resetMultiTouchOffset() {
		// Besides the offsets, the committed matrix is rebuilt so it contains only the current
		// azimuth rotation about the view center.
		scrollX = 0;
		scrollY = 0;

		prevDist = 0;
		scrollTranslX = 0;
		scrollTranslY = 0;

		middleTouch.x = 0;
		middleTouch.y = 0;
		multiTouchScale = 1.0f;
		partialMultiScale = 1.0f;
		prevScaleToAdd = 1.0;
		tmpMultiTouchScale = 1;
		centerTransformX = getWidth() / 2;
		centerTransformY = getHeight() / 2;
		pushed = new Matrix();
        pushed.setRotate(globalAzimuth, getWidth() / 2, getHeight() / 2);
	}

	protected void doUgcUpdate() {
		// Debounce: any pending refresh is dropped and a new one is posted 2 seconds later, so a
		// series of pans refreshes UGC once.
		mHandler.removeCallbacks(doUgcUpdate);
		mHandler.postDelayed(doUgcUpdate,
				2000);
	}

	public void setIsPlayback(boolean pb) {
		isPlayback = pb;

	}

	public void setCenter(Point point, boolean zoomed) {
		setCenter(point, zoomed, false);
	}
	
	/**
	 * Returns true when the point is at least 50 dp from the center of the extents in either axis,
	 * measured in map pixels. Example: at density 2, a point 120 pixels away horizontally returns
	 * true.
	 */
	public boolean checkifShouldZoom(Point point){
		int centerX = point.x;
		int centerY = point.y;
		int offX = (int) ((extents.getWest() - (centerX - extents.mapSize
				* extents.metersPerPixel / 2.0)) / extents.metersPerPixel);
		int offY = -(int) ((extents.getNorth() - (centerY + extents.mapSize
				* extents.metersPerPixel / 2.0)) / extents.metersPerPixel);
		if ((Math.abs(offX) < 50f*getResources().getDisplayMetrics().density)
				&& (Math.abs(offY) < 50f*getResources().getDisplayMetrics().density)){
			return false;
		}
		else{
			return true;
		}
	}
	
	/**
	 * Jumps without animation to the point at the given meters per pixel and unlinks the location
	 * button.
	 */
	public void setCenter(Point point, float metersPerPixel ){
		if (locationButtonManager != null) {
			locationButtonManager.setUnlinkedMode();
		}
		mNMapView.setTouched(false);

		MapInfos tmpex = mNMapView.getTmpExtents();

			mNMapView.setCenterZoomed(point, metersPerPixel);
			mNOverlayView.resetCenter(false, null, tmpex);
		if (openStreetMapEnabled) {
			setOpenStreetMaps();
		}
	}

	/**
	 * Does nothing in navigation-linked mode. When zoomed is false it animates a pan to the point;
	 * when true it jumps there at once. Either way it then tries an auto tile download.
	 */
	public void setCenter(Point point, boolean zoomed, boolean force, boolean faster) {
		if (locationButtonManager.getMode() ==LocationButtonManager.LocationMode.NAVIGATION_LINKED_MODE) {
			return;
		}

		NLocationManager loc = null;
		try {
			loc = NLocationManager.getInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		int offX;
		int offY;
		AnimationSet as = null;
		if (!zoomed) {
			//CASO IN CHE RIMANGO PASSIVO

			if (cdt != null) {
				MapCountDownTimer mapCountDownTimer = (MapCountDownTimer) cdt;
				// With auto-center on, a running pan is not interrupted; the new position is
				// applied on a later call.
				if (loc != null && loc.isAutoCenter() && !mapCountDownTimer.ended) {
					return;
				}
				mapCountDownTimer.cancelEnding();
			}

			int offsetX = 0;
			int offsetY = 0;
			Location lastLocation = loc != null ? loc.getLastGpsLocation() : null;
			// When moving with a bearing and no compass rotation, the target is shifted by 100
			// pixels in map units along the orientation, so more of the map ahead is shown.
			if (lastLocation != null && lastLocation.getSpeed() > 0
					&& lastLocation.getBearing() > 0 && !isCompass()) {
				double angle = loc.getOrientation();
				// Double.MIN_VALUE is the value treated as no orientation.
				if (angle != Double.MIN_VALUE) {
					double cos = Math.cos(Math.toRadians(angle));
					double sin = Math.sin(Math.toRadians(angle));
					offsetX = (int) (100.0 * cos * extents.metersPerPixel);
					offsetY = (int) (100.0 * sin * extents.metersPerPixel);
				}

			}

			int centerX = (point.x - offsetX);
			int centerY = (point.y + offsetY);
			offX = (int) ((extents.getWest() - (centerX - extents.mapSize
					* extents.metersPerPixel / 2.0)) / extents.metersPerPixel);
			offY = -(int) ((extents.getNorth() - (centerY + extents.mapSize
					* extents.metersPerPixel / 2.0)) / extents.metersPerPixel);
			// Offsets under 5 pixels on both axes are skipped, avoiding needless animations for
			// small GPS jitter.
			if ((Math.abs(offX) < 5) && (Math.abs(offY) < 5))
				return;

			// Pan-only animation: base and target scale are equal, and the offsets are converted
			// from map pixels to view pixels.
			ZoomRunnable zu = new ZoomRunnable((float) multiTouchScale,
					(float) multiTouchScale, ((float) offX)
							/ ((float) extents.mapSize / (float) extents.maxSide),
					((float) offY)
							/ ((float) extents.mapSize / (float) extents.maxSide));
			// faster uses a 200 ms animation instead of 500 ms, with the same 50 ms tick.
			if(faster)
			{
				cdt = new MapCountDownTimer(200, 50, zu);	
			}
			else
			{
				cdt = new MapCountDownTimer(500, 50, zu);
			}
					
			((MapCountDownTimer) cdt).startMapCountDownTimer();
		} else {
			//CASO IN CUI MI MUOVO PER PORTARE UN PUNTO AL CENTRO
			if (locationButtonManager != null) {
				locationButtonManager.setUnlinkedMode();
			}
			// The temporary extents are captured before recentering and handed to the overlay so
			// it can reposition its items.
			MapInfos tmpex = mNMapView.getTmpExtents();

			mNMapView.setCenterZoomed(point);
			mNOverlayView.resetCenter(!zoomed, as, tmpex);

			if (openStreetMapEnabled) {
				setOpenStreetMaps();
			}
		}

		autoDownloadTiles();

	}

	public void setCenter(Point point, boolean zoomed, boolean force) {
		setCenter(point, zoomed, force, false);
	}

	/**
	 * Jumps to the point without changing zoom and without animation.
	 */
	public void setCenterNA(Point point) {
		if (locationButtonManager != null) {
			locationButtonManager.setUnlinkedMode();
		}
		AnimationSet as = null;
		MapInfos tmpex = null;
		mNMapView.setCenterNotZoomed(point);
		mNOverlayView.resetCenter(false, as, tmpex);
		if (openStreetMapEnabled) {
			setOpenStreetMaps();
		}
	}

	/**
	 * Changes meters per pixel at the current center and resets the overlay.
	 */
	public void setCenter(double mpu) {

		mNMapView.setCenterZoomed(mpu);
		mNOverlayView.resetCenter(false, null, null);

		if (openStreetMapEnabled) {
			setOpenStreetMaps();
		}
	}

	public NOverlayView getOverlayView() {
		return mNOverlayView;
	}

	public void setDistance(View d) {
		dist = d;
	}

	public void toggleRoute() {
		routeEditing = !routeEditing;
	}

	/**
	 * Shared map extents read by nearly every method here; must be set before touch, layout or
	 * animation.
	 */
	public void setExtents(MapInfos c) {
		extents = c;
	}

	public void setTrack(TrackItem activeT) {
		track = activeT;
	}

	public void setUndoButton(Button undo) {
		undoB = undo;
	}

	public void setRouteLayout(ViewGroup layout) {
		routeLay = layout;
	}

	public void setRouteDistance(TextView l) {
		routeD = l;
	}

	public void setBearing(View b) {
		bearing = b;
	}

	public void setScaleLine(View newL) {
		scaleLine = newL;
	}

	public void setScaleText(View scaleT) {
		scaleText = scaleT;
	}

	public void setSpeedText(TextView sp) {
		speedText = sp;
	}

	public void setLocationButtonManager (LocationButtonManager locationButtonManager) {
	
		this.locationButtonManager = locationButtonManager;

	}

	public void refreshMap() {
		mNMapView.refreshMap();
		mNOverlayView.setViewsInPosition();
	}

	public void setKey(String[] key) {
		this.key = key;
	}

	public String[] getKey() {
		return key;
	}

	/**
	 * Must be called before setObject, which passes the wind view to this map view.
	 */
	public void setMapView(NMapView v) {
		mNMapView = v;
	}

	public MapInfos getMapInfos() {
		return extents;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		if (openStreetMapEnabled) {
			setOpenStreetMaps();
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	/**
	 * Attaches the tile listener; call unsetTileManager before replacing the manager, otherwise
	 * the old one keeps its listener.
	 */
	public void setTileManager(NavTileManager manager) {
		tilesService = manager;
		if (tilesService != null) {
			tilesService.addListener(tileManagerListener);
		}
	}

	public void unsetTileManager() {
		if (tilesService != null) {
			tilesService.removeListener(tileManagerListener);
		}
		tilesService = null;
	}

	/**
	 * The location button is ignored; only the scale line view is stored, and the download
	 * receiver checks its visibility.
	 */
	public void setSight(CompoundButton locationButton, View scaleLine) {
		scaleSightsLine = scaleLine;
	}

	@Override
	public void getValues(float[] orientation) {
	}

	protected TextView speedText;

	protected ViewGroup routeLay;

	protected View bearing;

	protected View scaleLine;

	protected View scaleText;

	View scaleSightsLine;

	public String scaleS;

	protected LinearLayout progressLL;

	protected TrackItem track;

	protected MapInfos extents;

	protected View dist;

	protected Activity owner;

	protected WindViewController winds;

	/**
	 * Current map animation; it is always a MapCountDownTimer, since several methods cast it to
	 * read ended or to call cancelEnding.
	 */
	protected CountDownTimer cdt;

	/**
	 * Last compass heading in degrees after display rotation correction; 0 when the compass is
	 * off.
	 */
	protected float globalAzimuth;
	float tmpazScale;
	/**
	 * Center in view pixels that pinch scaling happens around; set to the finger midpoint at pinch
	 * start and reset to the view center after each commit.
	 */
	float centerTransformX;
	float centerTransformY;
	float autozoompu;
	protected float modDistX;
	protected float modDistY;

	float tmpX;
	float tmpY;
	float lastmpu;
	float mpu;
	float tx;
	/**
	 * Finger midpoint from the previous pinch move; 0 on x means none yet.
	 */
	PointF middleTouch = new PointF();
	boolean force;
	int verticalOffset;
	int horizontalOffset;
	private MODE currentMode = MODE.NORMAL_MODE;
	/**
	 * Scale of the uncommitted gesture relative to the committed map; 1 means no pending zoom.
	 */
	protected double multiTouchScale;
	public boolean routeInConsole;
	
	protected boolean routeEditing;

	protected NavTileManager tilesService;

	protected LocationButtonManager locationButtonManager;

	protected NMapView mNMapView;
	protected NOverlayView mNOverlayView;
	protected Display display;
	protected boolean serviceBinded = false;
	protected boolean firstAngle = true;
	protected int doubleChecked = 0;
	protected int lastPosition = -1;
	public boolean firstNPlusMapDownload = false;

	protected double partialMultiScale;
	protected double tmpMultiTouchScale;
	float prevScale;

	private int osmFactor = 1;

	private UgcNetManager instance = null;

	float scale;
	/**
	 * Message codes for mGetTileThreadHandler, sent by the tile listener, the uninstall thread,
	 * the download receiver and the cancel dialog.
	 */
	private static final int ENDED = 1;
	private static final int INSTALLSINGLETILE = 2;
	private static final int REPORT_PROGRESS = 3;
	private static final int DOWNLOAD_CANCELED = 4;
	private static final int APPLICATION_CANCELLED = 5;
	private static final int SETMAX = 6;
	private static final int DISK_FULL = 7;
	private static final int DOWNLOAD_FAILED = 8;
	private static final int DOWNLOAD_ERROR = 9;
	private static final int NET_ERROR = 10;
	private static final int STORE_FULL = 13;
	private static final int ENDEDINSTALLATION = 15;
	private static final int UNINSTALL_START = 16;
	private static final int UNINSTALL_DONE = 17;
	private static final int AUTO_DOWNLOAD = 18;
	private static final int REPORT_TILE_INSTALL_PROGRESS = 20;
	private static final int AUTO_DOWNLOAD_RETRY = 21;
	private static final int UPDATE_FILE_SIZE = 22;
	private static final int FIRST_NAV_PLUS_DOWNLOAD_FILE_SIZE = 23;
	private static final int FIRST_NAV_PLUS_DOWNLOAD_FILE_NO_UPDATES = 24;

	public static final int SCALE_LINE_WIDTH = 64;

	boolean isPlayback;

	IntentFilter resortsIntentFilter = null;
	protected Compass compass;
	protected PinchZoom mPinch;
	/**
	 * Finger distance at the start of the current pinch; 0 means no pinch is running.
	 */
	double prevDist = 0;
	protected NavGeoPoint firstPoint, secondPoint;
	protected Point firstScreen, secondScreen;

	protected GestureDetector detector;

	private TouchWrapper mTouchWrapper;
	private SensorManager mSensorManager;

	private Handler mHandler;

	double scrollTranslX = 0;

	double scrollTranslY = 0;

	/**
	 * Pan of the current uncommitted gesture in view pixels; endAnimation passes it to the map and
	 * sets it back to 0.
	 */
	double scrollPartialX = 0;

	double scrollPartialY = 0;

	protected Point tmpPoint;

	int scrollX = 0;

	int scrollY = 0;

	private OnModeChange onModeChangedListener;

	private OnSonarChartsTilesAndRegionsHandling onSonarChartsRegionsHandlingListener;

	/**
	 * Set after the first error dialog of a download session and cleared when an area selection
	 * mode starts; while set, further error dialogs and interruption logs are suppressed.
	 */
	private boolean netErrorShown;

	protected Button undoB;

	protected TextView routeD;

	private SightOverlay mSightOverlay;
	
	protected CourseUp courseUp;
	
	/**
	 * Converts the stored map point to latitude and longitude and queues a weather request on the
	 * worker thread; results come back through weatherlistener.
	 */
	private class SKIRunnable implements Runnable {

		public void setCoord(int x, int y) {
			skiPinX = x;
			skiPinY = y;
		}

		public void run() {
			WeatherRequests req = new WeatherRequests();
			Point point = new Point(skiPinX, skiPinY);
			Location loc = NavManager.mMtoLatLong(point);
			req.setCoord(loc.getLatitude(), loc.getLongitude(), weatherlistener);
			if (getWeatherInfoThread != null) {
				getWeatherInfoThread.addRequest(req);
			}
		}
	}

	private boolean isHdOnTablet;

	public RouteDetailsController routeDetailsController;

	public EditRouteController mEditRouteController;

	private GetWeatherInfoThread getWeatherInfoThread;

	/**
	 * Stops the worker and drops both references; manageSkiPinRequests does nothing until
	 * startSKIPinThread runs again.
	 */
	public void stopSKIPinThread() {
		if (getWeatherInfoThread != null){
			getWeatherInfoThread.stopThread();
			
		}
		if (skiHandler != null){
			skiHandler.removeCallbacks(getWeatherInfoThread);	
		}
		getWeatherInfoThread=null;
		skiHandler=null;
	}

	/**
	 * Callbacks may arrive from the worker thread, so each one switches to the UI thread before
	 * touching views.
	 */
	private final WeatherListener weatherlistener = new WeatherListener() {
		@Override
		public void onResultsRetrieved(
				final Vector<NaviItemAppSkiResort> results) {
			Activity activity = (Activity) getContext();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mNOverlayView.manageResortsPin(results);
				}
			});
		}

		@Override
		public void onError(String error) {
			Log.i(TAG, "WeatherListener received error:  " + error);
			Activity activity = (Activity) getContext();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getContext())
							.setMessage(R.string.nosnowreportsavailable)
							.setPositiveButton(R.string.close, null);
					AlertDialog dialog = builder.create();
					if (!((Activity) getContext()).isFinishing()) {
						dialog.show();
					}
				}
			});
		}

		@Override
		public void onException(String error) {
			Activity activity = (Activity) getContext();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getContext())
							.setMessage(R.string.snowreportsnetworkerrormessage)
							.setPositiveButton(R.string.close, null);
					AlertDialog dialog = builder.create();
					if (!((Activity) getContext()).isFinishing()) {
						dialog.show();
					}
				}
			});
		}

		@Override
		public void onResultRetrieved(NaviItemAppSkiResort result) {

		}
	};

	protected String[] key;

	private Handler skiHandler;

	private SKIRunnable skiRunnable = new SKIRunnable();

	private int skiPinX;

	private int skiPinY;

	NavAutoZoom autozoom = new NavAutoZoom();

	int currentWpX;

	int currentWpY;

	int gpsX = -1;

	int gpsY = -1;

	protected boolean nofixalreadyshown = false;

	public enum MODE {
		SELECT_DOWNLOAD_AREA, SELECT_UNINSTALL_AREA, DOWNLOAD_INSTALL, NORMAL_MODE
	}

	/**
	 * Compass callback. The heading is corrected for display rotation, the pending transform is
	 * pushed to the overlay and street-map layer with it, and then the committed matrix becomes a
	 * pure rotation by that heading. Example: 30 degrees at ROTATION_90 becomes -60.
	 */
	@Override
	@SuppressLint("NewApi")
	public void getAzimuth(float degrees) {

		if (display == null) {
			display = ((Activity) getContext()).getWindowManager()
					.getDefaultDisplay();
		}
		int orientation = 0;
		if (display != null) {
			orientation = display.getRotation();
		}
		if (orientation == Surface.ROTATION_90) {
			degrees -= 90;
		} else if (orientation == Surface.ROTATION_270) {
			degrees += 90;
		}

		// Cleared first so the overlay matrix built below holds only the pending pan and zoom, not
		// the old rotation.
		pushed.set(null);
		globalAzimuth = degrees;

		mNOverlayView.angle = degrees;
		if (mOsmgv != null) {
			
			// Same display height correction as setPartialIncrementForTransformation, so the
			// street-map rotation center lines up with this view.
			int height = display.getHeight();
			int diff = height - getHeight();
			
			Matrix r = new Matrix();
			r.setRotate(globalAzimuth, mNMapView.getWidth()/2, mNMapView.getHeight()/2+diff);
			
			
			mOsmgv.setMatrix(getTranslationMatrix(-centerTransformX,
					-(centerTransformY+diff), (float) (centerTransformX + scrollPartialX),
					(float) (centerTransformY + scrollPartialY+ diff)));
			
			
			mOsmgv.getMatrix().preConcat(r);
		}

		Matrix m = new Matrix();
		m.set(pushed);

		m.postConcat(getTranslationMatrix(-centerTransformX,
				-centerTransformY, (float) (centerTransformX + scrollPartialX),
				(float) (centerTransformY + scrollPartialY)));

		mNOverlayView.multiTouchEvent(scrollPartialX, scrollPartialY,
				multiTouchScale, centerTransformX, centerTransformY, m);
		pushed.setRotate(degrees, getWidth() / 2, getHeight() / 2);
		winds.setRotate(degrees);

		mNMapView.invalidate();
		this.invalidate();
	}

	public MODE getCurrentMode() {
		return currentMode;
	}
	
	/**
	 * Starts area selection for download: hides the main buttons and progress bars, shows download
	 * and cancel, and switches the overlay to install mode. firstStart only affects analytics.
	 */
	public void setSelectDownloadAreaMode(final boolean firstStart) {
		
		currentMode = MODE.SELECT_DOWNLOAD_AREA;
		// A new download session may show its own error dialog again.
		netErrorShown = false;
		Button download = (Button) singleAppLayout
				.findViewById(R.id.downloadId);
		Button cancel = (Button) singleAppLayout.findViewById(R.id.cancelId);
		singleAppLayout.findViewById(R.id.singleAppLL).setVisibility(
				View.INVISIBLE);
		singleAppLayout.findViewById(R.id.mainDownloadBarBM2LinearLayout).setVisibility(
				View.INVISIBLE);
		Utils.setViewVisibility(owner, R.id.searchButton, View.INVISIBLE);
		Utils.setViewVisibility(owner, R.id.camera, View.INVISIBLE);
		Utils.setViewVisibility(owner, R.id.trackButton, View.INVISIBLE);
		Utils.setViewVisibility(owner, R.id.routeButton, View.INVISIBLE);
		Utils.setViewVisibility(owner, R.id.settingsButton, View.GONE);
		Utils.setViewVisibility(owner, R.id.areaHintTextContainer, View.INVISIBLE);
		Utils.setViewVisibility(owner, R.id.distanceButton, View.GONE);
		Utils.setViewVisibility(owner, R.id.chart_selector_button, View.GONE);
		
		singleAppLayout.setVisibility(View.VISIBLE);
		download.setVisibility(View.VISIBLE);
		cancel.setVisibility(View.VISIBLE);
		
		mNOverlayView.enableSingleAppView();
		mNOverlayView.mSingleAppMainView.setInstallMode();
		
		// Download leaves selection, starts the request and, during the first download, queues the
		// account dialog. An out-of-regions result is passed to the listener instead of being
		// broadcast.
		download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (firstStart){
					FlurryAgent.logEvent(FlurryStrings.FLURRY_FIRST_DOWNLOAD_PRESSED);
					Log.i("FlurryAgent", FlurryStrings.FLURRY_FIRST_DOWNLOAD_PRESSED);
				}
				mNOverlayView.disableSingleAppView();
				setDownloadInstallMode();
				int ret = startGetTilesThread();

				if (firstNPlusMapDownload) {
					showLoginDialogNPlusFirstDownload();
				}

				if (ret == NavNetworkCodes.DWNLMGR_STATUS_CODE.eOUT_OF_REGIONS) {
					if(onSonarChartsRegionsHandlingListener!=null)
						onSonarChartsRegionsHandlingListener.handleNoMapAvailable(true);
				} else {

					broadcastChanges();
				}

			}
		});

		// Cancelling still records the first start and notifies listeners, so the start flow is
		// not shown again.
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				setNormalMode();
				firstStartChecks();
				broadcastChanges();

				if (firstNPlusMapDownload) {
					showLoginDialogNPlusFirstDownload();
				}
			}
		});

	}
	

	/**
	 * Same layout as download selection, but the overlay switches to uninstall mode and the
	 * confirm button opens the uninstall confirmation.
	 */
	public void setSelectUninstallAreaMode() {

		currentMode = MODE.SELECT_UNINSTALL_AREA;
		netErrorShown = false;
		Button download = (Button) singleAppLayout
				.findViewById(R.id.downloadId);
		Button cancel = (Button) singleAppLayout.findViewById(R.id.cancelId);
		singleAppLayout.findViewById(R.id.singleAppLL).setVisibility(
				View.INVISIBLE);
		Utils.setViewVisibility(owner, R.id.searchButton, View.INVISIBLE);
		Utils.setViewVisibility(owner, R.id.searchButton, View.INVISIBLE);
		Utils.setViewVisibility(owner, R.id.searchButton, View.INVISIBLE);
		Utils.setViewVisibility(owner, R.id.searchButton, View.INVISIBLE);
		singleAppLayout.setVisibility(View.VISIBLE);
		download.setVisibility(View.VISIBLE);
		cancel.setVisibility(View.VISIBLE);
		mNOverlayView.enableSingleAppView();

		mNOverlayView.mSingleAppMainView.setUninstallMode();
		download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showUninstallDialog();
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setNormalMode();
			}
		});

	}

	/**
	 * Only unregistered users are asked. The account dialog appears one second later, and
	 * firstNPlusMapDownload is cleared only when that dialog is actually shown.
	 */
	public void showLoginDialogNPlusFirstDownload() {
		final boolean isUserRegistered = AccountRequests.isUserRegistered();
		if (!isUserRegistered) {
			AccountRequests accountRequests = null;
			if (owner instanceof MainActivity) {
				accountRequests = ((MainActivity) owner).getBase()
						.getAccountRequest();
			} else if (owner instanceof GoogleMapsMainActivity) {
				accountRequests = ((GoogleMapsMainActivity) owner).getBase()
						.getAccountRequest();
			}

			if (accountRequests != null) {

				final View.OnClickListener skipListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder loginWarning = new AlertDialog.Builder(
								getContext());
						loginWarning.setMessage(R.string.recommend_account);
						loginWarning.setPositiveButton(R.string.close,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});

						loginWarning.show();
					}
				};

				final AccountRequests finalAccountRequests = accountRequests;

				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						finalAccountRequests.showBrinotorAccountDialog(
								skipListener, 0, 0);
						firstNPlusMapDownload = false;
					}

				}, 1000);

			}
		}
	}

	/**
	 * Switches to the download progress layout: selection buttons and the cancel button are
	 * hidden, the basemap bar is hidden, and the main UI stays disabled until normal mode.
	 */
	public void setDownloadInstallMode() {
		currentMode = MODE.DOWNLOAD_INSTALL;
		Button download = (Button) singleAppLayout
				.findViewById(R.id.downloadId);
		Button cancel = (Button) singleAppLayout.findViewById(R.id.cancelId);
		singleAppLayout.setVisibility(View.VISIBLE);
		singleAppLayout.findViewById(R.id.singleAppLL).setVisibility(
				View.VISIBLE);
		
		ImageButton cancelDownload = (ImageButton) singleAppLayout.findViewById(R.id.cancelDownload);
		cancelDownload.setOnClickListener(cancelDownloadListener);
		
		download.setVisibility(View.GONE);
		cancel.setVisibility(View.GONE);
		setDownloadProgress(-1, 0);
		disableMainUIComponents();
		cancelDownload.setVisibility(View.GONE);
		
		LinearLayout singleAppBDLinearLayout = (LinearLayout) singleAppLayout.findViewById(R.id.mainDownloadBarBM2LinearLayout);
		if(singleAppBDLinearLayout != null) {
			singleAppBDLinearLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * singleAppLayout must exist here. Progress is reset to 0 of 0 and the main UI comes back.
	 */
	public void setNormalMode() {
		currentMode = MODE.NORMAL_MODE;
		singleAppLayout.setVisibility(View.GONE);
		singleAppLayout.findViewById(R.id.downloadId).setVisibility(View.GONE);
		singleAppLayout.findViewById(R.id.cancelId).setVisibility(View.GONE);
		Utils.setViewVisibility(owner, R.id.areaHintTextContainer,
				View.INVISIBLE);
		onReportProgress(0, 0);
		mNOverlayView.disableSingleAppView();
		enableMainUIComponents();
	}

	/**
	 * Sends a local "handle_attention" broadcast after a download, cancel or uninstall.
	 */
	private void broadcastChanges() {
		LocalBroadcastManager mgr = LocalBroadcastManager
				.getInstance(owner);
		if (mgr != null) {
			Intent intent = new Intent("handle_attention");
			mgr.sendBroadcast(intent);
		}
	}

	private final Handler autoZoomHandler = new Handler();

	/**
	 * Smallest meters per pixel allowed by pinch and animated zoom; 0.74 is also the fixed
	 * threshold used in zoomAtPoint and setCenterForAutozoom.
	 */
	protected double minMPP = 0.74;

	/**
	 * Autozoom loop: each pass fits the GPS position and the current target waypoint into the area
	 * left free by the header, footer and zoom buttons, then recenters between them. It re-posts
	 * itself every 20 ms until the overlay marks the info as exit, and it stops when the overlay
	 * returns no info.
	 */
	private final Runnable GetNewAutozoomValues = new Runnable() {
		@Override
		public void run() {

			double scaleFactorP = (double)extents.mapSize/(double)extents.maxSide;
			AutoZoomInfo tmpInfo = mNOverlayView.collectInfoForAutozoom(force);

			if (tmpInfo != null) {

				View footer = ((Activity) getContext())
						.findViewById(R.id.lowerMenu);
				// Free area margins: 60 dp on each side plus the footer height, the overlay's
				// header offset and twice the zoom button width.
				int footerHeight = autozoom_offset;
				if (footer != null)
					footerHeight += footer.getHeight();
				int headerHeight = tmpInfo.offset + autozoom_offset;
				
				int margin_width = autozoom_offset;
				
				ImageView buttonView = (ImageView) ((Activity) getContext()).findViewById(R.id.zoomdown); 
				if(buttonView != null){
					margin_width += buttonView.getWidth()*2;
				}

				// HD tablets also reserve 430 dp of width, along with any horizontal offset passed
				// to autozoom.
				if (Utils.isHDonTablet(getContext())) {
					viewWidth = mNOverlayView.getWidth() - horizontalOffset - margin_width - Utils.convertDiptoPix(430);
				} else {
					viewWidth = mNOverlayView.getWidth() - horizontalOffset - margin_width;
				}
				viewHeigth = mNOverlayView.getHeight() - footerHeight
						- headerHeight - verticalOffset;

				currentWpX = (int) (tmpInfo.targetMM.x);
				currentWpY = (int) (tmpInfo.targetMM.y);
				gpsX = (int) (tmpInfo.gpsMM.x);
				gpsY = (int) (tmpInfo.gpsMM.y);

				firstPoint.setCoords(gpsX, gpsY);
				secondPoint.setCoords(currentWpX, currentWpY);

				firstScreen.set((int) tmpInfo.gpsScreen.x,
						(int) tmpInfo.gpsScreen.y);
				secondScreen.set((int) tmpInfo.targetScreen.x,
						(int) tmpInfo.targetScreen.y);
				autozoom.setAutoZoomBounds(viewWidth, viewHeigth);
				autozoom.findBestZoomScaleWithPoints(firstPoint, firstScreen,
						secondPoint, secondScreen);

				autozoompu = autozoom.getZoomScale();

				// Midpoint between the GPS position and the waypoint in map coordinates.
				int cX = ((Math.max(currentWpX, gpsX) - Math.min(currentWpX,
						gpsX)) / 2)
						+ Math.min(currentWpX, gpsX);
				int cY = ((Math.max(currentWpY, gpsY) - Math.min(currentWpY,
						gpsY)) / 2)
						+ Math.min(currentWpY, gpsY);

				
				// The zoom from NavAutoZoom is converted from map pixels to view pixels.
				tmpInfo.zoom=(float)(autozoompu/scaleFactorP);
				// Shifts the center by half the header and footer difference converted to map
				// units. Example: header 200 and footer 120 shift it by 40 pixels times meters per
				// pixel.
				cY+=((headerHeight-footerHeight)/2)*extents.metersPerPixel;
				destAutozoom.set(cX, cY);
				tmpInfo.p = destAutozoom;
				setCenterForAutozoom(tmpInfo, withAnimation, 0);
				if (!tmpInfo.exit) {

					autoZoomHandler.postDelayed(GetNewAutozoomValues, 20);
				} else {
					// An exit while not animating also stops the loop here.
					if (!withAnimation) {
						autoZoomHandler.removeCallbacks(GetNewAutozoomValues);
						reverseRouteDialog();
					}

				}
				// force and animation apply only to the first pass after autozoom; later passes
				// run without them.
				force = false;
				withAnimation = false;

			}

		}
	};
	Point destAutozoom = new Point();
	boolean withAnimation;
	/**
	 * 60 dp in pixels; getContext is already usable here because field initializers run after the
	 * ViewGroup constructor.
	 */
	private final int autozoom_offset = (int) (60f * getContext().getResources()
			.getDisplayMetrics().density);
	float scaleScreen;
	private SharedPreferences mPreferences;
	
	/**
	 * Committed transform applied to the map view: the compass rotation plus the pan and zoom
	 * folded in by endAnimation until the map redraws.
	 */
	protected Matrix pushed;
	protected View singleAppLayout;

	ProgressBar singleAppPB;

	private Drawable singleAppProgressBarDrawable;
	/**
	 * Scale carried between pinch moves and commits; multiplied into the checked scale by
	 * updateMultiTouchScale and reset to 1 when a change is refused.
	 */
	private double prevScaleToAdd;

	/**
	 * Leaving the console also stops the autozoom loop.
	 */
	public void setRouteInConsole(boolean routeinconsole) {
		routeInConsole = routeinconsole;
		if (!routeinconsole) {
			disableAutozoom();
		}
	}

	public void disableAutozoom() {

		if (autoZoomHandler != null)
			autoZoomHandler.removeCallbacks(GetNewAutozoomValues);
	}

	/**
	 * Restarts the autozoom loop so it picks up the reversed route direction.
	 */
	public void reverseRoute() {
		if (autoZoomHandler != null) {
			autoZoomHandler.removeCallbacks(GetNewAutozoomValues);
			autoZoomHandler.postDelayed(GetNewAutozoomValues, 20);
		}
		mNOverlayView.reverseRoute();
	}

	private void reverseRouteDialog() {
	}

	/**
	 * Stores the offsets and flags for the loop, then removes any pending pass before posting a
	 * new one, so only one loop runs.
	 */
	public void autozoom(int w, int h, boolean operation,
			boolean setupAutozoom) {
		horizontalOffset = w;
		verticalOffset = h;

		force = operation;
		this.withAnimation = setupAutozoom;

		viewWidth = mNOverlayView.getWidth();
		viewHeigth = mNOverlayView.getHeight();

		autoZoomHandler.removeCallbacks(GetNewAutozoomValues);
		autoZoomHandler.postDelayed(GetNewAutozoomValues, 20);
	}

	int viewHeigth;

	int viewWidth;

	/**
	 * Stops the running animation without its end step.
	 */
	public void cancelCurrentAnimation() {
		
		if (cdt != null) {
			((MapCountDownTimer) cdt).cancelEnding();
		}
	}
	


	/**
	 * The arguments are not used; it only stops the current animation and commits what was
	 * applied.
	 */
	public void setCoordinates(final Point point,
			int azimut, float minValue, float maxValue) {
		cancelCurrentAnimation();
		endAnimation();
	}

	public double getMinMPP() {
		return minMPP;
	}

	public void setMinMPP(double minMPP) {
		this.minMPP = minMPP;
	}

	public void setOnModeChangedListener(OnModeChange listener) {
		this.onModeChangedListener = listener;
	}
	
	public void setOnSonarChartsTilesAndRegionsHandling(OnSonarChartsTilesAndRegionsHandling listener) {
		this.onSonarChartsRegionsHandlingListener = listener;
	}

	/**
	 * Seeds the S57 state so endAnimation only reports real entering or leaving.
	 */
	public void initS57Detector() {
		mIsInsideS57 = isInsideS57();
	}
	
	/**
	 * Easy view zooms in or out by a factor of two, then passes the change to the route editor and
	 * sends the map parameters through the host activity. The context must be MainActivity or
	 * GoogleMapsMainActivity, because anything else is cast to the latter.
	 */
	@Override
	public void onEasyViewChange(boolean isEasyViewChecked) {
		if (isEasyViewChecked) {
			FlurryAgent.logEvent( "MapOtions - Easy View turned ON");
			zoomUp();
		} else {
			FlurryAgent.logEvent( "MapOtions - Easy View turned OFF");
			zoomDown();
		}
		if (mEditRouteController!=null) {
			mEditRouteController.onEasyViewChange(isEasyViewChecked);
		}
		if (getContext() instanceof MainActivity) {
			((MainActivity)getContext()).getBase().sendMapParameters();
		} else {
			((GoogleMapsMainActivity)getContext()).getBase().sendMapParameters();
		}
		refreshMap();
	}
	
	/**
	 * Course-up bearing changes are passed to the overlay together with the map, street-map and
	 * wind views it must rotate.
	 */
	@Override
	@TargetApi(11)
	public void onBearingChanged(float oldBearing, float bearing) {
		mNOverlayView.onBearingChanged(oldBearing, bearing, mNMapView,
				mOsmv, null , winds);
	}

	
	/**
	 * Both methods check the registration state first, so repeated calls are harmless.
	 */
	public void unregisterCourseUp (boolean fullyUnregister){
		if(courseUp.isRegistered()){
			courseUp.unregisterListener(fullyUnregister);
		}
	}
	public void registerCourseUp(){
		if(!courseUp.isRegistered()){
			courseUp.registListener(this);
		}
	}
	public void onEndCourseUpAnimation(){
		
	}

	/**
	 * Entering navigation: with the navigation module the details controller gets the route;
	 * without it the map centers on the route unless the route came from a flag of SET_FROM_UDS.
	 * Both cases then enable autozoom with force and animation.
	 */
	@Override
	public void onRouteEnableNavigationMode(EnumSet<RouteManager.RouteStateFlag> flags) {
		Log.d("NMAINVIEW/RM", "--onRouteEnableNavigationMode " + flags.toString());
		if (Utils.isHDonTablet(owner)) {
			getOverlayView().addChangeWPListener((NOverlayView.OnChangedTargetWPListener) routeDetailsController);
		}
		boolean isEnmAvailable = Utils.isNavigationModuleAvailable(owner);
		if (isEnmAvailable) {
			routeDetailsController.setRoute(RouteManager.getRoute());
		} else if (!flags.contains(RouteManager.RouteStateFlag.SET_FROM_UDS)) {
			setCenter(RouteManager.getRoute().getPoint(), true);
		}
		setRouteInConsole(true);
		autozoom(0, 0, true, true);
		// HD tablets with the module restore the active leg from the stored waypoint index,
		// default 1.
		int currentWP = mPreferences.getInt("current_wp", 1);
		if (Utils.isHDonTablet(owner) && isEnmAvailable) {
			((AdvancedRouteDetailsHdController) routeDetailsController).setActiveLeg(currentWP);
		}
		if (isEnmAvailable) {
			routeDetailsController.startUI();
		}
	}

	@Override
	public void onRouteDisableNavigationMode(EnumSet<RouteManager.RouteStateFlag> flags) {
		Log.d("NMAINVIEW/RM", "--onRouteDisableNavigationMode " + flags.toString());
		if (Utils.isNavigationModuleAvailable(owner)) {
			routeDetailsController.hideUI();
		}
		setRouteInConsole(false);
	}

	/**
	 * Editing removes invitations. With the module present the route leaves the console; without
	 * it, editing during navigation centers on a non-empty route.
	 */
	@Override
	public void onRouteEnableEditMode(EnumSet<RouteManager.RouteStateFlag> flags) {
		Log.d("NMAINVIEW/RM", "--onRouteEnableEditMode " + flags.toString());
		removeInvitationsFromScreen(false);
		boolean enmAvailable = Utils.isNavigationModuleAvailable(owner);
		if (enmAvailable) {
			if (mEditRouteController == null) {
				Log.e("NMAINVIEW/RM", "here we go! mEditRouteController == null");
				throw new RuntimeException("That should not happen");
			}
			setRouteInConsole(false);
		} else if (flags.contains(RouteManager.RouteStateFlag.EDIT_WHILE_NAV) && !RouteManager.getRoute().isEmpty()) {
			setCenter(RouteManager.getRoute().getPoint(), true);
		}
	}

	@Override
	public void onRouteDisableEditMode() {
		Log.d("NMAINVIEW/RM", "--onRouteDisableEditMode");
	}

	public void onUnregisterRouteModeListeners() {
		mEditRouteController.onUnregisterRouteModeListeners();
		RouteManager.removeRouteModeListener(this);
	}
	
	/**
	 * Fills titles and indexes with purchasable CHART products for the regions at the map center,
	 * at most one per region. Nothing is added when the user already owns a product for those
	 * regions that does not expire within the manager's limits (passed as 5 and 30).
	 */
	private void retrieveProductsToShowInInvitation(Vector<InAppBillingProduct> titles, Vector<Integer> indexes){
		Vector<String> regionsInCurrentRect = getRegionListForPoint();
		
		if (!InAppProductsManager.getInstance().checkForProductPurchasedNotExpiringWithinADaysLimit(
				regionsInCurrentRect, 5,
				30)) {
				HashMap<String, Vector<InAppBillingProduct>> productsMap = InAppProductsManager
						.getProductsMap();
				Vector<InAppBillingProduct> productsVector = new Vector<InAppBillingProduct>();
		if (productsMap != null) {
            productsVector = productsMap
                    .get("CHART");
        }
		InAppBillingProduct tmpProduct;
        String regionCode;
        InAppBillingProduct tmpNavPlus;	
        
        // For each region, the first product that is a real purchasable chart for it, has a
        // matching nav-plus product and is not bought is added; j is its index in the CHART list.
        // A product covering two regions can be added twice.
        for(int i = 0; i < regionsInCurrentRect.size(); i++){
        	if(productsVector != null) {
        		for (int j = 0; j < productsVector.size(); j++) {
        			tmpProduct = productsVector
        					.elementAt(j);
        			regionCode = regionsInCurrentRect
        					.elementAt(i);
        			if (productIsRealPurchasableChartForRegion(
        					tmpProduct, regionCode)) {
        				tmpNavPlus = InAppProductsManager
        						.getInstance()
        						.getNavPlusForChart(
        								tmpProduct);
        				if (tmpNavPlus != null
        						&& (!tmpProduct
        								.ismBought()
        								|| tmpNavPlus
        										.ismExpired() || tmpNavPlus
        										.ismBought())) {
        					if (!tmpProduct.ismBought()) {
        						titles.add(tmpProduct);
        						indexes.add(j);
        					break;
        					}
        				}
        				
        			}
        		}
        	}
        }
		}	
	}

	/**
	 * Excludes fake, non-chart and non-purchasable products as well as those for other regions.
	 */
	private boolean productIsRealPurchasableChartForRegion(InAppBillingProduct product, String regionCode) {
		return  (product.isForRegion(regionCode) && !product.ismFake() && product.isChart() && product.ismIs_Purchasable());
	}
	
	/**
	 * Attaches the download receiver to the local broadcast manager; the receiver removes itself
	 * after DOWNLOADERROR.
	 */
	public void registerSKIReceiver () {
				chartDownloadStatus.registerReceiver(resortsDownloadReceiver, resortsIntentFilter);
	}

	public void unregisterSKIReceiver () {
				chartDownloadStatus.unregisterReceiver(resortsDownloadReceiver);
	}
		
	/**
	 * Not cancellable: OK returns to normal mode and then offers the account dialog.
	 */
	private void showTilesNoUpdateMessage() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
				dialog.setMessage(R.string.no_updates_avilable_msg);
				dialog.setCancelable(false);
				dialog.setPositiveButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						setNormalMode();
						dialog.dismiss();
						showLoginDialogNPlusFirstDownload();
					}

				});
				dialog.show();
	}

	/**
	 * Starts the pending update on the tile service, switches to the progress layout and offers
	 * the account dialog on the first download.
	 */
	public void startDownload() {
			if (tilesService != null) {
				tilesService.update(true);
			}
			setDownloadInstallMode();

			if (firstNPlusMapDownload) {
				showLoginDialogNPlusFirstDownload();
			}
			
	}
	/**
	 * The counts and the first-download flag are not used; any update report starts the download
	 * directly.
	 */
	private void showTilesUpdateMessage(final int updatesNumber, final int bytes, final boolean firstNavPlusDownload){
		startDownload();
	}
	
	private void showTilesUpdateMessage(int updatesNumber, int bytes){
		showTilesUpdateMessage(updatesNumber, bytes, false);
	}

	/**
	 * Zooms to 501 meters per pixel and queues a weather request for the point 500 ms later.
	 * Nothing is queued until startSKIPinThread has created the handler; a touch down cancels a
	 * queued request.
	 */
	public void manageSkiPinRequests(int x, int y) {
		mNMapView.setCenterZoomed(501d);
		if (skiHandler != null) {
			skiRunnable.setCoord(x, y);
			skiHandler.postDelayed(skiRunnable, 500);
		}

	}

	/**
	 * Uses the center of the current extents as the request point.
	 */
	public void manageSkiPinRequests() {
		int x = (extents.getEast() + (extents.getWest() - extents.getEast()) / 2);
		int y = (extents.getSouth() + (extents.getNorth() - extents.getSouth()) / 2);
		manageSkiPinRequests(x, y);
	}

	/**
	 * Creates the handler and starts the weather worker once; later calls reuse them.
	 */
	public void startSKIPinThread() {
		if (skiHandler == null)
			skiHandler = new Handler();
		if (getWeatherInfoThread == null) {
			getWeatherInfoThread = new GetWeatherInfoThread();
			getWeatherInfoThread.start();
		}

		}

	/**
	 * Waits until the view has a width, retrying every 100 ms, then turns the distances into a
	 * zoom: the larger of d over a third of the width and e over a third of the height. Example:
	 * width 900 and d 600 give 2; height 1500 and e 300 give 0.6; zoom becomes 2.
	 */
	public void setCenterForAutozoom(final AutoZoomInfo point,
			final boolean directRefresh, final float d, final float e) {
		if (this.getWidth() == 0) {
			mHandler.postDelayed(new Runnable() {
				public void run() {
					setCenterForAutozoom(point, directRefresh, d, e);
				}
			}, 100);
		} else {
			float newd = d / (this.getWidth() / 3);
			float newe = e / (this.getHeight() / 3);
			point.zoom = newd > newe ? newd : newe;
			setCenterForAutozoom(point, directRefresh,0);
		}

	}
	
	/**
	 * Skipped when the zoom is not positive or an animation is still running. Without
	 * directRefresh it jumps to the point when the offset or scale changed enough; with it, it
	 * animates the pan and zoom over 400 ms in 40 ms ticks.
	 */
	public void setCenterForAutozoom(AutoZoomInfo point,
			boolean directRefresh,int voffset) {

		if (point.zoom <= 0)	
			return;

		if ((cdt != null && ((MapCountDownTimer) this.cdt).ended == false))
			return;

		float tmp = getContext().getResources().getDisplayMetrics().density;
		int centerX2 = (extents.getEast() + (extents.getWest() - extents
				.getEast()) / 2);
		int centerY2 = (extents.getSouth() + (extents.getNorth() - extents
				.getSouth()) / 2);

		int centerX = point.p.x;
		int centerY = point.p.y;
		
		float zoom;
		// Zooms below 0.74 are treated as 1 for the offset math.
		if(point.zoom < 0.74)
			zoom=1;
		else
			zoom=point.zoom;
	 
		centerY+=voffset*zoom;	
		// Target scale relative to the current map: meters per pixel divided by zoom.
		float scale = (float) (extents.metersPerPixel / zoom);

		// Pixel offsets between the current extents edges and the edges centered on the point, as
		// in setCenter.
		double offY = -((extents.getNorth() - (centerY + extents.mapSize
				* extents.metersPerPixel / 2.0)) / extents.metersPerPixel);
		double offX = centerX
				- (extents.mapSize * extents.metersPerPixel / 2.0);
		offX = (extents.getWest() - offX);
		offX = offX / extents.metersPerPixel;
		if (!directRefresh) {
			if (Math.abs(tmpX - offX) > 2 || Math.abs(tmpY - offY) > 2
					|| Math.abs(scale - tmpazScale) > 0.01) {

				mNMapView.setTouched(true);
				setCenter(new Point(centerX, centerY), point.zoom);
			}
		} else {
            // The offsets are converted to view pixels and multiplied by the target scale, so the
            // point ends at the center at the new zoom.
            ZoomRunnable zu = new ZoomRunnable((float) multiTouchScale,
                    (float) multiTouchScale * scale,
                    (float) ( (offX / ((float) extents.mapSize / (float) extents.maxSide) * scale)),
                    (float) ((offY / ((float) extents.mapSize / (float) extents.maxSide) * scale)));
            cdt = new MapCountDownTimer(400, 40, zu);
            ((MapCountDownTimer) cdt).startMapCountDownTimer();
		}
	}
	
	private LocalBroadcastManager chartDownloadStatus;

	/**
	 * Handles download service broadcasts, but ignores them all while the scale sight line is
	 * visible.
	 */
	private final BroadcastReceiver resortsDownloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent != null) {
				if (scaleSightsLine != null && scaleSightsLine.getVisibility() == View.VISIBLE) {
					return;
				}
				String action = intent.getAction();
				// While the first download has not started, progress reports switch the view into
				// download mode if it is not already there.
				boolean firstDone = mPreferences.getBoolean("FIRSTDOWNLOADSTARTED", false);
				if (action.equals("DOWNLOADFROMGREENBUTTON")) {
                    setDownloadInstallMode();

				} else if (action.equals("ISREADYTODOWNLOAD")) {
                    SharedPreferences.Editor editor = mPreferences.edit();
                    editor.putBoolean(
                            "pop up show shared preferences",
                            true);
                    editor.commit();
					// Size extra in bytes shown as megabytes with one decimal. Example: 5242880
					// bytes gives "5.0".
					double mBToDownloadFloat = (double)intent.getDoubleExtra("size_byte", 0) / (1024 * 1024);
                    Locale locale = Locale.getDefault();
					String strMBToDownload = String.format(locale, "%.1f",
                            mBToDownloadFloat);
					AlertDialog.Builder builder = new AlertDialog.Builder(
							owner);
					AlertDialog alert = builder.create();
					alert.setTitle(R.string.ski_update_chart_title);
					alert.setMessage(owner.getString(R.string.ski_update_chart_text1)
							+ strMBToDownload
							+ owner.getString(R.string.ski_update_chart_text2));
					alert.setButton(
							AlertDialog.BUTTON_POSITIVE,
							owner.getString(R.string.singleappdownload),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
                                    DownloadService.ThreeStateObject
                                            .getIstance()
                                            .setState(
                                                    DownloadService.ThreeStateEnum.action);
                                    setDownloadInstallMode();
                                    dialog.dismiss();
								}
							});
					alert.setButton(
							AlertDialog.BUTTON_NEGATIVE,
							owner.getString(R.string.not_now),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
                                    DownloadService.ThreeStateObject
                                            .getIstance()
                                            .setState(
                                                    DownloadService.ThreeStateEnum.cancel);
                                    dialog.dismiss();
								}
							});
                    // The shared flag records that the chart update alert was shown.
                    ApplicationCommonCostants.SKI_CHART_ALERT_SHOWN = true;
                    alert.show();
				} else if (action.equals("NAVDOWNLOADPROGRESS")) {
					if (!firstDone && currentMode != MODE.DOWNLOAD_INSTALL) {					
						setDownloadInstallMode();
					}
					int progress = intent.getIntExtra("progress",
							0);
					// Progress is sent as a percentage, with 100 as maximum.
					mGetTileThreadHandler.sendMessage(mGetTileThreadHandler
							.obtainMessage(REPORT_PROGRESS, progress, 100));
				} else if (action.equals("DOWNLOADENDED")) {
					mGetTileThreadHandler.sendEmptyMessage(ENDED);
					setNormalMode();
				} else if (action.equals("RECOVERDOWNLOADAFTERERROR")) {					
					setDownloadInstallMode(); 
                } else if (action.equals("DOWNLOADERROR")) {
					// The error dialog appears only during a running download. The receiver then
					// unregisters itself, so registerSKIReceiver must be called again to get
					// further broadcasts.
					if (currentMode == MODE.DOWNLOAD_INSTALL) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								owner);
						AlertDialog alert = builder.create();
						alert.setTitle(R.string.skimapdownloadedtitle);
						alert.setMessage(owner
								.getString(R.string.skimapdownloadedmessage));
						alert.setButton(AlertDialog.BUTTON_NEGATIVE,
								owner.getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						alert.show();
					}
					chartDownloadStatus.unregisterReceiver(resortsDownloadReceiver);
					setNormalMode();
				}
			}
		}
	};

	/**
	 * True while the street-map layer is attached; layout, animation end and recentering realign
	 * it only when set.
	 */
	private boolean openStreetMapEnabled=false;
	
}
