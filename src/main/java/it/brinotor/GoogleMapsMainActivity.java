/*
 * Hosts the map screen on a Google Maps MapActivity, forwarding almost every lifecycle, touch, key
 * and menu callback to a CommonBase built in the constructor. When the saved map overlay is GOOGLE
 * it configures the GoogleMapsMainView for it. If Google Maps classes fail to load, or the overlay
 * is no longer GOOGLE after an activity result, it starts the non-Google activity with
 * FLAG_ACTIVITY_CLEAR_TOP and finishes itself. The changeOverlay flag records such a hand-over so
 * onDestroy skips CommonBase.onDestroy. freeGoogleMapsMemoryOnDestroy, set from outside, makes
 * onDestroy clear static references inside the maps library by reflection.
 */
package it.brinotor;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.maps.MapActivity;

import it.brinotor.common.Utils;
import it.brinotor.map.GoogleMapsMainView;
import it.brinotor.mapoptions.GoogleMapsMapOptionsActivity;
import it.brinotor.mapoptions.MapOptionsActivity;
import it.brinotor.mapoptions.MapOptionsWorker;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class GoogleMapsMainActivity extends MapActivity implements MainActivityInterface {

	private static final String TAG = "GoogleMapsMainActivity";
	private CommonBase mBase;
	/**
	 * When set through setFreeGoogleMapsMemoryOnDestroy, onDestroy clears maps library statics by
	 * reflection; false leaves them untouched.
	 */
	private boolean freeGoogleMapsMemoryOnDestroy = false;
	/**
	 * Read in onDestroy, where a true value on API 8 and below stops destruction early with only
	 * onStop called.
	 */
	public boolean isMyInfo = false;
	/**
	 * Set when this activity hands over to the other map activity; onDestroy then skips
	 * CommonBase.onDestroy and keeps mBase.
	 */
	private boolean changeOverlay;

	public boolean dispatchTouchEvent(MotionEvent ev) { 

		// The base sees each touch first; true from it means consumed, so the framework dispatch
		// is skipped.
		if (!mBase.dispatchTouchEvent(ev))
			return super.dispatchTouchEvent(ev);
		else
			return true;
	}
	/**
	 * The map-options subclass falls back to the map-options screen, any other instance to
	 * MainActivity.
	 */
	private Class<?> getRegularActivity() {
		return this instanceof GoogleMapsMapOptionsActivity ? MapOptionsActivity.class : MainActivity.class;
	}
	
	public GoogleMapsMainActivity() {
		// Created here rather than in onCreate, so every callback, including those after the early
		// return in onCreate, finds a non-null base.
		mBase = new CommonBase(this);
	}

	@Override
	protected void onCreate(Bundle bundle) {
		try {
			super.onCreate(bundle);
			// A finishing activity skips all setup, including the base's onCreate.
			if (isFinishing()) {
				Log.d(TAG, "Activity being terminated");
				return;
			}
			mBase.onCreate(bundle);
			SettingsData settings = SettingsData.getInstance(GoogleMapsMainActivity.this);
			// Only the GOOGLE overlay needs the view configured; the cast throws
			// ClassCastException if the main view is another type, which the catch below handles.
			if (settings.mapOverlayV2 == MapOptionsWorker.MapOverlay.GOOGLE) {
				GoogleMapsMainView main = (GoogleMapsMainView)mBase.getMainView();
				main.setGoogleOverlay(settings.mapOverlayV2.getOverlayCode());
				main.setGoogle();
				main.invalidate();
			}
		} catch (NoClassDefFoundError e) {
			// Each of these failures (a missing Google Maps class, an illegal state or a wrong
			// view type) falls back to the regular activity.
			manageGoogleMapsException(e);
		} catch (IllegalStateException e) {
			manageGoogleMapsException(e);
		} catch (ClassCastException e) {
			manageGoogleMapsException(e);
		}

	}

	private void manageGoogleMapsException(Throwable e) {

		// Reports the stack trace in the background before switching away.
		new Utils().new SendStackTraceForIssue("ANDM-1980").execute(e);

		Intent mainActivity = new Intent(this, getRegularActivity());
		mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mainActivity);
		// Marks the switch so onDestroy does not tear down the base.
		changeOverlay = true;
		SettingsData settings = SettingsData.getInstance(GoogleMapsMainActivity.this);
		// Persists NONE so the overlay check in MainActivity does not route back to this activity.
		settings.mapOverlayV2 = MapOptionsWorker.MapOverlay.NONE;
		settings.doSave();
		finish();
	
	}
	
	private void broadcastChanges() {
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
		if (localBroadcastManager != null) {
			Intent attention = new Intent("handle_attention");
			attention.putExtra("shouldShowAttention", true);
			localBroadcastManager.sendBroadcast(attention);
		} 
	}
	
    public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
		mBase.onConfigurationChanged(newConfig);
	}
	
    @Override
    protected void onResume() {
            super.onResume();
            mBase.onResume();

            BrinotorApplication.setRightScreenSaverStatus();

            // if the app has been in background, ask for the attention alert
            final BrinotorApplication appl = (BrinotorApplication) getApplication();
            if(appl.isBackgroundDetected)
                    broadcastChanges();
            
            // Paired with startTransitionTimer in onPause.
            appl.stopTransitionTimer();
    }

    @Override
    protected void onPause() {
            // The base pauses before the framework's onPause, the reverse of the order in
            // onResume.
            mBase.onPause();
            super.onPause();
            BrinotorApplication.setScreenSaver(false);
            
            BrinotorApplication appl = (BrinotorApplication) getApplication();
            appl.startTransitionTimer();
    }  		

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		mBase.onActivityResult(requestCode, resultCode, data);
		SettingsData settings = SettingsData.getInstance(GoogleMapsMainActivity.this);
		// An options screen may have changed the overlay: anything but GOOGLE moves to the regular
		// activity, carrying the wind forecast setting as WIND_OVERLAY, while GOOGLE re-applies
		// the overlay code to the current view.
		if (settings.mapOverlayV2 != MapOptionsWorker.MapOverlay.GOOGLE) {
			Intent i = new Intent(getApplicationContext(), getRegularActivity());
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("WIND_OVERLAY", settings.windForecast);
			startActivity(i);
			changeOverlay = true;
			finish();
		}
		else {
			GoogleMapsMainView main = (GoogleMapsMainView)mBase.getMainView();
			main.setGoogleOverlay(settings.mapOverlayV2.getOverlayCode());
			main.setGoogle();
			main.invalidate();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return mBase.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The base writes its state before the framework saves the bundle.
		mBase.onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}


	@Override
	protected void onDestroy() {
		Log.w(TAG , "onDestroy(), myinfo: " + isMyInfo);
		int apiVer = android.os.Build.VERSION.SDK_INT;
		/*
		 * On API 8 and below, when opened from My Info, only stop the activity
		 * instead of destroying it, so that it stays in the stack.
		 */
		if(apiVer  <= 8 && isMyInfo) {
			Log.i(TAG, "Android version:" + apiVer);
			super.onStop();
			mBase = null;
			return;
		}

		// Route mode listeners are unregistered even when the base is kept for an overlay switch.
		mBase.unregisterRouteModeListeners();
		if (!changeOverlay) {
			mBase.onDestroy();
			mBase = null;
		}
		super.onDestroy();

		// Runs after super.onDestroy and does nothing unless freeGoogleMapsMemoryOnDestroy was
		// set.
		freeGoogleMapsMemory();
	}

	public void setFreeGoogleMapsMemoryOnDestroy(boolean free) {
		freeGoogleMapsMemoryOnDestroy = free;
	}

	/*
	 * Clears static references held by the Google Maps library via reflection
	 * so that their memory can be reclaimed.
	 */
	protected void freeGoogleMapsMemory() {
		if (freeGoogleMapsMemoryOnDestroy) {
			try {
				// Each step sits in its own try, so a class or field absent from the installed
				// maps library only skips that step; the same fields are tried under both the
				// plain and the android_maps_conflict_avoidance package names.
				Class<?> mapsClass = Class.forName("com.google.googlenav.datarequest.DataRequestDispatcher");
				Field f = mapsClass.getDeclaredField("instance");
				f.setAccessible(true);
				f.set(null, null);
			} catch (Exception e) {
			}
			try {
				Class<?> mapsClass = Class.forName("android_maps_conflict_avoidance.com.google.googlenav.datarequest.DataRequestDispatcher");
				Field f = mapsClass.getDeclaredField("instance");
				f.setAccessible(true);
				f.set(null, null);
			} catch (Exception e) {
			}

			SettingsData settings = SettingsData.getInstance(GoogleMapsMainActivity.this);
			// The tile repaint listener and tile object cache are cleared only when the Google
			// overlay is no longer selected.
			if (settings.mapOverlayV2 != MapOptionsWorker.MapOverlay.GOOGLE) {
				try {
					Log.i(TAG, "google map disabled");
					Class<?> mapsClass = Class.forName("com.google.googlenav.map.MapTile");
					Field f = mapsClass.getDeclaredField("repaintListener");
					f.setAccessible(true);
					f.set(null, null);
				} catch (Exception e) {
				}
				try {
					Class<?> tileClass = Class.forName("com.google.googlenav.map.Tile");
					Field fTileCache = tileClass.getDeclaredField("tileObjectCache");
					fTileCache.setAccessible(true);
					Object[] tileObjectCache = (Object[]) fTileCache.get(null);
					// Empties the cache array in place, leaving its length unchanged.
					for (int i = 0; i < tileObjectCache.length; i++) {
						tileObjectCache[i] = null;
					}
				} catch (Exception e) {
				}
			}

			try {
				Class<?> mapsClass = Class.forName("com.google.common.Log");
				Field f = mapsClass.getDeclaredField("logSaver");
				f.setAccessible(true);
				f.set(null, null);
			} catch (Exception e) {
			}		
			try {
				Class<?> mapsClass = Class.forName("android_maps_conflict_avoidance.com.google.common.Log");
				Field f = mapsClass.getDeclaredField("logSaver");
				f.setAccessible(true);
				f.set(null, null);
			} catch (Exception e) {
			}		

			try {
				Class<?> AudioM = Class.forName("android.media.AudioManager");
				Field f = AudioM.getDeclaredField("mContext");
				f.setAccessible(true);
				// Points the audio service's context at the application context instead of this
				// activity.
				f.set(getSystemService(AUDIO_SERVICE), getApplicationContext());
			} catch (Exception e) {
			}		


			try {
				Class<?> configClass = Class.forName("com.google.common.Config");
				Method[] m = configClass.getDeclaredMethods();
				for (int i = 0; i < m.length; i++) {}
				// Installs a fresh AndroidConfig built on the application context as the library's
				// global config.
				Method setC = configClass.getMethod("setConfig", new Class[] {Class.forName("com.google.common.Config")});
				Class<?> androidCClass = Class.forName("com.google.common.android.AndroidConfig");
				Constructor<?> constr = androidCClass.getConstructor(new Class[] {Class.forName("android.content.Context")});
				setC.invoke(null, new Object[] {constr.newInstance(getApplicationContext())});
			} catch (Exception e) {
			}	

			try {
				Class<?> configClass = Class.forName("android_maps_conflict_avoidance.com.google.common.Config");
				Method[] m = configClass.getDeclaredMethods();
				for (int i = 0; i < m.length; i++) {}
				Method setC = configClass.getMethod("setConfig", new Class[] {Class.forName("android_maps_conflict_avoidance.com.google.common.Config")});
				Class<?> androidCClass = Class.forName("android_maps_conflict_avoidance.com.google.common.android.AndroidConfig");
				Constructor<?> constr = androidCClass.getConstructor(new Class[] {Class.forName("android.content.Context")});
				setC.invoke(null, new Object[] {constr.newInstance(getApplicationContext())});
			} catch (Exception e) {
			}

			try {
				// For MapActivity's private mConfig, its context is cleared first and then the
				// field itself, both only when mConfig exists.
				Field mConfigField = MapActivity.class.getDeclaredField("mConfig");
				mConfigField.setAccessible(true);
				Object mConfig = mConfigField.get(this);
				if (mConfig != null) {
					Field mConfigContextField = mConfig.getClass().getDeclaredField("context");
					mConfigContextField.setAccessible(true);
					mConfigContextField.set(mConfig, null);
					mConfigField.set(this, null);
				}
			} catch (Exception e) {
			}

			// Requests a collection and finalization once the references are dropped.
			System.gc();
			System.runFinalization();
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		return mBase.onKeyDown(keyCode, event);
	}

	/**
	 * Required by MapActivity; false reports that no route is drawn on the map.
	 */
	protected boolean isRouteDisplayed() {
		return false;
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
		return GoogleMapsMainView.class;
	}

	public void moveUgcObject(View v) {
		mBase.moveUgcObject(v);
	}
	@Override
	public void onNewIntent(final Intent intent) {
		mBase.onNewIntent(intent);
		super.onNewIntent(intent);
	}


	@Override
	public int getLayoutID() {
		return R.layout.mainscreen;
	}
}
