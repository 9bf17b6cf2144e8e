/*
 * Shows the ski summary for one group of tracks opened from SkiTracksSearch. The title bar gets
 * the group's title and a back button that finishes the activity. The serialized "tracks" map is
 * then read, and each statistic in it is formatted into its view. A missing map leaves the layout
 * unfilled, and any view absent from the layout is skipped.
 */
package it.brinotor.digitalSearch;

import android.os.Bundle;
import android.view.View;

import it.brinotor.common.Utils;
import it.brinotor.hd.TranslucentActivity;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import it.brinotor.track.TrackInfoData;
import it.brinotor.widgets.TitleBarHandler;

import java.util.HashMap;

public class TrackGroupedActivity extends TranslucentActivity {

	private TitleBarHandler handler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.season_summary_2);
		// A null handler leaves the title bar unset; the statistics below are filled either way.
		handler = TitleBarHandler.createHandler(this);
		if(handler!=null){
			handler.setBackButton(getString(R.string.back), new View.OnClickListener() {
				
				public void onClick(View v) {
					finish();
					
				}
			});
			handler.setTitle(getIntent().getStringExtra("title"));
			handler.closeHandler();
		}
	    // The map comes from putTracksData in SkiTracksSearch and is keyed by statistic names such
	    // as key_MaxElevation.
	    HashMap<String, TrackInfoData> trackInfoHashMap =(HashMap<String, TrackInfoData>) getIntent().getSerializableExtra("tracks");
		if(trackInfoHashMap!=null){
		// The distance units from the settings singleton control how speeds, altitudes, verticals
		// and distances are formatted; durations and counts take no unit.
		SettingsData sData = SettingsData.getInstance(null);
	    View    	speedMaxView			= findViewById(R.id.summary_speed_max),
                    speedAvgView			= findViewById(R.id.summary_speed_avg),
                    elevationMaxView		= findViewById(R.id.summary_elevation_max),
			        elevationMinView		= findViewById(R.id.summary_elevation_min),
			        verticalSkiView			= findViewById(R.id.summary_vertical_ski),
			        verticalLiftView		= findViewById(R.id.summary_vertical_lift),
			        verticalTotalView		= findViewById(R.id.summary_vertical_total),
			        distanceSkiView			= findViewById(R.id.summary_distance_ski),
			        distanceLiftView		= findViewById(R.id.summary_distance_lift),
			        distanceTotalView		= findViewById(R.id.summary_distance_total),
			        durationSkiView			= findViewById(R.id.summary_duration_ski),
			        durationTotalView		= findViewById(R.id.summary_duration_total),
			        runsView				= findViewById(R.id.summary_runs_ski),
			        liftsView				= findViewById(R.id.summary_lifts_ski);		

		if (speedMaxView != null) 		Utils.setSKIMaxSpeed(speedMaxView, Utils.getTrackInfoValue(trackInfoHashMap, "key_DescentsMaxSpeed"), sData.distanceUnits);
		// Average speed goes through the same formatter as maximum speed.
		if (speedAvgView != null) 		Utils.setSKIMaxSpeed(speedAvgView, Utils.getTrackInfoValue(trackInfoHashMap, "key_DescentsSpeedAvg"), sData.distanceUnits);

		if (elevationMaxView != null) 	Utils.setSKIAltitude(elevationMaxView, Utils.getTrackInfoValue(trackInfoHashMap, "key_MaxElevation"), sData.distanceUnits);
        if (elevationMinView != null) 	Utils.setSKIAltitude(elevationMinView, Utils.getTrackInfoValue(trackInfoHashMap, "key_MinElevation"), sData.distanceUnits);
		
		// The ski, lift and total verticals read the descents, ascents and combined keys
		// respectively.
		if (verticalSkiView != null) 	Utils.setSKIVerticalValues(verticalSkiView, Utils.getTrackInfoValue(trackInfoHashMap, "key_DescentsVertical"), sData.distanceUnits);
		if (verticalLiftView != null) 	Utils.setSKIVerticalValues(verticalLiftView, Utils.getTrackInfoValue(trackInfoHashMap, "key_AscentsVertical"), sData.distanceUnits);
		if (verticalTotalView != null) 	Utils.setSKIVerticalValues(verticalTotalView, Utils.getTrackInfoValue(trackInfoHashMap, "key_DescentsAscentsVertical"), sData.distanceUnits);
		
		if (distanceSkiView != null) 	Utils.setSKIDistance(distanceSkiView, Utils.getTrackInfoValue(trackInfoHashMap, "key_DescentsDistance"), sData.distanceUnits);
		if (distanceLiftView != null) 	Utils.setSKIDistance(distanceLiftView, Utils.getTrackInfoValue(trackInfoHashMap, "key_AscentsDistance"), sData.distanceUnits);
		if (distanceTotalView != null) 	Utils.setSKIDistance(distanceTotalView, Utils.getTrackInfoValue(trackInfoHashMap, "key_Total_Distance"), sData.distanceUnits);
		
		// Ski duration counts only time in motion on descents, while the total covers the whole
		// group.
		if (durationSkiView != null)  	Utils.setSKITime(durationSkiView, Utils.getTrackInfoValue(trackInfoHashMap, "key_DescentsMotionDuration"));
		if (durationTotalView != null)  Utils.setSKITime(durationTotalView, Utils.getTrackInfoValue(trackInfoHashMap, "key_TotalDuration"));
		
		if (runsView != null) 		    Utils.setSKIRuns(runsView, Utils.getTrackInfoValue(trackInfoHashMap, "key_NumberOfDescents"));
		// The lift count goes through the same formatter as the run count.
		if (liftsView != null) 		    Utils.setSKIRuns(liftsView, Utils.getTrackInfoValue(trackInfoHashMap, "key_NumberOfAscents"));
		
		
		
		}
	}

}
