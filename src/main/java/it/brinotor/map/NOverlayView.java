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

/**
 * One instance receives touch, gesture, click, GPS, route-change and animation callbacks, so all
 * of them share the state held in the fields below.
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
			// Layout runs only after both speed values are cleared, so positions are computed from
			// a speed of zero.
			recalculate();
			setViewsInPosition();
		}
	}

	/**
	 * Holds the touch coordinates for a delayed long-tap action.
	 */
	private class TinyLongTapRunnable implements Runnable {
		private float mTouchedRunnablePointX = 0.0f;
		private float mTouchedRunnablePointY = 0.0f;

		public TinyLongTapRunnable(float touchedPointX, float touchedPointY) {
			mTouchedRunnablePointX = touchedPointX;
			mTouchedRunnablePointY = touchedPointY;
		}

		/**
		 * Lets one existing instance be pointed at a new touch instead of building another.
		 */
		public void setPoints(float touchedPointX, float touchedPointY) {
			mTouchedRunnablePointX = touchedPointX;
			mTouchedRunnablePointY = touchedPointY;
		}

		@Override
		public void run() {
			// The flag is raised before routeEditing is checked, so it is set whatever the editing
			// state is.
			mAddedNewWPFlag = true;
			if (routeEditing) {
			}
		}
	}

	/**
	 * The callback receives the new target waypoint as an int. Listeners are kept in
	 * mTargetWPListenerVector.
	 */
	public interface OnChangedTargetWPListener {
		void onChangedTargetWP(int targetWayPoint);
	}

	/**
	 * Balloon type codes take the distinct values 0 to 10, and a new type needs a value outside
	 * that range. Some codes are private and others public, so callers outside the class can only
	 * name the public ones.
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
	 * The two ski thresholds differ by a factor of about 1.33 (41.336 / 31.007).
	 */
	public static final double MAX_SKI_ROUTE_METERSPERPIXEL = 41.336;
	private static final int MIN_PIN_DISTANCE = 88;
	public static final int PIN1 = 0;
	public static final int PIN2 = 1;
	public static final double PREVIOUS_ZOMMLEVEL_MAX_SKI_ROUTE_METERSPERPIXEL = 31.007;
	private static final int PROX_TIME = 25;
	private static final int ROUTE_WIDTH = 24;
	private static final int SEL_LINES_WIDTH = 10;
	private static final long SPEED_TAG_DURATION = 5000L;
	private static final int TRACK_WIDTH = 7;
	public static final int UPDATE_OVERLAY_FREQUENCY = 1000;
	/**
	 * This flag is static, so it is shared by every instance. It is separate from the per-instance
	 * routeEditing field.
	 */
	public static boolean editingRoute;
	/**
	 * Built from the class name, so the tag follows a rename of the class.
	 */
	public static final String TAG = NOverlayView.class.getSimpleName();
	private TrackItem activeTrack;
	public boolean animationGoing;
	public NavItem balNI;
	private float bearingOffsetForCourseUpMode;
	float currentDistance;
	private Route currentRoute;
	private GpsIconView gpsIconView;
	private GeoIcon gpsd;
	public int itemId;
	private PinView lastSkiPinClicked;
	private Vector<Vector<Point3D>> liftPoints;
	private LocationButtonManager.LocationMode locationMode;
	private EditRouteController mEditRouteController;
	Point mStartPoint;
	private Vector<OnChangedTargetWPListener> mTargetWPListenerVector;
	private Handler mapHandler;
	GeoItemView movingView;
	private NavigationData navData;
	private NumberFormat nf;
	public double offsetX;
	public double offsetY;
	private float oldBearingAngle;
	public Point origin;
	private boolean routeEditing;
	private LinearLayout routeInfoContainer;
	private Vector<Vector<NavGeoPoint>> routePoints;
	private View scaleLine;
	View scaleSightsLine;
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
	public boolean isStartPointFromGPSDeleted = false;
	private boolean inSightEnabled = false;
	MyInfoDescriptor myInfoDescriptor = null;
	Vector<MyInfoDescriptor.StationInfo> current = null;
	Vector<MyInfoDescriptor.StationInfo> tide = null;
	/**
	 * Created at declaration, so SpeedRemover can reach it at any time. gpsIconView gets no value
	 * at declaration.
	 */
	private NOverlaySpeedMgr speedMgr = new NOverlaySpeedMgr();
	private boolean routeInConsole = false;
	boolean singleApp = true;
	private boolean mSightOverlayEnabled = true;
	private PinView baloonPin = null;
	/**
	 * These points are allocated once along with the view.
	 */
	Point marineRoutefirstPoint = new Point();
	Point marineRoutesecondPoint = new Point();
	AlertDialog mGpsNotActiveDialog = null;
	AlertDialog mGPSFixNotAvailable = null;
	TextView routeDistanceTextView = null;
	Point baloonWayPointPosition = new Point();
	Point pinPoint = new Point();
	Point rotatedPoint = new Point();
	private boolean isArticleShown = false;
	private boolean skiIsShowing = false;
	Point movoToDst = new Point();
	TinyLongTapRunnable mTinyLongTapRunnable = null;
	/**
	 * These final fields have no initializer, so Java requires every constructor to assign each of
	 * them exactly once.
	 */
	private final long LONG_TAP_WAIT_TIME_FOR_FIRST_WP;
	private final long LONG_TAP_WAIT_TIME_FOR_OTHERS_WP;
	private final int MOVE_TOLERANCE;
	final float testdensity;
	private boolean firstFixInRouteConsole;
	long lastUpdatedTime;
	private boolean toggledPin;
	private boolean isPlayback;
	private Point movePoint;
	public float angle;
	private boolean isTidePinEnabled;
	private boolean isCurrentPinEnabled;
	int pinPosition;
	/**
	 * These final listeners, like the other blank finals, must be assigned in every constructor.
	 */
	private final View.OnClickListener wayPointDeleteClickListener;
	private final View.OnClickListener mSkiPinClickListener;
	private final View.OnClickListener mPinClickListener;
	private int mShowPressCounter;
	private boolean mAddedNewWPFlag;
	AutoZoomInfo autozoomInfo;
	Point gpsScreen;
	Point targetScreen;
	Vector<PinView> articlePinView;
	private Context context;
	private LiftAnimator liftAnimator;
	private Vector<Vector<Point3D>> trackDisplayedForNTF;
	private float mScale;
	private Point destPoint;
	private Point tmpPoint;
	SingleAppMainView mSingleAppMainView;
	private View ugc_move;
	private SpeedRemover speedRemover;
	private Handler mHandler;
	private Track track;
	private Vector<WayPointView> waypoints;
	private boolean animateCanvas;
	private boolean invalidated;
	private MapInfos mExtents;
	private MapInfos tmpExtents;
	private double scaleFactor;
	/**
	 * internal canvas on which we write
	 * the page
	 */
	private CanvasView canvasView;
	private Vector<GeoIconView> markers;
	private GestureDetector detector;
	private Vector<PinView> tidesAndCurrentsPin;
	private int distanceUnits;
	public PinView pin1;
	public PinView pin2;
	public LiftPinView liftPinStart;
	public LiftPinView liftPinEnd;
	private TrackPinView trackPinView;
	private UgcSight viewFinder;
	private UgcSight stillViewFinder;
	public BlinkingView blinker;
	private Point startP;
	private LateralBaloon baloonRoute;
	private LiftPinView route1;
	private LiftPinView route2;
	private Baloon baloon;
	private BaloonBase baloonDistance;
	private BaloonBase baloonWayPoint;
	/**
	 * This final field is also blank and must be set in each constructor.
	 */
	private final int FIVEPX_INDPI;
	private SharedPreferences mPreferences;
	private Button undo;
	private RouteNavigationConsoleView mRouteNavigationConsole;
	private Vector<RouteNavigationListener> routeNavigationListeners;
	protected CourseUp courseUp;
}
