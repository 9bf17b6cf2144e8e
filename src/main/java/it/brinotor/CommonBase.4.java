package it.brinotor;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import it.brinotor.account.AccountRequests;
import it.brinotor.account.SaveLoginInformation;
import it.brinotor.applicationtoken.GetToken;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.backup.BackedupCountersManager;
import it.brinotor.common.ConnectionBroadcastReceiver;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.infos.InfoActivity;
import it.brinotor.localbanner.GetBanner;
import it.brinotor.location.LocationButtonManager;
import it.brinotor.managers.UpdateManager;
import it.brinotor.map.ChartSelectorHandler;
import it.brinotor.map.MapInfos;
import it.brinotor.map.MapType;
import it.brinotor.map.NMainView;
import it.brinotor.map.NMapView;
import it.brinotor.map.NOverlayView;
import it.brinotor.map.SkiRouteManager;
import it.brinotor.nativelib.NavManager;
import it.brinotor.navinapp.InAppBillingProduct;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.quickInfo.ugc.UgcNetManager;
import it.brinotor.resources.R;
import it.brinotor.route.RouteManager;
import it.brinotor.settings.SettingsActivity;
import it.brinotor.settings.SettingsData;
import it.brinotor.track.SkiTrack;
import it.brinotor.track.TrackService;
import it.brinotor.track.XYPlotHCS;
import it.brinotor.uds.UdsManager;
import it.brinotor.ui.dialogs.MultiDialog;
import it.brinotor.ui.dialogs.ProductDialog;
import it.brinotor.ui.dialogs.TrialNotificationDialog;
import it.brinotor.weather.WindBarController;
import it.brinotor.widgets.RouteButton;
import it.brinotor.widgets.TrackButton;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;
import galberio.navnetwork.NavBasemapsDownloader;
import galberio.navtrack.TrackInfoUtility;

public class CommonBase implements View.OnClickListener, SkiRouteManager.RouteStatesListener,
        ServiceConnection, XYPlotHCS.SampleChangedListener, NavBasemapsDownloader.OnDownloadBasemapListener,
		GetTokenInterface, RouteManager.OnRouteModeChangedListener {

    protected Activity mActivity;
	private static final String TAG = CommonBase.class.getSimpleName();
	protected static MapInfos extents;
	private SkiRouteManager mRouter;
    private LocationButtonManager locationButtonManager;
    public SettingsData settingsData;
	private boolean isFirstStart;
	private Handler mHandler;
	private boolean startup = false;
	private boolean alreadServingStartup = false;
	private boolean isInitialStartup = false;
    protected NMainView mNMainView;
    protected NMapView mapview = null;
    protected NOverlayView overlayView;
	private GetBanner mBanner;
	private WindBarController mBarController;
	private Intent mUdsManager;
	private Intent mIntentTrackService;
	private TrackButton trackButton;
	private RouteButton routeButton;
	private CheckBox distanceButton;
	private boolean tideAndCurrentEnabled = false;
	private boolean disableMapRefresh;
	private boolean doNotSaveMapInfo;
	private ConnectionNotifier connectionNotifier;
	LocalBroadcastManager mBroadcastManager;
	private ChartSelectorHandler chartSelectorHandler;
	private boolean mIsBasemapDownloading = false;
	private Intent routeResultIntent;
	private UpdateManager updateManager;
	private Handler recoveryHandler = null;
	private boolean playbackMode = false;

	protected SharedPreferences mPreferences;
	TrackInfoUtility trackInfoUtility = null;
    private AccountRequests mAccountRequests;
	private View trackConsoleRootView;
	private boolean isRouteConsoleShownInSki = false;



	public void onResume() {
        trackConsoleRootView = mActivity.findViewById(R.id.completeskitrack);
        Activity parent = mActivity.getParent();
        if ((parent != null && parent instanceof InfoActivity) || mActivity instanceof PlaybackMainActivity) {
            trackConsoleRootView.setVisibility(View.GONE);
        } else {
            if (isRouteConsoleShownInSki) {
                showRouteConsoleSki();
            } else {
                showTrackConsoleSki();
            }
        }
        if(null == mActivity.getParent()) {}
		if (!InAppProductsManager.isConfigured() && ApplicationCommonCostants.isConnectionAlive) {
			Log.i(TAG, "onResume, calling products manager");
			GetToken t = GetToken.GETTOKENINSTANCE;
			t.refreshToken(this);
		}
		doNotSaveMapInfo=false;
		if (disableMapRefresh) {
			disableMapRefresh = false;
		}

        mapview.startDrawingThread(drawingThreadHandler);
		overlayView.setHandler(drawingThreadHandler);

		UdsManager.setMainActivity((MainActivityInterface) mActivity);
		mActivity.startService(mUdsManager);

		UgcNetManager instance = UgcNetManager.getInstance();
		instance.startUGCThread();
		instance.uploadAllData(getUploadUgcDataCallback());

        if(mAccountRequests != null)
			mAccountRequests.startRequestsThread();
		HashMap<String,Vector<InAppBillingProduct>> tmpProductMap = InAppProductsManager.getProductsMap();
		Vector<InAppBillingProduct> tmpProductVector = null;
		if(null != tmpProductMap) {
			tmpProductVector = tmpProductMap.get("PURCHASED");
		}
		boolean ugc_on;
		// Boating users with no purchased products default to UGC off; everyone else defaults to
		// on. A stored value always wins over the default.
		if(ApplicationCommonCostants.isBoating() && (tmpProductVector == null || tmpProductVector.size() <= 0) ) {
			ugc_on = mPreferences.getBoolean("UGC_ON", false);
		}
		else {
			ugc_on = mPreferences.getBoolean("UGC_ON", true);
		}

		// Writes the value back so the key exists from the first resume on.
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean("UGC_ON", ugc_on);
		editor.commit();
		activateUgc(ugc_on);

		try {
			NLocationManager.getInstance().setMain(mNMainView);
		} catch (Exception e1) {e1.printStackTrace();}

		Location gpsLocation = null;
		try {
			Locale locale = Locale.getDefault();
			Log.i("LANGUAGE ",""+locale.getLanguage().toUpperCase(locale));
			String lan =locale.getLanguage().toUpperCase(locale); 
            // Only IT, FR, ES and DE are passed through. Any other language, e.g. "pt" → "PT",
            // falls back to "EN".
            if (!lan.equals("IT") && !lan.equals("FR")  && !lan.equals("ES")&& !lan.equals("DE")){
                lan = "EN";
            }
			NavManager navManager = BrinotorApplication.getAppConfig().getNavManager();
			navManager.syncSetLanguage(lan);

			// UGC reaches the native layer only below 13 metres per pixel. At coarser zoom it is
			// forced off whatever the setting.
			if (extents.metersPerPixel<13) navManager.syncActivateUgc(ugc_on);
            else navManager.syncActivateUgc(false);
			NLocationManager.init(mActivity.getApplicationContext(), mNMainView);

			NLocationManager locationManager = NLocationManager.getInstance();

			NOverlayView overview = mNMainView.getOverlayView();

			if (locationManager!=null && locationManager.isEnabled()) {
				gpsLocation = locationManager.getLastGpsLocationForBanner();
				locationManager.forceGpsLocationChanged();
				if (overview.showGpsIcon(true))
					overview.setViewsInPosition();
			} else {
                if(locationButtonManager != null)
                    locationButtonManager.setUnlinkedMode();
				overview.hideGpsIcon();
				// The pins are reset to plain icons only when no distance is being shown, so a
				// visible measurement keeps its pins.
				if (!overview.isDistanceVisible()){
                    overview.pin1.connected = overview.pin2.connected = false;
					overview.pin1.setIconId(R.drawable.pin);
					overview.pin2.setIconId(R.drawable.pin);
				}
			}
		} catch (Exception e1) {e1.printStackTrace();}

		Intent currentIntent = mActivity.getIntent();

		handleIntent(currentIntent);

		if (isInMainMap()) {
			mBanner.setContext(mActivity);
			mBanner.restoreCookieStore();
			mBanner.startThread();
		}

		String action = "";
		if (currentIntent != null && currentIntent.getAction() != null) {
			action = currentIntent.getAction();
		}

		boolean firstDone = mPreferences.getBoolean("FIRSTDOWNLOADSTARTED", false);

		mRouter = SkiRouteManager.getInstance();

		// Playback and the sight action skip route overlay wiring, the download service and the
		// track service binding.
		if (!playbackMode && !action.equals("it.brinotor.myinfo.SIGTH_ACTION")) {
			mRouter.setOverlay(mNMainView.getOverlayView());
			mRouter.setmListener(this);

			if (!action.equals("it.brinotor.myinfo.SIGTH_ACTION") && !playbackMode) {
				if(ApplicationCommonCostants.DOWLOAD_SKI_RESORT || !firstDone) {
					startDownloadService();
				}
			}
		}

		boolean bindToService;

		if (playbackMode || action.equals("it.brinotor.myinfo.SIGTH_ACTION")) {
			bindToService = false;
		} else {
			bindToService = true;
		}

		if (bindToService) {
			mIntentTrackService = new Intent(mActivity.getApplicationContext(), TrackService.class);
			// Bound through the application context with this object as the ServiceConnection.
			mActivity.getApplicationContext().bindService(mIntentTrackService, this, Context.BIND_AUTO_CREATE);
		}

		if (startup) {
			if (!playbackMode && !action.equals("it.brinotor.myinfo.SIGTH_ACTION")) {
				// When the router is in state 5, the route button state follows the track button:
				// 1 if the track is active, else 2.
				if (mRouter.getCurrentState() == 5) {
					if (trackButton.isActive()) {
						routeButton.setRouteState(1);
					} else {
						routeButton.setRouteState(2);
					}
				}
				mRouter.applyState(overlayView);
			}

			// The delayed banner request is posted only once per instance, even if onResume runs
			// with startup set again.
			if (alreadServingStartup == false) {
				alreadServingStartup = true;
				if (mBanner != null)
					mHandler.postDelayed(new BannerRunnable(mBanner, gpsLocation), 60000);
			}
		}
		else {
			// On later resumes the banner is requested at once instead.
			if (mBanner != null)
				mBanner.getBanner(gpsLocation);
		}

		ConnectionBroadcastReceiver.addNotifier(connectionNotifier);
		ApplicationCommonCostants.isConnectionAlive = ConnectionBroadcastReceiver.isConnectionEnabled(mActivity);

		if (!tideAndCurrentEnabled)
			initTileManager();

		isFirstStart = mPreferences.getBoolean("first_Start", true);
		if (isFirstStart) {
			// The flag is written before acting, so the chart selector or banner zoom runs only on
			// the very first start.
			mPreferences.edit().putBoolean("first_Start", false).commit();
			if (ApplicationCommonCostants.isBoating() && getMainView().isInsideS57()) {
				startDownloadSelector(this);
			}
			else {
				zoomToShowBannerIfNeeded();
			}
		}

		// Cleared here, so the startup-only branches above run on a single resume.
		startup = false;
		if (mBarController != null && mBarController.isLoaded())
			mBarController.showSeekBar();

		if (SaveLoginInformation.exists()) {
			if (SaveLoginInformation.hasBeenRead() == false) {
				readLoginInformation();
			}
		} else {
			new SaveLoginInformation().saveInfo();
		}
		
		try {
			NLocationManager.getInstance().addListener(mNMainView.getOverlayView());
			NLocationManager.getInstance().forceGpsLocationChanged();
		} catch (Exception e) { Log.e(TAG, e.toString()); }
		
		Log.i(TAG, "Setup Sonar Charts");
		sendMapParameters();

		if (mNMainView != null) {
			if (overlayView != null) 
				overlayView.setDistanceUnits(settingsData.distanceUnits);
			mNMainView.refreshMap();
		}

		if (mNMainView.getOverlayView().pinsEnabled()) {
			mNMainView.getOverlayView().setDistanceForPins();
			setDistanceButton(true);
		} else {
			mNMainView.getOverlayView().hideBaloonDistance();
		}

		// The pending route result is consumed once and then dropped.
		if (routeResultIntent != null)
			moveToRoute(routeResultIntent, true);
		routeResultIntent = null;

		if(mIsBasemapDownloading) {
			mNMainView.showNewProgressBar();
		}

		if (!InAppProductsManager.getAllNavProductsPurchased().isEmpty()) {
			SettingsActivity.resetUGCIfNeeded(mActivity.getSharedPreferences("BRINOTOR_SETTINGS_NavSkiEUFree", 0));

			if (!isInitialStartup && !mActivity.isFinishing() && isInMainMap()) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						checkExpiredProducts();
					}
				});
			}
		}

		if (updateManager != null) {
			updateManager.checkForUpdate();
		}

		if(isInMainMap())
			RouteManager.onResume();

		// Distance pins are restored from the application's shared data only when they were
		// visible and the overlay has none enabled.
		if ((((BrinotorApplication)BrinotorApplication.getApplication()).mShareData.mDistanceData.mVisible == true) && (mNMainView.getOverlayView().pinsEnabled() == false)) {
			if ((isInMainMap() == true) && (mNMainView != null))
				restoreDistanceAfterOverlayChanged();
		}

		trackInfoUtility = new TrackInfoUtility();
		updateGeneralInfos(null);

		// If a track is pending recovery, restore it
		final int dbId = getRecoveredTrackID();
		if (dbId != -1) {
			// Created here so that recoverTrack and setTrack run on the thread that executes
			// onResume, not on the worker thread below.
			recoveryHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == 1) {
						recoverTrack(dbId);
						SharedPreferences sharedPreferences = mActivity.getSharedPreferences("it.brinotor.marine.prefs", 0);
						// This clears the whole "it.brinotor.marine.prefs" file, not just
						// "recover_track_id", so the recovery runs once.
						sharedPreferences.edit().clear().commit();
						setTrack(dbId, true);
					}
				}
			};
			new Thread(new Runnable() {
				@Override
				public void run() {
					fetchRecoveredTrack(dbId);
					if (recoveryHandler != null)
						recoveryHandler.sendEmptyMessage(1);
				}
			}).start();
		}

	}

	/**
	 * Runs off the UI thread. It only warms the track cache, so that recoverTrack, run later on
	 * the handler's thread, finds the item already built.
	 */
	private void fetchRecoveredTrack(int dbId) {
		TrackItem trackItem = BrinotorApplication.getTrackCacheManager().getTrackItem(dbId);
		if (trackItem == null || trackItem.getTrack() == null) {
			TrackItem tmpTi = (TrackItem)Utils.buildGenericItemFromId(BrinotorApplication.getAppContext(), dbId, true);
			BrinotorApplication.getTrackCacheManager().addTrackItemToCache(dbId, tmpTi);
		}
	}

	/**
	 * Returns -1 when no track is waiting for recovery. onResume treats -1 as "nothing to do".
	 */
	private int getRecoveredTrackID() {
		int recoveredID = -1;
		SharedPreferences sharedPreferences = mActivity.getSharedPreferences("it.brinotor.marine.prefs", 0);
		recoveredID = sharedPreferences.getInt("recover_track_id", -1);
		return recoveredID;
	}

	/**
	 * Saves a recovered track under its own file name. Every exception is only logged, so a failed
	 * recovery leaves the track as it was.
	 */
	private void recoverTrack(int dbId) {
		try {
			TrackItem trackItem = BrinotorApplication.getTrackCacheManager().getTrackItem(dbId);
			if (trackItem == null || trackItem.getTrack() == null) {
				trackItem = (TrackItem) Utils.buildGenericItemFromId(BrinotorApplication.getAppContext(), dbId, true);
				BrinotorApplication.getTrackCacheManager().addTrackItemToCache(dbId, trackItem);
			}
			// Nothing is renamed or saved unless the cached or rebuilt item actually holds a
			// track.
			if(trackItem.getTrack() != null) {

				String tmpTrackFileName = trackItem.getTrack().getFilename();
				int tmpTrackDBID = trackItem.dbId;
				File tmpFile = new File(tmpTrackFileName);
				// Only the generic "navtrack.ntf" of an item with a positive database id is
				// renamed. A track that already has its own name is left alone.
				if(tmpFile.getName().toString().compareTo("navtrack.ntf") == 0 && tmpTrackDBID > 0) {

					// Get the filename and add the database id at the end
					String tmpFilePath = tmpFile.getParent();
					// The new file stays in the same directory with the id appended, e.g. id 42
					// gives ".../navtrack42.ntf".
					String newFileName =  tmpFilePath + "/" + "navtrack" +  Integer.toString(tmpTrackDBID) + ".ntf";
					File newFile = new File(newFileName);
					boolean trackFileFlag = tmpFile.renameTo(newFile);

					// If the rename fails, the item is neither updated nor saved.
					if(trackFileFlag) {
						trackItem.setExtras("trackData", newFileName);

						TrackInfoUtility trackInfoUtility = new TrackInfoUtility();
						String trackName = trackInfoUtility.getNameForTrack(trackItem.getTrack());
						// An empty generated name keeps the item's current name.
						if (!trackName.isEmpty()) {
							trackItem.setName(trackName);
						}
						trackItem.temp = false;
						SkiTrack tmpSkiTrack = new SkiTrack(trackItem);
						// The second argument is true only when a UdsManager instance exists and
						// its state is non-zero.
						if(!tmpSkiTrack.finallySave(this.mActivity.getApplicationContext(),
								UdsManager.getInstance() != null && UdsManager.getInstance().getUdsState() != 0?true:false,
								false)) {
							// A track that cannot be saved is dropped from the database rather
							// than left half-recovered.
							trackItem.removeFromDb(this.mActivity.getApplicationContext());
						}
					}
				}

			}
		} catch (Exception e) {
			Log.e(TAG, "Exception during track recovery");
		}
	}

	/**
	 * The flag is set even when the app is not upgraded or no product manager exists, so the check
	 * happens only once in the main map.
	 */
	private void showGiftDialogIfNeeded() {
		boolean giftPopupShown = mPreferences.getBoolean("gift_show_flag", false);
		if (giftPopupShown == false && isInMainMap()) {
			if (BrinotorApplication.isUpgradedApp()) {
				InAppProductsManager inAppProductManager = InAppProductsManager.getInstance();
				if (inAppProductManager != null) {
					boolean atLeastOneChartPurchased = inAppProductManager.isAtLeastOneProductPurchasedForType("chart");
					Intent intent = new Intent();
					Resources res = BrinotorApplication.getAppResources();
					// The never-purchased case gets an empty button label; the other case gets
					// "OK".
					if (atLeastOneChartPurchased == false && ApplicationCommonCostants.isBoating()) {
						promptMultiDialog(intent, MultiDialog.DialogType.APPLICATION_GIFT, "",
								Html.fromHtml(res.getString(R.string.gift_dialog_short_message_never_purchased_chart)),
								Html.fromHtml(res.getString(R.string.gift_dialog_message_never_purchased_chart)));
					} else {
						promptMultiDialog(intent, MultiDialog.DialogType.APPLICATION_GIFT, "OK",
								Html.fromHtml(res.getString(R.string.gift_dialog_short_message_already_purchased_chart)),
								Html.fromHtml(res.getString(R.string.gift_dialog_message_already_purchased_chart)));
					}

				}
			}
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putBoolean("gift_show_flag", true);
			editor.commit();
		}
	}

	private void showEndNavPlusTrialNotificationIfNeeded() {
		BackedupCountersManager bcManager = BackedupCountersManager.getInstance();
		// The remaining trial days are brought up to the current time before the started/active
		// checks read them.
		bcManager.checkTrialRemainingDays(System.currentTimeMillis());
		boolean showNotification =	bcManager.isTrialStartedForFeature(1) &&
				!bcManager.isTrialActiveForFeature(1);
		if (showNotification) {
			boolean endNotification = mPreferences.getBoolean("NAV_PLUS_TRIAL_END_SHOWN", false);
			// The end-of-trial notice is shown only once; the persisted flag blocks repeats.
			if (endNotification == false) {
				Intent intent = new Intent();
				intent.putExtra("TRIAL_NOTIFICATION_TYPE", TrialNotificationDialog.TrialNotificationType.NAV_PLUS_END);
				promptMultiDialog(intent, MultiDialog.DialogType.TRIAL_NOTIFICATION);
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putBoolean("NAV_PLUS_TRIAL_END_SHOWN", true);
				editor.commit();
			}
		}
	}

	private void showEndNavModuleTrialNotificationIfNeeded() {
		BackedupCountersManager bcManager = BackedupCountersManager.getInstance();
		boolean showNotification = bcManager.isTrialStartedForFeature(2) &&
				!bcManager.isTrialActiveForFeature(2);
		if (showNotification) {
			boolean endNotification = mPreferences.getBoolean("ENM_TRIAL_END_SHOWN", false);
			// Shown only once, like the Nav Plus notice, using its own flag.
			if (endNotification == false) {
				Intent enmTrialIntent = new Intent();
				enmTrialIntent.putExtra("DIALOG_TYPE", ProductDialog.DialogType.ENM_TRIAL_END);
				enmTrialIntent.putExtra("STORE_ID", InAppProductsManager.getNavModuleStoreID());
				enmTrialIntent.putExtra("TYPE", "UPGRADE");
				promptMultiDialog(enmTrialIntent, MultiDialog.DialogType.PRODUCT_RENEW_OR_PURCHASE);
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putBoolean("ENM_TRIAL_END_SHOWN", true);
				editor.commit();
			}
		}
	}

	private void zoomToShowBannerIfNeeded() {
		if (getMapView().getMetersPerPixel() > 4000) // 4000 is used to check if the banner is visible at this zoom level
			getMainView().zoomUp();
		else
			getMainView().endAnimation();
	}

	/**
	 * The CommonBase is passed in because inside the Runnable "this" would be the Runnable itself.
	 */
	private void startDownloadSelector(final CommonBase commonBase) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Tile download/install mode is switched on before the selector broadcast goes
				// out.
				setDownloadInstallTileMode(true);
				// Created lazily and reused on later calls.
				if (chartSelectorHandler == null)
					chartSelectorHandler = new ChartSelectorHandler(commonBase);
				Intent intent = new Intent("handle_chartselector");
				int resourceId = MapType.GOV.getResourceId();
				intent.putExtra("chartSelectorModeKey", resourceId);
				broadcastResult(intent);
			}
		});
	}

	private void broadcastResult(Intent intent) {
		// Without a broadcast manager the intent is silently dropped.
		if (mBroadcastManager != null)
			mBroadcastManager.sendBroadcast(intent);
	}

	private void restoreDistanceAfterOverlayChanged() {
		Point p1 = ((BrinotorApplication)BrinotorApplication.getApplication()).mShareData.mDistanceData.mDistancePin1;
		Point p2 = ((BrinotorApplication)BrinotorApplication.getApplication()).mShareData.mDistanceData.mDistancePin2;
		mNMainView.getOverlayView().togglePins(p1, p2, ((BrinotorApplication)BrinotorApplication.getApplication()).mShareData.mDistanceData.mBalloonPin);
		setDistanceButton(mNMainView.getOverlayView().pinsEnabled());
		// The checkbox is forced on even if setDistanceButton was given false.
		distanceButton.setChecked(true);
	}

	/**
	 * Static and holding only weak references, so the 60 s delayed post keeps neither this class
	 * nor the banner alive.
	 */
	private static class BannerRunnable implements Runnable {
		private WeakReference<GetBanner> banner;
		private WeakReference<Location> location;

		BannerRunnable(GetBanner getBanner, Location gpsLocation) {
			banner = new WeakReference<GetBanner>(getBanner);
			location = new WeakReference<Location>(gpsLocation);
		}

		@Override
		public void run() {
			GetBanner banner = BannerRunnable.this.banner.get();
			Location location = BannerRunnable.this.location.get();
			// A location that was null when posted, or that has been collected, skips the request
			// entirely.
			if (banner!= null && location != null)
				banner.getBanner(location);
		}
	}

}
