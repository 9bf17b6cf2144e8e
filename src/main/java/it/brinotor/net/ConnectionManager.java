/*
 * Answers whether the device is online by querying the system connectivity service on every call,
 * so nothing is cached between calls.
 */
package it.brinotor.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The device's connectivity, as the system's ConnectivityManager reports it. */
public class ConnectionManager implements IConnectionManager {

	private final Context context;

	public ConnectionManager(Context context) {
		// Prefers the application context, so this object does not keep alive the activity that
		// built it.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	@Override
	public boolean isActiveNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
