package it.brinotor.infos;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import it.brinotor.MainActivity;

/**
 * Missing class, written from its callers (MenuActivity "snow report", MyInfoContainer wind
 * widget, CommonBase): the snow report screen. It hosts the map (MainActivity) as its child, which
 * CommonBase then runs in "my info" mode: with this activity's action (the wind overlay,
 * it.brinotor.myinfo.WIND_ACTION with the "xy" extra) or, without one, in sight mode
 * (it.brinotor.myinfo.SIGTH_ACTION). "noTitle" hides the title bar. The screen closes with its child.
 */
@SuppressWarnings("deprecation")
public class InfoActivity extends ActivityGroup {

	static final String SIGHT_ACTION = "it.brinotor.myinfo.SIGTH_ACTION";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (getIntent().getBooleanExtra("noTitle", false))
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		Intent map = new Intent(this, MainActivity.class);
		String action = getIntent().getAction();
		map.setAction(action != null && action.length() > 0 ? action : SIGHT_ACTION);
		if (getIntent().getExtras() != null)
			map.putExtras(getIntent().getExtras());
		Window child = getLocalActivityManager().startActivity("map", map);
		setContentView(child.getDecorView());
	}
}
