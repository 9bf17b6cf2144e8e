/*
 * Draws the sight used to place a user item: a circle with a cross at the view's centre, fixed in
 * size. While text is on, it is red and shows the point's latitude and longitude, converted
 * through NavManager on every draw; with text off it is grey.
 */
package it.brinotor.geoViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;

import java.util.Locale;

import it.brinotor.common.GeoItems;
import it.brinotor.nativelib.NavManager;

/**
 * The sight used to place a user item: a cross-hair centred on its map point, with the point's
 * latitude and longitude written below it unless drawing the text is turned off.
 */
public class UgcSight extends PinView {

	private boolean drawText = true;

	protected UgcSight(Context context, GeoItems item, GpsIconView gpsIconView) {
		super(context, item, gpsIconView);
		// The shared paint keeps these text settings, so drawText's x is the text's centre,
		// matching the cross.
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(11 * density);
	}

	public static UgcSight create(Context context, int x, int y, GpsIconView gpsIconView) {
		return new UgcSight(context, new GeoItems(x, y, -1), gpsIconView);
	}

	public void setDrawText(boolean drawText) {
		this.drawText = drawText;
		invalidate();
	}

	/**
	 * The fixed size leaves room for the text below the cross, whatever the icon.
	 */
	@Override
	public int getSuggestedMinimumWidth() {
		return (int) (120 * density);
	}

	@Override
	public int getSuggestedMinimumHeight() {
		return (int) (96 * density);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// At density 2, r is 32 px, the cross arms reach 48 px from the centre, and the text
		// baseline falls at cy + 80, that is 176 px, inside the 192 px view.
		float r = 16 * density;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2 * density);
		paint.setColor(drawText ? Color.rgb(0xd9, 0x1e, 0x1e) : Color.GRAY);
		canvas.drawCircle(cx, cy, r, paint);
		canvas.drawLine(cx - 1.5f * r, cy, cx + 1.5f * r, cy, paint);
		canvas.drawLine(cx, cy - 1.5f * r, cx, cy + 1.5f * r, paint);
		if (drawText) {
			// This uses the item's map point, not the view's screen position, so the text follows
			// setPoint.
			Location l = NavManager.mMtoLatLong(item.getPoint());
			String text = String.format(Locale.US, "%.5f, %.5f", l.getLatitude(), l.getLongitude());
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.BLACK);
			canvas.drawText(text, cx, cy + 2.5f * r, paint);
		}
	}
}
