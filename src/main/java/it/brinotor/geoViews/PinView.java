package it.brinotor.geoViews;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;

import it.brinotor.common.GeoItems;

/**
 * A pin stuck in the map: its icon stands with its bottom tip on the map point (the view is twice
 * the icon's height, the icon in the upper half). A pin given the GPS icon can be attached to the
 * GPS position (connected): it then follows the GPS.
 */
public class PinView extends GeoItemView {

	/** True while the pin is attached to the GPS position. */
	public boolean connected;

	protected final GpsIconView gpsIconView;

	protected PinView(Context context, GeoItems item, GpsIconView gpsIconView) {
		super(context, item);
		this.gpsIconView = gpsIconView;
	}

	/** A pin at map point (x, y); gpsIconView is the GPS icon it may be attached to, or null. */
	public static PinView create(Context context, int x, int y, GpsIconView gpsIconView) {
		return new PinView(context, new GeoItems(x, y, -1), gpsIconView);
	}

	public void setIconId(int iconId) {
		setIcon(iconId);
		requestLayout();
	}

	public void setPoint(Point p) {
		item.setPoint(p);
	}

	@Override
	public int getSuggestedMinimumHeight() {
		return iconHeight() * 2;
	}

	/** True when the screen point (x, y) lies on the visible GPS icon. */
	public boolean hcsCheckIfIntersectWithGps(int x, int y) {
		if (gpsIconView == null || gpsIconView.getVisibility() != VISIBLE || gpsIconView.getParent() == null) {
			return false;
		}
		Rect r = new Rect();
		gpsIconView.getHitRect(r);
		return r.contains(x, y);
	}

	/** Screen centre of the GPS icon. */
	public Point getGpsPoint() {
		if (gpsIconView == null) {
			return new Point();
		}
		return new Point(gpsIconView.getLeft() + gpsIconView.getWidth() / 2,
				gpsIconView.getTop() + gpsIconView.getHeight() / 2);
	}

	@Override
	protected void onDraw(android.graphics.Canvas canvas) {
		int h = getHeight() / 2;
		drawPin(canvas, 0, 0, getWidth(), h);
	}

	/** The icon, or a plain pin head with its tip at the bottom centre of the box. */
	protected void drawPin(android.graphics.Canvas canvas, int left, int top, int right, int bottom) {
		if (icon != null) {
			drawIcon(canvas, left, top, right, bottom);
			return;
		}
		float cx = (left + right) / 2f;
		float r = (right - left) / 3f;
		paint.setStyle(android.graphics.Paint.Style.FILL);
		paint.setColor(android.graphics.Color.rgb(0xd9, 0x1e, 0x1e));
		canvas.drawCircle(cx, top + r, r, paint);
		paint.setStrokeWidth(2 * density);
		paint.setColor(android.graphics.Color.DKGRAY);
		canvas.drawLine(cx, top + 2 * r, cx, bottom, paint);
	}
}
