// Stand-in for the native engine libnavnative: a track. It keeps the points recorded into it and
// stores them in its file as text, one line a point ("P time x y z speed bearing accuracy
// afterPause") or event ("E type time"); lines starting with '#' are comments.
package galberio.navtrack;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import android.mtp.MtpObjectInfo;

import galberio.EngineStandIn;
import it.brinotor.track.TrackMetaData;

@Implements(Track.class)
public class ShadowTrack {
	static final int OK = 0, ERROR_OPEN_FILE_NTF = 1, ERROR_FILE_CURRUPTED = 3;

	@RealObject
	private Track real;
	private String filename;
	private boolean loaded;
	private int format = 2;
	private final List<TrackPoint> points = new ArrayList<TrackPoint>();
	private final List<long[]> events = new ArrayList<long[]>();
	private boolean nextAfterPause;

	public static ShadowTrack of(Track t) {
		return (ShadowTrack) Shadow.extract(t);
	}

	/** A copy of the points, in recording order. */
	public synchronized List<TrackPoint> points() {
		return new ArrayList<TrackPoint>(points);
	}

	public static TrackPoint point(int x, int y, int z, long time, double speed, double bearing, int accuracy,
			boolean afterPause, long elapsed) {
		TrackPoint p = new TrackPoint(x, y, z, time, 0, speed, bearing, accuracy, TrackPoint.DEFAULT_FLAGS, elapsed);
		EngineStandIn.set(p, "afterPause", afterPause);
		return p;
	}

	/** Adds a point recorded now (TrackRecorder) and tells the Java side the track changed. */
	void record(int x, int y, int z, long time, double speed, double bearing, int accuracy) {
		synchronized (this) {
			long elapsed = points.isEmpty() ? 0 : (time - points.get(0).getTime()) / 1000;
			points.add(point(x, y, z, time, speed, bearing, accuracy, nextAfterPause && !points.isEmpty(), elapsed));
			nextAfterPause = false;
			append(points.get(points.size() - 1));
		}
		EngineStandIn.call(real, "trackIsChangedCallBack");
	}

	synchronized void event(int type, long time) {
		events.add(new long[] { type, time });
		if (type == 1)
			nextAfterPause = true;
		if (filename != null) {
			try (PrintWriter w = new PrintWriter(new FileWriter(filename, true))) {
				w.println("E " + type + " " + time);
			} catch (IOException e) {
				// the event stays in memory
			}
		}
	}

	private static String line(TrackPoint p) {
		return String.format(Locale.ROOT, "P %d %d %d %d %.3f %.1f %d %d", p.getTime(), p.getX(), p.getY(), p.getZ(),
				p.getSpeed(), p.getBearing(), p.getGpsError(), p.isAfterPause() ? 1 : 0);
	}

	private void append(TrackPoint p) {
		if (filename == null)
			return;
		try (PrintWriter w = new PrintWriter(new FileWriter(filename, true))) {
			w.println(line(p));
		} catch (IOException e) {
			// the point stays in memory and is written on save
		}
	}

	private synchronized boolean write(String path) {
		File f = new File(path);
		if (f.getParentFile() != null)
			f.getParentFile().mkdirs();
		try (PrintWriter w = new PrintWriter(new FileWriter(f, false))) {
			w.println("# track");
			for (long[] e : events)
				w.println("E " + e[0] + " " + e[1]);
			for (TrackPoint p : points)
				w.println(line(p));
			return !w.checkError();
		} catch (IOException e) {
			return false;
		}
	}

	private synchronized int read(String path) {
		File f = new File(path);
		if (!f.isFile())
			return ERROR_OPEN_FILE_NTF;
		List<TrackPoint> pts = new ArrayList<TrackPoint>();
		List<long[]> evs = new ArrayList<long[]>();
		try (BufferedReader r = new BufferedReader(new FileReader(f))) {
			String s;
			while ((s = r.readLine()) != null) {
				s = s.trim();
				if (s.isEmpty() || s.startsWith("#"))
					continue;
				String[] t = s.split("\\s+");
				if (t[0].equals("P") && t.length >= 9) {
					long time = Long.parseLong(t[1]);
					long elapsed = pts.isEmpty() ? 0 : (time - pts.get(0).getTime()) / 1000;
					pts.add(point(Integer.parseInt(t[2]), Integer.parseInt(t[3]), Integer.parseInt(t[4]), time,
							Double.parseDouble(t[5]), Double.parseDouble(t[6]), Integer.parseInt(t[7]), t[8].equals("1"), elapsed));
				} else if (t[0].equals("E") && t.length >= 3) {
					evs.add(new long[] { Long.parseLong(t[1]), Long.parseLong(t[2]) });
				} else {
					return ERROR_FILE_CURRUPTED;
				}
			}
		} catch (IOException e) {
			return ERROR_OPEN_FILE_NTF;
		} catch (RuntimeException e) {
			return ERROR_FILE_CURRUPTED;
		}
		points.clear();
		points.addAll(pts);
		events.clear();
		events.addAll(evs);
		return OK;
	}

	@Implementation
	protected boolean create(String filePath, int numSegmentsInClump, boolean inUseAtStartup) {
		return createWithAppType(filePath, inUseAtStartup, 0) == OK;
	}

	@Implementation
	protected synchronized int createWithAppType(String filePath, boolean inUseAtStartup, int appType) {
		filename = filePath;
		int status = read(filePath);
		loaded = status == OK;
		return status;
	}

	@Implementation
	public synchronized void clear() {
		points.clear();
		events.clear();
	}

	@Implementation
	protected void free() {
	}

	@Implementation
	protected int getPreferedTrackingFileFormat() {
		return format;
	}

	@Implementation
	protected void setPreferedTrackingFileFormat(int navitrackTrackFormat) {
		format = navitrackTrackFormat;
	}

	@Implementation
	protected boolean initiateEvent(int eventType, int year, int month, int day, int hour, int minute, int second,
			int utcOffset, int daylightOffset, String timeZoneName) {
		java.util.Calendar c = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(year, month - 1, day, hour, minute, second);
		event(eventType, c.getTimeInMillis());
		return true;
	}

	@Implementation
	public String getFilename() {
		return filename;
	}

	@Implementation
	public boolean isTrackLoaded() {
		return loaded;
	}

	@Implementation
	public boolean saveTrack() {
		return filename != null && write(filename);
	}

	/** Writes the track under the new name, which becomes its file; the old file is removed. */
	@Implementation
	public synchronized boolean saveTrackAs(String newName) {
		if (!write(newName))
			return false;
		if (filename != null && !new File(filename).getAbsolutePath().equals(new File(newName).getAbsolutePath()))
			new File(filename).delete();
		filename = newName;
		return true;
	}

	@Implementation
	public void refreshData() {
	}

	@Implementation
	public synchronized int getPointCount() {
		return points.size();
	}

	@Implementation
	public int getSegmentCount() {
		return TrackModel.segments(points()).size();
	}

	/** Fills the segment as native code does: its details, then its points. */
	static void fill(TrackSegment segment, TrackModel.Seg s, List<TrackPoint> pts) {
		EngineStandIn.call(segment, "fillSegmentDetails", s.distance, s.seconds, s.maxSpeed, s.avgSpeed(), s.vertical(), s.type);
		@SuppressWarnings("unchecked")
		Vector<TrackPoint> v = (Vector<TrackPoint>) EngineStandIn.get(segment, "points");
		v.clear();
		v.addAll(pts.subList(s.first, s.last + 1));
	}

	@Implementation
	public void loadTrackSegment(int segmentIndex, TrackSegment segment) {
		List<TrackPoint> pts = points();
		List<TrackModel.Seg> segs = TrackModel.segments(pts);
		if (segmentIndex >= 0 && segmentIndex < segs.size())
			fill(segment, segs.get(segmentIndex), pts);
	}

	@Implementation
	public void getTrackMetaData(TrackMetaData metaData) {
		List<TrackPoint> pts = points();
		double distance = 0, max = 0;
		for (int i = 1; i < pts.size(); i++) {
			distance += TrackModel.distance(pts.get(i - 1), pts.get(i));
			max = Math.max(max, TrackModel.speed(pts.get(i - 1), pts.get(i)));
		}
		EngineStandIn.set(metaData, "distance", distance);
		EngineStandIn.set(metaData, "maxSpeed", max);
		if (pts.size() > 1) {
			long seconds = (pts.get(pts.size() - 1).getTime() - pts.get(0).getTime()) / 1000;
			EngineStandIn.set(metaData, "duration", seconds);
			EngineStandIn.set(metaData, "averageSpeed", seconds > 0 ? distance / seconds : 0);
		}
	}

	/** Map objects of segments: the stand-in matches none. */
	@Implementation
	public void getSegmentMetaData(Vector<MtpObjectInfo> segmentsInfo) {
	}

	@Implementation
	public void retrieveTrack(Vector<TrackSegment> track) {
		List<TrackPoint> pts = points();
		for (TrackModel.Seg s : TrackModel.segments(pts)) {
			TrackSegment seg = new TrackSegment();
			fill(seg, s, pts);
			track.add(seg);
		}
	}

	@Implementation
	public void retrieveTrackWithNtfFormat(Vector<TrackPoint> track) {
		track.addAll(points());
	}

	static void copy(TrackPoint from, TrackPoint to) {
		for (String f : new String[] { "x", "y", "z", "afterPause", "time", "speed", "depth", "bearing", "gpsError",
				"ValidationFlags", "elapsedSeconds", "timeZoneOffset", "daylightOffset", "timeZoneName" })
			EngineStandIn.set(to, f, EngineStandIn.get(from, f));
	}

	@Implementation
	public void getFirstAndLast(TrackPoint first, TrackPoint last) {
		List<TrackPoint> pts = points();
		if (pts.isEmpty())
			return;
		copy(pts.get(0), first);
		copy(pts.get(pts.size() - 1), last);
	}

	/** Milliseconds from the first to the last point. */
	@Implementation
	public long getElapsedTime() {
		List<TrackPoint> pts = points();
		return pts.size() < 2 ? 0 : pts.get(pts.size() - 1).getTime() - pts.get(0).getTime();
	}

	@Implementation
	public int getValidPointCount() {
		return getPointCount();
	}

	@Implementation
	public boolean insertPoint(TrackPoint point, boolean addToLastPointSegment) {
		synchronized (this) {
			points.add(point);
		}
		EngineStandIn.call(real, "trackIsChangedCallBack");
		return true;
	}

	private static boolean inside(TrackPoint p, Point3D a, Point3D b) {
		return p.getX() >= Math.min(a.getX(), b.getX()) && p.getX() <= Math.max(a.getX(), b.getX())
				&& p.getY() >= Math.min(a.getY(), b.getY()) && p.getY() <= Math.max(a.getY(), b.getY());
	}

	/** Runs of consecutive points inside the rectangle, at most maxPoints points in all (evenly thinned). */
	private static List<Vector<Point3D>> runs(List<TrackPoint> pts, Point3D a, Point3D b, long maxPoints) {
		int inside = 0;
		for (TrackPoint p : pts)
			if (inside(p, a, b))
				inside++;
		int step = maxPoints > 0 && inside > maxPoints ? (int) Math.ceil(inside / (double) maxPoints) : 1;
		List<Vector<Point3D>> out = new ArrayList<Vector<Point3D>>();
		Vector<Point3D> run = null;
		int n = 0;
		for (int i = 0; i < pts.size(); i++) {
			TrackPoint p = pts.get(i);
			if (!inside(p, a, b)) {
				run = null;
				continue;
			}
			if (run == null) {
				run = new Vector<Point3D>();
				out.add(run);
			}
			if (n++ % step == 0 || i == pts.size() - 1)
				run.add(p);
		}
		return out;
	}

	@Implementation
	public void getPointsInsideRect(Point3D topLeftPoint3D, Point3D bottomRightPoint3D, long maxPoints,
			Vector<Vector<Vector<Point3D>>> points) {
		List<TrackPoint> pts = points();
		for (TrackModel.Seg s : TrackModel.segments(pts)) {
			List<Vector<Point3D>> r = runs(pts.subList(s.first, s.last + 1), topLeftPoint3D, bottomRightPoint3D, maxPoints);
			if (!r.isEmpty())
				points.add(new Vector<Vector<Point3D>>(r));
		}
	}

	@Implementation
	public void getPointsInsideRectForNtfFormat(Point3D topLeftPoint3D, Point3D bottomRightPoint3D, long maxPoints,
			Vector<Vector<Point3D>> points) {
		points.addAll(runs(points(), topLeftPoint3D, bottomRightPoint3D, maxPoints));
	}

	/** 0 TRACK_OK, 1 EMPTY_TRACK, 2 EMPTY_SEGMENTS, 5 INVALID_TIMELINE. */
	@Implementation
	protected int validateTrack() {
		List<TrackPoint> pts = points();
		if (pts.isEmpty())
			return 1;
		for (int i = 1; i < pts.size(); i++)
			if (pts.get(i).getTime() < pts.get(i - 1).getTime())
				return 5;
		return TrackModel.segments(pts).isEmpty() ? 2 : 0;
	}

	@Implementation
	protected synchronized int loadCurrentTrack() {
		int status = read(filename);
		loaded = status == OK;
		return status;
	}
}
