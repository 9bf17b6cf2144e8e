/*
 * Turns wind readings, elapsed seconds and ski track figures into drawable resource ids, sized
 * spannable text and view contents. The wind helpers map a speed or compass label to an icon id or
 * rotation angle. The ski helpers look up child views by id inside a given View or Dialog and fill
 * them either from TrackInfoData strings or from raw numbers. Both formatSKITime variants build
 * the same number-then-unit layout, sizing digits and unit letters separately through spToPixel
 * and getValue; the raw-seconds variant gets its split from parseSeconds. All methods are static
 * and keep no state, and views returned by findViewById are used without null checks, so callers
 * must pass layouts that contain the expected ids.
 */
package it.brinotor.common;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;
import it.brinotor.resources.R;
import it.brinotor.track.TrackInfoData;
import it.brinotor.widgets.TitleBarHandler;
import java.util.Locale;

/**
 * Static helpers only; nothing here is instantiated or cached between calls.
 */
public class Utils {
	/**
	 * Returns a drawable id for the speed band the converted knot value falls in, with one icon
	 * per band.
	 */
	public static int getImageArrowWithSpeed(float speed)
	{
		// m/s to knots
		double windSpeed = (speed * 1.94384449);
		int tmpImg;
		// The cast truncates toward zero, so 5.0 m/s gives 9.72 knots, becomes 9, and selects
		// _8_10kts.
		int windInKnot = (int)windSpeed;
		// Branches are tested top to bottom and the first match wins, so a value is never assigned
		// twice.
		if (windInKnot >= 1 && windInKnot < 3) tmpImg = R.drawable._1_2kts;
		else if (windInKnot >= 3 && windInKnot < 7) tmpImg = R.drawable._3_6kts;
		else if (windInKnot == 7) tmpImg = R.drawable._7kts;
		else if (windInKnot >= 8 && windInKnot < 11) tmpImg = R.drawable._8_10kts;
		else if (windInKnot >= 11 && windInKnot < 13) tmpImg = R.drawable._11_12kts;
		else if (windInKnot >= 13 && windInKnot < 16) tmpImg = R.drawable._13_15kts;
		else if (windInKnot >= 16 && windInKnot < 18) tmpImg = R.drawable._16_17kts;
		else if (windInKnot >= 18 && windInKnot < 21) tmpImg = R.drawable._18_20kts;
		else if (windInKnot >= 21 && windInKnot < 23) tmpImg = R.drawable._21_22kts;
		else if (windInKnot >= 23 && windInKnot < 27) tmpImg = R.drawable._23_26kts;
		else if (windInKnot == 27) tmpImg = R.drawable._27kts;
		else if (windInKnot > 27 && windInKnot < 33) tmpImg = R.drawable._28_32kts;
		else if (windInKnot == 33) tmpImg = R.drawable._33kts;
		else if (windInKnot > 33 && windInKnot < 38) tmpImg = R.drawable._34_37kts;
		else if (windInKnot >= 38 && windInKnot < 41) tmpImg = R.drawable._38_40kts;
		else if (windInKnot >= 41 && windInKnot < 43) tmpImg = R.drawable._41_42kts;
		else if (windInKnot >= 43 && windInKnot < 48) tmpImg = R.drawable._43_47kts;
		else if (windInKnot >= 48 && windInKnot < 53) tmpImg = R.drawable._48_52kts;
		else if (windInKnot >= 53 && windInKnot < 56) tmpImg = R.drawable._53_55kts;
		else if (windInKnot >= 55 && windInKnot < 58) tmpImg = R.drawable._55_57kts;
		else if (windInKnot >= 58 && windInKnot < 63) tmpImg = R.drawable._58_62kts;
		else if (windInKnot >= 63 && windInKnot < 68) tmpImg = R.drawable._63_67kts;
		else if (windInKnot >= 68) tmpImg = R.drawable._100kts;
		else tmpImg = R.drawable.lesskts;
		// Anything under 1 knot, including zero and negative speeds, reaches the final else and
		// returns lesskts.
		return tmpImg;
	}
	/**
	 * Converts a 16-point compass label into an angle in degrees by its position in the compass
	 * array.
	 */
	public static float getWindDirection(String currentDirection)
	{
		int index = 0;
		String[] compass = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW",
				"NNW"};
		int count = compass.length;
		int j = 0;
		float dir = 0;
		// The search is case-insensitive. On a match j is set to count, so the following j++
		// pushes it past count and ends the loop at the first hit.
		while(j < count)
		{
			String tmpDirection = compass[j];
			if(tmpDirection.equalsIgnoreCase(currentDirection))
			{
				index = j;
				j = count;
			}
			j++;
		}
		// Each compass step is 22.5 degrees, offset by -270. For example "E" is index 4, giving 90
		// - 270 = -180. A label that matches nothing, or null, leaves index at 0 and yields -270,
		// the same as "N".
		dir =  ((index * 22.5f) - 270);
		return dir;
	}

    /**
     * Picks one of twelve arrow drawables by wind value. The bands are 5 units wide starting at 3,
     * and only currentWind affects the result.
     */
    public static int getWindDrawable(float currentWind, double angle)
    {
        int drawableIndex = 0;
        int [] windArrows = new int[] {R.drawable.myinfo_wind_arrow_1, R.drawable.myinfo_wind_arrow_2, R.drawable.myinfo_wind_arrow_3, R.drawable.myinfo_wind_arrow_4, R.drawable.myinfo_wind_arrow_5, R.drawable.myinfo_wind_arrow_6, R.drawable.myinfo_wind_arrow_7, R.drawable.myinfo_wind_arrow_8, R.drawable.myinfo_wind_arrow_9, R.drawable.myinfo_wind_arrow_10, R.drawable.myinfo_wind_arrow_11, R.drawable.myinfo_wind_arrow_12};
        // Values below 3, negatives included, use the first arrow. For example 10 falls in the 8
        // to 13 band, index 2, myinfo_wind_arrow_3. Anything at 53 or above uses the last arrow.
        if (currentWind < 3) drawableIndex = 0;
        else if (currentWind >= 3 && currentWind < 8) drawableIndex = 1;
        else if (currentWind >= 8 && currentWind < 13) drawableIndex = 2;
        else if (currentWind >= 13 && currentWind < 18) drawableIndex = 3;
        else if (currentWind >= 18 && currentWind < 23) drawableIndex = 4;
        else if (currentWind >= 23 && currentWind < 28) drawableIndex = 5;
        else if (currentWind >= 28 && currentWind < 33) drawableIndex = 6;
        else if (currentWind >= 33 && currentWind < 38) drawableIndex = 7;
        else if (currentWind >= 38 && currentWind < 43) drawableIndex = 8;
        else if (currentWind >= 43 && currentWind < 48) drawableIndex = 9;
        else if (currentWind >= 48 && currentWind < 53) drawableIndex = 10;
        else drawableIndex = 11;
        return windArrows[drawableIndex];
    }


    /**
     * Splits a second count into hours, minutes and seconds. For example 3725 gives {1, 2, 5}.
     */
    public static int[] parseSeconds ( long sec )
    {
        // The cast applies to sec before the division, so the arithmetic is done on an int.
        int hr = (int) sec/3600;
        int rem = (int) sec-hr*3600;
        int min = rem/60;
        rem = rem - min * 60;
        int smin = rem;
        return new int [] { hr, min, smin };
    }

    /**
     * Scales a size by densityDpi / 160, so on a 480 dpi screen a value of 12 becomes 36 pixels.
     */
    private static float spToPixel(Context c, float value){
        DisplayMetrics metrics = c.getResources().getDisplayMetrics();
        float px = value * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * Wraps the text in a span covering its whole length, using an absolute size given in pixels,
     * which is why callers pass the result of spToPixel.
     */
    private static SpannableString getValue(String value, int charSize) {
        SpannableString valueSpannable = new SpannableString(value);
        valueSpannable.setSpan(new AbsoluteSizeSpan(charSize), 0, valueSpannable.length(), 0);
        return valueSpannable;
    }

	/**
	 * Builds an "xHyM" string when the full string contains an h, case-insensitively, and
	 * otherwise a "yMzS" string. Numbers use timeNum and letters use timeSrt. A null context
	 * returns an empty builder, and timeData must not be null when context is not.
	 */
	public static SpannableStringBuilder formatSKITime(Context context, TrackInfoData timeData, int timeNum, int timeSrt) {
        SpannableStringBuilder skiTimeBuider = new SpannableStringBuilder();
        if(context != null)
        {
            SpannableString valueSpannable;
            SpannableString minutesSpannable;
            SpannableString minutesStringSpannable;
            SpannableString secondSpannable;
            SpannableString secondStringSpannable;
            if (timeData.getStringValueForKey(TrackInfoData.TrackInfoDataKey.TrackInfoDataFullString).toLowerCase().contains("h"))
            {
                valueSpannable = getValue(timeData.getStringValueForKey(TrackInfoData.TrackInfoDataKey.TrackInfoDataHourString), (int) spToPixel(context, timeNum));
                minutesSpannable = getValue("H", (int) spToPixel(context, timeSrt));
                minutesStringSpannable = getValue(timeData.getStringValueForKey(TrackInfoData.TrackInfoDataKey.TrackInfoDataMinutesString), (int) spToPixel(context, timeNum));
                secondSpannable = getValue("M", (int) spToPixel(context, timeSrt));
                skiTimeBuider.append(valueSpannable).append(minutesSpannable).append(minutesStringSpannable).append(secondSpannable);
            }
            else
            {
                minutesStringSpannable = getValue(timeData.getStringValueForKey(TrackInfoData.TrackInfoDataKey.TrackInfoDataMinutesString), (int) spToPixel(context, timeNum));
                secondSpannable = getValue("M", (int) spToPixel(context, timeSrt));
                secondStringSpannable = getValue(timeData.getStringValueForKey(TrackInfoData.TrackInfoDataKey.TrackInfoDataSecondString), (int) spToPixel(context, timeNum));
                SpannableString smin = getValue("S", (int) spToPixel(context, timeSrt));
                skiTimeBuider.append(minutesStringSpannable).append(secondSpannable).append(secondStringSpannable).append(smin);
            }
        }
        return skiTimeBuider;
    }

    /**
     * Same layout as the TrackInfoData overload, built from a raw second count. With zero hours it
     * shows minutes and seconds; otherwise it shows hours and minutes and drops the seconds.
     */
    public static SpannableStringBuilder formatSKITime(Context context, long time, int timeNum, int timeSrt) {
    	SpannableStringBuilder buider = new SpannableStringBuilder();
        if(context != null)
        {
            int[] split = parseSeconds(time);
            String hoursString;
            String minutesString;
            // Hours are zero-padded to two digits only when they already have two. For example 1
            // gives "1" and 12 gives "12".
            if (split[0] < 10) hoursString = String.format(Locale.US,"%01d", split[0]);
            else hoursString = String.format(Locale.US,"%02d", split[0]);

            // Minutes go unpadded only when there are no hours. So 125 seconds renders as 2M05S,
            // while 3725 seconds renders as 1H02M.
            if (split[1] < 10 && split[0] < 1) minutesString = String.format(Locale.US,"%01d", split[1]);
            else minutesString = String.format(Locale.US,"%02d", split[1]);
            String secondsString = String.format(Locale.US,"%02d", split[2]);



            SpannableString sp;
            SpannableString sp2;
            SpannableString sp3;
            SpannableString sp4;
            // Note the append order below: sp3 and sp4 (minutes) come before sp and sp2 (seconds).
            if (split[0] == 0) {
                sp = getValue(secondsString, (int) spToPixel(context, timeNum));
                sp2 = getValue("S", (int) spToPixel(context, timeSrt));
                sp3 = getValue(minutesString, (int) spToPixel(context, timeNum));
                sp4 = getValue("M", (int) spToPixel(context, timeSrt));
                buider.append(sp3).append(sp4).append(sp).append(sp2);
            } else {
                sp = getValue(hoursString, (int) spToPixel(context, timeNum));
                sp2 = getValue("H", (int) spToPixel(context, timeSrt));
                sp3 = getValue(minutesString, (int) spToPixel(context, timeNum));
                sp4 = getValue("M", (int) spToPixel(context, timeSrt));

                buider.append(sp).append(sp2).append(sp3).append(sp4);
            }
        }
        return buider;
    }

    @Deprecated
    public static void setSKITime(TitleBarHandler barHandler, TrackInfoData skiTime) {
        if(barHandler.getTitleBar() != null)
        {
            barHandler.setTitle(Utils.getValidDataOf(skiTime, TrackInfoData.TrackInfoDataKey.TrackInfoDataFullString));
        }
        
    }

    /**
     * Fills two value/unit pairs. Lowercase h and m are used when the full string has an hour
     * part; otherwise uppercase M and S are used with minutes and seconds.
     */
    public static void setSKITime(View view, TrackInfoData skiTime) {
        TextView skiTimeValue_1 = (TextView) view.findViewById(R.id.ski_time_val1);
        TextView skiTimeUnit_1 = (TextView) view.findViewById(R.id.ski_time_unit1);
        TextView skiTimeValue_2 = (TextView) view.findViewById(R.id.ski_time_val2);
        TextView skiTimeUnit_2 = (TextView) view.findViewById(R.id.ski_time_unit2);


        // A null skiTime short-circuits the check and takes the minutes/seconds branch.
        if(skiTime != null && Utils.getValidDataOf(skiTime, TrackInfoData.TrackInfoDataKey.TrackInfoDataFullString).toLowerCase().contains("h"))
        {
            skiTimeValue_1.setText(Utils.getValidDataOf(skiTime, TrackInfoData.TrackInfoDataKey.TrackInfoDataHourString));
            skiTimeValue_2.setText(Utils.getValidDataOf(skiTime, TrackInfoData.TrackInfoDataKey.TrackInfoDataMinutesString));
            skiTimeUnit_1.setText("h");
            skiTimeUnit_2.setText("m");
        }
        else
        {
            skiTimeValue_1.setText(Utils.getValidDataOf(skiTime, TrackInfoData.TrackInfoDataKey.TrackInfoDataMinutesString));
            skiTimeValue_2.setText(Utils.getValidDataOf(skiTime, TrackInfoData.TrackInfoDataKey.TrackInfoDataSecondString));
            skiTimeUnit_1.setText("M");
            skiTimeUnit_2.setText("S");
        }
    }

    /**
     * Writes the elevation into the dialog's "now" row, then shows or hides the five checkboxes
     * based on configurable.
     */
    public static void updateSkiAltitudeDialog(Dialog mElevationDialog, int elev, int unit, boolean configurable) {
        View nowElevationLineView = mElevationDialog.findViewById(R.id.ski_baloon_elevation_now);
        setSKIAltitude(nowElevationLineView, elev, unit);
        updateSkiAltitudeDialogCheckboxes(mElevationDialog, configurable);
    }

    private static void updateSkiAltitudeDialogCheckboxes(Dialog mElevationDialog, boolean configurable) {
        // GONE, rather than INVISIBLE, removes the checkboxes from layout, so the dialog shrinks
        // when configurable is false.
        mElevationDialog.findViewById(R.id.ski_baloon_elevation_check_ski).setVisibility(configurable ? View.VISIBLE : View.GONE);
        mElevationDialog.findViewById(R.id.ski_baloon_elevation_check_lift).setVisibility(configurable ? View.VISIBLE : View.GONE);
        mElevationDialog.findViewById(R.id.ski_baloon_elevation_check_now).setVisibility(configurable ? View.VISIBLE : View.GONE);
        mElevationDialog.findViewById(R.id.ski_baloon_elevation_check_min).setVisibility(configurable ? View.VISIBLE : View.GONE);
        mElevationDialog.findViewById(R.id.ski_baloon_elevation_check_max).setVisibility(configurable ? View.VISIBLE : View.GONE);
    }

    public static void setSKIAltitude(View view, int elev, int unit) {
        TextView elevation = (TextView) view.findViewById(R.id.elevation_text);
        TextView elevationUnit = (TextView) view.findViewById(R.id.elevation_unit);
        // The converted altitude is truncated to a whole number before display.
        elevation.setText(String.valueOf((int)convertAltitudeValue(elev, unit)));
        elevationUnit.setText(Utils.getSKIDistanceLabel(unit));
    }
    /**
     * The unit text comes from the data itself. When elev is null it falls back to the label for
     * the given unit.
     */
    public static void setSKIAltitude(View view, TrackInfoData elev, int unit) {
        TextView elevation = (TextView) view.findViewById(R.id.elevation_text);
        TextView elevationUnit = (TextView) view.findViewById(R.id.elevation_unit);

        String s = elev == null ? Utils.getSKIDistanceLabel(unit) : elev.getStringValueForKey(TrackInfoData.TrackInfoDataKey.TrackInfoDataUnitString);
        elevation.setText(Utils.getValidDataOf(elev, TrackInfoData.TrackInfoDataKey.TrackInfoDataIntegerString));
        elevationUnit.setText(s);
    }

    public static void setDurationLabel(TextView view, TrackInfoData duration) {
        String text = Utils.getValidDataOf(duration, TrackInfoData.TrackInfoDataKey.TrackInfoDataFullString);
        // The full string is parsed as HTML, so any markup in it is rendered instead of being
        // shown as text.
        view.setText(Html.fromHtml(text));
    }

    public static void setSpeedLabel(TextView view, TrackInfoData speed) {
        // This setter and the two below dereference their data directly, so a null TrackInfoData
        // is not accepted here.
        view.setText(speed.getStringValueForKey(TrackInfoData.TrackInfoDataKey.TrackInfoDataFullString));
    }

    public static void setDistanceLabel(TextView view, TrackInfoData distance) {
        view.setText(distance.getStringValueForKey(TrackInfoData.TrackInfoDataKey.TrackInfoDataFullString));
    }

    public static void setVerticalLabel(TextView view, TrackInfoData vertical) {
        view.setText(vertical.getStringValueForKey(TrackInfoData.TrackInfoDataKey.TrackInfoDataFullString));
    }

    /**
     * Shows the converted speed as an integer part and one truncated decimal digit, then sets the
     * checkbox visibility. For example 12.37 shows as "12" and ".3".
     */
    public static void updateSkiCurrentSpeedDialog(Dialog mSpeedDialog, double currentSpeed, int distanceUnits, boolean configurable) {
        double convertSpeedValue     = convertSpeedValue((float)currentSpeed, distanceUnits);
        int tmpInt = (int)convertSpeedValue;
        // Multiplying the remainder by 10 and casting truncates rather than rounds, so 12.99 shows
        // ".9".
        int tmpDeg = (int)((convertSpeedValue - tmpInt) * 10);

        TextView nowCurrentSpeedInteger = (TextView) mSpeedDialog.findViewById(R.id.now_speed_int_value);
        nowCurrentSpeedInteger.setText(String.valueOf(tmpInt));
        TextView nowCurrentSpeedDeg = (TextView) mSpeedDialog.findViewById(R.id.now_speed_deg_value);
        nowCurrentSpeedDeg.setText(".".concat(String.valueOf(tmpDeg)));
        TextView nowCurrentSpeedUnit = (TextView) mSpeedDialog.findViewById(R.id.now_speed_unit_value);
        nowCurrentSpeedUnit.setText(Utils.getSpeedLabel(distanceUnits));

        updateSkiSpeedDialogCheckboxes(mSpeedDialog, configurable);

    }

    /**
     * Same integer-plus-one-digit split as the dialog version, written into the max speed views of
     * v without touching any checkboxes.
     */
    public static void setSKICurrentSpeed(View v, double currentSpeed, int distanceUnits) {
        TextView maxSpeedBig = (TextView) v.findViewById(R.id.max_speed_value);
        TextView maxSpeedLittle = (TextView) v.findViewById(R.id.max_speed_dec_value);
        TextView maxSpeedUnit = (TextView) v.findViewById(R.id.max_speed_unit);
        double convertSpeedValue     = convertSpeedValue((float)currentSpeed, distanceUnits);
        int tmpInt = (int)convertSpeedValue;
        int tmpDeg = (int)((convertSpeedValue - tmpInt) * 10);
        maxSpeedBig.setText(String.valueOf(tmpInt));
        maxSpeedLittle.setText(".".concat(String.valueOf(tmpDeg)));
        maxSpeedUnit.setText(Utils.getSpeedLabel(distanceUnits));

    }

    @Deprecated
    public static void setSKIMaxSpeed(View v, TrackInfoData maxSpeed, int distanceUnits) {
        TextView maxSpeedBig = (TextView) v.findViewById(R.id.max_speed_value);
        TextView maxSpeedLittle = (TextView) v.findViewById(R.id.max_speed_dec_value);
        TextView maxSpeedUnit = (TextView) v.findViewById(R.id.max_speed_unit);

        String unit = maxSpeed == null ? Utils.getSpeedLabel(distanceUnits) : maxSpeed.getStringValueForKey(TrackInfoData.TrackInfoDataKey.TrackInfoDataUnitString);
        String formattedValueInteger = Utils.getValidDataOf(maxSpeed, TrackInfoData.TrackInfoDataKey.TrackInfoDataIntegerString);
        maxSpeedBig.setText(formattedValueInteger);
        maxSpeedLittle.setText(".".concat(Utils.getValidDataOf(maxSpeed, TrackInfoData.TrackInfoDataKey.TrackInfoDataFractionalString)));
        // The decimal part is hidden once the integer string reaches four characters. For example
        // "1234" shows no fraction, while "999" still shows one.
        maxSpeedLittle.setVisibility(formattedValueInteger.length()>=4?View.GONE:View.VISIBLE);
        maxSpeedUnit.setText(unit);
    }



    /**
     * Fills the distance value, decimal and unit views from the data. Like setSKIMaxSpeed, it
     * hides the decimal when the integer part has four or more characters.
     */
    public static void setSKIDistance(View view, TrackInfoData skiDistance, int distanceUnits) {
        TextView skiDistanceValue = (TextView) view.findViewById(R.id.ski_distance_val);
        TextView skiDistanceDec = (TextView) view.findViewById(R.id.ski_distance_val_dec);
        TextView skiDistanceUnit = (TextView) view.findViewById(R.id.ski_distance_unit);

        String integer = Utils.getValidDataOf(skiDistance, TrackInfoData.TrackInfoDataKey.TrackInfoDataIntegerString);
        skiDistanceValue.setText(integer);
        skiDistanceDec.setText(".".concat(Utils.getValidDataOf(skiDistance, TrackInfoData.TrackInfoDataKey.TrackInfoDataFractionalString)));
        skiDistanceDec.setVisibility(integer.length()>=4?View.GONE:View.VISIBLE);
        skiDistanceUnit.setText(skiDistance == null ? Utils.getDistanceLabel(distanceUnits) : skiDistance.getStringValueForKey(TrackInfoData.TrackInfoDataKey.TrackInfoDataUnitString));
    }
    @Deprecated
    public static void setSKIDistance(View view, double currentDistance, int distanceUnits) {
        TextView skiDistanceValue = (TextView) view.findViewById(R.id.ski_distance_val);
        TextView skiDistanceDec = (TextView) view.findViewById(R.id.ski_distance_val_dec);
        TextView skiDistanceUnit = (TextView) view.findViewById(R.id.ski_distance_unit);
        double convertDistance = Utils.convertDistance(distanceUnits, (float)currentDistance);
        int tmpInt = (int)convertDistance;
        int tmpDeg = (int)((convertDistance - tmpInt) * 10);
        skiDistanceValue.setText(String.valueOf(tmpInt));
        skiDistanceDec.setText(".".concat(String.valueOf(tmpDeg)));
        skiDistanceUnit.setText(Utils.getDistanceLabel(distanceUnits));
    }


    /**
     * Shows only the integer string of the data. The unit comes from the data, or from the
     * distance label for the given units when data is null.
     */
    public static void setSKIVerticalValues(View view, TrackInfoData data, int distanceUnits) {
        TextView skiVerticalValue = (TextView) view.findViewById(R.id.ski_vertical_val);
        TextView skiVerticalUnit = (TextView) view.findViewById(R.id.ski_vertical_unit);

        String value = Utils.getValidDataOf(data, TrackInfoData.TrackInfoDataKey.TrackInfoDataIntegerString);

        skiVerticalValue.setText(value);
        skiVerticalUnit.setText(data == null ? Utils.getSKIDistanceLabel(distanceUnits) : data.getStringValueForKey(TrackInfoData.TrackInfoDataKey.TrackInfoDataUnitString));
    }
}
