package it.brinotor.common;

import android.graphics.Point;
import android.location.Location;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.nativelib.NavManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a route as a KMZ file: a line through its waypoints and one placemark a waypoint,
 * each leg described by the texts handed in (distance and bearing of each leg).
 */
public class RouteExport {

    /**
     * @param points the route's waypoints, in map units
     * @param info two texts a leg (distance, bearing), as Route.export builds them
     * @param suffix added to the file's name
     * @return the path of the KMZ file written in the debug folder
     */
    public static String routeExportKmz(Vector<WayPoint> points, Vector<String> info, String suffix)
            throws IOException {
        StringBuilder line = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < points.size(); i++) {
            Point p = points.elementAt(i).getPoint();
            Location l = NavManager.mMtoLatLong(p);
            String coord = String.format(Locale.US, "%.6f,%.6f,0", l.getLongitude(), l.getLatitude());
            line.append(coord).append(' ');
            String desc = 2 * i + 1 < info.size() ? info.get(2 * i) + " " + info.get(2 * i + 1) : "";
            marks.append("<Placemark><name>").append(i + 1).append("</name><description>").append(desc)
                    .append("</description><Point><coordinates>").append(coord)
                    .append("</coordinates></Point></Placemark>\n");
        }
        String kml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>\n"
                + "<Placemark><name>route</name><LineString><coordinates>" + line.toString().trim()
                + "</coordinates></LineString></Placemark>\n" + marks + "</Document></kml>\n";
        File dir = new File(ApplicationCommonPaths.debug);
        dir.mkdirs();
        File out = new File(dir, "route" + suffix + ".kmz");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out));
        try {
            zip.putNextEntry(new ZipEntry("doc.kml"));
            zip.write(kml.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } finally {
            zip.close();
        }
        return out.getAbsolutePath();
    }
}
