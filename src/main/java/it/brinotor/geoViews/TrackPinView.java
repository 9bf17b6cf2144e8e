/*
 * Draws the pin on a track's playback point: it keeps the balloon and the upper-half layout of its
 * parents, cannot be dragged, and draws a flag when it has no icon.
 */
package it.brinotor.geoViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import it.brinotor.common.GeoItems;

/** The pin on a track's point (the playback position); a flag is drawn when no icon is given. */
public class TrackPinView extends LiftPinView {

	protected TrackPinView(Context context, GeoItems item, int iconRes, int baloonLayoutRes) {
		super(context, item, iconRes, baloonLayoutRes);
	}

	public static TrackPinView create(Context context, int x, int y, int iconRes, int baloonLayoutRes) {
		return new TrackPinView(context, new GeoItems(x, y, -1), iconRes, baloonLayoutRes);
	}

	@Override
	public boolean isItemMovable() {
		return false;
	}

	@Override
	protected void drawPin(Canvas canvas, int left, int top, int right, int bottom) {
		if (icon != null) {
			drawIcon(canvas, left, top, right, bottom);
			return;
		}
		// The pole stands a third of the way in from the left, with the flag to its right over the
		// top half of the box; for a 48 by 48 box the pole is at x 16 and the flag spans 16 to 48
		// across and 0 to 24 down.
		float pole = left + (right - left) / 3f;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.rgb(0x1e, 0x6f, 0xd9));
		canvas.drawRect(pole, top, right, top + (bottom - top) / 2f, paint);
		paint.setStrokeWidth(2 * density);
		paint.setColor(Color.DKGRAY);
		canvas.drawLine(pole, top, pole, bottom, paint);
	}
}
