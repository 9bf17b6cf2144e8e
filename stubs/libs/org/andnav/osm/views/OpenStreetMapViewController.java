// Stand-in for the andnav OpenStreetMap library's view controller: moves and zooms its OpenStreetMapView.
package org.andnav.osm.views;

import org.andnav.osm.util.GeoPoint;

public class OpenStreetMapViewController {
    private final OpenStreetMapView mOsmv;

    public OpenStreetMapViewController(OpenStreetMapView osmv) {
        mOsmv = osmv;
    }

    public void setCenter(GeoPoint point) {
        mOsmv.mCenter = point;
        mOsmv.invalidate();
    }

    /** Returns the zoom level set, kept within 0..22. */
    public int setZoom(int zoomLevel) {
        mOsmv.mZoom = Math.max(0, Math.min(22, zoomLevel));
        mOsmv.invalidate();
        return mOsmv.mZoom;
    }
}
