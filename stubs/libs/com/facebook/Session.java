// Stand-in for the Facebook SDK (3.x) sign-in session: there is no Facebook service here, so no session
// ever opens. Opening reports CLOSED_LOGIN_FAILED with an exception to the callback, as the real SDK does
// for a refused login, and no access token is ever handed out.
package com.facebook;

import java.util.List;

import android.app.Activity;
import android.content.Context;

public class Session {
    private static Session activeSession;
    private SessionState state = SessionState.CREATED;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback statusCallback) {
            callback = statusCallback;
            return this;
        }

        public OpenRequest setRequestCode(int requestCode) {
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            return this;
        }

        public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
            return this;
        }
    }

    public Session(Context context) {
    }

    public static synchronized Session getActiveSession() {
        return activeSession;
    }

    public static synchronized void setActiveSession(Session session) {
        activeSession = session;
    }

    public void openForPublish(OpenRequest openRequest) {
        state = SessionState.CLOSED_LOGIN_FAILED;
        if (openRequest.callback != null) {
            openRequest.callback.call(this, state, new Exception("Facebook login is not available"));
        }
    }

    public void closeAndClearTokenInformation() {
        state = SessionState.CLOSED;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public String getAccessToken() {
        return null;
    }
}
