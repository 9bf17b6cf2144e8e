package it.brinotor.map;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.hcs.widget.Baloon;
import com.hcs.widget.BaloonBase;
import com.hcs.widget.LateralBaloon;
import it.brinotor.BrinotorApplication;
import it.brinotor.account.AccountConstants;
import it.brinotor.common.NavGpsListener;
import it.brinotor.common.NavLatLon;
import it.brinotor.common.TrackItem;
import it.brinotor.geoViews.BlinkingView;
import it.brinotor.geoViews.GeoIconView;
import it.brinotor.geoViews.GeoItemView;
import it.brinotor.geoViews.LiftPinView;
import it.brinotor.geoViews.PinView;
import it.brinotor.geoViews.TrackPinView;
import it.brinotor.geoViews.UgcSight;
import it.brinotor.geoViews.WayPointView;
import it.brinotor.map.singleapp.SingleAppMainView;
import it.brinotor.myinfo.MyInfoDescriptor;
import it.brinotor.quickInfo.QuickInfoActivity;
import it.brinotor.quickInfo.ugc.ArticlesNetManager;
import it.brinotor.route.RouteManager;
import it.brinotor.tideAndCurrent.CurrentActivity;
import it.brinotor.tideAndCurrent.TideActivity;
import java.util.List;
import java.util.Vector;

import galberio.NavGeoPoint;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class NOverlayView extends ViewGroup implements View.OnTouchListener, NavGpsListener,
        View.OnClickListener,	GestureDetector.OnGestureListener,
        RouteManager.OnRouteChangeListener,
        RouteManager.OnRouteModeChangedListener,
        GestureDetector.OnDoubleTapListener, Animator.AnimatorListener
{
	public static final String TAG = NOverlayView.class.getSimpleName();

    Vector<MyInfoDescriptor.StationInfo> current = null;
    Vector<MyInfoDescriptor.StationInfo> tide = null;

    private View scaleLine;
    private View scaleText;
    /*package*/ View scaleSightsLine;

    private Rect tmpRect;

	private TrackItem activeTrack;
	private boolean animateCanvas;
	private boolean invalidated;

	private CanvasView canvasView;
	private MapInfos mExtents;

	private double scaleFactor;
    public double offsetX;
    public double offsetY;
    public float angle;

	private Vector<WayPointView> waypoints;
	public PinView pin1;
    public PinView pin2;
    public LiftPinView liftPinStart;
    public LiftPinView liftPinEnd;
    private TrackPinView trackPinView;
    private boolean isPlayback;

    private Vector<GeoIconView> markers;

    private Vector<PinView> tidesAndCurrentsPin;

	private UgcSight viewFinder;
    private UgcSight stillViewFinder;
    private View ugc_move;

	public BlinkingView blinker;

    private LateralBaloon baloonRoute;
    private LiftPinView route1;
    private LiftPinView route2;
    private Baloon baloon;
    private boolean isTidePinEnabled;
    private boolean isCurrentPinEnabled;
    private int distanceUnits;

    private NOverlaySpeedMgr speedMgr = new NOverlaySpeedMgr();
    Vector<PinView> articlePinView;
    private Point tmpPoint;
    SingleAppMainView mSingleAppMainView;

    private void doGCQuickInfo(int x, int y) {
        Point xyPoint = new Point(x, y);
        Point mmPoint = new Point();
        mExtents.xyToMM(xyPoint, mmPoint);

        // The search radius in map units equals 40 pixels at the current zoom. For example, an
        // east-west span of 100000 with maxSide 1000 gives 100 per pixel, so the radius is 4000.
        // The float division keeps the fraction.
        int radius = (int) (((float) (mExtents.getEast() - mExtents.getWest()) / (float) mExtents.maxSide) * 40f);
        doGCQuickInfoWithCoords(mExtents, xyPoint, x, y, radius);
    }

    public void doGCQuickInfoWithCoords(MapInfos map, Point xyPoint, int x, int y, int radius) {
        String info = BrinotorApplication.getAppConfig().getNavManager().
                syncQuickInfo(map, x, y, radius);
        List<ArticleInfo> articlesId = ArticlesNetManager.getArticlesIdNear(x, y, radius);

        // getContext() must be an Activity. The cast runs before any branch, so every call depends
        // on it.
        Activity owner = (Activity) getContext();
        Bundle qiBundle = new Bundle();

        Log.i(TAG, "INFO" + info);
        if (info.startsWith("@TIDE@")) {
            try {
                // Skips the tag: the second '@' ends it, and the payload runs up to the first '|'.
                // If '|' is missing, indexOf gives -1, substring throws, and the catch below logs
                // it.
                int ix = info.indexOf('@', 1);
                ix++;
                int iy = info.indexOf('|', ix);
                // Expects at least "url:::x:::y". X and Y are parsed as doubles and truncated to
                // int. Extra fields are ignored.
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
            qiBundle.putString("QuickInfo", info);
            qiBundle.putString("OverInfo", doQuickInfo(xyPoint.x, xyPoint.y));
            qiBundle.putInt("XCoord", x);
            qiBundle.putInt("YCoord", y);
            // The balloon's location is used once: the tag is cleared, so a later quick info sends
            // no stale location.
            if (baloon.getTag() != null && baloon.getTag() instanceof NavLatLon) {
                NavLatLon latlon = (NavLatLon) baloon.getTag();
                baloon.setTag(null);
                qiBundle.putString("location", latlon.toString());
            }
            // scaleText must be a TextView, or this cast throws.
            qiBundle.putString("scale", ((TextView) scaleText).getText().toString());
            qiBundle.putInt("activeleg", getTargetIndex());
            qiBundle.putSerializable("articles", articlesId.toArray());
            Intent myIntent = new Intent(getContext(), QuickInfoActivity.class);

            myIntent.putExtras(qiBundle);
            if (owner != null) {
                // Request code 1 identifies the quick info result.
                owner.startActivityForResult(myIntent, 1);
            }
        }
    }

    /**
     * Pin distances and the scale line are refreshed right away, so they use the new units.
     */
    public void setDistanceUnits(int units) {
        distanceUnits = units;
        setDistanceForPins();
        updateScaleLine();
    }

    public void setScaleLine(View mScaleLine) {
        scaleLine = mScaleLine;
    }

    public void setScaleText(View mScaleText) {
        scaleText = mScaleText;
    }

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

    public boolean isTracking() {
        // True only with an active track that is being edited.
        return activeTrack != null && activeTrack.editing;
    }

    public void updateRoutes() {

    }

    @Deprecated
    public void setSpeedLabel(LinearLayout lt, boolean direct) {
        speedMgr.setSpeedLabel(lt, direct);
    }

    public Point applyUgcMove() {
        return applyUgcMove(viewFinder.item.getX(), viewFinder.item.getY());
    }

    /**
     * Returns null when no user is signed in; otherwise returns the given coordinates unchanged.
     */
    public Point applyUgcMove(int x, int y) {
        String username = AccountConstants.getUsername();
        if (username == null)
            return null;

        return new Point(x, y);
    }

    private void setBlinkerInPosition() {

    }

    public void disableUGC() {
        // All three UGC views are hidden together, but only when the view finder is visible.
        if (viewFinder.getVisibility() == VISIBLE) {
            viewFinder.setVisibility(GONE);
            stillViewFinder.setVisibility(GONE);
            ugc_move.setVisibility(GONE);
        }
    }

    public Point[] getPointsMM() {
        return mSingleAppMainView.getPointsMM();
    }

    public boolean isGoing() {
        // True only while an attached animation has not ended.
        return getAnimation() != null && !getAnimation().hasEnded();
    }

	/**
	 * Computes the screen rectangle of an overlay item while a pinch or scroll is in progress. It
	 * works in map units, then converts to pixels. The result is written into out and also
	 * returned, and tmpPoint is overwritten, so callers must read the rectangle before the next
	 * call.
	 */
	private Rect getBoundsForViewMulti(final GeoItemView b, final Rect out, double sX, double sY, double scale, float centerTX, float centerTY, float cX, float cY) {

        // The ratio of map size to the longest side, combined with metersPerPixel divided by the
        // live scale. At scale 2, for example, each pixel covers half as many meters.
        double scaleFactorP = (double) mExtents.mapSize / (double) mExtents.maxSide;
        double mpp = mExtents.metersPerPixel / scale;

        mExtents.fxyToMM(centerTX, centerTY, tmpPoint);
		int traCX = tmpPoint.x;
		int traCY = tmpPoint.y;

		// The map center in map units. Half of maxSide * scaleFactorP pixels are converted back to
		// meters from the west and north edges.
		int centerX = mExtents.getWest() +  (int)((double)mExtents.metersPerPixel * (mExtents.maxSide * scaleFactorP) / 2.0);
		int centerY = mExtents.getNorth() -  (int)((double)mExtents.metersPerPixel * (mExtents.maxSide * scaleFactorP) / 2.0);
        int inc = (int) ((double) (mExtents.mapSize * mpp) / 2.0);

		int xs = (int) (sX * scaleFactorP * mpp);
		int ys = (int) (sY * scaleFactorP * mpp);

		// The west and north edges after the gesture. They are shifted by half the scaled map, by
		// the scroll distance, and by the focus point's offset from the center shrunk by the
		// scale. North grows upward, so y uses opposite signs.
		int w = traCX - inc - xs - (int) ((traCX - centerX) / scale);
		int n = traCY + inc + ys - (int) ((traCY - centerY) / scale);

        // The view can be smaller than maxSide. Half the leftover is added so the origin matches
        // the visible area's top-left.
        int originXP = w + (int) (((double) (mExtents.maxSide - getWidth()) * scaleFactor * mpp) / 2.0);
        int originYP = n - (int) (((double)(mExtents.maxSide - getHeight()) * scaleFactor * mpp) / 2.0);

        final Point g = b.getPoint();

        // The map-to-pixel conversion. y is taken as origin minus point because screen y grows
        // downward while map y grows north.
        int newLeft = (int) ((g.x - originXP) / mpp / scaleFactorP);
        int newTop = (int) ((originYP - g.y) / mpp / scaleFactorP);

		// Centers the item's minimum size on its map point.
		newLeft = newLeft - b.getSuggestedMinimumWidth() / 2;
		int newRight = newLeft + b.getSuggestedMinimumWidth();
		newTop = newTop - b.getSuggestedMinimumHeight() / 2;
		int newBottom = newTop + b.getSuggestedMinimumHeight();

		out.set(newLeft, newTop, newRight, newBottom);

		// Only the center is rotated about (cX, cY); width and height stay the same. Halves use
		// integer division, so an odd size comes out one pixel smaller.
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


    public void multiTouchEvent(double scrollX, double scrollY, double scale, float focusX, float focusY, Matrix matrix) {

        // The view center is passed through the gesture matrix, giving the pivot that every
        // overlay is rotated around.
        float [] center= new float[2];
        center[0] = getWidth() / 2;
        center[1] = getHeight() / 2;

        matrix.mapPoints(center);

        hideBaloonWaypoint();

        canvasView.multiTouchForTrack(scrollX, scrollY, scale, focusX, focusY, center[0], center[1]);

        mSingleAppMainView.scroll(scrollX, scrollY, scale, focusX, focusY, center[0], center[1], angle);

        if (waypoints != null) {
            for (int i = 0; i < waypoints.size(); i++) {

                // Detached waypoints are re-added before layout, so any in the list end up as
                // children of this view.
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
        if (route1.getVisibility() == VISIBLE) {
            // invalidated is forced to true only for this call and then restored, so the flag the
            // caller had is unchanged.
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


        // The track pin is positioned only during playback; otherwise it keeps its last layout.
        if (isPlayback) {
            tmp = getBoundsForViewMulti(trackPinView, tmpRect, scrollX, scrollY, scale, focusX, focusY, center[0], center[1]);
            trackPinView.layout(tmp.left + (int) offsetX, tmp.top + (int) offsetY, tmp.right + (int) offsetX, tmp.bottom + (int) offsetY);
        }

        stillViewFinder.invalidate();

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

        setBaloonInPosition((float) scrollX, (float) scrollY, (float) scale, focusX, focusY, center[0], center[1]);

        setPinInPosition((float) scrollX, (float) scrollY, (float) scale, focusX, focusY, center[0], center[1]);

        canvasView.invalidate();

        // The offsets are used once per gesture event and are cleared after every overlay has been
        // laid out with them.
        offsetX = 0;
        offsetY = 0;
        animateCanvas = false;
    }

    private void setTideAndCurrentPinsInPosition() {
        Log.i(TAG, "getTidesAndCurrentsSize: " + getTidesAndCurrentsSize());
        // Bounds use the resting layout here, not the gesture-time math in getBoundsForViewMulti.
        for (int i = 0; i < getTidesAndCurrentsSize(); i++) {
            PinView tmpPin = tidesAndCurrentsPin.get(i);

            Rect tmp = getBoundsForView(tmpPin, tmpRect);
            tmpPin.layout(tmp.left + (int) offsetX, tmp.top + (int) offsetY, tmp.right + (int) offsetX, tmp.bottom + (int) offsetY);
            tmpPin.invalidate();
        }
    }

    private void removeAllTidesAndCurrentView() {

        // Each view is removed in its own try block, so one failure does not stop the rest from
        // being hidden and removed.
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
     * Counts only one list: currents when that list exists and is enabled, otherwise tides, never
     * both, because of the else-if. The pin loops rely on tidesAndCurrentsPin holding at least
     * this many entries.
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
     * Turning either pin type on hides the distance balloon.
     */
    public void enableTidePins() {
        isTidePinEnabled = true;
        hideBaloonDistance();
    }

    /**
     * Turning either pin type off goes through the same shared teardown.
     */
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
}
