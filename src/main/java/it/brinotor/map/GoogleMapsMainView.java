/*
 * Keeps a Google MapView, wrapped in a GoogleVG child at index 0, lined up under the native map
 * drawn by mNMapView and its overlay. setGoogle is the central step: it reads the current extents,
 * centers the Google map on them, picks a zoom level and scales the view so both maps show the
 * same area. Pinch, scroll, compass azimuth and course-up bearing changes update gvg.m and the
 * overlay matrix during a gesture, and endAnimation folds the partial transform into pushed before
 * resetting it. The Google-layer code checks gvg, which is null after disableGoogleMapsView.
 */
package it.brinotor.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.location.Location;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import it.brinotor.nativelib.NavManager;

public class GoogleMapsMainView extends NMainView implements View.OnClickListener,
		GestureDetector.OnDoubleTapListener, Animation.AnimationListener, Compass.CompassInterface, CourseUp.CourseUpListener {
	
	protected GoogleVG gvg;
	protected MapView google;
	protected MapController googleController;
	
	protected double scrollTranslX, scrollTranslY;
	protected int scrollX, scrollY;
	protected PointF middleTouch;
	private final String TAG = "GOOGLEMAPSMAINVIEW";
	
	protected double prevDist=0;

	/**
	 * Creates the Google layer with a fixed key and a CourseUp helper. registerCourseUp later
	 * attaches this view to the helper as its listener.
	 */
	public GoogleMapsMainView(Context context, AttributeSet attrs) {
		super(context, attrs);
		prevDist=0;
		gvg = new GoogleVG(getContext() , "GOOGLE_MAPS_API_KEY_PLACEHOLDER");
		google = gvg.google;
		googleController  = google.getController();
		addView(gvg,0);
		
		scrollX = 0;
		scrollY = 0;
		
		middleTouch = new PointF(0, 0);
		
		courseUp = new CourseUp();
	}
	
	public void setMapTransparent(boolean transparent){
		mNMapView.setTransparent(transparent);
	}
	
	/**
	 * After this every Google field is null, so setGoogle returns at once and the gvg checks
	 * elsewhere skip the Google layer until enableGoogleMapsView runs.
	 */
	public void disableGoogleMapsView(){
		gvg.removeView(gvg.google);
		removeView(gvg);
		gvg.google = null;
		google = null;
		googleController = null;
		gvg = null;
	}
	public void enableGoogleMapsView( int mapType ){
		google = new MapView(getContext(), "GOOGLE_MAPS_API_KEY_2_PLACEHOLDER");
		setGoogleOverlay(mapType);
		gvg = new GoogleVG(getContext(), google);
		googleController = google.getController();
		addView(gvg,0);
		setGoogle();
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The Google layer is laid out on every pass. The native map is laid out again and redrawn
		// transparently only when the bounds changed.
		if(gvg!=null){
			gvg.layout(l, t,r, b);
			google.layout(l, t, r,b);
		}
		setGoogle();
		if (changed) {
			super.onLayout(changed, l, t, r, b);
			mNMapView.setTransparent(true);
			mNMapView.checkAndRedraw(true);
			setGoogle();
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		// do nothing
	}

	@Override
	public void onAnimationStart(Animation animation) {
		// do nothing
	}

	@Override
	public void endAnimation() {
		if(gvg!=null){
			gvg.m = null;
			gvg.invalidate();
		}

		mNMapView.setMultiTouchValues(scrollPartialX, scrollPartialY, (float)multiTouchScale, centerTransformX, centerTransformY, mNOverlayView.getBearingOffsetForCourseUpMode());
		
		// The partial scroll and pinch center are folded into pushed. Then scale, pinch center and
		// partial scroll are reset, so the next gesture starts from the view center.
		pushed.postConcat(getTranslationMatrix(-centerTransformX, -centerTransformY, (float)(centerTransformX+scrollPartialX), (float)(centerTransformY+scrollPartialY)));
		
		multiTouchScale = 1.0d;
		centerTransformX = (int)getWidth()/2;
		centerTransformY = (int)getHeight()/2;
		
		scrollPartialY =0;
		scrollPartialX= 0;
		
		autoDownloadTiles();
		
		mPinch.setMultiTouch(false);
		
		mNOverlayView.resetScroll();
		if(winds!=null)
			winds.resetScroll();

		mNMapView.setTouched(false);

		setGoogle();
		
		doUgcUpdate();
		
		invitationHandling();
	}

	@Override
	public void setCenter(Point point, float metersPerPixel){		
		mNMapView.setTransparent(true);
		
		if (locationButtonManager != null) {
			locationButtonManager.setUnlinkedMode();
		}
		
		MapInfos tmpex = mNMapView.getTmpExtents();
		mNMapView.setCenterZoomed(point, metersPerPixel);
		mNOverlayView.resetCenter(false, null, tmpex);
		
		setGoogle();
	}
	
	public void setGoogle(){
		if(gvg==null)
			return;

		// The Google layer is a square of side extents.maxSide centered on this view, e.g. a 480
		// px wide view with maxSide 800 gives left -160 and right 640.
		int le = (getWidth()-(int)extents.maxSide)/2;
		int t = (getHeight()-(int)extents.maxSide)/2;
		int r =(getWidth()-(int)extents.maxSide)/2+(int)extents.maxSide;
		int b = (getHeight()-(int)extents.maxSide)/2+(int)extents.maxSide;
        gvg.layout(le, t, r, b);
        google.layout(0, 0, gvg.getWidth(), gvg.getHeight());
		// Center and corners are in the native map's units and are converted to latitude and
		// longitude by NavManager. GeoPoint takes microdegrees, hence the factor 1000000.
		int centerX = (int)(extents.getWest()+( (extents.getEast()-extents.getWest())/ 2));
		int centerY = (int)(extents.getSouth()+( (extents.getNorth()-extents.getSouth())/ 2));
		Location l = NavManager.mMtoLatLong(new Point(centerX,centerY));
		Location lsW = NavManager.mMtoLatLong(new Point((int)extents.getWest(),(int)extents.getSouth()));
		Location lnE = NavManager.mMtoLatLong(new Point((int)extents.getEast(),(int)extents.getNorth()));
		googleController.setCenter(new GeoPoint((int)(l.getLatitude()*1000000),(int)(l.getLongitude() *1000000)));
		int spanLat, spanLon;
		double latN = lnE.getLatitude();
		double latS = lsW.getLatitude();
		// A span that straddles the equator is computed from the two magnitudes, e.g. 10 and -5
		// give 15 degrees, stored as 15000000.
		if (latS < 0 && latN > 0)
			spanLat = (int) (( latN + Math.abs(latS))*1000000);
		else
			spanLat =  (int) ((lnE.getLatitude()-lsW.getLatitude())*1000000);
		double lonE = lnE.getLongitude();
		double lonW = lsW.getLongitude();
		// A negative east edge with a positive west edge means the extents cross the 180th
		// meridian, e.g. east -179 and west 179 give 360 - 179 - 179 = 2 degrees.
		if (lonE < 0 && lonW > 0) {
			spanLon = (int) ((360 + lonE - lonW)*1000000);
		} else {
			spanLon = (int) ((lonE - lonW)*1000000);
		}
		float scale = 200;
		float prevscale = 200;
		int zoom = 2;
		// The view stays hidden while zoom levels are probed, so the intermediate levels are not
		// shown.
		google.setVisibility(INVISIBLE);
		float scaleX, scaleY;
		// Starting at zoom 2, each pass sets a level and measures how many times larger the
		// visible span is than the wanted span, keeping the larger ratio of the two axes. The loop
		// ends once that ratio is no more than 1 or zoom passes 21.
		while(scale>1){
			googleController.setZoom(zoom);
			prevscale = scale;
			zoom++;
			if(zoom>21) break;
			int realSpanLat = google.getLatitudeSpan();
			int realSpanLon = google.getLongitudeSpan();
			scaleX = (float)realSpanLat/(float)spanLat;
			scaleY = (float)realSpanLon/(float)spanLon;
			scale = (scaleY>scaleX ? scaleY : scaleX);
		}

		// zoom is already one past the last level tried, so subtracting 2 selects the deepest
		// level whose span still covered the extents. Its ratio is measured again, because a loop
		// that ends on the first pass never probed that level.
		zoom -= 2;
		googleController.setZoom(zoom);
		scaleX = (float)google.getLatitudeSpan()/(float)spanLat;
		scaleY = (float)google.getLongitudeSpan()/(float)spanLon;
		scale = (scaleY>scaleX ? scaleY : scaleX);
		// The Google view is enlarged about its center by the leftover ratio so the extents fill
		// it, e.g. a visible span twice the wanted one gives scale 2. Duration 0 with setFillAfter
		// keeps the scale applied.
		ScaleAnimation sa = new ScaleAnimation(scale, scale, scale, scale,
					Animation.RELATIVE_TO_SELF, 0.5f,
		                      Animation.RELATIVE_TO_SELF, 0.5f);
			
		sa.setDuration(0);
		sa.setFillAfter(true);
		google.startAnimation(sa);
		google.setVisibility(VISIBLE);
	}

	@Override
	protected void setPartialIncrementForTransformation(float incX, float incY, float scaleInc){
		if( updateMultiTouchScale(scaleInc) )
			multiTouchScale = scaleInc;
		// getRealScroll gives the adjusted partial scroll for the new increment. scrollTranslX and
		// scrollTranslY gather the net change, which unregisterCompass later checks.
		float [] realScroll = mNMapView.getRealScroll(scrollPartialX+incX, scrollPartialY+incY, (float)multiTouchScale);
		scrollTranslX += realScroll[0]-scrollPartialX;
		scrollTranslY += realScroll[1]-scrollPartialY;
		scrollPartialX = realScroll[0];
		scrollPartialY = realScroll[1];	
		

		if(display==null)
			display = ((Activity)getContext()).getWindowManager().getDefaultDisplay();
		int height = display.getHeight();
		// diff is the part of the display height this view does not cover. It shifts the rotation
		// pivot and the translation of the Google layer.
		int diff = height-getHeight();
		Log.e(TAG, "diff " + diff );

		if(gvg!=null){
			
			if(display==null)
				display = ((Activity)getContext()).getWindowManager().getDefaultDisplay();
			
			Matrix r = new Matrix();
			// The Google matrix applies the rotation by globalAzimuth about the shifted center
			// first, then the gesture translation.
			r.setRotate(globalAzimuth, mNMapView.getWidth()/2, mNMapView.getHeight()/2+diff);	
			gvg.m = getTranslationMatrix(-centerTransformX, -(centerTransformY+diff), (float)(centerTransformX+scrollPartialX), (float)(centerTransformY+scrollPartialY+diff));
			gvg.m.preConcat(r);
			gvg.invalidate();
		}

		Matrix m = new Matrix();
		
		m.set(pushed);
		m.postConcat(getTranslationMatrix(-centerTransformX, -centerTransformY, (float)(centerTransformX+scrollPartialX), (float)(centerTransformY+scrollPartialY)));
		
		if (mNOverlayView.getBearingOffsetForCourseUpMode()!=0) {
			Log.d(TAG, "mBearingAngle:" + mNOverlayView.getBearingOffsetForCourseUpMode());
			// In course-up mode the scroll vector is rotated by minus the bearing offset before it
			// reaches the overlay, e.g. an offset of 90 turns scroll (10, 0) into (0, -10).
			double bearingAngleRads=Math.toRadians(-mNOverlayView.getBearingOffsetForCourseUpMode());
			double translatedScrollX = scrollPartialX * Math.cos(bearingAngleRads)
					- scrollPartialY * Math.sin(bearingAngleRads);
			double translatedScrollY = scrollPartialX * Math.sin(bearingAngleRads)
					+ scrollPartialY * Math.cos(bearingAngleRads);
			mNOverlayView.multiTouchEvent(translatedScrollX, translatedScrollY, multiTouchScale, centerTransformX, centerTransformY, m);
		} else {
			mNOverlayView.multiTouchEvent(scrollPartialX, scrollPartialY, multiTouchScale, centerTransformX, centerTransformY, m);
		}
		mNMapView.invalidate();
	}

	@Override
	public void unregisterCompass() {
		if(compass != null && compass.isRegistered()){
			
			// The native map is hidden if the gesture left a scale or net scroll. Then the
			// rotation is reset to 0 on pushed, the Google layer, the overlay and the wind layer
			// before refreshMap redraws.
			if(multiTouchScale != 1 || scrollTranslX != 0 || scrollTranslY != 0)
				 mNMapView.setVisibility(INVISIBLE);

			firstAngle = true;
			compass.unregisterListner();
			pushed.setRotate(0, getWidth() / 2, getHeight() / 2);
			if(gvg!=null){
				gvg.m = pushed;
				gvg.invalidate();
			}
			setGoogle();
			mNOverlayView.angle = 0;
			mNOverlayView.invalidateForRotation();
			globalAzimuth = 0;	
			doubleChecked--;
			winds.setRotate(0);
			winds.invalidate();

			mNMapView.refreshMap();
		}
	}
	
	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		// Returning false for GoogleVG gives it no static transformation from this parent. Every
		// other child gets the superclass result.
		if (child.getClass().equals(GoogleVG.class)){
			return false;
		}
		else{
			return super.getChildStaticTransformation(child, t);
		}
	}

	@Override
	public void getAzimuth(float azimut) {
		if(display==null)
			display = ((Activity)getContext()).getWindowManager().getDefaultDisplay();
		// Orientation 1 subtracts 90 and orientation 3 adds 90, e.g. an azimuth of 30 in
		// orientation 1 becomes -60.
		int orientation = 0;
		if(display!=null)
			orientation = display.getOrientation();
		// compensate for the screen rotation
		if(orientation == 1)
			azimut -= 90;
		else if(orientation == 3)
			azimut += 90;

		// pushed is cleared to identity first, so the overlay matrix built below carries only the
		// gesture translation. Afterwards pushed is set to the new rotation about the view center.
		pushed.set(null);
		globalAzimuth = azimut;
		mNOverlayView.angle = azimut;
		// firstAngle is cleared only once a nonzero angle arrives while the compass is registered.
		// unregisterCompass sets it back to true.
		if(azimut != 0 && firstAngle && compass.isRegistered())
			firstAngle = false;

		if(gvg!=null){
			
			if(display==null)
				display = ((Activity)getContext()).getWindowManager().getDefaultDisplay();
			int height = display.getHeight();
			int diff = height-getHeight();
			
			Matrix r = new Matrix();
			r.setRotate(globalAzimuth, mNMapView.getWidth()/2, mNMapView.getHeight()/2+diff);	
			gvg.m = getTranslationMatrix(-centerTransformX, -(centerTransformY+diff), (float)(centerTransformX+scrollPartialX), (float)(centerTransformY+scrollPartialY+diff));
			gvg.m.preConcat(r);
			gvg.invalidate();
		}

		Matrix m = new Matrix();
		
		m.set(pushed);
		m.postConcat(getTranslationMatrix(-centerTransformX, -centerTransformY, (float)(centerTransformX+scrollPartialX), (float)(centerTransformY+scrollPartialY)));
		mNOverlayView.multiTouchEvent(scrollPartialX, scrollPartialY, multiTouchScale, centerTransformX, centerTransformY, m);
		
		pushed.setRotate(azimut, getWidth() / 2, getHeight() / 2);
		winds.setRotate(azimut);
		mNMapView.invalidate();
		if(gvg!=null)
			gvg.invalidate();
		invalidate();
	}
	
	@Override
	public void setExtents(MapInfos newExtents){
		// Extents finer than minMPP are clamped to it and rebuilt around the same center with a
		// half-width of mapSize times metersPerPixel over 2, e.g. mapSize 512 and minMPP 2 put
		// west 512 units left of the center.
		if(newExtents.metersPerPixel < minMPP){
			newExtents.metersPerPixel = minMPP;
			int centerX = (int)(newExtents.getWest()+( (newExtents.getEast()-newExtents.getWest())/ 2));
			int centerY = (int)(newExtents.getSouth()+( (newExtents.getNorth()-newExtents.getSouth())/ 2));
			newExtents.metersPerPixel = minMPP;
			newExtents.setWest(centerX - (int)((newExtents.mapSize*newExtents.metersPerPixel)/2));
			newExtents.setEast((int)((newExtents.mapSize*newExtents.metersPerPixel)/2) + centerX);
			newExtents.setNorth((int)((newExtents.mapSize*newExtents.metersPerPixel)/2) + centerY);
			newExtents.setSouth(centerY - (int)((newExtents.mapSize*newExtents.metersPerPixel)/2));
		}
		extents = newExtents;
	}
	
	public void setGoogleOverlay( int code ){

		// Code 0 selects the plain map and code 1 satellite. Any other code leaves the MapView as
		// it is.
		switch( code ){
			
			case 0:				
				google.setSatellite(false);
				google.setStreetView(false);
				break;
			
			case 1:				
				google.setSatellite(true);
				google.setStreetView(false);
				break;
		}
	}
	
	@Override
	public void setCenter(double metersPerPixel) {
		super.setCenter(metersPerPixel);
		setGoogle();
	}

    @Override
    public void onBearingChanged(float oldBearing, float newBearing) {
        mNOverlayView.onBearingChanged(oldBearing, newBearing, mNMapView, mOsmv, gvg, winds);
    }

    @Override
    public void unregisterCourseUp(boolean goBackToZeroAlign) {
        // The isRegistered checks here and in registerCourseUp keep CourseUp from being added to
        // the location manager twice, or removed when it was never added.
        if (courseUp.isRegistered()) {
            courseUp.unregisterListener(goBackToZeroAlign);
        }
    }

    @Override
    public void registerCourseUp() {
        if (!courseUp.isRegistered()) {
            // set the CourseUp listener that allows us to react to gps events
            courseUp.registListener(this);
        }
    }
}
