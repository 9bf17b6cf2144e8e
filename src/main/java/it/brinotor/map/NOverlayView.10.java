package it.brinotor.map;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import com.hcs.utils.Pair;
import com.hcs.widget.Baloon;
import com.hcs.widget.BaloonBase;
import com.hcs.widget.LateralBaloon;

import it.brinotor.CommonBase;
import it.brinotor.GoogleMapsMainActivity;
import it.brinotor.MainActivity;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.NavGpsListener;
import it.brinotor.common.NavLatLon;
import it.brinotor.common.Route;
import it.brinotor.common.Utils;
import it.brinotor.enm.EditRouteController;
import it.brinotor.enm.RouteNavigationConsoleView;
import it.brinotor.enm.RouteNavigationListener;
import it.brinotor.geoViews.GeoIconView;
import it.brinotor.geoViews.GpsIconView;
import it.brinotor.geoViews.PinView;
import it.brinotor.geoViews.WayPointView;
import it.brinotor.geoViews.WayPointViewModuleNavigation;
import it.brinotor.location.LocationButtonManager;
import it.brinotor.nativelib.NavManager;
import it.brinotor.newsstand.store.NearbyArticlesMapActivity;
import it.brinotor.resources.R;
import it.brinotor.route.RouteManager;
import it.brinotor.weather.WindViewController;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Vector;

import org.andnav.osm.views.OpenStreetMapView;
import galberio.navigationfeatures.NavigationData;

@TargetApi(11)
public class NOverlayView extends ViewGroup implements View.OnTouchListener, NavGpsListener, View.OnClickListener, GestureDetector.OnGestureListener, RouteManager.OnRouteChangeListener, RouteManager.OnRouteModeChangedListener, GestureDetector.OnDoubleTapListener, Animator.AnimatorListener {
    public static final String TAG = NOverlayView.class.getSimpleName();
	private RouteNavigationConsoleView mRouteNavigationConsole;
	private Vector<RouteNavigationListener> routeNavigationListeners;
	private float bearingOffsetForCourseUpMode;
	public boolean isStartPointFromGPSDeleted = false;
	private Vector<WayPointView> waypoints;
	private Vector<GeoIconView> markers;
	public double offsetX;
	public double offsetY;
	private Context context;
	private Handler mapHandler;
	private NOverlaySpeedMgr speedMgr = new NOverlaySpeedMgr();
	private boolean routeInConsole = false;
	private LocationButtonManager.LocationMode locationMode;
	private boolean mSightOverlayEnabled = true;
	private PinView baloonPin = null;
	AlertDialog mGpsNotActiveDialog = null;
	AlertDialog mGPSFixNotAvailable = null;
	private boolean isArticleShown = false;
	private final View.OnClickListener mPinClickListener;
	private boolean mAddedNewWPFlag;
	Vector<PinView> articlePinView;
	private GpsIconView gpsIconView;
	private CanvasView canvasView;
	private boolean routeEditing;
	private Baloon baloon;
	private BaloonBase baloonDistance;
	private SharedPreferences mPreferences;
	
	//Follow 4 methods used to support News&Articles feature
	public void setArticlePin(HashMap<Pair<Double, Double>, NearbyArticlesMapActivity.MetaInfoForArticle> coords) {
		isArticleShown = true;
		
		Location tmpLocation = new Location("");
		Collection<NearbyArticlesMapActivity.MetaInfoForArticle> Articlemetas = coords.values();
		// Existing article pins are removed first so repeated calls do not stack duplicate pins.
		removeArticle();
		NearbyArticlesMapActivity.MetaInfoForArticle old = (NearbyArticlesMapActivity.MetaInfoForArticle) baloon.getTag();
		boolean hideBaloon= true;
		for (NearbyArticlesMapActivity.MetaInfoForArticle p : Articlemetas){
			// The open balloon stays only if its article is among the new ones. Otherwise it is
			// hidden and its tag cleared.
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
			// The pin is tracked even if addView threw, so removeArticle still covers it.
			articlePinView.add(mPin);
		}
		if (hideBaloon){
			hideBaloonDistance();
			baloon.setTag(null);
		}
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
			// The map offsets are cut to whole pixels before each pin is laid out.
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
	
	public void setBaloon(int x, int y, NavLatLon latlon) {
		baloon.setTag(latlon);
		// Every space in the coordinate text becomes a line break.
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
    
    public void startRouteNavigation(final Activity activity) {
    	// Without a route there is nothing to navigate, so nothing changes.
    	if(!RouteManager.hasRoute()) {
    		Log.e(TAG, "Unbelievable! Route is not set when tried to start nagivation!");
    		return;
    	}
    	
    	// This is set before the GPS checks, so it stays true when they return early.
    	routeInConsole = true;
    	if (mRouteNavigationConsole != null) {
    	    showRouteNavigationConsole();
    	    RouteManager.addRouteChangeListener(this);
    	    if (getCurrentRoute() != null) {
    	    	// Navigation always begins on leg 1.
    	    	getCurrentRoute().setActiveLeg(1);
    	    }
    	    WayPointViewModuleNavigation.setRouteInConsole(true);
    	    //Here goes some checks
    	    try {
	    	    NLocationManager loc = NLocationManager.getInstance();
	    		if(!loc.isEnabled()){
		    		//Disabled gps
	    			if (!CommonBase.isGpsAlertShown()) {
	    				if (mGpsNotActiveDialog != null && !mGpsNotActiveDialog.isShowing()) {
					        // A dialog is shown only for a live activity, since showing one over a
					        // finishing activity fails.
					        if (activity != null && !activity.isFinishing()) {
								try {
									mGpsNotActiveDialog.show();
								} catch (Exception e) {
									Log.e(TAG, "mGpsNotActiveDialog exception", e);
								}
					        }
		    			}
	    			}
	    			// With GPS off, navigation data and listeners are not started.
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
		    			// Until the first fix arrives, navigation stops here too.
		    			return;
		    		}
	    		}
    		} catch (Exception e) {
    			e.printStackTrace();
    			return;
    		}
    	    mRouteNavigationConsole.setCurrentRouteId(RouteManager.getRoute().dbId);
    	    getNavigationInfo(gpsIconView.getPoint());
    	    gpsIconView.bringToFront();
			// Listeners hear of the start only after every GPS check has passed.
			for (RouteNavigationListener listener: routeNavigationListeners) {
				listener.onNavigationStarted();
			}
    	}
    }
	
    public void stopRouteNavigation() {
    	if (mRouteNavigationConsole != null) {
	        hideRouteNavigationConsole();
    	}
        
        WayPointViewModuleNavigation.setRouteInConsole(false);
        if (getCurrentRoute() != null) {
        	getCurrentRoute().disableNavigationMode();
        	getCurrentRoute().removeListener(this);
        	// The active leg goes back to -1 and the selection to waypoint 0, the values used when
        	// nothing is navigated.
        	getCurrentRoute().setActiveLeg(-1);
        	getCurrentRoute().setSelectedWaypoint(0);
        }
        navData = null;
        routeInConsole = false;
    	
        for (RouteNavigationListener listener: routeNavigationListeners) {
			listener.onNavigationStopped();
		}
    }

    private EditRouteController mEditRouteController;
	private Rect tmpRect;
	public PinView pin1;
	public PinView pin2;
    
    public void setRouteEditor(EditRouteController enmRouteController) {
    	mEditRouteController = enmRouteController;
    }
    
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
    
	private void sendCenterToMessage(Point point) {
		if (mapHandler != null) {
			Message m = Message.obtain();
			m.what = 1;
			m.obj = point;
			// Message 1 carries the point and goes ahead of anything already queued.
			mapHandler.sendMessageAtFrontOfQueue(m);
		}
	}    
	    
	public void addNavigationModeListener(LocationButtonManager locationButtonManager) {
		routeNavigationListeners.add(locationButtonManager);
	}
	
	private NavigationData navData;
	private float oldBearingAngle;
	
	private LateralBaloon baloonRoute;
	
	@TargetApi(11)
	public void onBearingChanged(float oldBearing, float newBearing, NMapView mapView, 
			OpenStreetMapView oSmv, GoogleVG gvg, WindViewController winds) {
        // The cast assumes the view's context is an Activity.
        Display display = ((Activity)getContext()).getWindowManager().getDefaultDisplay();
        int orientationIndex = 0;
        if (display != null) {
        	orientationIndex = display.getRotation();
        }
        // Display rotation 1 is 90 degrees and 3 is 270 degrees, so the bearing is shifted by a
        // quarter turn to match the rotated screen.
        if (orientationIndex == 1) //landscape
        	newBearing = newBearing - 90;
        else if (orientationIndex == 3) //landscape upside down
        	newBearing = newBearing + 90;
		// shortest angular distance between the old and the new bearing
        float oldBearingAngle = 0.0f;
		// Shortest signed turn from the new bearing to the old one. For example, old 30 and new 10
		// give 20, and since 10 + 20 equals 30, toDegree becomes 10.
		if( Math.abs(oldBearing - newBearing) <= 180 ) {
			oldBearingAngle = oldBearing - newBearing;
		}
		else {
			oldBearingAngle = 360 - Math.abs(oldBearing-newBearing);
		}
		float toDegree = newBearing + oldBearingAngle == oldBearing ? newBearing : 
			(oldBearing < 0 ? oldBearing - oldBearingAngle : oldBearing + oldBearingAngle);
		
		Collection<Animator> items = new ArrayList<Animator>();
		// The map layers turn with the bearing while pins, waypoints, markers and the GPS icon get
		// the negated angles, so the icons stay upright on screen.
		items.add(ObjectAnimator.ofFloat(mapView, "rotation", oldBearing, toDegree));
		items.add(ObjectAnimator.ofFloat(this, "rotation", oldBearing, toDegree));
		if (pin1 != null)
			items.add(ObjectAnimator.ofFloat(pin1, "rotation", -oldBearing, -toDegree));
		if (pin2 != null)
			items.add(ObjectAnimator.ofFloat(pin2, "rotation", -oldBearing, -toDegree));
		if (baloonDistance != null  && baloonPin != null) {
			// The distance balloon pivots on the centre of the pin it belongs to, so it turns
			// around that pin rather than around its own origin.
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
		// In the linked modes with a bearing of zero, the GPS icon keeps its current angle at both
		// ends of the animation.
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
		
		AnimatorSet animSetXY = new AnimatorSet();
        // Every part turns together over 200 ms, and this view is the listener, so onAnimationEnd
        // runs once the set finishes.
        animSetXY.setDuration(200);
        animSetXY.playTogether(items);
        animSetXY.addListener(this);
		animSetXY.start();
		// These values are stored as soon as the animation starts, not when it ends.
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

	@Override
	public void onAnimationEnd(Animator arg0) {
		NMainView mainView;
		// The context must be a GoogleMapsMainActivity or a MainActivity, otherwise the cast
		// throws.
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
    	return RouteManager.getRoute();
    }

    private void setCurrentRoute(Route currentRoute) {
    	RouteManager.setRoute(currentRoute);
    }
    
	@Override
	public void onRouteChanged() {
		Log.e(TAG +"/RM", "NOV.onRouteChanged: " + getCurrentRoute().getActiveLeg());
		// -1 is kept when the route is neither being edited nor navigated.
		int newIndex = -1;
		if (getCurrentRoute().isInEditMode()) {
			newIndex = getCurrentRoute().getSelectedWaypointIndex();
		} else if (getCurrentRoute().isInNavigationMode()) {
			newIndex = getCurrentRoute().getActiveLeg(); 
		}
		setCurrentWaypointIndex(newIndex);
	}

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

	@Override
	public void onRouteDisableNavigationMode(EnumSet<RouteManager.RouteStateFlag> flags) {
		Log.d(TAG + "/RM", "--onRouteDisableNavigationMode " + flags.toString());
		
		if (flags.contains(RouteManager.RouteStateFlag.EDIT_WHILE_NAV)) {
    		// The target is saved before stopRouteNavigation, which resets the active leg to -1.
    		// The commit writes it synchronously.
    		int currentWpIndex = getTargetIndex();
    		mPreferences.edit().putInt("current_wp", currentWpIndex).commit();
		}
		if (Utils.isNavigationModuleAvailable(getContext())) {
			stopRouteNavigation();
    	}
    	
    	removeActiveRoute();
	}

	@Override
	public void onRouteEnableEditMode(EnumSet<RouteManager.RouteStateFlag> flags) {
		Log.d(TAG +"/RM", "--onRouteEnableEditMode " + flags.toString());
		
		removeSpeedBannerFromScreen();
		enableEditing();
		isStartPointFromGPSDeleted = false;
	}

	@Override
	public void onRouteDisableEditMode() {
		Log.d(TAG +"/RM", "--onRouteDisableEditMode");
		
		disableEditing();
		removeActiveRoute();
	}
	public void onUnregisterRouteModeListeners() {
		RouteManager.removeRouteModeListener(this);
	}

    private class SpeedRemover implements Runnable {
	    	
		@Override
		public void run() {
			// This resets the speed to zero and lays the views out again.
			speedMgr.initSpeedLabel();
			gpsIconView.setSpeed(0);
			recalculate();
			setViewsInPosition();
		}
	    	
	}
	
	private class TinyLongTapRunnable implements Runnable {
		
		private float mTouchedRunnablePointX = 0;
		private float mTouchedRunnablePointY = 0;
		
		public TinyLongTapRunnable(float touchedPointX, float touchedPointY) {
			mTouchedRunnablePointX = touchedPointX;
			mTouchedRunnablePointY = touchedPointY;
		}
		
		public void setPoints(float touchedPointX, float touchedPointY) {
			mTouchedRunnablePointX = touchedPointX;
			mTouchedRunnablePointY = touchedPointY;
		}
        
        @Override
        public void run() {
            mAddedNewWPFlag = true;
        	if (routeEditing) {
        	}
        }
    }

	// Snaps the point to the last GPS position when it lies within the given radius (in dp)
	private static Point adjust(int x, int y, MapInfos mapInfos, Context context, float radius) {
		// The radius is in dp, so it is scaled to pixels. For example, 20 dp at density 2 gives 40
		// px.
		float f = (radius * context.getResources().getDisplayMetrics().density);
		Point lastPointXY = new Point(x, y);
		try {
			Point lastPointMM = NLocationManager.getInstance().getLastGpsPoint();
			// If this lookup fails, lastPointXY still holds (x, y), and the point comes back
			// unchanged.
			mapInfos.MMToXy(lastPointMM, lastPointXY);
		} 
		catch (Exception e) {
			Log.e(TAG, "Exception: " + e.toString(), e);
		}
	
		// It snaps only when both axis distances are strictly below the scaled radius.
		if (Math.abs(x - lastPointXY.x) < f && Math.abs(y - lastPointXY.y) < f) {
			x = lastPointXY.x;
			y = lastPointXY.y;
		}
		
		Point res = new Point(x,y);
		return res;
	}

}
