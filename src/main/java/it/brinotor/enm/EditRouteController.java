/*
 * Shows and hides the route-editing UI as RouteManager switches between edit and navigation modes.
 * The constructor registers this object as a route-mode listener, and the enable/disable callbacks
 * attach or show the UI, toggle the route button and keep a preference flag that records when
 * editing began from navigation. Route data goes either to an inflated console with distances,
 * time, leg indices and an expandable box, or to a RouteDetailsController panel, as chosen once by
 * useConsole. A Go/Cancel bar is inflated in every case: Go saves the route and enables
 * navigation, and Cancel either clears the route or reloads it and resumes navigation, depending
 * on that flag. The methods share mRoute, useConsole, isUIAttachedFlag and the SHARED_PREFS_NAME
 * preferences file.
 */
package it.brinotor.enm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brinotor.BrinotorApplication;
import it.brinotor.common.Route;
import it.brinotor.common.Utils;
import it.brinotor.common.WayPoint;
import it.brinotor.enm.routedetails.RouteDetailsController;
import it.brinotor.geoViews.WayPointViewModuleNavigation;
import it.brinotor.map.NMainView;
import it.brinotor.nativelib.NavManager;
import it.brinotor.quickInfo.AdvancedRouteDetails;
import it.brinotor.resources.R;
import it.brinotor.route.RouteManager;
import it.brinotor.route.RouteManager.RouteSaveFlag;
import it.brinotor.route.RouteManager.RouteStateFlag;
import it.brinotor.settings.SettingsData;
import it.brinotor.widgets.RouteButton;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Vector;

/**
 * Controller for editing while navigation mode and editing mode of a route.
 * 
 */
public class EditRouteController implements OnEasyViewChangeListener, RouteManager.OnRouteModeChangedListener {
    
    /**
     * Preference key in the SHARED_PREFS_NAME file. onRouteDisableNavigationMode sets it to true
     * when the flags contain EDIT_WHILE_NAV, and onRouteEnableNavigationMode removes it. Go reads
     * it to pick the navigation flag, and Cancel reads it to choose between clearing the route and
     * resuming navigation.
     */
    public static final String EDIT_BUTTON_PRESSED_DURING_NAVIGATION_MODE = "edit_button_pressed_during_navigation";
    
    private static final String TAG = EditRouteController.class.getSimpleName();
    
    /**
     * The same file also holds the "route_button_enable" value written by setRouteButtonActive.
     */
    private static final String SHARED_PREFS_NAME = "BRINOTOR_SETTINGS_NavSkiEUFree";
    
    /**
     * These ids are looked up in the host activity, not in the inflated layouts. Views are added
     * to the console and buttons containers, and the main-menu id is shown or hidden around the
     * edit UI.
     */
    private int mConsoleContainerID = R.id.console_container;
    
    private int mButtonsContainerID = R.id.belowButtonsLinearLayout;
    
    private int mRouteButtonID = R.id.routeButton;
    
    private int mBelowButtonsMainMenuID = R.id.belowButtonsMainMenu;

    private EditConsoleClickListener mEditConsoleClickListener;
    
    private BottomButtonsClickListener mBelowButtonsListener;

    private Context mContext;
    
    private Activity mActivity;
    
    private NMainView mMainView;

    private LinearLayout mEditRouteMainLinearLayout;

    private LinearLayout mEditRouteConsoleLinearLayout;
    
    private LinearLayout mLeftBoxLinearLayout;

    private LinearLayout mCenterBoxLinearLayout;

    private LinearLayout mRightBoxLinearLayout;
    
    private ImageButton mLinguettaButton;

    private Button mCancelButton;

    private Button mGoButton;

    private LinearLayout consoleAdviceContainer;

    private TextView mLeftWayPoint;

    private TextView mRightWayPoint;

    private TextView mTotalDistanceValue;

    private TextView mTotalDistanceUnit;

    private TextView mTotalTimeValue;

    private TextView mLegDistanceValue;

    private TextView mLegDistanceUnit;
    
    private LinearLayout additionalControlsContainer;
    
    private View mRouteButton;

    /**
     * Set by startEditMode and cleared by endEditMode and onRouteDisableEditMode. It is read only
     * through isRouteInEditMode.
     */
    private boolean isRouteInEditingModeFlag = false;

    /**
     * Becomes true the first time startUI adds the views to the activity containers and is never
     * reset here, so later startUI calls only change visibility. updateRouteData also uses it to
     * skip visibility updates until the views are attached.
     */
    private boolean isUIAttachedFlag = false;
    
    private int BUTTONS_WIDTH = 110;

    private Route mRoute;

    /**
     * Request code for the AdvancedRouteDetails launch in detailedInfoAction, so the activity's
     * result handling can tell this launch apart from others.
     */
    public static final int ROUTE_DETAILS_FROM_EDIT_MODE = 28852;
    
    /**
     * {@code true} if the edit console is used for route data, otherwise
     * the route details panel is used.
     * 
     * <p>
     * The console is used when the device is not an HD tablet or when no
     * usable route details controller is available.
     */
    private final boolean useConsole;

    /**
     * It contains the logic for route data on the route details panel used in
     * edit mode.
     */
    private final RouteDetailsController detailsController;
    
    /**
     * Takes the details controller from the main view. A null mainView gives a null controller,
     * which forces useConsole to true.
     */
    public EditRouteController(Activity activity, NMainView mainView, Route route) {
        this(activity, mainView, 
                mainView == null ? null : mainView.routeDetailsController, 
                route);
    }
    
    /**
     * Same as the Route constructor, but the route is first loaded by its database id.
     */
    public EditRouteController(Activity activity, NMainView mainView, int routeDbId) {
        this(activity, mainView, 
                mainView == null ? null : mainView.routeDetailsController, 
                routeDbId);
    }    
    
    /**
     * Base constructor (shared by the public ones).
     */
    private EditRouteController(Activity activity, NMainView mainView, RouteDetailsController detailsController) {
        // Stores context and views and decides useConsole once. It builds no UI, so only the
        // constructors below that take a route are usable.
        this.mContext = activity;
        this.mActivity = activity;
        this.mMainView = mainView;
        // On an HD tablet with a working controller this is false || false || false, so the
        // details panel is used. On a phone the first term is true, so the console is used
        // whatever the controller is.
        this.useConsole = !Utils.isHDonTablet(mContext) 
                || detailsController == null  
                || detailsController.isNoOp();
        this.detailsController = detailsController;
    }
    
    private EditRouteController(Activity activity, NMainView mainView, RouteDetailsController detailsController, Route route) {
        this(activity, mainView, detailsController);
        this.mRoute = route;
        // initUI runs before registration, so any mode callback delivered to this listener finds
        // the click listeners and inflated views already in place.
        initUI();
        RouteManager.addRouteModeListener(this);
    }
    
    private EditRouteController(Activity activity, NMainView mainView, RouteDetailsController detailsController, int routeDbId) {
        // Loads the route with the application context and then continues through the Route
        // constructor, which builds the UI and registers the listener.
        this(activity, mainView, detailsController, 
                Route.loadRoute(routeDbId, BrinotorApplication.getAppContext(), null));
    }

    private void initUI() {
        // Both listeners must exist before the init methods below, because those methods attach
        // them to the inflated views.
        mBelowButtonsListener = new BottomButtonsClickListener();
        mEditConsoleClickListener = new EditConsoleClickListener();
        setExternalUI();
        // The console views are only inflated here. When useConsole is false they stay null, so
        // code touching them must run only under useConsole or behind null checks.
        if (useConsole) {
            initConsoleControls();
            resetConsoleRouteData();
        }
        initAdditionalControls();
        // If mRoute is null this applies no visibility at all, and the inflated views keep their
        // layout defaults.
        setupUIVisibility();
    }
    
    /**
     * Setup the elements of the UI that are external 
     * to the one managed directly by this controller.
     */
    private void setExternalUI() {
        // Kept as a plain View and cast to RouteButton in setRouteButtonActive.
        mRouteButton = mActivity.findViewById(mRouteButtonID);
    }

    private void initConsoleControls() {
        LayoutInflater consoleInflater = LayoutInflater.from(mContext);
        
        // Inflated with no parent. It stays detached until addUIToContainer puts it into the
        // console container.
        mEditRouteMainLinearLayout = (LinearLayout)consoleInflater.inflate(R.layout.route_editing_console_layout, null);

        consoleAdviceContainer = (LinearLayout)mEditRouteMainLinearLayout.findViewById(R.id.adviceLinearLayout);

        mEditRouteConsoleLinearLayout = (LinearLayout)mEditRouteMainLinearLayout.findViewById(R.id.infoBox);

        mLeftBoxLinearLayout = (LinearLayout)mEditRouteMainLinearLayout.findViewById(R.id.left);
        // All three boxes share one listener, which sends each of them to detailedInfoAction by
        // view id.
        mLeftBoxLinearLayout.setClickable(true);
        mLeftBoxLinearLayout.setOnClickListener(mEditConsoleClickListener);

        mCenterBoxLinearLayout = (LinearLayout)mEditRouteMainLinearLayout.findViewById(R.id.center);
        mCenterBoxLinearLayout.setClickable(true);
        mCenterBoxLinearLayout.setOnClickListener(mEditConsoleClickListener);

        mRightBoxLinearLayout = (LinearLayout)mEditRouteMainLinearLayout.findViewById(R.id.right);
        mRightBoxLinearLayout.setClickable(true);
        mRightBoxLinearLayout.setOnClickListener(mEditConsoleClickListener);

        // left panel
        mLeftWayPoint = (TextView)mEditRouteMainLinearLayout.findViewById(R.id.simpleCircle);

        // right panel
        mRightWayPoint = (TextView)mEditRouteMainLinearLayout.findViewById(R.id.selectedCircle);

        // center panel
        mLegDistanceValue = (TextView)mEditRouteMainLinearLayout.findViewById(R.id.circleValue);
        mLegDistanceUnit = (TextView)mEditRouteMainLinearLayout.findViewById(R.id.circleUnit);

        mTotalTimeValue = (TextView)mEditRouteMainLinearLayout.findViewById(R.id.totaltimeValue);
        mTotalDistanceValue = (TextView)mEditRouteMainLinearLayout.findViewById(R.id.totaldistanceTime);
        mTotalDistanceUnit = (TextView)mEditRouteMainLinearLayout.findViewById(R.id.totaldistanceUnit);

        // This tab button toggles the expandable box through linguettaAction.
        mLinguettaButton = (ImageButton)mEditRouteMainLinearLayout.findViewById(R.id.linguettaButtonEditRouteConsole);
        mLinguettaButton.setOnClickListener(mEditConsoleClickListener);
    }
    
    private void initAdditionalControls() {
        final LayoutInflater consoleInflater = LayoutInflater.from(mContext);
        // The Go/Cancel bar is inflated whatever useConsole is, so the Go and Cancel buttons are
        // never null after initUI.
        additionalControlsContainer = (LinearLayout)consoleInflater.inflate(R.layout.edit_route_buttons_console, null);
        
        mGoButton = (Button)additionalControlsContainer.findViewById(R.id.editRouteGoButton);
        mGoButton.setOnClickListener(mBelowButtonsListener);
        
        mCancelButton = (Button)additionalControlsContainer.findViewById(R.id.editRouteCancelButton);
        mCancelButton.setOnClickListener(mBelowButtonsListener);
    }

    /**
     * Setup visibility of parts of the UI relative to current route
     * managed by this controller.
     */
    private void setupUIVisibility() {
        if (mRoute != null) {
            if (useConsole) {
                setupConsolePartsVisibility();
            } else {
                setupRouteDetailsVisibility();
            }
            setupAdditionalControlsVisibility();
        }
    }
    
    private void setupConsolePartsVisibility() {
        // With 0 or 1 points, the advice box is shown in place of the info box because there is no
        // leg yet. For example, one point shows the advice, and two points show the distances.
        if (mRoute.getPointCount() <= 1) {
            consoleAdviceContainer.setVisibility(View.VISIBLE);
            mEditRouteConsoleLinearLayout.setVisibility(View.GONE);
        } else {
            consoleAdviceContainer.setVisibility(View.GONE);
            mEditRouteConsoleLinearLayout.setVisibility(View.VISIBLE);
        }
    }
    
    private void setupAdditionalControlsVisibility() {
        if (mRoute != null) {
            // For an empty route only Cancel is shown, and it gets the all-rounded background.
            // When Go sits beside it, Cancel gets the plain button background.
            if (mRoute.isEmpty()) {
                mGoButton.setVisibility(View.GONE);
                mCancelButton.setVisibility(View.VISIBLE);
                mCancelButton.setBackgroundResource(R.drawable.dark_blue_all_rounded);
            } else {
                mGoButton.setVisibility(View.VISIBLE);
                mCancelButton.setVisibility(View.VISIBLE);
                mCancelButton.setBackgroundResource(R.drawable.dark_blue_button);
            }
        }
    }
    
    private void setupRouteDetailsVisibility() {
        // The details panel is shown here only when the navigation module is available. Otherwise
        // it keeps its current visibility.
        final boolean newNavigationModule = Utils.isNavigationModuleAvailable(mActivity);
        if (newNavigationModule) {
            detailsController.showUI();
        }
    }

    private void hideUI() {
        // Undoes showUI and also restores the main menu buttons that startUI hid.
        showMenuButtons();
        if(useConsole) {
            hideConsole();
        } else {
            hideRouteDetails();
        }
        hideAdditionalControls();
    }
    
    private void hideConsole() {
        mEditRouteMainLinearLayout.setVisibility(View.GONE);
    }

    private void hideAdditionalControls() {
        additionalControlsContainer.setVisibility(View.GONE);
    }
    
    private void hideRouteDetails() {
        detailsController.hideUI();
    }

    private void showMenuButtons() {
        mActivity.findViewById(mBelowButtonsMainMenuID).setVisibility(View.VISIBLE);
    }

    private void expandConsole() {
        // The expandable box is looked up on each call, and the null check tolerates a console
        // layout that lacks it.
        LinearLayout editConsole = (LinearLayout)mEditRouteMainLinearLayout.findViewById(R.id.editRouteConsoleExpandableBox);
        if (editConsole != null) {
            editConsole.setVisibility(View.VISIBLE);
            mLinguettaButton.setBackgroundResource(R.drawable.route_navigation_console_up_button);
        }
    }

    private void collapseConsole() {
        LinearLayout editConsole = (LinearLayout)mEditRouteMainLinearLayout.findViewById(R.id.editRouteConsoleExpandableBox);
        if (editConsole != null) {
            editConsole.setVisibility(View.GONE);
            mLinguettaButton.setBackgroundResource(R.drawable.route_navigation_console_down_button);
        }
    }

    private void addUIToContainer() {
        // Adding a view that already has a parent throws IllegalStateException in Android, which
        // is why startUI calls this only while isUIAttachedFlag is false.
        if (useConsole)
            ((ViewGroup) mActivity.findViewById(mConsoleContainerID)).addView(mEditRouteMainLinearLayout);
        ((ViewGroup) mActivity.findViewById(mButtonsContainerID)).addView(additionalControlsContainer);
        isUIAttachedFlag = true;
    }

    /**
     * Method used to make UI visible, symmetric to {@link #hideUI()}.
     */
    private void showUI() {
        if (useConsole) {
            showConsole();
        } else {
            showRouteDetails();
        }
        showAdditionalControls();
    }
    
    private void showAdditionalControls() {
        this.additionalControlsContainer.setVisibility(View.VISIBLE);
    }
    
    private void showRouteDetails() {
        detailsController.showUI();
    }
    
    private void showConsole() {
        mEditRouteMainLinearLayout.setVisibility(View.VISIBLE);
    }
    
    private void hideMenuButtons() {
        mActivity.findViewById(mBelowButtonsMainMenuID).setVisibility(View.GONE);
    }

    private class BottomButtonsClickListener implements View.OnClickListener {
        /**
         * With the flag unset, the route is cleared and the button is deactivated. With it set,
         * the route is reloaded by the database id of RouteManager's current route and set for
         * navigation. goAction then saves it and re-enables navigation with EDIT_WHILE_NAV,
         * because the flag is still stored.
         */
        private void cancelAction() {
            final boolean isEditDuringNavigation = mContext
                    .getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)
                    .getBoolean(EDIT_BUTTON_PRESSED_DURING_NAVIGATION_MODE, false) ;
            if (!isEditDuringNavigation) {
                RouteManager.clearRoute();
                mRoute = null;
                setRouteButtonActive(false);
            } else {
                mRoute = RouteManager.loadRoute(RouteManager.getRoute().dbId, BrinotorApplication.getAppContext());
                setRouteForNavigation(mRoute);
                goAction();
            }
        }
        
        private void goAction() {
            // A save happens only when a route is held. Route details are then pushed to the panel
            // when it is in use.
            if (mRoute != null) {
                RouteManager.saveRoute(mActivity.getApplicationContext(), RouteSaveFlag.EXPLICIT);
            }
            
            if (!useConsole) {
                detailsController.setRoute(mRoute);
                detailsController.startUI();
            }
            
            final boolean isEditDuringNavigation = mContext
                    .getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)
                    .getBoolean(EDIT_BUTTON_PRESSED_DURING_NAVIGATION_MODE, false) ;
            // Flag true gives EDIT_WHILE_NAV, and false or absent gives NONE. The
            // onRouteEnableNavigationMode callback removes the flag when it runs.
            RouteManager.enableNavigationMode(isEditDuringNavigation ? RouteStateFlag.EDIT_WHILE_NAV : RouteStateFlag.NONE);
        }
        
        private void setRouteForNavigation(Route route) {
            RouteManager.setRoute(route);
            // mMainView may be null because the constructors accept a null main view.
            if (mMainView != null)
                mMainView.routeDetailsController.setRoute(route);
        }
        
        private void buttonAction(ButtonAction actionToPerform) {
            // Edit mode is disabled first in both cases, before the route is cleared, reloaded or
            // saved.
            RouteManager.disableEditMode();
            switch (actionToPerform) {
                case CANCEL:
                    cancelAction();
                    break;
                case GO:
                    goAction();
                    break;
            }
        }
        
        @Override
        public void onClick(View v) {
            // Clicks from any other view id fall through and do nothing.
            switch (v.getId()) {
                case R.id.editRouteCancelButton:
                    buttonAction(ButtonAction.CANCEL);
                    break;

                case R.id.editRouteGoButton:
                    buttonAction(ButtonAction.GO);
                    break;
            }
        }
    }

    /**
     * Set leg info for the selected waypoint and the one preceding it.
     */
    private void updateSelectedLegDistanceAndUnit(SettingsData settingData, int numWayPoint, float nmDistance, String totalDistanceString, Vector<WayPoint> waypoints) {
        // Both indices come from waypoint flags, and each is -1 when no point carries that flag or
        // the route is null.
        int selectedIndex = getWaypointSelected();
        int firstIndex = firstWayPointIndex();
        String unit = settingData.getDistanceUnits();

        // With numWayPoint 0 nothing is updated, so the console keeps its previous values.
        if (numWayPoint > 0) {
            // non poss visualizzare i dati se non c'e' selezionato un tratto o se c'e' un singolo punto
            if (selectedIndex == firstIndex || numWayPoint == 1) {
                // Either the first waypoint is selected or there is only one point, so no leg
                // exists. The left label is hidden, the right shows the selected index, and the
                // leg reads "0.0" in the unit from settings.
                if(mLeftWayPoint != null) {
                    mLeftWayPoint.setVisibility(View.GONE);
                }
                if(mRightWayPoint != null) {
                    mRightWayPoint.setText(String.valueOf(selectedIndex));
                }

                String leg = String.format(Locale.US, "%3.1f", 0.0);
                if(mLegDistanceValue != null) {
                    mLegDistanceValue.setText(leg);
                }
                if(mLegDistanceUnit != null) {
                    mLegDistanceUnit.setText(String.valueOf(unit));
                }
            } else {
                // The leg runs from the preceding point to the selected one, and waypoint numbers
                // are used directly as vector positions. For example, with selection 3 the left
                // label shows 2, the right shows 3, and the distance is measured between
                // elementAt(3) and elementAt(2).
                int firstWayPoint = selectedIndex;
                int lastWayPoint = selectedIndex - 1;
                WayPoint n = waypoints.elementAt(firstWayPoint);
                WayPoint math = waypoints.elementAt(lastWayPoint);

                if(mLeftWayPoint != null) {
                    mLeftWayPoint.setVisibility(View.VISIBLE);
                    mLeftWayPoint.setText(String.valueOf(lastWayPoint));
                }
                if(mRightWayPoint != null) {
                    mRightWayPoint.setText(String.valueOf(firstWayPoint));
                }
        
                // The raw distance from NavManager is converted by Utils.getDistance into the
                // configured unit and then formatted with one decimal, so a value of 12.345 shows
                // as "12.3".
                float legDistance = NavManager.syncGetDistance(n.getX(), n.getY(), math.getX(), math.getY());
                if(mLegDistanceUnit != null) {
                    mLegDistanceUnit.setText(Utils.getDistanceLabel(settingData.distanceUnits));
                }
                legDistance = Utils.getDistance(settingData.distanceUnits, legDistance);
                String selectedLegDistance = String.format(Locale.US, "%3.1f", legDistance);
        
                if(mLegDistanceValue != null) {
                    mLegDistanceValue.setText(selectedLegDistance);
                }
            }
        }
    }

    /**
     * @return Total distance of the route managed by this controller.
     */
    private float getRouteDistance() {
        // A null route counts as distance 0.
        return mRoute == null ? 0f : mRoute.calculateTotalDistance();
    }

    /**
     * Update the total distance value and its unit on the predefined label views with the distance
     * of the current route.
     * @param settingData Data used for distance value string unit.
     */
    private float updateTotalDistanceAndUnit(SettingsData settingData) {
        // Converts the raw route distance into the configured unit, writes the formatted value,
        // and returns the converted number rather than the raw one. The unit label is set only
        // when its view exists.
        float totalDistance = getRouteDistance();
        String units = "";

        if(mTotalDistanceUnit != null) {
            units = Utils.getDistanceLabel(settingData.distanceUnits);
            mTotalDistanceUnit.setText(units);
        }

        totalDistance = Utils.getDistance(settingData.distanceUnits, totalDistance);
        String formattedTotalDistance = String.format(Locale.US, "%3.1f", totalDistance);

        if(mTotalDistanceValue != null) {
            mTotalDistanceValue.setText(formattedTotalDistance);
        }

        return totalDistance;
    }

    /**
     * It updates total time label based on the given settings.
     * @param settingData settings used to compute the total time.
     */
    private void updateTotalTimeAndUnit(SettingsData settingData) {
        // The time is computed from the raw route distance, not the converted one, and is
        // formatted by NavigationDataValuesFormatter.
        final float totalTimeInSeconds = Utils.getTotalTime(settingData, getRouteDistance());
        mTotalTimeValue.setText(NavigationDataValuesFormatter.parseTimeValue(totalTimeInSeconds));
    }

    private void updateTripInfo() {
        
    }


    public void updateRouteData() {
        // Go and the advice/info box follow the point count while the UI is shown.
        if (isUIAttachedFlag)
            setupUIVisibility();
        updateTripInfo();
    }


    /**
     * Waypoint markers are enlarged in easy view and reset otherwise, the same rule
     * onEasyViewChange applies when the setting changes.
     */
    public void startEditMode() {
        final SettingsData settingsData = SettingsData.getInstance(mContext);
        if (settingsData.easyView) {
            WayPointViewModuleNavigation.increaseWPSize();
        } else {
            WayPointViewModuleNavigation.resetWPSize();
        }

        isRouteInEditingModeFlag = true;
    }


    public void endEditMode() {
        isRouteInEditingModeFlag = false;
    }


    /**
     * Start and show the UI internal to this controller and
     * hide the menu buttons.
     */
    public void startUI() {
        // The first call attaches the views and later calls only show them again, so startUI can
        // run on every entry into edit mode.
        if (!isUIAttachedFlag) {
            addUIToContainer();
        }
        showUI();
        hideMenuButtons();
        // On each start the console goes back to placeholders and is expanded, whatever state it
        // was left in last time.
        if (useConsole) {
            resetConsoleRouteData();
            expandConsole();
        }
        // Refreshes the advice/info and Go visibility for the route's current point count.
        updateRouteData();
    }

    /**
     * Reset route data on edit route console.
     */
    private void resetConsoleRouteData() {
        // Dash placeholders stand until real values are written. This dereferences the console
        // views, so it must only run when useConsole is true.
        mTotalDistanceValue.setText("--");
        mTotalDistanceUnit.setText("-");
        mTotalTimeValue.setText("--:--");
        mLegDistanceValue.setText("--");
        mLegDistanceUnit.setText("--");
        mLeftWayPoint.setText("-");
        mRightWayPoint.setText("-");
    }

    private int firstWayPointIndex() {
        // Returns the number of the first waypoint flagged as first. It returns -1 for a null
        // route, for null or empty points, or when no waypoint has the flag.
        if (mRoute != null) {
            Vector<WayPoint> points = null;
            
            points = mRoute.getPoints();
            if (points != null && !points.isEmpty()) {
                for (WayPoint wayPoint : points) {
                    if (wayPoint.isFirst()) {
                        return wayPoint.getNo();
                    }
                }
            }
        }
        return -1;
    }

    /**
     * @return Current selected waypoint in the current route.
     */
    public int getWaypointSelected() {
        // Returns the number of the first waypoint flagged as selected, with the same -1 cases as
        // firstWayPointIndex.
        if (mRoute != null) {
            Vector<WayPoint> points = null;
            
            points = mRoute.getPoints();
            if (points != null && !points.isEmpty()) {
                for (WayPoint wayPoint : points) {
                    if (wayPoint.isSelect()) {
                        return wayPoint.getNo();
                    }
                }
            }
        }
        return -1;
    }

    public Route getRoute() {
        return mRoute;
    }

    private LinearLayout getConsole() {
        return mEditRouteMainLinearLayout;
    }

    private LinearLayout getAdditionalControlsContainer() {
        return additionalControlsContainer;
    }

    public boolean isRouteInEditMode() {
        return isRouteInEditingModeFlag;
    }

    public void setRouteButtonActive(boolean active) {
        // Stores the state in preferences, sets the route button to state 2 when active and 0
        // otherwise, and turns map invitations off while active.
        Log.d(TAG + "/RM", "Setting button to " + active);
        
        // commit() writes synchronously and returns a success value, which is ignored here.
        SharedPreferences settings = mContext.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        settings.edit()
                .putBoolean("route_button_enable", active)
                .commit();
        
        ((RouteButton)mRouteButton).setRouteState(active ? 2 : 0);
        
        // never show invitation popup in right side of map with route button active
        if (mMainView != null) {
            mMainView.showInvitations(!active);
        }
    }

    /**
     * Chosen by view id in BottomButtonsClickListener.onClick and dispatched by buttonAction.
     */
    private enum ButtonAction {
        CANCEL,
        GO;
    }
    
    /**
     * Class that provides click listener for clicks on a console of the edit mode.
     */
    private class EditConsoleClickListener implements View.OnClickListener {

        private void linguettaAction() {
            // Toggles between GONE and VISIBLE. If the box is INVISIBLE, neither branch runs.
            final LinearLayout editConsole = (LinearLayout)mEditRouteMainLinearLayout.findViewById(R.id.editRouteConsoleExpandableBox);
            
            if (editConsole.getVisibility() == View.GONE) {
                expandConsole();
            }
            else if (editConsole.getVisibility() == View.VISIBLE) {
                collapseConsole();
            }
        }
        
        private void detailedInfoAction() {
            // The selected leg comes from the Route itself and is passed to AdvancedRouteDetails
            // under the "activeleg" extra.
            final int activeleg = EditRouteController.this.mRoute.getWaypointSelected();
            final Bundle bundle = new Bundle();
            bundle.putInt("activeleg", activeleg);
            final Intent intent = new Intent(mContext, AdvancedRouteDetails.class);
            intent.putExtras(bundle);
            mActivity.startActivityForResult(intent, ROUTE_DETAILS_FROM_EDIT_MODE);
        }
        
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.left:
                case R.id.center:
                case R.id.right:
                    detailedInfoAction();
                    break;

                case R.id.linguettaButtonEditRouteConsole:
                    linguettaAction();
                    break;
            }
        }
    }

    @Override
    public void onEasyViewChange(boolean isChecked) {
        if (isChecked) {
            WayPointViewModuleNavigation.increaseWPSize();
        } else {
            WayPointViewModuleNavigation.resetWPSize();
        }
    }
    
    public void setCurrentRoute(Route route) {
        // Only the details controller is updated here. Console labels and visibility are not
        // refreshed until updateRouteData or startUI runs.
        mRoute = route;
        if (!useConsole) {
            detailsController.setRoute(route);
        }
    }
    
    public void setCurrentRoute(int routeDbId) {
        // The current mRoute is passed as the third argument to loadRoute, where the constructor
        // passes null.
        mRoute = Route.loadRoute(routeDbId, BrinotorApplication.getAppContext(), mRoute);
        if (!useConsole) {
            detailsController.setRoute(mRoute);
        }
    }

    @Override
    public void onRouteEnableNavigationMode(EnumSet<RouteStateFlag> flags) {
        // Without the navigation module nothing happens. Otherwise the edit-during-navigation flag
        // is removed, if present, and the route button is activated.
        Log.d(TAG + "/RM", "--onRouteEnableNavigationMode "+flags.toString());
        final boolean isEnmAvailable = Utils.isNavigationModuleAvailable(mContext);
        if (!isEnmAvailable) {
            Log.d(TAG + "/RM", "---- no ENM, do nothing with ENM");
        } else {
            SharedPreferences settings = mContext.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            if (settings.contains(EDIT_BUTTON_PRESSED_DURING_NAVIGATION_MODE)) {
                settings.edit()
                        .remove(EDIT_BUTTON_PRESSED_DURING_NAVIGATION_MODE)
                        .commit();
            }
            if (isEnmAvailable) {
                setRouteButtonActive(true);
            }
        }
    }

    @Override
    public void onRouteDisableNavigationMode(EnumSet<RouteStateFlag> flags) {
        Log.d(TAG + "/RM", "--onRouteDisableNavigationMode "+flags.toString());
        // The button is deactivated whether or not the module is present. The flag is stored only
        // when EDIT_WHILE_NAV is among the flags, which lets a later Go or Cancel know that
        // editing started from navigation.
        setRouteButtonActive(false);
        if (!Utils.isNavigationModuleAvailable(mContext)) {
            Log.d(TAG + "/RM", "---- no ENM, do nothing with ENM");
        } else {
            if (flags.contains(RouteStateFlag.EDIT_WHILE_NAV)) {
                SharedPreferences settings = mContext.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
                settings.edit()
                        .putBoolean(EDIT_BUTTON_PRESSED_DURING_NAVIGATION_MODE, true)
                        .commit();
            }
        }
    }

    @Override
    public void onRouteEnableEditMode(EnumSet<RouteStateFlag> flags) {
        Log.d(TAG + "/RM", "--onRouteEnableEditMode "+flags.toString());
        // The route is taken from RouteManager before startUI, so the visibility refresh inside
        // startUI sees the new route's point count. Edit mode is marked last.
        setRouteButtonActive(true);
        if (!Utils.isNavigationModuleAvailable(mContext)) {
            Log.d(TAG + "/RM", "---- no ENM, do nothing with ENM");
        } else {
            setCurrentRoute(RouteManager.getRoute());
            startUI();
            startEditMode();
        }
    }

    @Override
    public void onRouteDisableEditMode() {
        Log.d(TAG + "/RM", "--onRouteDisableEditMode");
        // Hides the UI and clears the edit flag directly, the same effect as endEditMode.
        setRouteButtonActive(false);
        if (!Utils.isNavigationModuleAvailable(mContext)) {
            Log.d(TAG + "/RM", "---- no ENM, do nothing with ENM");
        } else {
            hideUI();
            isRouteInEditingModeFlag = false;
        }
    }
    
    public void onUnregisterRouteModeListeners() {
        // Undoes the registration made in the constructor. Without it, RouteManager keeps
        // delivering mode callbacks to this controller.
        RouteManager.removeRouteModeListener(this);
    }
}
