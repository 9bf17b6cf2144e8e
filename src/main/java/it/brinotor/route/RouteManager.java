/*
 * Keeps one active Route in static state, persists which route is active and whether it was
 * navigating or editing, and restores that after a restart. initialize must run first, because it
 * assigns preferences, which every enable/disable mode method writes to. During initialize,
 * loadState reads the saved route id, wipes the saved flags, records the mode to restore and then
 * calls setRoute. A later onResume re-applies the recorded mode or the mode the route reports.
 * Three listener lists are notified: route-content changes (attached to the Route itself), route
 * set/unset, and navigation/edit mode switches.
 */
package it.brinotor.route;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Debug;
import android.util.Log;

import it.brinotor.common.Route;
import it.brinotor.common.Utils;
import it.brinotor.map.SavedData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

public class RouteManager {
	/**
	 * SharedPreferences file opened in private mode by initialize; it holds only the NAVIGATING
	 * and EDITING_ROUTE booleans.
	 */
	private static final String PREFERENCES_NAME = "BRINOTOR_SETTINGS_NavSkiEUFree";
    /**
     * Preference key: written as true when navigation is enabled and removed when it is disabled,
     * so reading it with default false gives the last persisted mode.
     */
    public static final String NAVIGATING = "NAVIGATING";
    public static final String EDITING_ROUTE = "editing_route";

    // ----------------------------------------------------------------------------------------------------------------
    // Logging
    // ----------------------------------------------------------------------------------------------------------------
    private static final String TAG = RouteManager.class.getSimpleName() + "/RM";
    /**
     * Evaluated once at class load, so it reflects only whether a debugger was attached at that
     * moment; it gates the re-registration log and the listener statistics.
     */
    private static final boolean DEBUG = Debug.isDebuggerConnected();
    // ----------------------------------------------------------------------------------------------------------------
    private static Route route;
    /**
     * Null until initialize runs; every mode enable/disable method dereferences it.
     */
    private static SharedPreferences preferences;
    /**
     * Pending mode read from storage: set by loadRouteState, consumed by
     * restoreLoadedStateIfNeeded, discarded by cancelStateRestore.
     */
    private static RouteManager.RouteState modeToRestore = null;

    /**
     * Returns null whenever no route is active, including before initialize and after clearRoute.
     */
    public static Route getRoute() {
		return route;
	}

    // Lista di listeners generici, che vengono informati quando la route viene modificata
	private static List<OnRouteChangeListener> routeChangeListeners = new ArrayList<OnRouteChangeListener>();

    public interface OnRouteChangeListener {
		public void onRouteChanged();
	}

	/**
	 * Duplicate registrations are ignored. The listener is also attached to the route already
	 * active, so it hears changes right away; routes built later get the whole list through
	 * setListeners in loadRoute and createRoute.
	 */
	public static void addRouteChangeListener(final OnRouteChangeListener listener) {
		synchronized (routeChangeListeners) {
			if (!routeChangeListeners.contains(listener)) {
				routeChangeListeners.add(listener);
				if (route != null) {
					route.addListener(listener);
				}
			}
		}
	}

	/**
	 * Detaches from both the list and the current route, so the listener stops receiving that
	 * route's changes too.
	 */
	public static void removeRouteChangeListener(final OnRouteChangeListener listener) {
		synchronized (routeChangeListeners) {
			routeChangeListeners.remove(listener);
			if (route != null) {
				route.removeListener(listener);
			}
		}
	}

    // Listeners che verranno notificati sulla rimozione/aggiunta di una route
    private static List<OnRouteAvailabilityChangedListener> routeAvailabilityListeners = new ArrayList<OnRouteAvailabilityChangedListener>();

    /**
     * setRoute brackets the assignment with BEFORE_SET/AFTER_SET and clearRoute brackets it with
     * BEFORE_UNSET/AFTER_UNSET, so getRoute still returns the old value inside the "before"
     * callbacks.
     */
    public interface OnRouteAvailabilityChangedListener {
        public void onBeforeRouteSet();
        public void onAfterRouteSet();
        public void onBeforeRouteUnset();
        public void onAfterRouteUnset();
    }

    public static void addRouteAvailabilityListener(final OnRouteAvailabilityChangedListener listener) {
        synchronized (routeAvailabilityListeners) {
            if (!routeAvailabilityListeners.contains(listener)) {
                routeAvailabilityListeners.add(listener);
            }
        }
    }

    public static void removeRouteAvailabilityListener(final OnRouteAvailabilityChangedListener listener) {
        synchronized (routeAvailabilityListeners) {
            routeAvailabilityListeners.remove(listener);
        }
    }

    // Listeners che verranno notificati sull'abilitazione/disabilitazione delle modalità navigazione e edit
	private static List<OnRouteModeChangedListener> routeModeListeners = new ArrayList<OnRouteModeChangedListener>();

    // Interfaccia comune a tutti gli eventi indipendentemente dall'origine
    public interface OnRouteModeChangedListener {
        public void onRouteEnableNavigationMode(EnumSet<RouteStateFlag> flags);
        public void onRouteDisableNavigationMode(EnumSet<RouteStateFlag> flags);
        public void onRouteEnableEditMode(EnumSet<RouteStateFlag> flags);
        /**
         * Unlike the other three callbacks, this one receives no flags; notifyRouteModeListeners
         * drops them for DISABLE_EDIT.
         */
        public void onRouteDisableEditMode();
    }

    /**
     * A second add of the same instance is skipped and only logged when DEBUG is on; the
     * statistics print runs outside the lock.
     */
    public static void addRouteModeListener(final OnRouteModeChangedListener listener) {
        synchronized (routeModeListeners) {
            if (!routeModeListeners.contains(listener)) {
                routeModeListeners.add(listener);
            } else {
                if (DEBUG) Log.e(TAG, "Tried to re-register mode listener " + listener.getClass().getSimpleName());
            }
        }
        if (DEBUG) printModeListenerStatistics("+");
    }

    public static void removeRouteModeListener(final OnRouteModeChangedListener listener) {
        synchronized (routeModeListeners) {
            routeModeListeners.remove(listener);
        }
        if (DEBUG) printModeListenerStatistics("-");
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Metodi di gestione della route
    // ----------------------------------------------------------------------------------------------------------------
    public static Route loadRoute(final int routeId, final Context context) {
        // Null when no route exists for the id; the log then prints null and null is returned
        // without reset or listener setup. The result does not become active until passed to
        // setRoute.
        Route route = Utils.getRouteFromDBID(routeId, context);
        if (route != null) {
            // Resetta la route
            route.resetRoute();
            // Sets the current route change listener
            route.setListeners(routeChangeListeners);
        }
        Log.i(TAG, String.format("Loaded route %s", route));
        return route;
    }

    public static Route createRoute(final Context context) {
        Log.i(TAG, "Creating new route..");
        // dbId -1 marks a route with no database row; deleteRoute and removeRouteFromSavedData
        // both test for -1.
        Route newRoute = new Route(-1);
        // Imposta il primo nome libero per il tipo route (2)
        newRoute.setName(Utils.getFirstNameForKind(2, context));
        newRoute.resetRoute();
        newRoute.setListeners(routeChangeListeners);
        return newRoute;
    }

    public static boolean hasRoute() {
        return route != null;
    }

    /**
     * Null is treated as clearRoute. Passing the instance already active does nothing: no
     * notifications and no SavedData write.
     */
    public static void setRoute(final Route newRoute) {
        if (newRoute == null) {
            clearRoute();
        } else {
            if (route != newRoute) {
                notifyRouteAvailabilityListeners(RouteAvailability.BEFORE_SET);
                route = newRoute;
                // The route id is written to SavedData between the two notifications, so AFTER_SET
                // listeners run after the file is updated.
                addRouteToSavedData();
                notifyRouteAvailabilityListeners(RouteAvailability.AFTER_SET);
                Log.i(TAG, String.format("Set route %d ('%s')", route.dbId, route.getName()));
            }
        }
    }

    public static void clearRoute() {
        if (route != null) {
            Log.i(TAG, String.format("Clearing route %d ('%s')", route.dbId, route.getName()));
            // The saved route id is reset before BEFORE_UNSET fires, the reverse of setRoute's
            // order, while route is still non-null for the log and the check inside.
            removeRouteFromSavedData();
            notifyRouteAvailabilityListeners(RouteAvailability.BEFORE_UNSET);
            route = null;
            notifyRouteAvailabilityListeners(RouteAvailability.AFTER_UNSET);
            Log.d(TAG, "Route cleared.");
        }
    }

    private static void addRouteToSavedData() {
        if (hasRoute()) {
            SavedData sd = new SavedData("NavSkiEUFree");
            // Writes only when the file was read and holds a different id. For example, a saved 7
            // with an active route 12 rewrites the file to 12, while a saved 12 leaves it
            // untouched.
            if ((sd.stateReaded() && sd.routeID != getRoute().dbId)) {
                sd.routeID = getRoute().dbId;
                sd.doSave();
                Log.i(TAG, String.format("Route %d added to map data file.", getRoute().dbId));
            }
        }
    }

    private static void removeRouteFromSavedData() {
        if (hasRoute()) {
            SavedData sd = new SavedData("NavSkiEUFree");
            // A route with dbId -1 leaves the file untouched; otherwise the stored id becomes -1,
            // which loadState ignores since it needs a positive id.
            if ((sd.stateReaded() && getRoute().dbId != -1)) {
                sd.routeID = -1;
                sd.doSave();
                Log.i(TAG, String.format("Route %d removed from map data file.", getRoute().dbId));
            }
        }
    }

    /**
     * Logs for any non-null route but removes only routes with a database row. It does not unset
     * the active route, even when the same instance is passed.
     */
    public static void deleteRoute(Route route, Context context) {
        if (route != null) {
            Log.i(TAG, String.format("Deleting route %d ('%s')", route.dbId, route.getName()));
        }
        if (route != null && route.dbId != -1) {
            route.removeFromDb(context);
        }
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Metodi di gestione della modalità della route
    // ----------------------------------------------------------------------------------------------------------------
    public static void enableNavigationMode() {
        // Defaulting to a set holding NONE means listeners always receive a non-empty EnumSet.
        enableNavigationMode(EnumSet.of(RouteStateFlag.NONE));
    }

    public static void enableNavigationMode(RouteStateFlag flag) {
        enableNavigationMode(EnumSet.of(flag));
    }

    /**
     * Requires an active route and an initialized preferences. The route switches mode, the flag
     * is persisted, and only then are listeners told, so they observe the stored flag.
     */
    public static void enableNavigationMode(EnumSet<RouteStateFlag> flags) {
        Log.d(TAG, "enableNavigationMode " + flags.toString());
        route.enableNavigationMode();
        Log.d(TAG, String.format("Saving route %s state as " + NAVIGATING, RouteManager.getRoute().toString()));
        // commit writes synchronously before returning, so the flag is on disk before any listener
        // runs.
        RouteManager.preferences.edit().putBoolean(RouteManager.NAVIGATING, true).commit();
        notifyRouteModeListeners(RouteState.ENABLE_NAVIGATION, flags);
    }

    public static void disableNavigationMode() {
        disableNavigationMode(EnumSet.of(RouteStateFlag.NONE));
    }

    public static void disableNavigationMode(RouteStateFlag flag) {
        disableNavigationMode(EnumSet.of(flag));
    }

    public static void disableNavigationMode(EnumSet<RouteStateFlag> flags) {
        Log.d(TAG, "disableNavigationMode " + flags.toString());
        route.disableNavigationMode();
        // Removing the key is equivalent to storing false, because loadState reads it with default
        // false.
        RouteManager.preferences.edit().remove(RouteManager.NAVIGATING).commit();
        notifyRouteModeListeners(RouteState.DISABLE_NAVIGATION, flags);
    }

    public static void enableEditMode() {
        enableEditMode(EnumSet.of(RouteStateFlag.NONE));
    }

    public static void enableEditMode(RouteStateFlag flag) {
        enableEditMode(EnumSet.of(flag));
    }

    /**
     * Same sequence as enabling navigation (route, preference, listeners), but with the
     * EDITING_ROUTE key; the flags are not logged.
     */
    public static void enableEditMode(EnumSet<RouteStateFlag> flags) {
        Log.d(TAG, "enableEditMode");
        route.enableEditMode();
        Log.d(TAG, String.format("Saving route %s state as EDITING", RouteManager.getRoute().toString()));
        RouteManager.preferences.edit().putBoolean(EDITING_ROUTE, true).commit();
        notifyRouteModeListeners(RouteState.ENABLE_EDIT, flags);
    }

    public static void disableEditMode() {
        Log.d(TAG, "disableEditMode");
        route.disableEditMode();
        RouteManager.preferences.edit().remove(EDITING_ROUTE).commit();
        // The one-argument overload supplies a NONE set, which is then discarded because
        // onRouteDisableEditMode takes no flags.
        notifyRouteModeListeners(RouteState.DISABLE_EDIT);
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Metodi per il salvataggio della route
    // ----------------------------------------------------------------------------------------------------------------
    public static void saveRoute(final Context context) {
        saveRoute(context, RouteSaveFlag.NONE);
    }

    public enum RouteSaveFlag {
        NONE,
        // La route viene salvata esplicitamente e non e' piu' temporanea
        EXPLICIT,
        // La route viene salvata implicitamente
        IMPLICIT
    }

    /**
     * Only EXPLICIT clears the temp marker before committing; NONE and IMPLICIT commit with temp
     * unchanged. With no active route nothing is saved.
     */
    public static void saveRoute(final Context context, RouteSaveFlag saveFlag) {
        if (route != null) {
            if (saveFlag == RouteSaveFlag.EXPLICIT) {
                route.temp = false;
            }
            route.commitOnDb(context);
        }
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Metodi di notifica degli eventi
    // ----------------------------------------------------------------------------------------------------------------
    private static void notifyRouteAvailabilityListeners(final RouteAvailability state) {
        // Each registered listener, in registration order, receives the single callback that
        // matches the state.
        for (OnRouteAvailabilityChangedListener listener : routeAvailabilityListeners) {
            switch (state) {
                case BEFORE_SET:
                    listener.onBeforeRouteSet();
                    break;
                case AFTER_SET:
                    listener.onAfterRouteSet();
                    break;
                case BEFORE_UNSET:
                    listener.onBeforeRouteUnset();
                    break;
                case AFTER_UNSET:
                    listener.onAfterRouteUnset();
                    break;
            }
        }
    }

    private static void notifyRouteModeListeners(final RouteState state) {
        notifyRouteModeListeners(state, EnumSet.of(RouteStateFlag.NONE));
    }

    /**
     * RouteState.NONE has no case here, so passing it notifies nobody.
     */
    private static void notifyRouteModeListeners(final RouteState state, final EnumSet<RouteStateFlag> flags) {
        for (OnRouteModeChangedListener listener : routeModeListeners) {
            switch (state) {
                case ENABLE_EDIT:
                    listener.onRouteEnableEditMode(flags);
                    break;
                case DISABLE_EDIT:
                    listener.onRouteDisableEditMode();
                    break;
                case ENABLE_NAVIGATION:
                    listener.onRouteEnableNavigationMode(flags);
                    break;
                case DISABLE_NAVIGATION:
                    listener.onRouteDisableNavigationMode(flags);
                    break;
            }
        }
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Metodi di salvataggio dello stato
    // ----------------------------------------------------------------------------------------------------------------
	public static void loadRouteState(final int routeId, final boolean navigating, final boolean editing) {
        // Id -1 is ignored entirely. When both booleans are true, navigation is assigned last and
        // wins: navigating=true, editing=true yields ENABLE_NAVIGATION.
        if (routeId != -1) {
            // Controlla lo stato da ripristinare
            RouteState newState = null;
            if (editing)
                newState = RouteState.ENABLE_EDIT;
            if (navigating)
                newState = RouteState.ENABLE_NAVIGATION;
            // Se non ci sono navigation o edit, errore
            if (newState == null) {
                // With neither flag set, only a warning is logged and any previous modeToRestore
                // stays as it was.
                Log.w(TAG, "Unexpected state on loading: no nav, no edit, routeId = " + routeId);
            } else {
                switch (newState) {
                    case ENABLE_EDIT:
                    case ENABLE_NAVIGATION:
                        // Salva lo stato da ripristinare
                        modeToRestore = newState;
                        Log.i(TAG, "Set state to restore: " + newState);
                        break;
                    default:
                        Log.w(TAG, "Unexpected state on loading: " + newState);
                        break;
                }
            }
        }
    }

    /**
     * A pending loaded state takes precedence over the route's own mode; with no active route
     * neither is applied and modeToRestore stays pending.
     */
    public static void onResume() {
        if (hasRoute()) {
            if (hasStateToRestore())
                restoreLoadedStateIfNeeded();
            else
                restoreCurrentRouteStateIfNeeded();
        }
    }

    private static void restoreCurrentRouteStateIfNeeded() {
        // Edit is checked first, so a route reporting both modes is restored as editing only.
        // Re-enabling also rewrites the preference and notifies mode listeners again.
        if (route.isInEditMode()) {
            Log.i(TAG, String.format("Restoring current route %s as EDITING_ROUTE", route.toString()));
            enableEditMode();
        } else if (route.isInNavigationMode()) {
            Log.i(TAG, String.format("Restoring current route %s as " + NAVIGATING, route.toString()));
            enableNavigationMode();
        }
    }

    /**
     * Public, but the enable methods it calls dereference route, so an active route must be set
     * first.
     */
    public static void restoreLoadedStateIfNeeded() {
        if (modeToRestore != null) {
            Log.i(TAG, "Restoring state " + modeToRestore);
            switch (modeToRestore) {
                case ENABLE_EDIT:
                    enableEditMode();
                    break;
                case ENABLE_NAVIGATION:
                    enableNavigationMode();
                    break;
                default:
                    Log.w(TAG, "Unexpected state on restoring state: " + modeToRestore);
                    break;
            }
            Log.i(TAG, "Restored state " + modeToRestore);
            // Cleared after applying, so the next onResume falls through to
            // restoreCurrentRouteStateIfNeeded.
            modeToRestore = null;
        }
    }

    public static boolean hasStateToRestore() {
        return modeToRestore != null;
    }

    /**
     * Besides dropping the pending mode, this unsets the active route, which resets the saved
     * route id and fires both unset notifications.
     */
    public static void cancelStateRestore() {
        Log.i(TAG, "Cancelling state restore of " + modeToRestore);
        modeToRestore = null;
        clearRoute();
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Altro
    // ----------------------------------------------------------------------------------------------------------------

    private static void printModeListenerStatistics(String prepend) {
        // Counts listeners per simple class name and logs them sorted. For example, two instances
        // of class A and one of B print "A: 2 | B: 1 | ".
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        for (RouteManager.OnRouteModeChangedListener listener : routeModeListeners) {
            final String listenerName = listener.getClass().getSimpleName();
            if (map.containsKey(listenerName)) {
                map.put(listenerName, map.get(listenerName) + 1);
            } else {
                map.put(listenerName, 1);
            }
        }

        StringBuilder sb = new StringBuilder();
        List<String> names = new ArrayList<String>(map.keySet());
        Collections.sort(names);
        for (final String name : names) {
            sb.append(name).append(": ").append(map.get(name)).append(" | ");
        }

        Log.e(TAG, prepend + "stat: " + sb.toString());
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Avvio
    // ----------------------------------------------------------------------------------------------------------------

    public static void initialize(final Context context) {
        Log.d(TAG, "Starting RouteManager..");
        // Must precede any mode change, since those methods write through this field.
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        loadState(context);
        Log.d(TAG, "Started RouteManager.");
    }

    /**
     * Only a saved id greater than zero triggers a restore; a missing file, or an id of -1 or 0,
     * leaves the manager with no route.
     */
    private static void loadState(final Context context) {
        SavedData sd = new SavedData("NavSkiEUFree");
        if (sd.stateReaded()) {
            int savedRouteID = sd.routeID;
            // Ripristina la route attiva salvata, se presente
            if (savedRouteID > 0) {
                Log.i(TAG, "Saved active route found: " + savedRouteID);
                try {
                    boolean navigating = preferences.getBoolean(NAVIGATING, false);
                    boolean editing = preferences.getBoolean(EDITING_ROUTE, false);
                    // The flags and the saved id are wiped before the route is loaded, so if
                    // loading fails, the next start finds nothing to restore.
                    preferences.edit().remove(NAVIGATING).remove(EDITING_ROUTE).commit();
                    sd.routeID = -1;
                    sd.doSave();
                    // The pending mode is recorded before setRoute, so availability listeners see
                    // hasStateToRestore() true during AFTER_SET.
                    loadRouteState(savedRouteID, navigating, editing);
                    // setRoute writes the id back to SavedData, since the file now holds -1. If
                    // loadRoute returns null, setRoute falls through to clearRoute, which does
                    // nothing when no route is active.
                    setRoute(loadRoute(savedRouteID, context));
                } catch (Exception e) {
                    Log.e(TAG, "Error when clearing saved data and loading route state: " + e.getMessage(), e);
                    e.printStackTrace();
                }
            }
        }
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Enumeratori
    // ----------------------------------------------------------------------------------------------------------------

    private enum RouteState {
        /**
         * NONE is never produced by loadRouteState and has no branch in notifyRouteModeListeners.
         */
        NONE,
        ENABLE_NAVIGATION,
        DISABLE_NAVIGATION,
        ENABLE_EDIT,
        DISABLE_EDIT,
    }

    private enum RouteAvailability {
        BEFORE_SET,
        AFTER_SET,
        BEFORE_UNSET,
        AFTER_UNSET
    }

    /**
     * These values are only passed through to mode listeners. The no-argument overloads use NONE.
     */
    public enum RouteStateFlag {
        NONE,
        SET_FROM_UDS,
        EDIT_WHILE_NAV,
        ENM_TRIAL_STARTED
    }

    public enum RouteMode {
        NONE,
        NAVIGATING,
        EDITING
    }
}
