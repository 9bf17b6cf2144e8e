/*
 * Builds and fills the small dialogs of the ski-track console. Each create method opens a layout
 * through createDialog and gives each checkbox an integer tag. It then attaches one shared
 * listener that makes the boxes act as a radio group, saves the chosen tag into a field of the
 * shared SettingsData instance, and retitles a label in the activity. Each update method takes
 * TrackInfoData values, reads string pieces from them through getValidDataOf (which turns null or
 * empty data into "0"), and writes them into the TextViews of a dialog built from the matching
 * layout. Every view id must exist in that layout, because the results of findViewById are used
 * without null checks.
 */
package it.brinotor.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import it.brinotor.track.TrackInfoData;
import it.brinotor.track.TrackInfoData.TrackInfoDataKey;
import java.util.ArrayList;
import java.util.List;

public class Utils {

    /**
     * Builds the elevation options dialog and returns it without showing it. Five checkboxes carry
     * tags 0 to 4, and the tag of the chosen box is the value stored in
     * settings.consoleDisplayedAltitude.
     */
    public static Dialog createSkiTrackElevationDialog(final Activity activity)
	{
		final Dialog dialog = createDialog(activity, R.layout.skitrackroundedelevation);
		
		// The tag values are the codes stored in settings, tested by the switch in the listener
		// and compared with the saved value in the final loop. Changing a tag here means changing
		// it in all three places.
		CheckBox skiCheck = (CheckBox)dialog.findViewById(R.id.ski_baloon_elevation_check_ski);
		skiCheck.setTag(Integer.valueOf(1));
		CheckBox liftCheck = (CheckBox)dialog.findViewById(R.id.ski_baloon_elevation_check_lift);
		liftCheck.setTag(Integer.valueOf(2));
		CheckBox nowCheck = (CheckBox)dialog.findViewById(R.id.ski_baloon_elevation_check_now);
		nowCheck.setTag(Integer.valueOf(0));
		CheckBox minCheck = (CheckBox)dialog.findViewById(R.id.ski_baloon_elevation_check_min);
		minCheck.setTag(Integer.valueOf(3));
		CheckBox maxCheck = (CheckBox)dialog.findViewById(R.id.ski_baloon_elevation_check_max);
		maxCheck.setTag(Integer.valueOf(4));
        // The listener captures this list so that a check on any box can clear all the others. The
        // order of the list has no effect on the result.
        final List<CheckBox> checkboxes = new ArrayList<CheckBox>();
        checkboxes.add(skiCheck);
        checkboxes.add(liftCheck);
        checkboxes.add(nowCheck);
        checkboxes.add(minCheck);
        checkboxes.add(maxCheck);
        final SettingsData settings = SettingsData.getInstance(activity);
        // All five boxes share this single listener, so the Integer tag of the box that fired, not
        // the box object itself, decides which setting and title apply.
        CompoundButton.OnCheckedChangeListener myListener = new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					
				if (isChecked)
				{
					// Each setChecked(false) on a box that was checked calls this listener again,
					// nested, with isChecked false. That nested call takes the else branch while
					// the newly checked box is still checked. Boxes that are already unchecked do
					// not call the listener, because CompoundButton only reports real state
					// changes.
					for (CheckBox myCheckbox : checkboxes)
					{
						if (myCheckbox != button)
							myCheckbox.setChecked(false);
					}
					int key = ((Integer)button.getTag()).intValue();
					settings.consoleDisplayedAltitude = key;
					// The title is looked up in the activity's own layout, not in the dialog, so
					// the console label behind the popup changes.
					TextView title = (TextView)activity.findViewById(R.id.elevationString);
					// For example, checking the min box stores tag 3 and shows min_elevation. A
					// tag outside 0 to 4 is still stored but leaves the title unchanged.
					switch (key) {
					case 1:
						title.setText(R.string.ski_vertical);
						break;
					case 2:
						title.setText(R.string.lift_vertical);
						break;
					case 0:
						title.setText(R.string.elevation);
						break;
					case 3:
						title.setText(R.string.min_elevation);
						break;
					case 4:
						title.setText(R.string.max_elevation);
						break;
					default:
						break;
					}
				}
				else if (!isAtLeastOneCheckboxChecked(checkboxes))
				{
					button.setChecked(true);
				}
				// This runs after every change, including the nested calls above, so one tap can
				// force several location updates. An IllegalStateException is swallowed so that
				// the checkbox change still completes.
				try {
					NLocationManager.getInstance().forceGpsLocationChanged();
				} catch(IllegalStateException e) {}
			}
		};
		
		// The listener is attached before setChecked, so when the saved value is checked here, the
		// listener runs once. It writes the same key back, sets the title and forces a location
		// update. If the saved value matches no tag, this loop checks no box.
		for (CheckBox myCheckbox : checkboxes)
		{
			myCheckbox.setOnCheckedChangeListener(myListener);
			int key = ((Integer)myCheckbox.getTag()).intValue();
			myCheckbox.setChecked(key == settings.consoleDisplayedAltitude);
		}
		
		return dialog;
	}

    /**
     * Builds the time options dialog with the same radio-group pattern. Two boxes are tagged 0 and
     * 1, the choice goes into settings.consoleDisplayedTime, and track_console_time_title in the
     * activity is retitled.
     */
    public static Dialog createSkiTrackTimeDialog(final Activity activity)
	{
		final Dialog dialog = createDialog(activity, R.layout.skitrackroundedtime);
		
		CheckBox skiCheck = (CheckBox)dialog.findViewById(R.id.ski_baloon_time_check_ski);
		skiCheck.setTag(Integer.valueOf(0));
		CheckBox totalCheck = (CheckBox)dialog.findViewById(R.id.ski_baloon_time_check_total);
		totalCheck.setTag(Integer.valueOf(1));
		
		
        final List<CheckBox> checkboxes = new ArrayList<CheckBox>();
        checkboxes.add(skiCheck);
        checkboxes.add(totalCheck);
        final SettingsData settings = SettingsData.getInstance(activity);
        CompoundButton.OnCheckedChangeListener myListener = new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					
				// The same exclusive-check logic as in the elevation dialog applies here,
				// including the nested listener calls made while the other box is cleared.
				if (isChecked)
				{
					for (CheckBox myCheckbox : checkboxes)
					{
						if (myCheckbox != button)
							myCheckbox.setChecked(false);
					}
					int key = ((Integer)button.getTag()).intValue();
					settings.consoleDisplayedTime = key;
					TextView title = (TextView)activity.findViewById(R.id.track_console_time_title);
					switch (key) {
					case 0:
						title.setText(R.string.ski_time);
						break;
					case 1:
						title.setText(R.string.ski_total_time);
						break;
					default:
						break;
					}
				}
				else if (!isAtLeastOneCheckboxChecked(checkboxes))
				{
					button.setChecked(true);
				}
				try	{
					NLocationManager.getInstance().forceGpsLocationChanged();
				} catch(IllegalStateException e) {}
				
			}
		};
		
		// The listener is attached before each box's starting state is set, so checking the saved
		// option fires it once and refreshes the title.
		for (CheckBox myCheckbox : checkboxes)
		{
			myCheckbox.setOnCheckedChangeListener(myListener);
			int key = ((Integer)myCheckbox.getTag()).intValue();
			myCheckbox.setChecked(key == settings.consoleDisplayedTime);
		}
		
		return dialog;
	}

    /**
     * The vertical dialog has no options, so it only needs its layout. Its values are filled later
     * by updateSkiTrackVerticalDialog.
     */
    public static Dialog createSkiTrackVerticalDialog(Context context)
	{
		final Dialog dialog = createDialog(context, R.layout.skitrackroundedvertical);
		
		return dialog;
	}

    /**
     * Builds the distance options dialog. Tags 0, 1 and 2 select the ski, lift and total distance,
     * the choice goes into settings.consoleDisplayedDistance, and track_console_distance_title in
     * the activity is retitled.
     */
    public static Dialog createSkiTrackDistanceDialog(final Activity activity)
	{
		final Dialog dialog = createDialog(activity, R.layout.skitrackroundeddistance);
		
		CheckBox skiCheck = (CheckBox)dialog.findViewById(R.id.ski_baloon_distance_check_ski);
		skiCheck.setTag(Integer.valueOf(0));
		CheckBox liftCheck = (CheckBox)dialog.findViewById(R.id.ski_baloon_distance_check_lift);
		liftCheck.setTag(Integer.valueOf(1));
		CheckBox totalCheck = (CheckBox)dialog.findViewById(R.id.ski_baloon_distance_check_total);
		totalCheck.setTag(Integer.valueOf(2));
		
		
        final List<CheckBox> checkboxes = new ArrayList<CheckBox>();
        checkboxes.add(skiCheck);
        checkboxes.add(liftCheck);
        checkboxes.add(totalCheck);
        final SettingsData settings = SettingsData.getInstance(activity);
        CompoundButton.OnCheckedChangeListener myListener = new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					
				if (isChecked)
				{
					for (CheckBox myCheckbox : checkboxes)
					{
						if (myCheckbox != button)
							myCheckbox.setChecked(false);
					}
					int key = ((Integer)button.getTag()).intValue();
					settings.consoleDisplayedDistance = key;
					TextView title = (TextView)activity.findViewById(R.id.track_console_distance_title);
					switch (key) {
					case 0:
						title.setText(R.string.ski_distance);
						break;
					case 1:
						title.setText(R.string.lift_distance);
						break;
					case 2:
						title.setText(R.string.total_distance);
						break;
					default:
						break;
					}
				}
				else if (!isAtLeastOneCheckboxChecked(checkboxes))
				{
					button.setChecked(true);
				}
				try	{
					NLocationManager.getInstance().forceGpsLocationChanged();
				} catch(IllegalStateException e) {}
				
			}
		};
		
		// As in the other option dialogs, the saved value in settings.consoleDisplayedDistance
		// decides which box starts checked, and that check fires the listener once.
		for (CheckBox myCheckbox : checkboxes)
		{
			myCheckbox.setOnCheckedChangeListener(myListener);
			int key = ((Integer)myCheckbox.getTag()).intValue();
			myCheckbox.setChecked(key == settings.consoleDisplayedDistance);
		}
		
		return dialog;
	}

    /**
     * Writes the max, last run, average and current speed into four rows, each made of an integer
     * view, a "." plus fraction view and a unit view. The dialog must come from a layout that has
     * these ids. The configurable flag only controls whether the checkboxes are visible.
     */
    public static void updateSkiTrackSpeedDialog(Dialog mSpeedDialog, TrackInfoData maxSpeed, int distanceUnits, TrackInfoData avgSpeed, TrackInfoData lastRun, TrackInfoData currentSpeed, boolean configurable) {
        String unit;
        
        // One unit string serves all four rows. It is taken from currentSpeed when that is
        // present, even for the max and average rows, and otherwise comes from
        // getSpeedLabel(distanceUnits).
        if (currentSpeed == null)
        	unit = getSpeedLabel(distanceUnits);
        else
        	unit = currentSpeed.getStringValueForKey(TrackInfoDataKey.TrackInfoDataUnitString);

        String strToSet;

        // When maxSpeed is null, the row shows "0" and ".0". When the integer string is "1234",
        // its length of 4 hides the fraction view, while "123" keeps it visible.
        strToSet = getValidDataOf(maxSpeed, TrackInfoDataKey.TrackInfoDataIntegerString);

        TextView textToSet = (TextView) mSpeedDialog.findViewById(R.id.max_speed_value);
        textToSet.setText(strToSet);
        textToSet = (TextView) mSpeedDialog.findViewById(R.id.max_speed_dec_value);
        textToSet.setText("."+getValidDataOf(maxSpeed, TrackInfoDataKey.TrackInfoDataFractionalString));

        //remove the fractional value if Integer too long
        textToSet.setVisibility((strToSet.length() >= 4) ? View.GONE : View.VISIBLE);


        textToSet = (TextView) mSpeedDialog.findViewById(R.id.max_speed_unit);
        textToSet.setText(unit);


        // The last run row follows the same three-view pattern, with the same four-character rule
        // for hiding its fraction.
        strToSet = getValidDataOf(lastRun, TrackInfoDataKey.TrackInfoDataIntegerString);

        textToSet = (TextView) mSpeedDialog.findViewById(R.id.last_run_int_value);
        textToSet.setText(strToSet);
        textToSet = (TextView) mSpeedDialog.findViewById(R.id.last_run_deg_value);
        textToSet.setText("."+getValidDataOf(lastRun, TrackInfoDataKey.TrackInfoDataFractionalString));

        //remove the fractional value if Integer too long
        textToSet.setVisibility((strToSet.length() >= 4) ? View.GONE : View.VISIBLE);

        textToSet = (TextView) mSpeedDialog.findViewById(R.id.last_run_unit_value);
        textToSet.setText(unit);



        // The average speed row uses the same pattern and the same shared unit.
        strToSet = getValidDataOf(avgSpeed, TrackInfoDataKey.TrackInfoDataIntegerString);

        textToSet = (TextView) mSpeedDialog.findViewById(R.id.avg_speed_int_value);
        textToSet.setText(strToSet);
        textToSet = (TextView) mSpeedDialog.findViewById(R.id.avg_speed_deg_value);
        textToSet.setText("."+getValidDataOf(avgSpeed, TrackInfoDataKey.TrackInfoDataFractionalString));

        //remove the fractional value if Integer too long
        textToSet.setVisibility((strToSet.length() >= 4) ? View.GONE : View.VISIBLE);

        textToSet = (TextView) mSpeedDialog.findViewById(R.id.avg_speed_unit_value);
        textToSet.setText(unit);


        // The current speed row uses the same pattern. When currentSpeed is null, this row shows
        // "0" while the unit falls back to getSpeedLabel.
        strToSet = getValidDataOf(currentSpeed, TrackInfoDataKey.TrackInfoDataIntegerString);

        textToSet = (TextView) mSpeedDialog.findViewById(R.id.now_speed_int_value);
        textToSet.setText(strToSet);
        textToSet = (TextView) mSpeedDialog.findViewById(R.id.now_speed_deg_value);
        textToSet.setText("."+getValidDataOf(currentSpeed, TrackInfoDataKey.TrackInfoDataFractionalString));

        //remove the fractional value if Integer too long
        textToSet.setVisibility((strToSet.length() >= 4) ? View.GONE : View.VISIBLE);

        textToSet = (TextView) mSpeedDialog.findViewById(R.id.now_speed_unit_value);
        textToSet.setText(unit);

        // The checkbox visibility is applied after all the values are written.
        updateSkiSpeedDialogCheckboxes(mSpeedDialog, configurable);

    }


    /**
     * GONE removes the boxes from the layout, so they take up no space when the dialog cannot be
     * configured.
     */
    private static void updateSkiSpeedDialogCheckboxes(Dialog mSpeedDialog, boolean configurable) {
		// hide checkbox if dialog is not configurable
		mSpeedDialog.findViewById(R.id.ski_baloon_speed_check_max).setVisibility(configurable ? View.VISIBLE: View.GONE);
		mSpeedDialog.findViewById(R.id.ski_baloon_speed_check_last).setVisibility(configurable ? View.VISIBLE: View.GONE);
		mSpeedDialog.findViewById(R.id.ski_baloon_speed_check_avg).setVisibility(configurable ? View.VISIBLE: View.GONE);
		mSpeedDialog.findViewById(R.id.ski_baloon_speed_check_now).setVisibility(configurable ? View.VISIBLE: View.GONE);
	}

    /**
     * Returns the requested string piece of any TrackInfoData, not only a speed. It returns "0"
     * both when the data object is null and when the piece is an empty string, so the views never
     * show blank text.
     */
    public static String getValidDataOf(TrackInfoData maxSpeed, TrackInfoDataKey trackinfoDataString) {
        String strToSet;
		if (maxSpeed==null) {
            strToSet = "0";
        } else {
            strToSet = maxSpeed.getStringValueForKey(trackinfoDataString);
            if (strToSet.isEmpty()) {
                strToSet = "0";
            }
        }
        return strToSet;
    }

    /**
     * Shows the run and lift counts as full strings, with no split into integer and fraction and
     * no unit. A missing count shows "0".
     */
    public static void updateSkiTrackRunsDialog(Dialog mRunsDialog, TrackInfoData runNum, TrackInfoData liftsNum) {
        String strToSet;
        TextView textToSet;

        strToSet = getValidDataOf(runNum, TrackInfoDataKey.TrackInfoDataFullString);

        textToSet = (TextView) mRunsDialog.findViewById(R.id.runs_value);
        textToSet.setText(strToSet);

        strToSet = getValidDataOf(liftsNum, TrackInfoDataKey.TrackInfoDataFullString);

        textToSet = (TextView) mRunsDialog.findViewById(R.id.lifts_value);
        textToSet.setText(strToSet);

    }

    /**
     * Passes each value, its view and the distance unit to setSKIAltitude. The parameters list
     * lift before ski, but each value is paired with its own view, so callers must keep that
     * order.
     */
    public static void updateSkiTrackElevationDialog(Dialog mElevationDialog, TrackInfoData liftElevation, TrackInfoData skiElevation, TrackInfoData nowElevation, TrackInfoData maxElevation, TrackInfoData minElevation, int distanceUnits, boolean configurable) {

        View textToSet;

        textToSet = mElevationDialog.findViewById(R.id.ski_baloon_elevation_ski);
        View textToSet3 = mElevationDialog.findViewById(R.id.ski_baloon_elevation_lift);
        View textToSet4 = mElevationDialog.findViewById(R.id.ski_baloon_elevation_now);
        View textToSet5 = mElevationDialog.findViewById(R.id.ski_baloon_elevation_min);
        View textToSet6 = mElevationDialog.findViewById(R.id.ski_baloon_elevation_max);

        setSKIAltitude(textToSet, skiElevation, distanceUnits);
        setSKIAltitude(textToSet3, liftElevation, distanceUnits);
        setSKIAltitude(textToSet4, nowElevation, distanceUnits);
        setSKIAltitude(textToSet5, minElevation, distanceUnits);
        setSKIAltitude(textToSet6, maxElevation, distanceUnits);

        // The checkbox visibility is set after the five values are written, in the same way as in
        // the speed dialog.
        updateSkiAltitudeDialogCheckboxes(mElevationDialog, configurable);
    }

    /**
     * Fills three rows (ski time, stop duration and total time), each with two value and unit
     * pairs. Each row chooses its format on its own: a full string that contains "h" in either
     * case shows hours and minutes labelled H and M, and any other string shows minutes and
     * seconds labelled M and S.
     */
    public static void updateSkiTrackTimeDialog(Dialog mTimeDialog, TrackInfoData skiTime, TrackInfoData stopDuration, TrackInfoData totalTime, boolean configurable) {
        TextView timeTextToSet_1 = (TextView) mTimeDialog.findViewById(R.id.time_distance_value);
        TextView unitTextToSet_1 = (TextView) mTimeDialog.findViewById(R.id.time_distance_unit);
        TextView timeTextToSet_2 = (TextView) mTimeDialog.findViewById(R.id.time_time_value);
        TextView unitTextToSet_2 = (TextView) mTimeDialog.findViewById(R.id.time_time_unit);

        // The null check comes before the full string is read. A null skiTime therefore takes the
        // else branch and shows "0" M "0" S.
        if (skiTime != null && skiTime.getStringValueForKey(TrackInfoDataKey.TrackInfoDataFullString).toLowerCase().contains("h")) {//hours and minutes present
            timeTextToSet_1.setText(getValidDataOf(skiTime, TrackInfoDataKey.TrackInfoDataHourString));
            timeTextToSet_2.setText(getValidDataOf(skiTime, TrackInfoDataKey.TrackInfoDataMinutesString));
            unitTextToSet_1.setText("H");
            unitTextToSet_2.setText("M");
        } else {//minutes and seconds present
            timeTextToSet_1.setText(getValidDataOf(skiTime, TrackInfoDataKey.TrackInfoDataMinutesString));
            unitTextToSet_1.setText("M");
            timeTextToSet_2.setText(getValidDataOf(skiTime, TrackInfoDataKey.TrackInfoDataSecondString));
            unitTextToSet_2.setText("S");
        }

        // The stop row repeats the same choice. The view named stop_time_secs shows minutes when
        // the string contains hours.
        TextView stopTimeTextToSet_1 = (TextView) mTimeDialog.findViewById(R.id.stop_time_value);
        TextView stopTimeUnitTextToSet_1 = (TextView) mTimeDialog.findViewById(R.id.stop_time_unit);
        TextView stopTimeTextToSet_2 = (TextView) mTimeDialog.findViewById(R.id.stop_time_secs_value);
        TextView stopTimeUnitTextToSet_2 = (TextView) mTimeDialog.findViewById(R.id.stop_time_secs_unit);

        if (stopDuration != null && stopDuration.getStringValueForKey(TrackInfoDataKey.TrackInfoDataFullString).toLowerCase().contains("h")) {//hours and minutes present
            stopTimeTextToSet_1.setText(getValidDataOf(stopDuration, TrackInfoDataKey.TrackInfoDataHourString));
            stopTimeTextToSet_2.setText(getValidDataOf(stopDuration, TrackInfoDataKey.TrackInfoDataMinutesString));
            stopTimeUnitTextToSet_1.setText("H");
            stopTimeUnitTextToSet_2.setText("M");
        } else {//minutes and seconds present
            stopTimeTextToSet_1.setText(getValidDataOf(stopDuration, TrackInfoDataKey.TrackInfoDataMinutesString));
            stopTimeUnitTextToSet_1.setText("M");
            stopTimeTextToSet_2.setText(getValidDataOf(stopDuration, TrackInfoDataKey.TrackInfoDataSecondString));
            stopTimeUnitTextToSet_2.setText("S");
        }


        // Although these variables are named skiLift, they are filled from totalTime into the
        // total_time views. The same hour test applies.
        TextView skiLiftTextToSet_1 = (TextView) mTimeDialog.findViewById(R.id.total_time_distance_value);
        TextView skiLiftUnitTextToSet_1 = (TextView) mTimeDialog.findViewById(R.id.total_time_distance_unit);
        TextView skiLiftTextToSet_2 = (TextView) mTimeDialog.findViewById(R.id.total_time_time_value);
        TextView skiLiftUnitTextToSet_2 = (TextView) mTimeDialog.findViewById(R.id.total_time_time_unit);

        if (totalTime != null && totalTime.getStringValueForKey(TrackInfoDataKey.TrackInfoDataFullString).toLowerCase().contains("h")) {//hours and minutes present
            skiLiftTextToSet_1.setText(getValidDataOf(totalTime, TrackInfoDataKey.TrackInfoDataHourString));
            skiLiftTextToSet_2.setText(getValidDataOf(totalTime, TrackInfoDataKey.TrackInfoDataMinutesString));
            skiLiftUnitTextToSet_1.setText("H");
            skiLiftUnitTextToSet_2.setText("M");
        } else {//minutes and seconds present
            skiLiftTextToSet_1.setText(getValidDataOf(totalTime, TrackInfoDataKey.TrackInfoDataMinutesString));
            skiLiftUnitTextToSet_1.setText("M");
            skiLiftTextToSet_2.setText(getValidDataOf(totalTime, TrackInfoDataKey.TrackInfoDataSecondString));
            skiLiftUnitTextToSet_2.setText("S");
        }


		// hide checkbox if dialog is not configurable
		mTimeDialog.findViewById(R.id.ski_baloon_time_check_ski).setVisibility(configurable ? View.VISIBLE: View.GONE);
		mTimeDialog.findViewById(R.id.ski_baloon_time_check_total).setVisibility(configurable ? View.VISIBLE: View.GONE);

    }

    /**
     * Shows the ski, lift and total vertical as integer strings only, with no fraction. All three
     * rows share one unit, taken from totalVertical when present and otherwise from
     * getSKIDistanceLabel(units).
     */
    public static void updateSkiTrackVerticalDialog(Dialog mVerticalDialog, TrackInfoData skiSteps, int units, TrackInfoData liftVertical, TrackInfoData totalVertical) {
        String units_s;
        if (totalVertical==null)
            units_s = getSKIDistanceLabel(units);
        else
            units_s = totalVertical.getStringValueForKey(TrackInfoDataKey.TrackInfoDataUnitString);


        TextView skiVTextToSet = (TextView) mVerticalDialog.findViewById(R.id.ski_vertical_value);
        TextView skiVUnitToSet = (TextView) mVerticalDialog.findViewById(R.id.ski_vertical_unit);
        // The value of skiSteps is written into the ski vertical row, and a null value shows "0".
        skiVTextToSet.setText(getValidDataOf(skiSteps, TrackInfoDataKey.TrackInfoDataIntegerString));
        skiVUnitToSet.setText(units_s);

        TextView liftVTextToSet = (TextView) mVerticalDialog.findViewById(R.id.lift_vertical_value);
        TextView liftVUnitToSet = (TextView) mVerticalDialog.findViewById(R.id.lift_vertical_unit);
        liftVTextToSet.setText(getValidDataOf(liftVertical, TrackInfoDataKey.TrackInfoDataIntegerString));
        liftVUnitToSet.setText(units_s);

        // The total row uses the same unit that was taken from totalVertical itself.
        TextView totalVTextToSet = (TextView) mVerticalDialog.findViewById(R.id.total_vertical_value);
        TextView totalVUnitToSet = (TextView) mVerticalDialog.findViewById(R.id.total_vertical_unit);
        totalVTextToSet.setText(getValidDataOf(totalVertical, TrackInfoDataKey.TrackInfoDataIntegerString));
        totalVUnitToSet.setText(units_s);


    }


}
