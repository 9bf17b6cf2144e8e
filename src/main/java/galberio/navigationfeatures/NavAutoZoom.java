package galberio.navigationfeatures;

import android.graphics.Point;

import galberio.NativeObject;
import galberio.NavGeoPoint;

/**
 * Java side of the native autozoom: finds the zoom scale that fits the GPS position and the
 * target waypoint into the view area set by setAutoZoomBounds.
 */
public class NavAutoZoom extends NativeObject {
	public NavAutoZoom() {
		create();
	}

	private native void create();
	public native boolean setAutoZoomBounds(int width, int height);
	public native boolean findBestZoomScaleWithPoints(NavGeoPoint gpsMM, Point gpsScreen, NavGeoPoint targetMM, Point targetScreen);
	public native float getZoomScale();
	@Override
	protected native void free();
}
