/*
 * Shows one stored ski track's summary and lets the user rename, share or delete it. The track is
 * looked up in the application's track cache by the "dbId" extra. On a cache miss it is built from
 * that id and cached. When TrackService binds, t is reassigned to the track of a SkiTrack built
 * from the same item. Renames happen from the save button, the share button, the back key and
 * hiding the hard keyboard; these paths check for an empty name, test a changed name with
 * verifyNameForType (type 3), commit to the database and set TRACKMODIFIED. Delete asks for
 * confirmation, tells the service to drop its ski track when it is this one, removes the row and
 * sets TRACKDELETED.
 */
package it.brinotor.quickInfo;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import it.brinotor.BrinotorApplication;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.hd.TranslucentActivity;
import it.brinotor.resources.R;
import it.brinotor.track.SkiTrack;
import it.brinotor.track.TrackInfoData;
import it.brinotor.track.TrackService;
import it.brinotor.widgets.TitleBarHandler;

import java.util.HashMap;

import galberio.navtrack.Track;
import galberio.navtrack.TrackInfoUtility;

public class TrackDetailsActivity extends TranslucentActivity implements View.OnClickListener, ServiceConnection {

	/**
	 * Result codes given to setResult; TRACKMODIFIED carries the track's dbId under "markerId",
	 * TRACKDELETED carries it under "ID".
	 */
	public static final int TRACKMODIFIED = 1225341;
	public static final int TRACKDELETED = 1225342;

	private EditText trackName;
	private Button save;
	private Button del;
	private Button share;
	/**
	 * The track shown and edited; every handler reads it, and it is reassigned in save and in
	 * onServiceConnected, so handlers act on whichever instance was set last.
	 */
	private TrackItem t;

	private final String TAG = "TRACKDETAILSACTIVITY";

	Intent outIntent = new Intent();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlurryAgent.logEvent("Home Screen - Track Info button pressed");
		setContentView(R.layout.trackdetailslayout);

		TitleBarHandler tbHandler = TitleBarHandler.createHandler(this);
		if (tbHandler != null) {
			tbHandler.setBackButton(R.string.back, new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
			tbHandler.closeHandler();
		}


        // The launching intent must have extras containing "dbId"; with no extras getExtras()
        // returns null and this line throws.
        int trackid=getIntent().getExtras().getInt("dbId");
        t = BrinotorApplication.getTrackCacheManager().getTrackItem(trackid);
        // A cached entry without track data counts as a miss; storing the rebuilt item lets
        // onServiceConnected find it in the cache.
        if(t==null||t.getTrack()==null){
            t = (TrackItem)Utils.buildGenericItemFromId(this, trackid);
            BrinotorApplication.getTrackCacheManager().addTrackItemToCache(trackid, t);
        }
		trackName = (EditText)findViewById(R.id.trackNameET);
		trackName.setText(t.getName());
		TextView start = (TextView)findViewById(R.id.trackStartValue);
		ImageView imv = (ImageView)findViewById(R.id.TrackIcon);
		// Gives initial focus to the icon rather than the name field.
		imv.setFocusableInTouchMode(true); 
		imv.requestFocus();

		TextView end = (TextView)findViewById(R.id.trackEndValue);
		TextView dist =(TextView)findViewById(R.id.trackDistValue);
		TextView time = (TextView)findViewById(R.id.trackTimeValue);
		TextView avgS = (TextView)findViewById(R.id.trackAvgSpeesValue);
		TextView maxS = (TextView)findViewById(R.id.trackMaxSpeedValue);

		save = (Button)findViewById(R.id.saveButton);
		save.setOnClickListener(this);

		del = (Button)findViewById(R.id.deleteButton);
		del.setOnClickListener(this);

		share = (Button)findViewById(R.id.shareButton);
		share.setOnClickListener(this);

		// Summary values are computed over a one-element track array and read back by string keys;
		// start time is formatted separately, honouring the device's 24-hour setting.
		TrackInfoUtility trackInfoUtility=new TrackInfoUtility();
		HashMap<String, TrackInfoData> trackInfoHashMap = trackInfoUtility.getTrackInfo(
				TrackInfoUtility.TrackInfoType.TRACK_INFO_SUMMARY_SKI,new Track[]{t.getTrack()});
		dist.setText(Utils.getValidDataOf(trackInfoHashMap.get("key_Total_Distance"),
				TrackInfoData.TrackInfoDataKey.TrackInfoDataFullString));
		time.setText(Utils.getValidDataOf(trackInfoHashMap.get("key_TotalDuration"),
				TrackInfoData.TrackInfoDataKey.TrackInfoDataFullString));
		start.setText(Utils.getStartTime(t.getTrack(), DateFormat.is24HourFormat(this)));
		end.setText(Utils.getValidDataOf(trackInfoHashMap.get("key_EndDateLocal"),
				TrackInfoData.TrackInfoDataKey.TrackInfoDataFullString));
		avgS.setText(Utils.getValidDataOf(trackInfoHashMap.get("key_DescentsSpeedAvg"),
				TrackInfoData.TrackInfoDataKey.TrackInfoDataFullString));
		maxS.setText(Utils.getValidDataOf(trackInfoHashMap.get("key_DescentsMaxSpeed"),
				TrackInfoData.TrackInfoDataKey.TrackInfoDataFullString));
       
	}

    @Override
    protected void onResume() {
        super.onResume();
        // The service is both started and bound through the application context, so the matching
        // unbind in onPause must use the same context.
        Intent serviceIntent = new Intent(getApplicationContext(), TrackService.class);
        startService(serviceIntent);
        if(!getApplicationContext().bindService(serviceIntent, this, Context.BIND_AUTO_CREATE));
    }
    @Override
    protected void onPause() {
        super.onPause();
        try {
            getApplicationContext().unbindService(this);
        } catch (Exception e) {
            // Catches an exception on unregister if not registered.
        }
    }
    /**
     * Null until the service connects and again after an unexpected disconnect; the delete handler
     * checks it before use.
     */
    private TrackService mTrackService = null;
    public void onClick(View v) {
		// Captured before any change so a failed commit can restore the item's name.
		String originalName = t.getName();
		String newName = trackName.getText().toString();
		switch(v.getId()){
			case R.id.saveButton:
				FlurryAgent.logEvent("Track Info - Save Button pressed");
				// An empty name shows an error and puts the stored name back in the field.
				if(newName == null || newName.equals("")){
					AlertDialog err = Utils.buildErrorForMessage(this, getString(R.string.error), 
						getString(R.string.alert_insert_name));
					err.show();
					trackName.setText(t.getName());
				}
				else{
					// An unchanged name skips verifyNameForType; otherwise the new name must pass
					// it. The item is then reloaded from the database by dbId before being
					// renamed.
					if(originalName.compareTo(newName)==0 ||  Utils.verifyNameForType(this, newName, 3)){
						t = Utils.getTrackFromDBID( t.dbId,this);
						t.temp = false;
						Log.i(TAG,"salva " + t.dbId);
						t.setName(newName.toString());
						// A false commit restores the old name and shows the same error as a name
						// that is already taken.
						boolean done = t.commitOnDb(this);

						if(done){
							Intent resultServ = new Intent();
							Bundle b = new Bundle();
							b.putInt("markerId", t.dbId);
							resultServ.putExtras(b);
							// The activity finishes only after a successful commit.
							setResult(TRACKMODIFIED,resultServ);
							finish();
						}else{
							t.setName(originalName);
							AlertDialog err = Utils.buildErrorForMessage(this, getString(R.string.error), 
								getString(R.string.alert_track_already_exist));
							err.show();
						}
					}
					else{
						AlertDialog err = Utils.buildErrorForMessage(this, getString(R.string.error), 
							getString(R.string.alert_track_already_exist));
						err.show();
	
					}
				}
				break;
	
			case R.id.shareButton:
				FlurryAgent.logEvent("Track Info - Share Button pressed");
				if(trackName.getText().length() == 0){
					AlertDialog err = Utils.buildErrorForMessage(this, getString(R.string.error), 
							getString(R.string.alert_insert_name));
					err.show();
					trackName.setText(t.getName());
				}
				else{
					// The name is committed only when it differs from the stored one; a failed
					// commit breaks out of the switch before the share screen opens. On success
					// the result is set but this activity stays open.
					if(!trackName.getText().toString().equals(t.getName())){
						t.setName(trackName.getText().toString());
						t.temp = false;
						boolean done = t.commitOnDb(this);
						if(!done){
							t.setName(originalName);
							AlertDialog err = Utils.buildErrorForMessage(this, getString(R.string.error),
								getString(R.string.alert_track_already_exist));
							err.show();
							break;
						}
						else{				
							Intent resultServ = new Intent();
							Bundle b = new Bundle();
							b.putInt("markerId", t.dbId);
							resultServ.putExtras(b);
							setResult(TRACKMODIFIED,resultServ);
						}
	
					}
					Bundle qiBundle = new Bundle();
					Intent ActivityIntent = new Intent(getApplicationContext(), ShareActivity.class);
					// The share screen gets the id from the launching intent, not from t, plus an
					// ActivityId of 1.
					int trackId = getIntent().getExtras().getInt("dbId");
					qiBundle.putInt("dbId",trackId);
					qiBundle.putInt("ActivityId", 1);
					ActivityIntent.putExtras(qiBundle);
					startActivity(ActivityIntent);
				}
			break;

			case R.id.deleteButton:
				FlurryAgent.logEvent("Track Info - Delete Button pressed");
				AlertDialog.Builder alertS = new AlertDialog.Builder(this);
				alertS.setTitle(getString(R.string.track));
				alertS.setMessage(getString(R.string.alert_sure_del_track));
				alertS.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton){
                        // If the service's current ski track has this dbId, the service deletes it
                        // before the database row is removed.
                        if(mTrackService!=null){
                            SkiTrack serviceTrack = mTrackService.getSkiTrack();
                            if(serviceTrack!=null){
                                TrackItem trackItem = serviceTrack.getTrack();
                                if(trackItem!=null&&trackItem.dbId==t.dbId)
                                mTrackService.deleteSkiTrack();
                            }
                            
                        }

						Intent resultServ = new Intent();
						Bundle b = new Bundle();
						// Built before removeFromDb so the caller still receives the deleted id.
						b.putInt("ID", t.dbId);
						resultServ.putExtras(b);
						t.removeFromDb( TrackDetailsActivity.this);

						setResult(TRACKDELETED,resultServ);

						dialog.cancel();
                        
						finish();
					}
				});

				alertS.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton){
						dialog.cancel();
					}
				});
				alertS.show();
			break;
		}
	}

	public boolean onKeyDown ( int keyCode,  KeyEvent event){

		// Example: name "A" edited to "B", and "B" fails verifyNameForType; an error dialog shows,
		// the item keeps "A", and back does nothing, because every event is consumed.
		String originalName = t.getName();
		String newName = trackName.getText().toString();
		if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK){
			// Back with an empty field shows an error and refills the field instead of leaving.
			if(newName.length() == 0){
				AlertDialog.Builder alertSave = new AlertDialog.Builder(this);
				alertSave.setTitle(getResources().getString(R.string.error));
				alertSave.setMessage(getResources().getString(R.string.alert_insert_name));
				alertSave.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton){
						dialog.cancel();
					}
				});
				alertSave.show();
				trackName.setText(t.getName());
			}else{
				// An unchanged name leaves at once without a commit.
				if(newName.equals(t.getName())){
					reallyBack(keyCode,event);
				}else{

					if(Utils.verifyNameForType(this, newName, 3)){
						t.setName(newName);
						t.temp = false;
						boolean done = t.commitOnDb(this);
						// Only a successful commit sets the result and then leaves.
						if(done){
							Intent resultServ = new Intent();
							Bundle b = new Bundle();
							b.putInt("markerId", t.dbId);
							resultServ.putExtras(b);
							setResult(TRACKMODIFIED,resultServ);
							reallyBack(keyCode,event);
						}else{
							t.setName(originalName);
							AlertDialog err = Utils.buildErrorForMessage(this, getString(R.string.error),
								getString(R.string.alert_track_already_exist));
							err.show();
						}
					}
					else{
						t.setName(originalName);
						AlertDialog.Builder alertSave = new AlertDialog.Builder(this);
						alertSave.setTitle(getResources().getString(R.string.error));
						alertSave.setMessage(getResources().getString(R.string.alert_track_already_exist));
						alertSave.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton){
								dialog.cancel();
							}
						});
						alertSave.show();
					}
				}
			}
		}
		// Every key event is consumed; back only leaves once the name is valid and saved.
		return true;
	}

	/**
	 * Runs the superclass key handling that the override above otherwise never reaches, giving the
	 * default back behaviour.
	 */
	private void reallyBack(int keyCode, KeyEvent event){
		super.onKeyDown(keyCode, event);
	}

	/**
	 * Hiding the hard keyboard is treated like finishing an edit. It runs the same checks and
	 * commit as the back key but does not leave the activity.
	 */
	public void onConfigurationChanged(Configuration newConfig){
		if(newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES){

			String originalName = t.getName();
			if(trackName.getText().length() == 0){
				AlertDialog err = Utils.buildErrorForMessage(this, getResources().getString(R.string.error), 
						getResources().getString(R.string.alert_insert_name));
				err.show();
				trackName.setText(t.getName());
			}
			else{
				// An unchanged name is committed again as it is; temp is not cleared and the
				// commit result is ignored.
				if(trackName.getText().toString().equals(t.getName())){
					t.setName(originalName);
					t.commitOnDb(this);
				}else{
					// done becomes false either when the name fails verification or when the
					// commit fails; both lead to the same restore and error message.
					boolean done = Utils.verifyNameForType(this, trackName.getText().toString(), 3);
					if(done){
						t.setName(trackName.getText().toString());
						t.temp = false;
						done = t.commitOnDb(this);
					}
					if(done){				
						Intent resultServ = new Intent();
						Bundle b = new Bundle();
						b.putInt("markerId", t.dbId);
						resultServ.putExtras(b);
						setResult(TRACKMODIFIED,resultServ);
					}else{
						t.setName(originalName);
						AlertDialog err = Utils.buildErrorForMessage(this, getResources().getString(R.string.error),
							getResources().getString(R.string.alert_track_already_exist));
						err.show();
					}
				}
			}
		}
		// The superclass is called after the rename handling on every configuration change.
		super.onConfigurationChanged(newConfig);
	}

	
    //Service connection methods
    public void onServiceConnected(ComponentName className, IBinder service) {
        // The binder must be TrackService's TrackServiceBinder, or this cast throws.
        mTrackService = ((TrackService.TrackServiceBinder) service).getService();
        int trackId = getIntent().getExtras().getInt("dbId");
        // Same cache lookup and rebuild as in onCreate, keyed by the intent's "dbId".
        TrackItem item = BrinotorApplication.getTrackCacheManager().getTrackItem(trackId);
        if(item ==null || item.getTrack()==null){
            item = (TrackItem)Utils.buildGenericItemFromId(this, trackId);
            BrinotorApplication.getTrackCacheManager().addTrackItemToCache(trackId, item);
        }
        SkiTrack skiTrack = new SkiTrack(item);
        if((skiTrack != null)){
            // From here on the handlers rename, share and delete the TrackItem returned by this
            // SkiTrack.
            t = skiTrack.getTrack();
        }
    }
    
	public void onServiceDisconnected(ComponentName className) {
        // This is called when the connection with the service has been
        // unexpectedly disconnected -- that is, its process crashed.
        mTrackService = null;
    }
}
