// Stand-in for the native engine libnavnative: the map engine behind NavManager. It keeps the
// charts added, the selected area, parameters, search results and user-generated content, and
// answers from them; drawing fills the map buffer with a plain colour.
package it.brinotor.nativelib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import galberio.EngineStandIn;
import galberio.EngineStandIn.Chart;
import galberio.EngineStandIn.Poi;
import galberio.navinterface.NavContext;

@Implements(NavManager.class)
public class ShadowNavManager {
	/** Colours of the plain map: a loaded chart under the area, or none. */
	public static final int CHART_COLOUR = Color.rgb(244, 246, 250);
	public static final int NO_CHART_COLOUR = Color.rgb(200, 214, 229);

	/** User-generated content by url: json, nickname, x, y, category, deleted. */
	private static final Map<String, Object[]> ugc = new LinkedHashMap<String, Object[]>();
	private static final List<String> panPhotos = new ArrayList<String>();

	private NavImageWrapper mapBuffer;
	private String language = "EN";
	private int west, south, east, north;
	private boolean ugcActive;
	private boolean poiDetection;
	private final Map<String, Object> parameters = new HashMap<String, Object>();
	private final List<String> results = new ArrayList<String>();
	private String categories = "";
	private int regionSubSet;
	private NavContext draw, poi, search;

	@Implementation
	public static void stopDrawing() {
	}

	private static Poi nearest(List<Poi> pois, int x, int y, int radius) {
		Poi best = null;
		double bestD = Double.MAX_VALUE;
		for (Poi p : pois) {
			double d = Math.hypot(p.x - x, p.y - y);
			if (d <= radius && d < bestD) {
				best = p;
				bestD = d;
			}
		}
		return best;
	}

	@Implementation
	protected String quickInfo(int map_w, int map_s, int map_e, int map_n, int mm_x, int mm_y, int surfaceSize) {
		// every object of the area within surfaceSize of the point, nearest first, '|'-separated
		List<Poi> near = new ArrayList<Poi>(EngineStandIn.pois());
		StringBuilder sb = new StringBuilder();
		for (Poi p; (p = nearest(near, mm_x, mm_y, surfaceSize)) != null; near.remove(p))
			if (p.x >= map_w && p.x <= map_e && p.y >= map_s && p.y <= map_n)
				sb.append(sb.length() > 0 ? "|" : "").append(p.record());
		// then the live user objects there, named by their url
		synchronized (ugc) {
			for (Map.Entry<String, Object[]> e : ugc.entrySet()) {
				Object[] u = e.getValue();
				if (!(Boolean) u[5] && Math.hypot((Integer) u[2] - mm_x, (Integer) u[3] - mm_y) <= surfaceSize)
					sb.append(sb.length() > 0 ? "|" : "").append(e.getKey()).append(":::User content:::").append(u[2])
							.append(":::").append(u[3]).append(":::").append(u[4]).append(":::ugc:::").append(e.getKey());
			}
		}
		return sb.toString();
	}

	@Implementation
	protected String quickInfoforliftandtrails(int mm_x, int mm_y, int surfaceSize) {
		Poi p = nearest(EngineStandIn.pois(), mm_x, mm_y, surfaceSize);
		return p == null ? "" : p.record();
	}

	@Implementation
	public static int getTrailDifficulty(String geocodeInfo) {
		String g = geocodeInfo == null ? "" : geocodeInfo.toLowerCase(Locale.ROOT);
		if (g.contains("black"))
			return 6;
		if (g.contains("red"))
			return 5;
		if (g.contains("blue"))
			return 4;
		if (g.contains("green"))
			return 3;
		return -1;
	}

	@Implementation
	protected boolean removeChart(int idchart) {
		return EngineStandIn.removeChart(idchart);
	}

	@Implementation
	protected boolean removeChartFromPoi(int idchart) {
		return EngineStandIn.removeChart(idchart);
	}

	@Implementation
	protected boolean removeChartFromSearch(int idchart) {
		return EngineStandIn.removeChart(idchart);
	}

	@Implementation
	protected void SetDateTime(int Year, int Month, int Day, int Hour, int Minute, int Second, int MilliSecond) {
		parameters.put("dateTime", String.format(Locale.ROOT, "%04d-%02d-%02d %02d:%02d:%02d.%03d", Year, Month, Day,
				Hour, Minute, Second, MilliSecond));
	}

	@Implementation
	protected int addChart(String nvdb) {
		return EngineStandIn.addChart(nvdb);
	}

	@Implementation
	protected int addChartToPoi(String nvdb) {
		return EngineStandIn.addChart(nvdb);
	}

	@Implementation
	protected int addChartToSearch(String nvdb) {
		return EngineStandIn.addChart(nvdb);
	}

	@Implementation
	protected int initNav(NavImageWrapper mapBuffer, String[] navKeys, String storageRoot, String navyVersion,
			int navioniscMode, int scaleMapFactor, boolean enableUGC, String UgcCachePath, String UgcPermPath) {
		this.mapBuffer = mapBuffer;
		ugcActive = enableUGC;
		draw = new NavContext(1);
		poi = new NavContext(2);
		search = new NavContext(3);
		return 0;
	}

	@Implementation
	protected void initPoiDetection() {
		poiDetection = true;
	}

	@Implementation
	protected void initPoiDetectionJavaMethod() {
	}

	@Implementation
	protected void updateMapDataInPoint() {
	}

	@Implementation
	public NavContext getDrawNavContext() {
		if (draw == null)
			draw = new NavContext(1);
		return draw;
	}

	@Implementation
	public NavContext getPoiNavContext() {
		if (poi == null)
			poi = new NavContext(2);
		return poi;
	}

	@Implementation
	public NavContext getSearchNavContext() {
		if (search == null)
			search = new NavContext(3);
		return search;
	}

	@Implementation
	public Bitmap getIconForItem(int idItem) {
		Bitmap b = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.rgb(40, 90, 160));
		return b;
	}

	@Implementation
	public void getCategoriesList() {
		Map<String, Poi> cats = new LinkedHashMap<String, Poi>();
		for (Poi p : EngineStandIn.pois())
			if (!cats.containsKey(p.category))
				cats.put(p.category, p);
		StringBuilder sb = new StringBuilder();
		for (Poi p : cats.values()) {
			if (sb.length() > 0)
				sb.append('|');
			String c = p.category;
			sb.append(c).append('^').append(c).append('^').append(p.chart.categoryImage(c)).append('^')
					.append(p.chart.categoryNumber(c));
		}
		categories = sb.toString();
	}

	@Implementation
	public void setRegionFilterSubSet(int regionCode) {
		regionSubSet = regionCode;
	}

	@Implementation
	public Object getParameterValueForKey(String key) {
		return parameters.get(key);
	}

	@Implementation
	public float[] getContoursDepthArrayWithDepthUnit(int dpthUnit) {
		return new float[0];
	}

	@Implementation
	public float[] getSafetyDepthArrayWithDepthUnit(int dpthUnit) {
		return new float[0];
	}

	@Implementation
	public static String getGeoCoreVersion() {
		return "stand-in";
	}

	@Implementation
	public boolean setParameterValueForKey(Object value, String key) {
		if (key == null)
			return false;
		parameters.put(key, value);
		return true;
	}

	@Implementation
	protected void setLanguage(String lan) {
		language = lan;
	}

	@Implementation
	protected int selectMap(int map_w, int map_s, int map_e, int map_n) {
		west = map_w;
		south = map_s;
		east = map_e;
		north = map_n;
		return 0;
	}

	private boolean areaOnChart() {
		for (Chart c : EngineStandIn.charts())
			if (c.hasExtent && c.west <= east && c.east >= west && c.south <= north && c.north >= south)
				return true;
		return false;
	}

	/** Fills the buffer handed in (ints or RGBA bytes) with the plain map colour. */
	private int fill(Buffer ib) {
		if (ib == null)
			return -1;
		int c = areaOnChart() ? CHART_COLOUR : NO_CHART_COLOUR;
		if (ib instanceof IntBuffer) {
			IntBuffer b = (IntBuffer) ib;
			for (int i = 0; i < b.capacity(); i++)
				b.put(i, c);
		} else if (ib instanceof ByteBuffer) {
			ByteBuffer b = ((ByteBuffer) ib).duplicate();
			b.clear();
			byte[] chunk = new byte[4096];
			for (int i = 0; i < chunk.length; i += 4) {
				chunk[i] = (byte) Color.red(c);
				chunk[i + 1] = (byte) Color.green(c);
				chunk[i + 2] = (byte) Color.blue(c);
				chunk[i + 3] = (byte) 0xff;
			}
			while (b.remaining() > 0)
				b.put(chunk, 0, Math.min(chunk.length, b.remaining()));
		} else {
			return -1;
		}
		return 0;
	}

	@Implementation
	protected int draw(Buffer ib, boolean drawKms, boolean drawMapSpace) {
		return fill(ib);
	}

	@Implementation
	protected int NewDraw(Buffer ib, int visibility_flag, boolean drawKms, boolean avoidCleaning) {
		return fill(ib);
	}

	@Implementation
	protected int NewDraw2(Buffer ib, int visibility_flag, boolean drawKms, boolean avoidCleaning) {
		return fill(ib);
	}

	private static boolean matches(String text, String fcl) {
		return fcl == null || fcl.isEmpty() || text.toLowerCase(Locale.ROOT).contains(fcl.toLowerCase(Locale.ROOT));
	}

	/** Searches charts and their objects whose name holds fcl; dowhat is NavManager.fullSearch or localSearch. */
	@Implementation
	protected int search(String fcl, int dowhat) {
		results.clear();
		for (Chart c : EngineStandIn.charts()) {
			if (dowhat == NavManager.localSearch && c.hasExtent && !(c.west <= east && c.east >= west && c.south <= north && c.north >= south))
				continue;
			for (Poi p : c.pois)
				if (matches(p.name, fcl) && !results.contains(p.record()))
					results.add(p.record());
			if (matches(c.name, fcl)) {
				int x = c.hasExtent ? (c.west + c.east) / 2 : 0, y = c.hasExtent ? (c.south + c.north) / 2 : 0;
				String r = c.name + ":::chart:::" + x + ":::" + y + ":::0:::" + c.name + ":::nav://" + c.name;
				if (!results.contains(r))
					results.add(r);
			}
		}
		return results.size();
	}

	@Implementation
	protected String getSearchNameAtIndex(int index) {
		return index >= 0 && index < results.size() ? results.get(index) : null;
	}

	@Implementation
	protected String getPointsForTrailOrLift(String url, int mm_x, int mm_y, int surfaceSize) {
		for (Poi p : EngineStandIn.pois())
			if (p.url().equals(url))
				return p.x + "," + p.y;
		return "";
	}

	private int searchCategory(String fcl, String category, int searchSize, final int x, final int y, boolean near, String name) {
		results.clear();
		List<Poi> found = new ArrayList<Poi>();
		for (Poi p : EngineStandIn.pois())
			if ((category == null || p.category.equalsIgnoreCase(category)) && (name == null || matches(p.name, name))
					&& !(fcl != null && !fcl.isEmpty() && p.name.equals(fcl)))
				found.add(p);
		if (near) {
			Collections.sort(found, new Comparator<Poi>() {
				@Override
				public int compare(Poi a, Poi b) {
					return Double.compare(EngineStandIn.distance(a.x, a.y, x, y), EngineStandIn.distance(b.x, b.y, x, y));
				}
			});
		}
		for (int i = 0; i < found.size() && (searchSize <= 0 || i < searchSize); i++)
			results.add(found.get(i).record());
		return results.size();
	}

	/** fcl names an object to leave out (e.g. the one the search starts from). */
	@Implementation
	protected int searchInCategoryAt(String fcl, String category, int searchSize, int mm_x, int mm_y, boolean bSort) {
		return searchCategory(fcl, category, searchSize, mm_x, mm_y, true, null);
	}

	@Implementation
	protected int searchInCategoryByName(String fcl, String category, int searchSize, String name) {
		return searchCategory(fcl, category, searchSize, 0, 0, false, name);
	}

	@Implementation
	protected int searchInCategoryFrom(String fcl, String category, int searchSize, boolean bSort) {
		return searchCategory(fcl, category, searchSize, 0, 0, false, null);
	}

	@Implementation
	protected String getCategory() {
		return categories;
	}

	@Implementation
	public int ugcStatus(String url) {
		synchronized (ugc) {
			Object[] u = ugc.get(url);
			return u == null ? -1 : ((Boolean) u[5] ? 0 : 1);
		}
	}

	@Implementation
	protected void activateUGC(boolean activate) {
		ugcActive = activate;
	}

	@Implementation
	protected void addUGCitem(String json, String mNickame) {
		synchronized (ugc) {
			String url = "ugc://" + (ugc.size() + 1);
			ugc.put(url, new Object[] { json, mNickame, 0, 0, -1, false });
		}
	}

	@Implementation
	public static void ugcUpdateInfos(String url, int mm_x, int mm_y, String json, String mNickname, int category,
			String categoryName, String subCategoryName, int visibility, String keywords, String comment) {
		synchronized (ugc) {
			Object[] u = ugc.get(url);
			int cat = category >= 0 ? category : (u != null ? (Integer) u[4] : -1);
			ugc.put(url, new Object[] { json, mNickname, mm_x, mm_y, cat, false });
		}
	}

	/** Takes in the objects of a tile the server sent: a JSON array of url, x, y, data, nickname. */
	@Implementation
	protected void updateUgcTile(String root) {
		try {
			JSONArray a = new JSONArray(new String(Files.readAllBytes(new File(root).toPath()), StandardCharsets.UTF_8));
			synchronized (ugc) {
				for (int i = 0; i < a.length(); i++) {
					JSONObject o = a.getJSONObject(i);
					ugc.put(o.getString("url"), new Object[] { o.optString("data"), o.optString("nickname"), o.getInt("x"),
							o.getInt("y"), -1, false });
				}
			}
		} catch (Exception e) {
			// not a tile: nothing taken in
		}
	}

	@Implementation
	public static void ugcMove(int mm_x, int mm_y, String url, String nickname) {
		synchronized (ugc) {
			Object[] u = ugc.get(url);
			if (u != null) {
				u[2] = mm_x;
				u[3] = mm_y;
			}
		}
	}

	private static void setDeleted(String url, boolean deleted) {
		synchronized (ugc) {
			Object[] u = ugc.get(url);
			if (u != null)
				u[5] = deleted;
		}
	}

	@Implementation
	public static void ugcDelete(String url, String nickname) {
		setDeleted(url, true);
	}

	@Implementation
	public static void ugcUndelete(String url, String nickname) {
		setDeleted(url, false);
	}

	@Implementation
	public static String ugcGetMetainfoForURL(String url) {
		synchronized (ugc) {
			Object[] u = ugc.get(url);
			return u == null ? null : "{\"nickname\":\"" + u[1] + "\",\"x\":" + u[2] + ",\"y\":" + u[3] + ",\"deleted\":" + u[5] + "}";
		}
	}

	@Implementation
	public static String ugcGetEmptyInfos(int idUgc, int size) {
		return "{\"category\":" + idUgc + "}";
	}

	@Implementation
	public static String ugcGetInfosForURL(String url) {
		synchronized (ugc) {
			Object[] u = ugc.get(url);
			return u == null ? null : (String) u[0];
		}
	}

	@Implementation
	public static Object[] ugcGetInfosForURL2(String url) {
		synchronized (ugc) {
			Object[] u = ugc.get(url);
			return u == null ? null : u.clone();
		}
	}

	@Implementation
	public static void ugcReportAbuse(String url, String nickname) {
		setDeleted(url, true);
	}

	/** The category of a user object, else that of a chart object with this url, else -1. */
	@Implementation
	public static int ugcGetCategoryIdForURL(String url) {
		synchronized (ugc) {
			Object[] u = ugc.get(url);
			if (u != null)
				return (Integer) u[4];
		}
		for (Poi p : EngineStandIn.pois())
			if (p.url().equals(url))
				return p.chart.categoryNumber(p.category);
		return -1;
	}

	@Implementation
	public static Object[] ugcGetEmptyInfos2(int idUgc, int size) {
		return new Object[] { ugcGetEmptyInfos(idUgc, size) };
	}

	@Implementation
	protected String getDetailedInfoForUrl(String url, String mString, int mm_x, int mm_y, boolean usePoiManager) {
		if (usePoiManager) {
			String s = ugcGetInfosForURL(url);
			if (s != null)
				return s;
		}
		for (Poi p : EngineStandIn.pois())
			if (p.url().equals(url))
				return p.record();
		return mString;
	}

	@Implementation
	public static int[] latLongToMm(double lat, double log) {
		return EngineStandIn.latLongToMm(lat, log);
	}

	@Implementation
	public static double[] mMtoLatLong(int x, int y) {
		return EngineStandIn.mmToLatLong(x, y);
	}

	@Implementation
	public static float getDistance(int src_x, int src_y, int dest_x, int dest_y) {
		// in nautical miles, the unit its callers convert from (Utils.getDistance: x1.852 km, x6076 ft)
		return (float) (EngineStandIn.distance(src_x, src_y, dest_x, dest_y) / 1852.0);
	}

	@Implementation
	public static float getBearing(int src_x, int src_y, int dest_x, int dest_y) {
		return (float) EngineStandIn.bearing(src_x, src_y, dest_x, dest_y);
	}

	/** Installing keeps the photo file known; drawing decodes it as an image. */
	@Implementation
	public static void installPanPho(String folderPath) {
		synchronized (panPhotos) {
			panPhotos.add(folderPath);
		}
	}

	@Implementation
	public static void loadTimeZoneDB(String storageFolder) {
	}

	@Implementation
	public static Bitmap DrawPanPho(String filename) {
		synchronized (panPhotos) {
			for (String f : panPhotos) {
				if (f.equals(filename) || new File(f).getName().startsWith(new File(filename).getName())) {
					Bitmap b = BitmapFactory.decodeFile(f);
					if (b != null)
						return b;
				}
			}
		}
		return BitmapFactory.decodeFile(filename);
	}

	@Implementation
	public static int[] PanPhoInfos(String filename) {
		Bitmap b = DrawPanPho(filename);
		return b == null ? null : new int[] { b.getWidth(), b.getHeight() };
	}
}
