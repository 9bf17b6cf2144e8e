package it.brinotor.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RadioButton;

/**
 * One segment of a SegmentController: a radio button drawn as a flat segment, without the radio
 * mark. mBackgroundType tells its place in the row (-1 left, 0 centre, 1 right); subclasses
 * choose the drawables for it in setBackground. initItem (called by the subclass constructors
 * once mBackgroundType is known) sets the text and the background.
 */
public class SegmentControllerButton extends RadioButton {

	private static final float DEFAULT_TEXT_SIZE_SP = 14f;

	protected int mBackgroundType = 0;

	public SegmentControllerButton(Context context) {
		super(context);
	}

	public SegmentControllerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected void initItem() {
		initItem(DEFAULT_TEXT_SIZE_SP);
	}

	/** size in sp. */
	protected void initItem(float size) {
		setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		setGravity(Gravity.CENTER);
		setBackground();
	}

	/** The plain segment: grey, darker when pressed, blue when checked. */
	protected void setBackground() {
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] { android.R.attr.state_checked }, new ColorDrawable(Color.rgb(2, 115, 225)));
		drawable.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(Color.rgb(90, 90, 90)));
		drawable.addState(new int[] { -android.R.attr.state_checked }, new ColorDrawable(Color.rgb(150, 150, 150)));
		setBackgroundDrawable(drawable, true);
	}

	/** Sets the segment background; with hideRadioMark the radio circle is removed too. */
	protected void setBackgroundDrawable(Drawable background, boolean hideRadioMark) {
		setBackgroundDrawable(background);
		if (hideRadioMark) {
			setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
			int pad = (int) (6 * getResources().getDisplayMetrics().density);
			setPadding(pad, pad, pad, pad);
		}
	}
}
