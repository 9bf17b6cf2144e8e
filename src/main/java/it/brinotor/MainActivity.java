/*
 * Hosts the map screen on the app's own NavActivity, forwarding lifecycle, touch, key and menu
 * callbacks to a CommonBase created in the constructor. After an activity result it reads the
 * saved map overlay: GOOGLE hands over to the Google Maps activity and finishes this one, while
 * other overlays switch an OSM layer on or off through the base. changeOverlay marks that
 * hand-over so onDestroy skips the base's teardown.
 */
package it.brinotor;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import it.brinotor.map.NMainView;
import it.brinotor.mapoptions.GoogleMapsMapOptionsActivity;
import it.brinotor.mapoptions.MapOptionsActivity;
import it.brinotor.mapoptions.MapOptionsWorker;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;

public class MainActivity extends NavActivity implements MainActivityInterface {
	
	private static final String TAG = MainActivity.class.getSimpleName();

	protected CommonBase mBase;
	Button undoB;
	/**
	 * Set only after the Google activity has been started; onDestroy then skips
	 * CommonBase.onDestroy.
	 */
	private boolean changeOverlay;
	
    public MainActivity() {
    	mBase = new CommonBase(this);
    }

    @Override
    protected void onCreate(Bundle bundle) {
	    super.onCreate(bundle);
		mBase.onCreate(bundle);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
		mBase.onConfigurationChanged(newConfig);
	}
	
    @Override
    protected void onResume() {
	    super.onResume();

		mBase.onResume();
    }

    @Override
    protected void onPause() {
		mBase.onPause();
        super.onPause();

    }  	

    @Override
	public boolean dispatchTouchEvent(MotionEvent ev) { 
		
		if (!mBase.dispatchTouchEvent(ev))
			return super.dispatchTouchEvent(ev);
		else
			return true;
	}

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A requestCode of -1 skips the base and only re-applies the overlay choice below.
		if (requestCode != -1)
			mBase.onActivityResult(requestCode, resultCode, data);
		SettingsData settings = SettingsData.getInstance(MainActivity.this);
		Intent currentIntent = getIntent();
		String action = "";
		
		if (currentIntent != null && currentIntent.getAction() != null)
			action = currentIntent.getAction();
		
		// When the activity was started with the sighting action, results leave the overlay
		// untouched.
		if (action.equalsIgnoreCase("it.brinotor.myinfo.SIGTH_ACTION")) {
			return;
		}
		
		MapOptionsWorker.MapOverlay mapOverlay = settings.mapOverlayV2;
		if (mapOverlay == MapOptionsWorker.MapOverlay.GOOGLE) {
			try { 
				Intent i = new Intent(getApplicationContext(), getGoogleActivity());
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.putExtra("WIND_OVERLAY", settings.windForecast);
				startActivity(i);
				changeOverlay = true;
				finish();
			} catch (NoClassDefFoundError e) {
				// If the Google Maps classes cannot be loaded, the app-wide flag is raised and OSM
				// is switched off instead; changeOverlay stays false, so this activity remains.
				Log.e(TAG, "message = "+e.toString(), e);
				BrinotorApplication.mNoGoogleClassFound = true;
				mBase.disableOSM();
			}
		}
		else {
			// OSM needs a real overlay code and a map not in S57 mode; null, NONE or S57 mode all
			// disable it.
			if (mapOverlay != null && mapOverlay != MapOptionsWorker.MapOverlay.NONE && !settings.selectedMap.isS57Mode()) {
				mBase.enableOSM(mapOverlay.getOverlayCode());
			}
			else {
				mBase.disableOSM();
			}
		}
	}

    private Class<?> getGoogleActivity() {
            // The map-options screen pairs with the Google map-options activity, any other
            // instance with GoogleMapsMainActivity.
            return this instanceof MapOptionsActivity ? GoogleMapsMapOptionsActivity.class : GoogleMapsMainActivity.class;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return mBase.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		mBase.onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);

		mBase.onRestoreInstanceState(savedInstanceState);

	}
	
	@Override
	protected void onDestroy() {
		// Listeners are unregistered in every case; the base is torn down only when no overlay
		// switch happened.
		mBase.unregisterRouteModeListeners();
		if (!changeOverlay)
			mBase.onDestroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		return mBase.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean superOnKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public CommonBase getBase() {
		return mBase;
	}

	@Override
	public Class<? extends View> getMainViewCls() {
		return NMainView.class;
	}

	public void moveUgcObject(View v) {
		mBase.moveUgcObject(v);
	}

	@Override
	protected void onNewIntent(final Intent intent) {

		mBase.onNewIntent(intent);
	}

	@Override
	public int getLayoutID() {
		return R.layout.mainscreen;
	}
}
