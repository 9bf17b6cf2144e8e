/*
 * Fills ski-track statistics screens (distance, speed, runs, elevation, time, vertical) from
 * TrackInfoData values, and maps weather conditions and run difficulties to drawable resource ids.
 * Each update method looks up fixed view ids inside the dialog or view it is given, reads string
 * fields through getValidDataOf, and sets text, unit labels and visibility. The methods keep no
 * state and do not depend on being called in any order. The class also holds small device helpers:
 * hiding the soft keyboard, setting text by view id, screen-size and density checks, and a root
 * check.
 */
package it.brinotor.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import it.brinotor.resources.R;
import it.brinotor.track.TrackInfoData;
import it.brinotor.track.TrackInfoData.TrackInfoDataKey;
import java.io.File;

public class Utils 
{

/**
 * Fills the ski, lift and total distance rows of the dialog, plus the three check views. Every row
 * shares one unit label. The dialog must contain all the looked-up ids, because only the found
 * views are dereferenced and none is checked for null.
 */
public static void updateSkiTrackDistanceDialog(Dialog mDistanceDialog, TrackInfoData skiDistance, int skiDistanceInt, TrackInfoData skiLiftDistance, TrackInfoData skiTotalDistance, boolean showTotalDistance)
{
	String distanceLabel;
	
	// A non-null total supplies its own unit string, so the label follows the data. Only when the
	// total is absent does the unit come from getDistanceLabel on the integer code.
	if (skiTotalDistance == null)
		distanceLabel = getDistanceLabel(skiDistanceInt);
	else
		distanceLabel = skiTotalDistance.getStringValueForKey(TrackInfoDataKey.TrackInfoDataUnitString);
	
	// The integer and fractional parts go into separate views so each can be styled and the
	// decimal part hidden on its own.
	TextView distIntValue = (TextView) mDistanceDialog.findViewById(R.id.ski_distance_int_value);
	TextView distDecValue = (TextView) mDistanceDialog.findViewById(R.id.ski_distance_dec_value);
	TextView distUnit = (TextView) mDistanceDialog.findViewById(R.id.ski_distance_unit);
    String intStr = getValidDataOf(skiDistance, TrackInfoDataKey.TrackInfoDataIntegerString);
	distIntValue.setText(intStr);   
	distDecValue.setText(".".concat(getValidDataOf(skiDistance, TrackInfoDataKey.TrackInfoDataFractionalString))); 
	// Long integer parts drop the decimals to save width. "1234" has length 4, so ".5" is hidden.
	// "123" has length 3, so ".5" stays visible.
	distDecValue.setVisibility(intStr.length() >= 4 ? View.GONE : View.VISIBLE);	        
	distUnit.setText(distanceLabel);
	//LIFT DISTANCE
	TextView skiLiftIntValue = (TextView) mDistanceDialog.findViewById(R.id.ski_lift_distance_int_value);
	// intStr is reused for each row, so every visibility test reads the integer string of its own
	// row, set just above it.
	intStr =getValidDataOf(skiLiftDistance, TrackInfoDataKey.TrackInfoDataIntegerString); 
	skiLiftIntValue.setText(intStr);
    TextView skiLiftDecValue = (TextView) mDistanceDialog.findViewById(R.id.ski_lift_distance_deg_value);       
    skiLiftDecValue.setText(".".concat(getValidDataOf(skiLiftDistance, TrackInfoDataKey.TrackInfoDataFractionalString)));
    skiLiftDecValue.setVisibility(intStr.length() >= 4 ? View.GONE : View.VISIBLE);    
    TextView skiLiftUnit = (TextView) mDistanceDialog.findViewById(R.id.ski_lift_distance_unit);
    skiLiftUnit.setText(distanceLabel);   
    //TOTAL DISTANCE
    TextView skiTotalIntValue = (TextView) mDistanceDialog.findViewById(R.id.ski_total_distance_int_value);       
    // The total row reads skiTotalDistance even when it is null, the case where the label came
    // from skiDistanceInt instead.
    intStr = getValidDataOf(skiTotalDistance, TrackInfoDataKey.TrackInfoDataIntegerString); 
    skiTotalIntValue.setText(intStr);
    TextView skiTotalDecValue = (TextView) mDistanceDialog.findViewById(R.id.ski_total_distance_deg_value);       
    skiTotalDecValue.setText(".".concat(getValidDataOf(skiTotalDistance, TrackInfoDataKey.TrackInfoDataFractionalString)));
    skiTotalDecValue.setVisibility(intStr.length() >= 4 ? View.GONE : View.VISIBLE);
    TextView skiTotalUnit = (TextView) mDistanceDialog.findViewById(R.id.ski_total_distance_unit);
    skiTotalUnit.setText(distanceLabel);	

	//Distance dialog
	mDistanceDialog.findViewById(R.id.ski_baloon_distance_check_ski).setVisibility(showTotalDistance ? View.VISIBLE : View.GONE);
	mDistanceDialog.findViewById(R.id.ski_baloon_distance_check_lift).setVisibility(showTotalDistance ? View.VISIBLE : View.GONE);
    mDistanceDialog.findViewById(R.id.ski_baloon_distance_check_total).setVisibility(showTotalDistance ? View.VISIBLE : View.GONE);
	
}

/**
 * Fills the max, last-run and average speed rows with the same integer/decimal/unit layout as the
 * distance rows. One unit label from getSpeedLabel is shared by all three rows.
 */
public static void updateSkiTrackSpeedView(View mSpeedView, TrackInfoData skiMaxSpeed, int skiSpeedInt, TrackInfoData skiAvgSpeed, TrackInfoData skiLastRunSpeed)
{
	String speedLabel = getSpeedLabel(skiSpeedInt);
	  
	String intStr = getValidDataOf(skiMaxSpeed, TrackInfoDataKey.TrackInfoDataIntegerString);
	TextView maxSpeedValue = (TextView) mSpeedView.findViewById(R.id.max_speed_value);
	maxSpeedValue.setText(intStr);
	TextView maxSpeedUnitValue = (TextView) mSpeedView.findViewById(R.id.max_speed_dec_value);       
	maxSpeedUnitValue.setText(".".concat(getValidDataOf(skiMaxSpeed, TrackInfoDataKey.TrackInfoDataFractionalString)));
	// For example, a max speed whose integer string is "1000" hides its decimal view, while "99"
	// keeps it.
	maxSpeedUnitValue.setVisibility(intStr.length() >= 4 ? View.GONE : View.VISIBLE);
	TextView maxSpeedUnit = (TextView) mSpeedView.findViewById(R.id.max_speed_unit);
	maxSpeedUnit.setText(speedLabel);
	intStr = getValidDataOf(skiLastRunSpeed, TrackInfoDataKey.TrackInfoDataIntegerString);
	TextView lastRunSpeedValue = (TextView) mSpeedView.findViewById(R.id.last_run_int_value);
    lastRunSpeedValue.setText(intStr);
    TextView lastRunSpeedDecValue = (TextView) mSpeedView.findViewById(R.id.last_run_deg_value);       
    lastRunSpeedDecValue.setText(".".concat(getValidDataOf(skiLastRunSpeed, TrackInfoDataKey.TrackInfoDataFractionalString)));
    lastRunSpeedDecValue.setVisibility(intStr.length() >= 4 ? View.GONE : View.VISIBLE);
    TextView lastRunSpeedUnit = (TextView) mSpeedView.findViewById(R.id.last_run_unit_value);
    lastRunSpeedUnit.setText(speedLabel);	       
	intStr = getValidDataOf(skiAvgSpeed, TrackInfoDataKey.TrackInfoDataIntegerString);
	TextView avgSpeedValue = (TextView) mSpeedView.findViewById(R.id.avg_speed_int_value);
    avgSpeedValue.setText(intStr);     
    TextView maxAvgUnitValue = (TextView) mSpeedView.findViewById(R.id.avg_speed_deg_value);       
    maxAvgUnitValue.setText(".".concat(getValidDataOf(skiAvgSpeed, TrackInfoDataKey.TrackInfoDataFractionalString)));
    maxAvgUnitValue.setVisibility(intStr.length() >= 4 ? View.GONE : View.VISIBLE);
	TextView avgSpeedUnit = (TextView) mSpeedView.findViewById(R.id.avg_speed_unit_value);
    avgSpeedUnit.setText(speedLabel);
}

/**
 * Shows the run and lift counts as whole strings, with no split into integer and decimal parts and
 * no unit.
 */
public static void updateSkiTrackRunsView(View mRunsView, TrackInfoData runsNum, TrackInfoData liftsNum)
{
	TextView runsValue = (TextView) mRunsView.findViewById(R.id.runs_value);
    runsValue.setText(getValidDataOf(runsNum, TrackInfoDataKey.TrackInfoDataFullString));
    TextView liftsValue = (TextView) mRunsView.findViewById(R.id.lifts_value);
    liftsValue.setText(getValidDataOf(liftsNum, TrackInfoDataKey.TrackInfoDataFullString));	
}

/**
 * Shows the current, max and min elevation as integer strings only, so no decimal views are
 * touched. All three rows take the unit from getSKIDistanceLabel.
 */
public static void updateSkiTrackElevationView(View mElevationView, TrackInfoData skiElevationVal, int skiElevationInt, TrackInfoData skiMaxElev, TrackInfoData skiMinElev)
{
	String elevationUnit = getSKIDistanceLabel(skiElevationInt);
	TextView skiElevationSkiValue = (TextView) mElevationView.findViewById(R.id.ski_elevation_value);
	skiElevationSkiValue.setText(getValidDataOf(skiElevationVal, TrackInfoDataKey.TrackInfoDataIntegerString));
	TextView skiElevationSkiUnit = (TextView) mElevationView.findViewById(R.id.ski_elevation_unit);
	skiElevationSkiUnit.setText(elevationUnit);
	TextView skiMaxElevationSkiValue = (TextView) mElevationView.findViewById(R.id.ski_max_elevation_value);
	skiMaxElevationSkiValue.setText(getValidDataOf(skiMaxElev, TrackInfoDataKey.TrackInfoDataIntegerString));
	TextView skiMaxElevationSkiUnit = (TextView) mElevationView.findViewById(R.id.ski_max_elevation_unit);
	skiMaxElevationSkiUnit.setText(elevationUnit);
	TextView skiMinElevationSkiValue = (TextView) mElevationView.findViewById(R.id.ski_min_elevation_value);
	skiMinElevationSkiValue.setText(getValidDataOf(skiMinElev, TrackInfoDataKey.TrackInfoDataIntegerString));
	TextView skiMinElevationSkiUnit = (TextView) mElevationView.findViewById(R.id.ski_min_elevation_unit);
	skiMinElevationSkiUnit.setText(elevationUnit);
}

/**
 * Fills the ski, lift and total time rows. Each row has two value/unit pairs, whose meaning
 * depends on how long the time is.
 */
public static void updateSkiTrackTimeView(View mTimeView, TrackInfoData skiTimeVal, TrackInfoData skiTimeLift, TrackInfoData skiTimeTot)
{
	TextView skiTimeSkiDistValue = (TextView) mTimeView.findViewById(R.id.time_distance_value);
	TextView skiTimeSkiDistUnit = (TextView) mTimeView.findViewById(R.id.time_distance_unit);
	TextView skiTimeSkiTimeValue = (TextView) mTimeView.findViewById(R.id.time_time_value);
	TextView skiTimeSkiTimeUnit = (TextView) mTimeView.findViewById(R.id.time_time_unit);
	
	String dataString = getValidDataOf(skiTimeVal, TrackInfoDataKey.TrackInfoDataFullString); 
	// The full string decides the format, case-insensitively. If it contains "h" or "H", the pair
	// shows hours and minutes labelled H and M. Otherwise it shows minutes and seconds labelled M
	// and S.
	if (dataString.toLowerCase().contains("h"))
	{
		skiTimeSkiDistValue.setText(getValidDataOf(skiTimeVal, TrackInfoDataKey.TrackInfoDataHourString));
		skiTimeSkiTimeValue.setText(getValidDataOf(skiTimeVal, TrackInfoDataKey.TrackInfoDataMinutesString));
		skiTimeSkiDistUnit.setText("H");
		skiTimeSkiTimeUnit.setText("M");
	} 
	else 
	{
		skiTimeSkiDistValue.setText(getValidDataOf(skiTimeVal, TrackInfoDataKey.TrackInfoDataMinutesString));
		skiTimeSkiDistUnit.setText("M");
		skiTimeSkiTimeValue.setText(getValidDataOf(skiTimeVal, TrackInfoDataKey.TrackInfoDataSecondString));
		skiTimeSkiTimeUnit.setText("S");
	}
		     
	//LIFT TIME
	skiTimeSkiDistValue = (TextView) mTimeView.findViewById(R.id.lift_time_distance_value);
	skiTimeSkiDistUnit = (TextView) mTimeView.findViewById(R.id.lift_time_distance_unit);
	skiTimeSkiTimeValue = (TextView) mTimeView.findViewById(R.id.lift_time_time_value);
	skiTimeSkiTimeUnit = (TextView) mTimeView.findViewById(R.id.lift_time_time_unit);
    dataString = getValidDataOf(skiTimeLift, TrackInfoDataKey.TrackInfoDataFullString);
	if (dataString.toLowerCase().contains("h"))
	{
		skiTimeSkiDistValue.setText(getValidDataOf(skiTimeLift, TrackInfoDataKey.TrackInfoDataHourString));
		skiTimeSkiTimeValue.setText(getValidDataOf(skiTimeLift, TrackInfoDataKey.TrackInfoDataMinutesString));
		skiTimeSkiDistUnit.setText("H");
		skiTimeSkiTimeUnit.setText("M");
	} 
	else 
	{
		skiTimeSkiDistValue.setText(getValidDataOf(skiTimeLift, TrackInfoDataKey.TrackInfoDataMinutesString));
		skiTimeSkiDistUnit.setText("M");
		skiTimeSkiTimeValue.setText(getValidDataOf(skiTimeLift, TrackInfoDataKey.TrackInfoDataSecondString));
		skiTimeSkiTimeUnit.setText("S");
	}
	//TOTAL TIME
	skiTimeSkiDistValue = (TextView) mTimeView.findViewById(R.id.total_time_distance_value);
	skiTimeSkiDistUnit = (TextView) mTimeView.findViewById(R.id.total_time_distance_unit);
	skiTimeSkiTimeValue = (TextView) mTimeView.findViewById(R.id.total_time_time_value);
	skiTimeSkiTimeUnit = (TextView) mTimeView.findViewById(R.id.total_time_time_unit);
	// Only the total row is optional. If the layout has no total_time_distance_value, the whole
	// row is skipped. The ski and lift rows are used without a check and must exist.
	if (skiTimeSkiDistValue != null)
	{
		dataString = getValidDataOf(skiTimeTot, TrackInfoDataKey.TrackInfoDataFullString);
		if (dataString.toLowerCase().contains("h"))
		{
			skiTimeSkiDistValue.setText(getValidDataOf(skiTimeTot, TrackInfoDataKey.TrackInfoDataHourString));
			skiTimeSkiTimeValue.setText(getValidDataOf(skiTimeTot, TrackInfoDataKey.TrackInfoDataMinutesString));
			skiTimeSkiDistUnit.setText("H");
			skiTimeSkiTimeUnit.setText("M");
		} 
		else 
		{
			skiTimeSkiDistValue.setText(getValidDataOf(skiTimeTot, TrackInfoDataKey.TrackInfoDataMinutesString));
			skiTimeSkiDistUnit.setText("M");
			skiTimeSkiTimeValue.setText(getValidDataOf(skiTimeTot, TrackInfoDataKey.TrackInfoDataSecondString));
			skiTimeSkiTimeUnit.setText("S");
		}
	}
}

/**
 * Shows the ski, lift and total vertical values as integer strings, each with the unit from
 * getSKIDistanceLabel. Decimals are never shown here.
 */
public static void updateSkiTrackVerticalView(View mVerticalView, TrackInfoData skiVerticalVal, int skiDistanceInt, TrackInfoData skiLiftVertical, TrackInfoData skiTotalVertical)
{
	// A single label is computed once and applied to all three rows.
	String distanceLabel = getSKIDistanceLabel(skiDistanceInt);
	
	TextView vertDistIntValue = (TextView) mVerticalView.findViewById(R.id.ski_vertical_value);
	TextView vertDistUnit = (TextView) mVerticalView.findViewById(R.id.ski_vertical_unit); 
    vertDistIntValue.setText(getValidDataOf(skiVerticalVal, TrackInfoDataKey.TrackInfoDataIntegerString));   	        
    vertDistUnit.setText(distanceLabel);                      
	
    TextView liftDistIntValue = (TextView) mVerticalView.findViewById(R.id.lift_vertical_value);
	TextView liftDistUnit = (TextView) mVerticalView.findViewById(R.id.lift_vertical_unit); 
	liftDistIntValue.setText(getValidDataOf(skiLiftVertical, TrackInfoDataKey.TrackInfoDataIntegerString));
    liftDistUnit.setText(distanceLabel);  
    
    TextView totalDistIntValue = (TextView) mVerticalView.findViewById(R.id.total_vertical_value);
	TextView totalDistUnit = (TextView) mVerticalView.findViewById(R.id.total_vertical_unit);
	totalDistIntValue.setText(getValidDataOf(skiTotalVertical, TrackInfoDataKey.TrackInfoDataIntegerString));
    totalDistUnit.setText(distanceLabel);
}

/**
 * Uses the same view ids and layout as the distance part of updateSkiTrackDistanceDialog, but
 * works on a plain View. The unit always comes from getDistanceLabel, with no fallback to the
 * total's own unit string.
 */
public static void updateSkiTrackDistanceView(View mDistanceView, TrackInfoData skiVerticalVal, int skiDistanceInt, TrackInfoData skiLiftVertical, TrackInfoData skiTotalVertical)
{
	String distanceLabel = getDistanceLabel(skiDistanceInt);
	
	TextView vertDistIntValue = (TextView) mDistanceView.findViewById(R.id.ski_distance_int_value);
	TextView vertDistDecValue = (TextView) mDistanceView.findViewById(R.id.ski_distance_dec_value);
	TextView vertDistUnit = (TextView) mDistanceView.findViewById(R.id.ski_distance_unit);
	String intStr = getValidDataOf(skiVerticalVal, TrackInfoDataKey.TrackInfoDataIntegerString);
	vertDistIntValue.setText(intStr);   
	vertDistDecValue.setText(".".concat(getValidDataOf(skiVerticalVal, TrackInfoDataKey.TrackInfoDataFractionalString))); 
	vertDistDecValue.setVisibility(intStr.length() >= 4 ? View.GONE : View.VISIBLE);	        
	vertDistUnit.setText(distanceLabel);                      
	
	TextView liftDistIntValue = (TextView) mDistanceView.findViewById(R.id.ski_lift_distance_int_value);
	intStr =getValidDataOf(skiLiftVertical, TrackInfoDataKey.TrackInfoDataIntegerString); 
	liftDistIntValue.setText(intStr);
    TextView liftDistDegValue = (TextView) mDistanceView.findViewById(R.id.ski_lift_distance_deg_value);       
    liftDistDegValue.setText(".".concat(getValidDataOf(skiLiftVertical, TrackInfoDataKey.TrackInfoDataFractionalString)));
    liftDistDegValue.setVisibility(intStr.length() >= 4 ? View.GONE : View.VISIBLE);    
	TextView liftDistUnit = (TextView) mDistanceView.findViewById(R.id.ski_lift_distance_unit);
    liftDistUnit.setText(distanceLabel);  
    
    TextView totalDistIntValue = (TextView) mDistanceView.findViewById(R.id.ski_total_distance_int_value);       
    intStr = getValidDataOf(skiTotalVertical, TrackInfoDataKey.TrackInfoDataIntegerString); 
    totalDistIntValue.setText(intStr);
    TextView totalDistDecValue = (TextView) mDistanceView.findViewById(R.id.ski_total_distance_deg_value);       
    totalDistDecValue.setText(".".concat(getValidDataOf(skiTotalVertical, TrackInfoDataKey.TrackInfoDataFractionalString)));
    // The comparison is written the other way round, but the rule is the same as in the other
    // rows: the decimals show only when the integer string is shorter than 4 characters.
    totalDistDecValue.setVisibility(intStr.length() < 4 ? View.VISIBLE : View.GONE);
    TextView totalDistUnit = (TextView) mDistanceView.findViewById(R.id.ski_total_distance_unit);
    totalDistUnit.setText(distanceLabel);
}

  /**
   * Returns a drawable id for a condition name, ignoring case. condition must be non-null, because
   * equalsIgnoreCase is called on it.
   */
  public static int weatherIconforCondition(String condition)
  {
	// Any name not matched below keeps this snow icon. For example, "HAIL" returns myinfoneve.
	int iconforcondition = R.drawable.myinfoneve;
	
	// For example, "mostly_sunny" matches here, because the comparison ignores case, and gives
	// myinfosole.
	if (condition.equalsIgnoreCase("SUNNY") || condition.equalsIgnoreCase("MOSTLY_SUNNY"))
    {
    	iconforcondition = R.drawable.myinfosole;
    }
    else
    {
	    if (condition.equalsIgnoreCase("SLIGHTLY_CLOUDY") || condition.equalsIgnoreCase("FOGGY") || condition.equalsIgnoreCase("OVERCAST") ||
	    		condition.equalsIgnoreCase("SLEET") || condition.equalsIgnoreCase("LIGHT_RAINSUN"))
	    {
	    	iconforcondition = R.drawable.myinfonuvoloso;
	    }
	    else if (condition.equalsIgnoreCase("LIGHT_RAIN") || condition.equalsIgnoreCase("RAIN"))
	    {
	    	iconforcondition = R.drawable.myinfopioggia;
	    }
	    else if (condition.equalsIgnoreCase("RAIN_SHOWERS"))
	    {
	    	iconforcondition = R.drawable.myinfotemporale;
	    }
	    else if (condition.equalsIgnoreCase("SNOW") || condition.equalsIgnoreCase("SNOW_SHOWERS"))
	    {
	    	iconforcondition = R.drawable.myinfoneve;
	    }    	
    }
	return iconforcondition;
  }

	/**
	 * Hides the soft keyboard for the window that owns token. It returns the manager's result, or
	 * false when no context is given.
	 */
	public static boolean closeKeyboard(Context c, IBinder token)
	{
		boolean ret = false;
		// With a null context, no system service is requested and the method returns false.
		if (c != null)
		{
			InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
			ret = imm.hideSoftInputFromWindow(token, 0);
		}
	    return ret;
	}
	
	/**
	 * Maps a difficulty code to a run icon. Codes 3–6 and 8–10 have their own drawables.
	 */
	public static int getIconForRunDifficulty(int difficulty)
	{
		int retId = 0;
		switch(difficulty)
		{
			case 3: retId = R.drawable.run_green; break;
            case 4: retId = R.drawable.run_blue; break;
            case 5: retId = R.drawable.run_red; break;
            case 6: retId = R.drawable.run_black; break;
            case 8: retId = R.drawable.run_diamond_1; break;
            case 9: retId = R.drawable.run_diamond_2; break;
            case 10: retId = R.drawable.run_diamond_3; break;
            // Every other code falls back to the gray icon, including 7, 0 and negative values.
            default: retId = R.drawable.run_gray; break;
		}
		return retId;
	}
	
	/**
	 * Uses the same code table as getIconForRunDifficulty but returns the flat variant of each
	 * icon. Unknown codes give flat_gray.
	 */
	public static int getIconForFlatDifficulty(int difficulty)
	{
		int retId = 0;
		switch(difficulty)
		{
			case 3: retId = R.drawable.flat_green; break;
            case 4: retId = R.drawable.flat_blue; break;
            case 5: retId = R.drawable.flat_red; break;
            case 6: retId = R.drawable.flat_black; break;
            case 8: retId = R.drawable.flat_diamond_1; break;
            case 9: retId = R.drawable.flat_diamond_2; break;
            case 10: retId = R.drawable.flat_diamond_3; break;
            default: retId = R.drawable.flat_gray; break;
		}
		return retId;
	}
	
	/**
	 * Sets a string resource on the view with this id. Nothing happens if the activity is null,
	 * the id is not found, or the view is not a TextView.
	 */
	public static void setViewText(Activity activity, int id, int stringID)
	{
		// The null check here lets callers pass an activity that may not be available yet.
		View v = activity != null ? activity.findViewById(id) : null;
		if (v != null && v instanceof TextView)
		{
			((TextView)v).setText(stringID);
		}
	}
	
	/**
	 * context must be an Activity, because it is cast to read the display metrics. The method
	 * returns true only for a large screen layout whose density is DENSITY_TV or DENSITY_XHIGH.
	 */
	public static boolean isNexus7(Context context)
	{
		if (isLarge(context))
		{
			DisplayMetrics metrics = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int density = metrics.densityDpi;
			// Any other density, including DENSITY_HIGH, returns false even on a large screen.
			if (density == DisplayMetrics.DENSITY_TV || density == DisplayMetrics.DENSITY_XHIGH)
				return true;
		}
		
		return false;
	}
	
	/**
	 * context must be an Activity, because of the cast below.
	 */
	public static boolean isLarge(Context context)
	{
		Configuration config = ((Activity) context).getResources().getConfiguration();
		// Masks the size bits out of screenLayout. Only an exact SCREENLAYOUT_SIZE_LARGE gives
		// true, so an xlarge or normal screen returns false.
		int size =  (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
		if (size==Configuration.SCREENLAYOUT_SIZE_LARGE)
			return true;
		
		return false;
	}
	
	/**
	 * Returns true if either check matches: the build tags contain "test-keys", or the
	 * Superuser.apk file exists under /system/app. Otherwise it returns false.
	 */
	public static boolean isDeviceRooted() 
	{
	    String buildTags = Build.TAGS;
	    // Build.TAGS may be null, so it is tested before contains is called.
	    if (buildTags != null && buildTags.contains("test-keys")) 
	    {
	        return true;
	    }
	    // Any Throwable from the file check is swallowed, so a failed check counts as not rooted
	    // rather than throwing.
	    try 
	    {
	        File file = new File("/system/app/Superuser.apk");
	        if (file.exists()) 
	        {
	            return true;
	        }
	    } catch (Throwable e1) 
	    {
	    }
	    return false;
	}

}
