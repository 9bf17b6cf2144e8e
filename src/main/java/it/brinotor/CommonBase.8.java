package it.brinotor;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import com.flurry.android.FlurryAgent;
import it.brinotor.account.AccountRequests;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.broadcast.DataReceiver;
import it.brinotor.common.ConnectionBroadcastReceiver;
import it.brinotor.common.GeoItems;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.digitalSearch.route.AdvancedRouteSearch;
import it.brinotor.digitalSearch.route.RouteSearch;
import it.brinotor.localbanner.GetBanner;
import it.brinotor.managers.UpdateManager;
import it.brinotor.map.ChartSelectorHandler;
import it.brinotor.map.MapInfos;
import it.brinotor.map.NMainView;
import it.brinotor.map.NMapView;
import it.brinotor.map.NOverlayView;
import it.brinotor.map.SavedData;
import it.brinotor.map.SkiRouteManager;
import it.brinotor.menu.MenuCommand;
import it.brinotor.myinfo.MyInfosManager;
import it.brinotor.myinfo.SkiMyInfoManager;
import it.brinotor.quickInfo.AdvancedRouteDetails;
import it.brinotor.quickInfo.RouteDetailsActivity;
import it.brinotor.quickInfo.ugc.UgcNetManager;
import it.brinotor.resources.R;
import it.brinotor.route.RouteManager;
import it.brinotor.track.TrackService;
import it.brinotor.track.XYPlotHCS;
import it.brinotor.uds.UdsManager;
import it.brinotor.weather.WindViewController;
import it.brinotor.widgets.ActionWidgetFactory;
import it.brinotor.widgets.RouteButton;
import it.brinotor.widgets.TrackButton;
import it.brinotor.widgets.handset.ActionSheet;
import galberio.navnetwork.NavBasemapsDownloader;
import galberio.navnetwork.NavTileManager;

/**
 * Controller shared by the main map activities. It holds the host activity in mActivity and acts
 * as click, route-state, service-connection, plot, basemap-download, token and route-mode
 * listener. onPause releases what the resumed screen acquired.
 */
public class CommonBase implements View.OnClickListener,
		SkiRouteManager.RouteStatesListener, ServiceConnection, XYPlotHCS.SampleChangedListener,
		NavBasemapsDownloader.OnDownloadBasemapListener, GetTokenInterface,
		RouteManager.OnRouteModeChangedListener {
	private static final String TAG = CommonBase.class.getSimpleName();
	protected Activity mActivity;
	protected NMainView mNMainView;
	protected NMapView mapview = null;
	protected static MapInfos extents;
	protected NOverlayView overlayView;
	protected SharedPreferences mPreferences;
	private LinearLayout myInfoL;
	private boolean sightEnabled = false;
	private boolean tideAndCurrentEnabled = false;
	private boolean isExiting = false;
	private boolean windEnabled = false;
	private WindViewController winds;
	private boolean mDontReloadExtents = false;
	private boolean isInitialStartup = false;
	private UpdateManager updateManager;
	private ConnectionNotifier connectionNotifier;
	private SkiRouteManager mRouter;
	private Runnable delayedShowAction;
	private Handler delayedHandler;
	private TrackService mTrackService;
	private boolean playbackMode = false;
	private TrackItem mActiveTrackItem;
	private int trackID;
	private boolean doNotSaveMapInfo;
	private boolean startup = false;
	private TrackButton trackButton;
	private RouteButton routeButton;
	private AccountRequests mAccountRequests;
	private GetBanner mBanner;
	private Runnable bannerRunnable;
	private ChartSelectorHandler chartSelectorHandler;
	private Handler mHandler;
	private NavTileManager tilesService;
	private DataReceiver mDataReceiver;
	LocalBroadcastManager mBroadcastManager;

	public void onPause() {
		Log.w(TAG, "onPause(): " + toString());
		// Drops a pending delayed show so it cannot run against a paused activity.
		if (delayedHandler != null && delayedShowAction != null)
			delayedHandler.removeCallbacks(delayedShowAction);
		// This runs on the first pause after an initial start only. The flag is cleared first, and
		// "initialStart" is persisted as false so later starts skip the update receiver.
		if (isInitialStartup) {
			isInitialStartup = false;
			mBroadcastManager.unregisterReceiver(updateReceiver);
			updateManager = null;
			SharedPreferences.Editor edit = mPreferences.edit();
			edit.putBoolean("initialStart", false);
			edit.commit();
		}
		ConnectionBroadcastReceiver.removeNotifier(connectionNotifier);
		activateUgc(false);
		mRouter.setmListener(null);
		mRouter.setOverlay(null);
		mNMainView.unregisterSKIReceiver();
		mapview.destroyDrawingThread();
		overlayView.setHandler(null);
		if (startup) {
			mHandler.removeCallbacks(bannerRunnable);
			startup = false;
		}
		if (mBanner != null) {
			mBanner.quit();
		}
		if (mAccountRequests != null)
			mAccountRequests.stopRequestsThread();
		UgcNetManager instance = UgcNetManager.getInstance();
		instance.setForceDiscardUpdate(true);
		instance.clearUploadRequest();
		instance.stopUgcThread();
		// trackId carries the active route's dbId and stays -1 unless that id is positive.
		// activeTrack falls back to the trackID field when no track item is active. For example,
		// with no route and an active item of dbId 7, SavedData receives -1 and 7.
		int trackId = -1;
		int activeTrack = trackID;
		if (mActiveTrackItem != null) 
			activeTrack = mActiveTrackItem.dbId;
		if (getActiveRoute() != null && getActiveRoute().dbId > 0) 
			trackId = getActiveRoute().dbId;
		// Map state is not saved in playback mode. Pin coordinates are stored only while pins are
		// enabled, otherwise as -1. doNotSaveMapInfo suppresses only the write; the balloon is
		// still hidden.
		if (!playbackMode && mNMainView != null) {
			SavedData data; 
			// This local comes from the main view and shadows the overlayView field inside this
			// block.
			NOverlayView overlayView = mNMainView.getOverlayView();
			if (overlayView != null && overlayView.pinsEnabled()) {
				GeoItems item1, item2;
				item1 = overlayView.pin1.item;
				item2 = overlayView.pin2.item;
				data = new SavedData(extents, 
					trackId, activeTrack, true, item1.getX(), item1.getY(), item2.getX(), item2.getY(),
					"NavSkiEUFree");
			}
			else {
				data = new SavedData(extents, 
					trackId, activeTrack, false, -1, -1, -1, -1, "NavSkiEUFree");
			}
			if (overlayView != null) 
				overlayView.hideBaloon();
			if (!doNotSaveMapInfo )
				data.doSave();
		}
		mDontReloadExtents = false;
		// Failures here are only printed, so the rest of the teardown still runs.
		try {
			NLocationManager.getInstance().removeListener(mNMainView.getOverlayView()); 
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			Location location = NLocationManager.getInstance().getLastGpsLocation();
			SharedPreferences prefs = mPreferences;
			SharedPreferences.Editor edit = prefs.edit();
			// The instanceof check loads GoogleMapsMainActivity. When that class cannot be loaded,
			// the overlay is recorded as MainActivity and the application-wide flag is set.
			try {
				if (mActivity instanceof GoogleMapsMainActivity)
					edit.putString("MAP_OVERLAY", "GoogleMapsMainActivity");
				else 
					edit.putString("MAP_OVERLAY", "MainActivity");
			} catch (NoClassDefFoundError e) {
				edit.putString("MAP_OVERLAY", "MainActivity");
				BrinotorApplication.mNoGoogleClassFound = true;
			}
			// The last position is written only when a GPS fix exists, so earlier values survive
			// otherwise. Coordinates are narrowed to float.
			if (location != null) {
				edit.putFloat("LAST_LATITUDE", (float) location.getLatitude());
				edit.putFloat("LAST_LONGITUDE", (float) location.getLongitude());
			}
			edit.commit();
			NLocationManager.getInstance().setMain(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// The cache is saved only when the UDS state is non-zero. A NullPointerException is
			// logged so that pause can continue.
			if (UdsManager.getInstance().getUdsState() != 0)
				UdsManager.getInstance().saveCacheAsync();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		UdsManager.unsetMainActivity();
		mNMainView.stopSKIPinThread();
		mNMainView.unsetTileManager();
		tilesService = null;
		if (chartSelectorHandler != null) {
			chartSelectorHandler.cleanUp();
			chartSelectorHandler = null;
		}
        mBroadcastManager.unregisterReceiver(mDataReceiver);
		// Unbinding a service that is not bound throws, for example after checkTrackOnExit has
		// already unbound it, so any failure is only logged.
		try {
			mActivity.getApplicationContext().unbindService(this);
		} catch (Exception e) {
			Log.d(TAG, "Ignoring exception while unbinding service: " + e.getMessage());
		}
		overlayView.hideBaloon();
	}
	
	/**
	 * Only a BACK key-down is handled here; everything else goes to the activity's superOnKeyDown.
	 * With no special mode active, the user must confirm exit. Playback mode is left and the key
	 * is passed on. Sight, tide or wind modes are closed, their flags reset, and the key is
	 * consumed.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i(TAG, "onKeyDown");
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& keyCode == KeyEvent.KEYCODE_BACK) {
			if (!playbackMode && !sightEnabled && !tideAndCurrentEnabled && !windEnabled) {
				String title = mActivity
						.getString(R.string.alert_warning);
				String message = mActivity.getString(R.string.alert_exit_app);
				AlertDialog buildErrorForMessage = Utils
						.buildErrorForMessage(mActivity, title, message);
				buildErrorForMessage.setCancelable(false);
				buildErrorForMessage.setIcon(0);
				buildErrorForMessage.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.ok),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								// isExiting is set before checkTrackOnExit, which may finish the
								// activity. The track queue is saved afterwards.
								isExiting = true;
								dialog.dismiss();
								checkTrackOnExit();
								if (mTrackService != null)
									mTrackService.saveTrackQueue();	
								BrinotorApplication.setScreenSaver(false);
							}
						});
				buildErrorForMessage.setButton(AlertDialog.BUTTON_NEGATIVE,
						mActivity.getString(R.string.cancel),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

				// Showing a dialog on a finishing activity would fail with a leaked window, so the
				// dialog is skipped then. The key is still consumed.
				if (!mActivity.isFinishing())
					buildErrorForMessage.show();
				return true;

			} else if (playbackMode == true) {
				playbackMode = false;
				overlayView.unsetPlaybackMode();
				return ((MainActivityInterface)mActivity).superOnKeyDown(keyCode, event);
				
			} else {
				mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				mNMainView.stopSKIPinThread();
				MyInfosManager myInfoMgr = new SkiMyInfoManager(mActivity);
				if (tideAndCurrentEnabled
						|| myInfoMgr.getLocationSize() > 0) {
					mActivity.finish();
					// The overlay pins are cleared 300 ms after finish() is requested.
					mHandler.postDelayed(new Runnable() {
						public void run() {
							overlayView.disableMyInfoSight();
							overlayView.disableTidePins();
						}
					}, 300);
				}

				if (windEnabled) {
					if (winds != null)
						winds.stopModelDownload();
					mActivity.finish();
				}
				if (sightEnabled) {
					CompoundButton locationButton = (CompoundButton) myInfoL
							.findViewById(R.id.locationButton);
					if (locationButton != null) {
						locationButton.setOnClickListener(null);
					}
					overlayView.enableSightOverlay();
				}
				playbackMode = false;
				sightEnabled = false;
				tideAndCurrentEnabled = false;
				windEnabled = false;
			}
		}
		else return ((MainActivityInterface)mActivity).superOnKeyDown(keyCode, event);
		return true;
	}

	/**
	 * If a ski track is being recorded, the user is warned and the activity finishes only on OK.
	 * Otherwise GPS is disabled, TrackService stopped and unbound, and finish() sits in finally so
	 * the activity closes even if any of those throw.
	 */
	private void checkTrackOnExit() {
		boolean trackableGps = (mTrackService != null && mTrackService.getSkiTrack() != null);
		if (trackableGps) {
			String title = mActivity
					.getString(R.string.alert_gps_wll_active);
			String message = mActivity
					.getString(R.string.alert_gps_active_rec_track);
			AlertDialog buildErrorForMessage = Utils
					.buildErrorForMessage(mActivity, title, message);
			buildErrorForMessage.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							mActivity.finish();
						}
					});
			buildErrorForMessage.show();
		} else {
			try {
				NLocationManager.getInstance().disableGPS();
				mActivity.stopService(new Intent(mActivity,
						TrackService.class));
				mActivity.getApplicationContext().unbindService(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				mActivity.finish();
			}
		}
	}

	/**
	 * Chooses the console by route button state. An active route button with router state 1
	 * switches back to the track console. An active button in any other state shows route actions.
	 * A selected button shows the route balloon. Otherwise a new route is started.
	 */
	private void manageRouteSki() {
		if (routeButton.isActiveHCS()) {
			if (SkiRouteManager.getInstance().getCurrentState() == 1) {
				removeSelectionFromRouteSki();
				showTrackConsoleSki();
			}
			else {
				showRouteConsoleSki();
				showSkiRouteActionsheets();
			}
		}
		else if (routeButton.isSelected()) {
			removeSelectionFromTrackButton();
			overlayView.setVisibileRouteBaloon(true);
			routeButton.setRouteState(2);
			showRouteConsoleSki();

		} else {
			removeSelectionFromTrackButton();
			showRouteConsoleSki();
			SkiRouteManager.getInstance().startRoute(overlayView);
		}
	}

	private void showRouteMenuForIdle() {
		SkiRouteManager.getInstance().startRoute(overlayView);
		routeButton.setRouteState(2);
	}
	
	final void openRoutesArchive() {
    	Intent intent;
    	boolean isNavigationModuleAvailable = Utils.isNavigationModuleAvailable(mActivity);
    	if (isNavigationModuleAvailable) { 
    		intent = new Intent(mActivity, AdvancedRouteSearch.class);
    	} else {
    		intent = new Intent(mActivity, RouteSearch.class);
    	}
    	// Request code 2 identifies the archive result in the activity's onActivityResult.
    	mActivity.startActivityForResult(intent, 2);
    }
	
	private void showSkiRouteActionsheets() {
		ActionWidgetFactory factory = new ActionWidgetFactory(mActivity);
		ActionSheet.BaseAction newRoute = factory.createAction(MenuCommand.NEW_ROUTE, mActivity.getString(R.string.new_route));
		ActionSheet.BaseAction deleteRoute = factory.createRedAction(MenuCommand.DELETE_ROUTE, mActivity.getString(R.string.del_route));
		ActionSheet actionSheet = factory.createActionSheet(new ActionSheet.BaseAction[] {newRoute, deleteRoute}, ActionSheet.ActionSheetAlign.LEFT);
		actionSheet.setActionListener(getRouteListener());	
		showActionSheet(actionSheet);
	}
	
	private void showRouteMenuForEditOrNavigation() {
		if (SkiRouteManager.getInstance().getCurrentState() == 1) {
			SkiRouteManager.getInstance().stopRoute(overlayView);
			mNMainView.mEditRouteController.setRouteButtonActive(false);
			Utils.setViewVisibility(mActivity, R.id.route_taporsearch_layout, View.INVISIBLE);
		} 
		else {
			ActionSheet actionSheet = null;
			ActionWidgetFactory factory = new ActionWidgetFactory(mActivity);
			boolean enmAvailable = Utils.isNavigationModuleAvailable(mActivity);
			if (enmAvailable) 
				actionSheet = createMenuEditOrNavigationEnm(factory);
			actionSheet.setActionListener(getRouteListener());	
			showActionSheet(actionSheet);
		}

	}

	private ActionSheet.OnActionClickListener getRouteListener() {
		ActionSheet.OnActionClickListener routeListener = new ActionSheet.OnActionClickListener() {
			public void onClick(ActionSheet.BaseAction action) {
				switch (action.getCommand()) {
				case NEW_ROUTE:
					SkiRouteManager.getInstance().startRoute(overlayView);
					break;
				case EDIT_ROUTE: 
					{
						// Navigation is disabled and edit mode enabled with the same
						// EDIT_WHILE_NAV flag, so that editing is marked as happening during
						// navigation.
						RouteManager.disableNavigationMode(RouteManager.RouteStateFlag.EDIT_WHILE_NAV);
						RouteManager.enableEditMode(RouteManager.RouteStateFlag.EDIT_WHILE_NAV);
					}
					break;
				case ROUTE_ARCHIVE: 
					{
						openRoutesArchive();
					}
					break;	
				case STOP_NAVIGATION: 
					{
						RouteManager.disableNavigationMode();
						RouteManager.clearRoute();
					}
					break;
				case REVERSE_ROUTE:
					mNMainView.reverseRoute();
					break;
				case ROUTE_DETAILS: 
					{
						Intent	intent;
						boolean isNavigationModuleAvailable = Utils.isNavigationModuleAvailable(mActivity);
				    	if (isNavigationModuleAvailable)
				    		intent = new Intent(mActivity, AdvancedRouteDetails.class);
				    	else intent = new Intent(mActivity, RouteDetailsActivity.class);
				    	Bundle bundle = new Bundle();
				    	// Passes the route id and the current target leg. Request code 2000
				    	// identifies the result.
				    	bundle.putInt("dbId", getActiveRoute().dbId);
				    	bundle.putInt("activeleg", overlayView.getTargetIndex() );
						intent.putExtras(bundle);
				    	mActivity.startActivityForResult(intent, 2000);
					}
					break;
				case SAVE_ROUTE: 
					{
						// Ends the timed analytics event, then leaves edit mode, saves explicitly
						// and resumes navigation, in that order.
						FlurryAgent.endTimedEvent("2 - Time spent in Route");
						RouteManager.disableEditMode();
						RouteManager.saveRoute(mActivity.getApplicationContext(), RouteManager.RouteSaveFlag.EXPLICIT);
						RouteManager.enableNavigationMode();
					}
					break;
				case DELETE_ROUTE:
					SkiRouteManager.getInstance().stopRoute(overlayView);
					showTrackConsoleSki();
					if (Utils.isNavigationModuleAvailable(mActivity) && overlayView != null) {
						overlayView.stopRouteNavigation();
						if (mNMainView != null) {
							mNMainView.disableAutozoom();
							mNMainView.setRouteInConsole(false);
						}
					}
					break;
				default:
					break;
				}
			}
		};
		return routeListener;
	}
	
	/**
	 * Save is offered only when the route has more than one point; otherwise only delete is shown.
	 */
	private ActionSheet createMenuEditOrNavigationBoatingNoEnm(ActionWidgetFactory factory) {
		ActionSheet.BaseAction deleteRoute = factory.createRedAction(MenuCommand.DELETE_ROUTE, mActivity.getString(R.string.del_route));
		ActionSheet.BaseAction saveRoute = factory.createAction(MenuCommand.SAVE_ROUTE, mActivity.getString(R.string.save_route));
		ActionSheet.BaseAction[] actions;
		if (RouteManager.getRoute().getPoints().size() > 1) {
			actions = new ActionSheet.BaseAction[] {saveRoute, deleteRoute};
		}
		else actions = new ActionSheet.BaseAction[] {deleteRoute};
		return factory.createActionSheet(actions, ActionSheet.ActionSheetAlign.LEFT);	
	}
	
	private ActionSheet createMenuEditOrNavigationEnm(ActionWidgetFactory factory) {
		ActionSheet.BaseAction stop = factory.createRedAction(MenuCommand.STOP_NAVIGATION, mActivity.getString(R.string.stop));
		ActionSheet.BaseAction reverse = factory.createAction(MenuCommand.REVERSE_ROUTE, mActivity.getString(R.string.reverse));
		ActionSheet.BaseAction edit = factory.createAction(MenuCommand.EDIT_ROUTE, mActivity.getString(R.string.edit));
		ActionSheet.BaseAction routesArchive = factory.createAction(MenuCommand.ROUTE_ARCHIVE, mActivity.getString(R.string.routesarchive));
		ActionSheet.BaseAction[] actions;
		// The details action is left out on HD tablets.
		if (!Utils.isHDonTablet(mActivity)) {
			ActionSheet.BaseAction details = factory.createAction(MenuCommand.ROUTE_DETAILS, mActivity.getString(R.string.details));
			actions = new ActionSheet.BaseAction[] {stop, reverse, edit, details, routesArchive};
		}
		else actions = new ActionSheet.BaseAction[] {stop, reverse, edit, routesArchive};
		return factory.createActionSheet(actions, ActionSheet.ActionSheetAlign.LEFT);	
	}
	
	/**
	 * Navigation counts only when the navigation module is available. Editing or navigating opens
	 * the edit/navigation menu; otherwise a new route is started.
	 */
	private void showRouteMenu() {
		boolean isNavigating = false;
		if (RouteManager.getRoute() != null && RouteManager.getRoute().isInNavigationMode()
				&& Utils.isNavigationModuleAvailable(mActivity))
				isNavigating = true;
		boolean isEditing = false;

		if (RouteManager.getRoute() != null && (RouteManager.getRoute().isInEditMode() || isNavigating))
			isEditing = true;

		if (isEditing) 
			showRouteMenuForEditOrNavigation();
		else 
			showRouteMenuForIdle();
	}

	/**
	 * Returns false when the preference has never been written.
	 */
	public boolean isRouteButtonEnabled() {
		boolean ret = mPreferences.getBoolean(
				"route_button_enable", false);
		return ret;
	}
	
	/**
	 * true sets track state 2, false sets state 0.
	 */
	private void setTrackButton(boolean recbtn) {
		if (recbtn) 
			trackButton.setTrackState(2);
		else trackButton.setTrackState(0);
		return;
	}
	
	private void setDistanceButton(boolean recbtn) {
		if (recbtn) 
			FlurryAgent.logEvent("Home Screen - distance button pressed");
		return;
	}

	
	private void setTrackButton(int state) {
		trackButton.setTrackState(state);
		return;
	}
	
}
