// Stand-in for the native engine libnavnative: the track computations (segments by altitude
// trend, distances, speeds) done on the points a track holds.
package galberio.navtrack;

import java.util.ArrayList;
import java.util.List;

import galberio.EngineStandIn;

public final class TrackModel {
	/** Segment type codes, as TrackSegment.fillSegmentDetails reads them. */
	public static final int ASCENT = 0, DESCENT = 1, HORIZONTAL = 2, STOP = 3;
	/** Slower than this (m/s) is a stop. */
	static final double STOP_SPEED = 0.5;
	/** Climb or drop per metre travelled that makes a step a lift or a run. */
	static final double SLOPE = 0.03;

	private TrackModel() {
	}

	public static final class Seg {
		public int type;
		public int first, last; // point indexes, inclusive
		public double distance, maxSpeed, up, down;
		public long seconds;

		public double avgSpeed() {
			return seconds > 0 ? distance / seconds : 0;
		}

		public double vertical() {
			return type == ASCENT ? up : type == DESCENT ? down : Math.max(up, down);
		}
	}

	public static double distance(TrackPoint a, TrackPoint b) {
		return EngineStandIn.distance(a.getX(), a.getY(), b.getX(), b.getY());
	}

	/** Speed in m/s reached at b: the recorded one, else distance over time. */
	public static double speed(TrackPoint a, TrackPoint b) {
		if (b.getSpeed() > 0)
			return b.getSpeed();
		long dt = (b.getTime() - a.getTime()) / 1000;
		return dt > 0 ? distance(a, b) / dt : 0;
	}

	static int stepType(TrackPoint a, TrackPoint b) {
		double d = distance(a, b);
		if (speed(a, b) < STOP_SPEED && d < 5)
			return STOP;
		double dz = b.getZ() - a.getZ();
		if (d > 0 && dz / d > SLOPE)
			return ASCENT;
		if (d > 0 && dz / d < -SLOPE)
			return DESCENT;
		return HORIZONTAL;
	}

	/** Splits the points into segments of one type; a pause also starts a new segment. */
	public static List<Seg> segments(List<TrackPoint> pts) {
		List<Seg> out = new ArrayList<Seg>();
		Seg cur = null;
		for (int i = 1; i < pts.size(); i++) {
			TrackPoint a = pts.get(i - 1), b = pts.get(i);
			if (b.isAfterPause()) {
				cur = null;
				continue;
			}
			int t = stepType(a, b);
			if (cur == null || cur.type != t) {
				// a single odd step inside a segment does not split it
				if (cur != null && i + 1 < pts.size() && !pts.get(i + 1).isAfterPause() && stepType(b, pts.get(i + 1)) == cur.type)
					t = cur.type;
			}
			if (cur == null || cur.type != t) {
				cur = new Seg();
				cur.type = t;
				cur.first = i - 1;
				out.add(cur);
			}
			cur.last = i;
			cur.distance += distance(a, b);
			cur.seconds += Math.max(0, (b.getTime() - a.getTime()) / 1000);
			cur.maxSpeed = Math.max(cur.maxSpeed, speed(a, b));
			double dz = b.getZ() - a.getZ();
			if (dz > 0)
				cur.up += dz;
			else
				cur.down -= dz;
		}
		return out;
	}
}
