package it.brinotor.widgets;

import android.content.Context;
import android.util.AttributeSet;

import it.brinotor.resources.R;

/**
 * The route button of the main screen menu, in one of three states: NORMAL (no route),
 * SELECTED (a route chosen, its balloon not shown) and ACTIVE (route console and actions).
 */
public class RouteButton extends HelveticaButton {

	public static final int NORMAL = 0;
	public static final int SELECTED = 1;
	public static final int ACTIVE = 2;

	/** -1 so that the constructors' setRouteState(NORMAL) is applied. */
	private int state = -1;

	public RouteButton(Context context) {
		super(context);
		setRouteState(NORMAL);
	}

	public RouteButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setRouteState(NORMAL);
	}

	public RouteButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setRouteState(NORMAL);
	}

	public int getRouteState() {
		return state;
	}

	/** SELECTED and ACTIVE both count as selected. */
	@Override
	public boolean isSelected() {
		return state == SELECTED || state == ACTIVE;
	}

	public boolean isActiveHCS() {
		return state == ACTIVE;
	}

	public void setRouteState(int newState) {
		if (state == newState) {
			return;
		}
		state = newState;
		setText(R.string.route);
		switch (newState) {
		case SELECTED:
			setBackgroundResource(R.drawable.ui_track_button_on);
			break;
		case ACTIVE:
			setBackgroundResource(R.drawable.ui_track_button_on_active);
			break;
		default:
			setBackgroundResource(R.drawable.ui_track_button);
			break;
		}
	}
}
