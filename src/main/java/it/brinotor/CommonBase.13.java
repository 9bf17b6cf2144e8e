package it.brinotor;
import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.media.ExifInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import com.androidplot.xy.XYStepMode;
import com.flurry.android.FlurryAgent;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import it.brinotor.account.UploadUgcData;
import it.brinotor.applicationtoken.GetToken;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.backup.BackedupCounter;
import it.brinotor.backup.BackedupCountersManager;
import it.brinotor.common.ConnectionBroadcastReceiver;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.geoViews.WayPointViewModuleNavigation;
import it.brinotor.infos.InfoActivity;
import it.brinotor.localbanner.GetBanner;
import it.brinotor.location.LocationButtonManager;
import it.brinotor.map.AutoZoomInfo;
import it.brinotor.map.MapInfos;
import it.brinotor.map.NMainView;
import it.brinotor.map.NMapView;
import it.brinotor.map.NOverlayView;
import it.brinotor.map.SkiRouteManager;
import it.brinotor.newsstand.NewsStandActivity;
import it.brinotor.newsstand.library.LibraryActivity;
import it.brinotor.quickInfo.ugc.UgcNetManager;
import it.brinotor.resources.R;
import it.brinotor.route.RouteManager;
import it.brinotor.settings.SettingsData;
import it.brinotor.track.SkiTrack;
import it.brinotor.track.SkiTrackActivity;
import it.brinotor.track.XYPlotHCS;
import it.brinotor.widgets.TitleBarHandler;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.EnumSet;
import java.util.Timer;
import galberio.navnetwork.NavBasemapsDownloader;

public class CommonBase implements View.OnClickListener, SkiRouteManager.RouteStatesListener, ServiceConnection, XYPlotHCS.SampleChangedListener, NavBasemapsDownloader.OnDownloadBasemapListener, GetTokenInterface, RouteManager.OnRouteModeChangedListener {

    protected static MapInfos extents;

    private static final String TAG = CommonBase.class.getSimpleName();

    private boolean MYINFO_SIGHT = false;
    public SettingsData settingsData;
    protected SharedPreferences mPreferences;

    protected Activity mActivity;
    /** Set Install or Uninstall mode */
    private Mode mode;
    public static enum Mode {
        NORMAL_MODE,
        INSTALL_MODE,
        UNINSTALL_MODE
    }

    /** Intent returned by a quick info route request. */
    private Intent routeResultIntent = null;

    /** Set Playback mode for tracks. */
    private boolean playbackMode = false;

    protected NMainView mNMainView;
    protected NMapView mapview = null;
    protected NOverlayView overlayView;

    private SkiTrack skiTrack;

    private TitleBarHandler handler;

    private UploadUgcData uploadUgcDataCallback;

    private TrackItem mActiveTrackItem;

    private LocationButtonManager locationButtonManager;

    private SkiRouteManager mRouter;

    private Timer timer;

    private EditText trackNameET;

    private boolean mDontReloadExtents = false;

    public void showGpsNoSignalAlert() {
        Utils.showGpsNoSignalAlert(mActivity);
        locationButtonManager.setUnlinkedMode();
    }

    public void setCenterOnLocationButtonClick() {
        try {
            Point point = NLocationManager.getInstance().getLastGpsPoint();
            point.y -= calcMoveToOffsetY((float) extents.metersPerPixel);
            mNMainView.setCenter(point, false);
            if (windEnabled) {
                Bundle b = new Bundle();
                b.putInt("x", point.x);
                b.putInt("y", point.y);
                if (timer != null) {
                    timer.cancel();
                }
                showWind(b);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Handle route navigation mode events
    @Override
    public void onRouteEnableNavigationMode(EnumSet<RouteManager.RouteStateFlag> stateFlags) {
        Log.d(TAG + "/RM", "--onRouteEnableNavigationMode " + stateFlags);
    }

    // Handle route navigation mode events
    @Override
    public void onRouteDisableNavigationMode(EnumSet<RouteManager.RouteStateFlag> stateFlags) {
        Log.d(TAG + "/RM", "--onRouteDisableNavigationMode " + stateFlags);
        WayPointViewModuleNavigation.activeLegIndex = -1;
        boolean isAlreadyInEditWhileNavigation = stateFlags.contains(RouteManager.RouteStateFlag.EDIT_WHILE_NAV);
        if (!isAlreadyInEditWhileNavigation) {
            mPreferences.edit().remove("current_wp").commit();
        }

        // block navigation module trial counter decreasing both when going to edit while navigation mode
        // and when just starting the trial
        boolean justStartedENMTrial = stateFlags.contains(RouteManager.RouteStateFlag.ENM_TRIAL_STARTED);

        boolean isENMTrialActive = Utils.isNavigationModuleTrialActive();

        if (isENMTrialActive && !isAlreadyInEditWhileNavigation && !justStartedENMTrial) {
            decreaseTrial();
        }
    }

    private void decreaseTrial() {
        BackedupCountersManager bmManager = BackedupCountersManager.getInstance();

        BackedupCounter enmCounter = bmManager.getBackedupTrialCounter(2);
        bmManager.backupTrialCounter(enmCounter.getmTrialType(), System.currentTimeMillis(), enmCounter.getmStart(), enmCounter.ismEnabled(), enmCounter.getmCounter() + 1, enmCounter.getmProductStoreID());

        Log.i(TAG + "/RM", "Decreased trial: " + (enmCounter.getmCounter() - 1) + " -> " +  enmCounter.getmCounter());
    }

    @Override
    public void onRouteEnableEditMode(EnumSet<RouteManager.RouteStateFlag> stateFlags) {
        Log.d(TAG + "/RM", "--onRouteEnableEditMode " + stateFlags.toString());
    }

    @Override
    public void onRouteDisableEditMode() {
        Log.d(TAG + "/RM", "--onRouteDisableEditMode");
    }

    public void unregisterRouteModeListeners() {
        RouteManager.removeRouteModeListener(this);
        mNMainView.onUnregisterRouteModeListeners();
        overlayView.onUnregisterRouteModeListeners();
    }

    private void handleDetailedInfoRequest(int requestCode, int resultCode, final Intent data) {
        switch (resultCode) {
            case 1:
                mNMainView.getOverlayView().addNavItemToFav();
                break;
            case 4:
                navTo(data);
                break;
            case 41:
                editUgcObject(data);
                break;
            case 42:
                moveUgcObject_(data);
                break;
            case 44:
                deleteUgcObject(data);
                break;
            case 45:
                undeleteUgcObject(data);
                break;
            case 16724:
                Bundle b = data.getExtras();
                String key = b.getString("url");
                UgcNetManager instance = UgcNetManager.getInstance();
                instance.setForceDiscardUpdate(true);
                instance.reportSpam(key, getUploadUgcDataCallback());
                break;
        }
    }

    private void handleQuickInfoRequest(int requestCode, int resultCode, final Intent data) {
        switch (resultCode) {
            case 1:
                mNMainView.getOverlayView().addNavItemToFav();
                break;

            case 3:
                moveTo(data);
                break;
            case 4:
                navTo(data);
                break;
            case 12:
            case 13:
                Intent i = new Intent(mActivity.getApplicationContext(), LibraryActivity.class);
                mActivity.startActivityForResult(i, 30);
                break;
            case 21:
                routeResultIntent = data;
                break;
            case 41:
                editUgcObject(data);
                break;
            case 42:
                moveUgcObject_(data);
                break;
            case 43:
                addUgcObject(data);
                break;
            case 44:
                deleteUgcObject(data);
                break;
            case 45:
                undeleteUgcObject(data);
                break;
            case 100:
                if(Utils.isNavigationModuleAvailable(mActivity)) {
                    if(data != null) {
                        int activeLeg = -1;
                        Bundle bundle = data.getExtras();
                        if (bundle != null) {
                            activeLeg = bundle.getInt("activeLeg", -1);
                        }
                        overlayView.setCurrentWaypointIndex(activeLeg);
                    }
                }
                break;
            case 16724:
                Bundle b = data.getExtras();
                String key = b.getString("url");
                UgcNetManager instance = UgcNetManager.getInstance();
                instance.setForceDiscardUpdate(true);
                instance.reportSpam(key, getUploadUgcDataCallback());
                break;
            case 1225342:
                setTrack(data);
                break;
        }
    }

    private void handleSearchRequest(int requestCode, int resultCode, final Intent data) {
        if(resultCode != 0) {
            mapview.clearScreen();
        }
        switch (resultCode) {
            case 3:
                moveTo(data);
                break;
            case 4:
                navTo(data);
                break;
            case 5:
                checkNavigationModule();
                setRoute(requestCode, data);
                break;
            case 6:
                moveToLatLon(data);
                break;
            case 7:
                setTrack(data);
                break;
            case 12:
            case 13:
            case 102:
            case 3001:
                Intent myIntent = new Intent(mActivity.getApplicationContext(), NewsStandActivity.class);
                myIntent.putExtra("newsstand_activity_request_code", 1);
                mActivity.startActivityForResult(myIntent, 30);
                break;
            case 41:
                editUgcObject(data);
                break;
            case 42:
                moveUgcObject_(data);
                break;
            case 43:
                addUgcObject(data);
                break;
            case 44:
                deleteUgcObject(data);
                break;
            case 45:
                undeleteUgcObject(data);
                break;
            case 16724:
                Bundle b = data.getExtras();
                String key = b.getString("url");
                UgcNetManager uMan = UgcNetManager.getInstance();
                uMan.setForceDiscardUpdate(true);
                uMan.reportSpam(key, getUploadUgcDataCallback());
                break;
        }
    }

    private void handleMenuRequest(int requestCode, int resultCode, final Intent data) {
        switch (resultCode) {
            case 3:
                mDontReloadExtents = true;
                moveTo(data);
                break;
            case 4:
                navTo(data);
                break;
            case 5:
                setRoute(requestCode, data);
                break;
            case 7:
                setTrack(data);
                break;
            case 9:
                if(mRouter != null && mRouter.getCurrentState() == 5) {
                    if(mRouter.getmListener() == null) {
                        mRouter.setmListener(this);
                    }
                    mRouter.applyState(overlayView);
                }
                break;
            case 15:
                mode = Mode.INSTALL_MODE;
                break;
            case 11030:
                updateAllMapsPlus();
                break;
            case 16382:
                Activity parent = mActivity.getParent();
                if(parent != null && parent instanceof InfoActivity) {
                    // hosted inside InfoActivity: stay open
                } else {
                    mActivity.setResult(16382);
                    mActivity.finish();
                }
                break;
            case 92321:
                mActivity.finish();
                break;
            default :
                break;
        }
    }

    private boolean windEnabled = false;

    private class CenterTrackRunnable implements Runnable {
        private Point p;
        public void setPoint(Point po) {
            this.p = po;
        }

        public void run() {
            if(touchedAtLeast) {
                mNMainView.setCenter(new Point(p.x, p.y), false, false, true);
                overlayView.getTrackPinView().setPoint(p);
            }
        }
    }

    private boolean touchedAtLeast = false;

    private class PlaybackTrackLoader extends Thread {

        @Override
        public void run() {

            final XYPlotHCS altitudePlot = (XYPlotHCS) mActivity.findViewById(R.id.altitudePlot);
            final XYPlotHCS speedPlot = (XYPlotHCS) mActivity.findViewById(R.id.speedPlot);

            if (altitudePlot == null || speedPlot == null) {
                return;
            }
            altitudePlot.setIsPlayback(true);
            speedPlot.setIsPlayback(true);
            speedPlot.setListener(CommonBase.this);
            altitudePlot.setListener(CommonBase.this);
            altitudePlot.setIsSpeed(false);
            speedPlot.setDomainLabel("");
            altitudePlot.setDomainLabel("");
            Number[] hours = { 0, 1, 2, 3 };
            Number[] altitude = { 0, 1, 2 };
            float scale = mActivity.getResources().getDisplayMetrics().density;
            speedPlot.setGridPadding(0, 5.0f*scale, 5.0f*scale, 0);
            speedPlot.getGraphWidget().setMarginRight(22.0f * scale);

            speedPlot.setRangeStep(XYStepMode.SUBDIVIDE, altitude.length);
            speedPlot.setDomainStep(XYStepMode.SUBDIVIDE, hours.length);

            altitudePlot.getGraphWidget().setMarginRight(22.0f * scale);
            altitudePlot.setGridPadding(0, 5.0f*scale, 5.0f*scale, 0);

            altitudePlot.setRangeStep(XYStepMode.SUBDIVIDE, altitude.length);
            altitudePlot.setDomainStep(XYStepMode.SUBDIVIDE, hours.length);
            altitudePlot.setRangeValueFormat(new DecimalFormat("0"));
            SettingsData settings = SettingsData.getInstance(mActivity);

            int distanceUnit = settings.distanceUnits;
            String speed = mActivity.getResources().getString(R.string.speed);
            speedPlot.setRangeLabel(speed.concat(" (" + Utils.getSpeedLabelNoSpace(distanceUnit) + ")"));
            altitudePlot.setRangeLabel(mActivity.getResources().getString(R.string.altitude).concat(" (").concat(Utils.getSKIDistanceLabel(distanceUnit)).concat(")"));
            skiTrack = new SkiTrack(mActiveTrackItem);
            final long startTTime = skiTrack.getTrackStartTime();

            mActivity.runOnUiThread(new Runnable() {

                public void run() {
                    float scale = mActivity.getResources().getDisplayMetrics().density;
                    handler = TitleBarHandler.createHandler(mActivity);

                    if (handler != null) {
                        handler.setBackButton(mActivity.getString(R.string.back), new View.OnClickListener() {

                            public void onClick(View v) {
                                mActivity.finish();
                                FlurryAgent.logEvent("61. Playback - Back button pressed");
                            }
                        });
                        View mview = mActivity.getLayoutInflater().inflate(R.layout.track_name, null);
                        trackNameET = (EditText) mview.findViewById(R.id.TrackNameEditText);
                        trackNameET.setText(mActiveTrackItem.getName());
                        trackNameET.setSingleLine();
                        trackNameET.setOnEditorActionListener(al);
                        handler.hideBackButton();
                        handler.setTitle(mview);
                        handler.closeHandler();
                    }

                    XYPlotHCS altitudePlot = (XYPlotHCS) mActivity.findViewById(R.id.altitudePlot);
                    XYPlotHCS speedPlot = (XYPlotHCS) mActivity.findViewById(R.id.speedPlot);

                    speedPlot.getGraphWidget().setPaddingRight(2.0f);
                    altitudePlot.getGraphWidget().setMarginRight(22.0f * scale);
                    altitudePlot.setGridPadding(0, 5.0f*scale, 5.0f*scale, 0);
                    altitudePlot.setRangeValueFormat(new DecimalFormat("0"));
                    altitudePlot.setDomainLabel("");
                    boolean is24 = DateFormat.is24HourFormat(mActivity);
                    SkiTrackActivity.setupPlot(speedPlot, mActivity, startTTime, is24);
                    SkiTrackActivity.setupPlot(altitudePlot, mActivity, startTTime, is24);
                    mNMainView.disableMainUIComponents();
                    mNMainView.setTrack(mActiveTrackItem);
                    mapview.setTrack(mActiveTrackItem);
                    overlayView.setTrack(mActiveTrackItem, true);
                    altitudePlot.setShouldShowPunctualValue(true);
                    speedPlot.setShouldShowPunctualValue(true);
                    altitudePlot.setColor(Color.rgb(2, 115, 225));
                    speedPlot.setColor(Color.rgb(200, 6, 9));
                    updatePlotInfos(true, settingsData, speedPlot, altitudePlot, startTTime);
                    AutoZoomInfo fazi = findAutoZoomForTrack(mActiveTrackItem.getTrack());
                    mActivity.findViewById(R.id.loadingLayout).setVisibility(View.GONE);
                    altitudePlot.setVisibility(View.VISIBLE);
                    mNMainView.setCenterForAutozoom(fazi, false,
                            (int) mActivity.getResources().getDimension(R.dimen.track_playback_y_offset));
                }
            });
            skiTrack.getPlaybackManager().setPlaybackRatio(0.0);
        }

    }

    public static class ExifInterfaceWrapper {
        private ExifInterface mInstance;
        public static void checkAvailable() {
        }

        public ExifInterfaceWrapper(String filePath) throws IOException {
            mInstance = new ExifInterface(filePath);
        }

        public int getAttributeInt(String attrName, int defaultValue) {
            return mInstance.getAttributeInt(attrName, defaultValue);
        }

        static {
            try {
                Class.forName("android.media.ExifInterface");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static class ConnectionNotifier implements ConnectionBroadcastReceiver.ConnectionNotifier {
        private WeakReference<CommonBase> mWeakBase;
        private LicenseChecker mChecker;
        public ConnectionNotifier(CommonBase base) {
            mWeakBase = new WeakReference<CommonBase>(base);
        }
        @Override
        public void onConnectionActive(int type) {
            Log.i(TAG, " connection alive.... ");
            ApplicationCommonCostants.isConnectionAlive = true;
            final CommonBase commonBase = mWeakBase.get();
            if (commonBase != null) {
                if (mChecker == null) {
                    mChecker = new LicenseChecker(commonBase.mActivity.getApplicationContext(), new ServerManagedPolicy(commonBase.mActivity.getApplicationContext(), new AESObfuscator(SplashActivity.SALT, commonBase.mActivity.getApplicationContext().getPackageName(), "AAAandroid_idCCC")), "YOUR_LICENSE_PUBLIC_KEY");
                }
                mChecker.checkAccess(new LicenseCheckerCallback() {
                    @Override
                    public void allow(int reason) {
                    }
                    @Override
                    public void dontAllow(int reason) {
                    }
                    @Override
                    public void applicationError(int errorCode) {
                    }
                });

                UgcNetManager instance = UgcNetManager.getInstance();
                instance.startUGCThread();
                instance.uploadAllData(commonBase.uploadUgcDataCallback);

                if(!commonBase.MYINFO_SIGHT && !commonBase.playbackMode) {
                    commonBase.startDownloadService();
                }

                GetToken t = GetToken.GETTOKENINSTANCE;
                t.refreshToken(commonBase);
            }
        }
        @Override
        public void onConnectionGone() {
            Log.i(TAG, " oops.. no connection");
            ApplicationCommonCostants.isConnectionAlive = false;
        }
    }

    private static class BannerRunnable implements Runnable {
        private WeakReference<GetBanner> banner;
        private WeakReference<Location> location;

        BannerRunnable(GetBanner getBanner, Location gpsLocation) {
            banner = new WeakReference<GetBanner>(getBanner);
            location = new WeakReference<Location>(gpsLocation);
        }

        @Override
        public void run() {
            final GetBanner mBase = banner.get();
            final Location myLocation = location.get();
            if(mBase != null && myLocation != null) {
                mBase.getBanner(myLocation);
            }
        }
    }
}
