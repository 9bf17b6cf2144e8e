package it.brinotor.invitation;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Missing class, written from its callers (NMainView): the border line drawn along the invitation
 * bars on the map.
 */
public class BorderView {

	private final View view;

	public BorderView(Activity activity) {
		view = new View(activity);
		view.setBackgroundColor(0xFF000000);
		int height = Math.max(1, (int) (2 * activity.getResources().getDisplayMetrics().density));
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
	}

	public View getView() {
		return view;
	}
}
