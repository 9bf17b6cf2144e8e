package it.brinotor.account;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import it.brinotor.applicationtoken.GetToken;
import it.brinotor.quickInfo.ugc.OnUploadUgcListener;

import java.lang.ref.WeakReference;

/**
 * Outcome of the user-content uploads (UgcNetManager). A 401 means the application token is no
 * longer good: it is asked again. A 403 means the user token was refused: the user is logged in
 * again in the background through the shared AccountRequests, so the queued uploads can go out
 * on the next try.
 */
public class UploadUgcData implements OnUploadUgcListener {

	private static final String TAG = "UploadUgcData";

	private final WeakReference<Activity> activity;
	private final Handler handler;
	private volatile AccountRequests accountRequests;

	public UploadUgcData(Activity activity, Handler handler) {
		this.activity = new WeakReference<Activity>(activity);
		this.handler = handler;
	}

	public void setAccountRequest(AccountRequests requests) {
		accountRequests = requests;
	}

	@Override
	public void onUgcUploaded(int pending) {
		Log.i(TAG, "UGC uploaded, still queued: " + pending);
	}

	@Override
	public void onUgcUploadError(int errorCode) {
		Log.w(TAG, "UGC upload failed: " + errorCode);
		if (errorCode == 401) {
			GetToken.GETTOKENINSTANCE.invalidateToken();
			GetToken.GETTOKENINSTANCE.refreshToken();
		} else if (errorCode == 403 && AccountRequests.isUserRegistered() && activity.get() != null) {
			handler.post(new Runnable() {
				public void run() {
					AccountRequests requests = accountRequests;
					if (requests != null)
						requests.doLogin(AccountConstants.getUsername(), AccountConstants.getPassword());
				}
			});
		}
	}
}
