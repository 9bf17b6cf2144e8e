package it.brinotor;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import com.flurry.android.FlurryAgent;

import it.brinotor.account.AccountConstants;
import it.brinotor.account.AccountRequests;
import it.brinotor.account.SaveLoginInformation;
import it.brinotor.account.UploadUgcData;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.broadcast.DialogReceiver;
import it.brinotor.common.ConnectionBroadcastReceiver;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.digitalSearch.SearchActivityGroup;
import it.brinotor.flurry.FlurryService;
import it.brinotor.localbanner.GetBanner;
import it.brinotor.map.MapInfos;
import it.brinotor.map.NMainView;
import it.brinotor.map.NOverlayView;
import it.brinotor.map.SavedData;
import it.brinotor.map.SkiRouteManager;
import it.brinotor.menu.MenuCommand;
import it.brinotor.resources.R;
import it.brinotor.route.RouteManager;
import it.brinotor.track.SkiTrack;
import it.brinotor.track.TrackService;
import it.brinotor.track.XYPlotHCS;
import it.brinotor.widgets.ActionWidgetFactory;
import it.brinotor.widgets.SegmentedControllerButtonBlue;
import it.brinotor.widgets.TrackButton;
import it.brinotor.widgets.handset.ActionSheet;

import java.io.File;
import galberio.navnetwork.NavBasemapsDownloader;
import galberio.navtrack.Track;
import galberio.navtrack.TrackInfoUtility;

/**
 * Hosts the map screen's shared behaviour: the track action sheet, search launch, state save and
 * restore, and teardown. It acts as the click, route-state, service-connection, plot-sample,
 * basemap-download, token and route-mode listener all at once, so one instance is wired into all
 * of those sources.
 */
public class CommonBase implements View.OnClickListener, SkiRouteManager.RouteStatesListener, ServiceConnection, XYPlotHCS.SampleChangedListener, NavBasemapsDownloader.OnDownloadBasemapListener, GetTokenInterface, RouteManager.OnRouteModeChangedListener {

    private static final String TAG = CommonBase.class.getSimpleName();
    /**
     * Static, so the map extents are shared by every instance. Search centring and saved state
     * both read from this field.
     */
    protected static MapInfos extents;
    protected Activity mActivity;
    protected NMainView mNMainView;
    protected NOverlayView overlayView;
    private ImageButton skiGraphButton;
    private int trackID;
    LocalBroadcastManager mBroadcastManager;
    private boolean isExiting = false;
    private boolean mDontReloadExtents = false;
    private TrackButton trackButton;
    private TrackService mTrackService;
    private TrackItem mActiveTrackItem;
    private SkiTrack skiTrack;
    private boolean trackIsRecoding;

    Intent downloadService = null;

    private ConnectionBroadcastReceiver mConnBroadcastReceiver;
    private Intent mUdsManager;
    private GetBanner mBanner;
    NavNetworkLoggerSendThread mTideAndCurrentThread = null;
    TrackInfoUtility trackInfoUtility = null;
    private DialogReceiver mDialogReceiver;
    private UploadUgcData uploadUgcDataCallback;

    /**
     * Builds the listener for every track command in the sheet. It relies on mTrackService,
     * trackButton, mNMainView and overlayView already being set.
     */
    private ActionSheet.OnActionClickListener getTrackActionsheetListener() {
        ActionSheet.OnActionClickListener trackListener = new ActionSheet.OnActionClickListener() {

            @Override
            public void onClick(ActionSheet.BaseAction action) {
                switch (action.getCommand()) {
                    case NEW_TRACK:
                        // remove the files left by the previous track
                        File oldTrack = new File(ApplicationCommonPaths.rootPath + "/NavSkiEUFree/navtrack.ntf");
                        if (oldTrack.exists()) {
                            oldTrack.delete();
                        }

                        File oldNts = new File(ApplicationCommonPaths.rootPath + "/NavSkiEUFree/navtrack.nts");
                        if (oldNts.exists()) {
                            oldNts.delete();
                        }

                        File oldSnap = new File(ApplicationCommonPaths.rootPath + "/NavSkiEUFree/navtrack.snap");
                        if (oldSnap.exists()) {
                            oldSnap.delete();
                        }

                        // If creation throws, the lines after it are skipped. The previous track
                        // item, views and button then stay as they were.
                        try {
                            mTrackService.startNewSkiTrack();
                            skiTrack = mTrackService.getSkiTrack();
                            mActiveTrackItem = skiTrack.getTrack();
                            // State 2 is the same value resumeSkiTrack sets.
                            trackButton.setTrackState(2);
                            mNMainView.setTrack(mActiveTrackItem);
                            overlayView.setTrack(mActiveTrackItem);
                        } catch (Track.TrackCreateException e) {
                            Log.e("!#", "error track create: " + e.getMessage(), e);
                            e.printStackTrace();
                        }

                        break;
                    case CONTINUE_TRACK:
                        // With GPS off, the button goes back to 0 and nothing is continued.
                        if(!checkGpsActiveAndShowErrorIfNot()) {
                            setTrackButton(0);
                            break;
                        }
                        // Continuing needs a known track, because its dbId selects which track the
                        // service reopens.
                        if (mActiveTrackItem != null) {
                            int dbId = mActiveTrackItem.dbId;
                            skiTrack = mTrackService.continueTrack(dbId);
                            mActiveTrackItem = skiTrack.getTrack();
                            mActiveTrackItem.editing = true;
                            mNMainView.setTrack(mActiveTrackItem);
                            overlayView.setTrack(mActiveTrackItem);
                            setTrackButton(2);
                        }
                        break;
                    case SAVE_SKI_TRACK:
                        FlurryAgent.logEvent("Tracking - Save button pressed");
                        TrackInfoUtility trackInfoUtility = new TrackInfoUtility();
                        String temp = trackInfoUtility.getNameForTrack(mActiveTrackItem.getTrack());
                        // An empty generated name leaves the existing track name in place.
                        if (!temp.isEmpty()) {
                            mActiveTrackItem.setName(temp);
                        }
                        // The item is written to the database before its dbId is copied into
                        // SavedData.
                        mActiveTrackItem.commitOnDb(mActivity.getApplicationContext(), false);
                        SavedData sd = new SavedData("NavSkiEUFree");          // Save last active track.
                        sd.trackID = mActiveTrackItem.dbId;
                        sd.doSave();
                        mTrackService.saveSkiTrack();

                        skiOnServiceConnected(true);
                        skiGraphButton.setVisibility(View.INVISIBLE);
                        break;
                    case SAVE_TRACK:
                        // The service's current track is preferred. If it has none,
                        // mActiveTrackItem keeps its old value and is the one uploaded below.
                        SkiTrack tmpSkiTrack = null;
                        if (mTrackService != null){
                            tmpSkiTrack = mTrackService.getSkiTrack();
                        }
                        TrackItem tmpTrackItem = null;
                        if (tmpSkiTrack != null){
                            tmpTrackItem = tmpSkiTrack.getTrack();
                        }
                        if (tmpTrackItem != null){
                            mActiveTrackItem = tmpTrackItem;
                            mTrackService.saveSkiTrack();
                        }
                        setTrackButton(0);
                        // The upload path is built under APPLICATION_PATH, not under the rootPath
                        // folder used for the working files above.
                        String trackPath = ApplicationCommonPaths.APPLICATION_PATH
                                + "/"
                                + mActiveTrackItem.getTrack().getFilename();

                        // queue the track file for upload
                        mTrackService.addTrackToUpload(trackPath);
                        FlurryAgent.logEvent("Home Screen - Stop&Save Track button pressed");
                        break;
                    case DELETE_SKI_TRACK:
                        // This only asks for confirmation. deleteSkiTrack runs only when the red
                        // action in the second sheet is tapped.
                        ActionWidgetFactory factory = new ActionWidgetFactory(mActivity);
                        ActionSheet.BaseAction[] deleteTrack = new ActionSheet.BaseAction[1];
                        deleteTrack[0] = factory.createRedAction(MenuCommand.DELETE_SKI_TRACK, mActivity.getString(R.string.confirmroutedelete));

                        ActionSheet actionSheet = factory.createActionSheet(deleteTrack, ActionSheet.ActionSheetAlign.CENTER, false);
                        actionSheet.setActionListener(new ActionSheet.OnActionClickListener() {

                            @Override
                            public void onClick(ActionSheet.BaseAction action) {
                                deleteSkiTrack();
                            }
                        });
                        showActionSheet(actionSheet);
                        break;
                    case DELETE_TRACK:
                        mTrackService.deleteSkiTrack();
                        // Removal from the database is skipped when no track is active, but the
                        // views and button are reset either way.
                        if (mActiveTrackItem != null)
                            mActiveTrackItem.removeFromDb(mActivity);
                        mNMainView.setTrack(null);
                        overlayView.setTrack(null);
                        mActiveTrackItem = null;
                        setTrackButton(0);
                        setTrack(-1, false);
                        FlurryAgent.logEvent("Home Screen - Stop&Delete button pressed");
                        break;


                    case PAUSE_SKI_TRACK:
                        FlurryAgent.logEvent("Tracking - Pause button pressed");
                        mTrackService.togglePause(true);
                        setTrackButton(3);
                        // The data receiver is registered when pausing.
                        registerDataReceiver();
                        break;
                    default:
                        break;
                }
            }
        };
        return trackListener;

    }
    private AccountRequests mAccountRequests;
    private void showActionSheet(ActionSheet actionSheet) {
            // The margin is measured from the main area and lower menu so the sheet sits above the
            // menu bar. The animation style is set before show() so it applies to this showing.
            actionSheet.setBottomMargin(mActivity.findViewById(R.id.mainarea), mActivity.findViewById(R.id.lowerMenu));
            actionSheet.getWindow().getAttributes().windowAnimations = R.style.ActionSheet;
            actionSheet.show();
    }

    /**
     * While recording, the service owns the track and deletes it. Otherwise the stored skiTrack
     * deletes itself.
     */
    private void deleteSkiTrack(){
        if (trackIsRecoding) {
            mTrackService.deleteSkiTrack();
        }
        else {
            skiTrack.delete(mActivity.getApplicationContext());
        }
        skiGraphButton.setVisibility(View.INVISIBLE);
        skiOnServiceConnected(false);
        FlurryAgent.logEvent("Home Screen - Stop&Delete button pressed");
    }

    private void resumeSkiTrack(){
        FlurryAgent.logEvent("Tracking - Resume button pressed");
        mTrackService.togglePause(false);
        setTrackButton(2);
    }

    /**
     * Returns true only when location is enabled. If the check throws, it returns false after
     * logging, and the dialog may not have been shown.
     */
    private boolean checkGpsActiveAndShowErrorIfNot() {
        try {
            if (NLocationManager.getInstance().isEnabled())
                return true;
            showGpsNotActiveError();
        } catch (Exception e) {
            Log.e(TAG, "Error on check/show GPS state "
                    + e.getMessage(), e);
        }
        return false;
    }

    private void showGpsNotActiveError() {
        // ad is final so the button listener can dismiss the same dialog.
        final AlertDialog ad = Utils.buildErrorForMessage(mActivity, mActivity.getString(R.string.status_gps), mActivity.getString(R.string.alert_gps_not_active));
        ad.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ad.dismiss();
            }
        });
        ad.show();
    }

    public boolean onSearchRequested() {
        Intent myIntent = new Intent(mActivity.getApplicationContext(), SearchActivityGroup.class);

        // If getInstance throws, gpsManager stays null and the next line fails.
        NLocationManager gpsManager = null;
        try {
            gpsManager = NLocationManager.getInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Point tmp = gpsManager.getLastGpsPoint();
        int centerX, centerY;

        int monitorCenterX, monitorCenterY;
        // The midpoint is written as west + (east - west) / 2 so the two edges are never added
        // together. With west 100 and east 300 it gives 100 + 200 / 2 = 200.
        monitorCenterX = extents.getWest()
                + (extents.getEast() - extents.getWest()) / 2;
        monitorCenterY = extents.getSouth()
                + (extents.getNorth() - extents.getSouth()) / 2;

        // The GPS fix is used only when location is enabled and the point is non-null and not (0,
        // 0). Otherwise search centres on the visible map.
        if (gpsManager.isEnabled() && tmp != null && (tmp.x != 0 || tmp.y != 0)) {
            centerX = tmp.x;
            centerY = tmp.y;
        } else {
            centerX = monitorCenterX;
            centerY = monitorCenterY;
        }
        Bundle qiBundle = new Bundle();
        qiBundle.putInt("centerX", centerX);
        qiBundle.putInt("centerY", centerY);
        qiBundle.putInt("mCenterX", monitorCenterX);
        qiBundle.putInt("mCenterY", monitorCenterY);
        qiBundle.putString("scale", mNMainView.scaleS);

        // Route states 0 and 5 open plain search with request code 2. Any other state adds the
        // "route" flag and uses request code 11, so results come back to a different handler.
        if ((SkiRouteManager.getInstance().getCurrentState() == 0
                || SkiRouteManager.getInstance().getCurrentState() == 5)) {
            myIntent.putExtras(qiBundle);
            mActivity.startActivityForResult(myIntent, 2);
        } else {
            qiBundle.putBoolean("route", true);
            myIntent.putExtras(qiBundle);
            mActivity.startActivityForResult(myIntent, 11);
        }
        return true;
    }

    /**
     * The bundle is ignored. Only the difficulty button labels are reset.
     */
    public void onRestoreInstanceState(Bundle outState) {
        SegmentedControllerButtonBlue bt = ((SegmentedControllerButtonBlue) mActivity.findViewById(R.id.hardDifficulty));
        bt.setText(R.string.difficult);
        bt = ((SegmentedControllerButtonBlue) mActivity.findViewById(R.id.mediumDifficulty));
        bt.setText(R.string.medium);
        bt = ((SegmentedControllerButtonBlue) mActivity.findViewById(R.id.easyDifficulty));
        bt.setText(R.string.easy);
    }

    public void onSaveInstanceState(Bundle outState) {

        Log.d(TAG, "onSaveInstanceState");
        outState.putInt("east", extents.getEast());
        outState.putInt("south", extents.getSouth());
        outState.putInt("north", extents.getNorth());
        outState.putInt("west", extents.getWest());
        // trackID is an int, stored widened with putLong.
        outState.putLong("trackID", trackID);
        outState.putBoolean("dontReloadExtents", mDontReloadExtents);
        // If no fix is available or the lookup throws, the last_pos keys are left out of the
        // bundle.
        try {
            NLocationManager man = NLocationManager.getInstance();
            Point loc = man.getLastGpsPoint();
            outState.putInt("last_pos_y", loc.y);
            outState.putInt("last_pos_x", loc.x);
        } catch (Exception e) {

        }
    }

    public void onDestroy() {
        // Nothing can be released without the activity, so teardown stops here.
        if(mActivity == null){
            Log.e(TAG, "onDestroy invalid activity");
            return;
        }

        String action = mActivity.getIntent().getAction();
        if (action != null && action.equals("it.brinotor.track.PLAYBACK_ACTION")) {
            FlurryAgent.endTimedEvent("62. Playback - Time spent using playback");
        }

        NOverlayView.editingRoute = false;

        if (mBanner != null) {
            mBanner.quit();
            mBanner = null;
        }

        Context appContext = mActivity.getApplicationContext();
        // The connection receiver was registered on the application context and must be
        // unregistered there. The others live on the local broadcast manager.
        if (mConnBroadcastReceiver != null)
            appContext.unregisterReceiver(mConnBroadcastReceiver);

        if (mBroadcastManager != null) {
            if (attentionReceiver != null) {
                mBroadcastManager.unregisterReceiver(attentionReceiver);
            }

            if (updateReceiver != null) {
                mBroadcastManager.unregisterReceiver(updateReceiver);
            }

            if (mDialogReceiver != null) {
                mBroadcastManager.unregisterReceiver(mDialogReceiver);
            }

            if (giftReceiver != null) {
                mBroadcastManager.unregisterReceiver(giftReceiver);
            }

            if (trackPlaybackReceiver != null) {
                mBroadcastManager.unregisterReceiver(trackPlaybackReceiver);
            }

            if (saveTrackReceiver != null) {
                mBroadcastManager.unregisterReceiver(saveTrackReceiver);
            }

            if (removeSkiRouteReceiver != null) {
                mBroadcastManager.unregisterReceiver(removeSkiRouteReceiver);
            }
        }

        // Services and tile requests are stopped only on a real exit. A plain destroy leaves them
        // running.
        if (isExiting) {
            if (BrinotorApplication.getAppConfig().getNavManager().getTileManager() != null)
                BrinotorApplication.getAppConfig().getNavManager().getTileManager().abortAllRequests();
            try {
                mActivity.stopService(mUdsManager);
                mActivity.stopService(downloadService);
                FlurryService.stopServiceIfEnabled(appContext);
            } catch (Exception e) {
                Log.e(TAG, "onDestroy - Exception", e);
                e.printStackTrace();
            }
        }

        // Stored login data is copied into AccountConstants before it is written back, so an
        // unread file is not overwritten with whatever AccountConstants held.
        if (SaveLoginInformation.exists()) {
            if (!SaveLoginInformation.hasBeenRead()) {
                readLoginInformation();
            }
            saveLoginInformation();
        }
        if (mAccountRequests != null) {
            mAccountRequests.destroy();
            mAccountRequests = null;
        }
        // Detaches the request object destroyed above from the upload callback.
        if (uploadUgcDataCallback != null) {
            uploadUgcDataCallback.setAccountRequest(null);
        }

        try {
            NLocationManager loc = NLocationManager.getInstance();
            if (loc != null) {
                loc.setAutoCenter(false);
            }
        } catch (Exception e) {
        }

        if (mNMainView != null) {
            mNMainView.disableAutozoom();
        }

        if (mTideAndCurrentThread != null) {
            mTideAndCurrentThread.kill();
        }

    }

    /**
     * Writes the account fields from AccountConstants to the saved login store. It is the reverse
     * of readLoginInformation.
     */
    public void saveLoginInformation() {
        SaveLoginInformation save = new SaveLoginInformation();
        save.setUsername(AccountConstants.getUsername());
        save.setPassword(AccountConstants.getPassword());
        save.setUserToken(AccountConstants.getUserToken());
        save.setTokenExpiresAt(AccountConstants.getTokenExpiresAt());
        save.setNickname(AccountConstants.getNickname());
        save.setUserId(AccountConstants.getId());
        save.setEmailConfirmed(AccountConstants.getEmailConfirmed());
        save.saveInfo();
    }

    public void readLoginInformation() {
        SaveLoginInformation save = new SaveLoginInformation();
        AccountConstants.setUsername(save.getUsername());
        AccountConstants.setPassword(save.getPassword());
        AccountConstants.setUserToken(save.getUserToken());
        AccountConstants.setTokenExpiresAt(save.getTokenExpiresAt());
        AccountConstants.setNickname(save.getNickname());
        AccountConstants.setId(save.getUserId());
        AccountConstants.setEmailConfirmed(save.getEmailConfirmed());
    }

}
