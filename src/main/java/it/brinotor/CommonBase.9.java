package it.brinotor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import com.flurry.android.FlurryAgent;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.common.CommonShareData;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.NavItem;
import it.brinotor.common.NavLatLon;
import it.brinotor.common.Route;
import it.brinotor.common.Utils;
import it.brinotor.flurry.FlurryStrings;
import it.brinotor.geoViews.BlinkingView;
import it.brinotor.location.LocationButtonManager;
import it.brinotor.map.AutoZoomInfo;
import it.brinotor.map.MapInfos;
import it.brinotor.map.NMainView;
import it.brinotor.map.NMapView;
import it.brinotor.map.NOverlayView;
import it.brinotor.map.SightOverlay;
import it.brinotor.map.SkiRouteManager;
import it.brinotor.nativelib.NavManager;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.photoManagement.GeoPhoto;
import it.brinotor.quickInfo.ugc.UgcNetManager;
import it.brinotor.resources.R;
import it.brinotor.route.RouteManager;
import it.brinotor.settings.MenuActivity;
import it.brinotor.track.XYPlotHCS;
import it.brinotor.tutorial.TutorialActivity;
import it.brinotor.widgets.RouteButton;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import galberio.NavGeoPoint;
import galberio.navnetwork.NavBasemapsDownloader;
import galberio.navnetwork.NavTileManager;
import galberio.navtrack.Point3D;

/**
 * Central click and callback handler for the main map screen. It routes button clicks, ski route
 * state changes, track graph samples, basemap downloads, tokens and route mode changes through one
 * object that shares the map, overlay and activity fields.
 */
public class CommonBase implements View.OnClickListener, SkiRouteManager.RouteStatesListener, ServiceConnection,
		XYPlotHCS.SampleChangedListener,
		NavBasemapsDownloader.OnDownloadBasemapListener, // called when the regional basemap has
		// been installed,
		GetTokenInterface,
		RouteManager.OnRouteModeChangedListener

{
	private static final String TAG = CommonBase.class.getSimpleName();

	protected NMapView mapview = null;
	protected Activity mActivity;
	protected static MapInfos extents;
	private boolean sightEnabled = false;

	private static Bitmap iconBitmap;
	private String locationName = null;
	private static Uri picture;

	EditText searchBox;
	/* Managers */
	private LocationButtonManager locationButtonManager;

	private SightOverlay mSightOverlay;
	private CheckBox distanceButton;

	private NavTileManager tilesService;
	private boolean mIsBasemapDownloading = false; // true while a basemap is downloading

	private RouteButton routeButton;

	// views
	protected NOverlayView overlayView; // populated by subtypes, it's used
	// there.

	private Dialog mSpeedDialog, mElevationDialog, mTimeDialog, mDistanceDialog, mRunsDialog,
			mVerticalDialog;
	private int mapSide;
	protected NMainView mNMainView;

	@Override
	public void onClick(View v) {
		BrinotorApplication navApp = ((BrinotorApplication) BrinotorApplication.getApplication());
		CommonShareData.DistanceDataForRestore distanceDataSaver = navApp.mShareData.mDistanceData;

		switch (v.getId()) {
		// Ski Button on the right corner
		case R.id.routeButton:
			FlurryAgent.logEvent("Home Screen - route button pressed");
			if (mSightOverlay.getVisibility() == View.VISIBLE)
				FlurryAgent.logEvent(FlurryStrings.FLURRY_ROUTE_AND_CROSSHAIR_TOGETHER);
			manageRouteSki();
			break;

		case R.id.settingsButton:
			// Pin positions and the pin holding the balloon are saved before leaving the map, so
			// they can be restored on return. The search, camera and distance cases do the same.
			distanceDataSaver.storePinsPosition(overlayView.pin1.getPoint(),
					overlayView.pin2.getPoint());
			distanceDataSaver.storeWhichPinHasBalloon(overlayView.getPinIndexHavingBalloon());

			if (locationButtonManager != null)
				locationButtonManager.setUnlinkedMode();
			FlurryAgent.logEvent("4 - Home Screen - menu button pressed");

			Intent i = new Intent(mActivity.getApplicationContext(), MenuActivity.class);
			boolean enableSA = overlayView.isSingleAppEnabled();

			// The menu reports the download setting as active if single-app mode is on, a tile
			// download is running, or a basemap is downloading.
			if (tilesService != null) { // a running download also marks the download setting as active
				enableSA = (enableSA || tilesService.getStatus() == NavTileManager.Status.DOWNLOADING || mIsBasemapDownloading);
			}
			i.putExtra("SETTINGS_DOWNLOAD_ACTIVE", enableSA);
			i.putExtra("centerX", extents.getCenterX());
			i.putExtra("centerY", extents.getCenterY());
			i.putExtra("s57available", mNMainView.isInsideS57());

			String textScale = overlayView.getScaleTextValue();
			i.putExtra("scaleText", textScale);

			// The menu's result comes back to the activity with request code 50.
			mActivity.startActivityForResult(i, 50);
			mActivity.overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);

			break;
			// Ski Track Button
		case R.id.trackButton:
			FlurryAgent.logEvent("Home Screen - track button pressed");

			// If the location manager throws, the GPS checks are skipped and the track still
			// starts.
			try {
				final NLocationManager loc = NLocationManager.getInstance();
				if(!loc.isEnabled()){
					Utils.showGpsDisabledAlert(getMainActivity());
					break;
				}
				// A last GPS point of (0, 0) is treated as no fix, not as a real position.
				if(loc.getLastGpsPoint().equals(0, 0)){
					Utils.showGpsNoSignalAlert(getMainActivity());
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			manageTrackSki();
			break;
		case R.id.searchButton:
			// show tutorial on home if is not purchased
			distanceDataSaver.storePinsPosition(overlayView.pin1.getPoint(),
					overlayView.pin2.getPoint());
			distanceDataSaver.storeWhichPinHasBalloon(overlayView.getPinIndexHavingBalloon());

			// Without a purchased product the tutorial opens in place of the search, and the
			// search is not logged.
			if (!InAppProductsManager.getInstance().hasPurchasedProduct()) {
				showTutorial();
				break;
			}

			// The route search event is logged only while the route button is active in HCS mode.
			// Otherwise the home screen event is logged.
			boolean lognormal = true;
			try {
				RouteButton _routebutton = routeButton;
				if (_routebutton.isActiveHCS()) {
					lognormal = false;
					FlurryAgent.logEvent("Route - Search button pressed");
				}
			} catch (ClassCastException ex) {
				// ignore cast exception because is not an HCS. Log normal, i.e. Pro.
			}

			if (lognormal) {
				FlurryAgent.logEvent("Home Screen - search button pressed");
			}

			onSearchRequested();

			break;
		case R.id.camera:
			distanceDataSaver.storePinsPosition(overlayView.pin1.getPoint(), overlayView.pin2.getPoint());
			distanceDataSaver.storeWhichPinHasBalloon(overlayView.getPinIndexHavingBalloon());

			FlurryAgent.logEvent("Home Screen - camera button pressed");

			try {
				final NLocationManager loc = NLocationManager.getInstance();
				if(!loc.isEnabled()){
					Utils.showGpsDisabledAlert(getMainActivity());
					break;
				}
				if(loc.getLastGpsPoint().equals(0, 0)){
					Utils.showGpsNoSignalAlert(getMainActivity());
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			camera();

			break;

		case R.id.locationButton:
			setCenterOnLocationButtonClick();
			break;

		case R.id.distanceButton:
			mNMainView.getOverlayView().togglePins();
			setDistanceButton(mNMainView.getOverlayView().pinsEnabled());
			distanceDataSaver.storePinsPosition(overlayView.pin1.getPoint(),
					overlayView.pin2.getPoint());
			distanceDataSaver.storeWhichPinHasBalloon(overlayView.getPinIndexHavingBalloon());

			distanceDataSaver.storeDistanceButtonState(mNMainView.getOverlayView().pinsEnabled());
			break;

		case R.id.skigraphbutton:
			startSkiTrackActivity();
			break;

		case R.id.attentionButton:
			handleAttentionButton();
			break;
		case R.id.myInfoSearch:
			searchMarinas(false);
			break;
		case R.id.myInfoSearchButton:
			searchMarinas(true);
			break;

		// STATISTICS
		case R.id.ski_time_layout:
			FlurryAgent.logEvent("Track - Ski Time pressed");
			mTimeDialog.show();
			break;

		case R.id.ski_vertical_layout:
			FlurryAgent.logEvent("Track - Ski Vertical button pressed");
			mVerticalDialog.show();
			break;

		case R.id.ski_distance_layout:
			FlurryAgent.logEvent("Track - Ski Distance pressed");
			mDistanceDialog.show();
			break;

		case R.id.max_speed_layout:
			FlurryAgent.logEvent("Track - Max Speed button pressed");
			mSpeedDialog.show();
			break;

		case R.id.runs_layout:
			FlurryAgent.logEvent("Track - Runs button pressed");
			mRunsDialog.show();
			break;

		case R.id.elevation_layout:
			FlurryAgent.logEvent("Track - Elevation pressed");
			mElevationDialog.show();
			break;

		}// switch
	}

	private void showTutorial() {
		final Display display = getMainActivity().getWindowManager().getDefaultDisplay();
		// Determine dimensions of screen in px
		final int width = display.getWidth();
		final int height = display.getHeight();

		final Intent intent = new Intent(getMainActivity(), TutorialActivity.class);
		intent.putExtra("WIDTH", width);
		intent.putExtra("HEIGHT", height);
		// With a negative request code, Android delivers no result, so this behaves like a plain
		// startActivity.
		getMainActivity().startActivityForResult(intent, -1);
	}

	private void camera() {
		// Kept in a static field, so the photo URI is shared by every instance.
		picture = Utils.camera(mActivity);
	}

	/**
	 * Centres and zooms on a route or lift picked from a list and adds it to the ski route.
	 * Without "pointsJson" it adds the single point given by the X and Y extras.
	 */
	private void moveToRoute(Intent data,boolean autozoom){
		SkiRouteManager.getInstance().setOverlay(mNMainView.getOverlayView());
		SkiRouteManager.getInstance().setmListener(this);

		if (!routeButton.isSelected()) {
			showRouteMenu();
		}
		int lowerLeftX,lowerLeftY,upperLeftX,upperLeftY;

		Bundle bundle = data.getExtras();
		String json = bundle.getString("pointsJson"); // in json map format by 2 coords
		// The corners stay at -1 if the JSON is absent or fails to parse, because the exception is
		// swallowed below.
		lowerLeftX= lowerLeftY = upperLeftX = upperLeftY =-1;
		try{
			JSONObject pointsJSON=new JSONObject(json);
			JSONArray segments = pointsJSON.optJSONArray("segments");

			if (segments.length() == 0) {

				lowerLeftX = pointsJSON.getInt ("lowerLeftX");
				lowerLeftY =(int) pointsJSON.getInt("lowerLeftY");
				upperLeftX = pointsJSON.getInt ("upperLeftX");
				upperLeftY =(int) pointsJSON.getInt("upperLeftY");

			} else {


			// With segments present, the box runs from the first point of the first segment to the
			// last point of the last segment, whatever the field names say.
			JSONArray firstLine = segments.getJSONArray(0);
			int lineIndex = segments.length() - 1;
			JSONArray lastLine = null;
			if (lineIndex >= 0) {
				lastLine = segments.getJSONArray(lineIndex);
			}

			JSONObject firstPoint = firstLine.getJSONObject(0);

			JSONObject lastPoint = null;
			int pointIndex = 0;
			if(lastLine != null){
				pointIndex = lastLine.length() - 1;

				if(pointIndex < 0) pointIndex = 0;

				lastPoint = lastLine.getJSONObject(pointIndex);
			}
			lowerLeftX = (int)firstPoint.getInt ("X");
			lowerLeftY = (int)firstPoint.getInt("Y");
			upperLeftX = lowerLeftX;
			upperLeftY = lowerLeftY;
			if (lastPoint != null) {
				upperLeftX = (int)lastPoint.getInt ("X");
				upperLeftY = (int)lastPoint.getInt("Y");
				}

			}
		}catch(Exception e) {e.printStackTrace();}

		int maxX = Math.max(lowerLeftX, upperLeftX);
		int minX = Math.min(lowerLeftX, upperLeftX);
		int maxY = Math.max(lowerLeftY, upperLeftY);
		int minY = Math.min(lowerLeftY, upperLeftY);
		// Written as min plus half the span. For minX 100 and maxX 300 this gives x = 200.
		int x = minX + (maxX - minX) / 2;
		int y = minY + (maxY - minY) / 2;

		AutoZoomInfo info = new AutoZoomInfo();
		info.p = new Point(x,y);
		// consider also screen width and height
		float tmpZoom;
		// The span is measured against a third of the view and the larger axis wins, so the whole
		// span fits. For a 600-unit span on a 900 px wide view: 600 / 300 = 2.0.
		float xSheet = (float) (maxX - minX) / (float) (mNMainView.getWidth() / 3);
		float ySheet = (float) (maxY - minY) / (float) (mNMainView.getHeight() / 3);
		if (xSheet > ySheet)
			tmpZoom = xSheet;
		else
			tmpZoom = ySheet;

		info.zoom = tmpZoom;

		if (autozoom)
			mNMainView.setCenterForAutozoom(info, true, (float) maxX - minX,  (float) maxY - minY);

		overlayView.showLiftsBaloon( lowerLeftX, lowerLeftY,  upperLeftX,  upperLeftY);



		// State 0 means no route is under way, so one is started before a point is added.
		if (SkiRouteManager.getInstance().getCurrentState()==0)
			SkiRouteManager.getInstance().startRoute(overlayView);

		// Without pointsJson, the route point comes from the X and Y extras. Y is shifted by the
		// same offset moveTo uses.
		if (json == null){
			// Add next XY created from Nav Point Menu
			x = data.getExtras().getInt("X");
			y = data.getExtras().getInt("Y")
					- calcMoveToOffsetY(1.5f);

			// Read before setNextPoint so it reflects the state before this point is added. The
			// map is recentred only when the point is not the second one.
			boolean needCenter = !SkiRouteManager.getInstance().isNextSecondPoint();
			SkiRouteManager.getInstance().setNextPoint(new NavGeoPoint(x,y), overlayView);
			if (needCenter)
				mNMainView.setCenter(new Point(x, y), true);
		}

		try {
			final NLocationManager loc = NLocationManager.getInstance();
			// Auto-centre is turned off so GPS updates do not pull the map away from the point
			// just shown.
			loc.setAutoCenter(false);
		}catch(Exception e){
			Log.e(TAG, "Can't get the location manager");
		}
	}

	/**
	 * Shows a picked search result, photo or sight on the map with a balloon, optional outline and
	 * zoom.
	 */
	private void moveTo(Intent data) {
		// A recycled bitmap cannot be drawn, so it is dropped and the icon id is used instead.
		if(iconBitmap!=null)
			if(iconBitmap.isRecycled())
				iconBitmap = null;
		mapview.clearScreen();
		String url=null,cate=null;
		int catId = -1;
		String pointsJson = null;
		Bundle bundle = data.getExtras();
		try {
			url = bundle.getString("url");
			cate = bundle.getString("cat");
			catId = bundle.getInt("catId");
			pointsJson =data.getExtras().getString("pointsJson"); // in json map format

		} catch (Exception e) {
			e.printStackTrace();
		}

		int x = bundle.getInt("X");
		int y = bundle.getInt("Y") - calcMoveToOffsetY(1.5f);

		int iconid = bundle.getInt("iconid", -1);
		String title = bundle.getString("name");

		if (searchBox != null) {
			if (sightEnabled == true) {
				locationName = title;
				searchBox.setHint(title);
			}
		}

		Vector<String> latl = Utils.LatLongRep(NavManager.mMtoLatLong(new Point(
				x, y)));
		String latLong = latl.elementAt(0) + " " + latl.elementAt(1);
		// A result with a URL gets a NavItem balloon. Otherwise only the database id is kept on
		// the overlay.
		if (url != null) {
			NavItem item = new NavItem(x, y, -1, title, cate, (int) catId,
					url, iconid);
			mNMainView.getOverlayView().balNI = item;
			item.setIcon(iconBitmap);
		} else {
			mNMainView.getOverlayView().itemId = bundle.getInt("dbId");
		}
		int id1;
		Intent currentIntent = mActivity.getIntent();
		String action;
		if(currentIntent != null && currentIntent.getAction() != null)
			action = currentIntent.getAction();
		else
			action = "";
		// Sight-action launches centre the map and start ski pin requests instead of showing a
		// balloon.
		if (action.equalsIgnoreCase("it.brinotor.myinfo.SIGTH_ACTION") == true) {
			mNMainView.setCenter(new Point(x,y), false, true);
			mNMainView.startSKIPinThread();
			mNMainView.manageSkiPinRequests(x, y);
		} else {
			mNMainView.setCenter(new Point(x,y), true, true);

			boolean isPhoto = bundle.getBoolean("photo", false);
			// Balloon type is 0 by default and 10 for photos. Category 264 overrides both with 7.
			int baloonType = 0;
			if (isPhoto == false)
				baloonType = 0;
			else
				baloonType = 10;
			if (catId == 264)
				baloonType = 7;

			// Stays null when there is no JSON. A parse error part-way leaves the segments read so
			// far.
			Vector<Vector<Point3D>> pointsToDraw = null;
			if(pointsJson != null){
				try {
					JSONObject pointsJSON=new JSONObject(pointsJson);
					JSONArray segments = pointsJSON.getJSONArray("segments");
					pointsToDraw = new Vector<Vector<Point3D>>();
					for(int k = 0; k < segments.length(); k++){
						Vector<Point3D> seg = new Vector<Point3D>();
						JSONArray segment = segments.getJSONArray(k);
						/*
						 * address the case in which the polygon feature is
						 * represented by many. Pass all arrays to the
						 * overlayview.
						 */

						for (int i = 0; i < segment.length(); i++) {
							Point3D p = new Point3D(segment.getJSONObject(i)
									.getInt("X"), segment.getJSONObject(i)
									.getInt("Y"), 0);

							seg.add(p);
						}
						pointsToDraw.add(seg);
					}
				} catch(Exception e) {
				}
			}

			if (isPhoto == true) {
				id1 = bundle.getInt("dbId");
				GeoPhoto geoPhoto = (GeoPhoto) Utils.buildGenericItemFromId(
						mActivity, id1);
				String tmp = geoPhoto.getPhotoPath();
				// The balloon loads the "_small.jpg" file next to the photo, not the full image.
				tmp = tmp.concat("_small.jpg"); // here we load the small
				// version
				overlayView.setBaloon(x, y, -1, "", latLong, baloonType, tmp,
						pointsToDraw);
			} else if (iconBitmap != null) {
				mNMainView.getOverlayView().setBaloon(x, y, iconBitmap, title, latLong,
						baloonType, "", pointsToDraw);
			} else {
				mNMainView.getOverlayView().setBaloon(x, y, iconid, title, latLong,
						baloonType, "", pointsToDraw);
			}

			if (pointsJson != null) {
				try {
					JSONObject pointsJSON=new JSONObject(pointsJson);
					int difX1 = Math.abs(x-pointsJSON.getInt ("lowerLeftX"));
					int difX2 = Math.abs(x-pointsJSON.getInt("upperLeftX"));
					int difY1 = Math.abs(y-pointsJSON.getInt("lowerLeftY"));
					int difY2 = Math.abs(y-pointsJSON.getInt("upperLeftY"));
					int maxOff = Math.max(difX1, difX2);
					maxOff = Math.max(maxOff, difY1);
					maxOff = Math.max(maxOff, difY2);
					// zoom from the max distance in mm between the tapped point and
					// the bounding box of the geometry, relative to the map size in pixels
					float factor = 4;
					// Zoom grows with the farthest box corner from the tapped point. With maxOff
					// 500 and mapSide 1000: 4 * 500 / 1000 = 2.0.
					float fZ2 = (factor * maxOff / mapSide);
					AutoZoomInfo azi = new AutoZoomInfo();
					azi.p = new Point(x, y);
					azi.zoom = fZ2;
					mNMainView.setCenterForAutozoom(azi, true, 0);

				}
				catch(Exception e) {
				}
			}
			else
				mNMainView.setCenter(new Point(x,y), true, true);

			try{
				final NLocationManager loc = NLocationManager.getInstance();
				loc.setAutoCenter(false);
			}catch(Exception e){
				e.printStackTrace();
			}

		}

	}

	/**
	 * The previous bitmap is recycled only when a different one replaces it and it is not already
	 * recycled. Passing the same bitmap again keeps it. Passing null recycles the old one and
	 * clears the field.
	 */
	public static void setIconBitmap(Bitmap icon){
		if (iconBitmap != null && icon != iconBitmap){
			if(!iconBitmap.isRecycled()){
				iconBitmap.recycle();
				iconBitmap = null;
				System.gc();
			}
		}
		iconBitmap = icon;
	}

	/**
	 * Places the distance pins from the last GPS point to the chosen target and centres on the
	 * target. Null data is ignored.
	 */
	private void navTo(Intent data) {
		if (data != null) {
			try{
				int startX = NLocationManager.getInstance().getLastGpsPoint().x;
				int startY = NLocationManager.getInstance().getLastGpsPoint().y;
				mNMainView.getOverlayView().movePins(startX, startY,
						data.getExtras().getInt("X"),
						data.getExtras().getInt("Y"));
				mNMainView.setCenter(new Point(data.getExtras().getInt("X"),
						data.getExtras().getInt("Y")), true);

				if (overlayView != null) {
					if (overlayView.pinsEnabled()) {
						if (distanceButton != null)
							distanceButton.setChecked(true);
					}

				}

			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}


	/**
	 * Set a new active route from the route archive.
	 *
	 * If the route with the ID in the returned intent is already the current
	 * one and it is in edit mode, it is reloaded keeping the edit mode.
	 * Otherwise the current route, if any, leaves navigation or edit mode and
	 * is cleared, the new route is loaded from its ID and navigation mode is
	 * enabled, flagged as set from UDS when requestCode is 20.
	 *
	 * @param requestCode
	 * @param data
	 */
	private void setRoute(int requestCode, Intent data) {
		boolean fromScratch;
		int dbId = (int) data.getExtras().getInt("ID");
		if (RouteManager.hasRoute()
				&& dbId == RouteManager.getRoute().dbId) {
			Log.i(TAG + "/RM",
					String.format(
							"Current route %s is selected from archive",
							RouteManager.getRoute().toString()));
			// Selecting the current route does nothing unless it is in edit mode.
			if (RouteManager.getRoute().isInEditMode()) {
				Log.i(TAG + "/RM",
						"Current route is in edit mode, reloading.");
				RouteManager.disableEditMode();
				RouteManager.setRoute(RouteManager.loadRoute(dbId,
						mActivity.getApplicationContext()));
				RouteManager.enableEditMode();
			}
		} else {
			if (RouteManager.hasRoute()
					&& dbId != RouteManager.getRoute().dbId) {
				// The old route leaves navigation or edit mode before it is cleared.
				if (RouteManager.getRoute().isInNavigationMode()) {
					RouteManager.disableNavigationMode();
				} else if (RouteManager.getRoute().isInEditMode()) {
					RouteManager.disableEditMode();
				}
				RouteManager.clearRoute();
			}
			if (RouteManager.hasRoute())
				Log.e(TAG + "/RM",
						"Active route still exists: "
								+ RouteManager.getRoute().toString());
			Route r = RouteManager.loadRoute(dbId,
					mActivity.getApplicationContext());
			fromScratch = (requestCode == 20);
			RouteManager.setRoute(r);
			RouteManager
					.enableNavigationMode(fromScratch ? RouteManager.RouteStateFlag.SET_FROM_UDS
									: RouteManager.RouteStateFlag.NONE);
		}
	}


	private void moveToLatLon(Intent data) {
		NavLatLon latlon = NavLatLon.fromString(data
				.getStringExtra("location"));
		double lat = latlon.latitudeAsDouble();
		double lon = latlon.longitudeAsDouble();
		Point toMov = new Point();
		// The Location only carries latitude and longitude into latLongToMm.
		Location l = new Location("");
		l.setLatitude(lat);
		l.setLongitude(lon);
		NavManager.latLongToMm(l, toMov);
		mNMainView.setCenter(toMov, true);
		mNMainView.getOverlayView().setBaloon(toMov.x, toMov.y, latlon);

	}

	private void setDownloadInstallTileMode(boolean firstStart) {
		// The compass is unregistered before the map enters area-selection mode.
		if (mNMainView.isCompass())
				mNMainView.unregisterCompass();

		mNMainView.setSelectDownloadAreaMode(firstStart);

		checkAttention();
	}

	public void moveUgcObject(View view) {
		Log.i(TAG, "moveUgcObject " + view.getId());
		switch (view.getId()) {
		case R.id.apply:
			Point movePoint = overlayView.applyUgcMove();
			// The view tag holds the UGC object's unique id as a String.
			String uniqueID = (String) view.getTag();
			UgcNetManager instance = UgcNetManager.getInstance();
			// The forced discard is reset both on apply and on cancel.
			instance.setForceDiscardUpdate(false);
			instance.moveObjectTo(movePoint.x, movePoint.y, uniqueID, "",
					getUploadUgcDataCallback());

			if (overlayView.blinker != null) {
				overlayView.blinker.setXY(movePoint.x, movePoint.y);
				// The moved object blinks green three times at its new position.
				overlayView.blinker.start(3, BlinkingView.BlinkColor.GREEN);
			}
			overlayView.toggleUGCComponents(0, 0, "", "");
			mapview.refreshMap();

			break;

		case R.id.gps: // in mm
			Location l = getLocation();
			// A missing location or one at (0, 0) is treated as no signal, and the viewfinder is
			// not moved.
			if (l == null
					|| (l.getLatitude() == 0 && l.getLongitude() == 0)) {
				Utils.showGpsNoSignalAlert(mActivity);
				return;
			}
			Point tmpPoint = NavManager.latLongToMm(l);
			overlayView.moveViewFinderOnGps(tmpPoint.x, tmpPoint.y);
			mNMainView.setCenter(tmpPoint, false);

			break;
		case R.id.cancel:
			// Cancel hides the move controls without sending anything to the server.
			overlayView.toggleUGCComponents(0, 0, "", "");
			mapview.refreshMap();
			UgcNetManager instance2 = UgcNetManager.getInstance();
			instance2.setForceDiscardUpdate(false);
			break;
		}
	}

}
