// Stand-in for the native engine libnavnative: the region filter. Regions are read from the
// region files (RPD) under <RPD path>/Regions and <RPD path>, each a properties file with keys
// code (else the file name), west, south, east, north (degrees); region codes are kept per
// filter set.
package galberio.navnetwork;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import galberio.EngineStandIn;
import galberio.navinterface.NavContext;
import it.brinotor.utils.MercatorPoint;
import it.brinotor.utils.MercatorRect;
import it.brinotor.utils.StringRef;

@Implements(NavRegionsFilter.class)
public class ShadowNavRegionsFilter {
	/** The region data file asked for by downloadRegions. */
	static final String RPD_FILE = "RPDs.zip";
	@RealObject
	private NavRegionsFilter real;
	private NavContext context;
	/** code -> {west, south, east, north} in map units */
	private final Map<String, int[]> regions = new LinkedHashMap<String, int[]>();
	private final Map<Integer, Set<String>> sets = new HashMap<Integer, Set<String>>();
	private String token;
	private int userMode;
	private int requests;

	private void loadRegions(String rpdPath) {
		if (rpdPath == null)
			return;
		for (File dir : new File[] { new File(rpdPath, "Regions"), new File(rpdPath) }) {
			File[] files = dir.listFiles();
			if (files == null)
				continue;
			for (File f : files) {
				if (!f.isFile())
					continue;
				Properties p = new Properties();
				try (InputStream in = new FileInputStream(f)) {
					p.load(in);
					int[] ll = EngineStandIn.latLongToMm(Double.parseDouble(p.getProperty("south")), Double.parseDouble(p.getProperty("west")));
					int[] ur = EngineStandIn.latLongToMm(Double.parseDouble(p.getProperty("north")), Double.parseDouble(p.getProperty("east")));
					regions.put(p.getProperty("code", f.getName().replaceAll("\\.[^.]*$", "")), new int[] { ll[0], ll[1], ur[0], ur[1] });
				} catch (Exception e) {
					// not a region file
				}
			}
		}
	}

	private int configure(String rootPath, String rpdPath) {
		regions.clear();
		loadRegions(rpdPath);
		if (rootPath != null && !rootPath.equals(rpdPath))
			loadRegions(rootPath);
		return 0;
	}

	@Implementation
	protected int Configure(String inSGDataBundle, String inVersion, String inLanguage, String inRequestXML,
			String inRootPathForFileChecking, int inServerType, String inHostPathForFileChecking, int inCheckIndex, String inType) {
		return configure(inRootPathForFileChecking, inType);
	}

	@Implementation
	protected int Configure(String inSGDataBundle, String inVersion, String inLanguage, String inRequestXML,
			String inRootPathForFileChecking, int inServerType, String inHostPathForFileChecking, String inRPDPath, String inType) {
		return configure(inRootPathForFileChecking, inRPDPath);
	}

	@Implementation
	protected void init(NavRegionsFilter filter, NavContext ctx) {
		context = ctx;
	}

	/** Regions of the set (every known region for kRegionAll). */
	private Set<String> set(int onSet) {
		if (onSet == NavRegionsFilter.RegionFilterSet.kRegionAll)
			return new HashSet<String>(regions.keySet());
		synchronized (sets) {
			Set<String> s = sets.get(onSet);
			return s == null ? new HashSet<String>() : new HashSet<String>(s);
		}
	}

	private boolean contains(String code, int x, int y) {
		int[] r = regions.get(code);
		return r != null && x >= r[0] && x <= r[2] && y >= r[1] && y <= r[3];
	}

	private boolean intersects(String code, MercatorRect rect) {
		int[] r = regions.get(code);
		return r != null && rect != null && rect.ll != null && rect.ur != null && r[0] <= Math.max(rect.ll.x, rect.ur.x)
				&& r[2] >= Math.min(rect.ll.x, rect.ur.x) && r[1] <= Math.max(rect.ll.y, rect.ur.y) && r[3] >= Math.min(rect.ll.y, rect.ur.y);
	}

	@Implementation
	public Vector<String> getRegionListForPoint(MercatorPoint onPoint, int onSet) {
		Vector<String> out = new Vector<String>();
		for (String code : set(onSet))
			if (onPoint != null && contains(code, onPoint.x, onPoint.y))
				out.add(code);
		return out;
	}

	@Implementation
	public Vector<String> getRegionListForRect(MercatorRect theRect, int onSet) {
		Vector<String> out = new Vector<String>();
		for (String code : set(onSet))
			if (intersects(code, theRect))
				out.add(code);
		return out;
	}

	@Implementation
	public boolean checkRectWithSet(MercatorRect theRect, int onSet) {
		return !getRegionListForRect(theRect, onSet).isEmpty();
	}

	@Implementation
	protected boolean addRegion(String inRegionCode, int inFilterSetEntry) {
		if (inRegionCode == null)
			return false;
		synchronized (sets) {
			Set<String> s = sets.get(inFilterSetEntry);
			if (s == null)
				sets.put(inFilterSetEntry, s = new HashSet<String>());
			return s.add(inRegionCode);
		}
	}

	@Implementation
	public boolean removeRegion(String inRegionCode, int inFilterSetEntry) {
		synchronized (sets) {
			Set<String> s = sets.get(inFilterSetEntry);
			return s != null && s.remove(inRegionCode);
		}
	}

	/**
	 * Asks for the region data: the Java side is asked whether it is embedded, then told the
	 * request ended.
	 */
	@Implementation
	public boolean downloadRegions() {
		final int reqID = ++requests;
		EngineStandIn.later(new Runnable() {
			@Override
			public void run() {
				StringRef path = new StringRef(), date = new StringRef();
				boolean embedded = (Boolean) EngineStandIn.call(real, "regionsModuleIsEmbedded", RPD_FILE, path, date);
				if (embedded && path.string != null)
					loadRegions(new File(path.string).getParent());
				EngineStandIn.call(real, "regionsModuleDidReceiveStatusUpdateWithReqID", reqID,
						NavNetworkCodes.DWNLMGR_REQUEST_STATUS.DOWNLOAD_ENDED);
			}
		});
		return true;
	}

	@Implementation
	public boolean doesRegionContainPoint(String inRegionCode, MercatorPoint inPoint) {
		return inPoint != null && contains(inRegionCode, inPoint.x, inPoint.y);
	}

	@Implementation
	public boolean isSet(int inFilterSetEntry, String inRegion) {
		return set(inFilterSetEntry).contains(inRegion);
	}

	/** The centre of the region; (0, 0) for a region it does not know. */
	@Implementation
	public MercatorPoint getCenterForRegion(String inRegionCode) {
		int[] r = regions.get(inRegionCode);
		return r == null ? new MercatorPoint() : new MercatorPoint((r[0] + r[2]) / 2, (r[1] + r[3]) / 2);
	}

	@Implementation
	public boolean setAppToken(String token) {
		this.token = token;
		return token != null;
	}

	@Implementation
	protected void setUserMode(int inUser) {
		userMode = inUser;
	}

}
