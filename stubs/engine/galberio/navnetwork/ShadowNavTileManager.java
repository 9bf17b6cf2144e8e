// Stand-in for the native engine libnavnative: the resort tile manager. It keeps the tiles of the
// areas asked for (tiles of 8 km for T08, 32 km for T32), each once, and reports each request's
// progress, end and installation through the listener handed to init, as the engine does.
// Installed tiles carry the edition the tile server (GET <server>/tiles/edition) published when
// they came; a newer edition there makes them outdated, and an update fetches them again.
package galberio.navnetwork;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import galberio.EngineStandIn;
import galberio.NavGeoPoint;
import galberio.navinterface.NavContext;
import galberio.navinterface.NavGeoRect;

@Implements(NavTileManager.class)
public class ShadowNavTileManager {
	static final int TILE_T08 = 8000, TILE_T32 = 32000;
	/** What one tile weighs to download. */
	static final long TILE_BYTES = 256 * 1024;

	private NavTileManagerListener listener;
	private boolean configured;
	private String server;
	private boolean suspended;
	private int userMode;
	private boolean ugdInstalled;
	private int requests;
	private final Set<Integer> aborted = java.util.Collections.synchronizedSet(new HashSet<Integer>());
	/** installed tiles by "side:x:y": {type side, west, south, east, north, edition} */
	private final Map<String, int[]> installed = new LinkedHashMap<String, int[]>();

	@Implementation
	protected void init(NavTileManagerListener inEnv, NavContext con, int width, int height) {
		listener = inEnv;
	}

	@Implementation
	public void shutdown() {
		listener = null;
	}

	@Implementation
	protected void free() {
	}

	@Implementation
	protected int configure(String inAppName, String inVersion, String inLanguage, String inServerFolder,
			String[] inServerNames, int[] inRegionList, int userType, boolean enable, String updateListFilename) {
		userMode = userType;
		configured = inServerNames != null && inServerNames.length > 0 && inServerFolder != null;
		server = configured ? inServerNames[0] : null;
		return configured ? NavNetworkCodes.DWNLMGR_STATUS_CODE.eCONFIG_OK : NavNetworkCodes.DWNLMGR_STATUS_CODE.eSERVERADDRESS_INVALID;
	}

	/** The tile edition the server publishes now; 0 when it cannot be asked. */
	private int edition() {
		try (InputStream in = new URL(server + (server.endsWith("/") ? "" : "/") + "tiles/edition").openStream()) {
			return Integer.parseInt(new String(in.readAllBytes(), "UTF-8").trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** The installed tiles older than edition. */
	private List<int[]> outdated(int edition) {
		List<int[]> out = new ArrayList<int[]>();
		synchronized (installed) {
			for (int[] a : installed.values())
				if (a[5] < edition)
					out.add(a);
		}
		return out;
	}

	private static int[] sides(String type) {
		return "T08".equals(type) ? new int[] { TILE_T08 } : "T32".equals(type) ? new int[] { TILE_T32 } : new int[] { TILE_T08, TILE_T32 };
	}

	private static int[] rect(NavGeoPoint a, NavGeoPoint b) {
		return new int[] { (int) Math.min(a.getX(), b.getX()), (int) Math.min(a.getY(), b.getY()),
				(int) Math.max(a.getX(), b.getX()), (int) Math.max(a.getY(), b.getY()) };
	}

	private static boolean meets(int[] area, int[] r) {
		return area[1] <= r[2] && area[3] >= r[0] && area[2] <= r[3] && area[4] >= r[1];
	}

	private static long tiles(int side, int[] r) {
		return (long) (Math.floor(r[2] / (double) side) - Math.floor(r[0] / (double) side) + 1)
				* (long) (Math.floor(r[3] / (double) side) - Math.floor(r[1] / (double) side) + 1);
	}

	@Implementation
	protected boolean uninstallTiles(String inType, NavGeoPoint inLlx, NavGeoPoint inUry) {
		final int[] r = rect(inLlx, inUry);
		long removed = 0;
		synchronized (installed) {
			for (int side : sides(inType))
				for (Iterator<int[]> i = installed.values().iterator(); i.hasNext();) {
					int[] tile = i.next();
					if (tile[0] == side && meets(tile, r)) {
						removed++;
						i.remove();
					}
				}
		}
		final long count = removed;
		EngineStandIn.later(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onInstallTilesUpdate(count, NavNetworkCodes.DWNLMGR_INSTALL_STATUS.FINISHED);
			}
		});
		return removed > 0;
	}

	@Implementation
	public void suspend() {
		suspended = true;
	}

	@Implementation
	public void resume() {
		suspended = false;
	}

	@Implementation
	public boolean loadTiles(NavGeoPoint inLlx, NavGeoPoint inUry, boolean notify) {
		int[] r = rect(inLlx, inUry);
		synchronized (installed) {
			for (int[] a : installed.values())
				if (meets(a, r))
					return true;
		}
		return false;
	}

	@Implementation
	protected boolean unloadTiles(String inType) {
		return true;
	}

	/** Reports a download of count tiles under reqID, then its installation, unless aborted. */
	private void download(final int reqID, final long count, final Runnable install) {
		EngineStandIn.later(new Runnable() {
			@Override
			public void run() {
				NavTileManagerListener l = listener;
				if (l == null || aborted.remove(reqID))
					return;
				l.onStatusUpdate(reqID, NavNetworkCodes.DWNLMGR_REQUEST_STATUS.DOWNLOAD_STARTED);
				l.onProgressUpdate(reqID, count, count);
				l.onStatusUpdate(reqID, NavNetworkCodes.DWNLMGR_REQUEST_STATUS.DOWNLOAD_ENDED);
				install.run();
				l.onInstallTilesUpdate(count, NavNetworkCodes.DWNLMGR_INSTALL_STATUS.FINISHED);
			}
		});
	}

	@Implementation
	protected int requestAreaTiles(String inType, NavGeoPoint inLlx, NavGeoPoint inUry, boolean inForceDownload,
			boolean inFilteringEnable, boolean inRemoveOldTiles) {
		if (!configured)
			return NavNetworkCodes.DWNLMGR_STATUS_CODE.eNOT_CONFIGURED;
		if (suspended)
			return NavNetworkCodes.DWNLMGR_STATUS_CODE.eREQUEST_REJECTED;
		final int[] r = rect(inLlx, inUry);
		final int[] sides = sides(inType);
		long count = 0;
		for (int side : sides)
			count += tiles(side, r);
		final int edition = edition();
		download(++requests, count, new Runnable() {
			@Override
			public void run() {
				synchronized (installed) {
					for (int side : sides)
						for (int x = Math.floorDiv(r[0], side); x <= Math.floorDiv(r[2], side); x++)
							for (int y = Math.floorDiv(r[1], side); y <= Math.floorDiv(r[3], side); y++)
								installed.put(side + ":" + x + ":" + y, new int[] { side, x * side, y * side,
										(x + 1) * side - 1, (y + 1) * side - 1, edition });
				}
			}
		});
		return NavNetworkCodes.DWNLMGR_STATUS_CODE.eREQUEST_OK;
	}

	@Implementation
	protected void nativeAbortRequest(final int inRequestID) {
		aborted.add(inRequestID);
		EngineStandIn.later(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onStatusUpdate(inRequestID, NavNetworkCodes.DWNLMGR_REQUEST_STATUS.DOWNLOAD_ABORTED);
			}
		});
	}

	@Implementation
	protected void nativeAbortAllRequests() {
		for (int i = 1; i <= requests; i++)
			aborted.add(i);
	}

	/**
	 * Tells the listener how many updates there are, and their size: the user data coverage (UGD, 1)
	 * until it is installed; for the tiles (NV2, 0) the installed tiles of an older edition than the
	 * server's.
	 */
	@Implementation
	protected int checkUpdates(NavGeoPoint inCenterView, int inCheckingFor) {
		final int reqID = ++requests;
		final long updates = inCheckingFor == 1 ? (ugdInstalled ? 0 : 1) : outdated(edition()).size();
		EngineStandIn.later(new Runnable() {
			@Override
			public void run() {
				if (listener == null)
					return;
				listener.onUpdatesInfoReceived(updates, updates * TILE_BYTES);
				listener.onStatusUpdate(reqID, NavNetworkCodes.DWNLMGR_REQUEST_STATUS.DESCRIPTION_REQUEST_ENDED);
			}
		});
		return reqID;
	}

	@Implementation
	protected void setUserMode(int inUser) {
		userMode = inUser;
	}

	@Implementation
	protected int nUpdate(boolean inCheckForUgd) {
		if (!configured)
			return -NavNetworkCodes.DWNLMGR_STATUS_CODE.eNOT_CONFIGURED;
		final int reqID = ++requests;
		if (inCheckForUgd && !ugdInstalled) {
			download(reqID, 1, new Runnable() {
				@Override
				public void run() {
					ugdInstalled = true;
				}
			});
			return reqID;
		}
		final int edition = edition();
		final List<int[]> old = outdated(edition);
		if (!inCheckForUgd && !old.isEmpty()) {
			download(reqID, old.size(), new Runnable() {
				@Override
				public void run() {
					synchronized (installed) {
						for (int[] a : old)
							a[5] = edition;
					}
				}
			});
		} else {
			EngineStandIn.later(new Runnable() {
				@Override
				public void run() {
					if (listener != null)
						listener.onStatusUpdate(reqID, NavNetworkCodes.DWNLMGR_REQUEST_STATUS.NOTHING_TO_DOWNLOAD);
				}
			});
		}
		return reqID;
	}

	@Implementation
	protected void coverage(String inType, NavGeoPoint inLlx, NavGeoPoint inUry, Vector<NavGeoRect> coverage) {
		int[] r = rect(inLlx, inUry);
		coverage.clear();
		synchronized (installed) {
			for (int side : sides(inType))
				for (int[] a : installed.values())
					if (a[0] == side && meets(a, r))
						coverage.add(new NavGeoRect(a[1], a[2], a[3], a[4]));
		}
	}
}
