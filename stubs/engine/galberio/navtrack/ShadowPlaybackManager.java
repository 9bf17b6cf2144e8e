// Stand-in for the native engine libnavnative: track playback. A ratio (0..1 of the track's time)
// gives the points played so far, the position interpolated between two points, the segment
// being played and its statistics, handed back through didReceiveUpdate.
package galberio.navtrack;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import galberio.EngineStandIn;
import it.brinotor.track.TrackInfoData;

@Implements(PlaybackManager.class)
public class ShadowPlaybackManager {
	@RealObject
	private PlaybackManager real;
	private Track track;

	@Implementation
	protected void create(Track track) {
		this.track = track;
	}

	@Implementation
	public void setPlaybackRatio(double ratio) {
		if (track == null)
			return;
		List<TrackPoint> pts = ShadowTrack.of(track).points();
		if (pts.isEmpty())
			return;
		ratio = Math.max(0, Math.min(1, ratio));
		long t0 = pts.get(0).getTime(), t1 = pts.get(pts.size() - 1).getTime();
		double t = t0 + ratio * (t1 - t0);
		int i = 0;
		while (i + 1 < pts.size() && pts.get(i + 1).getTime() <= t)
			i++;
		TrackPoint a = pts.get(i), b = pts.get(Math.min(i + 1, pts.size() - 1));
		double f = b.getTime() > a.getTime() ? (t - a.getTime()) / (b.getTime() - a.getTime()) : 0;
		int x = (int) Math.round(a.getX() + f * (b.getX() - a.getX()));
		int y = (int) Math.round(a.getY() + f * (b.getY() - a.getY()));
		Vector<TrackPoint> played = new Vector<TrackPoint>(pts.subList(0, i + 1));

		List<TrackModel.Seg> segs = TrackModel.segments(pts);
		int idx = 0;
		for (int k = 0; k < segs.size(); k++)
			if (segs.get(k).first <= i)
				idx = k;
		TrackSegment segment = new TrackSegment();
		HashMap<String, TrackInfoData> info = new HashMap<String, TrackInfoData>();
		if (!segs.isEmpty()) {
			ShadowTrack.fill(segment, segs.get(idx), pts);
			TrackInfoUtility.TrackInfoType[] types = { TrackInfoUtility.TrackInfoType.TRACK_INFO_SEGMENT_ASCENT,
					TrackInfoUtility.TrackInfoType.TRACK_INFO_SEGMENT_DESCENT,
					TrackInfoUtility.TrackInfoType.TRACK_INFO_SEGMENT_HORIZONTAL,
					TrackInfoUtility.TrackInfoType.TRACK_INFO_SEGMENT_STOP };
			info = new TrackInfoUtility().getTrackSegmentInfoData(types[segs.get(idx).type], track, idx);
		}
		EngineStandIn.call(real, "didReceiveUpdate", played, x, y, segment, info, ratio);
	}

	@Implementation
	protected void free() {
	}
}
