// Stand-in for the native engine libnavnative (no library exists here): shared helpers of the
// Robolectric shadows under stubs/engine. Map units are spherical Mercator metres.
package galberio;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public final class EngineStandIn {
	public static final double EARTH_RADIUS = 6378137.0;

	private EngineStandIn() {
	}

	public static int[] latLongToMm(double lat, double lon) {
		double x = Math.toRadians(lon) * EARTH_RADIUS;
		double y = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)) * EARTH_RADIUS;
		return new int[] { (int) Math.round(x), (int) Math.round(y) };
	}

	public static double[] mmToLatLong(double x, double y) {
		double lon = Math.toDegrees(x / EARTH_RADIUS);
		double lat = Math.toDegrees(2 * Math.atan(Math.exp(y / EARTH_RADIUS)) - Math.PI / 2);
		return new double[] { lat, lon };
	}

	/** Great-circle (haversine) distance in metres between two map-space points. */
	public static double distance(double x1, double y1, double x2, double y2) {
		double[] a = mmToLatLong(x1, y1);
		double[] b = mmToLatLong(x2, y2);
		double dLat = Math.toRadians(b[0] - a[0]);
		double dLon = Math.toRadians(b[1] - a[1]);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	/** Initial bearing in degrees (0..360, clockwise from north) from the first to the second point. */
	public static double bearing(double x1, double y1, double x2, double y2) {
		double[] a = mmToLatLong(x1, y1);
		double[] b = mmToLatLong(x2, y2);
		double la1 = Math.toRadians(a[0]), la2 = Math.toRadians(b[0]);
		double dLon = Math.toRadians(b[1] - a[1]);
		double y = Math.sin(dLon) * Math.cos(la2);
		double x = Math.cos(la1) * Math.sin(la2) - Math.sin(la1) * Math.cos(la2) * Math.cos(dLon);
		double deg = Math.toDegrees(Math.atan2(y, x));
		return (deg + 360) % 360;
	}

	/** Runs r later on the main looper, as the engine's callbacks arrive after the call returns. */
	public static void later(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	// ---- reflection: native code reads and writes private members of the Java peers ----

	public static Field field(Class<?> c, String name) {
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			try {
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// try the superclass
			}
		}
		throw new IllegalArgumentException("no field " + name + " in " + c);
	}

	public static void set(Object o, String name, Object value) {
		try {
			field(o.getClass(), name).set(o, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Object get(Object o, String name) {
		try {
			return field(o.getClass(), name).get(o);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Calls the method of that name and argument count, as native code calls Java back by name. */
	public static Object call(Object o, String name, Object... args) {
		for (Class<?> k = o.getClass(); k != null; k = k.getSuperclass()) {
			for (Method m : k.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					try {
						m.setAccessible(true);
						return m.invoke(o, args);
					} catch (java.lang.reflect.InvocationTargetException e) {
						Throwable t = e.getCause();
						if (t instanceof RuntimeException)
							throw (RuntimeException) t;
						throw new IllegalStateException(t);
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
		throw new IllegalArgumentException("no method " + name + " in " + o.getClass());
	}

	// ---- charts ----

	/**
	 * A chart as the stand-in reads it: the .nv2 file is read as a properties file with keys
	 * name, west, south, east, north (degrees), poi.N = name;category;lat;lon and
	 * category.N = name;number;image (the engine's number of a category, and its image name where
	 * the app has one). A file that is not in that form is a chart with its file name, no extent
	 * and no objects.
	 */
	public static final class Chart {
		public final String path;
		public final String name;
		public final boolean hasExtent;
		public final int west, south, east, north;
		public final List<Poi> pois = new ArrayList<Poi>();
		private final Map<String, String[]> categories = new LinkedHashMap<String, String[]>();

		Chart(String path) {
			this.path = path;
			Properties p = new Properties();
			File f = new File(path);
			if (f.isFile()) {
				try (InputStream in = new FileInputStream(f)) {
					p.load(in);
				} catch (Exception e) {
					p.clear();
				}
			}
			String base = f.getName().replaceAll("\\.nv2.*$", "");
			name = p.getProperty("name", base);
			boolean ext;
			int[] ll = null, ur = null;
			try {
				ll = latLongToMm(Double.parseDouble(p.getProperty("south")), Double.parseDouble(p.getProperty("west")));
				ur = latLongToMm(Double.parseDouble(p.getProperty("north")), Double.parseDouble(p.getProperty("east")));
				ext = true;
			} catch (Exception e) {
				ext = false;
			}
			hasExtent = ext;
			west = ext ? ll[0] : 0;
			south = ext ? ll[1] : 0;
			east = ext ? ur[0] : 0;
			north = ext ? ur[1] : 0;
			for (String key : p.stringPropertyNames()) {
				String[] s = p.getProperty(key).split(";");
				if (key.startsWith("category.") && s.length > 1)
					categories.put(s[0].trim().toLowerCase(Locale.ROOT), s);
				if (!key.startsWith("poi."))
					continue;
				try {
					int[] mm = latLongToMm(Double.parseDouble(s[2].trim()), Double.parseDouble(s[3].trim()));
					pois.add(new Poi(s[0].trim(), s[1].trim(), mm[0], mm[1], this));
				} catch (Exception e) {
					// a malformed object is left out
				}
			}
		}

		public boolean contains(double x, double y) {
			return hasExtent && x >= west && x <= east && y >= south && y <= north;
		}

		/** The engine's number of a category, -1 where the chart gives none. */
		public int categoryNumber(String category) {
			String[] c = categories.get(category.toLowerCase(Locale.ROOT));
			try {
				return Integer.parseInt(c[1].trim());
			} catch (Exception e) {
				return -1;
			}
		}

		/** The image name of a category, "none" where the chart gives none. */
		public String categoryImage(String category) {
			String[] c = categories.get(category.toLowerCase(Locale.ROOT));
			return c != null && c.length > 2 && c[2].trim().length() > 0 ? c[2].trim() : "none";
		}
	}

	public static final class Poi {
		public final String name, category;
		public final int x, y;
		public final Chart chart;

		Poi(String name, String category, int x, int y, Chart chart) {
			this.name = name;
			this.category = category;
			this.x = x;
			this.y = y;
			this.chart = chart;
		}

		/** The search record "name:::category:::x:::y:::categoryId:::chart:::url". */
		public String record() {
			return name + ":::" + category + ":::" + x + ":::" + y + ":::" + chart.categoryNumber(category) + ":::" + chart.name
					+ ":::" + url();
		}

		public String url() {
			return "nav://" + chart.name + "/" + name;
		}
	}

	/** Charts loaded in the engine, by id. */
	private static final Map<Integer, Chart> charts = new LinkedHashMap<Integer, Chart>();
	private static int nextChartId = 1;

	public static synchronized int addChart(String path) {
		int id = nextChartId++;
		charts.put(id, new Chart(path));
		return id;
	}

	public static synchronized boolean removeChart(int id) {
		return charts.remove(id) != null;
	}

	public static synchronized List<Chart> charts() {
		return new ArrayList<Chart>(charts.values());
	}

	public static synchronized boolean onAnyChart(double x, double y) {
		for (Chart c : charts.values())
			if (c.contains(x, y))
				return true;
		return false;
	}

	/** Every object of the loaded charts, once per chart file. */
	public static synchronized List<Poi> pois() {
		List<Poi> out = new ArrayList<Poi>();
		List<String> seen = new ArrayList<String>();
		for (Chart c : charts.values()) {
			if (seen.contains(c.path))
				continue;
			seen.add(c.path);
			out.addAll(c.pois);
		}
		return out;
	}
}
