package it.brinotor.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Vector;

import it.brinotor.BrinotorApplication;

/**
 * A point of interest of the map (a search result or a quick-info item) that the user may keep
 * as a favourite (TYPE 4, Types.NAVITEM). Its category id is the subtype stored in SUB_TYPE;
 * the category name and the info URLs travel in the extended infos.
 */
public class NavItem extends GeoItems {

	private static final String URLS = "urls";
	private static final String CATEGORY = "category";

	private final int categoryId;
	private int iconId;
	private Vector<String> urls = new Vector<String>();
	private Bitmap icon;

	public NavItem(int x, int y, int dbId, String name, String category, int categoryId, String url, int iconId) {
		super(new Point(x, y), dbId);
		setName(name);
		setCategory(category);
		this.categoryId = categoryId;
		this.iconId = iconId;
		if (url != null && url.length() > 0) {
			urls.add(url);
		}
	}

	public int getCategoryId() {
		return categoryId;
	}

	@Override
	public int getSubType() {
		return categoryId;
	}

	@Override
	protected int getType() {
		return Types.NAVITEM;
	}

	@Override
	public int getIconId() {
		return iconId;
	}

	public Vector<String> getUrls() {
		return urls;
	}

	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}

	/** The icon set on the item, else the one of its icon id, decoded once; null when none. */
	public Bitmap fetchAndGetBitmap() {
		if (icon == null && iconId > 0) {
			Context c = BrinotorApplication.getAppContext();
			if (c != null) {
				icon = BitmapFactory.decodeResource(c.getResources(), iconId);
			}
		}
		return icon;
	}

	@Override
	protected String serialize() {
		JSONObject o = getExtras();
		try {
			o.put(URLS, new JSONArray(urls));
			o.put(CATEGORY, getCategory() == null ? "" : getCategory());
		} catch (JSONException e) {
			return o.toString();
		}
		extras = o;
		return o.toString();
	}

	/** Also takes back the URLs and category stored by serialize. */
	@Override
	public void setExtras(String extrasText) {
		super.setExtras(extrasText == null ? "" : extrasText);
		JSONArray a = extras.optJSONArray(URLS);
		if (a != null) {
			urls = new Vector<String>();
			for (int i = 0; i < a.length(); i++) {
				urls.add(a.optString(i));
			}
		}
		String cat = extras.optString(CATEGORY, "");
		if (cat.length() > 0) {
			setCategory(cat);
		}
	}
}
