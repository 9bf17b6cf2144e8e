// Stand-in for the native engine libnavnative: a track graph. Samples are built from the track's
// points: x in seconds from the first point, y the speed in km/h or the altitude in metres.
package galberio.navtrack;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TrackGraph.class)
public class ShadowTrackGraph {
	static final int SPEED = 1, ALTITUDE = 2;
	private int type;
	private long samplesCountAvg = 300;
	private long maxVisible;
	private final List<TrackGraphSample> samples = new ArrayList<TrackGraphSample>();

	@Implementation
	protected boolean create(int graphType) {
		type = graphType;
		return graphType == SPEED || graphType == ALTITUDE;
	}

	@Implementation
	public synchronized boolean fillGraphSamples(Track track) {
		samples.clear();
		List<TrackPoint> pts = ShadowTrack.of(track).points();
		if (pts.isEmpty() || (type != SPEED && type != ALTITUDE))
			return false;
		long t0 = pts.get(0).getTime();
		for (int i = 0; i < pts.size(); i++) {
			TrackPoint p = pts.get(i);
			double y = type == ALTITUDE ? p.getZ() : (i == 0 ? p.getSpeed() : TrackModel.speed(pts.get(i - 1), p)) * 3.6;
			samples.add(new TrackGraphSample((p.getTime() - t0) / 1000d, y));
		}
		return true;
	}

	/** Averages neighbouring samples down to the samples count set (300 unless set). */
	@Implementation
	public synchronized boolean downSample() {
		if (samplesCountAvg <= 0 || samples.size() <= samplesCountAvg)
			return false;
		int n = samples.size();
		List<TrackGraphSample> out = new ArrayList<TrackGraphSample>();
		for (int b = 0; b < samplesCountAvg; b++) {
			int from = (int) (b * (long) n / samplesCountAvg), to = (int) ((b + 1) * (long) n / samplesCountAvg);
			double sx = 0, sy = 0;
			for (int i = from; i < to; i++) {
				sx += samples.get(i).getX();
				sy += samples.get(i).getY();
			}
			if (to > from)
				out.add(new TrackGraphSample(sx / (to - from), sy / (to - from)));
		}
		samples.clear();
		samples.addAll(out);
		return true;
	}

	@Implementation
	public boolean setSamplesCountAVG(long newSampleCount) {
		samplesCountAvg = newSampleCount;
		return newSampleCount > 0;
	}

	@Implementation
	public boolean setMaxGraphVisibleSamples(long newMaxGraphVisibleSamples) {
		maxVisible = newMaxGraphVisibleSamples;
		return newMaxGraphVisibleSamples > 0;
	}

	@Implementation
	public synchronized void resetGraph() {
		samples.clear();
	}

	private TrackGraphSample at(int i) {
		return samples.isEmpty() ? new TrackGraphSample(0, 0) : samples.get(i);
	}

	@Implementation
	public synchronized TrackGraphSample getOrigin() {
		return at(0);
	}

	@Implementation
	public synchronized int getSamplesCount() {
		return samples.size();
	}

	@Implementation
	public synchronized TrackGraphSample getSampleAtIndex(int index) {
		return index >= 0 && index < samples.size() ? samples.get(index) : null;
	}

	private TrackGraphSample extreme(boolean max) {
		TrackGraphSample best = at(0);
		for (TrackGraphSample s : samples)
			if (max ? s.getY() > best.getY() : s.getY() < best.getY())
				best = s;
		return best;
	}

	@Implementation
	public synchronized TrackGraphSample getMaxYSample() {
		return extreme(true);
	}

	@Implementation
	public synchronized TrackGraphSample getMinYSample() {
		return extreme(false);
	}

	@Implementation
	public synchronized double getXRange() {
		return samples.isEmpty() ? 0 : samples.get(samples.size() - 1).getX() - samples.get(0).getX();
	}

	@Implementation
	public synchronized double getYRange() {
		return samples.isEmpty() ? 0 : extreme(true).getY() - extreme(false).getY();
	}

	@Implementation
	protected void free() {
	}
}
