package it.brinotor.geoViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import it.brinotor.common.GeoItems;

/**
 * Marks a map point by blinking a ring on it a number of times (green for a place found, red for
 * an error, blue for user content moved), then hides itself.
 */
public class BlinkingView extends GeoItemView {

	public enum BlinkColor {
		GREEN(Color.rgb(0x2e, 0xa0, 0x3c)), RED(Color.rgb(0xd9, 0x1e, 0x1e)), BLUE(Color.rgb(0x1e, 0x64, 0xd9));

		final int color;

		BlinkColor(int color) {
			this.color = color;
		}
	}

	private static final long HALF_PERIOD_MS = 300;
	private static final int SIDE_DP = 48;

	private int color = BlinkColor.GREEN.color;
	private int phasesLeft;
	private boolean lit;

	private final Runnable blink = new Runnable() {
		@Override
		public void run() {
			if (phasesLeft <= 0) {
				lit = false;
				setVisibility(INVISIBLE);
				return;
			}
			phasesLeft--;
			lit = !lit;
			invalidate();
			postDelayed(this, HALF_PERIOD_MS);
		}
	};

	public BlinkingView(Context context, GeoItems item) {
		super(context, item);
		setVisibility(INVISIBLE);
	}

	/** Blinks times times in the given colour. */
	public void start(int times, BlinkColor blinkColor) {
		removeCallbacks(blink);
		color = blinkColor.color;
		phasesLeft = times * 2;
		lit = false;
		setVisibility(VISIBLE);
		post(blink);
	}

	@Override
	public boolean isItemMovable() {
		return false;
	}

	@Override
	public int getSuggestedMinimumWidth() {
		return (int) (SIDE_DP * density);
	}

	@Override
	public int getSuggestedMinimumHeight() {
		return getSuggestedMinimumWidth();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!lit) {
			return;
		}
		float r = Math.min(getWidth(), getHeight()) / 2f - 2 * density;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4 * density);
		paint.setColor(color);
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, paint);
	}
}
