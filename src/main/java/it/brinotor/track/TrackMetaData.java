/*
 * Holds the summary statistics of one recorded track and turns them into display text. Stored
 * values cover totals, runs, lifts and flat sections, altitudes, and start and end timestamps, and
 * they are assigned only in the private fill methods, grouped as basic, runs, lifts and flat data.
 * Each String getter fetches the SettingsData singleton, converts the stored value with Utils into
 * the chosen distance or speed units, and formats it to one decimal place followed by the unit
 * label. Timestamps are kept as text and parsed again on every call.
 */
package it.brinotor.track;

import android.util.Log;

import it.brinotor.common.Utils;
import it.brinotor.settings.SettingsData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TrackMetaData {

	/**
	 * Each %< reuses the single Calendar argument, giving day/month/two-digit year and then
	 * 24-hour hours, minutes and seconds, all zero-padded.
	 */
	public static final String DATE_PATTERN_24 = "%td/%<tm/%<ty %<tH:%<tM:%<tS";
	/**
	 * %tl gives the hour from 1 to 12 without padding, and %tp appends the locale's lowercase
	 * morning or afternoon marker.
	 */
	public static final String DATE_PATTERN_12 = "%td/%<tm/%<ty %<tl:%<tM:%<tS %<tp";
	private static final String TAG = TrackMetaData.class.getSimpleName();

	/**
	 * Speeds, distances and altitudes are stored in base units; the String getters convert them on
	 * every call, so a change to the unit setting shows up without touching these fields.
	 */
	private double maxSpeed;
	private double averageSpeed;
	private double distance;
	private double runsDistance;
	private double liftsDistance;
	private int numberOfRuns;
	private int numberOfClimbs; // number of lifts
	private int runsElapsedSec; // in seconds
	private int liftsElapsedSec; // elapsed lifts time in seconds
	private int flatElapsedSec; // flat time in second
	private double flatDistance;
	private long duration; // duration in seconds
	/**
	 * Must match "yyyy-MM-dd HH:mm:ss", the pattern that every time getter uses to parse it.
	 */
	private String startTime;
	private String endTime;
	private String timeZoneNameStart;
	private int timeZoneOffsetStart;
	private int daylightOffsetStart;
	private long stopDuration; // stop time in seconds
	private int runsVertical;
	private int liftsVertical;
	private double lastRunsMaxSpeed;
	private double runsMaxSpeed;
	private double lastLiftsMaxSpeed;
	private double liftsMaxSpeed;
	private double startAltitude;
	private double endAltitude;
	private double minAltitude;
	private double maxAltitude;
	private double runsAvgSpeed;

	public String getStartTime(boolean is24hrFormat){
		Calendar cal = Calendar.getInstance();
		try {

			// If parsing fails, the error is only logged and cal keeps the current time from
			// Calendar.getInstance, so the result shows the moment of the call rather than the
			// start.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			cal.setTime(dateFormat.parse(startTime));
			
		} catch (ParseException e) {
			Log.e(TAG, "Parse Exception: " + e.toString());
		}
	    
	    return is24hrFormat ? String.format(DATE_PATTERN_24, cal) : String.format(DATE_PATTERN_12, cal);
	}
	/**
	 * Returns epoch milliseconds, or 0 when startTime fails to parse. SimpleDateFormat reads the
	 * text in the device's default time zone, not in the stored start zone.
	 */
	public long getStartTimeAsLong(){
		long time=0;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			time=dateFormat.parse(startTime).getTime();
		} catch (ParseException e) {
			Log.e(TAG, "Parse Exception: " + e.toString());
		}
		return time;
	}
	
	/**
	 * Same parse as getStartTimeAsLong, applied to endTime, also returning 0 on a parse error.
	 */
	public long getEndTimeAsLong(){
		long time=0;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			time=dateFormat.parse(endTime).getTime();
		} catch (ParseException e) {
			Log.e(TAG, "Parse Exception: " + e.toString());
		}
		return time;
	}
	
	/**
	 * Works like getStartTime; on a parse error it formats the current time.
	 */
	public String getEndTime(boolean is24hrFormat){
		Calendar cal = Calendar.getInstance();

		try {

			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			cal.setTime(dateFormat.parse(endTime));
			
		} catch (ParseException e) {
			Log.e(TAG, "Parse Exception: " + e.toString());
		}
	    
	    return is24hrFormat ? String.format(DATE_PATTERN_24, cal) : String.format(DATE_PATTERN_12, cal);
	}
	
	public String getDistance(){
    	// The float cast drops precision before conversion; the unit label comes from the same
    	// settings object, so number and label always match.
    	SettingsData props = SettingsData.getInstance(null);
    	double distanceVal = Utils.convertDistance(props.distanceUnits, (float) distance);
        return String.format("%.1f %s", distanceVal, props.getDistanceUnits());
	}
	/**
	 * Unlike the other Double getters, this one returns the converted value rather than the raw
	 * stored distance.
	 */
	public double getDistanceDouble(){
    	SettingsData props = SettingsData.getInstance(null);
    	double distanceVal = Utils.convertDistance(props.distanceUnits, (float) distance);
        return distanceVal;
	}
	public double getRunsAvgSpeed(){
		return runsAvgSpeed;
	}
	

	/**
	 * Splits the seconds into days, hours, minutes and seconds, and shows seconds only when
	 * minutes are zero. For example, 3725 gives 5 s, 2 min and 1 h, so "1H2'"; 3605 gives "1H5''";
	 * 90061 gives "1Days 1H1'"; 0 gives "0''".
	 */
	public String getDuration(){
		StringBuilder b = new StringBuilder("");
		long nVal = duration;
		int seconds = (int) (nVal % 60);
		nVal = nVal / 60;
		int minutes = (int) (nVal % 60);
		nVal = nVal / 60;
		// The remainder keeps hours in 0 to 23, and whole days go to the line below.
		int hours = (int) (nVal % 24);

		int days = (int) (nVal / 24);

		if (days != 0)
			b.append(days).append("Days ");
		if (hours != 0)
			b.append(hours).append("H");
		if (minutes != 0) {
			b.append(minutes).append("'");
		} else {
			b.append(seconds).append("''");
		}

		return b.toString();
	}
	public long getDurationLong(){
		return duration;
	}

	
	/**
	 * Converts with the speed units from settings; getAverageSpeedDouble returns the unconverted
	 * stored value instead.
	 */
	public String getAverageSpeed(){
        SettingsData props = SettingsData.getInstance(null);
        double averageSpVal = Utils.convertSpeedValue((float) averageSpeed, props.distanceUnits);
		return String.format("%.1f %s", averageSpVal, props.getSpeedUnits());
	}
	public double getAverageSpeedDouble(){
        
		return averageSpeed;
	}
	
	public String getMaxSpeed(){
        SettingsData props = SettingsData.getInstance(null);
        
        double maxSpeedVal = Utils.convertSpeedValue((float) maxSpeed, props.distanceUnits);
		
		return String.format("%.1f %s", maxSpeedVal, props.getSpeedUnits());
	}

	public double getmaxSpeedDouble(){
        
		return maxSpeed;
	}
	
	public String getTimeZoneNameStart(){
		return timeZoneNameStart;
	}
	public int getTimeZoneOffsetStart(){
		return timeZoneOffsetStart;
	}
	public int getDayLightOffsetStart(){
		return daylightOffsetStart;
	}
	/**
	 * Same breakdown and output as getDuration, applied to stopDuration, so 125 gives "2'" with
	 * the 5 seconds dropped.
	 */
	public String getStopDuration(){
		
		StringBuilder b = new StringBuilder("");

		long nVal = stopDuration;
		int seconds = (int) (nVal % 60);
		nVal = nVal / 60;
		int minutes = (int) (nVal % 60);
		nVal = nVal / 60;
		int hours = (int) (nVal % 24);

		int days = (int) (nVal / 24);

		if (days != 0)
			b.append(days).append("Days ");
		if (hours != 0)
			b.append(hours).append("H");
		if (minutes != 0) {
			b.append(minutes).append("'");
		} else {
			b.append(seconds).append("''");
		}

		return b.toString();
	}
	
	public String getRunsDistance(){
        SettingsData props = SettingsData.getInstance(null);
        double runsDistanceVal = Utils.convertDistance(props.distanceUnits, (float) runsDistance);
		return String.format("%.1f %s", runsDistanceVal, props.getDistanceUnits());
	}
	/**
	 * Returns the raw stored value, while getRunsDistance converts it.
	 */
	public double getRunsDistanceDouble(){
		return runsDistance;
	}
	
	public String getLiftsDistance(){
        SettingsData props = SettingsData.getInstance(null);
        double liftsDistanceVal = Utils.convertDistance(props.distanceUnits, (float) liftsDistance);
		return String.format("%.1f %s", liftsDistanceVal, props.getDistanceUnits());
	}
	public double getLiftsDistanceDouble(){
		return liftsDistance;
	}

	public int getRunsCount(){
		return numberOfRuns;
	}
	public int getLiftsCount(){
		return numberOfClimbs;
	}
	public int getRunsVertical(){
		return runsVertical;
	}
	public int getLiftVertical(){
		return liftsVertical;
	}
	public int getRunsElapsedSec(){
		return runsElapsedSec;
	}
	public int getLiftsElapsedSec(){
		return liftsElapsedSec;
	}
	public int getFlatElapsedSec(){
		return flatElapsedSec;
	}
	/**
	 * Formats flatDistance in the chosen distance units, the same way as getDistance.
	 */
	public String getFlatElapsedDistance(){
        SettingsData props = SettingsData.getInstance(null);
        double flatDistanceVal = Utils.convertDistance(props.distanceUnits, (float) flatDistance);
		return String.format("%.1f %s", flatDistanceVal, props.getDistanceUnits());
	}
	
	/**
	 * Formats lastRunsMaxSpeed, which is stored apart from runsMaxSpeed, so the two can differ.
	 */
	public String getLastRunsMaxSpeed(){
        SettingsData props = SettingsData.getInstance(null);
        
        double lastRunsMaxSpeedVal = Utils.convertSpeedValue((float) lastRunsMaxSpeed, props.distanceUnits);
		
		return String.format("%.1f %s", lastRunsMaxSpeedVal, props.getSpeedUnits());
	}
	public double getLastRunsMaxSpeedDouble(){
        
		return lastRunsMaxSpeed;
	}
	
	public String getRunsMaxSpeed(){
        SettingsData props = SettingsData.getInstance(null);
        
        double runsMaxSpeedVal = Utils.convertSpeedValue((float) runsMaxSpeed, props.distanceUnits);
		
		return String.format("%.1f %s", runsMaxSpeedVal, props.getSpeedUnits());
	}
	public String getLastLiftsMaxSpeed(){
        SettingsData props = SettingsData.getInstance(null);
        
        double lastLiftsMaxSpeedVal = Utils.convertSpeedValue((float) lastLiftsMaxSpeed, props.distanceUnits);
		
		return String.format("%.1f %s", lastLiftsMaxSpeedVal, props.getSpeedUnits());
	}
	
	public String getLiftsMaxSpeed(){
        SettingsData props = SettingsData.getInstance(null);
        
        double liftsMaxSpeedVal = Utils.convertSpeedValue((float) liftsMaxSpeed, props.distanceUnits);
		
		return String.format("%.1f %s", liftsMaxSpeedVal, props.getSpeedUnits());
	}
	/**
	 * Altitudes go through convertDistance as well, so they use the distance unit label.
	 */
	public String getStartAltitude(){
        SettingsData props = SettingsData.getInstance(null);
        double startAltitudeVal = Utils.convertDistance(props.distanceUnits, (float) startAltitude);
        return String.format("%.1f %s", startAltitudeVal, props.getDistanceUnits());
	}
	public String getEndAltitude(){
        SettingsData props = SettingsData.getInstance(null);
        double endAltitudeVal = Utils.convertDistance(props.distanceUnits, (float) endAltitude);
        return String.format("%.1f %s", endAltitudeVal, props.getDistanceUnits());
	}
	public String getMinAltitude(){
        SettingsData props = SettingsData.getInstance(null);
        
        double minAltitudeVal = Utils.convertDistance(props.distanceUnits, (float) minAltitude);
        
        return String.format("%.1f %s", minAltitudeVal, props.getDistanceUnits());
	}
	/**
	 * Raw, unconverted values, which differ from the formatted text when the settings select other
	 * units.
	 */
	public double getminAltitudeDouble(){
		return minAltitude;
	}
	public String getmaxAltitude(){
        SettingsData props = SettingsData.getInstance(null);
        
        double maxAltitudeVal = Utils.convertDistance(props.distanceUnits, (float) maxAltitude);
        
        return String.format("%.1f %s", maxAltitudeVal, props.getDistanceUnits());
	}
	public double getmaxAltitudeDouble(){
		return maxAltitude;
	}

	/**
	 * The int time is widened into the long duration, in seconds; stopDuration is stored
	 * separately, so neither value is derived from the other.
	 */
	private void fillBasicMetaData(String startTime, String endTime, double distance,
			int time, double averageSpeed, double maxSpeed, String tmZoneNameStart, int tmZoneOffsetStart, int daylightOffsetStart, long stopDuration)
	{
		this.duration = time;
		this.distance = distance;
		this.averageSpeed = averageSpeed;
		this.maxSpeed = maxSpeed;
		this.startTime = startTime;
		this.endTime = endTime;
		this.timeZoneNameStart = tmZoneNameStart;
		this.timeZoneOffsetStart = tmZoneOffsetStart;
		this.daylightOffsetStart = daylightOffsetStart;
		this.stopDuration = stopDuration;
	}

	/**
	 * Assignments follow the parameters one by one; numberOfRuns is what getRunsCount returns.
	 */
	private void fillRunsMetaData(double runsDistance, int numberOfRuns, int runsVertical, int runsElapsedSec, double lastRunsMaxSpeed, double runsMaxSpeed, double runsAvgSpeed) {
		this.runsDistance = runsDistance;
		this.numberOfRuns = numberOfRuns;
		this.runsVertical = runsVertical;
		this.runsElapsedSec = runsElapsedSec;
		this.lastRunsMaxSpeed = lastRunsMaxSpeed;
		this.runsMaxSpeed = runsMaxSpeed;
		this.runsAvgSpeed = runsAvgSpeed;
	}
	
	/**
	 * Assignment order differs from parameter order, but each parameter lands in its matching
	 * field; numberOfClimbs is what getLiftsCount returns.
	 */
	private void fillLiftsMetaData(double liftsDistance, int numberOfClimbs, int liftsVertical, int liftsElapsedSec, double lastLiftsMaxSpeed, double liftsMaxSpeed) {
		this.liftsDistance = liftsDistance;
		this.liftsVertical = liftsVertical;
		this.liftsElapsedSec = liftsElapsedSec;
		this.lastLiftsMaxSpeed = lastLiftsMaxSpeed;
		this.liftsMaxSpeed = liftsMaxSpeed;
		this.numberOfClimbs = numberOfClimbs;
	}
	
	/**
	 * Stores the altitude extremes together with the flat totals; flatElapsedSec is returned as
	 * is, while flatDistance is converted by getFlatElapsedDistance.
	 */
	private void fillFlatsMetaData(double startAltitude, double endAltitude, double minAltitude, double maxAltitude, int flatElapsedSec, double flatDistance) {
		this.startAltitude = startAltitude;
		this.endAltitude = endAltitude;
		this.minAltitude = minAltitude;
		this.maxAltitude = maxAltitude;
		this.flatElapsedSec = flatElapsedSec;
		this.flatDistance = flatDistance;
	}
	
}
