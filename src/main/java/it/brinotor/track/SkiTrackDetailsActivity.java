/*
 * Shows the summary of one recorded ski track, chosen by the "dbId" intent extra. The track item
 * comes from the application cache, or is built from the id and cached when it is missing or has
 * no track; an item without a track raises an alert that closes the screen. Otherwise
 * TrackInfoUtility computes a ski summary as a map of named entries, and updateGeneralInfos hands
 * them to Utils helpers that fill the views, then writes the start–end hours and the date. The
 * title bar offers a back button and a button that opens TrackDetailsListActivity for the same id.
 */
package it.brinotor.track;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;

import it.brinotor.BrinotorApplication;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.hd.TranslucentActivity;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import it.brinotor.widgets.HelveticaTextView;
import it.brinotor.widgets.TitleBarHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import galberio.navtrack.Track;
import galberio.navtrack.TrackInfoUtility;

/**
 * This class manages the SkiTrack details class.
 * 
 * 
 */
public class SkiTrackDetailsActivity extends TranslucentActivity {
	/**
	 * Stays null if createHandler returns none; then no title buttons are set and the ski time is
	 * not shown in the title.
	 */
	private TitleBarHandler handler = null;
	private int trackId;
	private String TAG = getClass().getName();
	private SettingsData settings;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.skitrack_details);
		handler = TitleBarHandler.createHandler(this);
		// Falls back to -1 when the extra is missing.
		trackId = getIntent().getIntExtra("dbId", -1);
		if (handler != null) {
			handler.setBackButton(getString(R.string.back),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
						}
					});

			handler.setTitle(R.string.details);

			handler.setRightButton(getString(R.string.runs_and_lifts),
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(
									SkiTrackDetailsActivity.this,
									TrackDetailsListActivity.class);
							// Passes the same id on, so the list screen opens the same track.
							intent.putExtra("dbId", trackId);
							startActivity(intent);
						}
					});

			handler.closeHandler();
		}

		// Must be loaded before updateGeneralInfos runs, because that method reads distanceUnits
		// from it.
		settings = SettingsData.getInstance(this);
		TrackItem trackItemItem = BrinotorApplication
				.getTrackCacheManager().getTrackItem(trackId);
		// On a cache miss, or when the cached item has no track, the item is rebuilt from the id
		// and stored under the same id, replacing the cached entry.
		if (trackItemItem == null || trackItemItem.getTrack() == null) {
			trackItemItem = (TrackItem) Utils.buildGenericItemFromId(getApplicationContext(),
					trackId);
			BrinotorApplication.getTrackCacheManager().addTrackItemToCache(trackId, trackItemItem);
		}

		TrackInfoUtility tiu = new TrackInfoUtility();
		try {
			// check if the track is empty. Discard in this case
			if (trackItemItem.getTrack() == null) {
				// The alert is shown and no summary is requested.
				showEmptyTrackAlert(trackItemItem);
				return;
			}
			// The summary is computed over a one-element Track array holding only this track.
			HashMap<String, TrackInfoData> result = tiu.getTrackInfo(
					TrackInfoUtility.TrackInfoType.TRACK_INFO_SUMMARY_SKI,
					new Track[] { trackItemItem.getTrack() });

			updateGeneralInfos(result);
		} catch (Exception e) {
			Log.d(TAG, "Exception while parsing track data from TrackInfoUtility ",e);
			Utils.doFakeCrash("Exception while parsing track data from TrackInfoUtility","Exception: "+e);
		}
	}
	
	
	/**
	 * The OK button both dismisses the alert and finishes the activity, so the user goes back to
	 * the previous screen.
	 */
	private void showEmptyTrackAlert(TrackItem ti) {
		AlertDialog d = new AlertDialog.Builder(this).create();
	    d.setMessage(getString(R.string.track_empty));
		
	    d.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int which) {
	    		dialog.dismiss();
	    		finish();
	        }
	    });

		d.show(); 
	}

	/*
	 * Update the view with track summary information
	 */
	private void updateGeneralInfos(HashMap<String, TrackInfoData> tid) {
		// Entries are looked up by fixed key names; a key absent from the summary yields null,
		// which is passed unchanged to the Utils helpers.
		TrackInfoData runsCount = tid.get("key_NumberOfDescents");
		TrackInfoData liftsCount = tid.get("key_NumberOfAscents");
		TrackInfoData maxsp = tid.get("key_DescentsMaxSpeed");
		TrackInfoData maxalt = tid.get("key_MaxElevation");
		TrackInfoData runsVertical = tid.get("key_DescentsVertical");
		TrackInfoData tdesc = tid.get("key_DescentsMotionDuration");
		// The descents motion duration goes to the title bar only when a handler exists.
		if(handler != null){
			Utils.setSKITime(handler, tdesc);
		}
		TrackInfoData avgsp = tid.get("key_DescentsSpeedAvg");
		
		TrackInfoData maxrsp = tid.get("key_LastDescentMaxSpeed");
		
		Utils.updateSkiTrackSpeedView(findViewById(R.id.alldetails), maxsp, settings.distanceUnits, avgsp, maxrsp);
		
		Utils.updateSkiTrackRunsView(findViewById(R.id.alldetails), runsCount, liftsCount);

		TrackInfoData minalt = tid.get("key_MinElevation");
		
		Utils.updateSkiTrackElevationView(findViewById(R.id.alldetails), maxalt, settings.distanceUnits, maxalt, minalt);
		
		TrackInfoData liftsTime = tid.get("key_AscentsMotionDuration");
		TrackInfoData runsTime = tid.get("key_DescentsMotionDuration");
		TrackInfoData totalTime = tid.get("key_TotalDuration");
		
		Utils.updateSkiTrackTimeView(findViewById(R.id.alldetails), runsTime, liftsTime, totalTime);

		TrackInfoData liftsVertical = tid.get("key_AscentsVertical");
		// The combined vertical value is read from its own entry, key_DescentsAscentsVertical,
		// rather than being added up here.
		Utils.updateSkiTrackVerticalView(findViewById(R.id.alldetails), runsVertical, settings.distanceUnits, liftsVertical, tid.get("key_DescentsAscentsVertical"));
		
		TrackInfoData liftsDistance = tid.get("key_AscentsDistance");
		TrackInfoData runsDistance = tid.get("key_DescentsDistance");
		TrackInfoData totalDistance = tid.get("key_Total_Distance");
		
		Utils.updateSkiTrackDistanceView(findViewById(R.id.alldetails), runsDistance, settings.distanceUnits, liftsDistance, totalDistance);

		// Extracting the track infos
		String startTimeTrackString = Utils.getValidDataOf(tid.get("key_StartDate"), TrackInfoData.TrackInfoDataKey.TrackInfoDataFullString);
		String endTimeTrackString = Utils.getValidDataOf(tid.get("key_EndDate"), TrackInfoData.TrackInfoDataKey.TrackInfoDataFullString);
		// Start and end arrive as text in year-month-day 'T' hour-minute-second 'Z' form and are
		// read as UTC.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date startTimeTrack = null;
		Date endTimeTrack = null;
		
		// If the start fails to parse, the end is not attempted; with either date null, the hours
		// and date views keep their layout text.
		try {
			startTimeTrack= sdf.parse(startTimeTrackString);
			endTimeTrack = sdf.parse(endTimeTrackString);
		} catch (ParseException e) {
			Log.e(TAG, e.getMessage(), e);				
		}
		
		String format = null;
		// Follows the device's 24-hour setting, so the same afternoon time prints as 14:05 or as
		// 02:05 PM.
		if(DateFormat.is24HourFormat(this))
			format = "HH:mm";
		else
			format = "hh:mm a";
		// These formatters use the device time zone, so the UTC instants appear in local time.
		SimpleDateFormat sdfHourstart = new SimpleDateFormat(format,Locale.getDefault() );
		SimpleDateFormat sdfHourEnd = new SimpleDateFormat(format,Locale.getDefault() );
		
		if ((startTimeTrack != null) && (endTimeTrack != null)){
			String dateLogHours = sdfHourstart.format(startTimeTrack) + " - " + sdfHourEnd.format(endTimeTrack);
			HelveticaTextView hourText= (HelveticaTextView) findViewById(R.id.skitrack_detail_hours_textview);
			hourText.setText(dateLogHours);
			
			// Only the start date is shown, with a month abbreviation taken from the default
			// locale.
			SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MMM/yyyy");
			HelveticaTextView dateText= (HelveticaTextView) findViewById(R.id.skitrack_detail_date_textview);
			dateText.setText(sdfDate.format(startTimeTrack));
		}
	}
	
	protected void onResume(){
		super.onResume();
		
	}
	
	protected void onPause(){
		super.onPause();
		
	}
}
