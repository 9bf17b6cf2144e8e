/*
 * Draws a red ring with a cross through it, centred in the view and scaled by screen density.
 */
package it.brinotor.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** The cross-hair of the quick-info sight: a ring with a cross through its centre. */
public class SightView extends View {

	/**
	 * Default side in dp; at density 2 this measures 80 pixels.
	 */
	private static final int SIDE_DP = 40;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;

	public SightView(Context context) {
		this(context, null);
	}

	public SightView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2 * density);
		paint.setColor(Color.rgb(0xd9, 0x1e, 0x1e));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int side = (int) (SIDE_DP * density);
		// resolveSize keeps that side unless the parent's spec fixes or caps a smaller one.
		setMeasuredDimension(resolveSize(side, widthMeasureSpec), resolveSize(side, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// Trimming by twice the density keeps the 2 dp stroke inside the view: an 80-pixel view at
		// density 2 gives r 36, a ring of radius 18, and cross arms ending 4 pixels from each
		// edge.
		float r = Math.min(cx, cy) - 2 * density;
		canvas.drawCircle(cx, cy, r / 2f, paint);
		canvas.drawLine(cx - r, cy, cx + r, cy, paint);
		canvas.drawLine(cx, cy - r, cx, cy + r, paint);
	}
}
