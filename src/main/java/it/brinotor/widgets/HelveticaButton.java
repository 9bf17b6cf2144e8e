/*
 * Every constructor ends in init, which swaps in the shared Helvetica typeface while keeping the
 * style, such as bold or italic, that the layout or theme set.
 */
package it.brinotor.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

/** A Button in Helvetica (see HelveticaFont). */
public class HelveticaButton extends Button {

	public HelveticaButton(Context context) {
		super(context);
		init(context);
	}

	public HelveticaButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HelveticaButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		Typeface tf = HelveticaFont.get(context);
		if (tf != null) {
			Typeface current = getTypeface();
			// With no current typeface the style is normal; when the font cannot load, the button
			// keeps its typeface.
			setTypeface(tf, current == null ? Typeface.NORMAL : current.getStyle());
		}
	}
}
