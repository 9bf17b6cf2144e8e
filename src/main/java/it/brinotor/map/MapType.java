package it.brinotor.map;

import it.brinotor.resources.R;

/**
 * The kinds of map charts, each with the string resource naming it and whether it is drawn from
 * S57 (official vector) chart data. GOV is the app's own chart set, not S57.
 */
public enum MapType {
	GOV(R.string.map, false);

	private final int resourceId;
	private final boolean s57Mode;

	MapType(int resourceId, boolean s57Mode) {
		this.resourceId = resourceId;
		this.s57Mode = s57Mode;
	}

	public int getResourceId() {
		return resourceId;
	}

	public boolean isS57Mode() {
		return s57Mode;
	}
}
