package it.brinotor.myinfo;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Missing class, written from its callers (MyInfoContainer): an empty slot of the "my info" grid,
 * drawn behind the widgets.
 */
public class EmptyWidget extends FrameLayout {

	public EmptyWidget(Context context) {
		super(context);
	}
}
