// Stand-in for the native engine libnavnative: a track segment, bounded by its points.
package galberio.navtrack;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import it.brinotor.utils.MercatorPoint;

@Implements(TrackSegment.class)
public class ShadowTrackSegment {
	@RealObject
	private TrackSegment real;

	@Implementation
	protected void free() {
	}

	private MercatorPoint corner(boolean lowerLeft) {
		List<TrackPoint> pts = real.getPointsInsideSegment();
		if (pts.isEmpty())
			return null;
		int x = pts.get(0).getX(), y = pts.get(0).getY();
		for (TrackPoint p : pts) {
			x = lowerLeft ? Math.min(x, p.getX()) : Math.max(x, p.getX());
			y = lowerLeft ? Math.min(y, p.getY()) : Math.max(y, p.getY());
		}
		return new MercatorPoint(x, y);
	}

	@Implementation
	public synchronized MercatorPoint segmentBoundaryLL() {
		return corner(true);
	}

	@Implementation
	public synchronized MercatorPoint segmentBoundaryUR() {
		return corner(false);
	}
}
