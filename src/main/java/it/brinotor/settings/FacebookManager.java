/*
 * Wraps a Facebook SDK Session in one shared instance and keeps the access token in a private
 * SharedPreferences file. login creates a session, makes it the SDK's active session and opens it
 * for publishing. checkLogin calls login only when a token is stored but the SDK has no active
 * session, and it saves the new token once the state is OPENED. logout removes the stored token,
 * closes the active session on a worker thread, then posts back through the handler to clear the
 * field and run the caller's callback.
 */
package it.brinotor.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;

import java.util.Arrays;

public class FacebookManager {

    private static FacebookManager gInstance = null;
    private volatile Session fbSession;
    /**
     * Static and replaced on each later get call, so preferences, login and logout use the
     * Activity most recently passed in.
     */
    private static Activity activity;
    /**
     * Bound to the looper of the thread that constructs the manager; logout completion runs on
     * that thread.
     */
    private Handler mHandler = new Handler();

    public FacebookManager(Context context) {
        // Throws ClassCastException if the context is not an Activity.
        activity = (Activity)context;
    }
    
    public static FacebookManager get(Context context) {
        if(gInstance == null) {
            gInstance = new FacebookManager(context);
        }
        else {
            activity = (Activity)context;
        }

        return gInstance;
    }

    public boolean isLoggedIn() {
        Session currentSession = Session.getActiveSession();
        // Both our session and the SDK active session must exist, and the active session must be
        // open.
        if (fbSession == null || currentSession == null || !currentSession.isOpened()) {
            return false;
        }
        
        return true;
    }

    public void logout(final Runnable onFinish) {
        // The token is removed before the session closes, so checkLogin will not log in again even
        // if the close below fails.
        SharedPreferences.Editor editor = getPreferences(activity).edit();
        editor.remove("FACEBOOK_ACCESS_TOKEN");
        editor.commit();

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Session session = Session.getActiveSession();
                    // With no active session this throws, the catch absorbs it, and the completion
                    // below still runs.
                    session.closeAndClearTokenInformation();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                
                // Posting back means the field is cleared and onFinish runs on the handler's
                // thread, not the worker.
                mHandler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        fbSession = null;
                        if(onFinish != null) {
                            onFinish.run();
                        }
                    }
                });
            }
        }).start();
    }

    public void login(Session.StatusCallback sessionStatusCallback) {
        // The stored token only chooses the login behavior; it is not loaded into the new session.
        String facebookToken = getPreferences(activity).getString("FACEBOOK_ACCESS_TOKEN", null);

        fbSession = new Session(activity.getApplicationContext());
        Session.OpenRequest request = new Session.OpenRequest(activity).setCallback(sessionStatusCallback);
        // The login result comes back to the activity under this request code.
        request.setRequestCode(1982);
        request.setPermissions(Arrays.asList("publish_actions"));
        if(facebookToken == null) {
            // Without a stored token, single sign-on is suppressed and the SDK falls back to its
            // own login dialog.
            request.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
        }
        // Set active before opening so isLoggedIn, logout and errorQuit all act on this session.
        Session.setActiveSession(fbSession);
        fbSession.openForPublish(request);
    }

    public void errorQuit() {
        Session.getActiveSession().closeAndClearTokenInformation();
        fbSession = null;
    }
    
    public Session getSession() {
        return fbSession;
    }

    public void newSession() {
        fbSession = new Session(activity.getApplicationContext());
    }

    public void checkLogin() {
        String facebookToken = getStoredToken();
        // Both conditions prevent a second login when a session is already active or nothing was
        // ever saved.
        if (facebookToken != null && Session.getActiveSession() == null) {

            FacebookManager.get(activity).login(new Session.StatusCallback() {

                @Override
                public void call(Session session, SessionState state, Exception exception) {
                    // Any error closes the session, clears its token and drops the reference.
                    if(exception != null) {
                        FacebookManager.get(activity).errorQuit();
                        return;
                    }

                    Session fbSession = FacebookManager.get(activity).getSession();
                    // Only the OPENED state stores the token; other states leave preferences
                    // unchanged.
                    if(fbSession != null && state == SessionState.OPENED) {
                        String token = fbSession.getAccessToken();
                        SharedPreferences.Editor editor = getPreferences(activity).edit();
                        editor.putString("FACEBOOK_ACCESS_TOKEN", token);
                        editor.commit();
                    }
                }
            });
        }
    }

    public String getStoredToken() {
        String facebookToken = getPreferences(activity).getString("FACEBOOK_ACCESS_TOKEN", null);
        return facebookToken;
    }
    
    private SharedPreferences getPreferences(Context cx) {
        // Resolves to "BRINOTOR_SETTINGS_NavSkiEUFree".
        String peferencesFileName = new StringBuilder().append("BRINOTOR_SETTINGS_").append("NavSkiEUFree").toString();
        SharedPreferences preferences = cx.getSharedPreferences(peferencesFileName, Context.MODE_PRIVATE);
        return preferences;
    }
    
    
}
