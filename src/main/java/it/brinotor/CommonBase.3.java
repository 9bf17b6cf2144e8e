package it.brinotor;

import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import it.brinotor.account.AccountRequests;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.location.LocationButtonManager;
import it.brinotor.map.MapInfos;
import it.brinotor.map.NMainView;
import it.brinotor.map.NMapView;
import it.brinotor.map.NOverlayView;
import it.brinotor.map.SavedData;
import it.brinotor.map.SightOverlay;
import it.brinotor.map.SkiRouteManager;
import it.brinotor.mapoptions.MapOptionsActivity;
import it.brinotor.mapoptions.MapOptionsWorker;
import it.brinotor.resources.R;
import it.brinotor.route.RouteManager;
import it.brinotor.settings.SettingsData;
import it.brinotor.target.TargetCostants;
import it.brinotor.track.SkiTrackActivity;
import it.brinotor.track.XYPlotHCS;
import it.brinotor.weather.WindViewController;
import it.brinotor.widgets.RouteButton;
import it.brinotor.widgets.TrackButton;
import galberio.navnetwork.NavBasemapsDownloader;

/**
 * Shared controller behind the map activities; it wires the map, overlay, wind and route views to
 * the host activity and keeps the map extents in the static extents field.
 */
public class CommonBase implements View.OnClickListener,
		RouteManager.OnRouteModeChangedListener, ServiceConnection,
		SkiRouteManager.RouteStatesListener, NavBasemapsDownloader.OnDownloadBasemapListener,
		GetTokenInterface, XYPlotHCS.SampleChangedListener {

    private static final String TAG = CommonBase.class.getSimpleName();

	private boolean startup = false;
	protected NMapView mapview = null;
	Intent downloadService = null;
	protected static MapInfos extents;
	protected SharedPreferences mPreferences;
	private int mSavedLastX, mSavedLastY;
	protected Activity mActivity;
	private int trackID;
	public SettingsData settingsData;
	private TrackItem mActiveTrackItem;
	protected NOverlayView overlayView;
	private int mapSide;
	private int maxSide;
	private int offset;
	protected NMainView mNMainView;
	private RouteButton routeButton;
	private TextView routeDistance;
	private LinearLayout routeEditAdditionalControls;
	private SightOverlay mSightOverlay;
	private TrackButton trackButton;
	private CheckBox distanceButton;
	private CheckBox attentionButton;
	private LocationButtonManager locationButtonManager;
	private WindViewController winds;

	private AccountRequests mAccountRequests;
	private Handler mHandler;

	private void centerAppOnGpsPoint() {
		NLocationManager loc = null;

		try {
			loc = NLocationManager.getInstance();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// The last GPS point is used only when both coordinates are non-zero; a failed getInstance
		// leaves loc null, and the extents are then left unchanged.
		if (loc != null && loc.isEnabled()) {
			Point latestGpsPoint = loc.getLastGpsPoint();
			if (latestGpsPoint.x != 0 && latestGpsPoint.y != 0) {
				int tmpMapSize = extents.mapSize;
				double tmpMetersPerPixel = extents.metersPerPixel;
				// Both values must be positive, i.e. loadMap has already run; otherwise the offset
				// would be zero or negative.
				if (tmpMapSize > 0 && tmpMetersPerPixel > 0) {
					// Half the visible width in map units, e.g. mapSize 512 and metersPerPixel 10
					// give offset 2560, so the box spans 5120 around the fix.
					int offset = (int) (tmpMapSize * tmpMetersPerPixel / 2);
					extents.setWest((int) (latestGpsPoint.x - offset));
					extents.setNorth((int) (latestGpsPoint.y + offset));
					extents.setEast((int) (latestGpsPoint.x + offset));
					extents.setSouth((int) (latestGpsPoint.y - offset));
				}
			}
		}
	}

	protected void startSkiTrackActivity() {
		Intent profileIntent = new Intent(mActivity, SkiTrackActivity.class);
		profileIntent.putExtra("mSavedLastX", mSavedLastX);
		profileIntent.putExtra("mSavedLastY", mSavedLastY);
		profileIntent.putExtra("dbId", mActiveTrackItem.dbId);
		// The result comes back to the host activity under request code 60; mActiveTrackItem must
		// be non-null here.
		mActivity.startActivityForResult(profileIntent, 60);
	}

	private SavedData createOrLoadSavedData() {
		SavedData savedData = new SavedData("NavSkiEUFree");
		// A restored state updates the existing extents object in place, while the default branch
		// always replaces it with a new one.
		if (savedData.stateReaded() == true) {
			if (extents == null)
				extents = new MapInfos();
			extents.setWest(savedData.west);
			extents.setNorth(savedData.north);
			extents.setEast(savedData.east);
			extents.setSouth(savedData.south);
			trackID = savedData.trackID;
		} else {
			// No saved state: fall back to the default map extents
			extents = new MapInfos();
			extents.setWest(-847084);
			extents.setNorth(6860863);
			extents.setEast(3347220);
			extents.setSouth(2666559);
			trackID = 0;
		}
		return savedData;
	}

	private void setConsoleOnRotation(int orientation) {
        if (!Utils.isHDonTablet(mActivity)) {
        	// currently empty nothing to do here
        }
		
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		mNMainView.notifyConfigurationChanged(newConfig);
        if (!Utils.isHDonTablet(mActivity)) {
        }
	    // Posted so that the plots are looked up and invalidated after this call returns; either
	    // plot may be missing from the current layout.
	    mHandler.post(new Runnable() {

			@Override
			public void run() {
				XYPlotHCS altitudePlot = (XYPlotHCS)mActivity.findViewById(R.id.altitudePlot);
				XYPlotHCS speedPlot = (XYPlotHCS)mActivity.findViewById(R.id.speedPlot);
				if (speedPlot!=null) {
					speedPlot.invalidateOldDraw();
				}
				if (altitudePlot!=null) {
					altitudePlot.invalidateOldDraw();
				}
			}
		});
	    if (mAccountRequests != null) {
	    	mAccountRequests.updateDialogIfNecessary();
	    }
	};

	private void loadMap() {

		// mapSide and maxSide must be filled before they are copied into extents.
		setMapSize();
	    SettingsData appSettings = settingsData;

		sendMapParameters();

		extents.mapSize = mapSide;
		extents.maxSide = maxSide;
		Log.i(TAG, "MAXSIDE " + maxSide);
		Log.i(TAG, "MAPSIDE " + mapSide);
		// Derived from the current extents width, e.g. a width of 4,194,304 over a mapSize of 1024
		// gives 4096 per pixel.
		extents.metersPerPixel = (double) (extents.getEast() - extents.getWest()) / (double) extents.mapSize;

		// These three views stay null and are passed as null to the main view and the overlay.
		View distance = null;
		View bearing = null;
		View hideDistance = null;

		View scaleText = mActivity.findViewById(R.id.scaleText);
		View scaleLine = mActivity.findViewById(R.id.scaleLine);
		initMainView(false);
		mNMainView.setKey(TargetCostants.KEYS);
		mNMainView.setOwner(mActivity);
		mNMainView.setDistance(distance);
		mNMainView.setBearing(bearing);

		mNMainView.setScaleLine(scaleLine);
		mNMainView.setScaleText(scaleText);
	
		mNMainView.setExtents(extents);
		
		mNMainView.initS57Detector();
		mapview = new NMapView(mActivity, extents,false);
		// Loading GoogleMapsMainActivity can fail with NoClassDefFoundError when its classes are
		// unavailable; the application flag records that case.
		try {
			boolean instanceOfGoogleMaps = mActivity instanceof GoogleMapsMainActivity;
			if (instanceOfGoogleMaps){
				mNMainView.setMinMPP(1.2);
				mapview.setTransparent(true, false);
				mapview.setMinMPP(1.2);
			}
		}catch (NoClassDefFoundError e) {
			BrinotorApplication.mNoGoogleClassFound = true;
		}
		mNMainView.addView(mapview);
		mNMainView.setMapView(mapview);
		winds = new WindViewController(mActivity, null);
		winds.setExtents(extents);
		mNMainView.addView(winds);
		overlayView = new NOverlayView(mActivity, extents, distance, bearing,
				hideDistance);

		Button undo = (Button) mActivity.findViewById(R.id.routeUndoButton);
		mNMainView.setUndoButton(undo);

		routeEditAdditionalControls = (LinearLayout) mActivity.findViewById(R.id.routeEditAdditionalControls);
		mNMainView.setRouteLayout(routeEditAdditionalControls);

		routeDistance = (TextView) mActivity.findViewById(R.id.routeText);
		mNMainView.setRouteDistance(routeDistance);

		overlayView.setSpeedLabel((LinearLayout) mActivity.findViewById(R.id.speed_layout), true);

		mNMainView.addView(overlayView);
		overlayView.setScaleLine(scaleLine);
		overlayView.setScaleText(scaleText);
		overlayView.setWinds(winds);
		mSightOverlay = (SightOverlay)mActivity.findViewById(R.id.sightOverlay);
		mNMainView.setObject(overlayView, winds, mSightOverlay);
		ImageButton zoomUp = (ImageButton) mActivity.findViewById(R.id.zoomup);
		ImageButton zoomDown = (ImageButton) mActivity.findViewById(R.id.zoomdown);
		ImageButton camera = (ImageButton) mActivity.findViewById(R.id.camera);

		// Zoom clicks go to the main view; the other buttons are handled by this class.
		zoomUp.setOnClickListener(mNMainView);
		zoomDown.setOnClickListener(mNMainView);
		camera.setOnClickListener(this);

		View settings = mActivity.findViewById(R.id.settingsButton);
		ImageButton search = (ImageButton) mActivity.findViewById(R.id.searchButton);

		locationButtonManager = new LocationButtonManager(this, overlayView);
		trackButton = (TrackButton) mActivity.findViewById(R.id.trackButton);
		distanceButton = (CheckBox) mActivity.findViewById(R.id.distanceButton);
		routeButton = (RouteButton) mActivity.findViewById(R.id.routeButton);
		mNMainView.setLocationButtonManager(locationButtonManager);

		settings.setOnClickListener(this);
		search.setOnClickListener(this);
		trackButton.setOnClickListener(this);
		distanceButton.setOnClickListener(this);
		routeButton.setOnClickListener(this);
		attentionButton = (CheckBox) mActivity.findViewById(R.id.attentionButton);
		// The attention button is optional in the layout, unlike the views above, which are
		// dereferenced directly.
		if (attentionButton != null) {
			attentionButton.setOnClickListener(this);
		}

		setupOverlayAndLogo(appSettings);

		if (!appSettings.windForecast)
			disableForecast();

	    checkNavigationModule();

	    final int orientation = mActivity.getResources().getConfiguration().orientation;
		setConsoleOnRotation(orientation);
		

		// A saved track is reopened only when no track was recovered (-1) and the saved id is
		// positive.
		if ((getRecoveredTrackID() == -1) && (trackID > 0))
			setTrack(trackID, true);
	}

	public void setLeftOffset(int offset){
		ViewGroup footerLayout = (ViewGroup) mActivity.findViewById(R.id.footerLayout);
		// footerLayout must sit in a RelativeLayout, or this cast fails.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) footerLayout.getLayoutParams();
        layoutParams.leftMargin = offset;
        layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        footerLayout.requestLayout();
	}
	
	public void setupOverlayAndLogo(SettingsData appSettings){
		boolean shouldConsiderMainView = false;

		try {
			// MapOptionsActivity is excluded even when it is also one of the main activity types.
			if ( (mActivity instanceof MainActivity || mActivity instanceof GoogleMapsMainActivity) && !(mActivity instanceof MapOptionsActivity) ){
				shouldConsiderMainView = true;
			}
		} catch (Exception e) {
			if ((mActivity instanceof MainActivity) && !(mActivity instanceof MapOptionsActivity) ){
				shouldConsiderMainView = true;
			}
			BrinotorApplication.mNoGoogleClassFound = true;
		}
		setupOverlayAndLogoForMainView(appSettings, shouldConsiderMainView);
	}

	public void setupOverlayAndLogoForMainView(SettingsData appSettings, boolean shouldConsiderMainView){
		ImageView googleLogo = (ImageView)mActivity.findViewById(R.id.googleLogo);
		boolean instanceOfGoogleMaps = false;
		try {
			instanceOfGoogleMaps = mActivity instanceof GoogleMapsMainActivity;
		}catch (NoClassDefFoundError e) {
			BrinotorApplication.mNoGoogleClassFound = true;
		}
		googleLogo.setVisibility(instanceOfGoogleMaps ? View.VISIBLE : View.INVISIBLE);
		
		// && binds tighter than ||, so this reads: (overlay is neither BING nor TERRAIN) or (S57
		// map selected and main view considered). Otherwise the overlay's OSM layer is enabled.
		if (appSettings.mapOverlayV2 != MapOptionsWorker.MapOverlay.BING
				&& appSettings.mapOverlayV2 != MapOptionsWorker.MapOverlay.TERRAIN
				|| appSettings.selectedMap.isS57Mode() && shouldConsiderMainView) {
			if (mNMainView.isOSMEnalbed()) {
				Log.d(TAG, "disableOSM");
				disableOSM();
				if (!instanceOfGoogleMaps)
					googleLogo.setVisibility(View.INVISIBLE);
			}

			if (shouldConsiderMainView){
				Intent restart = null;
				try {
					if (appSettings.selectedMap.isS57Mode() && mActivity instanceof GoogleMapsMainActivity) {
						restart = new Intent(mActivity,  MainActivity.class);
					}
				}
				catch (NoClassDefFoundError e) {
					BrinotorApplication.mNoGoogleClassFound = true;
				}
				// Only an S57 map shown in the Google Maps activity restarts into MainActivity;
				// both transitions are set to 0 so that the switch is not animated.
				if (restart != null) {
					restart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mActivity.finish();
					mActivity.overridePendingTransition(0, 0);
					mActivity.startActivity(restart);
					mActivity.overridePendingTransition(0, 0);
				}
			}
		}
		else {
			enableOSM(appSettings.mapOverlayV2.getOverlayCode());
		}
	}

    private void checkNavigationModule() {
    	boolean isNavigationModule = Utils.isNavigationModuleAvailable(mActivity);

    	if (isNavigationModule == true) {
		    if (routeEditAdditionalControls != null)
			    routeEditAdditionalControls.setVisibility(View.GONE);

		    routeEditAdditionalControls = (LinearLayout) mActivity.findViewById(R.id.routeEditAdditionalControls);
		    Button undo = (Button) mActivity.findViewById(R.id.routeUndoButton);
			mNMainView.setUndoButton(undo);
	    }
		// The overlay gets the route controls whether or not the navigation module is present.
		overlayView.setRouteLayout(routeEditAdditionalControls);
	}

	public void setMapSize() {
		mapSide = BrinotorApplication.getAppConfig().getBitmapSize();
		maxSide = BrinotorApplication.getAppConfig().getScreenSize();
	}

	private void startDownloadService() {
		boolean firstDone = mPreferences.getBoolean("FIRSTDOWNLOADSTARTED",
				false);
		mActivity.startService(downloadService);
		// Download-install mode is entered only during startup and before the first download was
		// recorded; the receiver is registered on every call.
		if (firstDone == false && startup) {
			mNMainView.setDownloadInstallMode();
		}
		mNMainView.registerSKIReceiver();

	}
}
