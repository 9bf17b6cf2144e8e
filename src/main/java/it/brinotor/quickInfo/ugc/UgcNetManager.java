package it.brinotor.quickInfo.ugc;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;

import it.brinotor.BrinotorApplication;
import it.brinotor.account.AccountConstants;
import it.brinotor.applicationtoken.GetToken;
import it.brinotor.map.MapInfos;
import it.brinotor.nativelib.NavManager;
import it.brinotor.target.TargetCostants;

/**
 * Missing class, written from its callers (CommonBase, NMainView): the user-generated content
 * (UGC) link with the server TargetCostants.BASE_URL. On its own thread it fetches the UGC tiles
 * that cover the map extents (GET /ugc/tile) and uploads the user's edits (POST /ugc/&lt;op&gt;, with
 * the user token). An
 * edit is applied to the engine's UGC layer at once and queued; uploads that fail stay queued
 * until uploadAllData sends them again or clearUploadRequest drops them.
 */
public class UgcNetManager {

	private static final String TAG = "UgcNetManager";
	/** Side of a UGC tile in map units. */
	static final int TILE_SIZE = 1 << 14;
	/** Most tiles fetched by one refresh. */
	private static final int MAX_TILES = 25;
	private static final int TIMEOUT_MS = 10000;

	private static UgcNetManager instance;

	private final LinkedBlockingQueue<Runnable> jobs = new LinkedBlockingQueue<Runnable>();
	private final LinkedList<Upload> pending = new LinkedList<Upload>();
	private volatile boolean forceDiscardUpdate;
	private Thread worker;

	/** One edit to send: op is add, update, delete, undelete, move or spam. */
	private static class Upload {
		final String op, url, data;
		final int x, y;
		final OnUploadUgcListener callback;

		Upload(String op, int x, int y, String url, String data, OnUploadUgcListener callback) {
			this.op = op;
			this.x = x;
			this.y = y;
			this.url = url;
			this.data = data;
			this.callback = callback;
		}
	}

	public static synchronized UgcNetManager getInstance() {
		if (instance == null)
			instance = new UgcNetManager();
		return instance;
	}

	/** While set, loaded tiles are not applied (an edit of the user is on screen). */
	public void setForceDiscardUpdate(boolean discard) {
		forceDiscardUpdate = discard;
	}

	public boolean isDiscardingUpdate() {
		return forceDiscardUpdate;
	}

	public synchronized void startUGCThread() {
		if (worker != null && worker.isAlive())
			return;
		worker = new Thread("UGC") {
			@Override
			public void run() {
				try {
					while (!isInterrupted())
						jobs.take().run();
				} catch (InterruptedException e) {
					// stopped
				}
			}
		};
		worker.start();
	}

	public synchronized void stopUgcThread() {
		if (worker != null)
			worker.interrupt();
		worker = null;
		jobs.clear();
	}

	/** Drops the uploads not sent yet. */
	public void clearUploadRequest() {
		synchronized (pending) {
			pending.clear();
		}
	}

	/** Fetches the UGC tiles that cover the extents; the listener gets each tile's file. */
	public void refreshUGCData(final MapInfos extents, final OnRefreshUgcListener listener) {
		jobs.add(new Runnable() {
			public void run() {
				loadTiles(extents, listener);
			}
		});
	}

	/** Adds (empty url) or updates (url of the object) a UGC object with the JSON data at (x, y). */
	public void addUgcObject(int x, int y, String url, String data, OnUploadUgcListener callback) {
		String nick = AccountConstants.getNickname();
		if (url == null || url.length() == 0)
			BrinotorApplication.getAppConfig().getNavManager().syncAddUGCitem(data, nick);
		else
			NavManager.syncUgcUpdateInfos(url, x, y, data, nick);
		queue(new Upload(url == null || url.length() == 0 ? "add" : "update", x, y, url, data, callback));
	}

	public void deleteUgcObject(int x, int y, String url, OnUploadUgcListener callback) {
		NavManager.syncUgcDelete(url, AccountConstants.getNickname());
		queue(new Upload("delete", x, y, url, null, callback));
	}

	public void undeleteUgcObject(int x, int y, String url, OnUploadUgcListener callback) {
		NavManager.syncUgcUndelete(url, AccountConstants.getNickname());
		queue(new Upload("undelete", x, y, url, null, callback));
	}

	public void moveObjectTo(int x, int y, String uniqueId, String data, OnUploadUgcListener callback) {
		NavManager.syncUgcMove(x, y, uniqueId, AccountConstants.getNickname());
		queue(new Upload("move", x, y, uniqueId, data, callback));
	}

	public void reportSpam(String url, OnUploadUgcListener callback) {
		NavManager.syncUgcReportAbuse(url, AccountConstants.getNickname());
		queue(new Upload("spam", 0, 0, url, null, callback));
	}

	/** Sends every queued upload again; the callback hears of the outcome. */
	public void uploadAllData(final OnUploadUgcListener callback) {
		jobs.add(new Runnable() {
			public void run() {
				sendPending(callback);
			}
		});
	}

	private void queue(Upload upload) {
		synchronized (pending) {
			pending.add(upload);
		}
		uploadAllData(upload.callback);
	}

	/** Sends the queue in order, stopping at the first failure (which stays queued). */
	private void sendPending(OnUploadUgcListener callback) {
		while (true) {
			Upload u;
			synchronized (pending) {
				if (pending.isEmpty())
					return;
				u = pending.getFirst();
			}
			int code;
			try {
				code = post(u);
			} catch (IOException e) {
				Log.e(TAG, "UGC upload failed", e);
				code = -1;
			}
			OnUploadUgcListener cb = u.callback != null ? u.callback : callback;
			if (code != HttpURLConnection.HTTP_OK) {
				if (cb != null)
					cb.onUgcUploadError(code);
				return;
			}
			int left;
			synchronized (pending) {
				pending.remove(u);
				left = pending.size();
			}
			if (cb != null)
				cb.onUgcUploaded(left);
		}
	}

	private int post(Upload u) throws IOException {
		StringBuilder body = new StringBuilder();
		body.append("x=").append(u.x).append("&y=").append(u.y);
		body.append("&url=").append(enc(u.url)).append("&data=").append(enc(u.data));
		body.append("&nickname=").append(enc(AccountConstants.getNickname()));
		HttpURLConnection c = open("/ugc/" + u.op + "?usertoken=" + enc(AccountConstants.getUserToken()));
		try {
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = c.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			return c.getResponseCode();
		} finally {
			c.disconnect();
		}
	}

	private void loadTiles(MapInfos extents, OnRefreshUgcListener listener) {
		int tx0 = Math.floorDiv(extents.getWest(), TILE_SIZE), tx1 = Math.floorDiv(extents.getEast(), TILE_SIZE);
		int ty0 = Math.floorDiv(extents.getSouth(), TILE_SIZE), ty1 = Math.floorDiv(extents.getNorth(), TILE_SIZE);
		File dir = new File(BrinotorApplication.getAppContext().getCacheDir(), "ugc");
		dir.mkdirs();
		int count = 0;
		for (int tx = tx0; tx <= tx1; tx++)
			for (int ty = ty0; ty <= ty1 && count < MAX_TILES; ty++, count++) {
				try {
					HttpURLConnection c = open("/ugc/tile?tx=" + tx + "&ty=" + ty);
					try {
						int code = c.getResponseCode();
						if (code == HttpURLConnection.HTTP_NOT_FOUND)
							continue; // no user content there
						if (code != HttpURLConnection.HTTP_OK) {
							listener.onUGCTileError(tx, ty, code);
							continue;
						}
						File tile = new File(dir, "tile_" + tx + "_" + ty + ".ugc");
						InputStream in = c.getInputStream();
						OutputStream out = new FileOutputStream(tile);
						try {
							byte[] buf = new byte[8192];
							for (int n; (n = in.read(buf)) > 0;)
								out.write(buf, 0, n);
						} finally {
							out.close();
							in.close();
						}
						listener.onUGCTileLoaded(tile.getAbsolutePath());
					} finally {
						c.disconnect();
					}
				} catch (IOException e) {
					Log.e(TAG, "UGC refresh failed", e);
					listener.onUGCDataError(-1);
					return;
				}
			}
		listener.onUGCDataLoaded();
	}

	private static HttpURLConnection open(String path) throws IOException {
		String sep = path.indexOf('?') < 0 ? "?" : "&";
		URL url = new URL(TargetCostants.BASE_URL + path + sep + "token=" + enc(GetToken.GETTOKENINSTANCE.getToken()));
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		c.setConnectTimeout(TIMEOUT_MS);
		c.setReadTimeout(TIMEOUT_MS);
		return c;
	}

	private static String enc(String s) {
		try {
			return s == null ? "" : URLEncoder.encode(s, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
