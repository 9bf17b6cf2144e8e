package it.brinotor.map;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.hcs.utils.TouchWrapper;

/**
 * Follows the pointers of the current touch event for the map's pinch zoom, and keeps whether a
 * multi-touch gesture is under way.
 */
public class PinchZoom {

	private final TouchWrapper touchWrapper;
	private MotionEvent current;
	private boolean multiTouch;

	public PinchZoom(TouchWrapper touchWrapper) {
		this.touchWrapper = touchWrapper;
	}

	public void setCurrentMotionEvent(MotionEvent event) {
		current = event;
	}

	public int getPointerCount() {
		return current == null ? 0 : touchWrapper.getPointerCount(current);
	}

	/** The positions of the first two pointers, the first only for one, or null without an event. */
	public PointF[] setPinchPoint() {
		int n = getPointerCount();
		if (n == 0) {
			return null;
		}
		int k = Math.min(n, 2);
		PointF[] points = new PointF[k];
		for (int i = 0; i < k; i++) {
			points[i] = new PointF(touchWrapper.getX(current, i), touchWrapper.getY(current, i));
		}
		return points;
	}

	public boolean getMultiTouch() {
		return multiTouch;
	}

	public void setMultiTouch(boolean multiTouch) {
		this.multiTouch = multiTouch;
	}

	public Matrix getTranslationMatrix(float x, float y) {
		Matrix m = new Matrix();
		m.setTranslate(x, y);
		return m;
	}
}
