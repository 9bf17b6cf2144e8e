package it.brinotor.geoViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import it.brinotor.common.WayPoint;

/**
 * A route waypoint: a numbered disc centred on its point (green first, red last, blue between,
 * with a ring when selected). While dragged it is drawn enlarged (setLens) until resetLens.
 */
public class WayPointView extends GeoItemView {

	/** Side of a waypoint disc in dp. */
	private static final int SIDE_DP = 28;
	private static int side = -1;

	protected boolean lens;

	public WayPointView(Context context, WayPoint wayPoint) {
		super(context, wayPoint);
		side = (int) (SIDE_DP * density);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	/** Height of a waypoint view in pixels. */
	public static int getMinimumHeightHCS() {
		return side > 0 ? side : SIDE_DP;
	}

	protected WayPoint wayPoint() {
		return (WayPoint) item;
	}

	/** The scale of the disc inside the view. */
	protected float discScale() {
		return lens ? 1.0f : 0.75f;
	}

	@Override
	public int getSuggestedMinimumWidth() {
		return getMinimumHeightHCS();
	}

	@Override
	public int getSuggestedMinimumHeight() {
		return getMinimumHeightHCS();
	}

	/** Drawn enlarged while the user drags it. */
	public void setLens() {
		lens = true;
		invalidate();
	}

	public void resetLens() {
		lens = false;
		invalidate();
	}

	protected int discColor() {
		WayPoint wp = wayPoint();
		if (wp.isFirst()) {
			return Color.rgb(0x2e, 0xa0, 0x3c);
		}
		if (wp.isLast()) {
			return Color.rgb(0xd9, 0x1e, 0x1e);
		}
		return Color.rgb(0x1e, 0x6f, 0xd9);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		WayPoint wp = wayPoint();
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float r = Math.min(getWidth(), getHeight()) / 2f * discScale();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(discColor());
		canvas.drawCircle(cx, cy, r, paint);
		if (wp.isSelect()) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2 * density);
			paint.setColor(Color.YELLOW);
			canvas.drawCircle(cx, cy, r - density, paint);
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		paint.setTextSize(r);
		canvas.drawText(String.valueOf(wp.getNo() + 1), cx, cy + r / 3f, paint);
	}
}
