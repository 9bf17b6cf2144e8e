/*
 * Holds one displayable track value of a single category, split into string pieces such as integer
 * part, fractional part, unit and date or time fields, plus a percentage. getStringValueForKey
 * returns the full string for the full-string key whatever the type. For every other key it uses
 * the type to pick one of three field groups: measure (speed, distance, elevation, degree),
 * duration, or date/time. The type, percentage and string pieces have private setters only, and
 * every piece defaults to an empty string, so unset keys return "" rather than null.
 */
package it.brinotor.track;

import java.io.Serializable;

public class TrackInfoData implements Serializable  {
	private static final long serialVersionUID = -2400680649510129193L;

	// track info data type
	public enum TrackInfoDataType 
	{
	    /**
	     * Each value field equals the constant's declaration position, and setType relies on this
	     * because it indexes values() by position, not by value.
	     */
	    UNKNOWN(0),
	    SPEED(1),
	    DISTANCE(2),
	    ELEVATION(3),
	    DURATION(4),
	    DATE_TIME(5),
	    COUNT(6),
	    DEGREE(7);
	    private int value;

	    private TrackInfoDataType(int value) {
	        this.value = value;
	        }
	    public int getValue() { 
	    	return value; 
	    	}
	}
	
	//track info data keys
	public enum TrackInfoDataKey
	{
		/**
		 * The full-string key is answered directly by getStringValueForKey; every other key is
		 * looked up within the group chosen by the type.
		 */
		TrackInfoDataFullString,
		TrackInfoDataIntegerString,
		TrackInfoDataFractionalString,
		TrackInfoDataUnitString,
		TrackInfoDataYearString,
		TrackInfoDataMonthString,
		TrackInfoDataDayString,
		TrackInfoDataHourString,
		TrackInfoDataMinutesString,
		TrackInfoDataSecondString
	}

	//The type
	private TrackInfoDataType trackInfoDataType = TrackInfoDataType.UNKNOWN;


	//util default variables for string keys
	private String stringValueTrackInfoDataFullString = "";
	/**
	 * Measure group, read when the type is SPEED, DISTANCE, ELEVATION or DEGREE.
	 */
	private String measureStringTrackInfoDataIntegerString = "";
	private String measureStringTrackInfoDataFractionalString = "";
	private String measureStringTrackInfoDataUnitString = "";
	private String measureStringTrackInfoDataYearString = "";
	private String measureStringTrackInfoDataMonthString = "";
	private String measureStringTrackInfoDataDayString = "";
	private String measureStringTrackInfoDataHourString = "";
	private String measureStringTrackInfoDataMinutesString = "";
	private String measureStringTrackInfoDataSecondString = "";

	/**
	 * Duration group, read only when the type is DURATION.
	 */
	private String durationStringTrackInfoDataIntegerString = "";
	private String durationStringTrackInfoDataFractionalString = "";
	private String durationStringTrackInfoDataUnitString = "";
	private String durationStringTrackInfoDataYearString = "";
	private String durationStringTrackInfoDataMonthString = "";
	private String durationStringTrackInfoDataDayString = "";
	private String durationStringTrackInfoDataHourString = "";
	private String durationStringTrackInfoDataMinutesString = "";
	private String durationStringTrackInfoDataSecondString = "";

	/**
	 * Date group, read only when the type is DATE_TIME.
	 */
	private String dateStringTrackInfoDataIntegerString = "";
	private String dateStringTrackInfoDataFractionalString = "";
	private String dateStringTrackInfoDataUnitString = "";
	private String dateStringTrackInfoDataYearString = "";
	private String dateStringTrackInfoDataMonthString = "";
	private String dateStringTrackInfoDataDayString = "";
	private String dateStringTrackInfoDataHourString = "";
	private String dateStringTrackInfoDataMinutesString = "";
	private String dateStringTrackInfoDataSecondString = "";
	
	//percentage
	private float percentage = 0;
	
	// return value of trackInfoDataType
	public TrackInfoDataType getType() {
		return (this.trackInfoDataType);
	}
	
	//private set value of trackInfoDataType. They are set internally 
	private void setType(int trackInfoDataType_) {
		// Maps an index to a constant by declaration order, e.g. 3 gives ELEVATION. An index below
		// 0 or above 7 throws ArrayIndexOutOfBoundsException.
		this.trackInfoDataType = TrackInfoDataType.values()[trackInfoDataType_];
	}
	
	// return value of percentage
	public float getPercentage() {
		return (this.percentage);
	}
	
	//private set of percentage value. They are set internally 
	private void setPercentage(float percentage_) {
		this.percentage = percentage_;
	}
	
	//get the text value for key
	//inKey is the key for string
	//return the value stored for inKey 
	public String getStringValueForKey (final TrackInfoDataKey inKey )
	{
		String outString = "";

		// The full string is checked before the type, so it is returned even for UNKNOWN or COUNT.
		if (inKey == TrackInfoDataKey.TrackInfoDataFullString)
			outString = stringValueTrackInfoDataFullString;
		else
		{
			// UNKNOWN and COUNT reach the default branch, so every key except the full string
			// gives "" for them.
			switch (this.trackInfoDataType)
			{
				case SPEED:
					outString =  getMeasureStringForKey (inKey);
					break;
				case DISTANCE:
					outString =  getMeasureStringForKey (inKey);
					break;
				case ELEVATION:
					outString =  getMeasureStringForKey (inKey);
					break;
				case DURATION:
					outString =  getDurationStringForKey (inKey);
					break;
				case DATE_TIME:
					outString =  getDateStringForKey (inKey);
					break;
				// DEGREE shares the measure group with the three measure types.
				case DEGREE:
                    outString =  getMeasureStringForKey (inKey);
                    break;
				default:
					break;
			}
		}
		return outString;
	}
	
	private void setFullString (final String inStringFull )
	{
		stringValueTrackInfoDataFullString = inStringFull;

	}
	
	private String getMeasureStringForKey (final TrackInfoDataKey inKey )
	{
		String outString = "";

		// Maps a key to its measure field. The full-string key falls through to the default and
		// yields "", because that value lives outside this group.
		switch (inKey)
		{
		case TrackInfoDataDayString:
			outString = measureStringTrackInfoDataDayString;
			break;

		case TrackInfoDataFractionalString:

			outString = measureStringTrackInfoDataFractionalString;
			break;

		case TrackInfoDataHourString:

			outString = measureStringTrackInfoDataHourString;
			break;

		case TrackInfoDataIntegerString:

			outString = measureStringTrackInfoDataIntegerString;
			break;

		case TrackInfoDataMinutesString:

			outString = measureStringTrackInfoDataMinutesString;
			break;

		case TrackInfoDataMonthString:

			outString = measureStringTrackInfoDataMonthString;
			break;

		case TrackInfoDataSecondString:

			outString = measureStringTrackInfoDataSecondString;
			break;

		case TrackInfoDataUnitString:

			outString = measureStringTrackInfoDataUnitString;
			break;

		case TrackInfoDataYearString:

			outString = measureStringTrackInfoDataYearString;
			break;

		case TrackInfoDataFullString:
		default:
			break;
		}

		return outString;
	}
	
	/**
	 * Parameters follow the alphabetical order of the key names (day, fractional, hour, integer,
	 * minutes, month, second, unit, year), not the order of the fields. Callers must pass them in
	 * this order, or pieces end up under the wrong keys.
	 */
	private void setMeasureStringForKey (final String inDayString, final String inFracString, final String inHourString,
			final String inIntegerString, final String inMinutesString,
			final String inMonthString, final String inSecondString,
			final String inUnitString, final String inYearString )
	{
		measureStringTrackInfoDataIntegerString = inIntegerString;
		measureStringTrackInfoDataFractionalString = inFracString;
		measureStringTrackInfoDataUnitString = inUnitString;
		measureStringTrackInfoDataYearString = inYearString;
		measureStringTrackInfoDataMonthString = inMonthString;
		measureStringTrackInfoDataDayString = inDayString;
		measureStringTrackInfoDataHourString = inHourString;
		measureStringTrackInfoDataMinutesString = inMinutesString;
		measureStringTrackInfoDataSecondString = inSecondString;
	}
	
	private String getDurationStringForKey (final TrackInfoDataKey inKey )
	{
		String outString = "";

		// Same key-to-field mapping as the measure lookup, applied to the duration group. The
		// full-string key again gives "".
		switch (inKey)
		{
		case TrackInfoDataDayString:
			outString = durationStringTrackInfoDataDayString;
			break;

		case TrackInfoDataFractionalString:
			outString = durationStringTrackInfoDataFractionalString;
			break;

		case TrackInfoDataHourString:
			outString = durationStringTrackInfoDataHourString;
			break;

		case TrackInfoDataIntegerString:
			outString = durationStringTrackInfoDataIntegerString;
			break;

		case TrackInfoDataMinutesString:
			outString = durationStringTrackInfoDataMinutesString;
			break;

		case TrackInfoDataMonthString:
			outString = durationStringTrackInfoDataMonthString;
			break;

		case TrackInfoDataSecondString:
			outString = durationStringTrackInfoDataSecondString;
			break;

		case TrackInfoDataUnitString:
			outString = durationStringTrackInfoDataUnitString;
			break;

		case TrackInfoDataYearString:
			outString = durationStringTrackInfoDataYearString;
			break;

		case TrackInfoDataFullString:
		default:
			break;
		}

		return outString;
	}
	
	/**
	 * Takes the same alphabetical parameter order as setMeasureStringForKey and overwrites all
	 * nine duration fields at once.
	 */
	private void setDurationStringForKey (final String inDayString, final String inFracString, final String inHourString,
			final String inIntegerString, final String inMinutesString,
			final String inMonthString, final String inSecondString,
			final String inUnitString, final String inYearString )
	{
		durationStringTrackInfoDataIntegerString = inIntegerString;
		durationStringTrackInfoDataFractionalString = inFracString;
		durationStringTrackInfoDataUnitString = inUnitString;
		durationStringTrackInfoDataYearString = inYearString;
		durationStringTrackInfoDataMonthString = inMonthString;
		durationStringTrackInfoDataDayString = inDayString;
		durationStringTrackInfoDataHourString = inHourString;
		durationStringTrackInfoDataMinutesString = inMinutesString;
		durationStringTrackInfoDataSecondString = inSecondString;

	}
	
	private String getDateStringForKey (final TrackInfoDataKey inKey )
	{

		String outString = "";

		// Same mapping for the date group; the full-string key gives "".
		switch (inKey)
		{
		case TrackInfoDataDayString:
			outString = dateStringTrackInfoDataDayString;
			break;

		case TrackInfoDataFractionalString:
			outString = dateStringTrackInfoDataFractionalString;
			break;

		case TrackInfoDataHourString:
			outString = dateStringTrackInfoDataHourString;
			break;

		case TrackInfoDataIntegerString:
			outString = dateStringTrackInfoDataIntegerString;
			break;

		case TrackInfoDataMinutesString:
			outString = dateStringTrackInfoDataMinutesString;
			break;

		case TrackInfoDataMonthString:
			outString = dateStringTrackInfoDataMonthString;
			break;

		case TrackInfoDataSecondString:
			outString = dateStringTrackInfoDataSecondString;
			break;

		case TrackInfoDataUnitString:
			outString = dateStringTrackInfoDataUnitString;
			break;

		case TrackInfoDataYearString:
			outString = dateStringTrackInfoDataYearString;
			break;

		case TrackInfoDataFullString:
		default:

			break;
		}

		return outString;
	}
	
	/**
	 * Takes the same alphabetical parameter order and replaces all nine date fields in one call,
	 * so no piece keeps an earlier value.
	 */
	private void setDateStringForKey (final String inDayString, final String inFracString, final String inHourString,
			final String inIntegerString, final String inMinutesString,
			final String inMonthString, final String inSecondString,
			final String inUnitString, final String inYearString )
	{

		dateStringTrackInfoDataIntegerString = inIntegerString;
		dateStringTrackInfoDataFractionalString = inFracString;
		dateStringTrackInfoDataUnitString = inUnitString;
		dateStringTrackInfoDataYearString = inYearString;
		dateStringTrackInfoDataMonthString = inMonthString;
		dateStringTrackInfoDataDayString = inDayString;
		dateStringTrackInfoDataHourString = inHourString;
		dateStringTrackInfoDataMinutesString = inMinutesString;
		dateStringTrackInfoDataSecondString = inSecondString;
	}
}
