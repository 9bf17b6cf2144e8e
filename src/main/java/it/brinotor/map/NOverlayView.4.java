package it.brinotor.map;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.hcs.widget.Baloon;
import com.hcs.widget.BaloonBase;
import com.hcs.widget.LateralBaloon;
import it.brinotor.common.NavGpsListener;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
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
import it.brinotor.resources.R;
import it.brinotor.route.RouteManager;
import java.text.NumberFormat;
import java.util.Vector;

import galberio.NavGeoPoint;
import galberio.navtrack.Point3D;
import galberio.navtrack.Track;

@TargetApi(11)
public class NOverlayView extends ViewGroup implements View.OnTouchListener,
		NavGpsListener, View.OnClickListener, GestureDetector.OnGestureListener,
		RouteManager.OnRouteChangeListener, RouteManager.OnRouteModeChangedListener,
		GestureDetector.OnDoubleTapListener, Animator.AnimatorListener {
	private GpsIconView gpsIconView;
	public static final String TAG = NOverlayView.class.getSimpleName();
	public double offsetX, offsetY;
	private Baloon baloon;
	private BaloonBase baloonDistance;
	private UgcSight viewFinder;
	private boolean inSightEnabled = false;
	public LiftPinView liftPinStart, liftPinEnd;
	private CanvasView canvasView;
	private MapInfos mExtents;
	private boolean invalidated;
	private double scaleFactor;
	private LateralBaloon baloonRoute;

	private Rect tmpRect;
	Point pinPoint = new Point();
	private LiftPinView route1, route2;
	private Point tmpPoint;
	private BaloonBase baloonWayPoint;
	private boolean isArticleShown = false, skiIsShowing = false;
	private boolean isPlayback;
	public float angle;
	private NumberFormat nf;
	private boolean isTidePinEnabled, isCurrentPinEnabled;
	private TrackPinView trackPinView;
	private Track track;
	private LocationButtonManager.LocationMode locationMode;
	private boolean animateCanvas;
	private UgcSight stillViewFinder;
	private int wp_height;
	private int wp_width;
	private TrackItem activeTrack;
	private LiftAnimator liftAnimator;
	private Point destPoint;
	private Vector<Vector<Point3D>> liftPoints;
	private Vector<Vector<NavGeoPoint>> routePoints;
	private Vector<WayPointView> waypoints;
	public PinView pin1, pin2;
	private View scaleLine;
	View  scaleSightsLine;
	private Vector<GeoIconView> markers;
	private View scaleText;
	SingleAppMainView mSingleAppMainView;
	private int distanceUnits;

	private Point getBaloonScreenCoords(Point baloonPoint, float scrollX,
			float scrollY, float Mscale, float centerTX, float centerTY) {
		// Only recomputes when the layout is invalidated or a scroll or zoom is in progress;
		// otherwise it returns the last result unchanged. The same destPoint instance is returned
		// on every call, so callers must copy it if they need to keep the value.
		if (invalidated || scrollX != 0 || scrollY != 0 || Mscale != 1) {
			// Converts from the maxSide square to the mapSize raster. Mpp is divided by Mscale, so
			// a pinch zoom of 2 halves the meters per screen pixel.
			double scaleFactorP = (double) mExtents.mapSize / mExtents.maxSide;
			double mpp = (mExtents.metersPerPixel) / Mscale;

			int traCX, traCY;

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
			// Each offset is shrunk by the zoom factor so the zoom pivots around the gesture
			// center (centerTX, centerTY) rather than the map corner.
			int n = traCX - x_interval - xs
					- ((int) ((traCX - center_x) / Mscale));
			int w = traCY + x_interval + ys
					- ((int) ((traCY - center_y) / Mscale));

			// The map square is centered on the view, so half of the unused side is added.
			// Example: maxSide 1000, width 800, scaleFactor 1, mpp 2 gives +200 meters.
			int originXP = (int) (n + (int) ((mExtents.maxSide - (getWidth()))
					* scaleFactor * mpp / 2.0));
			int originYP = w - (int) ((mExtents.maxSide - (getHeight()))
					* scaleFactor * mpp / 2.0);

			Point geoPoint = baloonPoint;
			this.destPoint.x = (int) ((geoPoint.x - originXP) / mpp / scaleFactorP);
			this.destPoint.y = (int) ((originYP - geoPoint.y) / mpp / scaleFactorP);
		}

		return this.destPoint;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		if (changed) {
			// The balloons are sized to the full overlay only when the bounds change; they
			// position their content themselves.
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
		// Must run before setViewsInPosition. It sets originX/originY and marks the layout
		// invalidated, so every pin is re-projected from its geo point.
		recalculate();
		setViewsInPosition();
		canvasView.layout(left, top, right, bottom);
		mSingleAppMainView.layout(left, top, right, bottom);
		wp_width = right - left / 12;
		wp_height = bottom - top / 12;
		// Both values end up as the smaller of the two.
		if (wp_width < wp_height) {
			wp_height = wp_width;
		} else
			wp_width = wp_height;
	}

	private void recalculate() {
		// Example: maxSide 1000, width 800, metersPerPixel 2, scaleFactor 1 gives originX = west +
		// 200. The visible view is centered inside the maxSide square.
		scaleFactor = (double) mExtents.mapSize / mExtents.maxSide;
		mExtents.originX = mExtents.getWest()
				+ (int) (mExtents.metersPerPixel * ((mExtents.maxSide - getWidth()) * scaleFactor) / 2.0);
		mExtents.originY = mExtents.getNorth()
				- (int) (mExtents.metersPerPixel * ((mExtents.maxSide - getHeight()) * scaleFactor) / 2.0);
		invalidated = true;
	}

	public String doQuickInfo(int xi, int yi) {
		// Returns the matching ids each followed by "|", always ending in "-1". A track without a
		// positive id is reported as "-2".
		String res = "";
		Point touch;
		// If either coordinate is 0, the screen center is used instead of the touch.
		if (xi != 0 && yi != 0)
			touch = new Point(xi, yi);
		else
			touch = new Point(getWidth() / 2, getHeight() / 2);

		for (int i = 0; i < markers.size(); i++) {
			GeoIconView element = markers.elementAt(i);
			element.getHitRect(tmpRect);
			if (tmpRect.contains(touch.x, touch.y)) {
				if (element.item.dbId > 0)
					res += element.item.dbId + "|";
			}
		}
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
		if (getCurrentRoute() != null) {
			boolean found = false;
			Point tmpA = new Point();
			Point tmpB = new Point();
			// Checks each pair of consecutive waypoints as one leg. With fewer than two waypoints
			// no leg is tested.
			for (int i = 0; i < waypoints.size() - 1; i++) {
				WayPointView wp1 = waypoints.elementAt(i);
				WayPointView wp2 = waypoints.elementAt(i + 1);
				// tmpRect is shared, so wp1's center must be read before getBoundsForView is
				// called again for wp2.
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

	private boolean quickInfoFindLineVector(Vector<Vector<Point3D>> segment,
			Point touch) {
		boolean found = false;
		for (Vector<Point3D> line : segment) {
			int lineSize = line.size();
			// A line with fewer than two points ends the scan, including all lines after it.
			if (lineSize < 2)
				break;
			Point3D p3 = line.get(0);

			Point gp = new Point();
			mExtents.MMToXy(p3, gp);
			// Copied out because gp is overwritten by the next projection.
			int oldx = gp.x;
			int oldy = gp.y;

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

	private NavGeoPoint checkIfRouteIntersectPoint(Point touch) {
		// Stays null when no route leg is near the touch.
		NavGeoPoint intersect = null;
		Point gp = new Point();
		if (routePoints != null) {
			for (int i = 0; i < routePoints.size(); i++) {
				Vector<NavGeoPoint> seg = routePoints.elementAt(i);
				if (seg.size() >= 2) {
					NavGeoPoint p3 = seg.get(0);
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
							int idx = k - 1;
							// ends both loops after this match
							i = routePoints.size();
							k = seg.size();
							intersect = new NavGeoPoint(p3.getX(), p3.getY());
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

	public void hideBaloon() {
		liftPoints = null;
		// Clearing liftPoints and stopping the animator keeps a running lift animation from
		// redrawing a hidden balloon.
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

	public void setViewsInPosition() {
		if (waypoints != null) {
			for (int i = 0; i < waypoints.size(); i++) {
				WayPointView wayPoint = waypoints.elementAt(i);
				ViewGroup parent = (ViewGroup) wayPoint.getParent();
				// Waypoint views may still belong to another parent; a view can only have one, so
				// it is detached before being added here.
				if (parent != this) {
					if (parent != null) {
						parent.removeView(wayPoint);
					}
					addView(wayPoint);
				}
				Rect tmp = getBoundsForView(wayPoint, tmpRect);
				// offsetX/offsetY are applied once to every view and reset to 0 at the end of this
				// method.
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
		if (liftPinStart != null
				&& liftPinStart.getVisibility() == View.VISIBLE) {
			// Forces setPinInPosition to recompute the balloon from its geo point, then restores
			// the previous flag so the rest of this pass is unaffected.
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
		if (isPlayback) {
			tmp = getBoundsForView(trackPinView, tmpRect);
			trackPinView.layout(tmp.left + (int) offsetX,
					tmp.top + (int) offsetY, tmp.right + (int) offsetX,
					tmp.bottom + (int) offsetY);
		}
		if (baloonRoute != null && baloonRoute.getVisibility() == View.VISIBLE) {
			boolean inv = invalidated;
			invalidated = true;
			Point pos = (Point) baloonRoute.getTag();
			setPinInPosition(baloonRoute, pos, 0, 0);
			invalidated = inv;

		}
		stillViewFinder.invalidate();
		canvasView.invalidate();

		offsetX = offsetY = 0;
		// From here on getBoundsForView returns the current layout bounds instead of
		// re-projecting.
		invalidated = false;
		if (nf == null)
			nf = NumberFormat.getInstance();
		if (isTidePinEnabled || isCurrentPinEnabled)
			setTideAndCurrentPinsInPosition();
		if (isArticleShown || skiIsShowing)
			setArticlePinsInPosition();
		if (isBallonVisible())
			setBaloonInPosition();
		
		updateScaleLine();
		animateCanvas = false;
		// Done last so the GPS icon draws above every pin laid out here.
		gpsIconView.bringToFront();
	}

	public void updateScaleLine() {

		if (scaleLine != null) {
			
			float scale = getContext().getResources().getDisplayMetrics().density;
			
			// The scale bar is 64 dp wide, for example 128 px at density 2.
			int scaleLineW = (int) (64 * scale);
			
			int centerX = (int) (mExtents.getEast() + (mExtents.getWest() - mExtents.getEast()) / 2);
			int centerY = (int) (mExtents.getSouth() + (mExtents.getNorth() - mExtents.getSouth()) / 2);
			
			float mapFactor = (float) mExtents.maxSide / mExtents.mapSize;
			
			// Meters covered by half the bar, so x1 and x2 lie half a bar either side of the map
			// center.
			double centerScale = mExtents.metersPerPixel * (scaleLineW / 2) / mapFactor;
			
			TextView distance = ((TextView) scaleText);
			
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
			
			String di = Utils.getDistance(distanceUnits, x1, centerY, x2, centerY);

			
			// While sights mode is on, only the sights label gets the distance.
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

	private Rect getBoundsForView(GeoItemView b, Rect out) {
		int newLeft, newTop, newRight, newBottom;
		// When not invalidated, the view's current layout bounds are reused as they are.
		if (!invalidated) {
			out.set(b.getLeft(), b.getTop(), b.getRight(), b.getBottom());
		} else {

			Point geoPoint = b.getPoint();

			// Projects the geo point to pixels relative to the origin set by recalculate, then
			// centers the view's suggested minimum size on it.
			newLeft = (int) ((geoPoint.x - mExtents.originX) / mExtents.metersPerPixel / scaleFactor);
			newTop = (int) ((mExtents.originY - geoPoint.y) / mExtents.metersPerPixel / scaleFactor);
			newLeft -= b.getSuggestedMinimumWidth() / 2;
			newRight = newLeft + b.getSuggestedMinimumWidth();
			newTop -= b.getSuggestedMinimumHeight() / 2;
			newBottom = newTop + b.getSuggestedMinimumHeight();
			// The swaps keep left ≤ right and top ≤ bottom even with negative sizes.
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
				float angle2 = (float) Math.toRadians(angle);
				int anglecenterX = out.left + (out.right - out.left) / 2;
				int anglecenterY = out.top + (out.bottom - out.top) / 2;
				int centerTX = (int) getWidth() / 2;
				int centerTY = (int) getHeight() / 2;

				// This is a standard 2D rotation about the view center. Only the center moves; the
				// size is kept. Example: angle 90 and offset (10, 0) from center gives (0, 10).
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

	public void toggleGpsIcon() {
		switch (locationMode) {
		case COURSEUP_LINKED:
			gpsIconView.setIconId(R.drawable.gps);
			// Course-up shows a fixed icon, so the bearing is reset. The default case leaves the
			// current bearing as it is.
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
}
