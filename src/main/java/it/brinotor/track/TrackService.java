/*
 * Runs as a bound Android service that records a ski track from GPS fixes and queues finished
 * track files for upload. Location updates go to the shared track recorder while a track is active
 * and not paused. Otherwise only speed and altitude are broadcast. Two handler runnables take
 * turns once a second: one broadcasts track and plot refreshes while recording, the other pushes
 * the latest fix while paused. The upload queue is a list of file paths, loaded from a text file;
 * its head is sent and removed one at a time as each upload completes.
 */
package it.brinotor.track;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import it.brinotor.ApplicationCommonCostants;
import it.brinotor.ApplicationCommonPaths;
import it.brinotor.BrinotorApplication;
import it.brinotor.SplashActivity;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.NavGpsListener;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.map.SavedData;
import it.brinotor.resources.R;
import it.brinotor.target.TargetCostants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import galberio.navnetwork.NavFileUploaderManager;
import galberio.navtrack.Track;
import galberio.navtrack.TrackRecorder;
import galberio.navtrack.TrackRecorderListener;

/**
 * Acts as listener for location changes, upload results and recorder change notifications, and
 * registers itself for location and recorder events in onCreate.
 */
public class TrackService extends Service implements NavGpsListener, NavFileUploaderManager.OnFileUploaderManagerListener, TrackRecorderListener {

	private final String TAG = "TRACKSERVICE";
	private TrackServiceBinder mBinder;
	public final int MAX_POINTS_IN_TRACK = 2000;
	/**
	 * Same id on every startForeground call, so each update replaces the single ongoing
	 * notification.
	 */
	private static final int TRACK_FOREGROUND_ID = 7;
	private SkiTrack mSkiTrack;
	private Intent updateTrackData;
	private Intent plotIntent;
	private Handler sendDataUpdateHandler;
	private Vector<String> mTrackToUpload;
	/**
	 * Holds the result of the last upload request and is cleared on completion or failure; while
	 * true, new entries only join the queue.
	 */
	private boolean mUploading;
	private boolean needToSynch;
	LocalBroadcastManager mManager;
	LocalBroadcastManager mManagerPlot;
	/**
	 * Initial delay and period in milliseconds for the autosave timer.
	 */
	private int timeStop;
	private Timer timer;
	private NotificationCompat.Builder mNotificationBuilder;
	private TrackItem trackItem;
	
	private NavFileUploaderManager mTrackUploader;
	/**
	 * Wall-clock time at which the current pause began; stays 0 until the first pause.
	 */
	long tmpPauseL = 0;
	private boolean imInPause = false;
	/**
	 * Total paused time in milliseconds for the current track, accumulated on each resume.
	 */
	private long pauseLenght = 0;
	long lastSeenPause;
	/**
	 * Set by saveSkiTrack and consumed by the next trackUpdated callback, so the save_track
	 * broadcast is sent once.
	 */
	private boolean savingTrack = false;
	
	/**
	 * Captured before mSkiTrack is cleared so the save_track broadcast can still report the saved
	 * file and uuid.
	 */
	private String trackFilePath = "";
	private String trackUuid = "";
	
	/**
	 * Most recent fix, kept so the pause runnable can re-broadcast it every second.
	 */
	private Location gpsLocation = null;
	
	
	private BroadcastReceiver timeZoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// The recorder's timezone data is refreshed whenever the system timezone changes.
        	TrackRecorder.getInstance().setTimezoneInfo();
            Log.v(TAG, "Time zone is changed");
        }
    };
	
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	
	
    public SkiTrack getSkiTrack()
	{
		return mSkiTrack;
	}
    
	/**
	 * Does nothing when no track is active. The final save runs first, then the runnables stop,
	 * then a stop event is written before the track leaves the recorder.
	 */
	public void saveSkiTrack(){
		if(mSkiTrack!=null){
			savingTrack = true;
			mSkiTrack.finallySave(getApplicationContext(), true, false);
			if(sendDataUpdateHandler!=null){
				sendDataUpdateHandler.removeCallbacks(mRunnable);
				sendDataUpdateHandler.removeCallbacks(mPauseRunnable);
			}
			
			TrackRecorder.getInstance().addStopEventContent();
			TrackRecorder.getInstance().removeTrackFromRecorder();
			trackFilePath = mSkiTrack.getTrack().getTrack().getFilename();
			trackUuid = mSkiTrack.getTrack().getUuid();
			mSkiTrack = null;
			imInPause = false;
			if(timer!=null)
				timer.cancel();
			mManager.sendBroadcast(updateTrackData);
			
			stopForeground();
			
		}
	}
	
	/**
	 * Pausing records the start time only on a real transition, so repeated pause calls keep the
	 * first start. Resuming adds the elapsed time: paused at 10000 ms and resumed at 25000 ms adds
	 * 15000 to pauseLenght.
	 */
	public void togglePause(boolean isPause){
		
		if(isPause)
		{
			if(mSkiTrack!=null)
				mSkiTrack.pauseTrack();
			
			lastSeenPause = pauseLenght;
			
			// imInPause still holds the previous state here; setPauseStatus updates it only at the
			// end.
			if(isPause!=imInPause)
				tmpPauseL =  System.currentTimeMillis();
			
			sendDataUpdateHandler.removeCallbacks(mRunnable);
			sendDataUpdateHandler.postDelayed(mPauseRunnable, 1000);
			
		}
		else
		{
			long tmp = System.currentTimeMillis() - tmpPauseL;
			// A zero start time means no pause ever began, so nothing is added.
			if(tmpPauseL > 0 )
				pauseLenght += tmp;
			
			sendDataUpdateHandler.removeCallbacks(mPauseRunnable);
			sendDataUpdateHandler.postDelayed(mRunnable, 1000);
		}
		
		// Runs before updateForeground so the notification text reflects the new state.
		setPauseStatus(isPause);
		updateForeground();
	}
	
	public void setPauseStatus(boolean isPause)
	{
		if(isPause)
			TrackRecorder.getInstance().addStopEventContent();
		else
			TrackRecorder.getInstance().addStartEventContent();
			
		imInPause = isPause;
	}
	
	public void sendUpdatedNotif(){
		try {
			// Any exception from broadcasting is swallowed.
			mManager.sendBroadcast(updateTrackData);
			if(plotIntent!=null)
				mManager.sendBroadcast(plotIntent);
		} catch (Exception e) {
		}
	}
	
	/**
	 * loadTrack stores the loaded track in mSkiTrack, which is why the recorder reads it from the
	 * field. On a failed load the recorder is left untouched.
	 */
	public SkiTrack continueTrack(int trackDbId){
		SkiTrack t = loadTrack(trackDbId);
		if(t == null)
			return null;

		TrackRecorder.getInstance().insertTrackToRecorder(mSkiTrack.getTrack().getTrack());
		TrackRecorder.getInstance().addStartEventContent();
		updateForeground();
		
		return t;
		
	}
	
	public SkiTrack loadTrack(int trackDbId){
		try {
			// Cleared first so a failed cast leaves no track instead of the previous one.
			mSkiTrack = null;
			
			TrackItem item = (TrackItem) Utils.buildGenericItemFromId(this, trackDbId);
			
			mSkiTrack = new SkiTrack(item);
		}
		catch (ClassCastException e) {
			Log.e(TAG, "invalid dbId");
		}
		return mSkiTrack;
	}

	/**
	 * Resets pause counters and the plot intent for the new track, then starts an autosave timer
	 * whose task saves once the track has more than one point and ignores any exception.
	 */
	public void startNewSkiTrack() throws Track.TrackCreateException{
		mSkiTrack = new SkiTrack(getApplicationContext());
		pauseLenght = 0;
		lastSeenPause = 0;
		plotIntent = null;
		timer = new Timer();
		timeStop = 500;
		
		trackFilePath = "";
		trackUuid = "";
		
		timer.schedule(new TimerTask() {
			@Override
			public void run() {	
				try {
					if (mSkiTrack.getTrack().getTrack().getPointCount() > 1) {
						mSkiTrack.save(getApplicationContext(), false, false);
						timeStop = 30000;
					}
				} catch (Exception e) {
				}
			}}, timeStop, timeStop);	
		
		// The handler is created in onCreate; the check covers calls made without it.
		if(sendDataUpdateHandler!=null)
			sendDataUpdateHandler.postDelayed(mRunnable, 1000);
		
		updateForeground();
		
		TrackRecorder.getInstance().insertTrackToRecorder(mSkiTrack.getTrack().getTrack());
		TrackRecorder.getInstance().addStartEventContent();
	}
	
	/**
	 * Stops the runnables and timer before deleting, so no autosave or refresh touches the
	 * discarded track. It also resets the persisted track id to -1.
	 */
	public void deleteSkiTrack(){
		if(sendDataUpdateHandler!=null){
			sendDataUpdateHandler.removeCallbacks(mRunnable);
			sendDataUpdateHandler.removeCallbacks(mPauseRunnable);
		}
			
		if(timer!=null)
			timer.cancel();
		
		if(mSkiTrack!=null){
			TrackRecorder.getInstance().addStopEventContent();
			TrackRecorder.getInstance().removeTrackFromRecorder();
			mSkiTrack.delete(getApplicationContext());
			mSkiTrack = null;
		}
		imInPause = false;
		SavedData savedData = new SavedData("NavSkiEUFree");
		savedData.trackID = -1;
		savedData.doSave();

		stopForeground();
	}
	
	public TrackItem getTrackItem()
	{
		return trackItem;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	
		// The binder, intents and handler are created before any client can bind or call a track
		// method.
		mBinder = new TrackServiceBinder();
		
		updateTrackData = new Intent("update_data");
		mManager = LocalBroadcastManager.getInstance(getApplicationContext());

		// Non-null from the start, so mRunnable broadcasts plot refreshes alongside data updates.
		plotIntent = new Intent("update_plot");
		
		sendDataUpdateHandler = new Handler();
		
		NavFileUploaderManager.initialize(this);
		mTrackToUpload = new Vector<String>();
		mTrackUploader = NavFileUploaderManager.getInstance();
		// Needs the queue and uploader created just above. A queued head is sent immediately.
		loadTrackQueue();
		
		Intent notificationIntent = new Intent(this, SplashActivity.class);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		mNotificationBuilder = new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.ic_stat_notify_msg)
		.setContentTitle("Ski: Europe")
		.setContentText(getString(R.string.trackservice_tracking_progress)).setContentIntent(pendingIntent);

		NLocationManager locationManager;
		// If fetching the location manager throws, it is initialised with the application context
		// and fetched again.
		try {
			locationManager = NLocationManager.getInstance();
		} catch (Exception e) {
			NLocationManager.init(getApplicationContext(), null);
			locationManager = NLocationManager.getInstance();
		}
		if(locationManager!=null)
		{
			locationManager.addListener(this);
		}
		else{
			Log.e(TAG, "Fatal error in tracks Service!");
		}

		registerReceiver(timeZoneReceiver, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED) );
		TrackRecorder.getInstance().addListener(this);

	}

	public NavFileUploaderManager getTrackUploader()
	{
		return mTrackUploader;
	} 
	
	/**
	 * Undoes onCreate: drops the notification, stops callbacks and timer, and unregisters the
	 * location, timezone and recorder listeners.
	 */
	@Override
	public void onDestroy() {
		
		stopForeground();
		
		if(sendDataUpdateHandler!=null){
			sendDataUpdateHandler.removeCallbacks(mRunnable);
			sendDataUpdateHandler.removeCallbacks(mPauseRunnable);
		}
		
		if(timer!=null)
			timer.cancel();
		
		try {
			NLocationManager.getInstance().removeListener(this);		
		} catch (Exception e) {
			e.printStackTrace();
		}

		unregisterReceiver(timeZoneReceiver); 
		TrackRecorder.getInstance().removeListener(this);
		
		super.onDestroy();
	}

	
	/**
	 * Reposts itself every 1000 ms until removed; togglePause swaps it with mPauseRunnable.
	 */
	private final Runnable mRunnable = new Runnable()   {
	    public void run() {	        
	        mManager.sendBroadcast(updateTrackData);
	        if(plotIntent!=null)
	        	mManager.sendBroadcast(plotIntent);
	        sendDataUpdateHandler.postDelayed(mRunnable, 1000);
	    }
	};
	
	private final Runnable mPauseRunnable = new Runnable()   {
	    public void run() {
	    	// Only pushes the last fix while paused or with no active track; otherwise it just
	    	// keeps rescheduling.
	    	if((imInPause || mSkiTrack == null) && gpsLocation != null)
	    	{
	    		updateSpeedAndElevationOnSkiTrackConsole(gpsLocation);
	    	}
	        sendDataUpdateHandler.postDelayed(mPauseRunnable, 1000);
	    }
	};
	
	@Override
	public void gpsUpdated(Location location) {		
		gpsLocation = location;
		// Parses as (recording and not paused) or no fix. A null location also reaches the
		// recorder, while a real fix during a pause only updates the console.
		if(!imInPause && mSkiTrack != null || gpsLocation == null)
		{
			TrackRecorder.getInstance().addLocationContent(location);
		}
		else
		{
			updateSpeedAndElevationOnSkiTrackConsole(gpsLocation);
		}
	}

	@Override
	public void gpsEnabled() {
		
	}

	@Override
	public void onFileUploaderManagerListenFailed(int httpCode) {
		// The failed entry stays at the queue head and is sent again on a later addTrackToUpload
		// or completion.
		mUploading = false;
	}
	
	public boolean getPauseStatus(){
		return imInPause;
	}

	@Override
	public void trackUpdated() {
		// Sent with null, so console listeners get the intent without speed or altitude extras.
		updateSpeedAndElevationOnSkiTrackConsole(null);
		sendUpdatePlotNotification();
		// True only after saveSkiTrack has cleared the track, reporting the saved file once.
		if (mSkiTrack == null && !imInPause && savingTrack)
		{	
			savingTrack = false;
			Intent updatePlotTrack = new Intent("save_track");
			updatePlotTrack.putExtra("active_track_filepath", trackFilePath);
			updatePlotTrack.putExtra("active_track_uuid", trackUuid);
			mManager.sendBroadcast(updatePlotTrack);
		}
	}

	@Override
	public void gpsDisabled() {

	}
	
	private void updateSpeedAndElevationOnSkiTrackConsole(Location location)
	{
		
    	Intent updateDataNoTrack = new Intent("update_data_no_track");
    	
    	// Without a location the intent carries no extras; speed is widened to double and altitude
    	// truncated to int.
    	if(location != null) 
    	{
    		updateDataNoTrack.putExtra("puntual_speed", (double)location.getSpeed());
    		updateDataNoTrack.putExtra("altitude", (int)location.getAltitude());
    	}
    	
    	mManager.sendBroadcast(updateDataNoTrack);
    	
	}
	
	private void sendUpdatePlotNotification()
	{
		// Replaces plotIntent, so the repeating runnable reuses this latest plot intent.
		plotIntent = new Intent("update_plot");
		mManager.sendBroadcast(plotIntent);
	}
	
	public boolean addTrackToUpload(String uploadDersFileName){
		// Read on every call, so a preference change applies to the next file.
		needToSynch = BrinotorApplication.getAppContext().getSharedPreferences(
				"BRINOTOR_SETTINGS_NavSkiEUFree", 0).getBoolean(
				"ANONYMOUS_TRACK_SYNC", true);
		if(!needToSynch) return false;
		// The new file goes to the tail of the queue; the head is sent when no upload is under way.
		// Sync is on unless the preference disables it.
		mTrackToUpload.add(uploadDersFileName);
		if(!mUploading)
			mUploading = mTrackUploader.RequestFileUpload(TargetCostants.BASE_URL, ApplicationCommonCostants.getAnonymousShareTrackServerPath(), mTrackToUpload.get(0));
		return true;
	}
	
	/**
	 * Removes the finished head, deletes its local file if present, and starts the next entry. An
	 * empty queue just clears the flag.
	 */
	@Override
	public void onFileUploaderManagerListenCompleted() {
		mUploading = false;
		if(mTrackToUpload == null || mTrackToUpload.size() == 0 ) return;
		String toDelete = mTrackToUpload.remove(0);
		File f = new File(toDelete);
		if(f.exists())
			f.delete();
		if(mTrackToUpload.size() != 0)
		{
			mUploading = mTrackUploader.RequestFileUpload(TargetCostants.BASE_URL, ApplicationCommonCostants.getAnonymousShareTrackServerPath(), mTrackToUpload.get(0));
		}
	}
	
	/**
	 * Reads one path per line. Read errors are printed and any paths already read are kept.
	 * Returns false only when the queue file does not exist.
	 */
	private boolean loadTrackQueue(){
		
		String fileName = ApplicationCommonPaths.anonymousTrack + "/TrackToUpload.txt";
		String strLine;
		
		try
		{
			File f = new File(fileName);
			if(!f.exists())
				return false;
			BufferedReader bufRdr = new BufferedReader(new FileReader(f));
			
			while((strLine = bufRdr.readLine()) != null)
				mTrackToUpload.add(strLine);

			bufRdr.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		if(mTrackToUpload.size() > 0)
			mUploading = mTrackUploader.RequestFileUpload(TargetCostants.BASE_URL, ApplicationCommonCostants.getAnonymousShareTrackServerPath(), mTrackToUpload.get(0));
		return true;
	}
	
	/**
	 * Overwrites the queue file with the current entries, one per line; returns false when the
	 * writer cannot be opened.
	 */
	public boolean saveTrackQueue(){
		String filename = ApplicationCommonPaths.anonymousTrack +"/TrackToUpload.txt";
		File myFile = new File(filename);
		PrintWriter out = null;
		try {
			out = new PrintWriter(new FileWriter(myFile));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (out == null)
			return false;
		for(String s : mTrackToUpload)
		{
			out.println(s);
		}
		out.close();
		return true;
	}
    
	/**
	 * Rebuilds the notification with text matching the pause state and the current time, then
	 * keeps the service in the foreground.
	 */
	private void updateForeground () {
		mNotificationBuilder.setContentText(imInPause? "Tracking paused." :
				getString(R.string.trackservice_tracking_progress)).setWhen(System.currentTimeMillis());
		Notification n = mNotificationBuilder.build();
		startForeground(TRACK_FOREGROUND_ID, n);
	}
	
    private void stopForeground () {
    	// true also removes the ongoing notification.
    	stopForeground(true);
    }	
	
	public class TrackServiceBinder extends Binder {
		/**
		 * Lets a bound client call the service's public methods directly.
		 */
		public TrackService getService() {
			return TrackService.this;
		}
	}	
}
