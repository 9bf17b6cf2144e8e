package it.brinotor.map;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;

import it.brinotor.CommonBase;
import it.brinotor.BrinotorApplication;
import it.brinotor.common.NavGpsListener;
import it.brinotor.common.Utils;
import it.brinotor.geoViews.PinView;
import it.brinotor.geoViews.WayPointView;
import it.brinotor.geoViews.WayPointViewModuleNavigation;
import it.brinotor.route.RouteManager;
import java.util.Vector;

import galberio.NavGeoPoint;
import galberio.navtrack.Point3D;
import galberio.navtrack.Track;
import galberio.navtrack.TrackPoint;

/**
 * ViewGroup overlay on the map. Its inner CanvasView draws ski routes, lifts, waypoint legs, the
 * recorded track and the line between the two pins, all in screen pixels.
 */
@TargetApi(11)
public class NOverlayView extends ViewGroup implements View.OnTouchListener, NavGpsListener, View.OnClickListener,
        GestureDetector.OnGestureListener, RouteManager.OnRouteChangeListener, RouteManager.OnRouteModeChangedListener,
        GestureDetector.OnDoubleTapListener, Animator.AnimatorListener {

    public static final String TAG = NOverlayView.class.getSimpleName();

    private float mScale;
    private Context context;

    private CanvasView canvasView;
    private Rect tmpRect;
    private MapInfos mExtents, tmpExtents;
    private Point tmpPoint;
    private Track track;
    private boolean animateCanvas;
    private boolean invalidated;
    public float angle;

    public PinView pin1, pin2;

    private Vector<WayPointView> waypoints;
    Point marineRoutefirstPoint = new Point();
    Point marineRoutesecondPoint = new Point();

    private LiftAnimator liftAnimator;
    private Vector<Vector<NavGeoPoint>> routePoints, tempRoutePoints;
    private Vector<Vector<Point3D>> liftPoints;
    private Vector<Vector<Point3D>> trackDisplayedForNTF;

    /**
     * Full-size child view that does the drawing. All layers share one Paint, so each layer must
     * set every Paint property it relies on.
     */
    private class CanvasView extends View {
        public int alphaLift = 255;
        private static final float LINES_WIDTH = 3;// spessore larghezza linea
        private Path path, path2;
        private Paint p;// pennello per livello
        double scrollTranslX, scrollTranslY;
        double multiTouchScale;
        float cX, cY;
        private DashPathEffect dashpe;
        private Point gp;
        private Paint selectedWpPaint;
        float centerTX, centerTY;
        public Point gps_sp, gps_ep;// gps start point, gps end point
        public int offsetX, offsetY;
        int xxxLeft = 0, xxxTop = 0;
        private Context mCanvasViewContext;

        public CanvasView(Context context) {
            super(context);
            mCanvasViewContext = context;
            path = new Path();
            path2 = new Path();

            float density = context.getResources().getDisplayMetrics().density;
            // Dash pattern of 7 dp on and 14 dp off, scaled by screen density, used for track legs
            // recorded after a pause.
            dashpe = new DashPathEffect(new float[]{7 * density, 14 * density}, 0);

            p = new Paint();

            scrollTranslX = 0;
            scrollTranslY = 0;
            multiTouchScale = 1.0;
            gp = new Point();
            tmpRect = new Rect();
            gps_sp = new Point();
            gps_ep = new Point();

            selectedWpPaint = new Paint();
            selectedWpPaint.setStyle(Paint.Style.STROKE);
            selectedWpPaint.setColor(Color.BLUE);
            // mScale is read here, so it must be set before this view is built. Left at 0, the
            // width is 0, which Android draws as a one-pixel hairline.
            selectedWpPaint.setStrokeWidth(10 * mScale);
            selectedWpPaint.setAntiAlias(true);

            p.setStyle(Paint.Style.STROKE);
            p.setColor(Color.BLACK);
            p.setStrokeWidth(LINES_WIDTH);
            p.setAntiAlias(true);

            offsetX = 0;
            offsetY = 0;

            LayoutParams params = new ViewGroup.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            this.setLayoutParams(params);



        }

        /**
         * Stores the current pan, zoom and pivot of a multi-touch gesture so the overlay follows
         * it before the map settles, then redraws.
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
         * Back to no pan and scale 1. A pivot of 0 tells updatevalue to rotate around the view
         * centre.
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
         * Converts map coordinates (x, y) to screen pixels and writes them into xy. scaleFactorM
         * is metres per pixel after the gesture zoom, and scaleFactorP is mapSize / maxSide. The
         * result also depends on tmpExtents, the extents saved at the end of the last onDraw.
         */
        public void updatevalue(double x, double y, Point xy) {
            double scaleFactorM = (mExtents.metersPerPixel / multiTouchScale);
            double scaleFactorP = ((double) mExtents.mapSize) / mExtents.maxSide;

            mExtents.fxyToMM(centerTX, centerTY, tmpPoint);
            int traCX = tmpPoint.x;
            int traCY = tmpPoint.y;
            int west = mExtents.getWest() + (int) ((mExtents.metersPerPixel * (mExtents.maxSide * scaleFactorP)) / 2);
            int north = mExtents.getNorth() - (int) ((mExtents.metersPerPixel * (mExtents.maxSide * scaleFactorP)) / 2);
            int ofx = (int) (mExtents.mapSize * scaleFactorM / 2);
            int ofy = (int) (mExtents.mapSize * scaleFactorM / 2);
            int scrx = (int) (scrollTranslX * scaleFactorP * scaleFactorM);
            int scry = (int) (scrollTranslY * scaleFactorP * scaleFactorM);

            int originXT = traCX - ofx - scrx;
            // Map y grows northwards while screen y grows downwards, so the y terms have the
            // opposite sign to the x terms.
            int originYT = traCY + ofy + scry;

            originXT -= (int) ((traCX - west) / multiTouchScale);
            originYT -= (int) ((traCY - north) / multiTouchScale);

            int originXP = originXT + (int) ((tmpExtents.maxSide - canvasView.getWidth()) * scaleFactorP * scaleFactorM / 2);
            int originYP = originYT - (int) ((tmpExtents.maxSide - canvasView.getHeight()) * scaleFactorP * scaleFactorM / 2);

            // Map distance from the origin turned into pixels. A point north of originYP gives a
            // negative xxxTop, which lies above the view.
            xxxLeft = (int) ((x - originXP) / scaleFactorM / scaleFactorP);// offx
            xxxTop = (int) ((originYP - y) / scaleFactorM / scaleFactorP);// offy

            // rotate the screen point around (cX, cY) by the map angle
            if (NOverlayView.this.angle != 0) {
                // 0 means no pivot was given, so the view centre is used.
                if (cX == 0) cX = canvasView.getWidth() / 2;
                if (cY == 0) cY = canvasView.getHeight() / 2;
                float angle = (float) Math.toRadians((double) NOverlayView.this.angle);
                float anglecenterX = xxxLeft;
                float anglecenterY = xxxTop;
                // Standard 2D rotation by the map angle in degrees. With 90 degrees, a point 10 px
                // right of the pivot moves to 10 px below it.
                xxxLeft = (int) ((Math.cos(angle) * (anglecenterX - cX) - Math.sin(angle) * (anglecenterY - cY) + cX));
                xxxTop = (int) ((Math.sin(angle) * (anglecenterX - cX) + Math.cos(angle) * (anglecenterY - cY) + cY));
            }

            xy.x = xxxLeft;
            xy.y = xxxTop;
        }

        /**
         * Sends the local broadcast "remove_ski_route". The extra is true when the wide zoom
         * branch of skiDrawing made the call.
         */
        private void updateSkiRouteConsole(boolean isRemovingSkiRoute) {
            Intent intent = new Intent();
            intent.setAction("remove_ski_route");
            intent.putExtra("update_Ski_Route_Console", isRemovingSkiRoute);
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(BrinotorApplication.getAppContext());
            localBroadcastManager.sendBroadcast(intent);

        }

        private void skiDrawing(Canvas canvas) {
            // Below 41.336 metres per pixel the ski route is handed to setActiveSkiRoute as
            // tempRoutePoints. At or above it, routePoints is passed in the other slot. Each
            // branch also notifies the console.
            if (mExtents.metersPerPixel < 41.336) {
                if (tempRoutePoints != null) {
                    setActiveSkiRoute(tempRoutePoints, null);
                    updateSkiRouteConsole(false);
                }
            } else {
                if (routePoints != null) {
                    setActiveSkiRoute(null, routePoints);
                    updateSkiRouteConsole(true);
                }
            }

            {
                p.setColor(Color.YELLOW);
                if (animateCanvas) {
                    invalidated = false;
                }
                p.setStrokeWidth(24 * mScale);
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setAntiAlias(false);
                // Route strokes are 24 * mScale wide with a semi-transparent drop shadow. The
                // shadow is cleared before the lifts are drawn.
                p.setShadowLayer(24 * mScale / 3, 5 * mScale, 2 * mScale, Color.argb(100, 0, 0, 0));
                p.setARGB(120, 0xFF, 0x00, 0xFF);

                path.reset();
                if (routePoints != null) {
                    for (int i = 0; i < routePoints.size(); i++) {


                        Vector<NavGeoPoint> seg = routePoints.elementAt(i);


                        if (seg.size() >= 2) {
                            // Inside a segment this local p is the point. The drawPath call after
                            // the loop goes back to using the Paint field.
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
                                // Each segment starts a new subpath, so separate segments are
                                // never joined.
                                if (k == 1) {
                                    path.moveTo(xx1, yy1);
                                }

                                // A leg whose ends round to the same pixel adds nothing. Lifts
                                // skip this check.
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
                // alphaLift is driven by LiftAnimator, so the lifts pulse.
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

        private void drawAdvanceLegs(Canvas canvas) {
                /**waypoint drawing**/
            if (NOverlayView.this.waypoints != null && NOverlayView.this.waypoints.size() > 1) {

                // Leg i joins waypoint i-1 to waypoint i. Legs before activeLegIndex are black,
                // the active leg uses the 10 * mScale blue paint, and later legs are blue.
                for (int i = 1; i < NOverlayView.this.waypoints.size(); i++) {
                    WayPointView wp1 = NOverlayView.this.waypoints.elementAt(i - 1);
                    WayPointView wp2 = NOverlayView.this.waypoints.elementAt(i);

                    updatevalue(wp1.getGeoItem().getX(), wp1.getGeoItem().getY(), NOverlayView.this.marineRoutefirstPoint);
                    updatevalue(wp2.getGeoItem().getX(), wp2.getGeoItem().getY(), NOverlayView.this.marineRoutesecondPoint);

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
         * Without the navigation module all legs are black. They use the stroke width last set on
         * p, which is 3 * mScale from skiDrawing.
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

        private void completeTrackDrawing(Vector<Vector<Point3D>> lineVector, Canvas canvas) {
            path.reset();
            path2.reset();
            for (int j = 0; j < lineVector.size(); j++) {
                final Vector<Point3D> segment = lineVector.get(j);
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
                        // Every track point is cast to TrackPoint to read its pause flag, so a
                        // plain Point3D here throws ClassCastException.
                        TrackPoint tp = (TrackPoint) p31;
                        updatevalue(p31.getX(), p31.getY(), gp);
                        int xx1 = oldx + offsetX;
                        int yy1 = oldy + offsetY;
                        int xx2 = gp.x + offsetX;
                        int yy2 = gp.y + offsetY;
                        // A leg after a pause goes into path2 and is drawn dashed. path jumps to
                        // the leg's end so the solid line carries on from there.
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

        @Override
        public void invalidate() {
            super.invalidate();

            // refresh the visible track points in the background
            new Thread(new Runnable() {
                public void run() {
                    // Tolerance passed to the track query: 12 screen pixels in metres. For
                    // example, 5 m/px gives 60.
                    double distInAllShovablePixels = mExtents.metersPerPixel * 3 * 4;

                    if (track != null && mExtents != null) {
                        // Same lock as trackDrawing, so drawing never sees the list while it is
                        // being refilled. The new points show up on a later draw, not the one this
                        // call requests.
                        synchronized (trackDisplayedForNTF) {
                            trackDisplayedForNTF.removeAllElements();
                            track.getPointsInsideRectForNtfFormat(new Point3D(mExtents.getWest(), mExtents.getSouth(), 0), new Point3D(mExtents.getEast(), mExtents.getNorth(), 0), (int) distInAllShovablePixels, trackDisplayedForNTF);
                        }
                    }

                }
            }).start();

        }

        private void trackDrawing(Canvas canvas) {
                /**
                 * 		- DISEGNO TRACCIA SCIE CANVAS
                 */
                p.setStrokeWidth(7 * mScale);
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setARGB(0xFF, 0xFA, 0xE1, 0x0A);

                if (track != null) {
                    // The track is not drawn in preview mode.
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


        private void distancePinsDrawing(Canvas canvas) {
            /**
             * 		- DISEGNO PIN1 A PIN2 CANVAS
             */
            p.setStrokeWidth(3);
            p.setColor(Color.BLACK);
            p.setStrokeCap(Paint.Cap.BUTT);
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

        @Override
        public void onDraw(Canvas canvas) {
            // Order sets stacking: ski routes and lifts at the bottom, then legs, the track, and
            // the pin line on top.
            skiDrawing(canvas);
            if(Utils.isNavigationModuleAvailable(mCanvasViewContext)){
                drawAdvanceLegs(canvas);
            }else{
                drawBasicLegs(canvas);
            }
            trackDrawing(canvas);
            distancePinsDrawing(canvas);
            gpsVectorDrawing(canvas);
            // Saved extents read by updatevalue on the next draw.
            tmpExtents = mExtents;
        }
    }

    /**
     * Countdown that drives alphaLift. It restarts itself on finish for as long as liftPoints is
     * non-null.
     */
    private class LiftAnimator extends CountDownTimer {
        private long totalTime;

        public LiftAnimator(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            totalTime = millisInFuture;
        }

        @Override
        public void onFinish() {
            if (liftPoints != null) liftAnimator.start();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // fade the lifts in during the first half and out during the second
            float percentage;
            // With a total of 2000 ms the half is 1000. Alpha is 255 at 2000 ms left, 0 at 1000 ms
            // and back to 255 at 0 ms. Halfway through the first half and the second half alike it
            // is 127.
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

    /**
     * Callback with the index of the newly targeted waypoint.
     */
    public interface OnChangedTargetWPListener {
        void onChangedTargetWP(int targetIndex);
    }

}
