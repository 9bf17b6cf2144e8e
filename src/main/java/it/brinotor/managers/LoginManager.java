/*
 * Decides whether user-data sync (UdsManager) may be switched on, running an account login when
 * needed. It reports each outcome as a local "update_show" broadcast whose boolean extra tells
 * receivers whether the Show checkbox may be enabled. The constructor opens the shared preferences
 * and an AccountRequests object. checkForLogin either disables sync at once or, through
 * instantiateCheck, starts the request thread and shows the account dialog, logs in, or asks about
 * past synced items. Those paths end in one result listener, which writes UDS_STATE, activates or
 * disables UdsManager, broadcasts and stops the request thread.
 */
package it.brinotor.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;

import it.brinotor.account.AccountConstants;
import it.brinotor.account.AccountRequests;
import it.brinotor.hd.TranslucentContentManager;
import it.brinotor.resources.R;
import it.brinotor.uds.UdsManager;

import java.lang.ref.WeakReference;

public class LoginManager {

    private static final String TAG = "LoginManager";

    // ~--- declarations -------------------------------------------------------------------------------

    private WeakReference<Activity> mainActivity = null;
    /**
     * Opened by setUp; holds UDS_STATE, which this class sets to 0, 1 or 2.
     */
    private SharedPreferences sharedPreferences = null;
    /**
     * Created in setUp with the activity and this class's tag; its request thread is started
     * before each login attempt and stopped by the result listener or by stopAllRequests.
     */
    private AccountRequests accountRequests = null;

    /**
     * Extra key on "update_show" intents; true means the Show checkbox may be enabled.
     */
    public static final String CHECKBOX_ENABLED_KEY = "shouldEnableCheckbox";

    // ~--- constructors -------------------------------------------------------------------------

    // CONSTRUCTOR
    public LoginManager(Activity mainAcivity) {
        // Held weakly so this manager does not keep the activity reachable; every later use calls
        // get() on it.
        this.mainActivity = new WeakReference<Activity>(mainAcivity);
        // setUp must run here, since every other method reads sharedPreferences, accountRequests
        // or the activity.
        setUp();
    }

    // ~--- methods ------------------------------------------------------------------------------

    public void checkForLogin(boolean shouldEnableUDS) {
        boolean userRegistered = AccountRequests.isUserRegistered();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Disabling path: UDS_STATE becomes 1 for a registered user and 0 otherwise, the value is
        // committed synchronously, sync is turned off and receivers are told to leave the checkbox
        // off.
        if (!shouldEnableUDS) {
            if (userRegistered) {
                editor.putInt("UDS_STATE", 1);
            } else {
                editor.putInt("UDS_STATE", 0);
            }

            editor.commit();
            UdsManager.getInstance().disable();
            updateCheckbox(false);
        } else {
            // The checkbox is reported off first; only a later code 0 from the result listener can
            // turn it on.
            updateCheckbox(false);
            // check if login is needed or not
            instantiateCheck();
        }
    }

    // ~--- request methods ----------------------------------------------------------------------

    // stop the request thread and release the account requests
    public void stopAllRequests() {
        // The thread is stopped before the object is destroyed; the same pair also runs from
        // finalize through cleanUp.
        accountRequests.stopRequestsThread();
        accountRequests.destroy();
        Log.i(TAG, "I am cleaned up");
    }

    // ~--- methods ------------------------------------------------------------------------------

    // change the "Show" checkbox
    private void updateCheckbox(final boolean shouldEnableCheckbox) {
        // Wraps the flag in an "update_show" intent under CHECKBOX_ENABLED_KEY and sends it
        // through broadcastResult.
        Intent sticky = new Intent("update_show");
        sticky.putExtra(CHECKBOX_ENABLED_KEY, shouldEnableCheckbox);
        broadcastResult(sticky);
    }

    // ~--- broadcast methods --------------------------------------------------------------------

    // broadcast result
    private void broadcastResult(Intent sticky) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this.mainActivity.get());

        if (localBroadcastManager != null) {
            // A null intent is replaced by a bare "update_show" intent that carries no
            // CHECKBOX_ENABLED_KEY extra.
            if (sticky == null) {
                localBroadcastManager.sendBroadcast(new Intent("update_show"));
            } else {
                localBroadcastManager.sendBroadcast(sticky);
            }
        }
    }

    /**
     * An unregistered user gets the account dialog, sized to the translucent area. A registered
     * user with an unconfirmed email gets a synchronous login with the stored credentials. A
     * confirmed user with a non-empty nickname goes straight to code 0, after a keep-or-delete
     * prompt when past synced items exist. A confirmed user with an empty nickname matches no
     * branch, so only the earlier unchecked broadcast is sent.
     */
    private void instantiateCheck() {

        // create the listener
        final AccountRequests.LoginResultListenerInterface resultListener = new AccountRequests.LoginResultListenerInterface() {
            @Override
            public void getLoginResult(int receivedLoginCode) {
                // Codes other than 2, -1 and 0 are only logged, and for those the request thread
                // keeps running.
                Log.i(TAG, "I have received a result and code: " + receivedLoginCode);
                if (receivedLoginCode == 2) {
                    updateCheckbox(false);
                } else if (receivedLoginCode == -1) {
                    updateCheckbox(false);
                    // stop the login thread
                    accountRequests.stopRequestsThread();
                } else if (receivedLoginCode == 0) {
                    // Code 0 re-reads the account. A registered user with a confirmed email gets
                    // UDS_STATE 2, a sync date reset to 0.0 and activation; the checkbox is
                    // enabled only if a UdsManager instance exists. Any other account gets
                    // UDS_STATE 0 and sync disabled.
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    Intent sticky = new Intent("update_show");
                    if ((AccountRequests.isUserRegistered() && AccountConstants.getEmailConfirmed())) {
                        editor.putInt("UDS_STATE", 2);
                        if (UdsManager.getInstance() != null) {
                            UdsManager.getInstance().setLastSyncDate(0.0);
                            UdsManager.getInstance().activate(true);
                            sticky.putExtra(CHECKBOX_ENABLED_KEY, true);
                        } else {
                            sticky.putExtra(CHECKBOX_ENABLED_KEY, false);
                        }
                    } else {
                        editor.putInt("UDS_STATE", 0);
                        UdsManager.getInstance().disable();
                        sticky.putExtra(CHECKBOX_ENABLED_KEY, false);
                    }

                    // Committed before broadcasting, so the stored state is written by the time
                    // the intent goes out.
                    editor.commit();

                    broadcastResult(sticky);

                    // stop the login thread
                    accountRequests.stopRequestsThread();
                }
            }
        };

        // check user
        boolean userRegistered = AccountRequests.isUserRegistered();
        String nick = AccountConstants.getNickname();
        // A null or empty nickname counts as missing.
        boolean nickname = (nick == null || nick.equals("")) ? false : true;

        // no registration
        if (!userRegistered) {
            // The thread is started and the listener set before the dialog opens, so the dialog's
            // results can reach resultListener.
            accountRequests.startRequestsThread();
            // SET THE REQUEST RESULT LISTENER
            accountRequests.setResultListener(resultListener);
            // create login dialog
            int newWidth = calculateWidthWithPadding();
            int newHeight = calculateHeightWithPadding();
            accountRequests.showBrinotorAccountDialogWithSize(newWidth, newHeight);
        }
        // already registered but not confirmed
        else if (!AccountConstants.getEmailConfirmed()) {
            accountRequests.startRequestsThread();
            // SET THE REQUEST RESULT LISTENER
            accountRequests.setResultListener(resultListener);
            // start login process
            accountRequests.doLoginSync(AccountConstants.getUsername(), AccountConstants.getPassword(), true);
        }
        // already registered, email confirmed and nickname filled in account
        else if (nickname) {
            // have to show alert to delete or Keep items to sync
            if ((UdsManager.getInstance() != null) && (UdsManager.getInstance().countPastSynchedItems() > 0)) {
                // Both buttons dismiss the dialog and then report code 0. The delete button calls
                // activate(false) first, and code 0 then calls activate(true) after it. Because
                // the dialog is not cancelable, one of the two buttons must be pressed.
                AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity.get());

                alert.setTitle(mainActivity.get().getString(R.string.uds_settings));
                alert.setMessage(mainActivity.get().getString(R.string.uds_keep_changes));
                alert.setCancelable(false);
                alert.setNegativeButton(mainActivity.get().getString(R.string.del), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        UdsManager.getInstance().activate(false);
                        resultListener.getLoginResult(0);
                    }
                });
                alert.setPositiveButton(mainActivity.get().getString(R.string.dontdelete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        resultListener.getLoginResult(0);
                    }
                });

                alert.show();
            } else {
                // With no UdsManager or no past synced items, code 0 is reported at once without a
                // prompt.
                resultListener.getLoginResult(0);
            }

        }
    }

    // ~--- methods ------------------------------------------------------------------------------

    // USE THIS METHOD TO CALCULATE WIDTH IN PIXELS
    private int calculateWidthWithPadding() {
        // When the static translucent width is still 0, a TranslucentContentManager is built from
        // the activity and not kept; only the static width is read afterwards.
        if (TranslucentContentManager.getTranslucentWidth() == 0) {
            // get translucent width and padding
            TranslucentContentManager translucentContentManager = new TranslucentContentManager(mainActivity.get(), true);
        }

        // calculate the in pixel size of dialog
        int newWidth = TranslucentContentManager.getTranslucentWidth();

        View decorView = mainActivity.get().getWindow().getDecorView();
        int padding_Left = decorView.getPaddingLeft();
        int padding_Right = decorView.getPaddingRight();
        // Subtracts the decor view's horizontal padding: a width of 1080 with 24 on each side
        // gives 1032.
        newWidth -= (padding_Right + padding_Left);

        return newWidth;
    }

    // ~--- methods ------------------------------------------------------------------------------

    // USE THIS METHOD TO CALCULATE HEIGHT IN PIXELS
    private int calculateHeightWithPadding() {
        // Same scheme for height: 1920 with 48 top and 0 bottom padding gives 1872.
        if (TranslucentContentManager.getTranslucentHeight() == 0) {
            // get translucent height and padding
            TranslucentContentManager translucentContentManager = new TranslucentContentManager(mainActivity.get(), true);
        }

        // calculate the in pixel size of dialog
        int newHeight = TranslucentContentManager.getTranslucentHeight();

        View decorView = mainActivity.get().getWindow().getDecorView();
        int padding_Top = decorView.getPaddingTop();
        int padding_Bottom = decorView.getPaddingBottom();
        newHeight -= (padding_Top + padding_Bottom);

        return newHeight;
    }

    // ~--- stock methods ------------------------------------------------------------------------

    private void setUp() {
        // Same file name that UpdateManager opens, so both classes read and write one settings
        // store.
        sharedPreferences = mainActivity.get().getSharedPreferences("BRINOTOR_SETTINGS_NavSkiEUFree", Context.MODE_PRIVATE);
        accountRequests = new AccountRequests(mainActivity.get(), TAG);
    }

    // ~--- cleanup methods -------------------------------------------------------------------------------

    private void cleanUp() {
        // The reference is dropped before the requests are stopped; stopAllRequests only touches
        // accountRequests.
        mainActivity = null;
        stopAllRequests();
    }

    // ~--- stock methods --------------------------------------------------------------------------

    @Override
    protected void finalize() throws Throwable {

        // cleanUp runs when the object is finalized, and super.finalize runs even if cleanUp
        // throws.
        try {
            cleanUp();
        } finally {
            super.finalize();
        }
    }
}
