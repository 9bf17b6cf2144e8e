// Stand-in for the native engine libnavnative: autozoom. The zoom scale is the map units per
// pixel that fit both points into the bounds set.
package galberio.navigationfeatures;

import android.graphics.Point;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import galberio.NavGeoPoint;

@Implements(NavAutoZoom.class)
public class ShadowNavAutoZoom {
	private int width, height;
	private float scale;

	@Implementation
	protected void create() {
	}

	@Implementation
	public boolean setAutoZoomBounds(int width, int height) {
		this.width = width;
		this.height = height;
		return width > 0 && height > 0;
	}

	@Implementation
	public boolean findBestZoomScaleWithPoints(NavGeoPoint gpsMM, Point gpsScreen, NavGeoPoint targetMM, Point targetScreen) {
		if (width <= 0 || height <= 0 || gpsMM == null || targetMM == null)
			return false;
		float dx = Math.abs(gpsMM.getX() - targetMM.getX()), dy = Math.abs(gpsMM.getY() - targetMM.getY());
		scale = Math.max(dx / width, dy / height);
		return true;
	}

	@Implementation
	public float getZoomScale() {
		return scale;
	}

	@Implementation
	protected void free() {
	}
}
