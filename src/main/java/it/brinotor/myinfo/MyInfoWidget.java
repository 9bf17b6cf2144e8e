package it.brinotor.myinfo;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Missing class, written from its callers (MyInfoContainer): a widget of the "my info" grid,
 * showing one MyInfoItem.
 */
public abstract class MyInfoWidget extends FrameLayout {

	public MyInfoWidget(Context context) {
		super(context);
	}

	public abstract MyInfoItem getItem();
}
