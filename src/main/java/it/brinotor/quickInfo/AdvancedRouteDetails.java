/*
 * Portrait, title-less host for a RouteDetailsView that shows one route, either loaded from the
 * dbId extra or taken from RouteManager's current route. The activity implements
 * RouteDetailsContainer, so the view calls back into it for strings, intents, display metrics,
 * settings, the GPS start flag, sharing and finishing with a result code. Results return to the
 * caller through setResult with the codes below. Results that arrive with request code
 * DURATION_OR_CONSUME refresh the displayed figures.
 */
package it.brinotor.quickInfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;

import it.brinotor.common.Route;
import it.brinotor.common.Utils;
import it.brinotor.enm.routedetails.RouteDetailsContainer;
import it.brinotor.enm.routedetails.RouteDetailsView;
import it.brinotor.resources.R;
import it.brinotor.route.RouteManager;
import it.brinotor.settings.SettingsData;

public class AdvancedRouteDetails extends Activity implements RouteDetailsContainer{
    /**
     * Result and request codes shared with other screens; ROUTEMODIFIED is returned with a routeId
     * extra after a rename.
     */
    public static final int ROUTEMODIFIED = 100;
    public static final int ROUTEDELETED = 101;
    public static final int DURATION_OR_CONSUME = 102;
	public static final int SPEED = 103;
	public static final int CONSUME = 104;
	public static final int ROUTEDELETE = 105;

	public static final int BACKTOMAP = 200;


	
	
	private static final String TAG = "AdvancedRouteDetails";

	private RouteDetailsView routeDetailsView;
	private Route route;
	private int mActiveLeg;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// getExtras must be non-null here. Without a dbId extra, the view shows RouteManager's
		// current route.
		if(getIntent().getExtras().containsKey("dbId")){
			int routeId = getIntent().getExtras().getInt("dbId");  
			route = (Route) Utils.buildGenericItemFromId(this, routeId);
		}else{
			route = RouteManager.getRoute();
		}
		
		// A missing activeleg key reads as 0.
		mActiveLeg = getIntent().getExtras().getInt("activeleg");
		
		// With no route, the activity finishes without building a view, so routeDetailsView stays
		// null.
		if (route==null)
			finish();
		else {
			routeDetailsView = new RouteDetailsView((AdvancedRouteDetails)this, route);
			setContentView(routeDetailsView);			
		}		
	}
	 
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Only a SPEED or CONSUME result refreshes the route and footer figures; other result
			// codes are ignored.
			case DURATION_OR_CONSUME:
				switch(resultCode){
					case SPEED:
					case CONSUME:
						routeDetailsView.updateRouteInfo();
						routeDetailsView.updateFooterInfo();
						break;
				}
			break;			
		}		
	}
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// On a back-key press, the view first stores the edited name, and then the default key
		// handling runs.
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK))
			routeDetailsView.updateRouteName();
			
		return super.onKeyDown(keyCode, event);		
	}
	/**
	 * Checks the edited name, saves any rename, then opens ShareActivity. An empty name or a
	 * duplicate rename shows an error and stops before sharing.
	 */
	private void shareAction() {
			
		String originalName = route.getName();
		String currentName = routeDetailsView.getRouteName();
		
		
		if(currentName.length()==0){
			AlertDialog error = Utils.buildErrorForMessage(this,getString(R.string.error),getString(R.string.alert_insert_name));
			error.show();
		}  else {
				// An unchanged name still writes the route to the database before sharing.
				if(currentName.equals(route.getName())){
					// Name unchanged
					route.setName(originalName);
					route.commitOnDb(this);										
				} else {
					originalName = route.getName();
					route.setName(currentName);
					((Route)route).temp = false;
					boolean done = route.commitOnDb(this);
					if(!done){
						// route name already exists - restore the original name
						route.setName(originalName);																
						AlertDialog error = Utils.buildErrorForMessage(this,getString(R.string.error),getString(R.string.alert_route_already_exist));
						error.show();
						return;
					}else{
						Intent data = new Intent();
						Bundle b = new Bundle();
						b.putInt("routeId", route.dbId);
						data.putExtras(b);
						setResult(ROUTEMODIFIED, data);
					}
				}
				
				Bundle qiBundle = new Bundle();
				Intent intent = new Intent(this.getApplicationContext(), ShareActivity.class);
				
				// Without a dbId extra this reads 0, so ShareActivity receives 0 for a route taken
				// from RouteManager.
				int routeId = getIntent().getExtras().getInt("dbId"); 
				qiBundle.putInt("dbId", routeId);
				qiBundle.putInt("ActivityId", 0);
				intent.putExtras(qiBundle);
				startActivity(intent);
			
		}		
	}

	@Override
	public DisplayMetrics getDisplayMetrics() {
		return getResources().getDisplayMetrics();		
	}

	
	@Override
	public String getResourceString(int stringId) {
		return getString(stringId);		
	}

	@Override
	public Intent getNewIntent(Class<?> target) {
		return new Intent(AdvancedRouteDetails.this, target);		
	}

	@Override
	public void finishWithResult(int result) {
		setResult(result);
		finish();
		
	}

	@Override
	public void share() {
		shareAction();		
	}

	@Override
	public Context getContext() {		
		return AdvancedRouteDetails.this;
	}

	@Override
	public boolean getStartFromGpsStatus() {
		// The START_FROM_GPS flag defaults to false when it has never been written.
		return getSharedPreferences("BRINOTOR_SETTINGS_NavSkiEUFree", 0).getBoolean("START_FROM_GPS", false);		
	}
	
	@Override
	public void setStartFromGpsStatus(boolean start) {
		// commit writes the flag synchronously, so a following read sees the new value.
		getSharedPreferences("BRINOTOR_SETTINGS_NavSkiEUFree", 0).edit()
			.putBoolean("START_FROM_GPS", start).commit();
		
	}

	@Override
	public SettingsData getSettings() {
		return SettingsData.getInstance(this);
	}

	@Override
	public void setEasyView(boolean isChecked) {
	}

	@Override
	public int getActiveLeg() {
		return mActiveLeg;
	}
	
	public void setActiveLeg(int activeleg){
		mActiveLeg = activeleg;
	}

}
