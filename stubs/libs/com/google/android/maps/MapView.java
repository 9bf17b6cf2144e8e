// Stand-in for the Google Maps v1 add-on's MapView (map renderer): no Google tiles can be had, so it draws
// nothing. It keeps the centre and zoom it is given and reports the spans a 256-pixel-tile Mercator map of
// its size would show at that zoom.
package com.google.android.maps;

import android.content.Context;
import android.view.ViewGroup;

public class MapView extends ViewGroup {
    GeoPoint mCenter = new GeoPoint(0, 0);
    int mZoom = 1;
    private boolean mSatellite;
    private boolean mStreetView;
    private final MapController mController = new MapController(this);

    public MapView(Context context, String apiKey) {
        super(context);
    }

    public MapController getController() {
        return mController;
    }

    /** Visible latitude span in microdegrees. */
    public int getLatitudeSpan() {
        double world = 256.0 * (1 << mZoom);
        double lat = Math.toRadians(mCenter.getLatitudeE6() / 1E6);
        double y = (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * world;
        double top = Math.max(0, y - getHeight() / 2.0);
        double bottom = Math.min(world, y + getHeight() / 2.0);
        return (int) ((latitudeAt(top, world) - latitudeAt(bottom, world)) * 1E6);
    }

    /** Visible longitude span in microdegrees. */
    public int getLongitudeSpan() {
        return (int) Math.min(360E6, getWidth() * 360E6 / (256.0 * (1 << mZoom)));
    }

    private static double latitudeAt(double y, double world) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world))));
    }

    public void setSatellite(boolean on) {
        mSatellite = on;
        invalidate();
    }

    public void setStreetView(boolean on) {
        mStreetView = on;
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, r - l, b - t);
        }
    }
}
