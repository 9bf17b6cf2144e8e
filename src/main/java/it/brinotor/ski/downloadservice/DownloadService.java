/*
 * Checks for ski map tile updates and runs a confirm-then-download flow over local broadcasts.
 * onStartCommand registers this service with the tile manager and with the shared
 * ThreeStateObject. The shared object passes the user's later answer back to the running service
 * through onAnswer. The tile manager callbacks for progress, end and error only act while the
 * stored answer is action. onDestroy unregisters the service and clears the shared object, which
 * also resets the stored answer to none.
 */
package it.brinotor.ski.downloadservice;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import galberio.NavGeoPoint;
import galberio.navnetwork.NavTileManager;
import galberio.navnetwork.NavTileManagerListener;

import it.brinotor.ApplicationCommonCostants;
import it.brinotor.BrinotorApplication;
import it.brinotor.common.NLocationManager;

/**
 * Keeps the ski resort maps up to date (started with action DOWNLOADCHARTSACTION). It asks the
 * tile manager for updates around the user; when there are some it sends the local broadcast
 * ISREADYTODOWNLOAD (extra size_byte), and the map's answer (ThreeStateObject: action or cancel)
 * starts the download or drops it. Progress, end and failure go out as NAVDOWNLOADPROGRESS
 * (extra progress, %), DOWNLOADENDED and DOWNLOADERROR.
 */
public class DownloadService extends Service implements NavTileManagerListener {

	private static final String TAG = "DownloadService";

	public enum ThreeStateEnum {
		none, action, cancel
	}

	/** The user's answer to the update prompt, handed to the running service. */
	public static class ThreeStateObject {
		private static final ThreeStateObject instance = new ThreeStateObject();
		private ThreeStateEnum state = ThreeStateEnum.none;
		private DownloadService service;

		public static ThreeStateObject getIstance() {
			return instance;
		}

		/**
		 * The new state is stored and the service read under the lock, but onAnswer runs outside
		 * it, so the tile manager work does not hold this monitor. With no service registered, the
		 * answer is only stored.
		 */
		public void setState(ThreeStateEnum newState) {
			DownloadService s;
			synchronized (this) {
				state = newState;
				s = service;
			}
			if (s != null)
				s.onAnswer(newState);
		}

		synchronized ThreeStateEnum getState() {
			return state;
		}

		/**
		 * Resetting to none means an answer from an earlier run is not taken as action for the new
		 * one.
		 */
		synchronized void setService(DownloadService s) {
			service = s;
			state = ThreeStateEnum.none;
		}
	}

	private NavTileManager tileManager;
	private boolean checking = false;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The checking flag makes repeated start commands do nothing while a check is running;
		// onDestroy clears it.
		if (!checking && BrinotorApplication.getAppConfig() != null
				&& BrinotorApplication.getAppConfig().getNavManager() != null) {
			tileManager = BrinotorApplication.getAppConfig().getNavManager().getTileManager();
			if (tileManager != null) {
				checking = true;
				ThreeStateObject.getIstance().setService(this);
				// The listener is registered before the check starts, so the update info callback
				// reaches this service.
				tileManager.addListener(this);
				tileManager.checkForUpdate(center(), NavTileManager.CheckingFor.NV2);
			}
		}
		// If the system kills the service, it is not restarted.
		return START_NOT_STICKY;
	}

	/**
	 * Uses the last GPS fix as (longitude, latitude) floats. It falls back to (0, 0) when there is
	 * no fix or when the location manager throws IllegalStateException.
	 */
	private static NavGeoPoint center() {
		try {
			Location l = NLocationManager.getInstance().getLastGpsLocation();
			if (l != null)
				return new NavGeoPoint((float) l.getLongitude(), (float) l.getLatitude());
		} catch (IllegalStateException e) {
		}
		return new NavGeoPoint(0f, 0f);
	}

	void onAnswer(ThreeStateEnum answer) {
		if (answer == ThreeStateEnum.action && tileManager != null) {
			// A negative result from update(false) means the download did not start. Otherwise
			// progress comes back through the listener callbacks. An answer of none does nothing.
			if (tileManager.update(false) < 0) {
				send(new Intent("DOWNLOADERROR"));
				stopSelf();
			}
		} else if (answer == ThreeStateEnum.cancel) {
			stopSelf();
		}
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onUpdatesInfoReceived(long updatesNum, long numBytes) {
		// With no updates, or with the alert already shown, the service stops without asking the
		// user.
		if (updatesNum <= 0 || ApplicationCommonCostants.SKI_CHART_ALERT_SHOWN) {
			Log.i(TAG, "no ski map update to offer");
			stopSelf();
			return;
		}
		Intent ready = new Intent("ISREADYTODOWNLOAD");
		ready.putExtra("size_byte", (double) numBytes);
		send(ready);
	}

	@Override
	public void onStatusUpdate(int requestID, int inStatus) {
	}

	@Override
	public void onProgressUpdate(int requestID, long currentProgress, long totalProgress) {
		if (ThreeStateObject.getIstance().getState() != ThreeStateEnum.action || totalProgress <= 0)
			return;
		Intent progress = new Intent("NAVDOWNLOADPROGRESS");
		// totalProgress above zero is checked first, which avoids division by zero. Multiplying
		// before dividing keeps integer precision: 3 of 4 gives 300 / 4 = 75.
		progress.putExtra("progress", (int) (currentProgress * 100 / totalProgress));
		send(progress);
	}

	@Override
	public void onInstallTilesUpdate(long currentProgress, int inStatus) {
		if (ThreeStateObject.getIstance().getState() == ThreeStateEnum.action
				&& NavTileManager.Download_Manager_Install_Status.fromInteger(inStatus) == NavTileManager.Download_Manager_Install_Status.DM_FINISHED) {
			send(new Intent("DOWNLOADENDED"));
			stopSelf();
		}
	}

	@Override
	public void onErrorUpdate(int requestID, int[] inError) {
		if (ThreeStateObject.getIstance().getState() == ThreeStateEnum.action) {
			send(new Intent("DOWNLOADERROR"));
			stopSelf();
		}
	}

	@Override
	public void onDestroy() {
		if (tileManager != null)
			tileManager.removeListener(this);
		ThreeStateObject.getIstance().setService(null);
		checking = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
