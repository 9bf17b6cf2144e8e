package it.brinotor.map;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose picture can be turned by an angle (e.g. the wind arrow in its balloon). With
 * the MATRIX scale type the image matrix already carries the turn and the angle is not applied
 * again.
 */
public class RotableImageView extends ImageView {

	private int angle;

	public RotableImageView(Context context) {
		super(context);
	}

	public RotableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RotableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Degrees clockwise. */
	public void setRotation(int degrees) {
		angle = degrees;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (angle == 0 || getScaleType() == ScaleType.MATRIX) {
			super.onDraw(canvas);
			return;
		}
		canvas.save();
		canvas.rotate(angle, getWidth() / 2f, getHeight() / 2f);
		super.onDraw(canvas);
		canvas.restore();
	}
}
