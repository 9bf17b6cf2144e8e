package it.brinotor.map;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.os.Build;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import com.hcs.widget.Baloon;
import com.hcs.widget.BaloonBase;
import com.hcs.widget.LateralBaloon;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.NavGpsListener;
import it.brinotor.common.Utils;
import it.brinotor.common.WayPoint;
import it.brinotor.enm.EditRouteController;
import it.brinotor.enm.RouteNavigationConsoleView;
import it.brinotor.geoViews.GeoItemView;
import it.brinotor.geoViews.GpsIconView;
import it.brinotor.geoViews.LiftPinView;
import it.brinotor.geoViews.PinView;
import it.brinotor.geoViews.WayPointView;
import it.brinotor.geoViews.WayPointViewModuleNavigation;
import it.brinotor.location.LocationButtonManager;
import it.brinotor.myinfo.MyInfoDescriptor;
import it.brinotor.myinfo.skiweather.NaviItemAppSkiResort;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;
import it.brinotor.route.RouteManager;
import java.util.Vector;

import galberio.NavGeoPoint;
import galberio.navigationfeatures.NavigationData;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class NOverlayView extends ViewGroup implements View.OnTouchListener, NavGpsListener, View.OnClickListener, GestureDetector.OnGestureListener, RouteManager.OnRouteChangeListener, RouteManager.OnRouteModeChangedListener, GestureDetector.OnDoubleTapListener, Animator.AnimatorListener {
    public static final String TAG = NOverlayView.class.getSimpleName();
    private CanvasView canvasView;
    private LateralBaloon baloonRoute;
    private Baloon baloon;
    private BaloonBase baloonDistance;
    private BaloonBase baloonWayPoint;
    private RouteNavigationConsoleView mRouteNavigationConsole;
    private GpsIconView gpsIconView;
    Vector<PinView> articlePinView;
    private Vector<WayPointView> waypoints;
    private NavigationData navData;
    private Rect tmpRect;
    private boolean routeInConsole = false;
    private boolean isArticleShown = false;
    private boolean skiIsShowing = false;
    private boolean firstFixInRouteConsole;
    private EditRouteController mEditRouteController;
    private PinView lastSkiPinClicked;
    private LocationButtonManager.LocationMode locationMode;
    /**
     * Static, so it is shared by every instance of this view.
     */
    public static boolean editingRoute;
    AutoZoomInfo autozoomInfo;
    Point gpsScreen;
    Point targetScreen;
    private boolean isTidePinEnabled;
    private boolean isCurrentPinEnabled;
    public PinView pin1;
    public PinView pin2;
    private Point startP;
    private LiftPinView route1;
    private LiftPinView route2;
    private PinView selectedRoutePin;
    int pinPosition;
    MyInfoDescriptor myInfoDescriptor = null;
    Vector<MyInfoDescriptor.StationInfo> current = null;
    Vector<MyInfoDescriptor.StationInfo> tide = null;
    /**
     * Pin pool reused for tide and current stations.
     */
    private Vector<PinView> tidesAndCurrentsPin;
    private final View.OnClickListener mSkiPinClickListener;
    private final View.OnClickListener mPinClickListener;

    public void setRouteInConsole(boolean flag) {
        routeInConsole = flag;
        // Entering console mode builds navigation data and targets leg 1, the first leg after the
        // start waypoint; with no current route this throws.
        if (routeInConsole) {
            getNavigationInfo(gpsIconView.getPoint());
            firstFixInRouteConsole = false;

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
            // Leaving console mode drops navigation data, so getCurrentWaypointIndex reports -1
            // and autozoom reports exit.
            navData = null;
            firstFixInRouteConsole = true;
        }
    }

    /**
     * Types other than 2 and 3 return before anything is drawn.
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
        drawPinInPosition(x, y);
    }

    private void drawPinInPosition(int x, int y) {
        // The descriptor is created once and reused until disableCurrentAndTidePin clears it.
        if (myInfoDescriptor == null) {
            myInfoDescriptor = new MyInfoDescriptor(x, y, "", null);
        }
        if (isCurrentPinEnabled) {
            current = myInfoDescriptor.getCurrents();
        } else if (isTidePinEnabled) {
            tide = myInfoDescriptor.getTides();
        }
        if (isTidePinEnabled && tide != null) {
            fillTideOrCurrentVecttor(tide, tide.size());
        } else if (isCurrentPinEnabled && current != null) {
            fillTideOrCurrentVecttor(current, current.size());
        }
        setTideAndCurrentPinsInPosition();
        toggleCurrentsAndPinsView(View.VISIBLE);
    }

    public void removeSKIPin() {
        int size = articlePinView.size();
        for (int i = 0; i < size; i++) {
            PinView tmpPin = articlePinView.get(i);
            removeView(tmpPin);
        }
        articlePinView.clear();
    }

    public void manageResortsPin(Vector<NaviItemAppSkiResort> _items) {
        if (_items != null) {
            // One Location is reused for each resort's conversion; a null list does nothing and
            // keeps the existing pins.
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
                // The pin is tracked even when addView failed, so removeSKIPin still covers it.
                articlePinView.add(mPin);
            }
            baloonDistance.baloonType = 4;
            setArticlePinsInPosition();
            toggleArticleView(View.VISIBLE);
            // Scale 1.0 with an identity Matrix, i.e. no zoom or pan.
            multiTouchEvent(0, 0, 1.0, 0, 0, new Matrix());
        }
    }

    private void fillTideOrCurrentVecttor(Vector<MyInfoDescriptor.StationInfo> v, int size) {
        // Indices from 50 upward get freshly created pins before the loop below reads them, so the
        // pool must already hold the first 50; e.g. 63 stations add 13 pins.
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
            // Pooled pins can still be attached from an earlier call, and ViewGroup.addView throws
            // for a child that already has a parent, so that case is only logged.
            try {
                addView(tmpView);
            } catch (Exception e) {
                Log.e(TAG, "tide view already added");
            }
        }
    }

    private void doTidesAndCurrentAnimation() {
        for (int i = 0; i < getTidesAndCurrentsSize(); i++) {
            PinView tmpPin = tidesAndCurrentsPin.get(i);
            if (tmpPin.getVisibility() == View.VISIBLE) {
                Rect tmp = getBoundsForView(tmpPin, tmpRect);
                // Slides each visible pin from its laid-out position to its computed bounds over
                // 500 ms.
                TranslateAnimation tr = new TranslateAnimation(0, tmp.left - tmpPin.getLeft(), 0, tmp.top - tmpPin.getTop());
                tr.setDuration(500);
                tmpPin.startAnimation(tr);
            }
        }
    }

    public void enableCurrentAndTidePin() {
        hideBaloonWaypoint();
        hideBaloonDistance();
        hideBaloon();
    }

    public void disableCurrentAndTidePin() {
        removeAllTidesAndCurrentView();
        hideBaloon();
        toggleBaloonInit(false);
        myInfoDescriptor = null;
    }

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

    public boolean isDisplayingArticlesPin() {
        return isArticleShown;
    }

    public boolean isDisplayingTideAndCurrentPins() {
        return isTidePinEnabled || isCurrentPinEnabled;
    }

    /**
     * Maps a type to its container: 0, 1, 2, 7 and 10 use baloon; 3, 4, 6 and 9 use
     * baloonDistance; 5 uses baloonWayPoint; 8 uses baloonRoute. Unknown types return null.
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
                // The waypoint balloon is cleared regardless, but the inflated view is attached
                // only when the navigation module is available; the returned view may be detached.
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

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        Log.e(TAG, "onSingleTapConfirmed ");
        return singleTap(e);
    }

    Point mStartPoint;
    GeoItemView movingView;

    @Override
    public boolean onDown(MotionEvent event) {
        startP.x = (int) event.getX();
        startP.y = (int) event.getY();
        mStartPoint = new Point((int) event.getX(), (int) event.getY());
        movingView = getTouchedObject(startP);
        boolean ret = false;
        // The result tells the gesture detector whether this gesture is consumed: any touched
        // object counts, but waypoints only while a route is being edited.
        if (movingView != null) {
            ret = true;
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

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        startP.x = (int) e.getX();
        startP.y = (int) e.getY();
        try {
            // A touched object that is not a PinView is treated as no selection.
            selectedRoutePin = (PinView) getTouchedObject(startP);
        } catch (Exception e1) {
            selectedRoutePin = null;
        }
        try {
            // A pin that is not a LiftPinView is dropped through the cast exception; a pin whose
            // balloon is open is not lifted.
            boolean isShowingRoute = (selectedRoutePin != null && ((LiftPinView) selectedRoutePin).getBaloon().getVisibility() == View.VISIBLE);
            if (isShowingRoute)
                selectedRoutePin = null;
        } catch (ClassCastException e1) {
            selectedRoutePin = null;
        }
        // Only the two route pins can be lifted.
        if (selectedRoutePin != null && (!selectedRoutePin.equals(route1)) && (!selectedRoutePin.equals(route2))) {
            selectedRoutePin = null;
        }
        if (selectedRoutePin != null) {
            TranslateAnimation ta = new TranslateAnimation(0, 0, 0, -selectedRoutePin.getHeight());
            ta.setDuration(200);
            // fillAfter keeps the pin raised by its own height after the 200 ms lift animation
            // ends.
            ta.setFillAfter(true);
            selectedRoutePin.startAnimation(ta);
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent event, float distanceX, float distanceY) {
        boolean ret = false;
        int touchCounter = event.getPointerCount();
        startP.x = (int) event.getX();
        startP.y = (int) event.getY();
        // A single-finger drag of the touched object wins; otherwise a lifted route pin follows
        // the finger.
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

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (movingView != null) {
            if (movingView instanceof WayPointView) {
                ((WayPointView) movingView).resetLens();
                canvasView.invalidate();
            }
            else if (movingView.equals(route1) || movingView.equals(route2)) {
                BaloonBase baloon = null;
                Point point = null;
                int liftPin = 0;
                if (movingView.equals(route1)) {
                    baloon = route1.getBaloon();
                    // Only one route pin balloon is shown at a time; tapping one hides the other.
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
                    // Removing and re-adding puts the balloon last among the children, so it draws
                    // above the pins.
                    removeView(baloon);
                    addView(baloon);
                    // The balloon sits half a pin height above the route pin's point.
                    setPinInPosition(baloon, point, pin1.getHeight() / 2, liftPin);
                    baloon.setVisibility(View.VISIBLE);
                }
                movingView = null;
                return true;
            } else if (movingView.equals(pin1) || movingView.equals(pin2)) {
                togglePinIcon();
                return true;
            }
        }
        // A tap on empty map closes the ski balloon and restores the last clicked ski pin's normal
        // icon.
        if (baloonDistance != null && skiIsShowing) {
            baloonDistance.setVisibility(View.GONE);
            if (lastSkiPinClicked != null) {
                lastSkiPinClicked.setIconId(R.drawable.pinattach);
            }
        }
        Point p = new Point((int) e.getX(), (int) e.getY());
        loadDistanceBetweenRoutePins(p);
        // route1 and route2 must exist here, since both balloons are hidden on every plain tap.
        route1.getBaloon().setVisibility(View.GONE);
        route2.getBaloon().setVisibility(View.GONE);

        return true;
    }

    public boolean getRouteInConsoleMode() {
      return  routeInConsole;
    }

    public Point getGeoMedian(){
        int theX = gpsIconView.item.getX();
        int theY = gpsIconView.item.getY();
        Point p = null;
        int no = mEditRouteController.getWaypointSelected();
        // -1 means no waypoint is selected, and then null is returned.
        if (no != -1) {
            WayPoint currentWp = getCurrentRoute().getPoints().elementAt(no);
            int theX1 = currentWp.getX();
            int theY1 = currentWp.getY();
            // Midpoint as min + (max - min) / 2, which keeps the sum of two large coordinates from
            // overflowing int; e.g. 10 and 31 give 10 + 21 / 2 = 20, rounding toward the smaller
            // value.
            int cX = ((Math.max(theX1, theX) - Math.min(theX1, theX)) / 2) + Math.min(theX1, theX);
            int cY = ((Math.max(theY1, theY) - Math.min(theY1, theY)) / 2) + Math.min(theY1, theY);
            p = new Point(cX, cY);
        }
        return p;
    }
    public Point getScreenMedian(){
        int no = getCurrentRoute().getWaypointSelected();
        // Both bounds are read through the same tmpRect, so the GPS centre must be taken before
        // the waypoint's bounds are fetched.
        Rect gpsRect = getBoundsForView(gpsIconView, tmpRect);
        int x = gpsRect.left + gpsIconView.getWidth() / 2;
        int y = gpsRect.top + gpsIconView.getHeight() / 2;
        Point p = null;
        WayPointView currentWayPointV = waypoints.elementAt(no);
        Rect boiaRect = getBoundsForView(currentWayPointV, tmpRect);
        int x1 = boiaRect.left + currentWayPointV.getWidth() / 2;
        int y1 = boiaRect.top + currentWayPointV.getHeight() / 2;
        int cX = ((Math.max(x1, x) - Math.min(x1, x)) / 2) + Math.min(x1, x);
        int cY = ((Math.max(y1, y) - Math.min(y1, y)) / 2) + Math.min(y1, y);
        p = new Point(cX, cY);
        return p;
    }


    public void reverseRoute() {
        // Only a route with at least one point is reversed; navigation data is rebuilt from the
        // reversed order and restarted at leg 1.
        if (getCurrentRoute() != null && getCurrentRoute().getPoints() != null && !getCurrentRoute().isEmpty()) {
            getCurrentRoute().reverse(getContext());
            navData = new NavigationData();
            Vector<NavGeoPoint> inRoutePointsVec = new Vector<NavGeoPoint>();
            for (WayPoint point : getCurrentRoute().getPoints()) {
                NavGeoPoint tmp = new NavGeoPoint(point.getX(), point.getY());
                inRoutePointsVec.add(tmp);
            }
            navData.setRoutePoints(inRoutePointsVec);
            getCurrentRoute().setActiveLeg(1);
            navData.setTargetWPIndex(1, true);
            canvasView.invalidate();
            mRouteNavigationConsole.setWayPointNumber(getCurrentRoute().getActiveLeg());
        }
    }

    public void getNavigationInfo(Point location) {
        if (getCurrentRoute() != null) {
            // navData is replaced even when the route has no points, leaving an empty
            // NavigationData.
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
                // Index 0 is the start, so the first target is waypoint 1.
                navData.setTargetWPIndex(1, true);
            }
        }
    }

    /**
     * Works only in NAVIGATION_LINKED_MODE with waypoint views present; returns null in every
     * other case.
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
            // force bypasses the auto-center check; if the location manager cannot be obtained,
            // auto-center counts as off.
            if (force || (loc != null && loc.isAutoCenter())) {
                Rect gpsRect = getBoundsForView(gpsIconView, tmpRect);
                int x = gpsRect.left + gpsIconView.getWidth() / 2;
                int y = gpsRect.top + gpsIconView.getHeight() / 2;
                int no;
                if(navData == null){
                    no = mEditRouteController.getWaypointSelected();
                } else {
                    no = navData.getTargetWPIndex();
                    // The target index can point past the last waypoint view; it is clamped to the
                    // last one.
                    if(no >= waypoints.size()){
                        no = waypoints.size() - 1;
                    }
                }
                // Reached with -1 from the edit controller when nothing is selected; then no info
                // is built and null is returned.
                if(no >= 0 && no < waypoints.size()){
                    WayPointView currentWayPointV = waypoints.elementAt(no);
                    Rect boiaRect = getBoundsForView(currentWayPointV, tmpRect);
                    int x1 = boiaRect.left + currentWayPointV.getWidth() / 2;
                    int y1 = boiaRect.top + currentWayPointV.getHeight() / 2;


                    // gpsScreen, targetScreen and autozoomInfo are reused on every call, so
                    // callers always get the same instance back and must not keep it across calls.
                    gpsScreen.set(x,y);
                    targetScreen.set(x1,y1);
                    autozoomInfo.gpsMM = gpsIconView.item.geoPoint;
                    autozoomInfo.gpsScreen = gpsScreen;
                    autozoomInfo.targetMM = currentWayPointV.item.geoPoint;
                    autozoomInfo.targetScreen = targetScreen;
                    if(mRouteNavigationConsole != null && mRouteNavigationConsole.getVisibility() == View.VISIBLE){
                        // The navigation console covers part of the screen: a fixed 120 dp on HD
                        // tablets, otherwise its measured height, and 0 when it is hidden.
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
                    if(autozoomInfo.exit)
                        Log.e(TAG, "AUTOZOOM INFO EXIT");

                    return autozoomInfo;
                }
            }
        }
       return null;
    }

    public void setCurrentWaypointIndex(int newIndex) {
        if (navData != null) {
            int currentIndex = navData.getTargetWPIndex();
            Log.e(TAG + "/RM", "Current index: " + currentIndex + " , new index: " + newIndex);
            // Index 0 is the route start and is never a target, and an unchanged index is ignored.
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
            if (mEditRouteController != null && mEditRouteController.isRouteInEditMode()) {
                changeWPInEditMode(newIndex);
            }
        }
    }

    public int getCurrentWaypointIndex() {
        // -1 when no route is being navigated.
        return (navData != null) ? navData.getTargetWPIndex() : -1;
    }

    public boolean isRouteInConsoleDown() {
        return routeInConsole;
    }
}
