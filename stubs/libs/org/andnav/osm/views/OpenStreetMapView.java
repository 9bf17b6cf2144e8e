// Stand-in for the (app-specific build of the) andnav OpenStreetMap library's map view (map renderer): no tiles
// are fetched or drawn. It keeps the centre, zoom and tile source it is given and reports the spans a
// 256-pixel-tile Mercator map of its size would show at that zoom.
package org.andnav.osm.views;

import android.content.Context;
import android.view.View;

import org.andnav.osm.util.GeoPoint;
import org.andnav.osm.views.util.OpenStreetMapRendererBase;
import org.andnav.osm.views.util.OpenStreetMapRendererFactory;

public class OpenStreetMapView extends View {
    GeoPoint mCenter = new GeoPoint(0, 0);
    int mZoom;
    private OpenStreetMapRendererBase mRenderer;
    private boolean mMultiTouchControls;
    private boolean mPinching;
    private final OpenStreetMapViewController mController = new OpenStreetMapViewController(this);

    public OpenStreetMapView(Context context) {
        this(context, OpenStreetMapRendererFactory.BRINOTOR);
    }

    public OpenStreetMapView(Context context, OpenStreetMapRendererBase renderer) {
        super(context);
        mRenderer = renderer;
    }

    public OpenStreetMapViewController getController() {
        return mController;
    }

    public void setRenderer(OpenStreetMapRendererBase renderer) {
        mRenderer = renderer;
        invalidate();
    }

    public void setMultiTouchControls(boolean on) {
        mMultiTouchControls = on;
    }

    /** Told by the app whether a pinch on the map is in progress. */
    public void isPinching(boolean pinching) {
        mPinching = pinching;
    }

    /** Visible latitude span in microdegrees. */
    public int getLatitudeSpanE6() {
        double world = 256.0 * (1 << mZoom);
        double lat = Math.toRadians(mCenter.getLatitudeE6() / 1E6);
        double y = (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * world;
        double top = Math.max(0, y - getHeight() / 2.0);
        double bottom = Math.min(world, y + getHeight() / 2.0);
        return (int) ((latitudeAt(top, world) - latitudeAt(bottom, world)) * 1E6);
    }

    /** Visible longitude span in microdegrees. */
    public int getLongitudeSpanE6() {
        return (int) Math.min(360E6, getWidth() * 360E6 / (256.0 * (1 << mZoom)));
    }

    private static double latitudeAt(double y, double world) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world))));
    }
}
