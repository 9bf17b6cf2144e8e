package it.brinotor.navinapp;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import it.brinotor.BrinotorApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The in-app products: the catalogue comes from the app's server (GET baseUrl/products, kept in
 * cacheDir for offline starts); what has been bought comes from the app store. The store side here
 * is a STAND-IN for the billing service, which is not rebuilt: it answers unpaid, so no product is
 * ever purchased and every purchase request is refused (see requestPurchase).
 */
public class InAppProductsManager {

	private static final String TAG = "InAppProductsManager";
	private static final String NAV_MODULE_STORE_ID = "navski.enm";
	private static final String MAP_OPTION_STORE_ID = "navski.amo";
	private static final String CACHE_FILE = "products.json";
	private static final int TIMEOUT_MS = 10000;

	private static InAppProductsManager instance = null;
	private static volatile boolean configured = false;
	private static volatile HashMap<String, Vector<InAppBillingProduct>> productsMap = null;
	/** What the store reports as bought: the billing stand-in never adds to it. */
	private static final Vector<InAppBillingProduct> purchased = new Vector<InAppBillingProduct>();

	private final Context context;
	private volatile Vector<InAppBillingProduct> allProducts = new Vector<InAppBillingProduct>();
	private String appName, version, lang, token, userToken, cacheDir, baseUrl;
	private int store;
	private Vector<String> regionCodes;

	public InAppProductsManager(BrinotorApplication app) {
		context = app;
		instance = this;
	}

	public static InAppProductsManager getInstance() {
		return instance;
	}

	public static boolean isConfigured() {
		return configured;
	}

	/** Products by type ("CHART", "npl", "UPGRADE") plus "PURCHASED"; null before the first load. */
	public static HashMap<String, Vector<InAppBillingProduct>> getProductsMap() {
		return productsMap;
	}

	public static Vector<InAppBillingProduct> getAllNavProductsPurchased() {
		return new Vector<InAppBillingProduct>(purchased);
	}

	public static String getNavModuleStoreID() {
		return NAV_MODULE_STORE_ID;
	}

	public static String getMapOptionStoreID() {
		return MAP_OPTION_STORE_ID;
	}

	public synchronized void Configure(String appName, String version, String lang, String token, String userToken,
			String dwlDir, String cacheDir, String baseUrl, int store, Vector<String> oldBundleRegionCodes) {
		this.appName = appName;
		this.version = version;
		this.lang = lang;
		this.token = token;
		this.userToken = userToken;
		this.cacheDir = cacheDir;
		this.baseUrl = baseUrl;
		this.store = store;
		this.regionCodes = oldBundleRegionCodes == null ? new Vector<String>() : oldBundleRegionCodes;
		new File(dwlDir).mkdirs();
		new File(cacheDir).mkdirs();
		configured = true;
	}

	/**
	 * Loads the catalogue on a worker thread: from the server when fromServer is set (the answer is
	 * cached), else or when the server fails from the cache. done, when given, gets message 1 when
	 * the catalogue was loaded and 0 when none could be had.
	 */
	public void GetProducts(Activity activity, final boolean fromServer, final Handler done) {
		new Thread(new Runnable() {
			public void run() {
				boolean ok = loadProducts(fromServer);
				if (done != null)
					done.sendEmptyMessage(ok ? 1 : 0);
			}
		}, "GetProducts").start();
	}

	private synchronized boolean loadProducts(boolean fromServer) {
		if (!configured)
			return false;
		String json = null;
		if (fromServer)
			json = download();
		File cache = new File(cacheDir, CACHE_FILE);
		if (json != null) {
			write(cache, json);
		} else if (cache.exists()) {
			json = readFile(cache);
		}
		if (json == null)
			return false;
		try {
			JSONArray list = new JSONObject(json).getJSONArray("products");
			Vector<InAppBillingProduct> all = new Vector<InAppBillingProduct>();
			HashMap<String, Vector<InAppBillingProduct>> map = new HashMap<String, Vector<InAppBillingProduct>>();
			for (int i = 0; i < list.length(); i++) {
				JSONObject p = list.getJSONObject(i);
				String icon = p.optString("icon", "");
				File iconFile = new File(cacheDir, icon);
				InAppBillingProduct product = new InAppBillingProduct(p.getString("store_id"), p.optString("name", ""),
						p.optString("type", ""), p.optString("price", ""), p.optString("region_code", ""),
						icon.length() > 0 && iconFile.isFile() ? iconFile.getAbsolutePath() : null,
						p.optBoolean("purchasable", true), p.optBoolean("fake", false));
				product.setStoreState(purchased.contains(product), false);
				all.add(product);
				Vector<InAppBillingProduct> ofType = map.get(product.getmProductInternalType());
				if (ofType == null) {
					ofType = new Vector<InAppBillingProduct>();
					map.put(product.getmProductInternalType(), ofType);
				}
				ofType.add(product);
			}
			map.put("PURCHASED", getAllNavProductsPurchased());
			allProducts = all;
			productsMap = map;
			return true;
		} catch (JSONException e) {
			Log.e(TAG, "product list not understood", e);
			return false;
		}
	}

	private String download() {
		HttpURLConnection conn = null;
		try {
			StringBuilder regions = new StringBuilder();
			for (String r : regionCodes) {
				if (regions.length() > 0)
					regions.append(',');
				regions.append(r);
			}
			String url = baseUrl + "/products?app=" + enc(appName) + "&version=" + enc(version) + "&lang=" + enc(lang)
					+ "&token=" + enc(token) + "&usertoken=" + enc(userToken) + "&store=" + store
					+ "&regions=" + enc(regions.toString());
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, "products request answered " + status);
				return null;
			}
			return read(conn.getInputStream());
		} catch (IOException e) {
			Log.w(TAG, "products request failed: " + e);
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	private static String enc(String s) throws IOException {
		return URLEncoder.encode(s == null ? "" : s, "UTF-8");
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) >= 0)
				out.write(b, 0, n);
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	private static String readFile(File f) {
		try {
			return read(new FileInputStream(f));
		} catch (IOException e) {
			return null;
		}
	}

	private static void write(File f, String text) {
		OutputStream out = null;
		try {
			out = new FileOutputStream(f);
			out.write(text.getBytes("UTF-8"));
		} catch (IOException e) {
			Log.w(TAG, "cannot cache products: " + e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** Billing stand-in: a purchase is never made; false tells the caller the store refused. */
	public boolean requestPurchase(Activity activity, String storeId) {
		Log.i(TAG, "purchase of " + storeId + " refused: no store on this build");
		return false;
	}

	public boolean isProductPurchased(String storeId) {
		for (InAppBillingProduct p : getAllNavProductsPurchased()) {
			if (p.getmStore_ID().equals(storeId))
				return true;
		}
		return false;
	}

	public boolean isAtLeastOneProductPurchasedForType(String type) {
		for (InAppBillingProduct p : getAllNavProductsPurchased()) {
			if (type.equalsIgnoreCase(p.getmProductInternalType()))
				return true;
		}
		return false;
	}

	public boolean hasPurchasedProduct() {
		return !purchased.isEmpty();
	}

	/** The whole catalogue; empty before it was loaded. */
	public Vector<InAppBillingProduct> getAllNavProductsVector() {
		return new Vector<InAppBillingProduct>(allProducts);
	}

	/** The Nav Plus product of the chart's region, or null. */
	public InAppBillingProduct getNavPlusForChart(InAppBillingProduct chart) {
		for (InAppBillingProduct p : allProducts) {
			if (p.isNavPlus() && p.isForRegion(chart.getmRegion_Code()))
				return p;
		}
		return null;
	}

	/**
	 * Whether a product bought for one of the regions, not expired, covers them for the coming
	 * daysLimit days (minDays at least). The store gives no expiry dates, so a bought, unexpired
	 * product counts as covering them.
	 */
	public boolean checkForProductPurchasedNotExpiringWithinADaysLimit(Vector<String> regions, int minDays, int daysLimit) {
		for (InAppBillingProduct p : getAllNavProductsPurchased()) {
			if (!p.ismExpired() && regions.contains(p.getmRegion_Code()))
				return true;
		}
		return false;
	}
}
