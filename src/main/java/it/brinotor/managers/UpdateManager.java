/*
 * Sends a local "update_show" broadcast at most once per remotely configured interval, and only
 * for users who bought at least one product of type "npl". The constructor opens the shared
 * settings and registers a remote-configuration listener that reruns checkForUpdate. The check
 * compares the stored last-update time with the interval. It rewrites that time whenever the check
 * fires or when no time is stored yet.
 */
package it.brinotor.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import it.brinotor.navinapp.InAppProductsManager;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import galberio.navnetwork.NavRemoteConfigurationManager;

public class UpdateManager {

    private static final String TAG = "UpdateManager";

    public UpdateManager(Activity mainAcivity) {
        this.mainActivity = new WeakReference<Activity>(mainAcivity);
        setUp();
    }

    private WeakReference<Activity> mainActivity = null;
    private SharedPreferences sharedPreferences = null;

    /**
     * Last time the check fired or was first recorded, in milliseconds since the epoch; 0 means
     * none stored.
     */
    public static final String LAST_UPDATE_DATE = "last_update_date";
    /**
     * Remote configuration key whose value is the interval in seconds, possibly with a fraction.
     */
    public static final String MAP_UPATE_INTERVAL = "all_map_update_inteval";

    public void checkForUpdate() {
        boolean result = shouldShowUpdateNotification();
        if (result)
            broadcastResult();
    }

    /**
     * Returns false whenever the purchase, the configuration or the interval is missing; a
     * non-numeric interval makes Double.parseDouble throw NumberFormatException out of
     * checkForUpdate.
     */
    private boolean shouldShowUpdateNotification() {
        boolean toReturn = false;
        if (InAppProductsManager.getInstance().isAtLeastOneProductPurchasedForType("npl")) {
            NavRemoteConfigurationManager tmpNavRemoteConfigurationManager = null;
            tmpNavRemoteConfigurationManager = NavRemoteConfigurationManager.getIstance();
            HashMap<String,String> tmpNavRemoteConfiguration = null;
            if (tmpNavRemoteConfigurationManager!=null)
                tmpNavRemoteConfiguration = tmpNavRemoteConfigurationManager.getConfigurationParametersIfReady();
            if(tmpNavRemoteConfiguration!=null) {
                // check interval
                String intervalString = tmpNavRemoteConfiguration.get(MAP_UPATE_INTERVAL);
                if (intervalString != null) {
                    double x;
                    x = Double.parseDouble(intervalString);
                    // The fraction is cut off: "86400.9" becomes 86400 seconds, which is
                    // 86,400,000 ms below.
                    long updateInterval = (long) x;
                    // get last update dates
                    long lastUpdateDate = sharedPreferences.getLong(LAST_UPDATE_DATE, 0L);
                // The first check only records the current time and returns false, so the earliest
                // broadcast comes one interval later.
                if (lastUpdateDate == 0)
                    updatePreferences();
                else {
                    Calendar cal = Calendar.getInstance();
                    Date now = cal.getTime();
                    Date lastUpdateDatePlusInterval = new Date(lastUpdateDate + (updateInterval * 1000));

                    // The comparison is strict: with stored time L and interval 3600, a check at
                    // L+3,600,000 ms does not fire, but one a millisecond later does, and L then
                    // moves to the current time.
                    if (now.after(lastUpdateDatePlusInterval)) {
                        updatePreferences();
                        toReturn = true;
                    }
                }
            }
            }
        }
        return toReturn;
    }

    private void updatePreferences(){
        Calendar cal = Calendar.getInstance();
        Date now = cal.getTime();
        long nowTime = now.getTime();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(LAST_UPDATE_DATE, nowTime);
        // commit writes synchronously, so the new time is stored before the method returns.
        editor.commit();
    }

    private void broadcastResult() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this.mainActivity.get());
        Intent sticky;
        if (localBroadcastManager != null) {
                // Same action as LoginManager's checkbox broadcast, but with no
                // CHECKBOX_ENABLED_KEY extra.
                sticky = new Intent("update_show");
                localBroadcastManager.sendBroadcast(sticky);
        }
    }

    private void setUp() {
        sharedPreferences = mainActivity.get().getSharedPreferences("BRINOTOR_SETTINGS_NavSkiEUFree", Context.MODE_PRIVATE);
        // The remote configuration read above: its first answer comes after the first check, which
        // asked for it, so the check runs again once the answer is in.
        NavRemoteConfigurationManager.initialize(mainActivity.get(), new NavRemoteConfigurationManager.OnConfigurationManagerListener() {
            public void onConfigurationParametersReady(HashMap<String, String> configurationParameters) {
                // An empty answer would ask again at once: only a ready one is checked.
                if (configurationParameters != null && configurationParameters.size() != 0)
                    checkForUpdate();
            }

            public void onConfigurationParametersNotSet(int inStatus, int inErrCode) {
            }
        });
    }

    private void cleanUp() {
        // Only the weak reference is dropped here.
        mainActivity = null;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            cleanUp();
        } finally {
            super.finalize();
        }
    }

}
