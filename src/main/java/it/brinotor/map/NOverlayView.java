/*
 * Lays out and draws what the map shows over its tiles: the GPS icon, markers, route waypoints,
 * distance, ski-route, lift, tide, current and article pins, viewfinders and balloons. Each child
 * keeps a map coordinate. recalculate derives the view origin from the MapInfos extents and raises
 * the invalidated flag; setViewsInPosition then turns coordinates into rotated screen bounds and
 * lowers the flag, and multiTouchEvent does the same while a gesture is in progress. Touches pass
 * through handleCustomLongTap, a GestureDetector and onTouch, which drag, tap and add waypoints.
 * GPS updates, throttled to one per second, move the icon and feed route navigation data. The
 * inner CanvasView paints routes, lifts, track and pin line with the same transform.
 */
package it.brinotor.map;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.hcs.widget.Baloon;
import com.hcs.widget.BaloonBase;
import com.hcs.widget.LateralBaloon;
import it.brinotor.common.GeoIcon;
import it.brinotor.common.NavGpsListener;
import it.brinotor.common.NavItem;
import it.brinotor.common.Route;
import it.brinotor.common.TrackItem;
import it.brinotor.enm.EditRouteController;
import it.brinotor.enm.RouteNavigationConsoleView;
import it.brinotor.enm.RouteNavigationListener;
import it.brinotor.geoViews.BlinkingView;
import it.brinotor.geoViews.GeoIconView;
import it.brinotor.geoViews.GeoItemView;
import it.brinotor.geoViews.GpsIconView;
import it.brinotor.geoViews.LiftPinView;
import it.brinotor.geoViews.PinView;
import it.brinotor.geoViews.TrackPinView;
import it.brinotor.geoViews.UgcSight;
import it.brinotor.geoViews.WayPointView;
import it.brinotor.location.LocationButtonManager;
import it.brinotor.map.singleapp.SingleAppMainView;
import it.brinotor.myinfo.MyInfoDescriptor;
import it.brinotor.route.RouteManager;
import it.brinotor.weather.WindViewController;
import java.text.NumberFormat;
import java.util.Vector;

import galberio.NavGeoPoint;
import galberio.navigationfeatures.NavigationData;
import galberio.navtrack.Point3D;
import galberio.navtrack.Track;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.flurry.android.FlurryAgent;
import com.hcs.utils.Pair;
import galberio.navtrack.TrackPoint;
import it.brinotor.BrinotorApplication;
import it.brinotor.CommonBase;
import it.brinotor.GoogleMapsMainActivity;
import it.brinotor.MainActivity;
import it.brinotor.account.AccountConstants;
import it.brinotor.common.GeoItems;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.NavLatLon;
import it.brinotor.common.Utils;
import it.brinotor.common.WayPoint;
import it.brinotor.geoViews.WayPointViewModuleNavigation;
import it.brinotor.myinfo.MyInfoEditActivity;
import it.brinotor.myinfo.skiweather.NaviItemAppSkiResort;
import it.brinotor.nativelib.NavManager;
import it.brinotor.newsstand.store.NearbyArticlesMapActivity;
import it.brinotor.newsstand.store.NearbyArticlesSwitcherActivity;
import it.brinotor.newsstand.store.StoreActivity;
import it.brinotor.photoManagement.GeoPhoto;
import it.brinotor.photoManagement.PhotoActivity;
import it.brinotor.quickInfo.AddMarkerActivity;
import it.brinotor.quickInfo.QuickInfoActivity;
import it.brinotor.quickInfo.QuickInfoDetails;
import it.brinotor.quickInfo.ugc.ArticlesNetManager;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import it.brinotor.tideAndCurrent.CurrentActivity;
import it.brinotor.tideAndCurrent.TideActivity;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import org.andnav.osm.views.OpenStreetMapView;

/**
 * The constructor makes this view its own touch listener, gesture and double-tap listener and
 * route-mode listener. It joins the route-change listeners when a route exists, and
 * onBearingChanged makes it the listener of each rotation AnimatorSet, so onAnimationEnd runs
 * after every course-up rotation.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class NOverlayView extends ViewGroup implements View.OnTouchListener, NavGpsListener, View.OnClickListener,
		GestureDetector.OnGestureListener, RouteManager.OnRouteChangeListener, RouteManager.OnRouteModeChangedListener,
		GestureDetector.OnDoubleTapListener, Animator.AnimatorListener {

	/**
	 * resets the speed label and the gps icon speed,
	 * then lays out the views again
	 */
	private class SpeedRemover implements Runnable {
		@Override
		public void run() {
			speedMgr.initSpeedLabel();
			gpsIconView.setSpeed(0.0f);
			// recalculate raises the invalidated flag, so the setViewsInPosition call that follows
			// recomputes every child's bounds from its map point instead of reusing the layout
			// each child already has.
			recalculate();
			setViewsInPosition();
		}
	}

	/**
	 * Holds the screen point of an ACTION_DOWN on empty map. handleCustomLongTap posts it with a
	 * delay and removes it on ACTION_UP, when the finger drifts past the move threshold, or when a
	 * later press lands on a child, so it only runs for a held, still touch.
	 */
	private class TinyLongTapRunnable implements Runnable {
		private float mTouchedRunnablePointX = 0.0f;
		private float mTouchedRunnablePointY = 0.0f;

		public TinyLongTapRunnable(float touchedPointX, float touchedPointY) {
			mTouchedRunnablePointX = touchedPointX;
			mTouchedRunnablePointY = touchedPointY;
		}

		/**
		 * One instance is reused for every press so that removeCallbacks, which matches by
		 * reference, always cancels the runnable that is actually pending.
		 */
		public void setPoints(float touchedPointX, float touchedPointY) {
			mTouchedRunnablePointX = touchedPointX;
			mTouchedRunnablePointY = touchedPointY;
		}

		@Override
		public void run() {
			// The flag is raised before routeEditing is checked, so it is set whatever the editing
			// state is. While editing, the held point becomes a new waypoint.
			mAddedNewWPFlag = true;
			if (routeEditing) {
				addWayPoint(mTouchedRunnablePointX, mTouchedRunnablePointY);
			}
		}
	}

	/**
	 * Callback carrying the index of a route's target waypoint; addChangeWPListener stores
	 * instances in mTargetWPListenerVector.
	 */
	public interface OnChangedTargetWPListener {
		void onChangedTargetWP(int targetWayPoint);
	}

	/**
	 * Balloon type codes. They are the case labels of setBaloonType, which picks the container and
	 * layout, and of setBaloon, which wires buttons and positions the container; 4 and 9 share the
	 * tide-and-current layout.
	 */
	private static final int BALOON_ARTICLE = 6;
	public static final int BALOON_DISTANCE = 3;
	public static final int BALOON_INFO = 2;
	public static final int BALOON_LIFT = 9;
	public static final int BALOON_PHOTO = 10;
	public static final int BALOON_QI = 1;
	public static final int BALOON_ROUTE = 8;
	public static final int BALOON_SEARCH = 0;
	public static final int BALOON_SEARCH_NODETAIL = 7;
	private static final int BALOON_TIDE_AND_CURRENT = 4;
	private static final int BALOON_WAYPOINT = 5;
	private static final int LIFT_WIDTH = 3;
	/**
	 * skiDrawing compares the current metres per pixel with this limit: below it the stored ski
	 * route is drawn, at or above it the route is moved to tempRoutePoints and hidden until the
	 * user zooms back in.
	 */
	public static final double MAX_SKI_ROUTE_METERSPERPIXEL = 41.336;
	/**
	 * The same 88 appears as a pixel distance in togglePins(), which places the second distance
	 * pin 88 pixels to the right of the first.
	 */
	private static final int MIN_PIN_DISTANCE = 88;
	public static final int PIN1 = 0;
	public static final int PIN2 = 1;
	public static final double PREVIOUS_ZOMMLEVEL_MAX_SKI_ROUTE_METERSPERPIXEL = 31.007;
	private static final int PROX_TIME = 25;
	private static final int ROUTE_WIDTH = 24;
	private static final int SEL_LINES_WIDTH = 10;
	/**
	 * Matches the 5000 ms delay with which udateOverlays reposts speedRemover, so the speed label
	 * is reset when no GPS update arrives for five seconds.
	 */
	private static final long SPEED_TAG_DURATION = 5000L;
	private static final int TRACK_WIDTH = 7;
	/**
	 * Matches the 1000 ms literal in gpsUpdated, which drops any GPS update arriving less than a
	 * second after the last one handled.
	 */
	public static final int UPDATE_OVERLAY_FREQUENCY = 1000;
	/**
	 * Static, so it is shared by every instance. enableEditing and disableEditing set it; onDown,
	 * onTouch and onSingleTapUp read it to decide whether a waypoint can be dragged or opens its
	 * delete balloon. It is distinct from the per-instance routeEditing.
	 */
	public static boolean editingRoute = false;
	public static final String TAG = NOverlayView.class.getSimpleName();
    /*******************************************************************************/

	private TrackItem activeTrack;
	/**
	 * Public flag read by udateOverlays: while it is true a GPS update moves the icon's point but
	 * skips the recalculate and full relayout.
	 */
	public boolean animationGoing;
	/**
	 * The NavItem behind the general balloon. onClick uses it to tell a tapped static icon
	 * (non-null) from a UGC item looked up by itemId, and clears it after use.
	 */
	public NavItem balloonItem;
	/**
	 * The final rotation of the last onBearingChanged call; in COURSEUP_UNLINKED mode
	 * udateOverlays adds the GPS bearing to it to orient the GPS icon.
	 */
	private float bearingOffsetForCourseUpMode;
	float currentDistance;
	private Route currentRoute;
	private GpsIconView gpsIconView;
	private GeoIcon gpsd;
	public int itemId;    //the id of the item in database
	/**
	 * The resort pin currently showing the green icon; it is reset to the plain attach icon when
	 * another pin is chosen, when the balloon button opens the editor, or on a tap elsewhere.
	 */
	private PinView lastSkiPinClicked;
	/**
	 * Lift polylines drawn by CanvasView with an alpha that LiftAnimator cycles; while it is
	 * non-null LiftAnimator restarts itself on every finish.
	 */
	private Vector<Vector<Point3D>> liftPoints;
	private LocationButtonManager.LocationMode locationMode;
	private EditRouteController mEditRouteController = null;
	/**
	 * The press position recorded in onDown. handleCustomLongTap measures finger drift from it,
	 * ACTION_UP clears it, and the undo button only removes a waypoint while it is null, that is,
	 * when no touch is in progress.
	 */
	Point mStartPoint;
	private Vector<OnChangedTargetWPListener> mTargetWPListenerVector = new Vector<OnChangedTargetWPListener>();
	private Handler mapHandler;
	/**
	 * The child chosen by onDown under the finger. Dragging, tap handling, pin icon swaps and the
	 * waypoint delete button all act on it; most touch paths set it back to null when they finish.
	 */
	GeoItemView movingView;
	private NavigationData navData;
	private NumberFormat nf;
	/**
	 * Pixel offsets added to every computed child bound; setViewsInPosition and multiTouchEvent
	 * both reset them to zero after one pass, so each offset is applied exactly once.
	 */
	public double offsetX;
	public double offsetY;
	/**
	 * The bearing the last rotation started from; COMPASS and linked modes use it to orient the
	 * GPS icon.
	 */
	private float oldBearingAngle;
	public Point origin;
	private boolean routeEditing;
	private LinearLayout routeInfoContainer;
	/**
	 * Ski route polylines in map coordinates. skiDrawing moves them between routePoints (drawn and
	 * hit-tested) and tempRoutePoints (kept but hidden) as the zoom crosses
	 * MAX_SKI_ROUTE_METERSPERPIXEL.
	 */
	private Vector<Vector<NavGeoPoint>> routePoints;
	private View scaleLine;
	/*package*/ View scaleSightsLine;
	private View scaleText;
	private PinView selectedRoutePin;
	private Vector<Vector<NavGeoPoint>> tempRoutePoints;
	float tmpDistance;
	private Rect tmpRect;
	String ugc_name;
	private WindViewController winds;
	private int wp_height;
	private int wp_width;
	private boolean zoomed;
	/**
	 * When true, addWayPoint does not prepend a start point taken from the GPS position even if
	 * the START_FROM_GPS preference is set.
	 */
	public boolean isStartPointFromGPSDeleted = false;
	private boolean inSightEnabled = false;
	MyInfoDescriptor myInfoDescriptor = null;
	Vector<MyInfoDescriptor.StationInfo> current = null;
	Vector<MyInfoDescriptor.StationInfo> tide = null;
	private NOverlaySpeedMgr speedMgr = new NOverlaySpeedMgr();
	/**
	 * True while the route is being navigated with the console; it turns on first-update nav data
	 * setup, console updates and waypoint selection by tap.
	 */
	private boolean routeInConsole = false;
	boolean singleApp = true;
	private boolean mSightOverlayEnabled = true;
	private PinView baloonPin = null;
	/**
	 * Scratch points reused for the two ends of each route leg by the CanvasView leg drawers, so
	 * no Point is allocated per leg on every draw.
	 */
	Point marineRoutefirstPoint = new Point();
	Point marineRoutesecondPoint = new Point();
	AlertDialog mGpsNotActiveDialog = null;
	AlertDialog mGPSFixNotAvailable = null;
	TextView routeDistanceTextView = null;
	/**
	 * Map position the waypoint delete balloon is anchored to.
	 */
	Point baloonWayPointPosition = new Point();
	/**
	 * Map position the distance balloon is anchored to; setViewsInPosition and multiTouchEvent
	 * re-place the balloon from it after every relayout.
	 */
	Point pinPoint = new Point();
	Point rotatedPoint = new Point();
	private boolean isArticleShown = false;
	private boolean skiIsShowing = false;
	Point moveToDst = new Point();
	/**
	 * Created on the first press on empty map and reused afterwards; see TinyLongTapRunnable.
	 */
	TinyLongTapRunnable mTinyLongTapRunnable = null;
	//delay for first waypoint longtap added
	private final long LONG_TAP_WAIT_TIME_FOR_FIRST_WP = 200;
	//different delay for  waypoint longtap added
	private final long LONG_TAP_WAIT_TIME_FOR_OTHERS_WP = 200;
	/**
	 * handleCustomLongTap uses the same 10 as a literal, multiplied by testdensity, as the drift
	 * in pixels that cancels a pending long tap.
	 */
	private final int MOVE_TOLERANCE = 10;
	/**
	 * Display density; at density 2 the long-tap drift threshold is 10 * 2 = 20 pixels.
	 */
	final float testdensity;
	/**
	 * When true, the next GPS update while navigating resets the active leg and rebuilds
	 * NavigationData from that position, then clears the flag.
	 */
	private boolean firstFixInRouteConsole;
	/**
	 * Time of the last GPS update actually handled by gpsUpdated, in milliseconds.
	 */
	long lastUpdatedTime = 0;
	/**
	 * One-shot flag set when pins are shown or moved. When no pin owns the balloon,
	 * setDistanceForPins clears it instead of updating the balloon text once.
	 */
	private boolean toggledPin;
	private boolean isPlayback;
	private Point movePoint;
	public float angle;
	private boolean isTidePinEnabled;
	private boolean isCurrentPinEnabled;
	/**
	 * Waypoint number given to setPosition and returned in the result intent under "location" when
	 * a station is selected.
	 */
	int pinPosition;
	private final View.OnClickListener wayPointDeleteClickListener;
	private final View.OnClickListener mSkiPinClickListener;
	private final View.OnClickListener mPinClickListener;
	private int mShowPressCounter;
	/**
	 * Set by the long-tap runnable; showBaloonWaypoint consumes it by skipping one display, so a
	 * long tap does not also pop up the delete balloon.
	 */
	private boolean mAddedNewWPFlag;
	/**
	 * One instance, refilled and returned by every successful collectInfoForAutozoom call.
	 */
	AutoZoomInfo autozoomInfo;
	Point gpsScreen;
	Point targetScreen;
	/**
	 * Pins for articles and for ski resorts; both features add to and clear this same list.
	 */
	Vector<PinView> articlePinView;
	private Context context;
	/**
	 * A one-second countdown ticking about every 33 ms; each tick sets the lift alpha and redraws
	 * the canvas.
	 */
	private LiftAnimator liftAnimator;
	/**
	 * Filled on a background thread by CanvasView.invalidate and read by trackDrawing; both
	 * synchronize on the vector so drawing never sees it half rebuilt.
	 */
	private Vector<Vector<Point3D>> trackDisplayedForNTF;
	private float mScale;
	/**
	 * Shared result of getBaloonScreenCoords. Every call returns this same object, so a caller
	 * must use the values before the next call overwrites them.
	 */
	private Point destPoint;
	private Point tmpPoint;
	SingleAppMainView mSingleAppMainView;
	private View ugc_move;
	private SpeedRemover speedRemover;
	private Handler mHandler;
	private Track track;
	private Vector<WayPointView> waypoints;
	/**
	 * Set while a zoom or recenter animation is starting; skiDrawing then lowers invalidated, and
	 * setViewsInPosition and multiTouchEvent clear this flag.
	 */
	private boolean animateCanvas;
	/**
	 * When true, getBoundsForView computes bounds from each child's map point and the current
	 * extents, and getBaloonScreenCoords recomputes; when false both reuse current state.
	 * recalculate raises it, setViewsInPosition lowers it at its end, and many methods save it,
	 * force it true for one computation and restore it.
	 */
	private boolean invalidated = false;
	/**
	 * tmpExtents supplies maxSide to CanvasView.updatevalue; zoomWithAnimation points it at the
	 * target extents and every onDraw resets it to mExtents.
	 */
	private MapInfos mExtents;
	private MapInfos tmpExtents;
	/**
	 * mapSize / maxSide, set by recalculate and used to turn map units into pixels in
	 * getBoundsForView.
	 */
	private double scaleFactor;
	/**
	 * internal canvas on which we write
	 * the page
	 */
	private CanvasView canvasView;
	/**
	 * Marker views positioned with the map; refreshMarkers and showGpsIcon also put the GPS icon
	 * in this list.
	 */
	private Vector<GeoIconView> markers;
	private GestureDetector detector;
	/**
	 * Pool of pins reused for tide and current stations; the first getTidesAndCurrentsSize()
	 * entries are the ones in use.
	 */
	private Vector<PinView> tidesAndCurrentsPin;
	private int distanceUnits;
	/**
	 * The two distance pins; pin1's visibility is what pinsEnabled reports.
	 */
	public PinView pin1;
	public PinView pin2;
	public LiftPinView liftPinStart;
	public LiftPinView liftPinEnd;
	private TrackPinView trackPinView;
	private UgcSight viewFinder;
	private UgcSight stillViewFinder;
	public BlinkingView blinker;
	private Point startP;
	/**
	 * Route-distance balloon; its tag holds the map Point it is anchored to, which
	 * setViewsInPosition and multiTouchEvent read back.
	 */
	private LateralBaloon baloonRoute;
	/**
	 * Start and end pins of the ski route, each owning a balloon with a delete button.
	 */
	private LiftPinView route1;
	private LiftPinView route2;
	/**
	 * General balloon (search, info, wind, photo, coordinates); baloonDistance serves distance,
	 * tide, current, resort and article balloons; baloonWayPoint holds the waypoint delete button.
	 */
	private Baloon baloon;
	private BaloonBase baloonDistance;
	private BaloonBase baloonWayPoint;
	/**
	 * Five density-independent pixels in screen pixels, the tolerance getNextIndex passes to
	 * isPointNearSegment when matching a tap to a route leg.
	 */
	private final int FIVEPX_INDPI;
	private SharedPreferences mPreferences;
	private Button undo;
	private RouteNavigationConsoleView mRouteNavigationConsole;
	private Vector<RouteNavigationListener> routeNavigationListeners;
	protected CourseUp courseUp;

	/**
	 * Builds all child views, listeners and dialogs. Children are added in drawing order, so later
	 * ones appear above earlier ones. The context must be an Activity, since it is cast for
	 * findViewById and for starting activities.
	 */
	public NOverlayView(Context context, MapInfos extents, View dist, View bear, View hideDistance) {
		super(context);
		testdensity = getResources().getDisplayMetrics().density;
		firstFixInRouteConsole = true;
		lastUpdatedTime = 0;
		toggledPin = false;
		isPlayback = false;
		movePoint = new Point();
		angle = 0;
		isTidePinEnabled = false;
		isCurrentPinEnabled = false;
		pinPosition = 0;

		// Attached by setBaloon to the delete button of a type 5 balloon. It removes movingView's
		// waypoint from the route and from this view, refreshes the editor and recentres the map
		// on the route's selected waypoint.
		wayPointDeleteClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.delete_waypoint) {
					WayPointView wayPoint = (WayPointView) movingView;
					Log.i(TAG, "sdelete_waypoint.. null?? " + (wayPoint == null));
					if (wayPoint != null) {
						WayPoint toRemove = (WayPoint) wayPoint.item;
						getCurrentRoute().removePoint(toRemove);
						removeView(wayPoint);
						// When no waypoint views remain, the flag is reloaded from START_FROM_GPS;
						// with that preference on, the next first waypoint added does not get a
						// GPS start point prepended.
						int size = waypoints.size();
						if (size == 0) {
							isStartPointFromGPSDeleted = mPreferences.getBoolean("START_FROM_GPS", false);
						}
						hideBaloonWaypoint();
						if (mEditRouteController != null) {
							mEditRouteController.updateRouteData();
						}
						invalidate();
						// With no selected waypoint the early return skips the movingView reset at
						// the end of the listener.
						WayPoint centerTo = getCurrentRoute().getSelectedWaypoint();
						if (centerTo == null) {
							return;
						}
						sendCenterToMessage(centerTo.geoPoint);
					}
				}
				movingView = null;
			}
		};

		// Serves both ski-resort pins and the balloon's button. A pin tap highlights that pin,
		// centres the map on the resort and opens a type 4 balloon tagged with the resort; the
		// button opens the info editor for the resort in the tag.
		mSkiPinClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.baloon_button) {
					Intent intent = new Intent(getContext(), MyInfoEditActivity.class);
					NaviItemAppSkiResort info = (NaviItemAppSkiResort) baloon.getTag();
					if (info != null) {
						intent.putExtra("skiinfo", info);
						Location location = new Location("");
						location.setLatitude(info.currentLatitude);
						location.setLongitude(info.currentLongitude);
						Point baloonPoint = NavManager.latLongToMm(location);
						MyInfoDescriptor descriptor = MyInfoDescriptor.createInfoDescriptor(baloonPoint.x, baloonPoint.y,
								info.itemName, getContext());
						intent.putExtra("descriptor", descriptor);
						intent.putExtra("location", -2);
						((Activity) getContext()).startActivityForResult(intent, 30);
					}
					// Through the handler, the highlight is cleared one second later, after the
					// editor has started; without a handler it is cleared at once.
					if (mHandler != null) {
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (lastSkiPinClicked != null) {
									lastSkiPinClicked.setIconId(R.drawable.pinattach);
								}
								lastSkiPinClicked = null;
							}
						}, 1000);
					} else {
						if (lastSkiPinClicked != null) {
							lastSkiPinClicked.setIconId(R.drawable.pinattach);
						}
						lastSkiPinClicked = null;
					}
					FlurryAgent.logEvent("Snow Report - location selected only from map");
				} else {
					// The cast fails when the clicked view is not a PinView; the exception is
					// swallowed, so the highlight simply does not change.
					try {
						if (lastSkiPinClicked != null) {
							lastSkiPinClicked.setIconId(R.drawable.pinattach);
						}
						PinView pin = (PinView) v;
						pin.setIconId(R.drawable.pinattach_green);
						lastSkiPinClicked = pin;
					} catch (Exception e) {
					}
					// The resort info comes from the pin's tag, set in manageResortsPin.
					NaviItemAppSkiResort infos = (NaviItemAppSkiResort) v.getTag();
					String name = infos.itemName;
					if (baloon != null) {
						Location location = new Location("");
						location.setLatitude(infos.currentLatitude);
						location.setLongitude(infos.currentLongitude);
						Point baloonPoint = NavManager.latLongToMm(location);
						sendCenterToMessage(baloonPoint);
						setBaloon(baloonPoint.x, baloonPoint.y, R.drawable.nil_icon, name, "Select pin", 4, "", null);
						baloon.setTag(infos);
					}
				}
			}
		};

		// Serves article pins, tide and current station pins and the balloon button. A pin tap
		// opens a balloon for that item; the button either pushes the nearby-articles list into
		// the parent StoreActivity or returns the chosen station to the calling activity and
		// finishes it.
		mPinClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.baloon_button) {
					Intent intent = new Intent();
					Log.i(TAG, "select pressed.... ");
					// setArticlePin sets the general balloon's type to 6, so this test tells
					// article mode apart from station mode.
					if (baloon.baloonType == 6) {
						try {
							// The hosting activity must be a child of StoreActivity; otherwise the
							// cast fails and the ClassCastException is only printed.
							StoreActivity storeActivity = (StoreActivity) ((Activity) getContext()).getParent();
							((Activity) getContext()).getIntent();
							Intent articlesIntent = new Intent(getContext(), NearbyArticlesSwitcherActivity.class);
							NearbyArticlesMapActivity.MetaInfoForArticle infos = (NearbyArticlesMapActivity.MetaInfoForArticle) baloon.getTag();
							articlesIntent.putExtra("index_type", 7);
							articlesIntent.putExtra("index_articles_list", infos.obj);
							storeActivity.pushActivityOn(3, "NEARBYARTICLESSWITCHER", articlesIntent);
						} catch (ClassCastException e) {
							e.printStackTrace();
						}
					} else {
						// The station info was stored on the balloon's tag by the pin tap below.
						MyInfoDescriptor.StationInfo infos = (MyInfoDescriptor.StationInfo) baloon.getTag();
						intent.putExtra("location", pinPosition);
						intent.putExtra("url", infos.url);
						intent.putExtra("type", infos.type);
						((Activity) getContext()).setResult(Activity.RESULT_OK, intent);
						((Activity) getContext()).finish();
					}
				} else if (baloon.baloonType == 6) {
					NearbyArticlesMapActivity.MetaInfoForArticle infos = (NearbyArticlesMapActivity.MetaInfoForArticle) v.getTag();
					String name;
					// More than one article at the same place shows a count instead of a title,
					// e.g. "3 articles" from the string resource.
					if (infos.obj != null && infos.obj.size() > 1) {
						name = getContext().getString(R.string.number_articles_available, infos.obj.size());
					} else {
						name = infos.title;
					}
					Log.i(TAG, " " + name + " cliccked");
					if (baloon != null) {
						Location location = new Location("");
						location.setLatitude(infos.lat);
						location.setLongitude(infos.lng);
						Point baloonPoint = NavManager.latLongToMm(location);
						// The tag must be set before setBaloon, because the type 6 branch of
						// setBaloon reads the article count from it to label the button.
						baloon.setTag(infos);
						setBaloon(baloonPoint.x, baloonPoint.y, R.drawable.nil_icon, name, "Select pin", 6, "", null);
					}
				} else {
					MyInfoDescriptor.StationInfo infos = (MyInfoDescriptor.StationInfo) v.getTag();
					String name = infos.name;
					Log.i(TAG, " " + name + " cliccked");
					if (baloon != null) {
						Point baloonPoint = new Point(infos.position);
						setBaloon(baloonPoint.x, baloonPoint.y, R.drawable.nil_icon, name, "Select pin", 4, "", null);
						baloon.setTag(infos);
					}
				}
			}
		};

		mShowPressCounter = 0;
		mAddedNewWPFlag = false;
		autozoomInfo = new AutoZoomInfo();
		gpsScreen = new Point();
		targetScreen = new Point();
		articlePinView = new Vector<PinView>();
		this.context = context;
		// 1000 ms per fade cycle with a tick about every 33 ms, roughly 30 alpha updates per
		// cycle.
		liftAnimator = new LiftAnimator(1000, 33);
		trackDisplayedForNTF = new Vector<Vector<Point3D>>();
		mScale = getContext().getResources().getDisplayMetrics().density;
		// Pins and balloons are positioned near or past the edges, so children must be allowed to
		// draw outside their own bounds and the padding.
		setClipChildren(false);
		setClipToPadding(false);
		destPoint = new Point();
		tmpPoint = new Point();
		// Added first and hidden, so it lies below every other child until enableSingleAppView
		// brings it to the front.
		mSingleAppMainView = new SingleAppMainView(context, extents);
		addView(mSingleAppMainView);
		mSingleAppMainView.setVisibility(View.GONE);
		// The move layout lives in the activity's layout; it may be absent, and is then left null.
		ugc_move = ((Activity) context).findViewById(R.id.moveLayout);
		if (ugc_move != null) {
			ugc_move.setVisibility(View.GONE);
		}
		speedRemover = new SpeedRemover();
		mHandler = new Handler();
		track = null;
		// A route that already exists gets its waypoint views and this view as change listener
		// right away; otherwise setActiveRoute or enableEditing do it later.
		if (getCurrentRoute() != null) {
			waypoints = getCurrentRoute().getPointViews(getContext());
			getCurrentRoute().setSelectedWaypoint(0);
			RouteManager.addRouteChangeListener(this);
		}
		animateCanvas = false;
		// Raised so the first layout computes every child's bounds from its map point.
		invalidated = true;
		mExtents = extents;
		tmpExtents = extents;
		scaleFactor = 1.0;
		// Added right after the single-app view, so the route, track and pin lines it paints sit
		// under all the pins and balloons added later.
		canvasView = new CanvasView(context);
		addView(canvasView);
		markers = new Vector<GeoIconView>();
		// The double-tap listener makes onSingleTapConfirmed wait for the double-tap timeout
		// before singleTap runs.
		detector = new GestureDetector(this);
		detector.setOnDoubleTapListener(this);

		// pool of pins reused for tides and currents
		tidesAndCurrentsPin = new Vector<PinView>();
		// Fifty pins are created up front; fillTideOrCurrentVecttor grows the pool when more
		// stations arrive.
		for (int i = 0; i < 50; i++) {
			PinView pin = PinView.create(context, 0, 0, null);
			tidesAndCurrentsPin.add(pin);
		}
		SettingsData settings = SettingsData.getInstance(null);
		distanceUnits = settings.distanceUnits;
		// Must run before the pins are created, because each distance pin receives the GPS icon
		// view for its snap-to-GPS checks.
		setupGpsIcon();
		// Both pins start far off the visible map and hidden; movePins gives them real positions
		// when they are shown.
		pin1 = PinView.create(context, -1000000, 0, gpsIconView);
		pin1.bringToFront();
		pin2 = PinView.create(context, 1000000, 0, gpsIconView);
		pin2.bringToFront();
		liftPinStart = LiftPinView.create(context, -1000000, 0, R.drawable.pinattach_green, -1);
		liftPinEnd = LiftPinView.create(context, -1000000, 0, R.drawable.pinattach_green, -1);
		trackPinView = TrackPinView.create(context, -1000000, 0, -1, -1);
		viewFinder = UgcSight.create(context, -1000000, 0, null);
		stillViewFinder = UgcSight.create(context, 100000, 0, null);
		stillViewFinder.setDrawText(false);
		liftPinStart.setVisibility(View.GONE);
		liftPinEnd.setVisibility(View.GONE);
		pin1.setVisibility(View.INVISIBLE);
		pin2.setVisibility(View.INVISIBLE);
		blinker = new BlinkingView(context, new GeoItems(1146182, 5365046, -1));
		viewFinder.setVisibility(View.INVISIBLE);
		stillViewFinder.setVisibility(View.INVISIBLE);
		startP = new Point();
		addView(pin1);
		addView(pin2);
		baloonRoute = new LateralBaloon(context);
		// A placeholder Point in the tag keeps the casts in setViewsInPosition and multiTouchEvent
		// valid before any route distance is shown.
		baloonRoute.setTag(new Point());
		addView(baloonRoute);

		// Deleting the start pin also removes the end pin and both stored route polylines when the
		// end pin is visible, clears both points in SkiRouteManager and tells its listener the
		// route starts over.
		route1 = LiftPinView.create(context, -100000000, -10000000, R.drawable.pinattach, R.layout.delete_waypoint_layout);
		route1.bringToFront();
		Button deleteFirst = (Button) route1.getBaloon().findViewById(R.id.delete_waypoint);
		deleteFirst.setText(context.getString(R.string.del));
		deleteFirst.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (baloonRoute != null) {
					baloonRoute.setVisibility(View.GONE);
				}
				if (route2.getVisibility() == View.VISIBLE) {
					if (routePoints != null) {
						routePoints.clear();
					}
					routePoints = null;
					if (tempRoutePoints != null) {
						tempRoutePoints.clear();
						tempRoutePoints = null;
					}
					route2.setVisibility(View.GONE);
					route2.getBaloon().setVisibility(View.GONE);
					removeView(route2.getBaloon());
					invalidate();
					canvasView.invalidate();
				}
				route1.setVisibility(View.GONE);
				SkiRouteManager skiRouteInstance = SkiRouteManager.getInstance();
				if (skiRouteInstance != null) {
					skiRouteInstance.setSecondPoint(null, null);
					skiRouteInstance.setFirstPoint(null, null);
					SkiRouteManager.RouteStatesListener skiListener = skiRouteInstance.getmListener();
					if (skiListener != null) {
						skiListener.onRouteStart();
					}
				}
				invalidate();
				canvasView.invalidate();
				route1.getBaloon().setVisibility(View.GONE);
				removeView(route1.getBaloon());
			}
		});

		// Deleting the end pin clears the route polylines and the second point, makes the second
		// point unselectable again and tells the listener that only the first point is chosen.
		route2 = LiftPinView.create(context, -100000000, -10000000, R.drawable.pin_green, R.layout.delete_waypoint_layout);
		route2.bringToFront();
		Button deleteSecond = (Button) route2.getBaloon().findViewById(R.id.delete_waypoint);
		deleteSecond.setText(context.getString(R.string.del));
		deleteSecond.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (routePoints != null) {
					routePoints.clear();
				}
				if (baloonRoute != null) {
					baloonRoute.setVisibility(View.GONE);
				}
				routePoints = null;
				if (tempRoutePoints != null) {
					tempRoutePoints.clear();
					tempRoutePoints = null;
				}
				SkiRouteManager.getInstance().setSecondPoint(null, null);
				SkiRouteManager.getInstance().setSecondPointSelectable(false);
				SkiRouteManager.getInstance().getmListener().onFirstSelected();
				route2.setVisibility(View.GONE);
				route2.getBaloon().setVisibility(View.GONE);
				removeView(route2.getBaloon());
				invalidate();
				canvasView.invalidate();
			}
		});

		addView(route1);
		addView(route2);
		route1.setVisibility(View.GONE);
		route2.setVisibility(View.GONE);
		addView(blinker);
		addView(viewFinder);
		addView(stillViewFinder);
		setOnTouchListener(this);
		// Runs before the balloons exist; the balloon steps in setViewsInPosition skip null
		// balloons.
		refreshMarkers();
		// The balloons are added after the markers so they draw above them, then hidden until a
		// setBaloon call.
		baloon = new Baloon(context);
		baloonDistance = new BaloonBase(context);
		baloonWayPoint = new BaloonBase(context);
		baloonRoute.setVisibility(View.GONE);
		addView(baloon);
		addView(baloonDistance);
		addView(baloonWayPoint);
		hideBaloonDistance();
		hideBaloonWaypoint();
		hideBaloon();
		FIVEPX_INDPI = (int) (5.0f * context.getResources().getDisplayMetrics().density);
		// While the last GPS point is still (0, 0) the icon starts hidden; exceptions from the
		// location manager are only printed.
		try {
			NLocationManager locationManager = NLocationManager.getInstance();
			if (locationManager.getLastGpsPoint().equals(0, 0)) {
				hideGpsIcon();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		mPreferences = context.getSharedPreferences("BRINOTOR_SETTINGS_NavSkiEUFree", Context.MODE_PRIVATE);
		undo = (Button) ((Activity) context).findViewById(R.id.routeUndoButton);
		if (undo != null) {
			undo.setVisibility(View.GONE);
			undo.setOnClickListener(this);
		}
		routeDistanceTextView = (TextView) ((Activity) context).findViewById(R.id.routeText);
		if (routeDistanceTextView != null) {
			routeDistanceTextView.setVisibility(View.GONE);
		}
		// The console may not be in the layout; every later use checks it for null.
		mRouteNavigationConsole = (RouteNavigationConsoleView) ((Activity) context).findViewById(R.id.routeNavigationConsole);
		if (getCurrentRoute() != null && mRouteNavigationConsole != null) {
			mRouteNavigationConsole.setCurrentRouteId(getCurrentRoute().dbId);
		}
		// Both dialogs are prepared once here and shown by startRouteNavigation when GPS is off or
		// no position has been received yet.
		mGpsNotActiveDialog = Utils.buildErrorForMessage(context, context.getString(R.string.status_gps),
				context.getString(R.string.alert_gps_not_active));
		mGpsNotActiveDialog.setCancelable(false);
		mGpsNotActiveDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mGpsNotActiveDialog.dismiss();
					}
				});
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(context.getString(R.string.poorgpstitle));
		alertDialogBuilder.setMessage(context.getString(R.string.poorgpsmessage));
		alertDialogBuilder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		mGPSFixNotAvailable = alertDialogBuilder.create();
		routeNavigationListeners = new Vector<RouteNavigationListener>();
		// Registered as route-mode listener last, after all fields that the mode callbacks touch
		// are set.
		courseUp = new CourseUp();
		RouteManager.addRouteModeListener(this);
	}

	/**
	 * Returns 1 when pin1 owns the distance balloon and 2 otherwise, including when no pin owns
	 * it; restorePinsPosition maps these values back, also defaulting to pin2.
	 */
	public int getPinIndexHavingBalloon() {
		int ret = 2;
		if(baloonPin != null){
			if (baloonPin.equals(pin1))
				ret = 1;				
			else if (baloonPin.equals(pin2))
				ret = 2;			
		}
		return ret;
	}

	public boolean isInUgcChartEditMode(){
		return viewFinder.getVisibility() == View.VISIBLE;
	}	

	public TrackPinView getTrackPinView() {
		return trackPinView;
	}

	/**
	 * locationMode must be set before toggleGpsIcon or a GPS update runs, since a switch on a null
	 * enum throws NullPointerException.
	 */
	public void setLocationMode(LocationButtonManager.LocationMode mode){
		this.locationMode = mode;
		toggleGpsIcon();
	}

	/**
	 * Synchronized on the vector and ignores a listener that is already registered.
	 */
	public void addChangeWPListener(OnChangedTargetWPListener listener){
		synchronized (mTargetWPListenerVector) {
			if(!mTargetWPListenerVector.contains(listener))
				mTargetWPListenerVector.add(listener);
		}
	}

	/**
	 * Creates the GPS icon only once, at the last known GPS point; on any exception it is only
	 * printed and gpsIconView stays null.
	 */
	private void setupGpsIcon() {
		try{
			if(gpsIconView== null){
				gpsd=new GeoIcon(NLocationManager.getInstance().getLastGpsPoint().x, NLocationManager.getInstance().getLastGpsPoint().y,-1,R.drawable.gps,"","");
				gpsIconView = new GpsIconView(getContext(),gpsd);	
				gpsIconView.layout(0,0,getContext().getResources().getDrawable(R.drawable.gps).getIntrinsicHeight(),getContext().getResources().getDrawable(R.drawable.gps).getIntrinsicWidth());
			}
		}catch (Exception e) {e.printStackTrace();}
	}

	/**
	 * Drops the ski-route start pin onto a map point. A hidden pin is first laid out centred just
	 * above the top edge; for a 480-pixel-wide view and a 40-pixel pin that is left 220. It then
	 * slides to its computed bounds in 200 ms, and the end handler relays every child.
	 */
	public void setRoutePin1(NavGeoPoint point) {
		boolean oldInv = invalidated;
		if(route1.getVisibility() == View.GONE)
			route1.layout(this.getWidth()/2-route1.getWidth()/2,-route1.getHeight(),this.getWidth()/2+route1.getWidth()/2,0);

		int left = route1.getLeft();
		int top = route1.getTop();

		route1.item.setXY((int)point.getX(), (int)point.getY());
		route1.setVisibility(View.VISIBLE);			

		// Forced true only to compute the target bounds from the new map point, then restored so
		// other layout state is untouched.
		invalidated = true;
		Rect animationRect = new Rect();
		getBoundsForView(route1, animationRect);
		invalidated = oldInv;
		// The animation moves from the current layout to the computed bounds: target left and top
		// minus current left and top.
		TranslateAnimation ta = new TranslateAnimation(0, animationRect.left - left, 0, animationRect.top - top);				
		ta.setDuration(200);
		ta.setFillAfter(true);
		ta.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				route1.clearAnimation();
				// No scroll, scale 1 and an identity matrix, so multiTouchEvent simply relays
				// every child at its map position.
				multiTouchEvent(0.0, 0.0, 1.0, 0, 0, new Matrix());
			}
		});
		route1.startAnimation(ta);	
	}

	/**
	 * Same drop animation as setRoutePin1, for the ski-route end pin.
	 */
	public void setRoutePin2(NavGeoPoint point) {
		boolean oldInv = invalidated;
		if(route2.getVisibility() == View.GONE)
			route2.layout(this.getWidth()/2-route2.getWidth()/2,-route2.getHeight(),this.getWidth()/2+route2.getWidth()/2,0);

		int left = route2.getLeft();
		int top = route2.getTop();

		route2.item.setXY((int)point.getX(), (int)point.getY());
		route2.setVisibility(View.VISIBLE);			

		invalidated = true;
		Rect animationRect = new Rect();
		getBoundsForView(route2, animationRect);
		invalidated = oldInv;			
		TranslateAnimation ta = new TranslateAnimation(0, animationRect.left - left, 0, animationRect.top - top);				
		ta.setDuration(200);
		ta.setFillAfter(true);
		ta.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				route2.clearAnimation();
				multiTouchEvent(0.0, 0.0, 1.0, 0, 0, new Matrix());
			}
		});
		route2.startAnimation(ta);	
	}

	/**
	 * True only with no wind layer, no sight mode, no tide, current or article pins, no single-app
	 * view, no route editing and no UGC move layout; the speed manager receives this value.
	 */
	public boolean isMainScreen(){
		return winds == null && !isMyInfoSightEnabled() && !isDisplayingTideAndCurrentPins() && !isDisplayingArticlesPin() && !isSingleAppEnabled() && !isEditingRoute() && !isMovingUGCObjects();
	}

	/**
	 * With true, hides the distance pins if they are shown and hides the general balloon; with
	 * false it does nothing.
	 */
	public void toggleBaloonInit(boolean tideAndCurrent){
		if(tideAndCurrent){
			if(pin1.getVisibility() == View.VISIBLE)
				togglePins();
			hideBaloon();
		}
	}

	/**
	 * While the sight is on, setBaloon returns before showing any balloon and updateScaleLine
	 * leaves the main scale text unchanged.
	 */
	public void enableMyInfoSight() {
		inSightEnabled = true;
		hideBaloon();
	}

	public void disableMyInfoSight() {
		inSightEnabled = false;

	}

	public boolean isMyInfoSightEnabled(){
		return  inSightEnabled;
	}		

	/**
	 * While the single-app view is shown, the distance pins are hidden. pinsEnabled records
	 * whether they were on, and toggling them while visible hides them in place.
	 */
	public void enableSingleAppView(){
		bringChildToFront(mSingleAppMainView);		
		mSingleAppMainView.initialize();
		mSingleAppMainView.setVisibility(View.VISIBLE);	
		hideBaloon();
		// The state is recorded before toggling so disableSingleAppView knows whether to show the
		// pins again.
		mSingleAppMainView.pinsEnabled = pinsEnabled();
		if(mSingleAppMainView.pinsEnabled)
			togglePinsKeepingPosition();		
	}
	/**
	 * Only acts when the single-app view is visible; it shows the distance pins again at their
	 * kept positions when they were on before, then records the current state.
	 */
	public void disableSingleAppView(){
		if(isSingleAppEnabled()){
			mSingleAppMainView.resetCanvas();
			mSingleAppMainView.setVisibility(View.GONE);
			if(mSingleAppMainView.pinsEnabled)
				togglePinsKeepingPosition();
			mSingleAppMainView.pinsEnabled = pinsEnabled();
		}
	}

	/**
	 * Hides and detaches both lift pins and their balloons so showLiftsBaloon can add them again.
	 */
	public void removeLiftsBaloon() {
		liftPinStart.setVisibility(View.GONE);
		liftPinEnd.setVisibility(View.GONE);
		removeView(liftPinStart);
		removeView(liftPinEnd);
		BaloonBase startBaloon = liftPinStart.getBaloon();
		BaloonBase endBaloon = liftPinEnd.getBaloon();
		removeView(startBaloon);
		removeView(endBaloon);
		startBaloon.setVisibility(View.GONE);
		endBaloon.setVisibility(View.GONE);		
	}	
	/**
	 * Shows a pin and a balloon at each end of a lift. Each balloon button hands its end point to
	 * SkiRouteManager as the next route point and removes all four views.
	 */
	public void showLiftsBaloon(final int firstX, final int firstY, final int secondX,final int secondY) {		
		Point startPoint = new Point(firstX, firstY);
		Point endPoint = new Point(secondX, secondY);        
		liftPinStart.setPoint(startPoint);
		liftPinEnd.setPoint(endPoint);
		BaloonBase startBaloon = liftPinStart.getBaloon();
		BaloonBase endBaloon = liftPinEnd.getBaloon();
		// addView throws when a view still has a parent; in that case the four views are detached
		// and added again.
		try{
			addView(liftPinStart);
			addView(liftPinEnd);
			addView(startBaloon);
			addView(endBaloon);
		}catch(Exception e1){
			removeLiftsBaloon();
			addView(liftPinStart);
			addView(liftPinEnd);
			addView(startBaloon);
			addView(endBaloon);
		}		
		liftPinStart.setVisibility(View.VISIBLE);
		liftPinEnd.setVisibility(View.VISIBLE);			
		startBaloon.findViewById(R.id.baloon_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeLiftsBaloon();				
				SkiRouteManager.getInstance().setNextPoint(new NavGeoPoint(firstX, firstY), NOverlayView.this);
				FlurryAgent.endTimedEvent("Route Search - Lift select balloon pressed");
			}
		});
		endBaloon.findViewById(R.id.baloon_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeLiftsBaloon();	
				SkiRouteManager.getInstance().setNextPoint(new NavGeoPoint(secondX, secondY), NOverlayView.this);				
				FlurryAgent.endTimedEvent("Route Search - Lift select balloon pressed");
			}
		});			
		startBaloon.setVisibility(View.VISIBLE);
		endBaloon.setVisibility(View.VISIBLE);
		// The pins are made visible first, so setViewsInPosition also places their balloons, which
		// it only does for visible lift pins.
		setViewsInPosition();		
	}

	/**
	 * Any iconRes of 0 or below gives no bitmap, and the balloon image then falls back to
	 * nil_icon.
	 */
	public void setBaloon(final int x, final int y, final int iconRes,String text,String coordinates,final int type, final String uid, final Vector<Vector<Point3D>> liftsPoints) {
		Bitmap bitmap = null;
		if (iconRes > 0)
			bitmap = BitmapFactory.decodeResource(getResources(), iconRes);
		setBaloon(x, y, bitmap, text, coordinates, type, uid, liftsPoints);
	}

	/**
	 * Fills and shows the balloon for the given type at map point (x, y). setBaloonType supplies a
	 * fresh layout in the matching container, each type wires its button, and the container is
	 * then placed on screen with the map rotation applied.
	 */
	public void setBaloon(final int x, final int y, final Bitmap bitmap,String text,String coordinates,final int type, final String url, Vector<Vector<Point3D>> liftsPoints) {

		// Runs before the early returns, so lifts start fading in and out even when sight mode or
		// a dragged viewfinder suppress the balloon itself.
		liftPoints = liftsPoints;
		if(liftPoints != null)			
			liftAnimator.start();			
		else
			liftAnimator.cancel();

		// In sight mode no balloon is shown at all.
		if(inSightEnabled)
			return;
		// While a viewfinder is being dragged, balloons are suppressed.
		if(movingView != null && (movingView.equals(viewFinder) || movingView.equals(stillViewFinder)))
			return;

		// Null for unknown types, so nothing changes.
		View v = setBaloonType(type); 
		if(v == null)
			return;			
		// Forced true so the positioning below recomputes from map coordinates; the previous value
		// is restored at the end.
		boolean inv = invalidated;
		invalidated = true;
		switch (type) {
		case 0:
		case 1:	
			// With lift polylines the info balloon is display-only: its button is hidden and
			// disabled.
			if(liftsPoints == null){
				v.findViewById(R.id.baloon_button).setOnClickListener(this);
			}else{
				v.findViewById(R.id.baloon_button).setVisibility(View.INVISIBLE);
				v.findViewById(R.id.baloon_button).setEnabled(false);	
			}
			break;
		case 2:
		case 7:
			v.findViewById(R.id.baloon_button).setVisibility(View.INVISIBLE);
			v.findViewById(R.id.baloon_button).setEnabled(false);
			break;
		case 4:
			// Station pins and ski-resort pins share this type; which listener the button gets
			// depends on whether tide or current pins are showing.
			v.findViewById(R.id.baloon_button).setOnClickListener(isDisplayingTideAndCurrentPins() ? mPinClickListener : mSkiPinClickListener);
			break;
		case 5:
			v.findViewById(R.id.delete_waypoint).setOnClickListener(wayPointDeleteClickListener);
			break;
		case 6:{
			// The article layout's button reads "list" when the tagged entry holds more than one
			// article and "view" otherwise.
			Button button = (Button) v.findViewById(R.id.baloon_button);
			if (button != null) {
				button.setOnClickListener(mPinClickListener);
				button.setText(((NearbyArticlesMapActivity.MetaInfoForArticle) baloon.getTag()).obj.size() > 1 ? getContext().getString(R.string.list) : getContext().getString(R.string.view));				
			}			
			break;
		}
		case 8:{
			TextView distanceValue = (TextView) v.findViewById(R.id.distanceValue);
			// Type 8 passes the route length as text, e.g. String.valueOf(1234.5f); text that is
			// not a number throws NumberFormatException here.
			float distance = Float.valueOf(text);
			SettingsData s = SettingsData.getInstance(null);
			SpannableStringBuilder b = Utils.getSpannableDistanceText(distance, s, getResources().getDisplayMetrics().density);			
			distanceValue.setText(b);
			break;
		}		
		case 10:{
			// The url is the photo's file path; the decoded photo is scaled so its longer side is
			// 200 dp.
			ImageView im = ((ImageView)v.findViewById(R.id.baloon_img));
			Bitmap bm = BitmapFactory.decodeFile(url);
			int h = (int) (bm.getHeight() * mScale);
			int w = (int) (bm.getWidth() * mScale);
			int i = h > w ? h : w; 
			int max = 200; // 200 px as maximum lenght or width;
			// Example at density 2 with an 800 x 600 bitmap: h = 1200, w = 1600, i = 1600, ratio =
			// 400 / 1600 = 0.25, giving 400 x 300 pixels, that is 200 x 150 dp.
			float ratio = (max * mScale) / i;
			if(ratio <= 0)
				ratio = 1;			
			w *= ratio;
			h *= ratio;
			Bitmap mbitmap = Bitmap.createScaledBitmap(bm, w, h, true);
			// createScaledBitmap may return the same bitmap when the size is unchanged, so the
			// source is recycled only when a new one was made.
			if (mbitmap != bm)
				bm.recycle();
			im.setOnClickListener(this);
			im.setImageBitmap(mbitmap);	
			break;
		}
		default:
			break;
		}

		// Not every layout has these image, title and subtitle views, so each is checked for null.
		ImageView im = ((ImageView)v.findViewById(R.id.baloon_image));
		if(im != null){
			if(bitmap!=null)
				im.setImageBitmap(bitmap);
			else
				im.setImageResource(R.drawable.nil_icon);
		}
		TextView baloonTitle = ((TextView)v.findViewById(R.id.baloon_title));
		TextView baloonSubtitle = ((TextView)v.findViewById(R.id.baloon_subtitle));
		if(baloonTitle != null)
			baloonTitle.setText(text);
		if(baloonSubtitle != null)
			baloonSubtitle.setText(coordinates);

		// Placement by type: 8 puts the route balloon right on its point; 3, 4 and 6 raise the
		// distance balloon by half a pin height; 0, 1, 2, 7 and 10 anchor the general balloon; 5
		// raises the waypoint balloon by half a waypoint height.
		if(type == 8){
			Point np = new Point(x, y);
			baloonRoute.setTag(np);
			baloonRoute.setVisibility(View.VISIBLE);
			int h = 0;
			setPinInPosition(baloonRoute, np, h, 0);
		}else if(type == 4 || type == 3 || type == 6){
			pinPoint.x = x;
			pinPoint.y = y;
			Point np = new Point(x, y);				
			showBaloonDistance();							
			int h =  pin1.getHeight() / 2;
			setPinInPosition(baloonDistance, np, h, 0);
		}else if(type == 2 || type == 0 || type == 10 || type == 1 || type == 7){
			baloon.setAnchorPoint(x, y);
			showBaloon();
			setBaloonInPosition();	
		}else if(type == 5){
			if(Utils.isNavigationModuleAvailable(getContext())){				
				baloonWayPointPosition.x = x;
				baloonWayPointPosition.y = y;
				showBaloonWaypoint();
				setPinInPosition(baloonWayPoint, baloonWayPointPosition, WayPointView.getMinimumHeightHCS()/2, 0);
			}else
				hideBaloonWaypoint();
		}			
		// Restores the flag saved before positioning.
		invalidated = inv;
	}	

	public void showBaloonDistance(){
		baloonDistance.setVisibility(View.VISIBLE);
		baloonDistance.bringToFront();
	}

	/**
	 * If a long tap just added a waypoint, this one display is skipped and the flag cleared.
	 */
	public void showBaloonWaypoint(){
		if(baloonWayPoint == null || mAddedNewWPFlag){
			mAddedNewWPFlag = false;
			return;
		}
		baloonWayPoint.setVisibility(View.VISIBLE);
		baloonWayPoint.bringToFront();
	}

	public void hideBaloonWaypoint(){
		if(baloonWayPoint != null)
			baloonWayPoint.setVisibility(View.GONE);
	}

	/**
	 * Identity transform: no scroll, scale 1, the view centre as focus and as rotation centre.
	 */
	private void setBaloonInPosition(){
		setBaloonInPosition(0, 0, 1, getWidth()/2, getHeight()/2, getWidth()/2, getHeight()/2);
	}

	/**
	 * Converts the balloon anchor to screen coordinates under a possible gesture transform, then
	 * rotates it by the map angle around (cX, cY). invalidated is forced true so the anchor is
	 * always recomputed.
	 */
	private void setBaloonInPosition(float scrollX, float scrollY, float Mscale, float centerTX, float centerTY, float cX, float cY) {
		boolean inv = invalidated;
		invalidated = true;
		Point p = getBaloonScreenCoords(baloon.getAnchorPoint(), scrollX,scrollY,Mscale,centerTX,centerTY);
		invalidated = inv;
		// Rotation of a point about a centre. With angle 90 and centre (240, 400), the point (340,
		// 400) becomes (240 - 0, 400 + 100) = (240, 500).
		if (angle != 0) {
			float angle2 = (float)Math.toRadians(angle);
			float anglecenterX = p.x;
			float anglecenterY = p.y;

			p.x =  (int)(FloatMath.cos(angle2) * (anglecenterX - cX) - FloatMath.sin(angle2) * 	(anglecenterY - cY ) + cX);
			p.y =  (int)(FloatMath.sin(angle2) * (anglecenterX - cX) + FloatMath.cos(angle2) * 	(anglecenterY - cY ) + cY);
		}
		baloon.setBaloonInPosition(p.x, p.y);		
	}

	/**
	 * Places the distance balloon at pinPoint under the given gesture transform.
	 */
	private void setPinInPosition(float scrollX, float scrollY, float Mscale, float centerTX, float centerTY, float cX, float cY) {
		setPinInPosition(baloonDistance, pinPoint, scrollX, scrollY, Mscale, centerTX, centerTY, cX, cY);
	}

	/**
	 * Returns the screen point nearest to toProject on the line through two map points, both
	 * converted to screen first. When clampToSegment is set, t is kept in [0, 1], so the result
	 * stays on the segment.
	 */
	public Point nearestPointOnLine(NavGeoPoint first,NavGeoPoint last,Point toProject, boolean clampToSegment) {

		Point dest = new Point();
		Point startPoint = new Point((int)first.getX(),(int)first.getY());
		Point endPoint = new Point((int) last.getX(),(int)last.getY());
		Point startScreenDst = new Point();
		Point endScreenDst = new Point();

		mExtents.MMToXy(startPoint, startScreenDst);
		mExtents.MMToXy(endPoint, endScreenDst);

		// Vector from the segment start to the touch (AP) and along the segment (AB), both in
		// pixels.
		double apx = toProject.x - startScreenDst.x;
		double apy = toProject.y - startScreenDst.y;
		double abx = endScreenDst.x -startScreenDst.x;
		double aby = endScreenDst.y -startScreenDst.y;

		// Given the projection of 'p' onto the line containing 'a' and 'b'
		// compute parameterized position q = a + t*(b - a)
		double ab2 = abx*abx + aby*aby;
		double ap_ab = apx*abx + apy*aby;
		// Example: A (0, 0), B (10, 0), P (4, 3): ab2 = 100, ap_ab = 40, t = 0.4, result (4, 0).
		// For P (15, 2), t = 1.5 is clamped to 1, giving (10, 0).
		double t = ap_ab / ab2;
		if (clampToSegment) {

			if (t < 0)
				t = 0;
			else if (t > 1)
				t = 1;

		}

		dest.set((int) (startScreenDst.x + abx * t), (int) (startScreenDst.y + aby * t));

		return dest;
	}

	/**
	 * Places any balloon at a map point under a gesture transform. The parameter shadows the field
	 * of the same name, since callers also pass route and lift balloons. The balloon is raised by
	 * half the pin height, by half a waypoint height when editing a route with no pins shown, and
	 * by nothing for type 8.
	 */
	private void setPinInPosition(BaloonBase baloonDistance, Point pinPoint, float scrollX, float scrollY, float Mscale, float centerTX, float centerTY, float cX, float cY) {

		boolean inv = invalidated;
		invalidated = true;
		Point p = getBaloonScreenCoords(pinPoint, scrollX,scrollY,Mscale,centerTX,centerTY);
		invalidated = inv;

		// Half a pin height is the default, and also the value for distance, tide, article and ski
		// pins.
		int h = pin1.getHeight() / 2;
		if(pinsEnabled() || isDisplayingTideAndCurrentPins() || isArticleShown|| skiIsShowing)
			h = pin1.getHeight() / 2;
		else
			if(editingRoute){
				h = WayPointView.getMinimumHeightHCS()/2;
			}

		if(baloonDistance.baloonType == 8)
			h = 0;

		if (angle != 0) {
			float angle2 = (float)Math.toRadians(angle);
			float anglecenterX = p.x;
			float anglecenterY = p.y;

			p.x =  (int)(FloatMath.cos(angle2) * (anglecenterX - cX) - FloatMath.sin(angle2) * (anglecenterY - cY ) + cX);
			p.y =  (int)(FloatMath.sin(angle2) * (anglecenterX - cX) + FloatMath.cos(angle2) * (anglecenterY - cY ) + cY);
		}

		// p is the shared destPoint returned by getBaloonScreenCoords, already rotated in place.
		if(baloonDistance != null)
			baloonDistance.setBaloonInPosition(p.x, p.y - h);
	}

	/**
	 * Places a balloon without a gesture transform. liftViewIndex 1 or 2 anchors it at the centre
	 * of route1 or route2 as currently laid out; any other value converts the map point.
	 */
	private void setPinInPosition(BaloonBase baloonDistance, Point pinPoint, int pinHeigth, int liftViewIndex) {

		Point p = null;
		// Index 0 and below use the map point; index 1 or 2 uses the pin's current layout.
		if(liftViewIndex > 0){

			if(liftViewIndex == 1 && route1 != null)
				p = new Point( (route1.getLeft()+route1.getRight())/2 , (route1.getTop() + route1.getBottom()) / 2);
			else if(liftViewIndex == 2&& route2 != null)
				p = new Point( (route2.getLeft()+route2.getRight())/2 , (route2.getTop() + route2.getBottom()) / 2);


		}else{
			// This identity call only recomputes while invalidated is true; otherwise it returns
			// destPoint from the previous call.
			p = getBaloonScreenCoords(pinPoint, 0,0,1,getWidth()/2,getHeight()/2);
		}

		if (angle != 0) {
			float angle2 = (float)Math.toRadians(angle);
			float anglecenterX = p.x;
			float anglecenterY = p.y;
			float centerTX = getWidth() /2;
			float centerTY = getHeight() /2;

			p.x =  (int)(FloatMath.cos(angle2) * (anglecenterX - centerTX) - FloatMath.sin(angle2) * (anglecenterY - centerTY) + centerTX);
			p.y =  (int)(FloatMath.sin(angle2) * (anglecenterX - centerTX) + FloatMath.cos(angle2) * (anglecenterY - centerTY) + centerTY);
		}

		if(baloonDistance != null && p != null)
			baloonDistance.setBaloonInPosition(p.x, p.y - pinHeigth);
	}

	/**
	 * Converts a map point to screen pixels for an optional scroll, scale and focus. It finds the
	 * map point under the focus, builds the view origin in map units for the transformed view,
	 * then scales the offset to pixels, with y flipped because map y grows northwards.
	 */
	private Point getBaloonScreenCoords(Point baloonPoint, float scrollX,
			float scrollY, float Mscale, float centerTX, float centerTY) {
		// With the identity transform and invalidated false, nothing is computed and the previous
		// destPoint is returned unchanged.
		if (invalidated || scrollX != 0 || scrollY != 0 || Mscale != 1) {
			// Pixels per map-size unit and metres per pixel after scaling: with Mscale 2 each
			// pixel covers half the metres.
			double scaleFactorP = (double) mExtents.mapSize / mExtents.maxSide;
			double mpp = (mExtents.metersPerPixel) / Mscale;

			int traCX, traCY;

			// Map coordinate under the gesture focus, the point kept fixed while scaling.
			mExtents.fxyToMM(centerTX, centerTY, tmpPoint);
			traCX = tmpPoint.x;
			traCY = tmpPoint.y;

			int center_x = mExtents.getWest()
					+ (int) (mExtents.metersPerPixel
							* (mExtents.maxSide * scaleFactorP) / 2.0);
			int center_y = mExtents.getNorth()
					- (int) (mExtents.metersPerPixel
							* (mExtents.maxSide * scaleFactorP) / 2.0);

			int x_interval = (int) (mExtents.mapSize * mpp / 2.0);
			int xs = (int) (scrollX * scaleFactorP * mpp);
			int ys = (int) (scrollY * scaleFactorP * mpp);
			// With Mscale 1 and no scroll, n = traCX - x_interval - (traCX - center_x) = center_x
			// - x_interval, so the focus drops out. Here n holds the x origin and w the y origin.
			int n = traCX - x_interval - xs
					- ((int) ((traCX - center_x) / Mscale));
			int w = traCY + x_interval + ys
					- ((int) ((traCY - center_y) / Mscale));

			// Identity example with scaleFactorP 1, mpp 10, maxSide 1000 and width 480: center_x -
			// x_interval is west, and originXP = west + 520 * 10 / 2 = west + 2600, the same
			// originX that recalculate produces.
			int originXP = (int) (n + (int) ((mExtents.maxSide - (getWidth()))
					* scaleFactor * mpp / 2.0));
			int originYP = w - (int) ((mExtents.maxSide - (getHeight()))
					* scaleFactor * mpp / 2.0);

			Point geoPoint = baloonPoint;
			// Continuing the example, a point at west + 3600 lands at x = (3600 - 2600) / 10 = 100
			// pixels.
			this.destPoint.x = (int) ((geoPoint.x - originXP) / mpp / scaleFactorP);
			this.destPoint.y = (int) ((originYP - geoPoint.y) / mpp / scaleFactorP);
		}

		return this.destPoint;
	}

	/**
	 * Runs on every layout pass: resizes the balloons and the canvas to the full overlay,
	 * recalculates the origin and relays every child from its map point.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// Balloons span the whole overlay and place their content themselves, so they only need
		// resizing when the overlay's size changes.
		if (changed) {
			baloonDistance.layout(left, top, right, bottom);
			baloonWayPoint.layout(left, top, right, bottom);
			baloon.layout(left, top, right, bottom);
			baloonRoute.layout(left, top, right, bottom);
			if (liftPinStart != null) {
				BaloonBase b = liftPinStart.getBaloon();
				if (b != null) {
					b.layout(left, top, right, bottom);
				}
			}
			if (liftPinEnd != null) {
				BaloonBase b = liftPinEnd.getBaloon();
				if (b != null) {
					b.layout(left, top, right, bottom);
				}
			}
			if (route1 != null) {
				BaloonBase b = route1.getBaloon();
				if (b != null) {
					b.layout(left, top, right, bottom);
				}
			}
			if (route2 != null) {
				BaloonBase b = route2.getBaloon();
				if (b != null) {
					b.layout(left, top, right, bottom);

				}
			}
		}
		Log.i(TAG, "onLayout");
		recalculate();
		setViewsInPosition();
		canvasView.layout(left, top, right, bottom);
		mSingleAppMainView.layout(left, top, right, bottom);
		// wp_width and wp_height end up equal, both set to the smaller of the two values computed
		// here.
		wp_width = right - left / 12;
		wp_height = bottom - top / 12;
		if (wp_width < wp_height) {
			wp_height = wp_width;
		} else
			wp_width = wp_height;
	}

	/**
	 * Derives the map coordinate of the view's top-left pixel from the extents and raises
	 * invalidated, so the next setViewsInPosition recomputes all bounds. It must run before
	 * setViewsInPosition whenever the extents or the view size change.
	 */
	private void recalculate() {
		scaleFactor = (double) mExtents.mapSize / mExtents.maxSide;
		// Half of the part of maxSide that does not fit the view width, turned into map units.
		// With mpp 10, maxSide 1000, width 480 and scaleFactor 1, originX = west + 2600.
		mExtents.originX = mExtents.getWest()
				+ (int) (mExtents.metersPerPixel * ((mExtents.maxSide - getWidth()) * scaleFactor) / 2.0);
		// Same for the vertical axis, subtracted from north because map y decreases downwards on
		// screen.
		mExtents.originY = mExtents.getNorth()
				- (int) (mExtents.metersPerPixel * ((mExtents.maxSide - getHeight()) * scaleFactor) / 2.0);
		invalidated = true;
	}

	/**
	 * Returns the database ids of everything under a screen point, joined as "id|id|...|-1".
	 * Markers with a positive id, the active track (its id, or -2 when unsaved) and the current
	 * route when a leg passes nearby are listed; for example "12|5|-1". The result always ends in
	 * "-1".
	 */
	public String doQuickInfo(int xi, int yi) {
		String res = "";
		Point touch;
		// When either coordinate is 0, the centre of the view is used instead.
		if (xi != 0 && yi != 0)
			touch = new Point(xi, yi);
		else
			touch = new Point(getWidth() / 2, getHeight() / 2);

		// Hit test uses each marker's current layout rectangle.
		for (int i = 0; i < markers.size(); i++) {
			GeoIconView element = markers.elementAt(i);
			element.getHitRect(tmpRect);
			if (tmpRect.contains(touch.x, touch.y)) {
				if (element.item.dbId > 0)
					res += element.item.dbId + "|";
			}
		}
		// Only tracks with at least two points can be hit.
		if (activeTrack != null && activeTrack.getTrack() != null
				&& activeTrack.getTrack().getPointCount() > 1) {
			try {
				Vector<Vector<Point3D>> segment = new Vector<Vector<Point3D>>();
				track.getPointsInsideRectForNtfFormat(new Point3D(mExtents
						.getWest(), mExtents.getSouth(), 0), new Point3D(
						mExtents.getEast(), mExtents.getNorth(), 0), 10,
						segment);
				Vector<Vector<Vector<Point3D>>> segments = new Vector<Vector<Vector<Point3D>>>();
				track.getPointsInsideRect(new Point3D(mExtents.getWest(),
						mExtents.getSouth(), 0), new Point3D(
						mExtents.getEast(), mExtents.getNorth(), 0), 10,
						segments);
				
				// Only the polylines from the first query are hit-tested.
				if (quickInfoFindLineVector(segment, touch)) {
					if (activeTrack.dbId > 0)
						res += activeTrack.dbId + "|";
					else
						res += "-2|";
				}
			} catch (ArrayStoreException ex) {
				Log.e(TAG, "ArrayStoreException:" + ex.toString());
			}
		}
		// Leg ends are the centres of the waypoint views, so the result depends on invalidated
		// just like getBoundsForView.
		if (getCurrentRoute() != null) {
			boolean found = false;
			Point tmpA = new Point();
			Point tmpB = new Point();
			for (int i = 0; i < waypoints.size() - 1; i++) {
				WayPointView wp1 = waypoints.elementAt(i);
				WayPointView wp2 = waypoints.elementAt(i + 1);
				Rect wp1R = getBoundsForView(wp1, tmpRect);
				int x1 = wp1R.left + wp1.getWidth() / 2;
				int y1 = wp1R.top + wp1.getHeight() / 2;
				Rect wp2R = getBoundsForView(wp2, tmpRect);
				int x2 = wp2R.left + wp2.getWidth() / 2;
				int y2 = wp2R.top + wp2.getHeight() / 2;
				tmpA.x = x1;
				tmpA.y = y1;
				tmpB.x = x2;
				tmpB.y = y2;
				found = Utils.isPointNearSegment(touch, tmpA, tmpB);
				if (found)
					break;
			}
			if (found)
				res += getCurrentRoute().dbId + "|";
		}
		return res + "-1";
	}

	/**
	 * True when the touch lies near any leg of the polylines, with each point converted from map
	 * to screen. A polyline with fewer than two points ends the search, so later polylines are not
	 * checked.
	 */
	private boolean quickInfoFindLineVector(Vector<Vector<Point3D>> segment,
			Point touch) {
		boolean found = false;
		for (Vector<Point3D> line : segment) {
			int lineSize = line.size();
			// break, not continue: the remaining polylines are skipped.
			if (lineSize < 2)
				break;
			Point3D p3 = line.get(0);

			Point gp = new Point();
			mExtents.MMToXy(p3, gp);
			int oldx = gp.x;
			int oldy = gp.y;

			// Each step tests the leg from the previous point to this one and keeps any earlier
			// match.
			for (int k = 1; k < lineSize; k++) {
				p3 = line.get(k);
				mExtents.MMToXy(p3, gp);

				found = found
						|| Utils.isPointNearSegment(touch, new Point(oldx,
								oldy), gp);
				oldx = gp.x;
				oldy = gp.y;

			}
			if (found)
				break;
		}
		return found;
	}

	/**
	 * Hit-tests the touch against the drawn ski route. On a match it returns the map point on the
	 * route nearest to the touch; otherwise null.
	 */
	private NavGeoPoint checkIfRouteIntersectPoint(Point touch) {
		NavGeoPoint intersect = null;
		Point gp = new Point();
		if (routePoints != null) {
			for (int i = 0; i < routePoints.size(); i++) {
				Vector<NavGeoPoint> seg = routePoints.elementAt(i);
				if (seg.size() >= 2) {
					NavGeoPoint p3 = seg.get(0);
					// Uses the canvas's own transform, so the test matches what is actually
					// painted, including a gesture in progress.
					canvasView.updatevalue(p3.getX(), p3.getY(), gp);
					int oldx = gp.x;
					int oldy = gp.y;
					for (int k = 1; k < seg.size(); k++) {
						p3 = seg.get(k);
						canvasView.updatevalue(p3.getX(), p3.getY(), gp);
						int xx1 = oldx;
						int yy1 = oldy;
						int xx2 = gp.x;
						int yy2 = gp.y;
						boolean found = Utils.isPointNearSegment(touch, new Point(
								xx1, yy1), new Point(xx2, yy2));
						if (found) {
							// idx is the index of the leg's start point in the polyline.
							int idx = k - 1;
							// ends both loops after this match
							i = routePoints.size();
							k = seg.size();
							intersect = new NavGeoPoint(p3.getX(), p3.getY());
							// Projects onto the segment from the polyline's first point to the leg
							// start, or to the last point when the first leg matched, clamped to
							// that segment.
							Point src = nearestPointOnLine(seg.firstElement(),
									idx <= 0 ? seg.lastElement() : seg.elementAt(idx),
									touch, true);
							Point dst = new Point();
							mExtents.xyToMM(src, dst);
							intersect.setCoords(dst.x, dst.y);
						}
					}
				}
			}
		}
		return intersect;
	}

	/**
	 * Hiding the general balloon also stops the lift highlight and drops its tag, which some
	 * callers save and restore around this call.
	 */
	public void hideBaloon() {
		liftPoints = null;
		liftAnimator.cancel();
		baloon.setVisibility(View.INVISIBLE);
		baloon.setTag(null);

	}

	public void hideBaloonDistance() {
		baloonDistance.setVisibility(View.INVISIBLE);
	}

	public boolean isDistanceVisible() {
		return (baloonDistance.getVisibility() == View.VISIBLE);
	}

	public boolean isBallonVisible() {
		return ((baloon != null) && baloon.getVisibility() == View.VISIBLE);
	}

	/**
	 * Lays out every child from its map point, or from its current layout when invalidated is
	 * false, adds the pending offsets, then resets the offsets, lowers invalidated and refreshes
	 * the scale line. Call recalculate first when extents changed.
	 */
	public void setViewsInPosition() {
		if (waypoints != null) {
			for (int i = 0; i < waypoints.size(); i++) {
				WayPointView wayPoint = waypoints.elementAt(i);
				ViewGroup parent = (ViewGroup) wayPoint.getParent();
				// Waypoint views come from the route and may still belong to another parent, so
				// they are moved here before layout.
				if (parent != this) {
					if (parent != null) {
						parent.removeView(wayPoint);
					}
					addView(wayPoint);
				}
				Rect tmp = getBoundsForView(wayPoint, tmpRect);
				// Computed bounds shifted by the pending pixel offset.
				wayPoint.layout(tmp.left + (int) offsetX, tmp.top
						+ (int) offsetY, tmp.right + (int) offsetX, tmp.bottom
						+ (int) offsetY);
				wayPoint.invalidate();
			}
		}
		if (markers != null) {
			for (int i = 0; i < markers.size(); i++) {
				Rect tmp = getBoundsForView(markers.elementAt(i), tmpRect);
				markers.elementAt(i).layout(tmp.left + (int) offsetX,
						tmp.top + (int) offsetY, tmp.right + (int) offsetX,
						tmp.bottom + (int) offsetY);
				markers.elementAt(i).invalidate();
			}
		}

		// Distance pins are laid out even when hidden, so they are already in place when shown.
		Rect tmp = getBoundsForView(pin1, tmpRect);
		pin1.layout(tmp.left + (int) offsetX, tmp.top + (int) offsetY,
				tmp.right + (int) offsetX, tmp.bottom + (int) offsetY);
		pin1.invalidate();

		tmp = getBoundsForView(pin2, tmpRect);
		pin2.layout(tmp.left + (int) offsetX, tmp.top + (int) offsetY,
				tmp.right + (int) offsetX, tmp.bottom + (int) offsetY);
		pin2.invalidate();

		tmp = getBoundsForView(route1, tmpRect);
		route1.layout(tmp.left + (int) offsetX, tmp.top + (int) offsetY,
				tmp.right + (int) offsetX, tmp.bottom + (int) offsetY);
		route1.invalidate();

		tmp = getBoundsForView(route2, tmpRect);
		route2.layout(tmp.left + (int) offsetX, tmp.top + (int) offsetY,
				tmp.right + (int) offsetX, tmp.bottom + (int) offsetY);
		route2.invalidate();

		// The identity conversion inside only recomputes while invalidated is still true here,
		// which it is when recalculate ran first.
		setPinInPosition(baloonDistance, pinPoint, pin1.getHeight() / 2, 0);
		tmp = getBoundsForView(viewFinder, tmpRect);
		viewFinder.layout(tmp.left + (int) offsetX, tmp.top + (int) offsetY,
				tmp.right + (int) offsetX, tmp.bottom + (int) offsetY);
		viewFinder.invalidate();
		tmp = getBoundsForView(stillViewFinder, tmpRect);
		stillViewFinder.layout(tmp.left + (int) offsetX, tmp.top
				+ (int) offsetY, tmp.right + (int) offsetX, tmp.bottom
				+ (int) offsetY);
		tmp = getBoundsForView(liftPinStart, tmpRect);
		liftPinStart.layout(tmp.left + (int) offsetX, tmp.top + (int) offsetY,
				tmp.right + (int) offsetX, tmp.bottom + (int) offsetY);
		// Lift balloons are re-placed only while their pins are visible, with invalidated forced
		// true for the conversion.
		if (liftPinStart != null
				&& liftPinStart.getVisibility() == View.VISIBLE) {
			boolean inv = invalidated;
			invalidated = true;
			BaloonBase endBaloon = liftPinStart.getBaloon();
			setPinInPosition(endBaloon, liftPinStart.getPoint(),
					liftPinStart.getHeight() / 2, 0);
			invalidated = inv;
		}
		tmp = getBoundsForView(liftPinEnd, tmpRect);
		liftPinEnd.layout(tmp.left + (int) offsetX, tmp.top + (int) offsetY,
				tmp.right + (int) offsetX, tmp.bottom + (int) offsetY);
		if (liftPinEnd != null && liftPinEnd.getVisibility() == View.VISIBLE) {
			boolean inv = invalidated;
			invalidated = true;
			BaloonBase endBaloon = liftPinEnd.getBaloon();
			setPinInPosition(endBaloon, liftPinEnd.getPoint(),
					liftPinEnd.getHeight() / 2, 0);
			invalidated = inv;
		}
		// The track pin is a child only during playback.
		if (isPlayback) {
			tmp = getBoundsForView(trackPinView, tmpRect);
			trackPinView.layout(tmp.left + (int) offsetX,
					tmp.top + (int) offsetY, tmp.right + (int) offsetX,
					tmp.bottom + (int) offsetY);
		}
		// The route balloon's map anchor is kept in its tag.
		if (baloonRoute != null && baloonRoute.getVisibility() == View.VISIBLE) {
			boolean inv = invalidated;
			invalidated = true;
			Point pos = (Point) baloonRoute.getTag();
			setPinInPosition(baloonRoute, pos, 0, 0);
			invalidated = inv;

		}
		stillViewFinder.invalidate();
		canvasView.invalidate();

		// Offsets are used once; from here on getBoundsForView reuses current layouts until the
		// next recalculate.
		offsetX = offsetY = 0;
		invalidated = false;
		if (nf == null)
			nf = NumberFormat.getInstance();
		// These run with invalidated already false, so the pins keep their current layouts.
		if (isTidePinEnabled || isCurrentPinEnabled)
			setTideAndCurrentPinsInPosition();
		if (isArticleShown || skiIsShowing)
			setArticlePinsInPosition();
		// setBaloonInPosition forces invalidated itself, so the general balloon is still
		// recomputed.
		if (isBallonVisible())
			setBaloonInPosition();
		
		updateScaleLine();
		animateCanvas = false;
		gpsIconView.bringToFront();
	}

	/**
	 * Updates the scale bar text to the distance covered by the bar across the view centre. Both
	 * ends are converted to a distance with Utils.getDistance in the chosen units.
	 */
	public void updateScaleLine() {

		if (scaleLine != null) {
			
			float scale = getContext().getResources().getDisplayMetrics().density;
			
			int scaleLineW = (int) (NMainView.SCALE_LINE_WIDTH * scale);
			
			// Midpoint of the visible extents in map coordinates.
			int centerX = (int) (mExtents.getEast() + (mExtents.getWest() - mExtents.getEast()) / 2);
			int centerY = (int) (mExtents.getSouth() + (mExtents.getNorth() - mExtents.getSouth()) / 2);
			
			float mapFactor = (float) mExtents.maxSide / mExtents.mapSize;
			
			// Half the bar width in map units. With a 100 dp bar at density 2 (200 pixels), mpp 5
			// and mapFactor 1: 5 * 100 = 500, so the ends are 1000 map units apart.
			double centerScale = mExtents.metersPerPixel * (scaleLineW / 2) / mapFactor;
			
			TextView distance = ((TextView) scaleText);
			
			// Bar ends placed symmetrically around the centre.
			int x1 = (int) (centerX - centerScale);
			int x2 = (int) (centerX + centerScale);
			
			// wrap x coordinates around the antimeridian
			if (x1 < -20038300L) {
				x1 += 40076600L;
			}
			
			if (x1 > 20038300L) {
				x1 -= 40076600L;
			}
			
			if (x2 < -20038300L) {
				x2 += 40076600L;
			}

			if (x2 > 20038300L) {
				x2 -= 40076600L;
			}
			
			// Both ends share centerY, so this is a horizontal distance.
			String di = Utils.getDistance(distanceUnits, x1, centerY, x2, centerY);

			
			// In sight mode only the sight's scale text is updated.
			if(!inSightEnabled){
			distance.setText(di);
			distance.invalidate();
			}
			if(scaleSightsLine != null){
				TextView scaleSightsLineTv = ((TextView) scaleSightsLine);
				scaleSightsLineTv.setText("");
				scaleSightsLineTv.setText(di);
				scaleSightsLineTv.invalidate();
			}
		}

	}

	public void showBaloon() {
		baloon.setVisibility(View.VISIBLE);
	}

	/**
	 * Screen bounds of a child. With invalidated false it is the child's current layout; otherwise
	 * the map point is converted with recalculate's origin and scaleFactor, the child's minimum
	 * size is centred on it, and the centre is rotated by the map angle around the view centre.
	 */
	private Rect getBoundsForView(GeoItemView b, Rect out) {
		int newLeft, newTop, newRight, newBottom;
		// This branch makes bounds cheap between recalculations, but they then ignore any change
		// to the child's map point.
		if (!invalidated) {
			out.set(b.getLeft(), b.getTop(), b.getRight(), b.getBottom());
		} else {

			Point geoPoint = b.getPoint();

			// Example: originX 1000, mpp 10, scaleFactor 1, point x 3000 gives newLeft 200; a
			// 40-pixel-wide view then spans 180 to 220.
			newLeft = (int) ((geoPoint.x - mExtents.originX) / mExtents.metersPerPixel / scaleFactor);
			newTop = (int) ((mExtents.originY - geoPoint.y) / mExtents.metersPerPixel / scaleFactor);
			newLeft -= b.getSuggestedMinimumWidth() / 2;
			newRight = newLeft + b.getSuggestedMinimumWidth();
			newTop -= b.getSuggestedMinimumHeight() / 2;
			newBottom = newTop + b.getSuggestedMinimumHeight();
			// The swaps keep left not greater than right and top not greater than bottom.
			if (newRight < newLeft) {
				int f = newRight;
				newRight = newLeft;
				newLeft = f;
			}
			if (newBottom < newTop) {
				int f = newTop;
				newTop = newBottom;
				newBottom = f;
			}

			out.set(newLeft, newTop, newRight, newBottom);


			// rotate the view center around the screen center by the map angle
			if (angle != 0) {
				// Only the centre is rotated and the half sizes kept, so the box stays
				// axis-aligned. At 90 degrees with view centre (240, 400), a centre at (340, 400)
				// moves to (240, 500).
				float angle2 = (float) Math.toRadians(angle);
				int anglecenterX = out.left + (out.right - out.left) / 2;
				int anglecenterY = out.top + (out.bottom - out.top) / 2;
				int centerTX = (int) getWidth() / 2;
				int centerTY = (int) getHeight() / 2;

				int newCenterX = (int) ((FloatMath.cos(angle2)
						* (anglecenterX - centerTX) - FloatMath.sin(angle2)
						* (anglecenterY - centerTY)) + centerTX);
				int newCenterY = (int) ((FloatMath.sin(angle2)
						* (anglecenterX - centerTX) + FloatMath.cos(angle2)
						* (anglecenterY - centerTY)) + centerTY);
				int halfSideX = (out.right - out.left) / 2;
				int halfSideY = (out.bottom - out.top) / 2;
				Log.i(TAG, "getBoundsForView newCenterX:" + newCenterX
						+ " newCenterY:" + newCenterY);
				out.set(newCenterX - halfSideX, newCenterY - halfSideY,
						newCenterX + halfSideX, newCenterY + halfSideY);

			}
		}
		return out;
	}

	/**
	 * locationMode must not be null here. Course-up linked mode shows the plain icon pointing up;
	 * compass mode shows the compass icon at the last bearing; other modes only reset the icon
	 * image.
	 */
	public void toggleGpsIcon() {
		switch (locationMode) {
		case COURSEUP_LINKED:
			gpsIconView.setIconId(R.drawable.gps);
			gpsIconView.setBearing(0);
			break;
		case COMPASS:
			gpsIconView.setIconId(R.drawable.compass);
			gpsIconView.setBearing(getOldBearingAngle());
			break;
		default:
			gpsIconView.setIconId(R.drawable.gps);
			break;
		}

	}
;
	
	/**
	 * Starts a 500 ms slide for each child from its current layout to its newly computed bounds.
	 * The overlay's own empty animation ends at the same time, and its end handler then lays
	 * everything out at those bounds. Callers run recalculate first so the targets come from the
	 * new extents.
	 */
	private void doAnimation() {
		Log.i(TAG, "doAnimation");
        if(waypoints != null) {
            for (int i = 0; i < waypoints.size(); i++) {
                Rect tmp = getBoundsForView(waypoints.elementAt(i), tmpRect);
                TranslateAnimation tr = new TranslateAnimation(0, tmp.left - waypoints.elementAt(i).getLeft(), 0, tmp.top - waypoints.elementAt(i).getTop());
                tr.setDuration(500);
                waypoints.elementAt(i).startAnimation(tr);
            }
        }
		// The GPS icon is not animated while it is hidden.
		for (int i = 0; i < markers.size(); i++) {
			if (gpsIconView.getVisibility() != View.INVISIBLE || !markers.elementAt(i).equals(gpsIconView)) {
				Rect tmp = getBoundsForView(markers.elementAt(i), tmpRect);
				TranslateAnimation tr = new TranslateAnimation(0, tmp.left - markers.elementAt(i).getLeft(), 0, tmp.top - markers.elementAt(i).getTop());
				tr.setDuration(500);
				markers.elementAt(i).startAnimation(tr);
			}
		}
		
		// The second pin is animated together with the first, since both are shown or hidden
		// together.
		if(pin1.getVisibility()==View.VISIBLE){
			Rect tmp = getBoundsForView(pin1, tmpRect);
			TranslateAnimation tr = new TranslateAnimation(0, tmp.left - pin1.getLeft(), 0, tmp.top - pin1.getTop());
			tr.setDuration(500);
			pin1.startAnimation(tr);
			
			tmp = getBoundsForView(pin2, tmpRect);
			tr = new TranslateAnimation(0, tmp.left - pin2.getLeft(), 0, tmp.top - pin2.getTop());
			tr.setDuration(500);
			pin2.startAnimation(tr);
		}
		// The still viewfinder moves with the main one.
		if(viewFinder.getVisibility()==View.VISIBLE){
			Rect tmp = getBoundsForView(viewFinder, tmpRect);
			TranslateAnimation tr = new TranslateAnimation(0, tmp.left - viewFinder.getLeft(), 0, tmp.top - viewFinder.getTop());
			tr.setDuration(500);
			viewFinder.startAnimation(tr);
			
			tmp = getBoundsForView(stillViewFinder, tmpRect);
			tr = new TranslateAnimation(0, tmp.left - stillViewFinder.getLeft(), 0, tmp.top - stillViewFinder.getTop());
			tr.setDuration(500);
			stillViewFinder.startAnimation(tr);
		}
		// for tide and current
        doTidesAndCurrentAnimation();
		// empty animation on the overlay itself, so that onAnimationEnd
		// repositions all children when it finishes
		TranslateAnimation tr = new TranslateAnimation(0, 0, 0, 0);
		tr.setDuration(500);
		tr.setFillAfter(true);
		startAnimation(tr);
	}
	
	/**
	 * Builds a marker from its database id, adds it and relays everything so it appears at its map
	 * position.
	 */
	public void addMarker(int dbId) {
		Drawable markerIcon = getContext().getResources().getDrawable(R.drawable.icon_);
		GeoIcon ic = Utils.buildGeoIconFromId(getContext(), dbId);
		Context con = getContext();
		GeoIconView itemProv = (GeoIconView)ic.createView(con);
		markers.add(itemProv);
		addView(itemProv);
		// The marker is first laid out at the icon size; setViewsInPosition below then places it.
		markerIcon.setBounds(0, 0, markerIcon.getIntrinsicHeight(), markerIcon.getIntrinsicWidth());
		itemProv.layout(0, 0, markerIcon.getIntrinsicHeight(), markerIcon.getIntrinsicWidth());
		recalculate();
        setViewsInPosition();
	}
	
	/**
	 * Drops every pan offset here and in the canvas, then recalculates the origin and the scale
	 * text.
	 */
	public void resetScroll(){
		offsetX=0;
		offsetY=0;
		canvasView.offsetX=0;
		canvasView.offsetY=0;
		canvasView.resetOffset();
		recalculate();
        updateScaleLine();
	}


	/**
	 * Forces all children to be recomputed from their map points after the map angle changed.
	 */
	public void invalidateForRotation(){
		invalidated=true;
        mSingleAppMainView.resetCanvas();
        setViewsInPosition();
		canvasView.invalidate();
		invalidate();
	}

	/**
	 * Runs when the overlay's own empty animation ends. The view is hidden while everything is
	 * relaid from the new extents, so no frame shows children at a mix of old and new positions.
	 */
	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
		// Hidden during relayout and shown again at the end of this method.
		setVisibility(View.INVISIBLE);
		invalidated = true;
        setViewsInPosition();
		canvasView.clearAnimation();
        mSingleAppMainView.scaleSingleAppMainView();
        mSingleAppMainView.clearAnimation();
        setVisibility(View.VISIBLE);
	}

	/**
	 * Ignored while an overlay animation is still running.
	 */
	public void zoomWithAnimation(AnimationSet as, MapInfos extents) {
		if (!isGoing()){
            animateCanvas = true;
            // The canvas draws with the target extents' maxSide until the next onDraw resets
            // tmpExtents.
            tmpExtents = extents;
            AnimationSet animationSet = as;
            // The caller must pass an AnimationSetCloneable; any other AnimationSet throws
            // ClassCastException.
            AnimationSetCloneable asc = (AnimationSetCloneable)animationSet;
            recalculate();

            as.setDuration(500);
            // Each view gets its own clone, since one Animation instance cannot run on several
            // views.
            canvasView.startAnimation(asc.clone());

            if (isSingleAppEnabled()) {
                mSingleAppMainView.clearAnimation();
                mSingleAppMainView.startAnimation(asc.clone());
            }
            doAnimation();
        }
	}

    public boolean isSingleAppEnabled() {
        return mSingleAppMainView.getVisibility() == VISIBLE;
    }

	/**
	 * Ignored while an animation runs. With animate and a set, the canvas animates and children
	 * slide; with animate and no set, only the origin is recalculated; without animate the final
	 * layout is applied at once through onAnimationEnd.
	 */
	public void resetCenter(boolean animate, AnimationSet as, MapInfos extents) {
		if (!isGoing()){
            recalculate();
            animateCanvas = true;
            if (animate) {
                if (as != null) {
                    if (extents != null)
                        tmpExtents = extents;
                    AnimationSet animationSet = as;
                    AnimationSetCloneable asc = (AnimationSetCloneable) animationSet;
                    canvasView.startAnimation(asc.clone());
                    doAnimation();
                }
            } else {
                // Called directly, so the relayout happens without waiting for an animation.
                onAnimationEnd();
            }
        }
	}

    /**
     * Shows the distance pins if needed, sets their map points and lays them out from those
     * points. Callers force invalidated true so the bounds are computed, not reused.
     */
    public void movePins(int x1, int y1, int x2, int y2) {
        // Showing hidden pins goes through togglePins, which itself calls movePins with pin1
        // already visible, so the recursion stops there.
        if(pin1.getVisibility() != View.VISIBLE)
            togglePins();
        hideBaloonDistance();
        toggledPin= true;
        // Map coordinates of both pins.
        pin1.getGeoItem().setXY(x1, y1);
        pin2.getGeoItem().setXY(x2, y2);


        Rect bounds = getBoundsForView(pin1, tmpRect);
        pin1.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
        bounds = getBoundsForView(pin2, tmpRect);
        pin2.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
        pin1.invalidate();
        pin2.invalidate();
        pin1.bringToFront();
        pin2.bringToFront();

        // Refreshes the distance balloon text and position for the new pin spots.
        NOverlayView.this.setDistanceForPins();
        canvasView.invalidate();
    }

    /**
     * Scans children from index 0, the bottom of the drawing order, and returns the first
     * GeoItemView hit, so with overlapping items the lower one wins; null when nothing is hit.
     */
    private GeoItemView getTouchedObject(Point p) {
		GeoItemView ret=null;
		for (int i=0; i<getChildCount(); i++) {
			View v=getChildAt(i);
			if (v instanceof GeoItemView) {
				if (((GeoItemView)v).isTouchedByPoint(p)) {
					ret=(GeoItemView)v;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Drags a ski-route pin picked by onLongPress. It only acts on a LiftPinView whose balloon is
	 * hidden, and keeps the pin one pin height above the finger.
	 */
	private void moveTouchedRoutePin(float x, float y){
        boolean shouldReturn = true;
        try{
            // A pin that is not a LiftPinView throws ClassCastException and is not moved.
            shouldReturn = !(selectedRoutePin != null && ((LiftPinView) selectedRoutePin).getBaloon().getVisibility() != VISIBLE);

        } catch (ClassCastException e){
            shouldReturn = true;
        }

        if(shouldReturn)
            return;

		// Matches the lift animation started in onLongPress, so the pin does not jump when the
		// drag begins.
		float newY= (y-selectedRoutePin.getHeight());
		selectedRoutePin.clearAnimation();
		float rotatedX=x;
		float rotatedY=newY;
		// Children are laid out unrotated and then rotated by angle, so a screen point is rotated
		// back by -angle before converting to map coordinates.
		if (angle!=0){
			float angle=-(float)Math.toRadians(this.angle);
			float anglecenterX=x;
			float anglecenterY=newY;
			float centerTX=getWidth()/2;
			float centerTY=getHeight()/2;
			rotatedX=(float)(FloatMath.cos(angle)*(anglecenterX-centerTX)-FloatMath.sin(angle)*(anglecenterY-centerTY))+centerTX;
			rotatedY=(float)(FloatMath.sin(angle)*(anglecenterX-centerTX)+FloatMath.cos(angle)*(anglecenterY-centerTY))+centerTY;
		}		

        // Map position of the un-rotated point becomes the pin's new location.
        mExtents.fxyToMM(rotatedX, rotatedY, moveToDst);
		selectedRoutePin.moveTo(moveToDst);
		selectedRoutePin.layout((int)x-(selectedRoutePin.getWidth()/2), (int)newY-(selectedRoutePin.getHeight()/2), (int)x+(selectedRoutePin.getWidth()/2),(int)newY+(selectedRoutePin.getHeight()/2));
		selectedRoutePin.invalidate();
	}
	
	/**
	 * Drags movingView to a screen point. Waypoints move only while the route is in edit mode and
	 * the still viewfinder never moves. A distance pin dropped over the GPS icon snaps onto it and
	 * is marked connected, so later GPS updates carry it along.
	 */
	private void moveTouchedObject(float x, float y) {
		if (movingView!=null && movingView.isItemMovable() && !(movingView instanceof WayPointView && ( getCurrentRoute()==null || !getCurrentRoute().isInEditMode()))) {
            // The still viewfinder stays put even though it is movable.
            if(movingView == stillViewFinder)
                return;
			float rotatedX=x;
			float rotatedY=y;
			if (angle!=0){
				float angle=-(float)Math.toRadians(this.angle);
				float anglecenterX=x;
				float anglecenterY=y;
				float centerTX=getWidth()/2;
				float centerTY=getHeight()/2;
				rotatedX=(float)(FloatMath.cos(angle)*(anglecenterX-centerTX)-FloatMath.sin(angle)*(anglecenterY-centerTY))+centerTX;
				rotatedY=(float)(FloatMath.sin(angle)*(anglecenterX-centerTX)+FloatMath.cos(angle)*(anglecenterY-centerTY))+centerTY;
			}

			// Whichever pin is being dragged takes the balloon.
			if (movingView instanceof PinView){
				togglePinIcon();
				// Uses the raw screen point, since the GPS check compares with the icon's
				// on-screen position.
				boolean intersect=((PinView)movingView).hcsCheckIfIntersectWithGps((int)x, (int)y);
				if(intersect){
					if(pin1.equals(movingView)){
						pin1.connected=true;
						pin2.connected=false;
					}else if(pin2.equals(movingView)){
						pin2.connected=true;
						pin1.connected=false;
					}
					Point gpsPoint=((PinView)movingView).getGpsPoint();
					movingView.layout(
							gpsPoint.x-movingView.getWidth()/2, 
							gpsPoint.y-movingView.getHeight()/2, 
							gpsPoint.x+movingView.getWidth()/2,
							gpsPoint.y+movingView.getHeight()/2);

					setDistanceForPins();
					movingView.invalidate();
					canvasView.invalidate();
					return;
				}
				else
					((PinView)movingView).connected=false;
			}

			// Map coordinate under the un-rotated finger.
			mExtents.fxyToMM(rotatedX, rotatedY, moveToDst);

			movingView.moveTo(moveToDst);
			if(movingView instanceof PinView){
				setDistanceForPins();
			}
			else if(movingView instanceof WayPointView){
				// The moved waypoint becomes the selected one and the editor refreshes its
				// figures.
				int no = ((WayPoint)((WayPointView)movingView).item).getNo();
				getCurrentRoute().setSelectedWaypoint(no);
				if(mEditRouteController!=null)
					mEditRouteController.updateRouteData();
				hideBaloonWaypoint();
			}
			// The view is centred on the raw screen point, which already includes the rotation.
			movingView.layout((int)x-movingView.getWidth()/2, (int)y-movingView.getHeight()/2, (int)x+movingView.getWidth()/2, (int)y+movingView.getHeight()/2);
			movingView.invalidate();
			canvasView.invalidate();
		}
	}
	
	/**
	 * The dragged pin gets the plain pin icon and owns the balloon, the other gets the attach
	 * icon; then the distance balloon moves to its new owner.
	 */
	private void togglePinIcon() {
		try{
			GeoItemView tmpView=movingView;
			if(tmpView.equals(pin1)){
				pin1.setIconId(R.drawable.pin);
				baloonPin=pin1;
				pin2.setIconId(R.drawable.pinattach);				
			}
			else if(tmpView.equals(pin2)){
				pin2.setIconId(R.drawable.pin);
				baloonPin=pin2;
				pin1.setIconId(R.drawable.pinattach);
			}
			setDistanceForPins();
		}catch(Exception ex){
			Log.e(TAG,"could not toogle pin icon:"+ex.toString(), ex);
		}
	}

    /**
     * Straight-line distance in pixels, truncated; (0, 0) to (3, 4) gives 5. Returns 0 when either
     * point is null, so a move before any press never cancels the long tap.
     */
    private int distanceAmongPoints(Point startPoint, Point endPoint)
    {
    	int pointsDistance = 0;
    	if(startPoint != null && endPoint != null)
    	{
    		int xDistance = startPoint.x - endPoint.x;
    		int yDistance = startPoint.y - endPoint.y;
	        pointsDistance = (int)Math.sqrt(Math.pow(xDistance,2) + Math.pow(yDistance,2));
    	}
    	return pointsDistance;
    }
    	
    	
    /**
     * Implements the long tap that adds waypoints while editing a route: a press on empty map
     * schedules TinyLongTapRunnable, and lifting the finger or moving it too far cancels it.
     */
    private void handleCustomLongTap(View v, MotionEvent e)
    {
        switch (e.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // A press on a child cancels any pending long tap instead of starting one.
                Point containerStartPoint = new Point((int)e.getX(), (int)e.getY());
                GeoItemView touchedView = getTouchedObject(containerStartPoint);

                if (touchedView == null)
                {
                    if(mTinyLongTapRunnable == null)
                        mTinyLongTapRunnable = new TinyLongTapRunnable(e.getX(), e.getY());
                    else
                        mTinyLongTapRunnable.setPoints(e.getX(), e.getY());

                    // The delay is 200 ms whether or not the route already has more than one
                    // point.
                    long delay = 200L;

                    if(mEditRouteController != null &&
                            mEditRouteController.getRoute() != null &&
                            mEditRouteController.getRoute().getPoints() != null &&
                            mEditRouteController.getRoute().getPointCount() > 1)
                        delay = 200L;

                    v.postDelayed(mTinyLongTapRunnable, delay);
                }
                else
                    v.removeCallbacks(mTinyLongTapRunnable);
                break;
            case MotionEvent.ACTION_UP:
                // Clearing the start point here lets the undo button act again.
                mStartPoint = null;
                v.removeCallbacks(mTinyLongTapRunnable);
                break;
            case MotionEvent.ACTION_MOVE:
                // At density 2 the finger may drift 20 pixels before the long tap is cancelled.
                int threshold =10;
                Point containerEndPoint = new Point((int)e.getX(), (int)e.getY());
                int pointsDistance = distanceAmongPoints(mStartPoint, containerEndPoint);
                if(pointsDistance > threshold*testdensity)
                    v.removeCallbacks(mTinyLongTapRunnable);
                break;
        }
    }
	
	/**
	 * Touch entry point. The long-tap logic sees every event first, then the gesture detector;
	 * only events the detector does not consume reach the switch, which drags route pins and
	 * waypoints and commits a dropped route pin.
	 */
	public boolean onTouch(View v, MotionEvent e) {
		float rotatedX = e.getX();
		float rotatedY = e.getY();
		if (angle!=0){
			float angle=-(float)Math.toRadians(this.angle);
			float anglecenterX=rotatedX;
			float anglecenterY=rotatedY;
			float centerTX=getWidth()/2;
			float centerTY=getHeight()/2;
			rotatedX=(float)(Math.cos(angle)*(anglecenterX-centerTX)-Math.sin(angle)*(anglecenterY-centerTY))+centerTX;
			rotatedY=(float)(Math.sin(angle)*(anglecenterX-centerTX)+Math.cos(angle)*(anglecenterY-centerTY))+centerTY;
		}

		// Must run before the detector so the long tap is scheduled or cancelled for every event.
		handleCustomLongTap(v, e);
		int touchCounter=e.getPointerCount();
		// Multi-finger events also go to the default ViewGroup handling.
		if (touchCounter!=1) {
			super.onTouchEvent(e);
		}

		// onDown consumes presses on children, so the switch below mostly sees moves and releases.
		if(detector.onTouchEvent(e)){
			return true;		
		}
		switch (e.getAction()){
		case MotionEvent.ACTION_MOVE:
		    // A long-pressed route pin follows the finger.
		    if(selectedRoutePin != null){
		    	moveTouchedRoutePin(e.getX(), e.getY());
		    }
			// A waypoint being edited follows a single finger, with its magnifying lens shown.
			if(movingView!=null && editingRoute && movingView instanceof WayPointView && touchCounter==1){
				startP.x=(int)e.getX();
				startP.y=(int)e.getY();
				((WayPointView)movingView).setLens();
				moveTouchedObject(startP.x, startP.y);
				return true;		
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			break;
		case MotionEvent.ACTION_OUTSIDE:
			break;
		case MotionEvent.ACTION_UP:
			// On release a dragged route pin hands its new map point to SkiRouteManager as the
			// first point for route1 or the second point otherwise.
			SkiRouteManager mRouteManager = SkiRouteManager.getInstance();
			if(selectedRoutePin != null){
				selectedRoutePin.clearAnimation();
				if(selectedRoutePin.equals(route1)){
					mRouteManager.setFirstPoint(new NavGeoPoint(selectedRoutePin.getGeoItem().getPoint().x, selectedRoutePin.getGeoItem().getPoint().y), this);
					FlurryAgent.endTimedEvent(" Route - First pin drop down by tap on map");
				} else
					mRouteManager.setSecondPoint(new NavGeoPoint(selectedRoutePin.getGeoItem().getPoint().x, selectedRoutePin.getGeoItem().getPoint().y), this);
				selectedRoutePin = null;
			}
			startP.x=(int)e.getX();
			startP.y=(int)e.getY();
            // Ends any drag: the waypoint lens is cleared, views redraw and movingView is reset.
            if(movingView!=null) {
                if(movingView instanceof WayPointView)
                    ((WayPointView)movingView).resetLens();
                movingView.invalidate();
			    canvasView.invalidate();
				movingView=null;
				return true;	
            }
			
		}		
		return false;
	}

	/**
	 * Adds a waypoint at a screen point and returns its view when the navigation module is
	 * present. The point is un-rotated, snapped to the GPS position when close, converted to map
	 * coordinates and inserted after the leg it touches, or appended.
	 */
	private WayPointView addWayPoint(float x, float y) {
		int size, temp;
		WayPointView wpViewAdded = null;
        if(getCurrentRoute() != null) {
			getCurrentRoute().getPoints();
            Point dst=new Point();
			if(mPreferences == null)
				mPreferences = getContext().getSharedPreferences("BRINOTOR_SETTINGS_NavSkiEUFree", 0);
            boolean isNav = Utils.isNavigationModuleAvailable(getContext());
            float rotatedX = x;
            float rotatedY = y;
            if (angle!=0){
                float angle=-(float)Math.toRadians(this.angle);
                float anglecenterX=rotatedX;
                float anglecenterY=rotatedY;
                float centerTX=getWidth()/2;
                float centerTY=getHeight()/2;
                rotatedX=(float)(FloatMath.cos(angle)*(anglecenterX-centerTX)-FloatMath.sin(angle)*(anglecenterY-centerTY))+centerTX;
                rotatedY=(float)(FloatMath.sin(angle)*(anglecenterX-centerTX)+FloatMath.cos(angle)*(anglecenterY-centerTY))+centerTY;
            }
            size = waypoints.size();
            // Taps within the gps_adjust_radius of the GPS position snap onto it.
            Point adjustXY = adjust((int)rotatedX, (int)rotatedY, mExtents, getContext(), getResources().getInteger(R.integer.gps_adjust_radius));
            mExtents.fxyToMM(adjustXY.x, adjustXY.y, dst);
			// Example: with 3 points, a tap near the leg from point 1 to point 2 gives 1; a tap
			// elsewhere gives 3, the point count, meaning append.
			temp = getNextIndex(rotatedX, rotatedY);
            // With START_FROM_GPS on, the first waypoint of an empty route gets a start point
            // before it.
            boolean isStartFromGPS = mPreferences.getBoolean("START_FROM_GPS", false);

            if(isNav)
			{
				WayPoint tmp;
                // appending at the end of the route, otherwise inserting after the index
                boolean firstPoint = (size == temp ? true : false);
                // temp equal to size means append; the first point of an empty route gets label 1.
                if(firstPoint){
					int label = size;
					// When the route is empty a start point is added first, at the GPS position or
					// above the tapped point.
					if(temp == 0){
						label = 1;
						if(isStartFromGPS && !isStartPointFromGPSDeleted)
							addStartPointBasedOnLocation(dst);
					}
					tmp = new WayPoint(dst, -1, label);
					wpViewAdded = getCurrentRoute().addPoint(tmp, getContext());
				} else {
                    // Inserted after the touched leg's start. For index 1 the new point goes in at
                    // 2 with label 2.
                    tmp = new WayPoint(dst, -1, ++temp);
                    wpViewAdded = getCurrentRoute().addPointAt(tmp, getContext(), temp);
                }
				if(mEditRouteController!=null)
					mEditRouteController.updateRouteData();
			}
			else
			{
                // Without the navigation module the point is always appended, and the undo button
                // appears once the route has points.
                WayPoint tmp = new WayPoint(dst, -1, temp +1);
				getCurrentRoute().addPoint(tmp, getContext());
				if (getCurrentRoute().getPointCount() > 0)
                {
                    undo.setVisibility(VISIBLE);
                    if (routeInfoContainer!=null)
                    {
                        routeInfoContainer.setVisibility(VISIBLE);
                    }
                }
			}
			// Refreshes the total distance, then relays so the new waypoint shows at its map
			// position.
			updateRouteDistanceTextView(getCurrentRoute().getPoints());
            recalculate();
			setViewsInPosition();
			invalidate();
			this.requestLayout();
		}
		return wpViewAdded;
	}

	/**
	 * Shows the sum of leg distances; a route with zero or one point shows 0.
	 */
	private void updateRouteDistanceTextView(Vector<WayPoint> routePoints) {
		float totD = 0f;
		for (int i = routePoints.size(), j = 1; j < i; ++j) {
			WayPoint p1 = routePoints.elementAt(j-1);
			WayPoint p2 = routePoints.elementAt(j);
			totD += NavManager.syncGetDistance(p1.getX(), p1.getY(), p2.getX(), p2.getY());
		}
		SettingsData s = SettingsData.getInstance(null);
		if (routeDistanceTextView != null) {
			routeDistanceTextView.setVisibility(View.VISIBLE);
			routeDistanceTextView.setText(Utils.getDistanceText(totD, s));
		}
	}
	
	/**
	 * Adds the route start point: at the GPS position when location is enabled and known,
	 * otherwise 50 dp above the tapped point.
	 */
	private void addStartPointBasedOnLocation(Point dst){
		NLocationManager manager = null;
		
		try {
			manager = NLocationManager.getInstance();
		} catch (Exception e){
			e.printStackTrace();
		}
		
		// A last GPS point of (0, 0) counts as no position yet.
		if ((manager!= null)
				&& manager.isEnabled()
				&& ! manager.getLastGpsPoint().equals(0, 0))
		{
			addFirstPointFromGPS();
		}
		else
		{
			addFirstPointWithOffset(dst);
		}
	}

	/**
	 * Appends a start point placed 50 dp above the given map point.
	 */
	private WayPointView addFirstPointWithOffset(Point dst){
		float density = getResources().getDisplayMetrics().density;
		// 50 dp in map units; at density 2 and 3 metres per pixel that is 300. Map y grows north,
		// so adding it moves the point up the screen.
		int yOffset = (int) (50.0f * density * mExtents.metersPerPixel);
		Point pointWithOffset = new Point(dst.x, dst.y + yOffset);
		WayPoint startPointWithOffset = new WayPoint(pointWithOffset, -1, 0); 
		return getCurrentRoute().addPoint(startPointWithOffset, getContext());
	}
	
	/**
	 * Inserts the GPS icon's map position as waypoint 0.
	 */
	private WayPointView addFirstPointFromGPS(){
		Point gpsPoint = new Point(gpsIconView.item.getX(), gpsIconView.item.getY());
		WayPoint gpsWayPoint = new WayPoint(gpsPoint, -1, 0);
		return getCurrentRoute().addPointAt(gpsWayPoint, getContext(), 0);
	}

	/**
	 * Returns the index of the leg whose screen segment passes within 5 dp of the point, the point
	 * count when none does (append), or -1 when no route exists. Without the navigation module it
	 * always returns the point count.
	 */
	public int getNextIndex(float x, float y) {
		int ind = -1;
		boolean found = false;
		// With no route the method returns -1.
		if (RouteManager.hasRoute()) {
			if (Utils.isNavigationModuleAvailable(getContext())) {
				Point tmpA = new Point(), tmpB = new Point();
				Point touch = new Point((int) x, (int) y);
				
				// Leg ends are the centres of the waypoint views' computed bounds.
				for (int i = 0; i < waypoints.size() - 1; i++) {
					WayPointView wp1 = waypoints.elementAt(i);
					WayPointView wp2 = waypoints.elementAt(i + 1);
					
					Rect wp1R = getBoundsForView(wp1, tmpRect);
					int x1 = (int) wp1R.left + wp1.getWidth() / 2;
					int y1 = (int) wp1R.top + wp1.getHeight() / 2;
					
					Rect wp2R = getBoundsForView(wp2, tmpRect);
					int x2 = (int) wp2R.left + wp2.getWidth() / 2;
					int y2 = (int) wp2R.top + wp2.getHeight() / 2;
					
					tmpA.x = x1;
					tmpA.y = y1;
					tmpB.x = x2;
					tmpB.y = y2;
					// rotate both segment ends around the view center when the map is rotated
					if (angle != 0) {
						float angle2 = -(float) (Math.toRadians(angle));
						float anglecenterX = x1;
						float anglecenterY = y1;
						float centerTX = getWidth() / 2;
						float centerTY = getHeight() / 2;
						tmpA.x = (int) (FloatMath.cos(angle2) * (anglecenterX - centerTX) - FloatMath.sin(angle2)
								* (anglecenterY - centerTY) + centerTX);
						tmpA.y = (int) (FloatMath.sin(angle2) * (anglecenterX - centerTX) + FloatMath.cos(angle2)
								* (anglecenterY - centerTY) + centerTY);

						anglecenterX = x2;
						anglecenterY = y2;
						tmpB.x = (int) (FloatMath.cos(angle2) * (anglecenterX - centerTX) - FloatMath.sin(angle2)
								* (anglecenterY - centerTY) + centerTX);
						tmpB.y = (int) (FloatMath.sin(angle2) * (anglecenterX - centerTX) + FloatMath.cos(angle2)
								* (anglecenterY - centerTY) + centerTY);
					}
					// The touch was already un-rotated by addWayPoint, so both leg ends are
					// un-rotated too before comparing.
					found = Utils.isPointNearSegment(touch, tmpA, tmpB, FIVEPX_INDPI, 100.0);
					if (found) {
						return i;
					}
				}
			}
			// No leg matched: append after the last point.
			if (!found) {
				return getCurrentRoute().getPointCount();
			}
		}
		return ind;
	}

	/**
	 * Makes sure the GPS icon is a child and in the marker list. With c false it is shown
	 * unconditionally; with c true it is shown and moved only when location is enabled and known,
	 * and false means it was not shown.
	 */
	public boolean showGpsIcon(boolean c) {
		addGPSView();
		if (!markers.contains(gpsIconView))
			markers.add(gpsIconView);
		gpsIconView.bringToFront();
		// The icon is brought to front before being shown.
		if (!c) {
			gpsIconView.setVisibility(View.VISIBLE);
			return true;
		} else {
			NLocationManager manager;
			try {
				manager = NLocationManager.getInstance();
				Point lastloc = manager.getLastGpsPoint();
				// A last point of (0, 0) counts as no position.
				if (manager.isEnabled() && !lastloc.equals(0, 0)) {
					gpsIconView.item.setPoint(lastloc);
					gpsIconView.setVisibility(View.VISIBLE);
					return true;
				}
				return false;
			} catch (Exception e) {
				return false;
			}
		}
	}
	
	/**
	 * Moves the GPS icon here from any other parent, since addView throws for a view that already
	 * has one.
	 */
	private void addGPSView(){
		if (gpsIconView.getParent() != this) {
			if (gpsIconView.getParent() != null) {
				((ViewGroup) gpsIconView.getParent()).removeView(gpsIconView);
			}
			addView(gpsIconView);
		}
	}

	public void hideGpsIcon() {
		gpsIconView.setVisibility(View.INVISIBLE);
	}

	public void setHandler(Handler mapHandler) {
		this.mapHandler = mapHandler;
	}

	/**
	 * Removes the route's waypoint views and stops listening to route changes; does nothing when
	 * there is no route.
	 */
	public void removeActiveRoute() {
		if (getCurrentRoute() != null) {
			hideBaloonDistance();
			hideBaloonWaypoint();
			hideBaloon();
			// Works on an empty vector when waypoints is already null.
			Vector<WayPointView> rout = (waypoints == null) ? (new Vector<WayPointView>()) : waypoints;
			for (int i = 0; i < rout.size(); i++) {
				removeView(rout.elementAt(i));
			}
			RouteManager.removeRouteChangeListener(this);
			waypoints = null;
			canvasView.invalidate();
		}
	}

	/**
	 * Replaces the ski route polylines. With null it also hides the route balloon, both route pins
	 * and their balloons; the lift balloons are removed in every case.
	 */
	private void setActiveSkiRoute(Vector<Vector<NavGeoPoint>> r, Vector<Vector<NavGeoPoint>> rtPoints) {
		if (r == null) {
			if (baloonRoute != null)
				baloonRoute.setVisibility(View.GONE);
		}
		routePoints = r;
		tempRoutePoints = rtPoints;
		if (r == null) {
			route1.getBaloon().setVisibility(View.GONE);
			route2.getBaloon().setVisibility(View.GONE);
			route1.setVisibility(View.GONE);
			route2.setVisibility(View.GONE);
		}
		invalidate();
		removeLiftsBaloon();
	}

	/**
	 * Sets only the visible polylines and clears the hidden copy.
	 */
	public void setActiveSkiRoute(Vector<Vector<NavGeoPoint>> r) {
		setActiveSkiRoute(r, null);
	}

	/**
	 * Takes the route's waypoint views, selects the first, and makes the next GPS update in
	 * console mode rebuild navigation data.
	 */
	public void setActiveRoute() {
		waypoints = getCurrentRoute().getPointViews(getContext());
		getCurrentRoute().setSelectedWaypoint(0);
		firstFixInRouteConsole = true;

		invalidate();
	}

	/**
	 * Puts both viewfinders on a map point and lays them out at once.
	 */
	private void moveViewFinder(int x, int y) {

		viewFinder.getGeoItem().setXY(x, y);
		stillViewFinder.getGeoItem().setXY(x, y);

		Rect bounds = getBoundsForView(viewFinder, tmpRect);
		viewFinder.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);

		bounds = getBoundsForView(stillViewFinder, tmpRect);
		stillViewFinder.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);

		viewFinder.invalidate();
		stillViewFinder.invalidate();
	}

	/**
	 * Moves only the main viewfinder and relays everything from map coordinates.
	 */
	public void moveViewFinderOnGps(int x, int y) {
		viewFinder.getGeoItem().setXY(x, y);
		invalidated = true;
		setViewsInPosition();
	}

	/**
	 * Shows or hides both viewfinders and the move layout together; showing also moves them to (x,
	 * y).
	 */
	public void toggleUGCComponents(int x, int y, String url, String name) {
		ugc_name = name;
		if (viewFinder.getVisibility() == View.VISIBLE) {
			viewFinder.setVisibility(View.GONE);
			stillViewFinder.setVisibility(View.GONE);
			ugc_move.setVisibility(View.GONE);
		} else {
			viewFinder.setVisibility(View.VISIBLE);
			stillViewFinder.setVisibility(View.VISIBLE);
			ugc_move.setVisibility(View.VISIBLE);
			moveViewFinder(x, y);
		}
		canvasView.invalidate();
	}

	/**
	 * Toggles the distance pins at their current map points: hides them when shown, or shows them
	 * there.
	 */
	public void togglePinsKeepingPosition () {
		final Point p1p = pin1.getPoint(), p2p = pin2.getPoint();
		togglePins (p1p.x, p1p.y, p2p.x, p2p.y);
	}

	/**
	 * Shows the pins around the view centre, the second 88 pixels to the right; at 10 metres per
	 * pixel that is 880 map units. Hides them when already shown.
	 */
	public void togglePins() {
		final Point cent = new Point();
		mExtents.fxyToMM(getWidth() / 2f, getHeight() / 2f, cent);
		// Converts 88 pixels to map units using the current scale.
		togglePins(cent.x, cent.y, cent.x + (int) (88.0 * mExtents.metersPerPixel), cent.y);
	}
	public void togglePins(Point pin1, Point pin2, int pinHavingBalloon){
		restorePinsPosition(pin1, pin2, pinHavingBalloon);
	}

	/**
	 * Shows both pins at saved points and gives the balloon to pin 1 or 2. Icons and GPS
	 * attachment are reset whichever pin owns the balloon.
	 */
	public void restorePinsPosition(Point pin1, Point pin2, int pinHavingBalloon){

		this.pin1.setVisibility(View.VISIBLE);
		this.pin2.setVisibility(View.VISIBLE);

		try {
			invalidated = true;
			// 1 gives pin1 the balloon; any other value gives it to pin2, matching
			// getPinIndexHavingBalloon.
			switch(pinHavingBalloon){
			case 1:
				baloonPin = this.pin1;
				break;
			case 2:
				baloonPin = this.pin2;
				break;
			default:
				baloonPin = this.pin2;
				break;
			}

			movePins(pin1.x, pin1.y, pin2.x, pin2.y);
			showBaloonDistance();
			invalidated = false;
			// invalidated is lowered before the icons change; the later setViewsInPosition reuses
			// these layouts.
			this.pin1.setIconId(R.drawable.pinattach);
			this.pin2.setIconId(R.drawable.pin);
			this.pin1.bringToFront();
			this.pin2.bringToFront();
			this.pin1.connected = false;
			this.pin2.connected = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		toggledPin = true;
		setDistanceForPins();
		canvasView.invalidate();

	}

	/**
	 * Hides both pins when shown; otherwise shows them at the given map points with pin2 owning
	 * the balloon, and attaches pin1 to GPS when the GPS icon covers the view centre.
	 */
	public void togglePins(int x1, int y1, int x2, int y2) {
		// Hiding ends the timed analytics event that showing started.
		if (pin1.getVisibility() == View.VISIBLE) {
			FlurryAgent.endTimedEvent("Home Screen - Time spent using distance");
			pin1.setVisibility(View.INVISIBLE);
			pin2.setVisibility(View.INVISIBLE);
			hideBaloonDistance();
		} else {
			// Showing starts a timed analytics event.
			FlurryAgent.logEvent("Home Screen - Time spent using distance", true);
			pin1.setVisibility(View.VISIBLE);
			baloonPin = pin2;
			pin2.setVisibility(View.VISIBLE);

			try {
				showBaloonDistance();
				invalidated = true;
				// Both pins are placed at the given map coordinates.
				movePins(x1, y1, x2, y2);
				pin1.connected = false;
				pin2.connected = false;
				pin1.setIconId(R.drawable.pinattach);
				pin2.setIconId(R.drawable.pin);
				invalidated = false;

				// attach the first pin to the GPS position when the GPS icon is at the view center
				if (gpsIconView != null) {
					if (gpsIconView.getVisibility() == View.VISIBLE) {
						gpsIconView.getHitRect(tmpRect);
						if ((tmpRect.contains((int) (getWidth() / 2f), (int) (getHeight() / 2f)))) {
							pin1.connected = true;
							pin1.bringToFront();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			toggledPin = true;
			setDistanceForPins();
		}
		canvasView.invalidate();
	}

	/**
	 * The pins are shown and hidden together, so pin1's visibility stands for both.
	 */
	public boolean pinsEnabled() {
		return pin1.getVisibility() == View.VISIBLE;
	}

	/**
	 * Removes every marker whose database id matches.
	 */
	public void removeMarker(int id) {
		for (int i = 0; i < markers.size(); i++) {
			if (markers.elementAt(i).item.dbId == id) {
				removeView(markers.elementAt(i));
				markers.remove(markers.elementAt(i));
			}
		}
	}
	
	/**
	 * Detaches all markers; during playback the GPS icon stays attached and in the list.
	 */
	public void removeAllMarkers(){
		GeoIconView current = null;
		for (int i = 0; i < markers.size(); i++) {
			GeoIconView v = markers.elementAt(i);
			// Playback keeps the GPS icon view.
			if (isPlayback && v instanceof GpsIconView)
				current = v;
			else
				removeView(v);
		}
		markers.removeAllElements();
		if (current != null)
			markers.add(current);
	}

	/**
	 * Shows the icon only when a position is already known.
	 */
	@Override
	public void gpsEnabled() {
		showGpsIcon(true);
	}

	@Override
	public void gpsDisabled() {

	}

	/**
	 * Handles at most one update per second and drops the rest. Updates at 0, 600 and 1200 ms
	 * after the last handled one: the 600 ms one is dropped and the 1200 ms one handled.
	 */
	@Override
	public void gpsUpdated(Location location) {
		final long ct = System.currentTimeMillis();
		// Updates arriving sooner are discarded, not queued.
		if (ct - lastUpdatedTime > 1000) {
			udateOverlays(location);
			lastUpdatedTime = ct;
		}
	}
	
	/**
	 * Applies one GPS update: moves and orients the GPS icon, updates speed and navigation, moves
	 * any distance pin attached to GPS and relays the view.
	 */
	private void udateOverlays(Location location) {
		SettingsData settings = SettingsData.getInstance(null);
		// Converts latitude and longitude to map coordinates.
		Point newMMPoint = NavManager.latLongToMm(location);
		gpsIconView.item.setPoint(newMMPoint);
		gpsIconView.bringToFront();
		// COMPASS uses the last rotation's start bearing; the linked and navigation modes add the
		// GPS course to it; course-up unlinked adds the course to the rotation offset; other modes
		// point up.
		switch (locationMode) {
			case COMPASS:
				gpsIconView.setBearing(getOldBearingAngle());
				break;
			case LINKED:
			case UNLINKED:
			case NAVIGATION_LINKED_MODE:
			case NAVIGATION_UNLINKED_MODE:
				gpsIconView.setBearing(getOldBearingAngle() + location.getBearing());
				break;
			case COURSEUP_UNLINKED:
				gpsIconView.setBearing(getBearingOffsetForCourseUpMode() + location.getBearing());
				break;
			default:
				gpsIconView.setBearing(0);
				break;
		}

		// The icon's speed is in metres per second as reported by the Location.
		float speed = location.getSpeed();
		gpsIconView.setSpeed(speed);
		
		// False means the icon is shown even without a position check.
		showGpsIcon(false);
		
		//RouteNavigationConsole update
		updateRouteConsoleData(location, settings);
		
		// Restarting the timer means the speed label resets only after five seconds without
		// updates.
		mHandler.removeCallbacks(speedRemover);
		mHandler.postDelayed(speedRemover, 5000);

		speedMgr.updateSpeed(speed, routeInConsole, mEditRouteController, mRouteNavigationConsole, isMainScreen(), settings);
		
		if (pin1.getVisibility() == View.VISIBLE) {
			if (pin1.connected) {
				// setBaloon returns early while movingView is a viewfinder, so movingView points
				// at the pin during the update and is then restored.
				final GeoItemView back = movingView;
				movingView = pin1;
				pin1.item.setPoint(newMMPoint);
				setDistanceForPins();
				setBaloonInPosition();
				movingView = back;
			} else if (pin2.connected) {
				final GeoItemView back = movingView;
				movingView = pin2;
				pin2.item.setPoint(newMMPoint);
				setDistanceForPins();
				setBaloonInPosition();
				movingView = back;
			}
		}
		// Full relayout is skipped while the map is animating.
		if (!animationGoing) {
			recalculate();
			setViewsInPosition();
		}
	}
	
	@Deprecated
	public void refreshSkiSpeedUnit () {
		speedMgr.refreshSkiSpeedUnit();
	}
	
	/**
	 * Feeds the update into route navigation: converts the speed unit, sets up NavigationData on
	 * the first update, updates it, moves the active leg when the target changes and pushes
	 * figures to the console.
	 */
	private void updateRouteConsoleData(Location location, SettingsData settings) {
		Point newMMPoint = NavManager.latLongToMm(location);
		final NavGeoPoint fix = new NavGeoPoint(newMMPoint.x, newMMPoint.y);
		float cog = location.getBearing();
		float speed = location.getSpeed();
		// NavigationData gets metres per second; only the console speed is converted.
		final float msSpeed = location.getSpeed();
		// convert m/s to the speed unit matching the distance units
		switch (settings.distanceUnits) {
			case 2:
				speed *= Utils.MStoNM;
				break;
			case 3:
				speed *= Utils.MStoMI;
				break;
			default:
				speed *= 3.6;
				break;
		}
		// On the first update in console mode the active leg is reset and navigation data is
		// rebuilt from this position.
		if (routeInConsole && firstFixInRouteConsole) {
			getCurrentRoute().setActiveLeg(-1);
			getNavigationInfo(newMMPoint);
			firstFixInRouteConsole = false;
		}

		if ((navData != null) && (waypoints != null)) {
			// activeWp is read before updateRouteNavigationData runs, so setActiveLeg uses the
			// target index from before this fix. With an empty waypoints vector the clamp gives -1,
			// which still passes the size check and calls setActiveLeg(-1).
			int activeWp = navData.getTargetWPIndex();
			if (activeWp >= waypoints.size()) {
				activeWp = waypoints.size() - 1;
			}
			if (waypoints != null && activeWp < waypoints.size()) {
				Log.e(TAG + "/RM", "Setting targetWP from gpsUpdate: " + activeWp);
				getCurrentRoute().setActiveLeg(activeWp);
			}
			
			//navigation data update
			navData.updateRouteNavigationData(fix, msSpeed, cog);
			// When the status is 1 after the update, the new target index becomes both the active
			// leg and the selected waypoint.
			if (navData.getTargetStatus() == 1) {
				final int newTarget = navData.getTargetWPIndex();
				if (waypoints != null && newTarget < waypoints.size() && getCurrentRoute() != null) {
					Log.e(TAG + "/RM", "Setting selected from gpsUpdate: " + activeWp);
					getCurrentRoute().setActiveLeg(newTarget);
					getCurrentRoute().setSelectedWaypoint(newTarget);
				}
			}
			
			// The console is only fed while navigating with the navigation module present.
			if (routeInConsole) {
				if (Utils.isNavigationModuleAvailable(getContext())) {
					//route navigation data update
					final RouteNavigationData routeNavData = new RouteNavigationData();
					routeNavData.setDistanceUnits(settings.getDistanceUnits());
					routeNavData.setSpeedUnits(settings.getSpeedUnits());
					if (waypoints != null && activeWp < waypoints.size()) {
						routeNavData.setActiveWaypoint(activeWp);
					}
					routeNavData.setTimeToWaypointSeconds(navData.getShip2ActiveWpTimeInsecs());
					routeNavData.setDistanceToWaypoint(Utils.convertDistance(settings.distanceUnits, navData.getShip2ActiveWpDistance()));
					routeNavData.setTimeToEndSeconds(navData.getShip2LastWpTimeInsecs());
					routeNavData.setDistanceToEnd(Utils.convertDistance(settings.distanceUnits, navData.getShip2LastWpDistance()));
					// Speeds are capped at 999.9 for the console display.
					if (speed > 999.9f) {
						speed = 999.9f;
					}
					routeNavData.setBrg(navData.getShip2ActiveWpCourse());
					routeNavData.setSpeed(speed);
					routeNavData.setCog(cog);
					
					if (mRouteNavigationConsole != null) {
						mRouteNavigationConsole.onDataChanged(routeNavData);
						showRouteNavigationConsole();
					}
				}
			}
		}
	}

	/**
	 * Same as removeActiveRoute.
	 */
	public void clearWayPointView() {
		removeActiveRoute();
	}

	/**
	 * Enters route editing: replaces stale waypoint views with the route's own, listens to route
	 * changes and shows either the editor controls or the undo button and distance text.
	 */
	public void enableEditing() {
		// The static flag is set first, so touch handlers allow waypoint dragging straight away.
		editingRoute = true;
		final int size = getCurrentRoute().getPointCount();
		// Waypoint views from an earlier route are detached before the current ones are taken.
		if (this.waypoints != null) {
			if (!waypoints.equals(getCurrentRoute().getPointViews(getContext()))) {
				removeActiveRoute();
			}
		}
		RouteManager.addRouteChangeListener(this);
		waypoints = getCurrentRoute().getPointViews(getContext());
		routeEditing = true;
		// With the navigation module the editor is refreshed only when the route has a leg, that
		// is more than one point.
		if (Utils.isNavigationModuleAvailable(getContext())) {
			if (size > 1 && mEditRouteController != null) {
				mEditRouteController.updateRouteData();
			}
			WayPointViewModuleNavigation.setRouteInConsole(false);
			WayPointViewModuleNavigation.setRouteInEditing(true);
		} else {
			updateRouteDistanceTextView(getCurrentRoute().getPoints());
			if (size > 0) {
				undo.setVisibility(View.VISIBLE);
				if (routeDistanceTextView != null) {
					routeDistanceTextView.setVisibility(View.VISIBLE);
				}
				if (routeInfoContainer != null) {					
					routeInfoContainer.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Leaves route editing. With the navigation module, a route of exactly one point gets a start
	 * point inserted before it, at the GPS position or, with no position yet, the centre of the
	 * visible map.
	 */
	public void disableEditing() {
		editingRoute = false;
		if (Utils.isNavigationModuleAvailable(getContext())) {
			if ((getCurrentRoute() != null) && (getCurrentRoute().getPointCount() == 1)) {
				NLocationManager loc = null;
				try {
					loc = NLocationManager.getInstance();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				// Starts from the GPS icon's map position.
				Point dst = new Point(gpsIconView.item.getX(), gpsIconView.item.getY());
				// without a GPS fix, start the route from the center of the visible map
				if (!loc.isEnabled()
						|| !loc.getFirstFixReceived())
				{
					// Centre of the visible extents in map coordinates.
					int x = mExtents.getWest() + ((mExtents.getEast() - mExtents.getWest()) / 2);
					int y = mExtents.getSouth() + ((mExtents.getNorth() - mExtents.getSouth()) / 2);
					dst.set(x, y);
				}
			
				// Inserted at index 0 so the single point becomes the destination.
				WayPoint tmp = new WayPoint(dst, -1, 0);
				getCurrentRoute().addPointAt(tmp, getContext(), 0);
				canvasView.invalidate();
				WayPointViewModuleNavigation.setRouteInEditing(false);
				WayPointViewModuleNavigation.setRouteInConsole(false);
			}
		} else {
			// Without the navigation module only the route controls are hidden.
			if (routeInfoContainer != null) {
				routeInfoContainer.setVisibility(View.GONE);
			}
			hideRouteUndoButton();
		}
		routeEditing = false;
	}

    /******************************* UGC Objects  **************************************/

    public boolean isMovingUGCObjects() {
			// The move layout's visibility stands for UGC move mode; ugc_move must be present in
			// the layout.
			return ugc_move.getVisibility() == View.VISIBLE;
		}
	
	public void hideRouteUndoButton() {
		if (undo!=null)
			undo.setVisibility(View.GONE);
	}
	
	public boolean isEditingRoute() {
		return routeEditing;
	}
	
	/**
	 * Refreshes the distance and bearing between the two pins. With a pin owning the balloon, a
	 * fresh type 3 balloon is placed at that pin; with none, the existing text is updated unless
	 * toggledPin is set, in which case the flag is cleared and nothing changes.
	 */
	public void setDistanceForPins() {
		if (pin1.getVisibility() == View.VISIBLE) {
			int x1 = pin1.item.getPoint().x;
			int y1 = pin1.item.getPoint().y;
			int x2 = pin2.item.getPoint().x;
			int y2 = pin2.item.getPoint().y;
			// Bearing from pin1 to pin2 in whole degrees.
			int bear = (int)Utils.getAngle(x1, y1, x2, y2);
			String distance = Utils.getDistance(distanceUnits, x1, y1, x2, y2);
			
			try {
				// Any exception while updating the balloon is swallowed.
				PinView tmp = baloonPin;
				
				if (tmp == null) {
					
					if (!toggledPin) {
						if (baloonDistance != null) {
							TextView baloonTitle = (TextView) baloonDistance.findViewById(R.id.baloon_title);
							if (baloonTitle != null)
								baloonTitle.setText(distance);
							TextView baloonSubtitle = (TextView) baloonDistance.findViewById(R.id.baloon_subtitle);
							if (baloonSubtitle != null) 
								baloonSubtitle.setText(bear+"°");
						}
					}
					else {
						this.toggledPin = false;
					}
				}
				else {
					// Rebuilds the distance balloon's layout at the balloon-owning pin on every
					// call.
					setBaloon(tmp.getPoint().x, tmp.getPoint().y, -1, distance, bear+"°", 3, null, null);
				}
			}
			catch (Exception e) {
			}
		}
	}

    
    /**
     * Shows a wind balloon with speed, direction and position, and rotates its icon by the wind
     * angle plus 180 degrees. Nothing happens with no info or at scales above 1618 metres per
     * pixel.
     */
    public void refreshWindBaloon(WindViewController.WindInfo wi) {
		Log.i(TAG, "refreshWindBaloon is wi null? "+(wi==null)+" mmp  "+mExtents.metersPerPixel);
    	if (mExtents.metersPerPixel>1618.0 || wi==null)
    		return;
    	float lastWindX = wi.latitude;
    	float lastWindY = wi.longitude;
  		// Converts the wind's latitude and longitude to map coordinates.
  		int[]p = NavManager.syncLatLongToMm(lastWindX, lastWindY);
        Point mm = new Point(p[0], p[1]);
    	Location l = new Location("");
    	l.setLatitude(wi.latitude);
    	l.setLongitude(wi.longitude);
    	Log.i(TAG, "refreshWindBaloon "+wi.latitude+" - "+wi.longitude+", angle: "+wi.angle);
        setBaloon(mm.x, mm.y, R.drawable.nil_icon, 
        		getResources().getString(R.string.wind)+"\n"+(int)wi.speed+" kts - "+(int)wi.angle+" ° "+wi.nswe, 
        		Utils.LatLongRep(l).elementAt(0)+" - "+Utils.LatLongRep(l).elementAt(1), 2, "", null);
        // Finds the wind layout's image just inflated into the general balloon.
        RotableImageView im = (RotableImageView)findViewById(R.id.baloon_image);
		im.setRotation((int)wi.angle+180);
		Matrix matrix=new Matrix();
        Rect bound = wi.icon.getBounds();
        matrix.postRotate(wi.angle+180, (bound.right-bound.left)/2, (bound.bottom-bound.top)/2);
		im.setImageMatrix(matrix);
		im.setImageDrawable(wi.icon);
		im.setScaleType(ImageView.ScaleType.MATRIX);
    }
    
    /**
     * With the ski route fully chosen (state 5), shows the route length at the touched point on
     * the route; otherwise hides that balloon. Without force, p is a screen touch that must hit
     * the route; with force, p is taken as map coordinates and used directly.
     */
    public void loadDistanceBetweenRoutePins(Point p, boolean force) {
		SkiRouteManager manager = SkiRouteManager.getInstance();
		if (manager != null) {
			int state = manager.getCurrentState();
			NavGeoPoint intersect = null;
			// Hit-tests the drawn route; null means the touch missed it.
			if (!force)
				intersect = checkIfRouteIntersectPoint(p);
			else {
				// Forced points skip the hit test.
				intersect = new NavGeoPoint(p.x, p.y);
			}
			// Only state 5 shows the route length.
			if (intersect != null && 
					state == 5) {
				if (baloonRoute.getVisibility() == VISIBLE) 
					baloonRoute.setVisibility(GONE);
				float distance = manager.getRouteLength();
				setBaloon((int)intersect.getX(), (int)intersect.getY(), null, String.valueOf(distance), 
						"", 8, "", null);
				FlurryAgent.logEvent("152. Route - distance balloon on the screen");
			}
			else {
				if (baloonRoute.getVisibility() == VISIBLE) 
					baloonRoute.setVisibility(GONE);
			}
		}
    }
    
    public void loadDistanceBetweenRoutePins(Point p) {
    	loadDistanceBetweenRoutePins(p, false);
    }
    
	/**
	 * Handles a confirmed single tap. Ski route states 1 and 2 take the tap as the first or second
	 * route point; then come station and article modes, the open balloon, waypoint selection in
	 * console mode and wind info, in that order.
	 */
	public boolean singleTap(MotionEvent e) {
		SkiRouteManager mRouteManager = SkiRouteManager.getInstance();
		if (mRouteManager != null) {
			int state = mRouteManager.getCurrentState();
			// The tap is converted without undoing the rotation.
			if (state == 1) {
				Point p = new Point();
				mExtents.fxyToMM(e.getX(), e.getY(), p);
				NavGeoPoint gp = new NavGeoPoint(p.x, p.y);
				mRouteManager.setFirstPoint(gp, this);

				return true;
			} else if (state == 2) {
				Point p = new Point();
				mExtents.fxyToMM(e.getX(), e.getY(), p);
				NavGeoPoint gp = new NavGeoPoint(p.x, p.y);
				mRouteManager.setSecondPoint(gp, this);

				return true;
			}
		}
		// In station and article modes a tap only hides the distance balloon and is never
		// consumed.
		if (isCurrentPinEnabled || isTidePinEnabled || isArticleShown) {
			if(baloonDistance.getVisibility() == View.VISIBLE) {
				baloonDistance.setVisibility(View.INVISIBLE);
				return false;
			}
			return false;
		}
		
		float x = e.getX();
		float y = e.getY();	
		// undo the map rotation so the touch matches the unrotated views
		if (angle !=0) {
			float angle = (float) -Math.toRadians(this.angle);	
		    float cx = getWidth()/2;
		    float cy = getHeight()/2;

		    x = FloatMath.cos(angle) * (e.getX()-cx) - FloatMath.sin(angle) * (e.getY()-cy) + cx;
		    y = FloatMath.sin(angle) * (e.getX()-cx) + FloatMath.cos(angle) * (e.getY()-cy) + cy;
		}
		// The balloon's hit rectangle is unrotated, so the tap is compared after undoing the
		// rotation.
		Rect r = tmpRect;
		baloon.getHitRect(r);
		boolean hitted = r.contains((int)x, (int)y);
		// A tap outside an open balloon closes it; a tap on it acts like its button.
		if (isBallonVisible()) {
				if (!hitted) {
					hideBaloon();
				}
				else {
					onClick(findViewById(R.id.baloon_button));
				}
			return false;

		}
		
		// In console mode a tapped waypoint becomes the navigation target; the tap is consumed
		// whatever was hit.
		if (routeInConsole) {
			tmpPoint.set((int)e.getX() , (int)e.getY());
			movingView = getTouchedObject(tmpPoint);
			if (movingView != null && movingView instanceof WayPointView) {
				WayPointView tmpView = (WayPointView) movingView;
				int no = ((WayPoint)tmpView.item).getNo();
				
				//handle first point hyp 
				if (no == 0)
					no = 1;
				// The start waypoint is never made the target; 0 becomes 1.
				if (no != 0 && navData != null) {
					setCurrentWaypointIndex(no);
	            }
				invalidate();
			}
            return true;
		}
		else if (winds != null ) {
			// The wind controller looks up the wind at the un-rotated tap.
			WindViewController.WindInfo wi = winds.getWindInfo((int)x, (int)y);
			if (wi != null)
				refreshWindBaloon(wi);
			return true;
		}
	
		return false;
	}
	
	/**
	 * In edit mode a waypoint change only refreshes the editor and hides the delete balloon;
	 * activeLeg is not read.
	 */
	public void changeWPInEditMode(int activeLeg) {
		if (mEditRouteController != null) {
			mEditRouteController.updateRouteData();
		}
		hideBaloonWaypoint();
		invalidate();
	}

	public void setWinds(WindViewController wi) {
		winds = wi;
	}

	/**
	 * Leaves playback: removes the track pin and relays; exceptions are swallowed.
	 */
	public void unsetPlaybackMode() {
		try {
			isPlayback = false;
			removeView(trackPinView);
			setViewsInPosition();
			invalidate();
		}
		catch (Exception e) {}
	}
	
    /**
     * Sets the track drawn on the canvas. In playback mode markers are cleared, except the GPS
     * icon, and the track pin starts at the track's first point.
     */
    public void setTrack(TrackItem track, boolean isPlayback) {
    	activeTrack = track;
    	this.isPlayback = isPlayback;
    	// removeAllMarkers sees the new isPlayback value and keeps the GPS icon.
    	if (isPlayback)
    		removeAllMarkers();
    	if (track != null) {  
    		this.track = track.getTrack();  
        	// Only the first point is used to place the track pin.
        	if (isPlayback) {
        		TrackPoint outFirst = new TrackPoint(0, 0, 0, 0l);
        		TrackPoint outLast = new TrackPoint(0, 0, 0, 0l);
        		this.track.getFirstAndLast(outFirst, outLast);
        		trackPinView.setXY(outFirst.getX(), outFirst.getY());
        		try {
        			addView(trackPinView);
        		}
        		catch (Exception e) {
        			e.printStackTrace();
        		}
        		
        		setViewsInPosition();
        		invalidate();
        	}
    	}
    	else {
    		this.track = null;
    	}
    	canvasView.invalidate();
	}
    
    public void setTrack(TrackItem track) {
    	setTrack(track, false);
    }
    
    /**
     * Rebuilds all markers from the content provider: type 0 as icons and type 1 as photos, then
     * re-adds the GPS icon and the balloon on top and relays.
     */
    public void refreshMarkers() {
    	
    	Drawable markerIcon = getContext().getResources().getDrawable(R.drawable.icon_);
        markerIcon.setBounds(0, 0, markerIcon.getIntrinsicHeight(), markerIcon.getIntrinsicWidth());
        
        //Get markers and photos from db
        String columns[] = new String[] {"_id","NAME","X","Y","EXTENDED_INFOS", 
        		"TYPE", "UUID"};
		
        // Old markers are detached before loading.
        removeAllMarkers();
		
        Uri myUri = Uri.parse("content://it.brinotor.singleAppSkiEuropeHD.GeoItemsContentProvider");
		// Only rows of type 0 or 1 are loaded.
		Cursor cur = getContext().getContentResolver().query(myUri,columns,"TYPE=0 OR TYPE=1", null, null);
		
		if (cur != null) {
			try {
				if (cur.moveToFirst()) {
					do {
						GeoIconView itemProv = null;
						int type = cur.getInt(cur.getColumnIndex("TYPE"));
						GeoIcon ic = null;
						// A photo whose .jpg file does not exist is skipped; when external storage
						// is readable its row is also deleted.
						if (type == 1) {
							ic = Utils.buildPhotoFromCursor(cur);
		           			File photo = new File(((GeoPhoto)ic).getPhotoPath() + ".jpg");
		           			// Deletion waits for readable storage so an unmounted card does not
		           			// wipe photo rows.
		           			if (!photo.exists()) {
		           				if (Environment.getExternalStorageDirectory().canRead()) {
		           					Log.w(TAG, "NOverlayView Removing photomarker from db, id: " + ic.dbId);
		           					ic.removeFromDb(getContext());
		           				}
		           				ic = null;
		           			}	    
						}
						else
							ic = Utils.buildGeoIconFromCursor(cur);
		           			
		           		if (ic != null) {
	           				itemProv = (GeoIconView) ic.createView(getContext());
							markers.add(itemProv);
							addView(itemProv);
							itemProv.layout(0, 0, markerIcon.getIntrinsicHeight(), markerIcon.getIntrinsicWidth());
	           		} 
				} while (cur.moveToNext());
				}  
			}
			finally {
				if (cur != null) {
					cur.close();
				}
			}
		}
		
		// The GPS icon is attached before showGpsIcon, which shows it only with a known position.
		addGPSView();
		
		if (!showGpsIcon(true))
			hideGpsIcon();

		// Added directly, so the GPS icon can appear twice in the list after showGpsIcon also
		// added it.
		this.markers.add(this.gpsIconView);
		invalidated = true;
		// Removing and re-adding keeps the balloon above the new markers; failures are ignored.
		try {
			removeView(this.baloon);
			this.addView(this.baloon);

		}
		catch (Exception e) {
		}
		
		setViewsInPosition();		
    }
    
    /**
     * Stores the route info container and hides it until a route has points.
     */
    public void setRouteLayout(LinearLayout l) {
    	routeInfoContainer = l;
        if (routeInfoContainer != null) {
        	routeInfoContainer.setVisibility(GONE);
        }

    }

    /**
     * The extra layouts are accepted and ignored.
     */
    public void setRouteLayout(LinearLayout l, LinearLayout info, RelativeLayout routeInConsole) {
		setRouteLayout(l);
	}
    
    /*
     *     NavigationData getter 
     */
    public int getTargetIndex() {
        // Returns -1 without navigation data or when the target is waypoint 0; otherwise the
        // target index.
        int activeLeg = -1;
        if (navData != null) {
        	
            if (navData.getTargetWPIndex() == 0) {
                activeLeg = -1;
            }
            else {
                activeLeg = navData.getTargetWPIndex();

            }
        }
        return activeLeg;
    }
      
    /**
     * Null when the tag is not a NavItem.
     */
    public NavItem getNavItem() {
        NavItem nav = null;
        try { 
            nav = (NavItem) baloon.getTag();
        } catch (Exception e) {}
        return nav;
    }
    
    /**
     * Saves the balloon's NavItem to the database; does nothing when the tag is empty or not a
     * NavItem.
     */
    public void addNavItemToFav () {
    	
    	NavItem nav = null;
    	try { 
    		nav = (NavItem) baloon.getTag();
    		if (nav == null)
    			return;
    	}
    	catch (Exception e) {return;}
    	nav.commitOnDb(getContext());
    }

    /**
     * Has no effect before the balloon exists.
     */
    public void setNavItem (NavItem item ) {
    	if (baloon != null) {
    		// balloonItem and the balloon tag are kept in step. Nothing is stored when there is no
    		// balloon.
    		balloonItem = item;
    		baloon.setTag(item);
    	}
    }

	/**
	 * Click handler for the undo button, the general balloon's button and its photo.
	 */
	@Override
	public void onClick(View v) {
		
		// This id needs no action.
		if (v.getId() == R.id.route_edit_console_container) {
		}
		else if (v.getId() == R.id.routeUndoButton) {
			// Undo removes the last waypoint; when only one is left, the undo controls are hidden
			// too.
			Vector<WayPointView> rout = getCurrentRoute().getPointViews(getContext());
			if (rout.size() == 1) {
				if (undo != null)
					undo.setVisibility(INVISIBLE);
				if (routeDistanceTextView != null)
					routeDistanceTextView.setVisibility(INVISIBLE);
				if (routeInfoContainer != null)
					routeInfoContainer.setVisibility(GONE);
			}
			// Only acts while no touch is in progress (mStartPoint null).
			if(rout.size() > 0 && mStartPoint == null) {
				this.removeView(rout.elementAt(rout.size()-1));
				getCurrentRoute().removeLastPoint();
				updateRouteDistanceTextView(getCurrentRoute().getPoints());
				recalculate();
	            setViewsInPosition();
	            invalidate();
	            requestLayout();
			}
		}
		
		// Balloon type 1 opens quick info at the anchor. Types 0 and 10 open the item: a static
		// icon when balloonItem is set, otherwise the UGC item by itemId.
		if (v.getId() == R.id.baloon_button || v.getId() == R.id.baloon_img) {
			// The type set by setBaloonType decides what the button opens.
			int baloonType = baloon.baloonType;

			// Coordinates balloon: runs quick info at the anchor.
			if (baloonType == 1) {
				doGCQuickInfo(baloon.getAnchorX(), baloon.getAnchorY());
			}
			else if (baloonType == 0 || baloonType == 10) {
				Activity owner = (Activity)getContext();
				// case user tapped on static icon
				if (balloonItem != null) {
					NavItem nav = balloonItem;
					
					// The first URL, if any, is passed on to the detail screens.
					Vector<String> mUrls = nav.getUrls();
					boolean hasUrls = !nav.getUrls().isEmpty();
					String url = hasUrls ? nav.getUrls().elementAt(0) : "";
					
					for (String s : mUrls)
						Log.i(TAG, "POI url: " + s);
					
					// With no URL, categories 264, 257 and 256 just close the balloon; others show
					// an error dialog.
					if (!hasUrls) {
						String alertTitle = getResources().getString(R.string.error);
						String alertText = getResources().getString(R.string.alert_unable_retrieve_info);
						
						int categoryId = nav.getCategoryId();
						if (categoryId == 264 || categoryId == 257 || categoryId == 256) {
							hideBaloon();
							return;
						}
						
						final AlertDialog ad = Utils.buildErrorForMessage(getContext(), alertTitle, alertText);
						ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() { 
							public void onClick(DialogInterface dialog, int which) {
								ad.dismiss(); 
								
							} 
						});
						ad.show();
						return;
					} else if (nav.getCategoryId() == 260) {
						// Category 260 opens the current screen with the item's position, scale
						// text and URL.
						Intent i1 = new Intent(owner, CurrentActivity.class);
						Bundle qiBundle = new Bundle();
						qiBundle.putInt("X", nav.getX());
						qiBundle.putInt("Y", nav.getY());
						qiBundle.putString("scale", ((TextView)scaleText).getText().toString());
						qiBundle.putString("CurrentURL", url);
						i1.putExtras(qiBundle);
						owner.startActivity(i1);
						
					} else if (nav.getCategoryId() == 259) {
						Intent i1 = new Intent(owner, TideActivity.class);
						Bundle qiBundle = new Bundle();
						qiBundle.putInt("X", nav.getX());
						qiBundle.putInt("Y", nav.getY());
						qiBundle.putString("scale", ((TextView)scaleText).getText().toString());
						qiBundle.putString("TideURL", url);
						
						i1.putExtras(qiBundle);
						owner.startActivity(i1);
						
					} else {
						// Other categories open the quick info details with detailed info fetched
						// synchronously for each URL.
						Intent i1 = new Intent(getContext(), QuickInfoDetails.class);
						Bundle qiBundle = new Bundle();
						// One detailed-info string per URL, honouring the UGC_ON preference, which
						// defaults to on.
						String []detInfos = new String[nav.getUrls().size()];
						for (int x=0; x<detInfos.length; x++) {
							SharedPreferences mPreferences = getContext().getSharedPreferences("BRINOTOR_SETTINGS_NavSkiEUFree",0);
							boolean ugcOn = mPreferences.getBoolean("UGC_ON",true);
							detInfos[x] = BrinotorApplication.getAppConfig().getNavManager().syncGetDetailedInfoForUrl(nav.getUrls().elementAt(x),nav.getName(),nav.geoPoint.x, nav.geoPoint.y, ugcOn);
						}
						
						qiBundle.putString("url", url);
						qiBundle.putStringArray("detInfos", detInfos);
						qiBundle.putInt("Position", -1);
						qiBundle.putInt("x", nav.getX());
						qiBundle.putInt("y", nav.getY());
						qiBundle.putString("category", nav.getCategory());
						qiBundle.putInt("categoryId", nav.getCategoryId());
						qiBundle.putInt("subtype", nav.getSubType());
						qiBundle.putString("scale", ((TextView)scaleText).getText().toString());
						
						// The icon is handed over through a static setter, null when none could be
						// fetched.
						Bitmap icon = nav.fetchAndGetBitmap();
						if (icon != null) { 				
							QuickInfoDetails.setIconBitmap(icon);
						}
						else {
							QuickInfoDetails.setIconBitmap(null);
						}
						
						// A non-positive icon id falls back to nil_icon.
						if (nav.getIconId() > 0) {
							qiBundle.putInt("iconId", nav.getIconId());
						}
						else {
							qiBundle.putInt("iconId", R.drawable.nil_icon);
						}
						qiBundle.putString("name", nav.getName());
						qiBundle.putInt("dbId", nav.dbId);
						i1.putExtras(qiBundle);
						owner.startActivityForResult(i1, 3);
					}
				}
				// case when user tapped on UGC icon
				else {
					// UGC item: plain markers open the marker editor, photos open the photo
					// screen.
					GeoItems i1 = Utils.buildGenericItemFromId(getContext(), itemId);
					if (i1 != null && i1.getClass().equals(GeoIcon.class))
					{
						Intent inte = new Intent(getContext(), AddMarkerActivity.class);
						Log.i(TAG, "MARKER INFO");
						Bundle qiBundle = new Bundle();
						qiBundle.putInt("dbId", itemId);
						qiBundle.putInt("XCoord", i1.getX());
						qiBundle.putInt("YCoord", i1.getY());
						inte.putExtras(qiBundle);
						owner.startActivityForResult(inte,1);
			
					}
					// Photos carry path, name, description and date in the clock format the device
					// uses.
					if (i1 !=null && i1.getClass().equals(GeoPhoto.class))
					{
						Intent inte = new Intent(getContext(), PhotoActivity.class);
						Bundle qiBundle = new Bundle();
						GeoPhoto photo= (GeoPhoto)i1;
						qiBundle.putInt("dbId", i1.dbId);
						qiBundle.putInt("XCoord", i1.getX());
						qiBundle.putInt("YCoord", i1.getY());
						qiBundle.putDouble("altitude", i1.getAltitude());
						qiBundle.putString("path", photo.getPhotoPath());
						qiBundle.putString("Name", photo.getName());
						qiBundle.putString("descr", photo.getDescr());
						boolean is24HourFormat = DateFormat.is24HourFormat(getContext());
						qiBundle.putString("Date", photo.getDate(is24HourFormat));
						inte.putExtras(qiBundle);
						owner.startActivityForResult(inte,4);
					}
				}
				// The tag is set back to balloonItem and then balloonItem is cleared. After the UGC path balloonItem
				// was already null, so the tag ends up null. It outlives hideBaloon, so that
				// addNavItemToFav finds the item when its details ask for it.
				baloon.setTag(balloonItem);
				balloonItem = null;
			}
			// hideBaloon clears the tag, so it is saved and put back afterwards.
			Object tag = baloon.getTag();
			hideBaloon();
			baloon.setTag(tag);
		} 
	}

    /**
     * Runs quick info at a screen point with a search radius worth 40 pixels of map width.
     */
    private void doGCQuickInfo(int x, int y) {
        Point xyPoint = new Point(x, y);
        Point mmPoint = new Point();
        mExtents.xyToMM(xyPoint, mmPoint);

        // Example: extents 48000 units wide on a maxSide of 480 gives 100 units per pixel, so the
        // radius is 4000.
        int radius = (int) (((float) (mExtents.getEast() - mExtents.getWest()) / (float) mExtents.maxSide) * 40f);
        doGCQuickInfoWithCoords(mExtents, xyPoint, x, y, radius);
    }

    /**
     * Fetches quick info and nearby articles for a point. Tide and current responses open their
     * dedicated screens; anything else opens the quick info screen with the text, the ids under
     * the point, the scale, the active leg and the article ids.
     */
    public void doGCQuickInfoWithCoords(MapInfos map, Point xyPoint, int x, int y, int radius) {
        // Synchronous call on the calling thread.
        String info = BrinotorApplication.getAppConfig().getNavManager().
                syncQuickInfo(map, x, y, radius);
        // Article ids found within the same radius.
        List<ArticleInfo> articlesId = ArticlesNetManager.getArticlesIdNear(x, y, radius);

        Activity owner = (Activity) getContext();
        Bundle qiBundle = new Bundle();

        Log.i(TAG, "INFO" + info);
        // Tide answers look like "@TIDE@url:::x:::y|...": the fields between the second '@' and
        // the first '|' are split on ":::".
        if (info.startsWith("@TIDE@")) {
            try {
                // Skips the leading marker to the start of the fields.
                int ix = info.indexOf('@', 1);
                ix++;
                int iy = info.indexOf('|', ix);
                // Needs at least url, x and y; shorter data is only logged.
                String[] data = info.substring(ix, iy).split(":::");
                if (data != null && data.length > 2) {
                    qiBundle.putString("TideURL", data[0]);
                    qiBundle.putInt("X", (int) Double.parseDouble(data[1]));
                    qiBundle.putInt("Y", (int) Double.parseDouble(data[2]));
                    Intent myIntent = new Intent(getContext(), TideActivity.class);
                    myIntent.putExtras(qiBundle);
                    if (owner != null) {
                        owner.startActivity(myIntent);
                    }
                } else {
                    Log.e(TAG, "Error while parsing:" + info);
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception while parsing:" + info, e);
            }

        } else if (info.startsWith("@CURRENT@")) {
            try {
                int ix = info.indexOf('@', 1);
                ix++;
                int iy = info.indexOf('|', ix);
                String[] data = info.substring(ix, iy).split(":::");
                if (data != null && data.length > 2) {
                    qiBundle.putString("CurrentURL", data[0]);
                    qiBundle.putInt("X", (int) Double.parseDouble(data[1]));
                    qiBundle.putInt("Y", (int) Double.parseDouble(data[2]));
                    Intent myIntent = new Intent(getContext(), CurrentActivity.class);
                    myIntent.putExtras(qiBundle);
                    if (owner != null) {
                        owner.startActivity(myIntent);
                    }
                } else {
                    Log.e(TAG, "Error while parsing:" + info);
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception while parsing:" + info, e);
            }

        } else {
            // The general answer goes to the quick info screen together with the ids found by
            // doQuickInfo at the same point.
            qiBundle.putString("QuickInfo", info);
            qiBundle.putString("OverInfo", doQuickInfo(xyPoint.x, xyPoint.y));
            qiBundle.putInt("XCoord", x);
            qiBundle.putInt("YCoord", y);
            // A coordinates tag is consumed here and cleared.
            if (baloon.getTag() != null && baloon.getTag() instanceof NavLatLon) {
                NavLatLon latlon = (NavLatLon) baloon.getTag();
                baloon.setTag(null);
                qiBundle.putString("location", latlon.toString());
            }
            qiBundle.putString("scale", ((TextView) scaleText).getText().toString());
            // -1 when no route is being navigated.
            qiBundle.putInt("activeleg", getTargetIndex());
            qiBundle.putSerializable("articles", articlesId.toArray());
            Intent myIntent = new Intent(getContext(), QuickInfoActivity.class);

            myIntent.putExtras(qiBundle);
            if (owner != null) {
                owner.startActivityForResult(myIntent, 1);
            }
        }
    }

    /**
     * Changing units refreshes both the pin distance and the scale text.
     */
    public void setDistanceUnits(int units) {
        distanceUnits = units;
        setDistanceForPins();
        updateScaleLine();
    }

    /**
     * Both scale views are cast to TextView when used, so a TextView must be passed.
     */
    public void setScaleLine(View mScaleLine) {
        scaleLine = mScaleLine;
    }

    public void setScaleText(View mScaleText) {
        scaleText = mScaleText;
    }

    /**
     * scaleText must already be set.
     */
    public String getScaleTextValue() {
        return ((TextView) scaleText).getText().toString();
    }

    public NavGeoPoint getLowerLeftCorner() {
        return mSingleAppMainView.getLowerLeftCorner();
    }

    public NavGeoPoint getUpperRightCorner() {
        return mSingleAppMainView.getUpperRightCorner();
    }

    public void setSightScaleText(View mScaleText) {
        scaleSightsLine = mScaleText;
    }

    /**
     * True only while the active track is being recorded.
     */
    public boolean isTracking() {
        return activeTrack != null && activeTrack.editing;
    }

    public void updateRoutes() {

    }

    @Deprecated
    public void setSpeedLabel(LinearLayout lt, boolean direct) {
        speedMgr.setSpeedLabel(lt, direct);
    }

    /**
     * Uses the main viewfinder's map position.
     */
    public Point applyUgcMove() {
        return applyUgcMove(viewFinder.item.getX(), viewFinder.item.getY());
    }

    /**
     * Returns null without a signed-in username, otherwise the given point.
     */
    public Point applyUgcMove(int x, int y) {
        String username = AccountConstants.getUsername();
        if (username == null)
            return null;

        return new Point(x, y);
    }

    private void setBlinkerInPosition() {

    }

    /**
     * Hides the viewfinders and move layout if they were shown.
     */
    public void disableUGC() {
        if (viewFinder.getVisibility() == VISIBLE) {
            viewFinder.setVisibility(GONE);
            stillViewFinder.setVisibility(GONE);
            ugc_move.setVisibility(GONE);
        }
    }

    public Point[] getPointsMM() {
        return mSingleAppMainView.getPointsMM();
    }

    /**
     * True while the overlay's own animation is still running.
     */
    public boolean isGoing() {
        return getAnimation() != null && !getAnimation().hasEnded();
    }

	/**
	 * Screen bounds of a child during a gesture: scroll, scale around a focus, then rotation
	 * around (cX, cY). With scale 1 and no scroll the focus terms cancel, giving the same bounds
	 * as getBoundsForView.
	 */
	private Rect getBoundsForViewMulti(final GeoItemView b, final Rect out, double sX, double sY, double scale, float centerTX, float centerTY, float cX, float cY) {

        // Pixels per map-size unit and metres per pixel after scaling.
        double scaleFactorP = (double) mExtents.mapSize / (double) mExtents.maxSide;
        double mpp = mExtents.metersPerPixel / scale;

        // Map point under the focus, kept fixed while scaling.
        mExtents.fxyToMM(centerTX, centerTY, tmpPoint);
		int traCX = tmpPoint.x;
		int traCY = tmpPoint.y;

		// Map coordinates of the unscaled map centre.
		int centerX = mExtents.getWest() +  (int)((double)mExtents.metersPerPixel * (mExtents.maxSide * scaleFactorP) / 2.0);
		int centerY = mExtents.getNorth() -  (int)((double)mExtents.metersPerPixel * (mExtents.maxSide * scaleFactorP) / 2.0);
        int inc = (int) ((double) (mExtents.mapSize * mpp) / 2.0);

		int xs = (int) (sX * scaleFactorP * mpp);
		int ys = (int) (sY * scaleFactorP * mpp);

		// With scale 1, w = centerX - inc - xs, so without scroll the focus has no effect. Here w
		// holds the x origin and n the y origin.
		int w = traCX - inc - xs - (int) ((traCX - centerX) / scale);
		int n = traCY + inc + ys - (int) ((traCY - centerY) / scale);

        // Origin shifted by the part of maxSide that does not fit the view, as in recalculate.
        int originXP = w + (int) (((double) (mExtents.maxSide - getWidth()) * scaleFactor * mpp) / 2.0);
        int originYP = n - (int) (((double)(mExtents.maxSide - getHeight()) * scaleFactor * mpp) / 2.0);

        final Point g = b.getPoint();

        // y flipped because map y grows northwards.
        int newLeft = (int) ((g.x - originXP) / mpp / scaleFactorP);
        int newTop = (int) ((originYP - g.y) / mpp / scaleFactorP);

		newLeft = newLeft - b.getSuggestedMinimumWidth() / 2;
		int newRight = newLeft + b.getSuggestedMinimumWidth();
		newTop = newTop - b.getSuggestedMinimumHeight() / 2;
		int newBottom = newTop + b.getSuggestedMinimumHeight();

		out.set(newLeft, newTop, newRight, newBottom);

		// Rotates the box centre around (cX, cY), which is the view centre mapped through the
		// gesture matrix.
		if(angle!=0){
            Log.i(TAG+"s", " getBoundsForViewMulti angle " + centerTX + " y " + centerTY);

			float angle2 = (float) Math.toRadians(this.angle);

			int anglecenterX = out.left + (out.right - out.left) / 2;
			int anglecenterY = out.top + (out.bottom - out.top) / 2;

            // rotate the view center around (cX, cY)
            int newCenterX = (int) (FloatMath.cos(angle2) * (anglecenterX - cX) - FloatMath.sin(angle2) * (anglecenterY - cY) + cX);
            int newCenterY = (int) (FloatMath.sin(angle2) * (anglecenterX - cX) + FloatMath.cos(angle2) * (anglecenterY - cY) + cY);

            int halfSideX = (out.right - out.left) / 2;
            int halfSideY = (out.bottom - out.top) / 2;

            Log.i(TAG, " newCenterX " + newCenterX + " newCenterY " + newCenterY);
            out.set(newCenterX - halfSideX, newCenterY - halfSideY, newCenterX + halfSideX, newCenterY + halfSideY);
        }
        return out;
    }


    /**
     * Applies a live gesture: forwards scroll, scale and focus to the canvas and the single-app
     * view, lays out every child kind with getBoundsForViewMulti, re-places the balloons and
     * resets offsets. With (0, 0, 1, identity) it simply relays everything from map positions.
     */
    public void multiTouchEvent(double scrollX, double scrollY, double scale, float focusX, float focusY, Matrix matrix) {

        // The rotation centre is the view centre mapped through the gesture matrix.
        float [] center= new float[2];
        center[0] = getWidth() / 2;
        center[1] = getHeight() / 2;

        matrix.mapPoints(center);

        // The waypoint delete balloon is closed by any gesture.
        hideBaloonWaypoint();

        // The canvas stores the transform so its lines match the children.
        canvasView.multiTouchForTrack(scrollX, scrollY, scale, focusX, focusY, center[0], center[1]);

        mSingleAppMainView.scroll(scrollX, scrollY, scale, focusX, focusY, center[0], center[1], angle);

        if (waypoints != null) {
            for (int i = 0; i < waypoints.size(); i++) {

                // Waypoint views not yet attached are added here before layout.
                if (waypoints.elementAt(i).getParent() != this) {
                    this.addView(waypoints.elementAt(i));
                }

                final Rect tmp = getBoundsForViewMulti(waypoints.elementAt(i), tmpRect, scrollX, scrollY, scale, focusX, focusY, center[0], center[1]);
                waypoints.elementAt(i).layout(tmp.left + (int) offsetX, tmp.top + (int) offsetY, tmp.right + (int) offsetX, tmp.bottom + (int) offsetY);
                waypoints.elementAt(i).invalidate();
            }
        }

        for (int i = 0; i < markers.size(); i++) {
            final Rect tmp = getBoundsForViewMulti(markers.elementAt(i), tmpRect, scrollX, scrollY, scale, focusX, focusY, center[0], center[1]);
            markers.elementAt(i).layout(tmp.left + (int) offsetX, tmp.top + (int) offsetY, tmp.right + (int) offsetX, tmp.bottom + (int) offsetY);
            markers.elementAt(i).invalidate();
        }

        Rect tmp = getBoundsForViewMulti(pin1, tmpRect, scrollX, scrollY, scale, focusX, focusY, center[0], center[1]);
        pin1.layout(tmp.left + (int) offsetX, tmp.top + (int) offsetY, tmp.right + (int) offsetX, tmp.bottom + (int) offsetY);
        pin1.invalidate();
        tmp = getBoundsForViewMulti(pin2, tmpRect, scrollX, scrollY, scale, focusX, focusY, center[0], center[1]);
        pin2.layout(tmp.left + (int) offsetX, tmp.top + (int) offsetY, tmp.right + (int) offsetX, tmp.bottom + (int) offsetY);
        pin2.invalidate();


        tmp = getBoundsForViewMulti(route1, tmpRect, scrollX, scrollY, scale, focusX, focusY, center[0], center[1]);
        route1.layout(tmp.left + (int) offsetX, tmp.top + (int) offsetY, tmp.right + (int) offsetX, tmp.bottom + (int) offsetY);
        route1.invalidate();
        // Route pin balloons follow their pins only while the pins are visible.
        if (route1.getVisibility() == VISIBLE) {
            boolean inv = this.invalidated;
            invalidated = true;
            final BaloonBase startBaloon = route1.getBaloon();
            this.setPinInPosition(startBaloon, route1.getPoint(), (float) scrollX, (float) scrollY, (float) scale, focusX, focusY, center[0], center[1]);
            invalidated = inv;
        }
        tmp = getBoundsForViewMulti(route2, tmpRect, scrollX, scrollY, scale, focusX, focusY, center[0], center[1]);
        route2.layout(tmp.left + (int) offsetX, tmp.top + (int) offsetY, tmp.right + (int) offsetX, tmp.bottom + (int) offsetY);
        route2.invalidate();
        if (route2.getVisibility() == VISIBLE) {
            boolean inv = this.invalidated;
            invalidated = true;
            final BaloonBase startBaloon = route2.getBaloon();
            this.setPinInPosition(startBaloon, route2.getPoint(), (float) scrollX, (float) scrollY, (float) scale, focusX, focusY, center[0], center[1]);
            invalidated = inv;
        }

        tmp = getBoundsForViewMulti(blinker, tmpRect, scrollX, scrollY, scale, focusX, focusY, center[0], center[1]);
        blinker.layout(tmp.left + (int) offsetX, tmp.top + (int) offsetY, tmp.right + (int) offsetX, tmp.bottom + (int) offsetY);
        blinker.invalidate();

        tmp = getBoundsForViewMulti(viewFinder, tmpRect, scrollX, scrollY, scale, focusX, focusY, center[0], center[1]);
        viewFinder.layout(tmp.left + (int) offsetX, tmp.top + (int) offsetY, tmp.right + (int) offsetX, tmp.bottom + (int) offsetY);
        viewFinder.invalidate();

        tmp = getBoundsForViewMulti(stillViewFinder, tmpRect, scrollX, scrollY, scale, focusX, focusY, center[0], center[1]);
        stillViewFinder.layout(tmp.left + (int) offsetX, tmp.top + (int) offsetY, tmp.right + (int) offsetX, tmp.bottom + (int) offsetY);

        tmp = getBoundsForViewMulti(liftPinStart, tmpRect, scrollX, scrollY, scale, focusX, focusY, center[0], center[1]);
        liftPinStart.layout(tmp.left + (int) offsetX, tmp.top + (int) offsetY, tmp.right + (int) offsetX, tmp.bottom + (int) offsetY);
        if (liftPinStart.getVisibility() == VISIBLE) {
            boolean inv = this.invalidated;
            invalidated = true;
            final BaloonBase startBaloon = liftPinStart.getBaloon();
            this.setPinInPosition(startBaloon, liftPinStart.getPoint(), (float) scrollX, (float) scrollY, (float) scale, focusX, focusY, center[0], center[1]);
            invalidated = inv;
        }

        tmp = getBoundsForViewMulti(liftPinEnd, tmpRect, scrollX, scrollY, scale, focusX, focusY, center[0], center[1]);
        liftPinEnd.layout(tmp.left + (int) offsetX, tmp.top + (int) offsetY, tmp.right + (int) offsetX, tmp.bottom + (int) offsetY);
        if (liftPinEnd.getVisibility() == VISIBLE) {
            boolean inv = this.invalidated;
            invalidated = true;
            final BaloonBase endBaloon = liftPinEnd.getBaloon();
            this.setPinInPosition(endBaloon, liftPinEnd.getPoint(), (float) scrollX, (float) scrollY, (float) scale, focusX, focusY, center[0], center[1]);
            invalidated = inv;
        }

        if (baloonRoute != null && baloonRoute.getVisibility() == VISIBLE) {
            boolean inv = this.invalidated;
            invalidated = true;
            final Point p = (Point) baloonRoute.getTag();
            this.setPinInPosition(baloonRoute, p, (float) scrollX, (float) scrollY, (float) scale, focusX, focusY, center[0], center[1]);
            invalidated = inv;
        }


        if (isPlayback) {
            tmp = getBoundsForViewMulti(trackPinView, tmpRect, scrollX, scrollY, scale, focusX, focusY, center[0], center[1]);
            trackPinView.layout(tmp.left + (int) offsetX, tmp.top + (int) offsetY, tmp.right + (int) offsetX, tmp.bottom + (int) offsetY);
        }

        stillViewFinder.invalidate();

        // Only the pool pins in use are laid out.
        for (int i = 0; i < getTidesAndCurrentsSize(); i++) {
            PinView tmpPin = tidesAndCurrentsPin.get(i);
            tmp = getBoundsForViewMulti(tmpPin, tmpRect, scrollX, scrollY, scale, focusX, focusY, center[0], center[1]);
            tmpPin.layout(tmp.left + (int) offsetX, tmp.top + (int) offsetY, tmp.right + (int) offsetX, tmp.bottom + (int) offsetY);
            tmpPin.invalidate();
        }

// ugc        
        final int size = articlePinView.size();
        for(int i = 0 ; i < size ; i++){
        	PinView tmpPin = articlePinView.get(i);
        	tmp = getBoundsForViewMulti(tmpPin, tmpRect, scrollX, scrollY, scale, focusX, focusY, center[0], center[1]);
        	tmpPin.layout(tmp.left +(int) offsetX, tmp.top+(int) offsetY, tmp.right +(int) offsetX, tmp.bottom+(int) offsetY);
        	tmpPin.invalidate();
        }

        // Both the general and the distance balloon follow the gesture.
        setBaloonInPosition((float) scrollX, (float) scrollY, (float) scale, focusX, focusY, center[0], center[1]);

        setPinInPosition((float) scrollX, (float) scrollY, (float) scale, focusX, focusY, center[0], center[1]);

        canvasView.invalidate();

        // Offsets are consumed by this pass.
        offsetX = 0;
        offsetY = 0;
        animateCanvas = false;
    }

    /**
     * Lays out the station pins in use from their map points, or keeps their layouts when
     * invalidated is false.
     */
    private void setTideAndCurrentPinsInPosition() {
        Log.i(TAG, "getTidesAndCurrentsSize: " + getTidesAndCurrentsSize());
        for (int i = 0; i < getTidesAndCurrentsSize(); i++) {
            PinView tmpPin = tidesAndCurrentsPin.get(i);

            Rect tmp = getBoundsForView(tmpPin, tmpRect);
            tmpPin.layout(tmp.left + (int) offsetX, tmp.top + (int) offsetY, tmp.right + (int) offsetX, tmp.bottom + (int) offsetY);
            tmpPin.invalidate();
        }
    }

    /**
     * Hides and detaches every pin in the pool, in use or not; errors are only logged.
     */
    private void removeAllTidesAndCurrentView() {

        for (int i = 0; i < tidesAndCurrentsPin.size(); i++) {
            try {
                PinView tmpView = tidesAndCurrentsPin.get(i);
                tmpView.setVisibility(View.GONE);
                removeView(tmpView);
            } catch (Exception e) {
                Log.e(TAG, "u tried to remove a not added view");
            }

        }

    }

    /**
     * Number of pool pins in use: the currents when current pins are on, else the tides when tide
     * pins are on, never both.
     */
    private int getTidesAndCurrentsSize() {
        int size = 0;
        if (current != null && isCurrentPinEnabled) {
            size = current.size();
        } else if (tide != null && isTidePinEnabled) {
            size += tide.size();
        }
        return size;
    }

    /**
     * Only raises the flag and hides the distance balloon; setPosition draws the pins.
     */
    public void enableTidePins() {
        isTidePinEnabled = true;
        hideBaloonDistance();
    }

    public void disableTidePins() {
        isTidePinEnabled = false;
        disableCurrentAndTidePin();
    }

    public void enableCurrentPins() {
        isCurrentPinEnabled = true;
        hideBaloonDistance();
    }

    public void disableCurrentPins() {
        isCurrentPinEnabled = false;
        disableCurrentAndTidePin();
    }

    /**
     * Turns console navigation on or off. On builds navigation data from the GPS icon's position
     * and makes leg 1 active, and throws when no route is set; off clears navigation data and
     * selects the first waypoint.
     */
    public void setRouteInConsole(boolean flag) {
        routeInConsole = flag;
        // firstFixInRouteConsole is cleared because navigation data was just built.
        if (routeInConsole) {
            getNavigationInfo(gpsIconView.getPoint());
            firstFixInRouteConsole = false;

            // A route must exist when navigation starts.
            if (getCurrentRoute() != null) {
                getCurrentRoute().setActiveLeg(1);
            } else
                throw new RuntimeException("SHOULD NOT BE HERE! // setRouteInConsole");

            WayPointViewModuleNavigation.setRouteInConsole(flag);
            gpsIconView.bringToFront();
        } else {
            WayPointViewModuleNavigation.setRouteInConsole(flag);
            if (getCurrentRoute() != null)
                getCurrentRoute().setSelectedWaypoint(0);
            navData = null;
            firstFixInRouteConsole = true;
        }
    }

    /**
     * Shows current (3) or tide (2) stations around (x, y); other types return without drawing,
     * though pinPosition is still stored.
     */
    public void setPosition(int resortType, int waypoint, int x, int y) {
        pinPosition = waypoint;
        // 3: currents, 2: tides
        if (resortType == 3)
            enableCurrentPins();
        else if (resortType == 2) {
            enableTidePins();
        } else
            return;
        // Draws at the given map position.
        drawPinInPosition(x, y);
    }

    /**
     * Loads the stations for the enabled kind, binds them to pool pins, lays them out and shows
     * them.
     */
    private void drawPinInPosition(int x, int y) {
        // The descriptor is built once at the first position and reused until
        // disableCurrentAndTidePin clears it, so later (x, y) values are not used while it exists.
        if (myInfoDescriptor == null) {
            myInfoDescriptor = new MyInfoDescriptor(x, y, "", null);
        }
        // Currents take precedence when both flags are set.
        if (isCurrentPinEnabled) {
            current = myInfoDescriptor.getCurrents();
        } else if (isTidePinEnabled) {
            tide = myInfoDescriptor.getTides();
        }
        // Tides are bound first when both lists are available.
        if (isTidePinEnabled && tide != null) {
            fillTideOrCurrentVecttor(tide, tide.size());
        } else if (isCurrentPinEnabled && current != null) {
            fillTideOrCurrentVecttor(current, current.size());
        }
        setTideAndCurrentPinsInPosition();
        toggleCurrentsAndPinsView(View.VISIBLE);
    }

    /**
     * Detaches and forgets every article or resort pin.
     */
    public void removeSKIPin() {
        int size = articlePinView.size();
        for (int i = 0; i < size; i++) {
            PinView tmpPin = articlePinView.get(i);
            removeView(tmpPin);
        }
        articlePinView.clear();
    }

    /**
     * Replaces the resort pins with one green-on-select pin per resort and shows them; the
     * distance balloon is switched to type 4 so taps open resort balloons.
     */
    public void manageResortsPin(Vector<NaviItemAppSkiResort> _items) {
        if (_items != null) {
            Location loc = new Location("");
            removeSKIPin();
            skiIsShowing = true;
            for (NaviItemAppSkiResort p : _items) {
                loc.setLatitude(p.currentLatitude);
                loc.setLongitude(p.currentLongitude);
                Point point = NavManager.latLongToMm(loc);


                PinView mPin = PinView.create(getContext(), point.x, point.y, null);
                mPin.setIconId(R.drawable.pinattach);
                mPin.setOnClickListener(mSkiPinClickListener);
                mPin.setTag(p);

                try {
                    addView(mPin);
                } catch (Exception e) {
                    Log.e(TAG, "oops.. view already added " + p.itemName);
                }
                articlePinView.add(mPin);
            }
            // Resort balloons use the tide-and-current layout, type 4.
            baloonDistance.baloonType = 4;
            setArticlePinsInPosition();
            toggleArticleView(View.VISIBLE);
            // Identity gesture, so every child and balloon is relaid.
            multiTouchEvent(0, 0, 1.0, 0, 0, new Matrix());
        }
    }

    /**
     * Binds size stations to the first size pool pins, growing the pool when needed. With 60
     * stations, pins 50 to 59 are created first.
     */
    private void fillTideOrCurrentVecttor(Vector<MyInfoDescriptor.StationInfo> v, int size) {
        // Each call with more than 50 stations appends size - 50 new pins.
        if (size > 50) {
            for (int i = 50; i < size; i++) {
                PinView t = PinView.create(getContext(), 0, 0, null);
                tidesAndCurrentsPin.add(t);
            }
        }
        for (int i = 0; i < size; i++) {
            MyInfoDescriptor.StationInfo _item = v.get(i);
            Point t = _item.position;
            PinView tmpView = tidesAndCurrentsPin.get(i);
            tmpView.setPoint(t);
            tmpView.setTag(_item);
            tmpView.setOnClickListener(mPinClickListener);
            // A pin that is already a child makes addView throw; this is only logged.
            try {
                addView(tmpView);
            } catch (Exception e) {
                Log.e(TAG, "tide view already added");
            }
        }
    }

    /**
     * Slides each visible station pin in use to its new bounds over 500 ms, matching doAnimation.
     */
    private void doTidesAndCurrentAnimation() {
        for (int i = 0; i < getTidesAndCurrentsSize(); i++) {
            PinView tmpPin = tidesAndCurrentsPin.get(i);
            if (tmpPin.getVisibility() == View.VISIBLE) {
                Rect tmp = getBoundsForView(tmpPin, tmpRect);
                TranslateAnimation tr = new TranslateAnimation(0, tmp.left - tmpPin.getLeft(), 0, tmp.top - tmpPin.getTop());
                tr.setDuration(500);
                tmpPin.startAnimation(tr);
            }
        }
    }

    /**
     * Hides all three balloons before station pins appear.
     */
    public void enableCurrentAndTidePin() {
        hideBaloonWaypoint();
        hideBaloonDistance();
        hideBaloon();
    }

    /**
     * Removes station pins, hides balloons and drops the descriptor so the next setPosition builds
     * a new one.
     */
    public void disableCurrentAndTidePin() {
        removeAllTidesAndCurrentView();
        hideBaloon();
        toggleBaloonInit(false);
        // Dropped so the next station request reloads for its own position.
        myInfoDescriptor = null;
    }

    /**
     * Sets the visibility of the pool pins in use and redraws.
     */
    private void toggleCurrentsAndPinsView(int visibility) {
        for (int i = 0; i < getTidesAndCurrentsSize(); i++) {
            PinView tmpPin = tidesAndCurrentsPin.get(i);
            tmpPin.setVisibility(visibility);
            if (visibility == View.VISIBLE) {
                tmpPin.invalidate();
            }
        }
        invalidate();
    }

    /**
     * True once articles were shown; nothing in this view sets it back to false.
     */
    public boolean isDisplayingArticlesPin() {
        return isArticleShown;
    }

    public boolean isDisplayingTideAndCurrentPins() {
        return isTidePinEnabled || isCurrentPinEnabled;
    }

    /**
     * Replaces the content of the container used by the balloon type with a fresh layout and
     * records the type on it. Types 0, 1, 2, 7 and 10 use the general balloon; 3, 4, 6 and 9 the
     * distance balloon; 5 the waypoint balloon; 8 the route balloon; other types return null.
     */
    private View setBaloonType(int type) {
        View v = null;
        switch (type) {
            case 0:
            case 7:
                baloon.removeAllViews();
                baloon.baloonType = type;
                v = inflate(getContext(), R.layout.info_baloon, null);
                baloon.addView(v);
                break;
            case 1:
                baloon.removeAllViews();
                baloon.baloonType = type;
                v = inflate(getContext(), R.layout.latlong_baloon, null);
                baloon.addView(v);
                break;
            case 2:
                baloon.removeAllViews();
                baloon.baloonType = type;
                v = inflate(getContext(), R.layout.wind_baloon, null);
                baloon.addView(v);
                break;
            case 3:
                baloonDistance.removeAllViews();
                baloonDistance.baloonType = type;
                v = inflate(getContext(), R.layout.distance_baloon, null);
                baloonDistance.addView(v);
                break;
            case 4:
            case 9:
                baloonDistance.removeAllViews();
                baloonDistance.baloonType = type;
                v = inflate(getContext(), R.layout.tideandcurent_baloon, null);
                baloonDistance.addView(v);
                break;
            case 5:
                baloonWayPoint.removeAllViews();
                baloonWayPoint.baloonType = type;
                v = inflate(getContext(), R.layout.delete_waypoint_layout, null);
                // The waypoint layout is inflated but only attached with the navigation module, so
                // its views are unattached otherwise.
                if (Utils.isNavigationModuleAvailable(getContext()))
                    baloonWayPoint.addView(v);
                break;
            case 6:
                baloonDistance.removeAllViews();
                baloonDistance.baloonType = type;
                v = inflate(getContext(), R.layout.articles_baloon, null);
                baloonDistance.addView(v);
                break;
            case 8:
                baloonRoute.removeAllViews();
                baloonRoute.baloonType = type;
                v = inflate(getContext(), R.layout.route_baloon_distance, null);
                baloonRoute.addView(v);
                break;
            case 10:
                baloon.removeAllViews();
                baloon.baloonType = type;
                v = inflate(getContext(), R.layout.baloon_photo, null);
                baloon.addView(v);
                break;
            default:
                break;
        }
        return v;
    }

    /**
     * Double taps are not handled; returning false leaves them to the default handling.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    /**
     * Called only after the double-tap timeout, so a double tap never triggers singleTap.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        Log.e(TAG, "onSingleTapConfirmed ");
        return singleTap(e);
    }

    /**
     * Records the press and picks the touched child. Consuming the press when a child is hit lets
     * the drag and tap callbacks follow; waypoints are only consumed while editing, and then show
     * their lens.
     */
    @Override
    public boolean onDown(MotionEvent event) {
        startP.x = (int) event.getX();
        startP.y = (int) event.getY();
        // Start point for long-tap drift checks.
        mStartPoint = new Point((int) event.getX(), (int) event.getY());
        // Chosen from the raw, rotated touch point.
        movingView = getTouchedObject(startP);
        boolean ret = false;
        if (movingView != null) {
            ret = true;
            // Outside editing a waypoint press is not consumed, so the map can pan instead.
            if (movingView instanceof WayPointView) {
                ret = (editingRoute);
                if (ret) {
                    ((WayPointView) movingView).setLens();
                    canvasView.invalidate();
                }
            }
        }
        return ret;
    }

    /**
     * Flings are left to other handlers.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * Long press on a ski-route pin whose balloon is hidden selects it for dragging and lifts it
     * one pin height above the finger.
     */
    @Override
    public void onLongPress(MotionEvent e) {
        startP.x = (int) e.getX();
        startP.y = (int) e.getY();
        try {
            // Non-PinView children throw and leave nothing selected.
            selectedRoutePin = (PinView) getTouchedObject(startP);
        } catch (Exception e1) {
            selectedRoutePin = null;
        }
        try {
            // A pin with its delete balloon open cannot be dragged.
            boolean isShowingRoute = (selectedRoutePin != null && ((LiftPinView) selectedRoutePin).getBaloon().getVisibility() == View.VISIBLE);
            if (isShowingRoute)
                selectedRoutePin = null;
        } catch (ClassCastException e1) {
            selectedRoutePin = null;
        }
        // Only the two ski-route pins can be picked this way.
        if (selectedRoutePin != null && (!selectedRoutePin.equals(route1)) && (!selectedRoutePin.equals(route2))) {
            selectedRoutePin = null;
        }
        if (selectedRoutePin != null) {
            // Fill-after keeps the pin lifted until the drag moves it.
            TranslateAnimation ta = new TranslateAnimation(0, 0, 0, -selectedRoutePin.getHeight());
            ta.setDuration(200);
            ta.setFillAfter(true);
            selectedRoutePin.startAnimation(ta);
        }
    }

    /**
     * A scroll drags movingView with one finger, or the selected route pin; otherwise it is not
     * consumed and the map can pan.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent event, float distanceX, float distanceY) {
        boolean ret = false;
        int touchCounter = event.getPointerCount();
        startP.x = (int) event.getX();
        startP.y = (int) event.getY();
        // Two-finger scrolls never move a child.
        if (movingView != null && touchCounter == 1) {
            ret = true;
            moveTouchedObject(startP.x, startP.y);
        } else if (selectedRoutePin != null) {
            moveTouchedRoutePin(startP.x, startP.y);
            ret = true;
        }
        return ret;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    /**
     * A quick tap on a waypoint clears its lens and, while editing, opens its delete balloon; on a
     * ski-route pin it opens that pin's balloon; on a distance pin it swaps the icons. A tap
     * elsewhere hides the resort balloon and may show the route distance.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Anything else falls through to the map-tap handling below.
        if (movingView != null) {
            if (movingView instanceof WayPointView) {
                ((WayPointView) movingView).resetLens();
                canvasView.invalidate();
                // A tapped waypoint of the edited route opens its balloon; its delete button removes movingView.
                if (editingRoute)
                    setBaloon(movingView.item.getX(), movingView.item.getY(), -1, "", "", BALOON_WAYPOINT, null, null);
            }
            else if (movingView.equals(route1) || movingView.equals(route2)) {
                // Only one ski-route pin balloon is open at a time.
                BaloonBase baloon = null;
                Point point = null;
                int liftPin = 0;
                if (movingView.equals(route1)) {
                    baloon = route1.getBaloon();
                    route2.getBaloon().setVisibility(View.GONE);
                    point = route1.getPoint();
                    liftPin = 1;
                } else if (movingView.equals(route2)) {
                    baloon = route2.getBaloon();
                    route1.getBaloon().setVisibility(View.GONE);
                    point = route2.getPoint();
                    liftPin = 2;
                }
                if (baloon != null && point != null && movingView.getVisibility() == View.VISIBLE) {
                    // Re-adding puts the balloon above everything before it is shown.
                    removeView(baloon);
                    addView(baloon);
                    // The index makes the balloon anchor at the pin's laid-out centre.
                    setPinInPosition(baloon, point, pin1.getHeight() / 2, liftPin);
                    baloon.setVisibility(View.VISIBLE);
                }
                movingView = null;
                return true;
            } else if (movingView.equals(pin1) || movingView.equals(pin2)) {
                // A tap on a distance pin moves the balloon to it.
                togglePinIcon();
                return true;
            }
        }
        // On the resort map a map tap closes the resort balloon and clears the highlight.
        if (baloonDistance != null && skiIsShowing) {
            baloonDistance.setVisibility(View.GONE);
            if (lastSkiPinClicked != null) {
                lastSkiPinClicked.setIconId(R.drawable.pinattach);
            }
        }
        Point p = new Point((int) e.getX(), (int) e.getY());
        // The tap is treated as screen coordinates and hit-tested against the route.
        loadDistanceBetweenRoutePins(p);
        route1.getBaloon().setVisibility(View.GONE);
        route2.getBaloon().setVisibility(View.GONE);

        return true;
    }

    /**
     * Same as isRouteInConsoleDown.
     */
    public boolean getRouteInConsoleMode() {
      return  routeInConsole;
    }

    /**
     * Map midpoint between the GPS icon and the editor's selected waypoint; null when none is
     * selected. GPS (100, 200) and waypoint (300, 600) give (200, 400).
     */
    public Point getGeoMedian(){
        int theX = gpsIconView.item.getX();
        int theY = gpsIconView.item.getY();
        Point p = null;
        // mEditRouteController must be set before this call.
        int no = mEditRouteController.getWaypointSelected();
        if (no != -1) {
            WayPoint currentWp = getCurrentRoute().getPoints().elementAt(no);
            int theX1 = currentWp.getX();
            int theY1 = currentWp.getY();
            // Half the gap added to the smaller value, which is the midpoint.
            int cX = ((Math.max(theX1, theX) - Math.min(theX1, theX)) / 2) + Math.min(theX1, theX);
            int cY = ((Math.max(theY1, theY) - Math.min(theY1, theY)) / 2) + Math.min(theY1, theY);
            p = new Point(cX, cY);
        }
        return p;
    }
    /**
     * Screen midpoint between the GPS icon and the route's selected waypoint.
     */
    public Point getScreenMedian(){
        int no = getCurrentRoute().getWaypointSelected();
        Rect gpsRect = getBoundsForView(gpsIconView, tmpRect);
        int x = gpsRect.left + gpsIconView.getWidth() / 2;
        int y = gpsRect.top + gpsIconView.getHeight() / 2;
        Point p = null;
        WayPointView currentWayPointV = waypoints.elementAt(no);
        Rect wayPointBounds = getBoundsForView(currentWayPointV, tmpRect);
        int x1 = wayPointBounds.left + currentWayPointV.getWidth() / 2;
        int y1 = wayPointBounds.top + currentWayPointV.getHeight() / 2;
        int cX = ((Math.max(x1, x) - Math.min(x1, x)) / 2) + Math.min(x1, x);
        int cY = ((Math.max(y1, y) - Math.min(y1, y)) / 2) + Math.min(y1, y);
        p = new Point(cX, cY);
        return p;
    }


    /**
     * Reverses a non-empty route and rebuilds navigation data with the first leg active, then
     * updates the console's waypoint number.
     */
    public void reverseRoute() {
        if (getCurrentRoute() != null && getCurrentRoute().getPoints() != null && !getCurrentRoute().isEmpty()) {
            getCurrentRoute().reverse(getContext());
            // Navigation data is rebuilt from the reversed point order.
            navData = new NavigationData();
            Vector<NavGeoPoint> inRoutePointsVec = new Vector<NavGeoPoint>();
            for (WayPoint point : getCurrentRoute().getPoints()) {
                NavGeoPoint tmp = new NavGeoPoint(point.getX(), point.getY());
                inRoutePointsVec.add(tmp);
            }
            navData.setRoutePoints(inRoutePointsVec);
            getCurrentRoute().setActiveLeg(1);
            // The second point, index 1, becomes the target.
            navData.setTargetWPIndex(1, true);
            canvasView.invalidate();
            mRouteNavigationConsole.setWayPointNumber(getCurrentRoute().getActiveLeg());
        }
    }

    /**
     * Builds fresh navigation data from the route's points with waypoint 1 as target; the location
     * argument is not read. With an empty route the new data has no points.
     */
    public void getNavigationInfo(Point location) {
        if (getCurrentRoute() != null) {
            // Replaced even when the route has no points.
            navData = new NavigationData();
            Vector<WayPoint> points = getCurrentRoute().getPoints();
            if (points != null && !points.isEmpty()) {
                Vector<NavGeoPoint> inRoutePointsVec = new Vector<NavGeoPoint>();
                int size = points.size();
                Log.e(TAG, " getNavigationInfo " + size);
                for (int i = 0; i < size; i++) {
                    WayPoint point = points.get(i);
                    NavGeoPoint tmp = new NavGeoPoint(point.getX(), point.getY());
                    inRoutePointsVec.add(tmp);
                }
                navData.setRoutePoints(inRoutePointsVec);
                navData.setTargetWPIndex(1, true);
            }
        }
    }

    /**
     * Gathers the GPS and target waypoint positions for auto zoom. Returns the shared autozoomInfo
     * only in navigation-linked mode with a valid target when forced or auto-centring, otherwise
     * null.
     */
    public AutoZoomInfo collectInfoForAutozoom(boolean force) {
        if(locationMode == LocationButtonManager.LocationMode.NAVIGATION_LINKED_MODE
            && waypoints != null){
            NLocationManager loc = null;
            try {
                loc = NLocationManager.getInstance();
            } catch (Exception e){
                e.printStackTrace();
            }
            // force bypasses the auto-centre setting.
            if (force || (loc != null && loc.isAutoCenter())) {
                Rect gpsRect = getBoundsForView(gpsIconView, tmpRect);
                int x = gpsRect.left + gpsIconView.getWidth() / 2;
                int y = gpsRect.top + gpsIconView.getHeight() / 2;
                int no;
                // Without navigation data the editor's selection is the target, so
                // mEditRouteController must be set then.
                if(navData == null){
                    no = mEditRouteController.getWaypointSelected();
                } else {
                    no = navData.getTargetWPIndex();
                    if(no >= waypoints.size()){
                        no = waypoints.size() - 1;
                    }
                }
                if(no >= 0 && no < waypoints.size()){
                    WayPointView currentWayPointV = waypoints.elementAt(no);
                    Rect wayPointBounds = getBoundsForView(currentWayPointV, tmpRect);
                    int x1 = wayPointBounds.left + currentWayPointV.getWidth() / 2;
                    int y1 = wayPointBounds.top + currentWayPointV.getHeight() / 2;


                    gpsScreen.set(x,y);
                    targetScreen.set(x1,y1);
                    autozoomInfo.gpsMM = gpsIconView.item.geoPoint;
                    autozoomInfo.gpsScreen = gpsScreen;
                    autozoomInfo.targetMM = currentWayPointV.item.geoPoint;
                    autozoomInfo.targetScreen = targetScreen;
                    // The visible console reserves space: 120 dp on HD tablets, otherwise the
                    // console's own height.
                    if(mRouteNavigationConsole != null && mRouteNavigationConsole.getVisibility() == View.VISIBLE){
                        if(Utils.isHDonTablet(getContext())){
                            autozoomInfo.offset = Utils.convertDiptoPix(120);
                        }else{
                            autozoomInfo.offset = mRouteNavigationConsole.getConsoleHeight();
                        }
                    } else {
                        autozoomInfo.offset = 0;
                    }
                    // target status 3: target reached
                    autozoomInfo.exit = (navData == null || navData.getTargetStatus() == 3)?true:false;
                    // Only logged; the caller reads exit.
                    if(autozoomInfo.exit)
                        Log.e(TAG, "AUTOZOOM INFO EXIT");

                    return autozoomInfo;
                }
            }
        }
       return null;
    }

    /**
     * While navigating, switches the target to a positive index that differs from the current one
     * and makes it the active leg; with no route set it throws. Without navigation data the index
     * goes to edit-mode handling.
     */
    public void setCurrentWaypointIndex(int newIndex) {
        if (navData != null) {
            int currentIndex = navData.getTargetWPIndex();
            Log.e(TAG + "/RM", "Current index: " + currentIndex + " , new index: " + newIndex);
            // Index 0 and the current index are ignored.
            if (currentIndex != newIndex && newIndex > 0) {
                Log.e(TAG + "/RM", "Change target WP from navData: " + newIndex);
                navData.setTargetWPIndex(newIndex, true);
                if (getCurrentRoute() != null) {
                    getCurrentRoute().setActiveLeg(newIndex);
                    invalidate();
                } else {
                    Log.e(TAG + "/RM", "Route is not set for some reason.");
                    throw new RuntimeException("SHOULD NOT BE HERE! // setCurrentWaypointIndex");
                }

            }
        } else {
            // Outside navigation only a route in edit mode reacts.
            if (mEditRouteController != null && mEditRouteController.isRouteInEditMode()) {
                changeWPInEditMode(newIndex);
            }
        }
    }

    /**
     * -1 when not navigating.
     */
    public int getCurrentWaypointIndex() {
        return (navData != null) ? navData.getTargetWPIndex() : -1;
    }

    public boolean isRouteInConsoleDown() {
        return routeInConsole;
    }
	
	//Follow 4 methods used to support News&Articles feature
	public void setArticlePin(HashMap<Pair<Double, Double>, NearbyArticlesMapActivity.MetaInfoForArticle> coords) {
		isArticleShown = true;
		
		Location tmpLocation = new Location("");
		Collection<NearbyArticlesMapActivity.MetaInfoForArticle> Articlemetas = coords.values();
		removeArticle();
		// Read before any pin changes, to decide whether the open balloon survives.
		NearbyArticlesMapActivity.MetaInfoForArticle old = (NearbyArticlesMapActivity.MetaInfoForArticle) baloon.getTag();
		boolean hideBaloon= true;
		for (NearbyArticlesMapActivity.MetaInfoForArticle p : Articlemetas){
			// equals decides whether the open article is still present.
			if (hideBaloon && old != null && old.equals(p))
				hideBaloon = false;
			tmpLocation.setLatitude(p.lat);
			tmpLocation.setLongitude(p.lng);
			Point point = NavManager.latLongToMm(tmpLocation);

			PinView mPin = PinView.create(this.getContext(), point.x, point.y, null);
			mPin.setIconId(R.drawable.pinattach);
			mPin.setOnClickListener(mPinClickListener);
			mPin.setTag(p);
			try {
				addView(mPin);
			} catch (Exception e) {}
			articlePinView.add(mPin);
		}
		// The article behind the balloon is gone, so the balloon goes too.
		if (hideBaloon){
			hideBaloonDistance();
			baloon.setTag(null);
		}
		// mPinClickListener reads this type to handle article taps.
		baloon.baloonType = 6;
		setArticlePinsInPosition();
		toggleArticleView(View.VISIBLE);
	}
	
	public void setIsShowingArticleFlag() {
		isArticleShown = true;
	}
	
	public void removeArticle() {
		int size = articlePinView.size();
		for (int i = 0; i < size; ++i) {
			PinView tmpPin = articlePinView.get(i);
			removeView(tmpPin);
		}
		articlePinView.clear();
	}
	
	private void setArticlePinsInPosition() {
		int size = articlePinView.size();
		for (int i = 0; i < size; ++i) {
			PinView tmpPin = articlePinView.get(i);
			Rect tmp = getBoundsForView(tmpPin, tmpRect);
			tmpPin.layout(tmp.left + (int) offsetX, tmp.top + (int) offsetY,
					tmp.right + (int) offsetX, tmp.bottom + (int) offsetY);
			tmpPin.invalidate();
		}
	}
	
	private void toggleArticleView(int visibility) {
		int size = articlePinView.size();
		for (int i = 0; i < size; ++i) {
			PinView tmpPin = articlePinView.get(i);
			tmpPin.setVisibility(visibility);
			if (visibility == VISIBLE)
				tmpPin.invalidate();
		}
		invalidate();
	}
	
	/**
	 * Opens a coordinates balloon; the tag is set first so doGCQuickInfoWithCoords can pass the
	 * location on. Spaces become line breaks in the title.
	 */
	public void setBaloon(int x, int y, NavLatLon latlon) {
		baloon.setTag(latlon);
		setBaloon(x, y, R.drawable.latandlong_,
				latlon.toString().replace(" ", "\n"), "", 1, "", null);
	}
	
	public void disableSightOverlay() {
		mSightOverlayEnabled = false;
	}
	
	public void enableSightOverlay() {
		mSightOverlayEnabled = true;
	}
	
	public boolean isSightOverlayEnabled() {
		return mSightOverlayEnabled;
	}
	
	public void setVisibileRouteBaloon(boolean visibile) {
		if(baloonRoute != null){
			int v = visibile ? VISIBLE : GONE;
			baloonRoute.setVisibility(v);
		}
	}
	
	public boolean isRouteBalloonVisibility() {
		return baloonRoute != null && baloonRoute.getVisibility() == VISIBLE;
	}
    
    /**
     * Starts console navigation on the current route. Without GPS it shows the GPS dialog and
     * returns, and without a first position it shows the no-position dialog and returns; only with
     * a position does it build navigation data and notify the listeners.
     */
    public void startRouteNavigation(final Activity activity) {
    	if(!RouteManager.hasRoute()) {
    		Log.e(TAG, "Unbelievable! Route is not set when tried to start nagivation!");
    		return;
    	}
    	
    	// Set before the GPS checks, so console mode stays on even when they return early.
    	routeInConsole = true;
    	if (mRouteNavigationConsole != null) {
    	    showRouteNavigationConsole();
    	    RouteManager.addRouteChangeListener(this);
    	    if (getCurrentRoute() != null) {
    	    	getCurrentRoute().setActiveLeg(1);
    	    }
    	    WayPointViewModuleNavigation.setRouteInConsole(true);
    	    //Here goes some checks
    	    try {
	    	    // Errors while reading the location manager abort the start.
	    	    NLocationManager loc = NLocationManager.getInstance();
	    		if(!loc.isEnabled()){
		    		//Disabled gps
	    			if (!CommonBase.isGpsAlertShown()) {
	    				if (mGpsNotActiveDialog != null && !mGpsNotActiveDialog.isShowing()) {
					        if (activity != null && !activity.isFinishing()) {
								try {
									mGpsNotActiveDialog.show();
								} catch (Exception e) {
									Log.e(TAG, "mGpsNotActiveDialog exception", e);
								}
					        }
		    			}
	    			}
	    			return;
	    		}
	    		else{
		    		if (loc.getFirstFixReceived()) {
		    			//Gps is enabled, first fix is available
		    		}
		    		else{
		    			//Gps is enabled, but first fix is not available 
		    			if (mGPSFixNotAvailable != null && !mGPSFixNotAvailable.isShowing()) {
		    				if (activity != null && !activity.isFinishing()) {
		    					try {
		    						mGPSFixNotAvailable.show();
		    					} catch (Exception e) {
		    						Log.e(TAG, "mGpsNotActiveDialog exception", e);
		    					}
		    				}
		    			}
		    			return;
		    		}
	    		}
    		} catch (Exception e) {
    			e.printStackTrace();
    			return;
    		}
    	    // Only reached once GPS is on and a first position exists.
    	    mRouteNavigationConsole.setCurrentRouteId(RouteManager.getRoute().dbId);
    	    getNavigationInfo(gpsIconView.getPoint());
    	    gpsIconView.bringToFront();
			for (RouteNavigationListener listener: routeNavigationListeners) {
				listener.onNavigationStarted();
			}
    	}
    }
	
    /**
     * Stops navigation: hides the console, takes the route out of navigation mode with no active
     * leg and the first waypoint selected, drops navigation data and notifies listeners.
     */
    public void stopRouteNavigation() {
    	if (mRouteNavigationConsole != null) {
	        hideRouteNavigationConsole();
    	}
        
        WayPointViewModuleNavigation.setRouteInConsole(false);
        if (getCurrentRoute() != null) {
        	// The route's navigation state is reset before the listeners are told.
        	getCurrentRoute().disableNavigationMode();
        	getCurrentRoute().removeListener(this);
        	getCurrentRoute().setActiveLeg(-1);
        	getCurrentRoute().setSelectedWaypoint(0);
        }
        navData = null;
        routeInConsole = false;
    	
        for (RouteNavigationListener listener: routeNavigationListeners) {
			listener.onNavigationStopped();
		}
    }
    
    /**
     * Used by addWayPoint, the editing paths and collectInfoForAutozoom.
     */
    public void setRouteEditor(EditRouteController enmRouteController) {
    	mEditRouteController = enmRouteController;
    }
    
    /**
     * The console is only shown in portrait, while navigating, and when it is not already visible.
     */
    public void showRouteNavigationConsole() {
    	if (mRouteNavigationConsole!=null && routeInConsole &&
    			mRouteNavigationConsole.getVisibility() != VISIBLE 
    			&& getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
    		mRouteNavigationConsole.setVisibility(VISIBLE);
		}
    }
    
    public void hideRouteNavigationConsole() {
        if (mRouteNavigationConsole != null) {
		mRouteNavigationConsole.setVisibility(GONE);
        }
    }
    
    public void removeSpeedBannerFromScreen() {
		speedMgr.hideSpeedText();
    }
    
	/**
	 * Asks the map handler to centre on a map point; what 1 marks the centre request, and sending
	 * at the front of the queue puts it ahead of pending messages.
	 */
	private void sendCenterToMessage(Point point) {
		if (mapHandler != null) {
			Message m = Message.obtain();
			m.what = 1;
			m.obj = point;
			mapHandler.sendMessageAtFrontOfQueue(m);
		}
	}    
	    
	/**
	 * The location button manager gets the navigation started and stopped callbacks.
	 */
	public void addNavigationModeListener(LocationButtonManager locationButtonManager) {
		routeNavigationListeners.add(locationButtonManager);
	}
	
	/**
	 * Rotates the map and every overlay layer from the old bearing to the new one along the
	 * shorter way in 200 ms. Pins, markers, waypoints and the GPS icon turn the opposite way so
	 * they stay upright.
	 */
	@TargetApi(11)
	public void onBearingChanged(float oldBearing, float newBearing, NMapView mapView, 
			OpenStreetMapView oSmv, GoogleVG gvg, WindViewController winds) {
        // The bearing is corrected for screen rotation: ROTATION_90 subtracts 90, ROTATION_270
        // adds 90.
        Display display = ((Activity)getContext()).getWindowManager().getDefaultDisplay();
        int orientationIndex = 0;
        if (display != null) {
        	orientationIndex = display.getRotation();
        }
        if (orientationIndex == 1) //landscape
        	newBearing = newBearing - 90;
        else if (orientationIndex == 3) //landscape upside down
        	newBearing = newBearing + 90;
		// shortest angular distance between the old and the new bearing
        float oldBearingAngle = 0.0f;
		// Old 10, new 30: the difference of 20 is within 180, giving -20, and since 30 - 20 = 10
		// the target is 30.
		if( Math.abs(oldBearing - newBearing) <= 180 ) {
			oldBearingAngle = oldBearing - newBearing;
		}
		else {
			oldBearingAngle = 360 - Math.abs(oldBearing-newBearing);
		}
		// Old 350, new 10: the difference of 340 exceeds 180, giving 20; 10 + 20 is not 350, so
		// the target is 350 + 20 = 370, turning 20 degrees forwards across north.
		float toDegree = newBearing + oldBearingAngle == oldBearing ? newBearing : 
			(oldBearing < 0 ? oldBearing - oldBearingAngle : oldBearing + oldBearingAngle);
		
		// All rotations are played together as one AnimatorSet.
		Collection<Animator> items = new ArrayList<Animator>();
		items.add(ObjectAnimator.ofFloat(mapView, "rotation", oldBearing, toDegree));
		items.add(ObjectAnimator.ofFloat(this, "rotation", oldBearing, toDegree));
		// Negative angles cancel the overlay's own rotation for these children.
		if (pin1 != null)
			items.add(ObjectAnimator.ofFloat(pin1, "rotation", -oldBearing, -toDegree));
		if (pin2 != null)
			items.add(ObjectAnimator.ofFloat(pin2, "rotation", -oldBearing, -toDegree));
		if (baloonDistance != null  && baloonPin != null) {
			baloonDistance.setPivotX(baloonPin.getLeft() + (baloonPin.getWidth() / 2));
			baloonDistance.setPivotY(baloonPin.getTop() + (baloonPin.getHeight() / 2));
			items.add(ObjectAnimator.ofFloat(baloonDistance, "rotation", -oldBearing, -toDegree));
		}
		if (waypoints != null)
			for (WayPointView wayPointView : waypoints) {
				items.add(ObjectAnimator.ofFloat(wayPointView, "rotation", -oldBearing, -toDegree));
			}
		if (markers != null)
			for (GeoIconView marker : markers) {
				items.add(ObjectAnimator.ofFloat(marker, "rotation", -oldBearing, -toDegree));
			}
		// In linked modes returning to north, the GPS icon keeps its angle.
		if ((locationMode == LocationButtonManager.LocationMode.LINKED || locationMode == LocationButtonManager.LocationMode.NAVIGATION_LINKED_MODE)  && newBearing == 0) { 
				items.add(ObjectAnimator.ofFloat(gpsIconView, "rotation", -oldBearing, -oldBearing));

				setBearingOffsetForCourseUpMode(0);
		}
		else{ 
			items.add(ObjectAnimator.ofFloat(gpsIconView, "rotation", -oldBearing, -toDegree));
		}
		if (oSmv != null)
			items.add(ObjectAnimator.ofFloat(oSmv, "rotation", oldBearing, toDegree));
		if (gvg != null)
			items.add(ObjectAnimator.ofFloat(gvg, "rotation", oldBearing, toDegree));
		if (winds != null)
			items.add(ObjectAnimator.ofFloat(winds, "rotation", oldBearing, toDegree));
		
		// This view listens for the end, to tell the main view.
		AnimatorSet animSetXY = new AnimatorSet();
        animSetXY.setDuration(200);
        animSetXY.playTogether(items);
        animSetXY.addListener(this);
		animSetXY.start();
		// Records the final angle, which course-up modes add to the GPS course.
		setBearingOffsetForCourseUpMode(toDegree);
		setOldBearingAngle(oldBearing);
	}

	private void setBearingOffsetForCourseUpMode(float toDegree) {
		this.bearingOffsetForCourseUpMode = toDegree;
	}
	public float getBearingOffsetForCourseUpMode() {
		return bearingOffsetForCourseUpMode;
	}

	@Override
	public void onAnimationCancel(Animator arg0) {
	}

	/**
	 * Tells the main view the course-up rotation is done; the context must be a
	 * GoogleMapsMainActivity or a MainActivity.
	 */
	@Override
	public void onAnimationEnd(Animator arg0) {
		NMainView mainView;
		// The main view is reached through whichever activity hosts this overlay.
		if (context instanceof GoogleMapsMainActivity)
			mainView = ((GoogleMapsMainActivity) context).getBase().getMainView();
		else
			mainView = ((MainActivity) context).getBase().getMainView();
		mainView.onEndCourseUpAnimation();
		canvasView.invalidate();
	}

	@Override
	public void onAnimationRepeat(Animator arg0) {
	}

	@Override
	public void onAnimationStart(Animator arg0) {
	}

	private void setOldBearingAngle(float oldBearing) {
		this.oldBearingAngle = oldBearing;		
	}
	public float getOldBearingAngle() {
		return this.oldBearingAngle;
	}
	
    /*************
     * LISTENERS *
     *************/
    
    private Route getCurrentRoute() {
    	// The route lives in RouteManager's static state, so every view sees the same route.
    	return RouteManager.getRoute();
    }

    /**
     * Writes through to RouteManager.
     */
    private void setCurrentRoute(Route currentRoute) {
    	RouteManager.setRoute(currentRoute);
    }
    
	/**
	 * Mirrors a route change: the selected waypoint in edit mode, the active leg in navigation
	 * mode, otherwise -1.
	 */
	@Override
	public void onRouteChanged() {
		Log.e(TAG +"/RM", "NOV.onRouteChanged: " + getCurrentRoute().getActiveLeg());
		// -1 is ignored while navigating, since only positive indices change the target.
		int newIndex = -1;
		if (getCurrentRoute().isInEditMode()) {
			newIndex = getCurrentRoute().getSelectedWaypointIndex();
		} else if (getCurrentRoute().isInNavigationMode()) {
			newIndex = getCurrentRoute().getActiveLeg(); 
		}
		setCurrentWaypointIndex(newIndex);
	}

	/**
	 * Entering navigation sets the route's views, starts console navigation when the module exists
	 * and restores the saved target waypoint, defaulting to 1.
	 */
	@Override
	public void onRouteEnableNavigationMode(EnumSet<RouteManager.RouteStateFlag> flags) {
		Log.d(TAG + "/RM", "--onRouteEnableNavigationMode " + flags.toString());

		setActiveRoute();
		
		if (Utils.isNavigationModuleAvailable(getContext())) {
			setRouteInConsole(true);
			startRouteNavigation((Activity) getContext());
    	}

    	// Restore the waypoint saved when navigation was interrupted for editing
    	int currentWP = mPreferences.getInt("current_wp", 1);
    	setCurrentWaypointIndex(currentWP);
	}

	/**
	 * When editing interrupts navigation the current target is saved so navigation can resume
	 * there.
	 */
	@Override
	public void onRouteDisableNavigationMode(EnumSet<RouteManager.RouteStateFlag> flags) {
		Log.d(TAG + "/RM", "--onRouteDisableNavigationMode " + flags.toString());
		
		// The target is only saved for the edit-while-navigating case.
		if (flags.contains(RouteManager.RouteStateFlag.EDIT_WHILE_NAV)) {
    		int currentWpIndex = getTargetIndex();
    		mPreferences.edit().putInt("current_wp", currentWpIndex).commit();
		}
		if (Utils.isNavigationModuleAvailable(getContext())) {
			stopRouteNavigation();
    	}
    	
    	removeActiveRoute();
	}

	/**
	 * Entering edit mode hides the speed banner, starts editing and allows a GPS start point
	 * again.
	 */
	@Override
	public void onRouteEnableEditMode(EnumSet<RouteManager.RouteStateFlag> flags) {
		Log.d(TAG +"/RM", "--onRouteEnableEditMode " + flags.toString());
		
		removeSpeedBannerFromScreen();
		enableEditing();
		// Reset so the first waypoint may again get a GPS start point.
		isStartPointFromGPSDeleted = false;
	}

	/**
	 * Leaving edit mode ends editing, then removes the waypoint views.
	 */
	@Override
	public void onRouteDisableEditMode() {
		Log.d(TAG +"/RM", "--onRouteDisableEditMode");
		
		disableEditing();
		removeActiveRoute();
	}
	/**
	 * Stops route-mode callbacks.
	 */
	public void onUnregisterRouteModeListeners() {
		RouteManager.removeRouteModeListener(this);
	}

	// Snaps the point to the last GPS position when it lies within the given radius (in dp)
	private static Point adjust(int x, int y, MapInfos mapInfos, Context context, float radius) {
		// Radius in pixels: 20 dp at density 2 gives 40. A tap at (100, 100) with GPS on screen at
		// (120, 130) is within 40 on both axes and snaps there.
		float f = (radius * context.getResources().getDisplayMetrics().density);
		Point lastPointXY = new Point(x, y);
		try {
			Point lastPointMM = NLocationManager.getInstance().getLastGpsPoint();
			mapInfos.MMToXy(lastPointMM, lastPointXY);
		} 
		catch (Exception e) {
			Log.e(TAG, "Exception: " + e.toString(), e);
		}
	
		// The test is per axis, a square around the GPS point; if the GPS lookup failed the point
		// equals the tap and nothing changes.
		if (Math.abs(x - lastPointXY.x) < f && Math.abs(y - lastPointXY.y) < f) {
			x = lastPointXY.x;
			y = lastPointXY.y;
		}
		
		Point res = new Point(x,y);
		return res;
	}

    /**
     * Full-size canvas under all children that paints ski route and lifts, route legs, recorded
     * track and the pin-to-pin line, converting map points with updatevalue so lines follow
     * gestures like the children do.
     */
    private class CanvasView extends View {
        /**
         * Lift alpha, cycled by LiftAnimator.
         */
        public int alphaLift = 255;
        private static final float LINES_WIDTH = 3;// spessore larghezza linea
        private Path path, path2;
        private Paint p;// pennello per livello
        /**
         * Last gesture transform received through multiTouchForTrack.
         */
        double scrollTranslX, scrollTranslY;
        double multiTouchScale;
        /**
         * Rotation centre; 0 means the canvas centre is used.
         */
        float cX, cY;
        /**
         * Dash pattern of 7 dp on and 14 dp off for track legs recorded after a pause.
         */
        private DashPathEffect dashpe;
        private Point gp;
        private Paint selectedWpPaint;
        float centerTX, centerTY;
        public Point gps_sp, gps_ep;// gps start point, gps end point
        /**
         * Pixel offsets added to drawn path points; besides the constructor only resetScroll
         * writes them, to zero.
         */
        public int offsetX, offsetY;
        /**
         * Last converted point, kept between updatevalue calls.
         */
        int xxxLeft = 0, xxxTop = 0;
        private Context mCanvasViewContext;

        public CanvasView(Context context) {
            super(context);
            mCanvasViewContext = context;
            path = new Path();
            path2 = new Path();

            float density = context.getResources().getDisplayMetrics().density;
            dashpe = new DashPathEffect(new float[]{7 * density, 14 * density}, 0);

            p = new Paint();

            scrollTranslX = 0;
            scrollTranslY = 0;
            multiTouchScale = 1.0;
            gp = new Point();
            // Allocates the outer view's tmpRect, so getBoundsForView callers need the canvas
            // created first.
            tmpRect = new Rect();
            gps_sp = new Point();
            gps_ep = new Point();

            selectedWpPaint = new Paint();
            selectedWpPaint.setStyle(Paint.Style.STROKE);
            selectedWpPaint.setColor(Color.BLUE);
            selectedWpPaint.setStrokeWidth(10 * mScale);
            selectedWpPaint.setAntiAlias(true);

            p.setStyle(Paint.Style.STROKE);
            p.setColor(Color.BLACK);
            p.setStrokeWidth(LINES_WIDTH);
            p.setAntiAlias(true);

            offsetX = 0;
            offsetY = 0;

            // Fills the parent so lines can be drawn anywhere over the map.
            LayoutParams params = new ViewGroup.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            this.setLayoutParams(params);



        }

        /**
         * Stores the gesture transform and redraws, which also starts a track refresh.
         */
        public void multiTouchForTrack(double deltaX, double deltaY, double scale, float centerX, float centerY, float cX, float cY) {
            scrollTranslX = deltaX;
            scrollTranslY = deltaY;
            multiTouchScale = scale;
            centerTX = centerX;
            centerTY = centerY;
            this.cX = cX;
            this.cY = cY;
            canvasView.invalidate();
        }

        /**
         * Back to no scroll and scale 1; cX and cY at 0 make updatevalue use the canvas centre.
         */
        public void resetOffset() {
            scrollTranslX = 0;
            scrollTranslY = 0;
            multiTouchScale = 1.0;
            centerTX = this.getWidth() / 2;
            centerTY = this.getHeight() / 2;
            cX = 0;
            cY = 0;
        }

        /**
         * Map to canvas pixels under the stored gesture, same steps as getBoundsForViewMulti, but
         * the origin offset uses tmpExtents.maxSide so lines follow the target extents during a
         * zoom animation.
         */
        public void updatevalue(double x, double y, Point xy) {
            double scaleFactorM = (mExtents.metersPerPixel / multiTouchScale);
            double scaleFactorP = ((double) mExtents.mapSize) / mExtents.maxSide;

            // Map point under the gesture focus.
            mExtents.fxyToMM(centerTX, centerTY, tmpPoint);
            int traCX = tmpPoint.x;
            int traCY = tmpPoint.y;
            // Map coordinates of the unscaled map centre.
            int west = mExtents.getWest() + (int) ((mExtents.metersPerPixel * (mExtents.maxSide * scaleFactorP)) / 2);
            int north = mExtents.getNorth() - (int) ((mExtents.metersPerPixel * (mExtents.maxSide * scaleFactorP)) / 2);
            int ofx = (int) (mExtents.mapSize * scaleFactorM / 2);
            int ofy = (int) (mExtents.mapSize * scaleFactorM / 2);
            int scrx = (int) (scrollTranslX * scaleFactorP * scaleFactorM);
            int scry = (int) (scrollTranslY * scaleFactorP * scaleFactorM);

            // View origin before the focus correction.
            int originXT = traCX - ofx - scrx;
            int originYT = traCY + ofy + scry;

            // Scaling keeps the focus fixed; with scale 1 this leaves the unscaled centre minus
            // half the map.
            originXT -= (int) ((traCX - west) / multiTouchScale);
            originYT -= (int) ((traCY - north) / multiTouchScale);

            // Shift for the part of maxSide that does not fit the canvas.
            int originXP = originXT + (int) ((tmpExtents.maxSide - canvasView.getWidth()) * scaleFactorP * scaleFactorM / 2);
            int originYP = originYT - (int) ((tmpExtents.maxSide - canvasView.getHeight()) * scaleFactorP * scaleFactorM / 2);

            // y flipped because map y grows northwards.
            xxxLeft = (int) ((x - originXP) / scaleFactorM / scaleFactorP);// offx
            xxxTop = (int) ((originYP - y) / scaleFactorM / scaleFactorP);// offy

            // rotate the screen point around (cX, cY) by the map angle
            if (NOverlayView.this.angle != 0) {
                // A zero centre is replaced by the canvas centre and kept in the fields.
                if (cX == 0) cX = canvasView.getWidth() / 2;
                if (cY == 0) cY = canvasView.getHeight() / 2;
                float angle = (float) Math.toRadians((double) NOverlayView.this.angle);
                float anglecenterX = xxxLeft;
                float anglecenterY = xxxTop;
                xxxLeft = (int) ((Math.cos(angle) * (anglecenterX - cX) - Math.sin(angle) * (anglecenterY - cY) + cX));
                xxxTop = (int) ((Math.sin(angle) * (anglecenterX - cX) + Math.cos(angle) * (anglecenterY - cY) + cY));
            }

            xy.x = xxxLeft;
            xy.y = xxxTop;
        }

        /**
         * Tells listeners via a local broadcast whether the ski route has been hidden (true) or
         * shown again (false).
         */
        private void updateSkiRouteConsole(boolean isRemovingSkiRoute) {
            Intent intent = new Intent();
            intent.setAction("remove_ski_route");
            intent.putExtra("update_Ski_Route_Console", isRemovingSkiRoute);
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(BrinotorApplication.getAppContext());
            localBroadcastManager.sendBroadcast(intent);

        }

        /**
         * Draws the ski route and lifts. It first swaps the route between visible and hidden
         * copies by zoom level, telling the console each time.
         */
        private void skiDrawing(Canvas canvas) {
            // Zoomed in enough: a hidden copy becomes visible again.
            if (mExtents.metersPerPixel < MAX_SKI_ROUTE_METERSPERPIXEL) {
                if (tempRoutePoints != null) {
                    setActiveSkiRoute(tempRoutePoints, null);
                    updateSkiRouteConsole(false);
                }
            } else {
                // Zoomed out: the visible route is stored and hidden, which also hides its pins.
                if (routePoints != null) {
                    setActiveSkiRoute(null, routePoints);
                    updateSkiRouteConsole(true);
                }
            }

            {
                p.setColor(Color.YELLOW);
                // During a zoom animation children reuse their layouts.
                if (animateCanvas) {
                    invalidated = false;
                }
                p.setStrokeWidth(ROUTE_WIDTH * mScale);
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setAntiAlias(false);
                // Wide translucent line with a soft shadow; setARGB sets the final colour.
                p.setShadowLayer(ROUTE_WIDTH * mScale / 3, 5 * mScale, 2 * mScale, Color.argb(100, 0, 0, 0));
                p.setARGB(120, 0xFF, 0x00, 0xFF);

                path.reset();
                if (routePoints != null) {
                    for (int i = 0; i < routePoints.size(); i++) {


                        Vector<NavGeoPoint> seg = routePoints.elementAt(i);


                        if (seg.size() >= 2) {
                            NavGeoPoint p = seg.get(0);
                            updatevalue(p.getX(), p.getY(), gp);
                            int oldx = gp.x;
                            int oldy = gp.y;

                            for (int k = 1; k < seg.size(); k++) {
                                p = seg.get(k);
                                updatevalue(p.getX(), p.getY(), gp);
                                int xx1 = oldx + offsetX;
                                int yy1 = oldy + offsetY;
                                int xx2 = gp.x + offsetX;
                                int yy2 = gp.y + offsetY;
                                if (k == 1) {
                                    path.moveTo(xx1, yy1);
                                }

                                // Duplicate consecutive points are skipped.
                                if (xx2 != xx1 || yy2 != yy1) {
                                    path.lineTo(xx2, yy2);
                                }

                                oldx = gp.x;
                                oldy = gp.y;
                            }
                        }
                    }
                    canvas.drawPath(path, p);
                }
                if (animateCanvas) {
                    invalidated = false;
                }
                p.clearShadowLayer();
                p.setStrokeWidth(3 * mScale);
                p.setStrokeCap(Paint.Cap.ROUND);
                // Lift lines use the animated alpha.
                p.setARGB(alphaLift, 0xFF, 0xF5, 0x00);
                path.reset();
                if (liftPoints != null) {
                    for (int i = 0; i < liftPoints.size(); i++) {
                        Vector<Point3D> seg = liftPoints.elementAt(i);
                        if (seg.size() >= 2) {
                            Point3D p = seg.get(0);
                            updatevalue(p.getX(), p.getY(), gp);
                            int oldx = gp.x;
                            int oldy = gp.y;

                            for (int k = 1; k < seg.size(); k++) {
                                p = seg.get(k);
                                updatevalue(p.getX(), p.getY(), gp);
                                int xx1 = oldx + offsetX;
                                int yy1 = oldy + offsetY;
                                int xx2 = gp.x + offsetX;
                                int yy2 = gp.y + offsetY;
                                if (k == 1) {
                                    path.moveTo(xx1, yy1);
                                }

                                path.lineTo(xx2, yy2);
                                oldx = gp.x;
                                oldy = gp.y;
                            }
                        }
                    }
                    canvas.drawPath(path, p);
                }
            }
        }

        /**
         * Legs before the active leg are black, the active leg uses the thick blue paint, later
         * legs plain blue.
         */
        private void drawAdvanceLegs(Canvas canvas) {
                /**waypoint drawing**/
            if (NOverlayView.this.waypoints != null && NOverlayView.this.waypoints.size() > 1) {

                for (int i = 1; i < NOverlayView.this.waypoints.size(); i++) {
                    WayPointView wp1 = NOverlayView.this.waypoints.elementAt(i - 1);
                    WayPointView wp2 = NOverlayView.this.waypoints.elementAt(i);

                    updatevalue(wp1.getGeoItem().getX(), wp1.getGeoItem().getY(), NOverlayView.this.marineRoutefirstPoint);
                    updatevalue(wp2.getGeoItem().getX(), wp2.getGeoItem().getY(), NOverlayView.this.marineRoutesecondPoint);

                    // Leg i runs from waypoint i-1 to waypoint i.
                    if (i <WayPointViewModuleNavigation.activeLegIndex) {
                        p.setColor(Color.BLACK);
                        canvas.drawLine(NOverlayView.this.marineRoutefirstPoint.x, NOverlayView.this.marineRoutefirstPoint.y,
                                NOverlayView.this.marineRoutesecondPoint.x, NOverlayView.this.marineRoutesecondPoint.y, p);
                    } else if (i == WayPointViewModuleNavigation.activeLegIndex) {
                        canvas.drawLine(NOverlayView.this.marineRoutefirstPoint.x, NOverlayView.this.marineRoutefirstPoint.y,
                                NOverlayView.this.marineRoutesecondPoint.x, NOverlayView.this.marineRoutesecondPoint.y, selectedWpPaint);
                    } else {
                        p.setColor(Color.BLUE);
                        canvas.drawLine(NOverlayView.this.marineRoutefirstPoint.x, NOverlayView.this.marineRoutefirstPoint.y,
                                NOverlayView.this.marineRoutesecondPoint.x, NOverlayView.this.marineRoutesecondPoint.y, p);
                    }
                }
            }
        }

        /**
         * Every leg in black.
         */
        private void drawBasicLegs(Canvas canvas) {
                /**waypoint drawing**/
            if (NOverlayView.this.waypoints != null && NOverlayView.this.waypoints.size() > 1) {

                for (int i = 0; i < NOverlayView.this.waypoints.size() - 1; i++) {
                    WayPointView wp1 = NOverlayView.this.waypoints.elementAt(i);
                    WayPointView wp2 = NOverlayView.this.waypoints.elementAt(i + 1);

                    updatevalue(wp1.getGeoItem().getX(), wp1.getGeoItem().getY(), NOverlayView.this.marineRoutefirstPoint);
                    updatevalue(wp2.getGeoItem().getX(), wp2.getGeoItem().getY(), NOverlayView.this.marineRoutesecondPoint);

                    p.setColor(Color.BLACK);
                    canvas.drawLine(NOverlayView.this.marineRoutefirstPoint.x, NOverlayView.this.marineRoutefirstPoint.y,
                            NOverlayView.this.marineRoutesecondPoint.x, NOverlayView.this.marineRoutesecondPoint.y, p);
                }
            }
        }

        /**
         * Draws each track segment as a path, dashing legs recorded after a pause. The path is
         * redrawn after every added point, so long segments cost more per draw.
         */
        private void completeTrackDrawing(Vector<Vector<Point3D>> lineVector, Canvas canvas) {
            path.reset();
            path2.reset();
            for (int j = 0; j < lineVector.size(); j++) {
                final Vector<Point3D> segment = lineVector.get(j);
                // Segments with fewer than two points are skipped.
                if (segment.size() >= 2) {
                    path.reset();
                    path2.reset();
                    Point3D p3 = lineVector.get(j).get(0);
                    updatevalue(p3.getX(), p3.getY(), gp);
                    int oldx = gp.x;
                    int oldy = gp.y;
                    path.moveTo(gp.x, gp.y);
                    for (int k = 1; k < segment.size(); k++) {
                        Point3D p31 = segment.get(k);
                        TrackPoint tp = (TrackPoint) p31;
                        updatevalue(p31.getX(), p31.getY(), gp);
                        int xx1 = oldx + offsetX;
                        int yy1 = oldy + offsetY;
                        int xx2 = gp.x + offsetX;
                        int yy2 = gp.y + offsetY;
                        // A paused leg is drawn on its own dashed path, and the solid path jumps
                        // to its end.
                        if (tp.isAfterPause()) {
                            // legs recorded after a pause are drawn dashed
                            path2.moveTo(xx1, yy1);
                            path2.lineTo(xx2, yy2);
                            path.moveTo(xx2, yy2);
                            p.setPathEffect(dashpe);
                            canvas.drawPath(path2, p);

                        } else {
                            path.lineTo(xx2, yy2);
                            p.setPathEffect(null);
                            canvas.drawPath(path, p);
                        }
                        oldx = gp.x;
                        oldy = gp.y;
                    }
                }
            }
        }

        /**
         * Every redraw request also starts a thread that refills the visible track points, so the
         * next draw uses points for the current extents.
         */
        @Override
        public void invalidate() {
            super.invalidate();

            // refresh the visible track points in the background
            new Thread(new Runnable() {
                public void run() {
                    // Points closer than 12 pixels, in map units, are thinned out.
                    double distInAllShovablePixels = mExtents.metersPerPixel * 3 * 4;

                    final Track currentTrack = track;
                    if (currentTrack != null && mExtents != null) {
                        // Locked so drawing never reads a half-filled list.
                        synchronized (trackDisplayedForNTF) {
                            trackDisplayedForNTF.removeAllElements();
                            currentTrack.getPointsInsideRectForNtfFormat(new Point3D(mExtents.getWest(), mExtents.getSouth(), 0), new Point3D(mExtents.getEast(), mExtents.getNorth(), 0), (int) distInAllShovablePixels, trackDisplayedForNTF);
                        }
                    }

                }
            }).start();

        }

        /**
         * Draws the recorded track in yellow from the cached visible points.
         */
        private void trackDrawing(Canvas canvas) {
                /**
                 * 		- DISEGNO TRACCIA SCIE CANVAS
                 */
                p.setStrokeWidth(7 * mScale);
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setARGB(0xFF, 0xFA, 0xE1, 0x0A);

                if (track != null) {
                    // Not drawn in preview mode.
                    if (!CommonBase.isPreview()) {
                        try {
                            synchronized (trackDisplayedForNTF) {
                                completeTrackDrawing(trackDisplayedForNTF, canvas);
                            }
                        } catch (ArrayStoreException e) {
                            android.util.Log.e(TAG, "Caught ArrayStoreException:" + e.toString(), e);
                        }
                    }



                }
        }


        /**
         * Black line between the two distance pins while they are shown.
         */
        private void distancePinsDrawing(Canvas canvas) {
            /**
             * 		- DISEGNO PIN1 A PIN2 CANVAS
             */
            p.setStrokeWidth(3);
            p.setColor(Color.BLACK);
            p.setStrokeCap(Paint.Cap.BUTT);
            // Both ends converted with the gesture transform.
            if (pin1.getVisibility() == View.VISIBLE) {
                updatevalue(pin1.getPoint().x, pin1.getPoint().y, gp);
                int x1 = (int) gp.x;
                int y1 = (int) gp.y;
                updatevalue(pin2.getPoint().x, pin2.getPoint().y, gp);
                int x2 = (int) gp.x;
                int y2 = (int) gp.y;
                canvas.drawLine(x1, y1, x2, y2, p);
            }
        }

        private void gpsVectorDrawing(Canvas canvas) {
        }

        /**
         * Drawing order: ski route and lifts, route legs, track, distance line.
         */
        @Override
        public void onDraw(Canvas canvas) {
            skiDrawing(canvas);
            if(Utils.isNavigationModuleAvailable(mCanvasViewContext)){
                drawAdvanceLegs(canvas);
            }else{
                drawBasicLegs(canvas);
            }
            trackDrawing(canvas);
            distancePinsDrawing(canvas);
            gpsVectorDrawing(canvas);
            // tmpExtents set by a zoom animation lasts only until this draw.
            tmpExtents = mExtents;
        }
    }

    /**
     * Loops while lift lines are shown: each finish restarts the countdown as long as liftPoints
     * is non-null.
     */
    private class LiftAnimator extends CountDownTimer {
        private long totalTime;

        public LiftAnimator(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            totalTime = millisInFuture;
        }

        @Override
        public void onFinish() {
            // hideBaloon and setBaloon without lifts cancel the timer; otherwise it starts over.
            if (liftPoints != null) liftAnimator.start();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // fade the lifts in during the first half and out during the second
            float percentage;
            // With the 1000 ms timer half is 500. At 900 ms left alpha is 255 * 0.8 = 204, at 500
            // it reaches 0, and at 100 ms left it is back to 204, so alpha drops during the first
            // half of the countdown and rises during the second.
            long halfTime = (long) (totalTime / 2);
            if (millisUntilFinished < halfTime) {
                percentage = 1 - (float) millisUntilFinished / halfTime;
                canvasView.alphaLift = (int) (255 * percentage);
                canvasView.invalidate();
            } else {
                percentage = (float) (millisUntilFinished - halfTime) / halfTime;
                canvasView.alphaLift = (int) (255 * percentage);
                canvasView.invalidate();
            }
        }

    }
}
