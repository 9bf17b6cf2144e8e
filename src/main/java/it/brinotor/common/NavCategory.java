package it.brinotor.common;

import android.graphics.Point;

/**
 * A heading row of the favourites list (routes, tracks, markers, photos): an icon and a name.
 * It is not stored.
 */
public class NavCategory extends GeoItems {

	private final int iconId;

	public NavCategory(int iconId, String name, String category) {
		super(new Point(0, 0), -1);
		this.iconId = iconId;
		setName(name);
		setCategory(category);
	}

	@Override
	public int getIconId() {
		return iconId;
	}
}
