// Stand-in for the native engine libnavnative: the track exporter. It writes the track's points
// as GPX, or as KMZ (a zip holding doc.kml and the photos), with the photos as waypoints, under
// the name the app keeps for the track.
package galberio.navtrack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import android.database.Cursor;
import android.net.Uri;

import galberio.EngineStandIn;
import it.brinotor.common.GeoItems;
import it.brinotor.photoManagement.GeoPhoto;

@Implements(TrackConverter.class)
public class ShadowTrackConverter {
	static final int GPX = 0, KMZ = 1;
	private String kmzDestPath;
	private String kmzResPath;

	@Implementation
	protected boolean configure(String kmzDestPath, String kmzResPath) {
		if (kmzDestPath == null)
			return false;
		File d = new File(kmzDestPath);
		d.mkdirs();
		this.kmzDestPath = kmzDestPath;
		this.kmzResPath = kmzResPath;
		return d.isDirectory();
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String utc(long ms) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(ms));
	}

	private static void gpx(Writer w, String name, List<TrackPoint> pts, GeoPhoto[] photos) throws IOException {
		w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"track\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n");
		if (photos != null)
			for (GeoPhoto p : photos) {
				double[] ll = EngineStandIn.mmToLatLong(p.getX(), p.getY());
				w.write(String.format(Locale.ROOT, "<wpt lat=\"%.7f\" lon=\"%.7f\"><name>%s</name><link href=\"%s\"/></wpt>\n",
						ll[0], ll[1], esc(p.getName()), esc(new File(String.valueOf(p.getPhotoPath())).getName())));
			}
		w.write("<trk><name>" + esc(name) + "</name><trkseg>\n");
		for (TrackPoint p : pts) {
			if (p.isAfterPause())
				w.write("</trkseg><trkseg>\n");
			double[] ll = EngineStandIn.mmToLatLong(p.getX(), p.getY());
			w.write(String.format(Locale.ROOT, "<trkpt lat=\"%.7f\" lon=\"%.7f\"><ele>%d</ele><time>%s</time></trkpt>\n",
					ll[0], ll[1], p.getZ(), utc(p.getTime())));
		}
		w.write("</trkseg></trk>\n</gpx>\n");
	}

	private static void kml(Writer w, String name, List<TrackPoint> pts, GeoPhoto[] photos) throws IOException {
		w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>" + esc(name) + "</name>\n");
		if (photos != null)
			for (GeoPhoto p : photos) {
				double[] ll = EngineStandIn.mmToLatLong(p.getX(), p.getY());
				w.write(String.format(Locale.ROOT, "<Placemark><name>%s</name><description>&lt;img src=\"%s\"/&gt;</description><Point><coordinates>%.7f,%.7f</coordinates></Point></Placemark>\n",
						esc(p.getName()), esc(new File(String.valueOf(p.getPhotoPath())).getName()), ll[1], ll[0]));
			}
		w.write("<Placemark><name>" + esc(name) + "</name><LineString><altitudeMode>absolute</altitudeMode><coordinates>\n");
		for (TrackPoint p : pts) {
			double[] ll = EngineStandIn.mmToLatLong(p.getX(), p.getY());
			w.write(String.format(Locale.ROOT, "%.7f,%.7f,%d\n", ll[1], ll[0], p.getZ()));
		}
		w.write("</coordinates></LineString></Placemark></Document></kml>\n");
	}

	private static void copy(File f, OutputStream out) throws IOException {
		try (InputStream in = new FileInputStream(f)) {
			byte[] buf = new byte[8192];
			int r;
			while ((r = in.read(buf)) > 0)
				out.write(buf, 0, r);
		}
	}

	/** The track's own name: the one the app stored with the track's file, else that file's base name. */
	private static String name(String file, String base) {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://" + GeoItems.AUTHORITY),
				new String[] { GeoItems.GeoItem.NAME }, "TYPE=3 AND " + GeoItems.GeoItem.EXTENDED_INFOS + " LIKE ?",
				new String[] { "%/" + file + "\"%" }, null)) {
			if (c != null && c.moveToFirst())
				return c.getString(0);
		}
		return base;
	}

	/**
	 * Writes the export and returns its path: path itself when it names a file, else a file named
	 * after the track in path (or in the destination folder configured when path is null).
	 */
	@Implementation
	protected String exportingTrack(Track track, String path, int format, GeoPhoto[] geophotos) {
		String ext = format == KMZ ? ".kmz" : ".gpx";
		String file = new File(String.valueOf(track.getFilename())).getName();
		String base = file.replaceAll("\\.[^.]*$", "");
		String name = name(file, base);
		File out = path == null ? new File(kmzDestPath, base + ext)
				: path.toLowerCase(Locale.ROOT).endsWith(ext) ? new File(path) : new File(path, base + ext);
		if (out.getParentFile() != null)
			out.getParentFile().mkdirs();
		List<TrackPoint> pts = ShadowTrack.of(track).points();
		try (OutputStream os = new FileOutputStream(out)) {
			if (format == KMZ) {
				ZipOutputStream zip = new ZipOutputStream(os);
				zip.putNextEntry(new ZipEntry("doc.kml"));
				Writer w = new OutputStreamWriter(zip, StandardCharsets.UTF_8);
				kml(w, name, pts, geophotos);
				w.flush();
				zip.closeEntry();
				if (geophotos != null)
					for (GeoPhoto p : geophotos) {
						File f = new File(String.valueOf(p.getPhotoPath()));
						if (f.isFile()) {
							zip.putNextEntry(new ZipEntry(f.getName()));
							copy(f, zip);
							zip.closeEntry();
						}
					}
				zip.finish();
			} else {
				Writer w = new OutputStreamWriter(os, StandardCharsets.UTF_8);
				gpx(w, name, pts, geophotos);
				w.flush();
			}
		} catch (IOException e) {
			out.delete();
			return null;
		}
		return out.getAbsolutePath();
	}

	@Implementation
	protected void free() {
	}
}
