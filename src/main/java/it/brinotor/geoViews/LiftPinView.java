package it.brinotor.geoViews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.hcs.widget.BaloonBase;

import it.brinotor.common.GeoItems;
import it.brinotor.resources.R;

/**
 * A pin with its own balloon: the pin marks a map point (a lift end, a route point) and the balloon
 * above it holds the given layout, or a single button (id baloon_button) when none is given.
 */
public class LiftPinView extends PinView {

	private final BaloonBase baloon;

	protected LiftPinView(Context context, GeoItems item, int iconRes, int baloonLayoutRes) {
		super(context, item, null);
		setIcon(iconRes);
		baloon = new BaloonBase(context);
		View content;
		if (baloonLayoutRes > 0) {
			content = LayoutInflater.from(context).inflate(baloonLayoutRes, baloon, false);
		} else {
			Button b = new Button(context);
			b.setId(R.id.baloon_button);
			b.setText(R.string.ok);
			content = b;
		}
		baloon.addView(content);
	}

	/** A pin at map point (x, y) with a drawable icon and a balloon layout (-1: none). */
	public static LiftPinView create(Context context, int x, int y, int iconRes, int baloonLayoutRes) {
		return new LiftPinView(context, new GeoItems(x, y, -1), iconRes, baloonLayoutRes);
	}

	public BaloonBase getBaloon() {
		return baloon;
	}
}
