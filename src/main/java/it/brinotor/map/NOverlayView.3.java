package it.brinotor.map;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.SpannableStringBuilder;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.hcs.widget.Baloon;
import com.hcs.widget.BaloonBase;
import com.hcs.widget.LateralBaloon;
import it.brinotor.common.GeoIcon;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.NavGpsListener;
import it.brinotor.common.Utils;
import it.brinotor.geoViews.GeoItemView;
import it.brinotor.geoViews.GpsIconView;
import it.brinotor.geoViews.LiftPinView;
import it.brinotor.geoViews.PinView;
import it.brinotor.geoViews.TrackPinView;
import it.brinotor.geoViews.UgcSight;
import it.brinotor.geoViews.WayPointView;
import it.brinotor.location.LocationButtonManager;
import it.brinotor.map.singleapp.SingleAppMainView;
import it.brinotor.newsstand.store.NearbyArticlesMapActivity;
import it.brinotor.resources.R;
import it.brinotor.route.RouteManager;
import it.brinotor.settings.SettingsData;
import it.brinotor.weather.WindViewController;
import java.util.Vector;

import galberio.NavGeoPoint;
import galberio.navtrack.Point3D;

@TargetApi(11)
public class NOverlayView extends ViewGroup implements  View.OnTouchListener, NavGpsListener, 
View.OnClickListener, GestureDetector.OnGestureListener, RouteManager.OnRouteChangeListener, RouteManager.OnRouteModeChangedListener, GestureDetector.OnDoubleTapListener, Animator.AnimatorListener {

	/**
	 * Static, so the route editing flag is shared by every instance.
	 */
	public static boolean editingRoute;

	public  PinView 						pin1;
	public  PinView 						pin2;
	public  LiftPinView 					liftPinStart;
	public  LiftPinView						liftPinEnd;
	private GpsIconView 					gpsIconView;
	private TrackPinView 					trackPinView;
	private LateralBaloon 					baloonRoute;
	private BaloonBase						baloonDistance;
	private BaloonBase 						baloonWayPoint;
	private Baloon 							baloon;
	private float 							mScale;
	private UgcSight 						viewFinder;

	GeoItemView 							movingView;
	private UgcSight 						stillViewFinder;
	private LiftPinView route1;
	private LiftPinView 					route2;
	private GeoIcon 						gpsd;

	private boolean 						inSightEnabled = false;

	private WindViewController 				winds;

	private PinView baloonPin = null;

	private boolean invalidated;

	public float angle;

	private Vector<OnChangedTargetWPListener> mTargetWPListenerVector;

	Point baloonWayPointPosition = new Point();

	private MapInfos 						mExtents;

	private boolean 						isArticleShown=false;

	private boolean 						skiIsShowing = false;

	/**
	 * Returns 1 only when the balloon belongs to pin1; no balloon pin, or one that is neither pin,
	 * also gives 2.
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

	private LocationButtonManager.LocationMode locationMode;

	SingleAppMainView mSingleAppMainView;

	public void setLocationMode(LocationButtonManager.LocationMode mode){
		this.locationMode = mode;
		toggleGpsIcon();
	}

	/**
	 * Guarded by the vector's own lock; a listener already present is not added again.
	 */
	public void addChangeWPListener(OnChangedTargetWPListener listener){
		synchronized (mTargetWPListenerVector) {
			if(!mTargetWPListenerVector.contains(listener))
				mTargetWPListenerVector.add(listener);
		}
	}

	public interface OnChangedTargetWPListener{
		public void onChangedTargetWP(int WPIndex);
	}

	/**
	 * Built once. If creating the icon or its view throws, gpsIconView stays null and a later call
	 * tries again.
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
	 * The pin animates from its current spot to the map position; a GONE pin is first placed
	 * centred just above the top edge, e.g. width 480 and a 40x60 pin give (220,-60,260,0), so it
	 * drops in from off screen.
	 */
	public void setRoutePin1(NavGeoPoint point) {
		boolean oldInv = invalidated;
		if(route1.getVisibility() == View.GONE)
			route1.layout(this.getWidth()/2-route1.getWidth()/2,-route1.getHeight(),this.getWidth()/2+route1.getWidth()/2,0);

		int left = route1.getLeft();
		int top = route1.getTop();

		route1.item.setXY((int)point.getX(), (int)point.getY());
		route1.setVisibility(View.VISIBLE);			

		// invalidated is forced true only for the bounds lookup and restored right after, so the
		// caller's value is left as it was.
		invalidated = true;
		Rect animationRect = new Rect();
		getBoundsForView(route1, animationRect);
		invalidated = oldInv;
		TranslateAnimation ta = new TranslateAnimation(0, animationRect.left - left, 0, animationRect.top - top);				
		ta.setDuration(200);
		// Fill-after holds the pin at its end offset until the listener clears the animation and
		// re-runs multiTouchEvent with zero offsets, unit scale and an identity Matrix.
		ta.setFillAfter(true);
		ta.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				route1.clearAnimation();
				multiTouchEvent(0.0, 0.0, 1.0, 0, 0, new Matrix());
			}
		});
		route1.startAnimation(ta);	
	}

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

	public boolean isMainScreen(){
		// True only with no wind controller and none of the overlay or editing modes active.
		return winds == null && !isMyInfoSightEnabled() && !isDisplayingTideAndCurrentPins() && !isDisplayingArticlesPin() && !isSingleAppEnabled() && !isEditingRoute() && !isMovingUGCObjects();
	}

	/**
	 * With false this does nothing.
	 */
	public void toggleBaloonInit(boolean tideAndCurrent){
		if(tideAndCurrent){
			if(pin1.getVisibility() == View.VISIBLE)
				togglePins();
			hideBaloon();
		}
	}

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
	 * The pin state is stored before pins are hidden so disableSingleAppView can bring them back.
	 */
	public void enableSingleAppView(){
		bringChildToFront(mSingleAppMainView);		
		mSingleAppMainView.initialize();
		mSingleAppMainView.setVisibility(View.VISIBLE);	
		hideBaloon();
		mSingleAppMainView.pinsEnabled = pinsEnabled();
		if(mSingleAppMainView.pinsEnabled)
			togglePinsKeepingPosition();		
	}
	public void disableSingleAppView(){
		if(isSingleAppEnabled()){
			mSingleAppMainView.resetCanvas();
			mSingleAppMainView.setVisibility(View.GONE);
			// Pins are toggled back only if they were on when the single app view opened.
			if(mSingleAppMainView.pinsEnabled)
				togglePinsKeepingPosition();
			mSingleAppMainView.pinsEnabled = pinsEnabled();
		}
	}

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
	public void showLiftsBaloon(final int firstX, final int firstY, final int secondX,final int secondY) {		
		Point startPoint = new Point(firstX, firstY);
		Point endPoint = new Point(secondX, secondY);        
		liftPinStart.setPoint(startPoint);
		liftPinEnd.setPoint(endPoint);
		BaloonBase startBaloon = liftPinStart.getBaloon();
		BaloonBase endBaloon = liftPinEnd.getBaloon();
		// addView throws when a child already has a parent; the views are then removed and added
		// again.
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
		// The listeners keep the coordinates passed in, and each removes both lift balloons before
		// routing to its point.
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
		setViewsInPosition();		
	}

	public void setBaloon(final int x, final int y, final int iconRes,String text,String coordinates,final int type, final String uid, final Vector<Vector<Point3D>> liftsPoints) {
		Bitmap bitmap = null;
		// iconRes of zero or less leaves bitmap null, which shows the nil icon placeholder.
		if (iconRes > 0)
			bitmap = BitmapFactory.decodeResource(getResources(), iconRes);
		setBaloon(x, y, bitmap, text, coordinates, type, uid, liftsPoints);
	}

	private Vector<Vector<Point3D>> liftPoints;

	/**
	 * The lift animator is started or cancelled before any early return, so it follows liftsPoints
	 * even when no balloon is shown.
	 */
	public void setBaloon(final int x, final int y, final Bitmap bitmap,String text,String coordinates,final int type, final String url, Vector<Vector<Point3D>> liftsPoints) {

		liftPoints = liftsPoints;
		if(liftPoints != null)			
			liftAnimator.start();			
		else
			liftAnimator.cancel();

		// No balloon while the info sight is on or while a view finder is being dragged.
		if(inSightEnabled)
			return;
		if(movingView != null && (movingView.equals(viewFinder) || movingView.equals(stillViewFinder)))
			return;

		View v = setBaloonType(type); 
		// A null view from setBaloonType means this type has no balloon.
		if(v == null)
			return;			
		// invalidated stays true while the balloon is set up and placed and is restored at the
		// end; no return sits in between.
		boolean inv = invalidated;
		invalidated = true;
		switch (type) {
		case 0:
		case 1:	
			// With lift points the button is hidden and disabled, so the balloon only shows
			// information.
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
			v.findViewById(R.id.baloon_button).setOnClickListener(mSkiPinClickListener);
			break;
		case 5:
			v.findViewById(R.id.delete_waypoint).setOnClickListener(wayPointDeleteClickListener);
			break;
		case 6:{
			Button button = (Button) v.findViewById(R.id.baloon_button);
			if (button != null) {
				button.setOnClickListener(mPinClickListener);
				// More than one article on the tagged meta info shows "list", otherwise "view".
				button.setText(((NearbyArticlesMapActivity.MetaInfoForArticle) baloon.getTag()).obj.size() > 1 ? getContext().getString(R.string.list) : getContext().getString(R.string.view));				
			}			
			break;
		}
		case 8:{
			TextView distanceValue = (TextView) v.findViewById(R.id.distanceValue);
			// text must hold a number here; other text throws NumberFormatException.
			float distance = Float.valueOf(text);
			SettingsData s = SettingsData.getInstance(null);
			SpannableStringBuilder b = Utils.getSpannableDistanceText(distance, s, getResources().getDisplayMetrics().density);			
			distanceValue.setText(b);
			break;
		}		
		case 10:{
			ImageView im = ((ImageView)v.findViewById(R.id.baloon_img));
			Bitmap bm = BitmapFactory.decodeFile(url);
			// Scales so the longer side becomes 200*mScale, enlarging small images too: mScale 1.5
			// and a 400x300 image give 600x450, ratio 300/600 = 0.5, result 300x225.
			int h = (int) (bm.getHeight() * mScale);
			int w = (int) (bm.getWidth() * mScale);
			int i = h > w ? h : w; 
			int max = 200; // 200 px as maximum lenght or width;
			float ratio = (max * mScale) / i;
			if(ratio <= 0)
				ratio = 1;			
			w *= ratio;
			h *= ratio;
			Bitmap mbitmap = Bitmap.createScaledBitmap(bm, w, h, true);
			// createScaledBitmap can hand back the same instance, which must not be recycled while
			// it is still shown.
			if (mbitmap != bm)
				bm.recycle();
			im.setOnClickListener(this);
			im.setImageBitmap(mbitmap);	
			break;
		}
		default:
			break;
		}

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

		// Type 8 uses the route balloon with no vertical offset; types 3, 4 and 6 use the distance
		// balloon raised by half a pin; 0, 1, 2, 7 and 10 use the main anchored balloon; type 5
		// shows only when the navigation module is available.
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
		invalidated = inv;
	}	

	Point pinPoint = new Point();

	public void showBaloonDistance(){
		baloonDistance.setVisibility(View.VISIBLE);
		baloonDistance.bringToFront();
	}

	private boolean mAddedNewWPFlag;

	public void showBaloonWaypoint(){
		// A set flag suppresses exactly one show and is then cleared.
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

	private void setBaloonInPosition(){
		setBaloonInPosition(0, 0, 1, getWidth()/2, getHeight()/2, getWidth()/2, getHeight()/2);
	}

	private void setBaloonInPosition(float scrollX, float scrollY, float Mscale, float centerTX, float centerTY, float cX, float cY) {
		boolean inv = invalidated;
		invalidated = true;
		Point p = getBaloonScreenCoords(baloon.getAnchorPoint(), scrollX,scrollY,Mscale,centerTX,centerTY);
		invalidated = inv;
		if (angle != 0) {
			float angle2 = (float)Math.toRadians(angle);
			float anglecenterX = p.x;
			float anglecenterY = p.y;

			// Rotates p by angle degrees around (cX,cY): angle 90, centre (100,100) and p
			// (150,100) give (100,150).
			p.x =  (int)(FloatMath.cos(angle2) * (anglecenterX - cX) - FloatMath.sin(angle2) * 	(anglecenterY - cY ) + cX);
			p.y =  (int)(FloatMath.sin(angle2) * (anglecenterX - cX) + FloatMath.cos(angle2) * 	(anglecenterY - cY ) + cY);
		}
		baloon.setBaloonInPosition(p.x, p.y);		
	}

	private void setPinInPosition(float scrollX, float scrollY, float Mscale, float centerTX, float centerTY, float cX, float cY) {
		setPinInPosition(baloonDistance, pinPoint, scrollX, scrollY, Mscale, centerTX, centerTY, cX, cY);
	}

	/**
	 * Both ends are converted to screen coordinates before projecting, so the result is in screen
	 * pixels. Example: a=(0,0), b=(10,0), p=(5,5) give t=0.5 and (5,0); p=(20,3) gives t=2, so
	 * (20,0) unclamped or (10,0) clamped.
	 */
	public Point nearestPointOnLine(NavGeoPoint first,NavGeoPoint last,Point toProject, boolean clampToSegment) {

		Point dest = new Point();
		Point startPoint = new Point((int)first.getX(),(int)first.getY());
		Point endPoint = new Point((int) last.getX(),(int)last.getY());
		Point startScreenDst = new Point();
		Point endScreenDst = new Point();

		mExtents.MMToXy(startPoint, startScreenDst);
		mExtents.MMToXy(endPoint, endScreenDst);

		double apx = toProject.x - startScreenDst.x;
		double apy = toProject.y - startScreenDst.y;
		double abx = endScreenDst.x -startScreenDst.x;
		double aby = endScreenDst.y -startScreenDst.y;

		// Given the projection of 'p' onto the line containing 'a' and 'b'
		// compute parameterized position q = a + t*(b - a)
		double ab2 = abx*abx + aby*aby;
		double ap_ab = apx*abx + apy*aby;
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

	private void setPinInPosition(BaloonBase baloonDistance, Point pinPoint, float scrollX, float scrollY, float Mscale, float centerTX, float centerTY, float cX, float cY) {

		boolean inv = invalidated;
		invalidated = true;
		Point p = getBaloonScreenCoords(pinPoint, scrollX,scrollY,Mscale,centerTX,centerTY);
		invalidated = inv;

		// Half the pin height is the default lift; half the waypoint height applies only when
		// route editing is on and no pins, tide, article or ski marks are shown; a type 8 balloon
		// sits at the point itself.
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

		if(baloonDistance != null)
			baloonDistance.setBaloonInPosition(p.x, p.y - h);
	}

	/**
	 * liftViewIndex 1 or 2 anchors to the centre of route1 or route2; zero or less projects
	 * pinPoint with no scroll and unit scale.
	 */
	private void setPinInPosition(BaloonBase baloonDistance, Point pinPoint, int pinHeigth, int liftViewIndex) {

		Point p = null;
		if(liftViewIndex > 0){

			if(liftViewIndex == 1 && route1 != null)
				p = new Point( (route1.getLeft()+route1.getRight())/2 , (route1.getTop() + route1.getBottom()) / 2);
			else if(liftViewIndex == 2&& route2 != null)
				p = new Point( (route2.getLeft()+route2.getRight())/2 , (route2.getTop() + route2.getBottom()) / 2);


		}else{
			p = getBaloonScreenCoords(pinPoint, 0,0,1,getWidth()/2,getHeight()/2);
		}

		if (angle != 0) {
			float angle2 = (float)Math.toRadians(angle);
			float anglecenterX = p.x;
			float anglecenterY = p.y;
			float centerTX = getWidth() /2;
			float centerTY = getHeight() /2;

			// Rotation here is always around the view centre.
			p.x =  (int)(FloatMath.cos(angle2) * (anglecenterX - centerTX) - FloatMath.sin(angle2) * (anglecenterY - centerTY) + centerTX);
			p.y =  (int)(FloatMath.sin(angle2) * (anglecenterX - centerTX) + FloatMath.cos(angle2) * (anglecenterY - centerTY) + centerTY);
		}

		if(baloonDistance != null && p != null)
			baloonDistance.setBaloonInPosition(p.x, p.y - pinHeigth);
	}

	private LiftAnimator liftAnimator;
	private final View.OnClickListener wayPointDeleteClickListener;
	private final View.OnClickListener mSkiPinClickListener;
	private final View.OnClickListener mPinClickListener;

}
