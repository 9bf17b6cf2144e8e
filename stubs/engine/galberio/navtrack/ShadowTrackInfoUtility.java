// Stand-in for the native engine libnavnative: track statistics. Every "key_*" value is computed
// from the points of the tracks handed in (runs = descents, lifts = ascents, see TrackModel) and
// written into TrackInfoData through its private setters, as native code does.
package galberio.navtrack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import galberio.EngineStandIn;
import it.brinotor.track.TrackInfoData;

@Implements(TrackInfoUtility.class)
public class ShadowTrackInfoUtility {
	static final int SPEED = 1, DISTANCE = 2, ELEVATION = 3, DURATION = 4, DATE_TIME = 5, COUNT = 6, DEGREE = 7;
	/** Distance units as SettingsData.distanceUnits: 1 km, 2 nautical miles, 3 miles. */
	private int unit = 1;

	@Implementation
	protected boolean setupMeasuringLengthUnit(int measuredUnit) {
		unit = measuredUnit;
		return measuredUnit >= 1 && measuredUnit <= 3;
	}

	/** Values of one key: its type, its value (SI units, seconds, ms for dates) and the total it is a share of. */
	private static final class Value {
		final int type;
		final double value;
		final double total;
		final String zone;

		Value(int type, double value, double total, String zone) {
			this.type = type;
			this.value = value;
			this.total = total;
			this.zone = zone;
		}
	}

	/** Sums of one track or of several. */
	private static final class Sums {
		double distance, maxSpeed, lastSpeed, heading, lastZ, maxZ = -Double.MAX_VALUE, minZ = Double.MAX_VALUE;
		double[] dist = new double[4], vert = new double[4], maxSpeedOf = new double[4], longest = new double[4],
				maxVert = new double[4];
		long[] secs = new long[4], longestSecs = new long[4];
		int[] count = new int[4];
		double lastDescentMax;
		long total, realTime, start = Long.MAX_VALUE, end = Long.MIN_VALUE;
		String startZone, endZone;
		int tracks;
		double maxTrackDistance, maxTrackAvg, maxDescentsAvg;
		long maxTrackSecs;
		int maxDescents;

		void add(List<TrackPoint> pts, List<TrackModel.Seg> segs) {
			tracks++;
			if (pts.isEmpty())
				return;
			double trackDistance = 0;
			long trackSecs = 0;
			for (TrackModel.Seg s : segs) {
				trackDistance += s.distance;
				trackSecs += s.seconds;
				dist[s.type] += s.distance;
				vert[s.type] += s.vertical();
				secs[s.type] += s.seconds;
				count[s.type]++;
				maxSpeedOf[s.type] = Math.max(maxSpeedOf[s.type], s.maxSpeed);
				longest[s.type] = Math.max(longest[s.type], s.distance);
				longestSecs[s.type] = Math.max(longestSecs[s.type], s.seconds);
				maxVert[s.type] = Math.max(maxVert[s.type], s.vertical());
				maxSpeed = Math.max(maxSpeed, s.maxSpeed);
				if (s.type == TrackModel.DESCENT)
					lastDescentMax = s.maxSpeed;
			}
			distance += trackDistance;
			total += trackSecs;
			TrackPoint first = pts.get(0), last = pts.get(pts.size() - 1);
			realTime += (last.getTime() - first.getTime()) / 1000;
			if (first.getTime() < start) {
				start = first.getTime();
				startZone = first.getTimeZoneName();
			}
			if (last.getTime() > end) {
				end = last.getTime();
				endZone = last.getTimeZoneName();
			}
			for (TrackPoint p : pts) {
				maxZ = Math.max(maxZ, p.getZ());
				minZ = Math.min(minZ, p.getZ());
			}
			lastZ = last.getZ();
			lastSpeed = pts.size() > 1 ? TrackModel.speed(pts.get(pts.size() - 2), last) : last.getSpeed();
			heading = pts.size() > 1 ? EngineStandIn.bearing(pts.get(pts.size() - 2).getX(), pts.get(pts.size() - 2).getY(), last.getX(), last.getY()) : last.getBearing();
			maxTrackDistance = Math.max(maxTrackDistance, trackDistance);
			maxTrackSecs = Math.max(maxTrackSecs, trackSecs);
			maxTrackAvg = Math.max(maxTrackAvg, trackSecs > 0 ? trackDistance / trackSecs : 0);
			long ds = 0;
			double dd = 0;
			int n = 0;
			for (TrackModel.Seg s : segs)
				if (s.type == TrackModel.DESCENT) {
					ds += s.seconds;
					dd += s.distance;
					n++;
				}
			maxDescentsAvg = Math.max(maxDescentsAvg, ds > 0 ? dd / ds : 0);
			maxDescents = Math.max(maxDescents, n);
		}

		Map<String, Value> values() {
			final int A = TrackModel.ASCENT, D = TrackModel.DESCENT, H = TrackModel.HORIZONTAL, S = TrackModel.STOP;
			Map<String, Value> m = new HashMap<String, Value>();
			int n = Math.max(tracks, 1);
			long moving = secs[A] + secs[D] + secs[H];
			if (start != Long.MAX_VALUE) {
				m.put("key_StartDate", new Value(DATE_TIME, start, 0, "UTC"));
				m.put("key_EndDate", new Value(DATE_TIME, end, 0, "UTC"));
				m.put("key_StartDateLocal", new Value(DATE_TIME, start, 0, startZone));
				m.put("key_EndDateLocal", new Value(DATE_TIME, end, 0, endZone));
			}
			put(m, "key_Total_Distance", DISTANCE, distance, distance);
			put(m, "key_MaxDistance", DISTANCE, maxTrackDistance, distance);
			put(m, "key_AscentsDistance", DISTANCE, dist[A], distance);
			put(m, "key_FlatDistance", DISTANCE, dist[H], distance);
			put(m, "key_AverageOfDistances", DISTANCE, distance / n, distance);
			put(m, "key_DescentsDistance", DISTANCE, dist[D], distance);
			put(m, "key_DescentsAscentsDistance", DISTANCE, dist[D] + dist[A], distance);
			put(m, "key_MaxDescentsDistance", DISTANCE, longest[D], dist[D]);
			put(m, "key_AverageOfDescentDistances", DISTANCE, count[D] > 0 ? dist[D] / count[D] : 0, dist[D]);
			put(m, "key_MaxSpeed", SPEED, maxSpeed, 0);
			put(m, "key_AvgMovingSpeed", SPEED, moving > 0 ? distance / moving : 0, 0);
			put(m, "key_AvgSpeed", SPEED, total > 0 ? distance / total : 0, 0);
			put(m, "key_MaxAvgSpeed", SPEED, maxTrackAvg, 0);
			put(m, "key_LastDescentMaxSpeed", SPEED, lastDescentMax, 0);
			put(m, "key_DescentsMaxSpeed", SPEED, maxSpeedOf[D], 0);
			put(m, "key_DescentsSpeedAvg", SPEED, secs[D] + secs[S] > 0 ? dist[D] / (secs[D] + secs[S]) : 0, 0);
			put(m, "key_DescentsSpeedMovingAvg", SPEED, secs[D] > 0 ? dist[D] / secs[D] : 0, 0);
			put(m, "key_MaxDescentsSpeedAvg", SPEED, maxDescentsAvg, 0);
			put(m, "key_LastPointSpeed", SPEED, lastSpeed, 0);
			double allVert = vert[D] + vert[A];
			put(m, "key_AscentsVertical", ELEVATION, vert[A], allVert);
			put(m, "key_FlatVertical", ELEVATION, vert[H], allVert);
			put(m, "key_DescentsVertical", ELEVATION, vert[D], allVert);
			put(m, "key_DescentsAscentsVertical", ELEVATION, allVert, allVert);
			put(m, "key_DescentsMaxVertical", ELEVATION, maxVert[D], vert[D]);
			put(m, "key_MaxDescentAscentVertical", ELEVATION, Math.max(maxVert[D], maxVert[A]), allVert);
			put(m, "key_AverageOfDescentVerticals", ELEVATION, count[D] > 0 ? vert[D] / count[D] : 0, vert[D]);
			put(m, "key_AverageOfDescentAscentVerticals", ELEVATION, allVert / n, allVert);
			put(m, "key_AverageOfElevations", ELEVATION, maxZ == -Double.MAX_VALUE ? 0 : (maxZ + minZ) / 2, 0);
			put(m, "key_MaxElevation", ELEVATION, maxZ == -Double.MAX_VALUE ? 0 : maxZ, 0);
			put(m, "key_MinElevation", ELEVATION, minZ == Double.MAX_VALUE ? 0 : minZ, 0);
			put(m, "key_LastPointElevation", ELEVATION, lastZ, 0);
			put(m, "key_AscentsDuration", DURATION, secs[A], total);
			put(m, "key_FlatDuration", DURATION, secs[H], total);
			put(m, "key_AverageOfDurations", DURATION, total / n, total);
			put(m, "key_DescentsDuration", DURATION, secs[D], total);
			put(m, "key_DescentsAscentsDuration", DURATION, secs[D] + secs[A], total);
			put(m, "key_MaxDescentsDuration", DURATION, longestSecs[D], secs[D]);
			put(m, "key_TotalDuration", DURATION, total, total);
			put(m, "key_AverageOfDescentDurations", DURATION, count[D] > 0 ? secs[D] / count[D] : 0, secs[D]);
			put(m, "key_MaxDuration", DURATION, maxTrackSecs, total);
			put(m, "key_RealTimeDuration", DURATION, realTime, realTime);
			put(m, "key_StopDuration", DURATION, secs[S], total);
			put(m, "key_StopAndBreakDuration", DURATION, secs[S] + Math.max(0, realTime - total), realTime);
			put(m, "key_AscentsStopDuration", DURATION, 0, total);
			put(m, "key_FlatStopDuration", DURATION, 0, total);
			put(m, "key_DescentsStopDuration", DURATION, secs[S], total);
			put(m, "key_AscentsMotionDuration", DURATION, secs[A], total);
			put(m, "key_FlatMotionDuration", DURATION, secs[H], total);
			put(m, "key_DescentsMotionDuration", DURATION, secs[D], total);
			put(m, "key_NumberOfTracks", COUNT, tracks, 0);
			put(m, "key_NumberOfDescents", COUNT, count[D], 0);
			put(m, "key_AverageOfDescents", COUNT, count[D] / (double) n, 0);
			put(m, "key_NumberOfAscents", COUNT, count[A], 0);
			put(m, "key_NumberOfHorizontals", COUNT, count[H], 0);
			put(m, "key_NumberOfStops", COUNT, count[S], 0);
			put(m, "key_MaxNumberOfDescents", COUNT, maxDescents, 0);
			put(m, "key_LastPointHeading", DEGREE, heading, 0);
			return m;
		}

		private static void put(Map<String, Value> m, String key, int type, double value, double total) {
			m.put(key, new Value(type, value, total, null));
		}
	}

	private static String two(long v) {
		return String.format(Locale.ROOT, "%02d", v);
	}

	/** Builds the TrackInfoData of one value in the units set. */
	private TrackInfoData data(Value v) {
		TrackInfoData d = new TrackInfoData();
		EngineStandIn.call(d, "setType", v.type);
		String full;
		String e = "";
		switch (v.type) {
		case DURATION: {
			long s = (long) v.value;
			String h = String.valueOf(s / 3600), min = two(s / 60 % 60), sec = two(s % 60);
			full = h + ":" + min + ":" + sec;
			EngineStandIn.call(d, "setDurationStringForKey", e, e, h, h, min, e, sec, "h", e);
			break;
		}
		case DATE_TIME: {
			TimeZone tz = TimeZone.getTimeZone(v.zone == null ? "UTC" : v.zone);
			Date date = new Date((long) v.value);
			String[] p = new String[6];
			String[] f = { "yyyy", "MM", "dd", "HH", "mm", "ss" };
			for (int i = 0; i < 6; i++) {
				SimpleDateFormat sdf = new SimpleDateFormat(f[i], Locale.ROOT);
				sdf.setTimeZone(tz);
				p[i] = sdf.format(date);
			}
			// UTC dates in the form the app parses (yyyy-MM-dd'T'HH:mm:ss'Z'), local ones for display
			full = v.zone == null || v.zone.equals("UTC") ? p[0] + "-" + p[1] + "-" + p[2] + "T" + p[3] + ":" + p[4] + ":" + p[5] + "Z"
					: p[2] + "/" + p[1] + "/" + p[0] + " " + p[3] + ":" + p[4] + ":" + p[5];
			EngineStandIn.call(d, "setDateStringForKey", p[2], e, p[3], e, p[4], p[1], p[5], e, p[0]);
			break;
		}
		case COUNT:
			full = v.value == Math.rint(v.value) ? String.valueOf((long) v.value) : String.format(Locale.ROOT, "%.1f", v.value);
			break;
		default: {
			double x = v.value;
			String u;
			int decimals = 1;
			if (v.type == SPEED) {
				x = unit == 2 ? x * 1.9438444924 : unit == 3 ? x * 2.2369362921 : x * 3.6;
				u = unit == 2 ? "Kts" : unit == 3 ? "mph" : "km/h";
			} else if (v.type == DISTANCE) {
				x = unit == 2 ? x / 1852 : unit == 3 ? x / 1609.344 : x / 1000;
				u = unit == 2 ? "NM" : unit == 3 ? "mi" : "km";
				decimals = 2;
			} else if (v.type == ELEVATION) {
				x = unit == 3 ? x * 3.2808399 : x;
				u = unit == 3 ? "ft" : "m";
				decimals = 0;
			} else {
				u = "°";
				decimals = 0;
			}
			String s = String.format(Locale.ROOT, "%." + decimals + "f", Math.abs(x));
			String in = s.contains(".") ? s.substring(0, s.indexOf('.')) : s;
			String fr = s.contains(".") ? s.substring(s.indexOf('.') + 1) : "0";
			if (x < 0)
				in = "-" + in;
			full = (x < 0 ? "-" : "") + s + " " + u;
			EngineStandIn.call(d, "setMeasureStringForKey", e, fr, e, in, e, e, e, u, e);
			break;
		}
		}
		EngineStandIn.call(d, "setFullString", full);
		if (v.total > 0)
			EngineStandIn.call(d, "setPercentage", (float) (v.value * 100 / v.total));
		return d;
	}

	private HashMap<String, TrackInfoData> map(Sums s) {
		HashMap<String, TrackInfoData> out = new HashMap<String, TrackInfoData>();
		for (Map.Entry<String, Value> e : s.values().entrySet())
			out.put(e.getKey(), data(e.getValue()));
		return out;
	}

	private static void add(Sums s, Track t) {
		if (t == null)
			return;
		List<TrackPoint> pts = ShadowTrack.of(t).points();
		s.add(pts, TrackModel.segments(pts));
	}

	@Implementation
	protected HashMap<String, TrackInfoData> getTrackInfoData(int type, Track[] tracks) {
		Sums s = new Sums();
		if (tracks != null)
			for (Track t : tracks)
				add(s, t);
		return map(s);
	}

	@Implementation
	protected HashMap<String, TrackInfoData> getTrackInfoData(int type, Track currentTrack, Track[] otherTracks) {
		Sums s = new Sums();
		add(s, currentTrack);
		if (otherTracks != null)
			for (Track t : otherTracks)
				add(s, t);
		return map(s);
	}

	@Implementation
	protected HashMap<String, TrackInfoData> getTrackSegmentInfoData(int type, Track track, int idx) {
		Sums s = new Sums();
		List<TrackPoint> pts = ShadowTrack.of(track).points();
		List<TrackModel.Seg> segs = TrackModel.segments(pts);
		if (idx >= 0 && idx < segs.size()) {
			TrackModel.Seg seg = segs.get(idx);
			List<TrackModel.Seg> one = new ArrayList<TrackModel.Seg>();
			TrackModel.Seg copy = new TrackModel.Seg();
			copy.type = seg.type;
			copy.first = 0;
			copy.last = seg.last - seg.first;
			copy.distance = seg.distance;
			copy.maxSpeed = seg.maxSpeed;
			copy.up = seg.up;
			copy.down = seg.down;
			copy.seconds = seg.seconds;
			one.add(copy);
			s.add(pts.subList(seg.first, seg.last + 1), one);
		}
		return map(s);
	}

	/** The name of the chart under the track's first point with its local date, else the date alone. */
	@Implementation
	public String getNameForTrack(Track track) {
		List<TrackPoint> pts = ShadowTrack.of(track).points();
		if (pts.isEmpty())
			return new File(String.valueOf(track.getFilename())).getName().replaceAll("\\.[^.]*$", "");
		TrackPoint first = pts.get(0);
		SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
		f.setTimeZone(TimeZone.getTimeZone(first.getTimeZoneName()));
		String date = f.format(new Date(first.getTime()));
		for (EngineStandIn.Chart c : EngineStandIn.charts())
			if (c.contains(first.getX(), first.getY()))
				return c.name + " " + date;
		return date;
	}

	@Implementation
	protected void free() {
	}

	/**
	 * Zips the track files of the format (with their .nts companions) found in the folder into
	 * folder/zipFileName; the zipped files leave the folder.
	 */
	@Implementation
	public static boolean zipTracks(String pathToTrackFiles, String zipFileName, int format) {
		File dir = new File(pathToTrackFiles);
		String ext = format == 1 ? ".trk" : ".ntf";
		File[] files = dir.listFiles();
		if (files == null)
			return false;
		List<File> zipped = new ArrayList<File>();
		for (File f : files) {
			String n = f.getName().toLowerCase(Locale.ROOT);
			if (f.isFile() && (n.endsWith(ext) || n.endsWith(".nts")))
				zipped.add(f);
		}
		if (zipped.isEmpty())
			return false;
		File zip = new File(dir, zipFileName);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			byte[] buf = new byte[8192];
			for (File f : zipped) {
				out.putNextEntry(new ZipEntry(f.getName()));
				try (InputStream in = new FileInputStream(f)) {
					int r;
					while ((r = in.read(buf)) > 0)
						out.write(buf, 0, r);
				}
				out.closeEntry();
			}
		} catch (IOException e) {
			zip.delete();
			return false;
		}
		for (File f : zipped)
			f.delete();
		return true;
	}
}
