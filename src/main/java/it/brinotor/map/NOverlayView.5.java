package it.brinotor.map;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import it.brinotor.common.GeoIcon;
import it.brinotor.common.NavGpsListener;
import it.brinotor.common.Utils;
import it.brinotor.common.WayPoint;
import it.brinotor.enm.EditRouteController;
import it.brinotor.geoViews.GeoIconView;
import it.brinotor.geoViews.GeoItemView;
import it.brinotor.geoViews.GpsIconView;
import it.brinotor.geoViews.LiftPinView;
import it.brinotor.geoViews.PinView;
import it.brinotor.geoViews.UgcSight;
import it.brinotor.geoViews.WayPointView;
import it.brinotor.map.singleapp.SingleAppMainView;
import it.brinotor.resources.R;
import it.brinotor.route.RouteManager;
import java.util.Vector;

import galberio.NavGeoPoint;

/*
 * Map overlay view: animates its children, handles touch and drag of pins,
 * route points and waypoints, and adds waypoints to the current route.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class NOverlayView extends ViewGroup implements View.OnTouchListener, NavGpsListener,
        View.OnClickListener, GestureDetector.OnGestureListener, RouteManager.OnRouteChangeListener,
        RouteManager.OnRouteModeChangedListener, GestureDetector.OnDoubleTapListener,
        Animator.AnimatorListener {

    /**
     * Static, so shared by every instance.
     */
    public static boolean editingRoute;

	public static final String TAG = NOverlayView.class.getSimpleName();

    public boolean isStartPointFromGPSDeleted = false;

	private SharedPreferences mPreferences;
	private Vector<WayPointView> waypoints;
    private Vector<GeoIconView> markers;	
    private CanvasView canvasView;
    private MapInfos mExtents;
    private MapInfos tmpExtents;
    private Rect tmpRect;
	Point movoToDst = new Point();  
	private boolean invalidated;
	private boolean animateCanvas;
	
	public double offsetX;
	public double offsetY;
	GeoItemView movingView;
	private Point startP;
    Point mStartPoint;

    public float angle;

    final float testdensity;

    SingleAppMainView mSingleAppMainView;
    
    private LiftPinView route1;

    TinyLongTapRunnable mTinyLongTapRunnable = null;
	    
	private GestureDetector detector;
	
	public PinView pin1;
	public PinView pin2;
	private UgcSight viewFinder;
	private UgcSight stillViewFinder;
	private PinView baloonPin=null;
	private boolean toggledPin;
	private LinearLayout routeInfoContainer;
	private PinView selectedRoutePin;

    private GpsIconView gpsIconView;

    private EditRouteController mEditRouteController;
    private Button undo;

    private class TinyLongTapRunnable implements Runnable{

        private float mTouchedRunnablePointX = 0.0f;
        private float mTouchedRunnablePointY = 0.0f;

        public TinyLongTapRunnable(float touchedPointX, float touchedPointY){
            mTouchedRunnablePointX = touchedPointX;
            mTouchedRunnablePointY = touchedPointY;
        }

        /**
         * Reusing one instance keeps at most one copy pending, and removeCallbacks with the same
         * reference cancels it.
         */
        public void setPoints(float touchedPointX, float touchedPointY){
            mTouchedRunnablePointX = touchedPointX;
            mTouchedRunnablePointY = touchedPointY;
        }

        @Override
        public void run() {
        	mAddedNewWPFlag = true;
            if(routeEditing) {
            }
        }
    };
	
	/**
	 * Each child slides from its current layout to the bounds for the new extents over 500 ms.
	 * Nothing is laid out again here; onAnimationEnd does that when the overlay's own animation
	 * ends.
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
		for (int i = 0; i < markers.size(); i++) {
			// The GPS icon is skipped only while it is invisible; every other marker always
			// animates.
			if (gpsIconView.getVisibility() != View.INVISIBLE || !markers.elementAt(i).equals(gpsIconView)) {
				Rect tmp = getBoundsForView(markers.elementAt(i), tmpRect);
				TranslateAnimation tr = new TranslateAnimation(0, tmp.left - markers.elementAt(i).getLeft(), 0, tmp.top - markers.elementAt(i).getTop());
				tr.setDuration(500);
				markers.elementAt(i).startAnimation(tr);
			}
		}
		
		// pin1's visibility decides for both pins, so pin2 is never animated without pin1.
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
		// viewFinder's visibility likewise decides for stillViewFinder.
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
	
	public void addMarker(int dbId) {
		Drawable prova = getContext().getResources().getDrawable(R.drawable.icon_);
		GeoIcon ic = Utils.buildGeoIconFromId(getContext(), dbId);
		Context con = getContext();
		GeoIconView itemProv = (GeoIconView)ic.createView(con);
		markers.add(itemProv);
		addView(itemProv);
		prova.setBounds(0, 0, prova.getIntrinsicHeight(), prova.getIntrinsicWidth());
		itemProv.layout(0, 0, prova.getIntrinsicHeight(), prova.getIntrinsicWidth());
		recalculate();
        setViewsInPosition();
	}
	
	/**
	 * Overlay and canvas offsets are cleared together so they stay in step.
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


	public void invalidateForRotation(){
		invalidated=true;
        mSingleAppMainView.resetCanvas();
        setViewsInPosition();
		canvasView.invalidate();
		invalidate();
	}

	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
		// Children are repositioned while the overlay is invisible and shown again only after
		// canvas and single-app view are reset.
		setVisibility(View.INVISIBLE);
		invalidated = true;
        setViewsInPosition();
		canvasView.clearAnimation();
        mSingleAppMainView.scaleSingleAppMainView();
        mSingleAppMainView.clearAnimation();
        setVisibility(View.VISIBLE);
	}

	/**
	 * Does nothing while isGoing() is true. The set must be an AnimationSetCloneable, or the cast
	 * throws. The duration is set before cloning, so every clone runs 500 ms like doAnimation.
	 */
	public void zoomWithAnimation(AnimationSet as, MapInfos extents) {
		if (!isGoing()){
            animateCanvas = true;
            tmpExtents = extents;
            AnimationSet animationSet = as;
            AnimationSetCloneable asc = (AnimationSetCloneable)animationSet;
            recalculate();

            as.setDuration(500);
            // Each animated view gets its own clone rather than sharing one Animation instance.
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
	 * With animate true and a null set nothing moves and nothing is repositioned. A null extents
	 * keeps the previous tmpExtents. The non-animated path calls onAnimationEnd directly to place
	 * children at once.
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
                onAnimationEnd();
            }
        }
	}

    /**
     * Shows the pins if hidden, sets both geo positions, lays them out and raises them above the
     * other children.
     */
    public void movePins(int x1, int y1, int x2, int y2) {
        if(pin1.getVisibility() != View.VISIBLE)
            togglePins();
        hideBaloonDistance();
        toggledPin= true;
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

        NOverlayView.this.setDistanceForPins();
        canvasView.invalidate();
    }

    /**
     * Returns the first GeoItemView in child order hit by the point, or null if none is.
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
	 * Drags only a LiftPinView whose balloon is hidden; any other PinView type fails the cast and
	 * returns.
	 */
	private void moveTouchedRoutePin(float x, float y){
        boolean shouldReturn = true;
        try{
            shouldReturn = !(selectedRoutePin != null && ((LiftPinView) selectedRoutePin).getBaloon().getVisibility() != VISIBLE);

        } catch (ClassCastException e){
            shouldReturn = true;
        }

        if(shouldReturn)
            return;

		// The pin is drawn one pin height above the finger.
		float newY= (y-selectedRoutePin.getHeight());
		selectedRoutePin.clearAnimation();
		float rotatedX=x;
		float rotatedY=newY;
		// Rotates the screen point by minus angle around the view centre to get the unrotated map
		// point. With angle 90 and centre (100,100), the point (200,100) becomes (100,0).
		if (angle!=0){
			float angle=-(float)Math.toRadians(this.angle);
			float anglecenterX=x;
			float anglecenterY=newY;
			float centerTX=getWidth()/2;
			float centerTY=getHeight()/2;
			rotatedX=(float)(FloatMath.cos(angle)*(anglecenterX-centerTX)-FloatMath.sin(angle)*(anglecenterY-centerTY))+centerTX;
			rotatedY=(float)(FloatMath.sin(angle)*(anglecenterX-centerTX)+FloatMath.cos(angle)*(anglecenterY-centerTY))+centerTY;
		}		

        mExtents.fxyToMM(rotatedX, rotatedY, movoToDst);
		selectedRoutePin.moveTo(movoToDst);
		// Layout uses the unrotated screen point; only the map position uses the rotated one.
		selectedRoutePin.layout((int)x-(selectedRoutePin.getWidth()/2), (int)newY-(selectedRoutePin.getHeight()/2), (int)x+(selectedRoutePin.getWidth()/2),(int)newY+(selectedRoutePin.getHeight()/2));
		selectedRoutePin.invalidate();
	}
	
	private void moveTouchedObject(float x, float y) {
		// Waypoints move only while a current route exists and is in edit mode. stillViewFinder is
		// never dragged.
		if (movingView!=null && movingView.isItemMovable() && !(movingView instanceof WayPointView && ( getCurrentRoute()==null || !getCurrentRoute().isInEditMode()))) {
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

			if (movingView instanceof PinView){
				togglePinIcon();
				// Near the GPS point the pin snaps onto it and only that pin is marked connected.
				// The early return skips moveTo, so the finger position is not stored.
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

			mExtents.fxyToMM(rotatedX, rotatedY, movoToDst);

			movingView.moveTo(movoToDst);
			if(movingView instanceof PinView){
				setDistanceForPins();
			}
			else if(movingView instanceof WayPointView){
				// The dragged waypoint becomes the selected one, and its balloon stays hidden
				// during the drag.
				int no = ((WayPoint)((WayPointView)movingView).item).getNo();
				getCurrentRoute().setSelectedWaypoint(no);
				if(mEditRouteController!=null)
					mEditRouteController.updateRouteData();
				hideBaloonWaypoint();
			}
			movingView.layout((int)x-movingView.getWidth()/2, (int)y-movingView.getHeight()/2, (int)x+movingView.getWidth()/2, (int)y+movingView.getHeight()/2);
			movingView.invalidate();
			canvasView.invalidate();
		}
	}
	
	/**
	 * The dragged pin gets the plain icon and becomes baloonPin; the other gets the attach icon.
	 * Failures are logged, not thrown.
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
     * Euclidean distance truncated to int; 0 if either point is null. (0,0) to (3,4) gives 5.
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
     * A press on empty map posts the single TinyLongTapRunnable after a delay. A press on an item,
     * a release, or moving farther than the threshold cancels it.
     */
    private void handleCustomLongTap(View v, MotionEvent e)
    {
        switch (e.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                Point containerStartPoint = new Point((int)e.getX(), (int)e.getY());
                GeoItemView touchedView = getTouchedObject(containerStartPoint);

                if (touchedView == null)
                {
                    if(mTinyLongTapRunnable == null)
                        mTinyLongTapRunnable = new TinyLongTapRunnable(e.getX(), e.getY());
                    else
                        mTinyLongTapRunnable.setPoints(e.getX(), e.getY());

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
                mStartPoint = null;
                v.removeCallbacks(mTinyLongTapRunnable);
                break;
            case MotionEvent.ACTION_MOVE:
                int threshold =10;
                Point containerEndPoint = new Point((int)e.getX(), (int)e.getY());
                int pointsDistance = distanceAmongPoints(mStartPoint, containerEndPoint);
                // Threshold scales with density: at testdensity 2 it is 20 px. While mStartPoint
                // is null the distance is 0, so a move never cancels.
                if(pointsDistance > threshold*testdensity)
                    v.removeCallbacks(mTinyLongTapRunnable);
                break;
        }
    }
	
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

		int touchCounter=e.getPointerCount();
		// Multi-finger events also go to the ViewGroup's own handler.
		if (touchCounter!=1) {
			super.onTouchEvent(e);
		}

		// Anything the gesture detector consumes skips the drag handling below.
		if(detector.onTouchEvent(e)){
			return true;		
		}
		switch (e.getAction()){
		case MotionEvent.ACTION_MOVE:
		    if(selectedRoutePin != null){
		    	moveTouchedRoutePin(e.getX(), e.getY());
		    }
			// Waypoint drags need one finger and editingRoute set. The lens shown here is removed
			// on release.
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
			// Dropping a route pin commits it: route1 sets the first point, any other pin the
			// second. Clearing selectedRoutePin stops later moves from dragging it.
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
            // The release is consumed only when a view was being dragged.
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
	 * Returns null without a current route, and also on the non-navigation path, which does not
	 * keep the added view.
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
            // The point is passed through adjust with the gps_adjust_radius resource before
            // conversion to map coordinates.
            Point adjustXY = adjust((int)rotatedX, (int)rotatedY, mExtents, getContext(), getResources().getInteger(R.integer.gps_adjust_radius));
            mExtents.fxyToMM(adjustXY.x, adjustXY.y, dst);
			temp = getNextIndex(rotatedX, rotatedY);
            boolean isStartFromGPS = mPreferences.getBoolean("START_FROM_GPS", false);

            if(isNav)
			{
				WayPoint tmp;
                // appending at the end of the route, otherwise inserting after the index
                boolean firstPoint = (size == temp ? true : false);
                if(firstPoint){
					int label = size;
					// The first point of an empty route is labelled 1. With START_FROM_GPS on and
					// the GPS start not deleted, a start point from the location is added first.
					if(temp == 0){
						label = 1;
						if(isStartFromGPS && !isStartPointFromGPSDeleted)
							addStartPointBasedOnLocation(dst);
					}
					tmp = new WayPoint(dst, -1, label);
					wpViewAdded = getCurrentRoute().addPoint(tmp, getContext());
				} else {
                    // With 3 points and index 1, the new point is inserted at 2 with label 2.
                    tmp = new WayPoint(dst, -1, ++temp);
                    wpViewAdded = getCurrentRoute().addPointAt(tmp, getContext(), temp);
                }
				if(mEditRouteController!=null)
					mEditRouteController.updateRouteData();
			}
			else
			{
                // This path always appends. Undo and route info appear once the route has a point.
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
			// Distance text, extents and child positions are refreshed after every add.
			updateRouteDistanceTextView(getCurrentRoute().getPoints());
            recalculate();
			setViewsInPosition();
			invalidate();
			this.requestLayout();
		}
		return wpViewAdded;
	}
	
}
