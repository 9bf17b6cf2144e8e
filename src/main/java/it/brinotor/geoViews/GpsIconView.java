package it.brinotor.geoViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import it.brinotor.common.GeoIcon;

/**
 * The GPS position on the map: the GPS (or compass) icon turned to the bearing. While moving
 * (speed above 0) a heading arrow is drawn over the icon's leading edge.
 */
public class GpsIconView extends GeoIconView {

	private float bearing;
	private float speed;
	private final Path arrow = new Path();

	public GpsIconView(Context context, GeoIcon icon) {
		super(context, icon);
	}

	/** Degrees clockwise from screen up. */
	public void setBearing(float bearing) {
		if (this.bearing != bearing) {
			this.bearing = bearing;
			invalidate();
		}
	}

	public void setSpeed(float speed) {
		if (this.speed != speed) {
			this.speed = speed;
			invalidate();
		}
	}

	@Override
	public boolean isItemMovable() {
		return false;
	}

	@Override
	public int getSuggestedMinimumWidth() {
		return Math.max(iconWidth(), iconHeight());
	}

	@Override
	public int getSuggestedMinimumHeight() {
		return getSuggestedMinimumWidth();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		int iw = Math.min(iconWidth(), w);
		int ih = Math.min(iconHeight(), h);
		canvas.save();
		canvas.rotate(bearing, w / 2f, h / 2f);
		int l = (w - iw) / 2;
		int t = (h - ih) / 2;
		drawIcon(canvas, l, t, l + iw, t + ih);
		if (speed > 0) {
			float cx = w / 2f;
			arrow.reset();
			arrow.moveTo(cx, 0);
			arrow.lineTo(cx - w / 6f, h / 4f);
			arrow.lineTo(cx + w / 6f, h / 4f);
			arrow.close();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.rgb(0xd9, 0x1e, 0x1e));
			canvas.drawPath(arrow, paint);
		}
		canvas.restore();
	}
}
