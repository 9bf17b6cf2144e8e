package it.brinotor.map;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.hcs.widget.Baloon;
import com.hcs.widget.BaloonBase;
import com.hcs.widget.LateralBaloon;
import it.brinotor.common.GeoItems;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.NavGpsListener;
import it.brinotor.common.Utils;
import it.brinotor.common.WayPoint;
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
import it.brinotor.map.singleapp.SingleAppMainView;
import it.brinotor.myinfo.MyInfoDescriptor;
import it.brinotor.myinfo.MyInfoEditActivity;
import it.brinotor.myinfo.skiweather.NaviItemAppSkiResort;
import it.brinotor.nativelib.NavManager;
import it.brinotor.newsstand.store.NearbyArticlesMapActivity;
import it.brinotor.newsstand.store.NearbyArticlesSwitcherActivity;
import it.brinotor.newsstand.store.StoreActivity;
import it.brinotor.resources.R;
import it.brinotor.route.RouteManager;
import it.brinotor.settings.SettingsData;
import java.util.Vector;

import galberio.NavGeoPoint;
import galberio.navtrack.Point3D;
import galberio.navtrack.Track;

/**
 * Overlay drawn above the map that owns pins, balloons, route waypoints and the GPS icon, and
 * handles touch, gestures, GPS and route events. Animator.AnimatorListener needs API level 11,
 * hence the target annotation.
 */
@TargetApi(11)
public class NOverlayView extends ViewGroup implements View.OnTouchListener, NavGpsListener, View.OnClickListener, GestureDetector.OnGestureListener, RouteManager.OnRouteChangeListener, RouteManager.OnRouteModeChangedListener, GestureDetector.OnDoubleTapListener, Animator.AnimatorListener {


	public static final String TAG = NOverlayView.class.getSimpleName();

	private GpsIconView gpsIconView;
	private PinView lastSkiPinClicked;
	private EditRouteController mEditRouteController;
	GeoItemView movingView;
	private Vector<Vector<NavGeoPoint>> routePoints;
	private Vector<Vector<NavGeoPoint>> tempRoutePoints;
	public boolean isStartPointFromGPSDeleted = false;
	AlertDialog mGpsNotActiveDialog = null;
	AlertDialog mGPSFixNotAvailable = null;
	TextView routeDistanceTextView = null;

	//delay for first waypoint longtap added
	private final long LONG_TAP_WAIT_TIME_FOR_FIRST_WP = 200;

	//different delay for  waypoint longtap added
	private final long LONG_TAP_WAIT_TIME_FOR_OTHERS_WP = 200;

	private final int MOVE_TOLERANCE = 10;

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
	private final int FIVEPX_INDPI;
	private SharedPreferences mPreferences;
	private Button undo;
	private RouteNavigationConsoleView mRouteNavigationConsole;
	private Vector<RouteNavigationListener> routeNavigationListeners;
	protected CourseUp courseUp;

	/**
	 * Resets the speed label and the GPS icon speed to 0, then recomputes and repositions the
	 * views. It is a Runnable so it can be scheduled on a Handler.
	 */
	private class SpeedRemover implements Runnable {

		public void run() {
			speedMgr.initSpeedLabel();
			gpsIconView.setSpeed(0);  
			recalculate();
			setViewsInPosition();
		}
	}

	/**
	 * The context must be an Activity, because several layout lookups and the click listeners cast
	 * it. Children are added in a set order, and later children draw above earlier ones.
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

		wayPointDeleteClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.delete_waypoint) {
					WayPointView wayPoint = (WayPointView) movingView;
					Log.i(TAG, "sdelete_waypoint.. null?? " + (wayPoint == null));
					if (wayPoint != null) {
						WayPoint toRemove = (WayPoint) wayPoint.item;
						// Removes the waypoint from the route model before removing its view.
						getCurrentRoute().removePoint(toRemove);
						removeView(wayPoint);
						int size = waypoints.size();
						// Once no waypoints remain, the flag is read back from the START_FROM_GPS
						// preference, defaulting to false.
						if (size == 0) {
							isStartPointFromGPSDeleted = mPreferences.getBoolean("START_FROM_GPS", false);
						}
						hideBaloonWaypoint();
						// The controller may be absent, so route data is refreshed only when it
						// exists.
						if (mEditRouteController != null) {
							mEditRouteController.updateRouteData();
						}
						invalidate();
						// After a deletion the map recenters on the route's selected waypoint, if
						// there is one.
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

		// Handles two clicks. The balloon button opens MyInfoEditActivity for a result with the
		// tapped resort. A ski pin click highlights that pin and shows its balloon.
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
						// Latitude and longitude are turned into the map point with latLongToMm;
						// both the descriptor and the balloon use that point.
						Point baloonPoint = NavManager.latLongToMm(location);
						MyInfoDescriptor descriptor = MyInfoDescriptor.createInfoDescriptor(baloonPoint.x, baloonPoint.y,
								info.itemName, getContext());
						intent.putExtra("descriptor", descriptor);
						intent.putExtra("location", -2);
						((Activity) getContext()).startActivityForResult(intent, 30);
					}
					// Restoring the icon of the last clicked pin waits 1000 ms when a handler
					// exists; without one it happens at once.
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
					// The previously highlighted pin gets its normal icon back first, so at most
					// one pin is green.
					try {
						if (lastSkiPinClicked != null) {
							lastSkiPinClicked.setIconId(R.drawable.pinattach);
						}
						PinView pin = (PinView) v;
						pin.setIconId(R.drawable.pinattach_green);
						lastSkiPinClicked = pin;
					} catch (Exception e) {
					}
					// The pin's tag is expected to be a NaviItemAppSkiResort.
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

		// The balloon button and pin clicks behave differently for balloon type 6 and for all
		// other types.
		mPinClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.baloon_button) {
					Intent intent = new Intent();
					Log.i(TAG, "select pressed.... ");
					// Type 6 opens the nearby-articles switcher inside the parent StoreActivity.
					// If the parent is not a StoreActivity, the cast fails and is only logged.
					if (baloon.baloonType == 6) {
						try {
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
						// Other types return the station's url and type, plus pinPosition, to the
						// caller, then finish the activity.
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
					// With 3 articles the label is the formatted "number_articles_available"
					// string for 3. With one article, or a null list, the title is shown.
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
						baloon.setTag(infos);
						setBaloon(baloonPoint.x, baloonPoint.y, R.drawable.nil_icon, name, "Select pin", 6, "", null);
					}
				} else {
					MyInfoDescriptor.StationInfo infos = (MyInfoDescriptor.StationInfo) v.getTag();
					String name = infos.name;
					Log.i(TAG, " " + name + " cliccked");
					if (baloon != null) {
						// A copy, so later changes to the balloon point leave infos.position
						// untouched.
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
		liftAnimator = new LiftAnimator(1000, 33);
		trackDisplayedForNTF = new Vector<Vector<Point3D>>();
		mScale = getContext().getResources().getDisplayMetrics().density;
		// Pins and balloons may draw outside this view's bounds and padding.
		setClipChildren(false);
		setClipToPadding(false);
		destPoint = new Point();
		tmpPoint = new Point();
		mSingleAppMainView = new SingleAppMainView(context, extents);
		addView(mSingleAppMainView);
		// Added as a child but hidden until needed.
		mSingleAppMainView.setVisibility(View.GONE);
		ugc_move = ((Activity) context).findViewById(R.id.moveLayout);
		if (ugc_move != null) {
			ugc_move.setVisibility(View.GONE);
		}
		speedRemover = new SpeedRemover();
		mHandler = new Handler();
		track = null;
		// Route-dependent setup happens only when a current route exists. Otherwise waypoints
		// stays null and no route change listener is registered.
		if (getCurrentRoute() != null) {
			waypoints = getCurrentRoute().getPointViews(getContext());
			// Starts with the first waypoint selected.
			getCurrentRoute().setSelectedWaypoint(0);
			RouteManager.addRouteChangeListener(this);
		}
		animateCanvas = false;
		invalidated = true;
		mExtents = extents;
		tmpExtents = extents;
		scaleFactor = 1.0;
		canvasView = new CanvasView(context);
		addView(canvasView);
		markers = new Vector<GeoIconView>();
		detector = new GestureDetector(this);
		detector.setOnDoubleTapListener(this);

		// pool of pins reused for tides and currents
		tidesAndCurrentsPin = new Vector<PinView>();
		for (int i = 0; i < 50; i++) {
			PinView pin = PinView.create(context, 0, 0, null);
			tidesAndCurrentsPin.add(pin);
		}
		SettingsData settings = SettingsData.getInstance(null);
		distanceUnits = settings.distanceUnits;
		// Must run before pin1 and pin2 are created, since both receive gpsIconView.
		setupGpsIcon();
		// pin1 and pin2 start invisible (set below) and are tied to the GPS icon view.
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
		baloonRoute.setTag(new Point());
		addView(baloonRoute);

		route1 = LiftPinView.create(context, -100000000, -10000000, R.drawable.pinattach, R.layout.delete_waypoint_layout);
		route1.bringToFront();
		Button deleteFirst = (Button) route1.getBaloon().findViewById(R.id.delete_waypoint);
		deleteFirst.setText(context.getString(R.string.del));
		// Deleting the first point also clears the second one when it is visible, then resets both
		// ski route points. It notifies onRouteStart only if the manager and its listener exist.
		deleteFirst.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (baloonRoute != null) {
					baloonRoute.setVisibility(View.GONE);
				}
				if (route2.getVisibility() == View.VISIBLE) {
					if (routePoints != null) {
						// Both the drawn route and its temporary copy are dropped, so the canvas
						// shows no route after the redraw.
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

		route2 = LiftPinView.create(context, -100000000, -10000000, R.drawable.pin_green, R.layout.delete_waypoint_layout);
		route2.bringToFront();
		Button deleteSecond = (Button) route2.getBaloon().findViewById(R.id.delete_waypoint);
		deleteSecond.setText(context.getString(R.string.del));
		// Deleting the second point keeps the first one, turns off selection of a second point and
		// notifies onFirstSelected. Unlike the first-point handler, this expects SkiRouteManager
		// and its listener to be present.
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
		// Added after the route pins, so these draw above them.
		addView(blinker);
		addView(viewFinder);
		addView(stillViewFinder);
		setOnTouchListener(this);
		refreshMarkers();
		// Balloons are added last so they draw above every other child; all start hidden.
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
		// Five density-independent pixels in screen pixels. At density 2.0 this is 10; at 1.5 it
		// is 7, because the cast drops the .5.
		FIVEPX_INDPI = (int) (5.0f * context.getResources().getDisplayMetrics().density);
		// The GPS icon is hidden while the last GPS point is still (0, 0). Any exception here is
		// only logged, so construction continues.
		try {
			NLocationManager locationManager = NLocationManager.getInstance();
			if (locationManager.getLastGpsPoint().equals(0, 0)) {
				hideGpsIcon();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		mPreferences = context.getSharedPreferences("BRINOTOR_SETTINGS_NavSkiEUFree", Context.MODE_PRIVATE);
		// The undo button and the route text are optional in the layout; each is set up only if
		// found.
		undo = (Button) ((Activity) context).findViewById(R.id.routeUndoButton);
		if (undo != null) {
			undo.setVisibility(View.GONE);
			undo.setOnClickListener(this);
		}
		routeDistanceTextView = (TextView) ((Activity) context).findViewById(R.id.routeText);
		if (routeDistanceTextView != null) {
			routeDistanceTextView.setVisibility(View.GONE);
		}
		mRouteNavigationConsole = (RouteNavigationConsoleView) ((Activity) context).findViewById(R.id.routeNavigationConsole);
		if (getCurrentRoute() != null && mRouteNavigationConsole != null) {
			// The navigation console is told which route it shows by that route's database id.
			mRouteNavigationConsole.setCurrentRouteId(getCurrentRoute().dbId);
		}
		// This dialog cannot be cancelled, so it closes only through OK.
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
		// The OK button adds no action; the dialog closes on its own when a button is pressed.
		alertDialogBuilder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		mGPSFixNotAvailable = alertDialogBuilder.create();
		routeNavigationListeners = new Vector<RouteNavigationListener>();
		courseUp = new CourseUp();
		// Registered last, after every field has been initialised.
		RouteManager.addRouteModeListener(this);
	}

}
