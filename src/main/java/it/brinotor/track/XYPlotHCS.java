package it.brinotor.track;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.androidplot.xy.XYPlot;

import java.text.DecimalFormat;

/**
 * Track graph (altitude or speed over time) with a touch cursor. The samples of both graphs
 * and the touched position are kept in static state, so a touch on one graph moves the
 * cursor of the other one too. In playback the touched sample is reported to the listener.
 */
public class XYPlotHCS extends XYPlot {

	/** Told which sample the user moved to: ratio is 0..1 along the domain, sample is its time. */
	public interface SampleChangedListener {
		void onSampleChanged(double ratio, long sample);
	}

	private static final int ALTITUDE = 0;
	private static final int SPEED = 1;

	/** Values and times of the altitude (0) and speed (1) samples. */
	private static final Number[][] samples = new Number[2][];
	private static final Number[][] sampleTimes = new Number[2][];
	/** Touched position along the domain, 0..1; negative while nothing was touched. */
	private static double currentRatio = -1;

	private boolean isSpeed = true;
	private boolean isPlayback = false;
	private boolean showPunctualValue = false;
	private SampleChangedListener listener;
	private final Paint cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final DecimalFormat valueFormat = new DecimalFormat("0.#");
	/** Grid rectangle of the last drawing; null until drawn or after invalidateOldDraw. */
	private RectF lastGridRect;

	public XYPlotHCS(Context context, String title) {
		super(context, title);
		init();
	}

	public XYPlotHCS(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public XYPlotHCS(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		float scale = getResources().getDisplayMetrics().density;
		cursorPaint.setColor(Color.BLACK);
		cursorPaint.setStrokeWidth(2 * scale);
		valuePaint.setColor(Color.BLACK);
		valuePaint.setTextSize(12 * scale);
	}

	public void setListener(SampleChangedListener listener) {
		this.listener = listener;
	}

	public void setIsPlayback(boolean isPlayback) {
		this.isPlayback = isPlayback;
	}

	/** true for the speed graph (the default), false for the altitude graph. */
	public void setIsSpeed(boolean isSpeed) {
		this.isSpeed = isSpeed;
	}

	public void setShouldShowPunctualValue(boolean show) {
		this.showPunctualValue = show;
	}

	/** Colour of the cursor and of the value written beside it. */
	public void setColor(int color) {
		cursorPaint.setColor(color);
		valuePaint.setColor(color);
	}

	/** Keeps the samples drawn by the graph of the given kind (0 altitude, 1 speed). */
	public void setCurrentSamples(Number[] values, Number[] times, int kind) {
		synchronized (samples) {
			samples[kind] = values;
			sampleTimes[kind] = times;
		}
	}

	/** Drops what was measured on the last drawing, e.g. after a size change. */
	public void invalidateOldDraw() {
		lastGridRect = null;
		postInvalidate();
	}

	/**
	 * Moves the cursor to the x of a window-relative touch event. The bar view, when given, is
	 * redrawn too, so what it shows of the current sample follows the cursor.
	 */
	public void touched(MotionEvent ev, View bar) {
		int[] loc = new int[2];
		getLocationInWindow(loc);
		RectF grid = lastGridRect != null ? lastGridRect : getGraphWidget().getGridRect();
		float left = grid != null ? grid.left : 0;
		float width = grid != null ? grid.width() : getWidth();
		if (width <= 0) {
			return;
		}
		double ratio = (ev.getX() - loc[0] - left) / width;
		currentRatio = Math.max(0, Math.min(1, ratio));
		if (isPlayback && listener != null) {
			listener.onSampleChanged(currentRatio, timeAt(currentRatio));
		}
		invalidate();
		if (bar != null) {
			bar.invalidate();
		}
	}

	private int kind() {
		return isSpeed ? SPEED : ALTITUDE;
	}

	/** Time of the domain position ratio (0..1). */
	private long timeAt(double ratio) {
		Number min = getCalculatedMinX();
		Number max = getCalculatedMaxX();
		if (min == null || max == null) {
			Number[] t = sampleTimes[kind()];
			if (t == null || t.length == 0) return 0;
			min = t[0];
			max = t[t.length - 1];
		}
		return (long) (min.doubleValue() + ratio * (max.doubleValue() - min.doubleValue()));
	}

	/** Index of the sample nearest to time, or -1 without samples. */
	private int sampleIndexAt(long time) {
		Number[] t = sampleTimes[kind()];
		Number[] v = samples[kind()];
		if (t == null || v == null || t.length == 0) return -1;
		int best = 0;
		long bestDiff = Long.MAX_VALUE;
		for (int i = 0; i < t.length && i < v.length; i++) {
			long d = Math.abs(t[i].longValue() - time);
			if (d < bestDiff) {
				bestDiff = d;
				best = i;
			}
		}
		return best;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		RectF grid = getGraphWidget().getGridRect();
		if (grid != null) {
			lastGridRect = new RectF(grid);
		}
		if (currentRatio < 0 || lastGridRect == null) {
			return;
		}
		float x = (float) (lastGridRect.left + currentRatio * lastGridRect.width());
		canvas.drawLine(x, lastGridRect.top, x, lastGridRect.bottom, cursorPaint);
		if (showPunctualValue) {
			int i;
			Number value = null;
			synchronized (samples) {
				i = sampleIndexAt(timeAt(currentRatio));
				if (i >= 0) value = samples[kind()][i];
			}
			if (value != null) {
				String text = valueFormat.format(value.doubleValue());
				float w = valuePaint.measureText(text);
				float tx = x + 4 + w > lastGridRect.right ? x - 4 - w : x + 4;
				canvas.drawText(text, tx, lastGridRect.top + valuePaint.getTextSize(), valuePaint);
			}
		}
	}
}
