package it.brinotor.geoViews;

import android.content.Context;

import it.brinotor.common.GeoIcon;

/** A user marker on the map: its icon centred on the marker's point. */
public class GeoIconView extends GeoItemView {

	public GeoIconView(Context context, GeoIcon icon) {
		super(context, icon);
	}

	public void setIconId(int iconId) {
		if (item instanceof GeoIcon) {
			((GeoIcon) item).setIconId(iconId);
		}
		setIcon(iconId);
		requestLayout();
	}
}
