package galberio.navtrack;

/**
 * One graph sample built by native code: x is seconds from the track start, y the speed or the
 * altitude of the graph type.
 */
public class TrackGraphSample {
	private double x;
	private double y;

	public TrackGraphSample(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}
}
