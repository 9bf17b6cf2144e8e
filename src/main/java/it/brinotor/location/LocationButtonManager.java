package it.brinotor.location;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;

import com.flurry.android.FlurryAgent;

import it.brinotor.CommonBase;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.Utils;
import it.brinotor.enm.RouteNavigationListener;
import it.brinotor.map.NMainView;
import it.brinotor.map.NMapView;
import it.brinotor.map.NOverlayView;
import it.brinotor.resources.R;
import it.brinotor.route.RouteManager;

/**
 * Drives the location button through the LocationMode states. Each click advances the mode, and
 * navigation start/stop events from the overlay swap between the plain and navigation variants of
 * the linked and unlinked modes.
 */
public class LocationButtonManager implements android.view.View.OnClickListener, RouteNavigationListener {

    // Define log identifiers
    private static final String TAG = LocationButtonManager.class.getSimpleName();
    public static enum LocationMode {
        UNLINKED,
        LINKED,
        NAVIGATION_UNLINKED_MODE,
        COMPASS,
        COURSEUP_UNLINKED,
        COURSEUP_LINKED,
        NAVIGATION_LINKED_MODE
    };
    // State variables
    private LocationMode locationMode;

    // Map view instances
    private NMainView nMainView;
    private NMapView nMapView;
    private NOverlayView nOverlayView;

    // Android components
    private CommonBase commonBase;
    private Activity activity;
    private LocalBroadcastManager broadcastManager;

    // Navigation state
    private boolean isNavigationMode;

    /**
     * Tolerance around the origin for the last GPS point. A point within 10 of (0,0) on both axes
     * counts as no fix: (3, -7) counts as no signal, while (12, 0) does not.
     */
    private static final int rangeZero = 10;

    private CheckBox locationButton;

    /**
     * The constructor of the class
     *
     * @param commonBase The common base providing the activity and the map views
     * @param overlay The overlay view notifying the navigation mode changes
     */
    public LocationButtonManager(CommonBase commonBase, NOverlayView overlay) {
        this.commonBase = commonBase;
        activity = commonBase.getMainActivity();

        locationButton = (CheckBox) activity.findViewById(R.id.locationButton);
        locationButton.setOnClickListener(this);

        broadcastManager = LocalBroadcastManager.getInstance(activity.getApplicationContext());
        final IntentFilter disableLocationButtonFilter = new IntentFilter();
        disableLocationButtonFilter.addAction("disable_location_button");
        // The receiver stays registered until unregisterReceiver() is called, so the owner must
        // call it when done with this manager.
        broadcastManager.registerReceiver(disableLocationButtonBroadcastReceiver, disableLocationButtonFilter);

        nMainView = commonBase.getMainView();
        nMapView = commonBase.getMapView();
        nOverlayView = overlay;
        nOverlayView.addNavigationModeListener(this);

        // locationMode is still null here, so isUnlinked() is false. If no route is navigating,
        // setUnlinkedMode therefore always applies basic unlinked mode.
        isNavigationMode = RouteManager.hasRoute() && RouteManager.getRoute().isInNavigationMode();
        if (isNavigationMode) {
            setNavigationLinkedMode();
        } else {
            setUnlinkedMode();
        }
    }

    /**
     * Gets the current location mode @see LocationMode
     *
     * @return The current location mode @see LocationMode
     */
    public LocationMode getMode() {
        return locationMode;
    }

    /**
     * Update the current location mode
     *
     * @param lm The new location mode @see LocationMode
     */
    public void setMode(LocationMode lm) {
        // The overlay and map view are kept on the same mode as this manager. Either may be null,
        // and a null one is skipped.
        locationMode = lm;
        if (nOverlayView != null) {
            nOverlayView.setLocationMode(lm);
        }
        if (nMapView != null) {
            nMapView.setLocationMode(lm);
        }
    }

    @Override
    public void onClick(View v) {
        /**
         * The clicks on the location buttons are managed by this class depending on the current location button mode.
         */

        NLocationManager locMan;
        // If the location manager cannot be obtained, the click is reported like a missing signal
        // and the mode is left unchanged.
        try {
            locMan = NLocationManager.getInstance();
        } catch (Exception e) {
            Log.e(TAG, "Getting NLocationManager instance: " + e.toString(), e);
            commonBase.showGpsNoSignalAlert();
            return;
        }

        // Reference point for the no-signal check against the last GPS point, using rangeZero.
        Point p = new Point(0, 0);

        // do not register this click if current mode is COMPASS
        if (locationMode != LocationButtonManager.LocationMode.COMPASS) {
            FlurryAgent.logEvent("Home Screen - gps button pressed");
        }

        // If there is no signal we show an information message
        if (locMan.isEnabled() && Math.abs(locMan.getLastGpsPoint().x - p.x) < rangeZero && Math.abs(locMan.getLastGpsPoint().y - p.y) < rangeZero) {
            commonBase.showGpsNoSignalAlert();
            locationButton.setChecked(false);
        } else {

            // Enable the GPS
            locMan.enableGPS();

            // If GPS is still disabled we show an alert
            if (!locMan.isEnabled()) {
                locMan.setAutoCenter(false);
                Utils.showGpsDisabledAlert(activity);
                locationButton.setChecked(false);
            } else {
                // Click cycle: UNLINKED goes to LINKED, then COMPASS, then back to LINKED.
                // NAVIGATION_UNLINKED goes to NAVIGATION_LINKED, then COMPASS. COURSEUP_UNLINKED
                // goes to COURSEUP_LINKED, then LINKED. During navigation, setLinkedMode lands in
                // navigation linked mode instead.
                switch (locationMode) {
                    // In unlinked mode we will switch to a linked mode
                    case UNLINKED:
                        setLinkedMode();
                        break;
                    // In unlinked mode during navigation we will switch to the navigation linked mode
                    case NAVIGATION_UNLINKED_MODE:
                        setNavigationLinkedMode();
                        break;
                    case NAVIGATION_LINKED_MODE:
                        setCompassMode();
                        break;
                    // In linked mode we switch to compass mode
                    case LINKED:
                        setCompassMode();
                        break;
                    // In compass mode we go back to linked mode
                    case COMPASS:
                        if (android.os.Build.VERSION.SDK_INT>10) {
                            setLinkedMode();
                        } else {
                            setLinkedMode();
                        }
                        break;
                    case COURSEUP_UNLINKED:
                        setCourseUpLinkedMode();
                        break;
                    case COURSEUP_LINKED:
                        setLinkedMode();
                        break;
                }
            }
        }
    }

    /**
     * The compass is always unregistered first; the linked variant then depends on whether
     * navigation is active.
     */
    private void setLinkedMode() {
        nMainView.unregisterCompass();
        if (!isNavigationMode) {
            setBasicLinkedMode();
        } else {
            setNavigationLinkedMode();
        }

    }

    /**
     * The compass is dropped before course up is registered. The button stays checked with the
     * course-up drawable.
     */
    private void setCourseUpLinkedMode() {
        // Register all what is needed for course up mode
        setMode(LocationMode.COURSEUP_LINKED);
        nMainView.unregisterCompass();
        nMainView.registerCourseUp();
        locationButton.setButtonDrawable(R.drawable.ui_courseup_button);
        locationButton.setBackgroundResource(R.drawable.ui_courseup_button);
        locationButton.setChecked(true);
        commonBase.setCenterOnLocationButtonClick();
        setAutoCenter(true);

    }

    private void setCompassMode() {
        setMode(LocationMode.COMPASS);
        // The mode becomes COMPASS in every case. Centering, the button change and compass
        // registration happen only when the activity intent has no action and single-app mode is
        // off.
        if (activity.getIntent().getAction() == null && !nOverlayView.isSingleAppEnabled()) {
            commonBase.setCenterOnLocationButtonClick();
            setAutoCenter(true);

            // Change the image of the button accordingly
            locationButton.setButtonDrawable(R.drawable.ui_compass_button);
            locationButton.setBackgroundResource(R.drawable.ui_compass_button);
            locationButton.setChecked(true);

            // Register compass
            if (nMainView != null) {
                nMainView.registerCompass();
            }
        }
    }

    private void setNavigationLinkedMode() {
        // Register all what is needed for navigation linked mode
        setMode(LocationMode.NAVIGATION_LINKED_MODE);
        if (nMainView != null) {
            nMainView.unregisterCourseUp(true);
        }

        // Change the image of the button accordingly
        locationButton.setButtonDrawable(R.drawable.ui_location_button);
        locationButton.setBackgroundResource(R.drawable.ui_location_button);
        locationButton.setChecked(true);

        // Update the zoom and map rotation if necessary and center the map
        if (nMainView != null) {
            nMainView.autozoom(0, 0, true, true);
        }
        setAutoCenter(true);
    }

    /**
     * Switches the location button to the matching unlinked mode, unless it is already unlinked:
     *
     * if (in course up linked mode) => course up unlinked mode
     * else if (navigation is active) => navigation unlinked mode
     * else => basic unlinked mode
     */
    public void setUnlinkedMode() {
        if (!isUnlinked()) {
            // Course up is checked before navigation, so a course-up linked mode always falls back
            // to course-up unlinked, even while navigating.
            if (locationMode == LocationMode.COURSEUP_LINKED) {
                setCourseUpUnlinkedMode();
            } else if (isNavigationMode) {
                setNavigationUnlinkedMode();
            } else {
                setBasicUnlinkedMode();
            }
        }
    }

    /**
     * Determines if the current location mode is unlinked. We have to consider that we have any unlinked mode
     *
     * @return True if the current mode is one of the unlinked modes
     */
    private boolean isUnlinked() {
        return locationMode == LocationMode.UNLINKED || locationMode == LocationMode.NAVIGATION_UNLINKED_MODE || locationMode == LocationMode.COURSEUP_UNLINKED;
    }

    /**
     * Switches to the course up unlinked mode.
     */
    private void setCourseUpUnlinkedMode() {
        setMode(LocationMode.COURSEUP_UNLINKED);

        // Disable everything regarding position rotation
        if (nMainView != null) {
            nMainView.unregisterCourseUp(false);
        }

        setAutoCenter(false);
        nMainView.disableAutozoom();

        // Change the image of the button accordingly
        locationButton.setButtonDrawable(R.drawable.ui_courseup_button);
        locationButton.setBackgroundResource(R.drawable.ui_courseup_button);
        locationButton.setChecked(false);
    }

    private void setNavigationUnlinkedMode() {
        // Unlink map from GPS position
        setMode(LocationMode.NAVIGATION_UNLINKED_MODE);
        setAutoCenter(false);

        // Unregister compass from autorotation
        if (nMainView != null) {
            nMainView.unregisterCompass();
        }

        // Change the image of the button accordingly
        locationButton.setButtonDrawable(R.drawable.ui_location_button);
        locationButton.setBackgroundResource(R.drawable.ui_location_button);
        locationButton.setChecked(false);

    }

    private void setBasicUnlinkedMode() {
        // Unlink map from GPS position
        setMode(LocationMode.UNLINKED);
        setAutoCenter(false);

        // Unregister compass from autorotation
        if (nMainView != null) {
            nMainView.unregisterCompass();
        }

        // Change the image of the button accordingly
        locationButton.setButtonDrawable(R.drawable.ui_location_button);
        locationButton.setBackgroundResource(R.drawable.ui_location_button);
        locationButton.setChecked(false);
    }

    /**
     * Errors from the location manager are printed and ignored. The mode and button set by the
     * caller stay as they are.
     */
    private void setAutoCenter(boolean bAutoCenter) {
        try {
            NLocationManager.getInstance().setAutoCenter(bAutoCenter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setBasicLinkedMode() {
        setMode(LocationMode.LINKED);
        if (nMainView != null) {
            nMainView.unregisterCourseUp(true);
        }
        // Change the image of the button accordingly
        locationButton.setButtonDrawable(R.drawable.ui_location_button);
        locationButton.setBackgroundResource(R.drawable.ui_location_button);
        locationButton.setChecked(true);

        commonBase.setCenterOnLocationButtonClick();
        // Enable autocenter
        setAutoCenter(true);
    }

    public void setVisibility(int flag) {
        locationButton.setVisibility(flag);
    }

    /**
     * The broadcast receiver to deselect the button when the "disable_location_button" action is received
     */
    final BroadcastReceiver disableLocationButtonBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {
                String action = intent.getAction();

                if (action != null) {
                    // Check if it is our action
                    if (action.equals("disable_location_button")) {
                        // Set unlinked mode
                        try {
                            // This always switches to basic unlinked mode, even during navigation
                            // or course up.
                            setBasicUnlinkedMode();
                        } catch (Exception e) {
                            Log.e(TAG, "Getting NLocationManager instance: " + e.toString(), e);
                        }
                    }
                }
            }
        }
    };

    public void unregisterReceiver() {
        if (disableLocationButtonBroadcastReceiver != null) {
            broadcastManager.unregisterReceiver(disableLocationButtonBroadcastReceiver);
        }
    }

    public int getWidth() {
        return locationButton.getWidth();
    }

    public boolean isChecked() {
        return locationButton.isChecked();
    }

    @Override
    public void onNavigationStarted() {
        isNavigationMode = true;
        switchNavigationModes();
    }

    @Override
    public void onNavigationStopped() {
        isNavigationMode = false;
        switchNavigationModes();
    }

    private void switchNavigationModes() {
        // Only the plain and navigation linked/unlinked modes are remapped; COMPASS and the
        // course-up modes keep their state. The first branch leaves an unlinked mode, so the
        // second cannot also match.
        if (locationMode == LocationMode.UNLINKED || locationMode == LocationMode.NAVIGATION_UNLINKED_MODE) {
            if (isNavigationMode) {
                setNavigationUnlinkedMode();
            } else {
                setBasicUnlinkedMode();
            }
        }
        if (locationMode == LocationMode.LINKED || locationMode == LocationMode.NAVIGATION_LINKED_MODE) {
            setLinkedMode();
        }
    }
}
