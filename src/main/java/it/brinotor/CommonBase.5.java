package it.brinotor;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.flurry.android.FlurryAgent;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.map.ChartSelectorHandler;
import it.brinotor.map.MapInfos;
import it.brinotor.map.NMainView;
import it.brinotor.map.NMapView;
import it.brinotor.map.NOverlayView;
import it.brinotor.map.SkiRouteManager;
import it.brinotor.mapoptions.GoogleMapsMapOptionsActivity;
import it.brinotor.mapoptions.MapOptionsActivity;
import it.brinotor.myinfo.MyInfoSearch;
import it.brinotor.navinapp.InAppBillingProduct;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.newsstand.store.NearbyArticlesMapActivity;
import it.brinotor.photoManagement.GeoPhoto;
import it.brinotor.quickInfo.ugc.UgcNetManager;
import it.brinotor.resources.R;
import it.brinotor.route.RouteManager;
import it.brinotor.settings.SettingsActivity;
import it.brinotor.settings.SettingsData;
import it.brinotor.track.SkiTrack;
import it.brinotor.track.XYPlotHCS;
import it.brinotor.ui.dialogs.GiftUpdateDialog;
import it.brinotor.ui.dialogs.MultiDialog;
import it.brinotor.ui.dialogs.ProductDialog;
import it.brinotor.ui.dialogs.TrialNotificationDialog;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import galberio.navnetwork.NavBasemapsDownloader;
import galberio.navnetwork.NavTileManager;

/**
 * Class containing common code for MainActivity and GoogleMapsMainActivity
 * 
 */
public class CommonBase implements View.OnClickListener, SkiRouteManager.RouteStatesListener, ServiceConnection,
        XYPlotHCS.SampleChangedListener, NavBasemapsDownloader.OnDownloadBasemapListener, GetTokenInterface,
        RouteManager.OnRouteModeChangedListener {

    private final static String TAG = CommonBase.class.getSimpleName();

    /**
     * One-shot request, consumed by initTileManager(), which resets it to NORMAL_MODE.
     */
    public static enum Mode {
        NORMAL_MODE, INSTALL_MODE, UNINSTALL_MODE;
    }

    protected SharedPreferences mPreferences;

    private Mode mode;
    private String mLatestRegionPurchased = "";
    private boolean shouldShowAttention = false;

    protected Activity mActivity;
    protected NMapView mapview = null;
    protected NMainView mNMainView;
    private ChartSelectorHandler chartSelectorHandler;

    private boolean sightEnabled = false;
    private boolean tideAndCurrentEnabled = false;
    private boolean windEnabled = false;

    private boolean mDontReloadExtents = false;
    private boolean playbackMode = false;
    protected static MapInfos extents;
    protected NOverlayView overlayView;
    private LinearLayout myInfoL;
    EditText searchBox;
    private NavTileManager tilesService;

    private UgcNetManagerListener mUgcListner;

    private boolean disableMapRefresh;

    private Timer mUgcRefreshTimer;

    private TrackItem mActiveTrackItem;
    private SkiTrack skiTrack;

    private ImageButton skiGraphButton;

    private static volatile TileManagerWifiLockListener wifiLockListener = null;

    private Intent routeResultIntent;

    private int mSavedLastX, mSavedLastY;
    private static Uri picture;

    /**
     * Uses & rather than &&, so every check runs even after ret turns false, including the camera
     * button lookup. Missing Google Maps classes make this return false and record the fact
     * application-wide.
     */
    private boolean isInMainMap() {
        boolean ret = !(mActivity instanceof MapOptionsActivity);
        try{
        	ret = ret & 
       			!(mActivity instanceof GoogleMapsMapOptionsActivity);
        }catch (NoClassDefFoundError e) {
        	ret = false;
        	BrinotorApplication.mNoGoogleClassFound = true;
        }
        ret = ret & !(mActivity instanceof NearbyArticlesMapActivity);
        ret = ret & ((ImageButton)mActivity.findViewById(R.id.camera)).getVisibility() == View.VISIBLE;

        return ret;
    }

    private void initTileManager() {

        tilesService = BrinotorApplication.getAppConfig().getNavManager().getTileManager();
        if (tilesService != null) {
            switch (tilesService.getStatus()) {

                case DOWNLOADING:
                case INSTALLING:
                    // A running download or install switches the view to download mode only if an
                    // install or uninstall was requested.
                    if (mode != Mode.NORMAL_MODE) {
                        mNMainView.setDownloadInstallMode();
                    }
                    break;
                case IDLE:
                    switch (mode) {
                        case INSTALL_MODE:
                            mNMainView.setSelectDownloadAreaMode(false);
                            break;
                        case UNINSTALL_MODE:
                            mNMainView.setSelectUninstallAreaMode();

                            break;
                        default:
                            // Normal mode is not forced while playback or sight mode owns the
                            // view.
                            if (!playbackMode && !sightEnabled)
                                mNMainView.setNormalMode();

                            if (windEnabled) {
                                RelativeLayout ll = (RelativeLayout)mActivity.findViewById(R.id.mainarea);
                                toggleButtons(ll, 8, 1);
                            }
                            break;
                    }
                    break;
                default:
            }

            tilesService.addListener(wifiLockListener);
            mNMainView.setTileManager(tilesService);

            // Reset mode.
            mode = Mode.NORMAL_MODE;
        }
    }

    /**
     * Shows at most one renew prompt per call: the first expired, unpurchased Nav+ product that
     * has not been prompted yet.
     */
    private void checkExpiredProducts() {
        Vector<InAppBillingProduct> productsVector = InAppProductsManager.getInstance().getAllNavProductsVector();
        Vector<InAppBillingProduct> purchasedVector = InAppProductsManager.getAllNavProductsPurchased();
        Intent showIntent = null;

        for ( InAppBillingProduct product : productsVector) {
            if (product.isNavPlus() && product.ismExpired() && !purchasedVector.contains(product)) {
                String productID = product.getmStore_ID();
                // One flag per product, e.g. "didShowProductRenewPrompt" followed by the store ID.
                String key = "didShowProductRenewPrompt" + productID;
                boolean didShowPrompt = mPreferences.getBoolean(key, false);

                if (didShowPrompt)
                    continue;

                showIntent = new Intent();
                showIntent.putExtra("STORE_ID", productID);
                showIntent.putExtra("TYPE", "npl");
                showIntent.putExtra("DIALOG_TYPE", it.brinotor.ui.dialogs.ProductDialog.DialogType.RENEW);

                // The flag is committed before the dialog is shown, so each product is prompted at
                // most once even if the dialog never appears.
                SharedPreferences.Editor editor = mPreferences.edit();
                editor.putBoolean(key, true);
                editor.commit();
                break;

            }
        }

        if (showIntent != null)
            promptMultiDialog(showIntent, MultiDialog.DialogType.PRODUCT_RENEW_OR_PURCHASE);
    }

    /**
     * The fragment-based MultiDialog is used only outside GoogleMapsMainActivity. If show() throws
     * IllegalStateException, the plain dialogs are used instead.
     */
    public void promptMultiDialog(Intent intent, MultiDialog.DialogType dialogType, CharSequence... args) {
        boolean isGoogleMainActivityInstance = false;
        try {
        	isGoogleMainActivityInstance = mActivity instanceof GoogleMapsMainActivity;
        }
		catch (NoClassDefFoundError e) {	//Thrown if the Google Maps classes are missing
			Log.e(TAG, "message = " + e.toString(), e); 
			BrinotorApplication.mNoGoogleClassFound = true;
		}
		if (!isGoogleMainActivityInstance) {
			MultiDialog newDialog = MultiDialog.newInstance(dialogType, intent, args);
	        try {
		        newDialog.show(mActivity, "MultiDialog");
	        }catch (IllegalStateException e) {
	        	promptMultiDialogForGoogleActivity(intent, dialogType, args);
	        }
		}
		else {
			promptMultiDialogForGoogleActivity(intent, dialogType, args);
		}
    }

    private void promptMultiDialogForGoogleActivity(Intent intent, MultiDialog.DialogType dialogType, CharSequence... args)
    {
    	switch (dialogType) {
			case PRODUCT_RENEW_OR_PURCHASE:
			{
				ProductDialog productDialog = new ProductDialog(mActivity);
				productDialog.updateConfiguration(intent);
				productDialog.show();
			}
			break;
			
			case APPLICATION_GIFT:
			{
				// APPLICATION_GIFT needs at least three args, otherwise this throws
				// ArrayIndexOutOfBoundsException.
				GiftUpdateDialog giftDialog = new GiftUpdateDialog(mActivity, args[0], args[1], args[2]);
				giftDialog.show();
			}
			break;

			case TRIAL_NOTIFICATION:
			{
				TrialNotificationDialog trialDialog = new TrialNotificationDialog(mActivity);
				trialDialog.updateConfiguration(intent);
				trialDialog.show();
			}
			break;
		}
    }

    public boolean isTileManagerDownloading() {
        boolean ret = false;
        if (tilesService != null){
            if (tilesService.getStatus() == NavTileManager.Status.DOWNLOADING){
                ret = true;
            }
        }

        return ret;
    }



    /**
     * Synchronized so enabling and disabling do not interleave on the timer field.
     */
    private synchronized void activateUgc(final boolean ugc_on) {
        final UgcNetManager instance = UgcNetManager.getInstance();
        if (!ugc_on) {
            // A cancelled Timer cannot be rescheduled, which is why enabling always builds a new
            // one.
            if (mUgcRefreshTimer != null) {
                mUgcRefreshTimer.cancel();
            }
        } else {
            mUgcRefreshTimer = new Timer();
            // 5 * 60 * 1000 = 300000 ms, a refresh every five minutes. The first run starts
            // immediately (delay 0).
            final long delay = 5 * 60 * 1000;
            mUgcRefreshTimer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {
                    // Refreshes only at 13 meters per pixel or closer. Zoomed-out views skip the
                    // request but keep the timer running.
                    if (extents.metersPerPixel <= 13.0) {
                        instance.refreshUGCData(extents, mUgcListner);
                    }
                }
            }, 0, delay);
        }
    }

    public void extActivateUGC(boolean ugc_on) {
        activateUgc(ugc_on);
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG,
              "requestCode " + requestCode + " resultCode " + resultCode);

        // Cleared on every result. Only request 11 with result 3 sets it again, so a stale route
        // intent never survives a later result.
        routeResultIntent = null;
        if (mNMainView != null) {
            mNMainView.updateRoute();
            if (mNMainView.getOverlayView() != null) {
                mNMainView.getOverlayView().disableUGC();
            }
        }

        boolean routeJustCreated = false;
        // Only results 41, 42, 43 and 16724 leave the forced-discard flag as it was. Every other
        // result clears it before any request-specific handling.
        if (resultCode != 43 &&
            resultCode != 41 &&
            resultCode != 42 &&
            resultCode != 16724 )

            UgcNetManager.getInstance().setForceDiscardUpdate(false);


        switch (requestCode) {
            case 3: {
                handleDetailedInfoRequest(requestCode, resultCode, data);
                break;
            }
            case 2: {
                handleSearchRequest(requestCode, resultCode, data);
                break;
            }
            case 1: {
                handleQuickInfoRequest(requestCode, resultCode, data);
                break;
            }
            case 20: {
                switch (resultCode) {
                    case 5:
                        setRoute(requestCode, data);
                        break;
                }
                break;
            }
            case 8: {

                switch (resultCode) {
                    // Returning here skips the shared tail below (route check, marker refresh,
                    // editing state). The pending picture URI also stays set after a cancel.
                    case Activity.RESULT_CANCELED:
                        return;
                    default:
                        GeoPhoto photo =
                                Utils.processImage(data, mActivity, picture, mSavedLastX, mSavedLastY);
                        // Cleared once processed, so a later camera result cannot reuse the same
                        // URI.
                        picture = null;
                        if (photo == null) {
                            Utils.showCameraErrorAlert(mActivity);

                        } else {
                            int idPhoto = photo.dbId;
                            //if we are currently editing a track
                            if (mActiveTrackItem != null && mActiveTrackItem.editing) {
                                mActiveTrackItem.addPhotoDbId(idPhoto);
                                mActiveTrackItem.commitOnDb(mActivity);
                            }
                        }

                }
                break;
            }
            case 9: {
                switch (resultCode) {
                    case 15:
                        mode = Mode.INSTALL_MODE;
                        break;
                    case 16:
                        mode = Mode.UNINSTALL_MODE;
                        break;
					case 9:
                        if (!Utils.isNavigationModuleAvailable(mActivity)) {
                            SettingsData s = SettingsData.getInstance(mActivity);
                            sendMapParameters();
                            mNMainView.getOverlayView().setDistanceUnits(s.distanceUnits);

                            if (!s.windForecast) {
                                Log.i("COMMONBASE", "disable forecast");
                                disableForecast();
                            }
                            mNMainView.refreshMap();
                        }
						break;
                }

                break;
            }
            case 11: {
                switch (resultCode) {
                    case 3:
                        routeResultIntent = data;
                        break;
                }
                break;
            }
            case 30: {
                // searchMarinas() hides this container before starting request 30, so it is shown
                // again whatever the result.
                if (myInfoL != null) {
                    View container;
                    container = myInfoL.findViewById(R.id.searchcontainer_l);
                    if (container != null) {
                        container.setVisibility(View.VISIBLE);
                    }
                }

                switch (resultCode) {
                    case 3: {
                        // Set before moveTo() so the move is not undone by reloading the saved
                        // extents.
                        mDontReloadExtents = true;
                        moveTo(data);
                        break;
                    }
                    case 4: {
                        navTo(data);
                        break;
                    }

                    case 5: {
                        setRoute(requestCode, data);
                        break;
                    }
                    case 7: {
                        setTrack(data);
                        break;
                    }
                    // Returns early and skips the shared tail. The parent finishes only when one
                    // exists and its intent has "dont_finish_on_add" set to true.
                    case 16382: {
                        Activity parent = mActivity.getParent();
                        boolean haveToFinish;
                        if (parent == null) {
                            parent = mActivity;
                            haveToFinish = false;
                        } else {
                            haveToFinish = parent.getIntent().getBooleanExtra("dont_finish_on_add", false);
                        }
                        if (haveToFinish) {
                            parent.setResult(16382);
                            parent.finish();
                        }
                        return;
                    }
                    // Unlike 16382, this still runs the shared tail after finish() is requested.
                    case 92321:
                        mActivity.finish();
                        break;
                }
                break;
            }
            case 50: {
                handleMenuRequest(requestCode, resultCode, data);
                break;
            }
            case 60: {
                switch (resultCode) {
                    case 100:
                        skiGraphButton.setVisibility(View.INVISIBLE);
                        FlurryAgent.logEvent("Home Screen - Stop&Delete button pressed");
                        break;
                }
                break;
            }
            // Request 2000 has no break, so it also runs the blocks for 28852, 102 and 5. With
            // result 100, the waypoint index is set, the edit-mode waypoint may change, and then
            // the index is set again from the same extras.
            case 2000: {
                switch (resultCode) {
                    case 100:
                        if (Utils.isNavigationModuleAvailable(mActivity) && data != null) {
                            int activeLeg = -1;
                            Bundle bundle = data.getExtras();
                            if (bundle != null) {
                                activeLeg = bundle.getInt("activeLeg", -1);
                            }
                            overlayView.setCurrentWaypointIndex(activeLeg);
                        }
                        break;
                }
                // falls through
            }
            // Reached directly, or by falling through from 2000. The "activeLeg" default of -1
            // skips the edit-mode change when the extra is absent.
            case 28852: {
                switch (resultCode) {
                    case 100:
                        if (Utils.isNavigationModuleAvailable(mActivity) && data != null) {
                            int activeLeg = -1;
                            Bundle bundle = data.getExtras();
                            if (bundle != null) {
                                activeLeg = bundle.getInt("activeLeg", -1);
                            }
                            if (activeLeg > -1) {
                                overlayView.changeWPInEditMode(activeLeg);
                            }
                        }
                        break;
                }
                // falls through
            }
            // Falls into case 5, so results 103 and 104 refresh the footer and then get no further
            // handling.
            case 102: {
                switch (resultCode) {
                    case 103:
                    case 104:
                        mNMainView.routeDetailsController.updateRouteDetailsFooter();
                }
                // falls through
            }
            case 5: {
                switch (resultCode) {
                    case 100:
                        if (Utils.isNavigationModuleAvailable(mActivity) && data != null) {
                            int activeLeg = -1;
                            Bundle bundle = data.getExtras();
                            if (bundle != null) {
                                activeLeg = bundle.getInt("activeLeg", -1);
                            }
                            overlayView.setCurrentWaypointIndex(activeLeg);
                        }
                        break;
                }
                break;
            }
        }

        // These result codes are checked for every request code, after the per-request switch.
        if (resultCode == 11000) {
            final Intent intent = new Intent(mActivity.getApplicationContext(), MapOptionsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mActivity.startActivity(intent);
        } else if (resultCode == 11010) {
            shouldShowAttention = false;
            disableMapRefresh = true;
            basemapDownloadAction(data);
        } else if (resultCode == 11020) {
            shouldShowAttention = false;
            disableMapRefresh = true;
            // The sonar button is shown only when this is not the first download after the
            // purchase.
            if (!mNMainView.firstNPlusMapDownload) {
                initChartSelectorHandlerIfNeeded();
                chartSelectorHandler.setSonarButtonVisible();
            }
            showUpdateMapsDialog(data);
        } else if (resultCode == 11040) {
            routeJustCreated = true;
            createAndEditNewRoute();
        }
        // A route created just above is not followed by the active-route check.
        if (!routeJustCreated)
            checkForActiveRoute();

        if (mNMainView.getOverlayView() != null) {
            mNMainView.getOverlayView().refreshMarkers();
        }

        // The static editing flag is cleared whenever no route is active. Editing is then
        // re-enabled only if the flag survived.
        if (getActiveRoute() == null) {
            it.brinotor.map.NOverlayView.editingRoute = false;
        }

        if (it.brinotor.map.NOverlayView.editingRoute && mNMainView.getOverlayView() != null) {
            mNMainView.getOverlayView().enableEditing();
        }
    }

    private void initChartSelectorHandlerIfNeeded() {
        if (chartSelectorHandler == null){
            chartSelectorHandler = new ChartSelectorHandler(this);
        }
    }

    /**
     * The listener fires only on cancel, e.g. the back key. The buttons call dismiss(), which does
     * not trigger it.
     */
    private void showUpdateMapsDialog(Intent data) {
        AlertDialog.Builder updateMapDialog = new AlertDialog.Builder(mActivity);
        final CommonBase base = this;

        updateMapDialog.setTitle(R.string.brinotor_plus_purchased);
        updateMapDialog.setMessage(R.string.update_all_your_maps);
        updateMapDialog.setPositiveButton(R.string.select_area, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                FlurryAgent.logEvent("Nav+ Unlocked Alert Select Area");
                mNMainView.firstNPlusMapDownload = true;
                startDownloadSelector(base);
                dialog.dismiss();
            }
        });
        updateMapDialog.setNeutralButton(R.string.update_all, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                FlurryAgent.logEvent("Nav+ Unlocked Alert Update All");
                updateAllMapsNavPlus();
                dialog.dismiss();
            }
        });
        updateMapDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mNMainView.showLoginDialogNPlusFirstDownload();
            }
        });

        updateMapDialog.show();
    }

    /**
     * Download mode is set before the region refresh and the tile update thread start.
     */
    private void updateAllMapsNavPlus() {
        initChartSelectorHandlerIfNeeded();
        mNMainView.firstNPlusMapDownload = true;
        overlayView.disableSingleAppView();
        mNMainView.setDownloadInstallMode();
        NavBasemapsDownloader downloader = BrinotorApplication.getNavBasemapsDownloader();

        downloader.refreshDownloadedRegions();
        mNMainView.startUpdateTilesThread();
    }

    private void basemapDownloadAction(Intent data) {

        // Exactly one region is downloaded, and it is remembered as the latest purchase.
        String regionCode = data.getStringExtra("PRODUCT_STORE_ID");
        mLatestRegionPurchased = regionCode;
        Log.i(TAG, "CommonBase received download request for region " + regionCode);

        String[] regionCodes = {regionCode};
        startBasemapDownload(regionCodes);

        //reset UGC if needed
        SettingsActivity.resetUGCIfNeeded(mPreferences);

    }

    private void setTrack(Intent data) {
    }

    private void recoveryTrack() {
    }

    /**
     * On a cache miss the track is built from its database id and cached for later calls.
     */
    private void setTrack(int dbId, Boolean startUp) {
        setTrackButton(0);
        try {

            mActiveTrackItem = BrinotorApplication.getTrackCacheManager().getTrackItem(dbId);
            if (mActiveTrackItem == null || mActiveTrackItem.getTrack() == null) {
                mActiveTrackItem = (TrackItem) Utils.buildGenericItemFromId(mActivity, dbId);
                BrinotorApplication.getTrackCacheManager().addTrackItemToCache(dbId, mActiveTrackItem);
            }

        } catch (ClassCastException e) {
            recoveryTrack();
            e.printStackTrace();
            return;
        } catch (NullPointerException e) {
            e.printStackTrace();
            mActiveTrackItem = null;
        }

        if (mActiveTrackItem != null) {
            mActiveTrackItem.editing = false;
            skiTrack = new SkiTrack(mActiveTrackItem);

        } else {
            mActiveTrackItem = null;
            skiTrack = null;
        }
        mNMainView.setTrack(mActiveTrackItem);
        overlayView.setTrack(mActiveTrackItem);
        // On startup the map is not recentred on the track.
        if (mActiveTrackItem != null && !startUp) {
            mNMainView.setCenter(mActiveTrackItem.getPoint(), true);
        }

    }

    private void searchMarinas(boolean startSearch) {
        View container = myInfoL.findViewById(R.id.searchcontainer_l);

        if (container != null) {
            container.setVisibility(View.GONE);
        }

        Intent i = new Intent(mActivity, MyInfoSearch.class);

        // Midpoint as west plus half the span, with integer division truncating, e.g. west 100 and
        // east 301 give 100 + 100 = 200.
        int centerX = (extents.getWest() + ((extents.getEast() - extents.getWest()) / 2));
        int centerY = (extents.getSouth() + ((extents.getNorth() - extents.getSouth()) / 2));

        i.putExtra("centerX", centerX);
        i.putExtra("centerY", centerY);
        // The typed text goes along only when a search is to start right away.
        if (startSearch) {
            i.putExtra("startSearch", true);
            i.putExtra("key", searchBox.getText().toString());
        }

        mActivity.startActivityForResult(i, 30);
    }

    private void showTideAndCurrentPin(int type, int pos, int x, int y) {
        // Locks portrait while a tide or current pin is being picked.
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Toast.makeText(mActivity, R.string.selectpin, Toast.LENGTH_LONG).show();
        mapview.setCenterAtZoomLevel(new Point(x, y), 501);
        overlayView.setPosition(type, pos, x, y);
        overlayView.toggleBaloonInit(true);
        tideAndCurrentEnabled = true;
        RelativeLayout ll = (RelativeLayout)mActivity.findViewById(R.id.mainarea);
        toggleButtons(ll, 8, 2);
        overlayView.invalidate();
    }
}
