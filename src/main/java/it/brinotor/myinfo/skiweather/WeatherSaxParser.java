/*
 * Reads a ski snow report XML stream through SAX callbacks and builds a list of resort items, each
 * carrying its stations and weather forecasts. startElement opens a resort, station list, station
 * or weather object; characters gathers element text, but only while a resort is open; endElement
 * files finished objects into their lists and copies the text into the matching field by tag name,
 * converting dates with skiDateString. Coordinates are held on the parser until the resort closes,
 * when a copy of the resort is stored and duplicates are moved sideways on the map. getResults is
 * read once parsing has ended.
 */
package it.brinotor.myinfo.skiweather;

import android.graphics.Point;
import android.location.Location;
import android.util.Log;

import it.brinotor.nativelib.NavManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WeatherSaxParser extends DefaultHandler {
	private static final String TAG = WeatherSaxParser.class.getSimpleName();

    /**
     * True while inside the snow report part; it starts true and turns false when snowreport
     * closes, after which a station tag is read as a text field of a weather entry instead of a
     * station element.
     */
    boolean processingSnowReport = true;
    /**
     * Text gathered since the last start tag; it is reset only in startElement, so at a closing
     * tag that follows nested elements it still holds the last child's text plus surrounding
     * whitespace.
     */
    String currentString;
	/**
	 * Coordinates of the open resort are kept here rather than on the resort and reset to 0.0 once
	 * it is stored, so a resort with no latitude or longitude tag ends up at 0.0.
	 */
	double currentLatitude = 0.0;
	double currentLongitude = 0.0;
 	NaviItemAppSkiResort currentResort = null;
    SkiStationObject currentStation = null;
    /**
     * Weather entries of the open resort; replaced with a fresh Vector at each resort start tag.
     */
    Vector<SkiWeatherObject> weatherList;
 	SkiWeatherObject currentWeather = null;

	/**
	 * Finished resorts in document order, returned by getResults.
	 */
	Vector<NaviItemAppSkiResort> resortsParsedArray = new Vector<NaviItemAppSkiResort>();
	// How many duplicates were already shifted away from each original position.
	Map<String, Integer> shiftsByPosition = new HashMap<String, Integer>();
 
    public WeatherSaxParser() {
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
    }
 
    /**
     * Starts a new resort, station list, station or weather entry depending on the opened tag.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
    	// Clearing the buffer here gives each leaf element's text an empty start.
    	currentString = ""; 
    	String currentTagName = qName;
		if (currentTagName.equalsIgnoreCase("snowreport")==true) {
            processingSnowReport = true;
        }

		if (currentTagName.equalsIgnoreCase("resort")==true) {
		 	weatherList = new Vector<SkiWeatherObject>();
			String attributeResortName = attributes.getValue("name");
			if (attributeResortName != null) {
				// Hyphens in the name become spaces, e.g. "North-Peak" gives "North Peak".
				attributeResortName = attributeResortName.replaceAll("-", " ");
			}
			String attributeResortId = attributes.getValue("id");
        	// A resort needs both name and id; otherwise currentResort stays as it was, normally
        	// null after the previous resort closed, and its child text is not collected.
        	if ( (attributeResortName != null) && (attributeResortId != null) ) {
        		currentResort = new NaviItemAppSkiResort(attributeResortId);
        	 	// Preset to -1.0 so a resort without a snowfall_cm tag, or with an unparsable one,
        	 	// reads as -1.0.
        	 	currentResort.snowfall_height = -1.0;
        		currentResort.itemName = attributeResortName;
        	}
		} else if (currentTagName.equalsIgnoreCase("stations")==true) {
            if (currentResort != null) {
                // The station list exists only after a stations tag; without it, closing station
                // tags add nothing.
                currentResort.stationList = new Vector<SkiStationObject>();
            }
        } else if (currentTagName.equalsIgnoreCase("station")==true) {
            String attributeStationId = attributes.getValue("id");
            if ( attributeStationId != null ) {
                currentStation = new SkiStationObject(attributeStationId);
            } else if (currentWeather!=null) {
            }
        } else if (currentTagName.equalsIgnoreCase("weather")==true) {
            // Weather entries start with an empty id; the station text inside the forecast fills
            // id_station later.
            currentWeather = new SkiWeatherObject("");
        }
    	
    }
 
    /**
     * Stores the text collected for the closed tag into the current resort, station or weather entry,
     * and adds finished stations, weather entries and resorts to their lists.
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
		if (qName != null && qName.equalsIgnoreCase("snowreport")==true) {
            processingSnowReport = false;
        }   
        // During the snow report, a closing station tag appends the current station object to the
        // open resort's list.
        if ( (processingSnowReport==true) && (qName.equalsIgnoreCase("station")==true) ) {
        	if (currentResort != null && currentResort.stationList != null) {
        		currentResort.stationList.add(currentStation);
        	}
        } else if (qName.equalsIgnoreCase("weather")==true) {
        	if (currentWeather!=null) {
                // A new SkiWeatherObject built from currentWeather goes into the list, and
                // clearing currentWeather makes the weather field branches below, which test for
                // null, ignore further weather tags until the next weather start.
                SkiWeatherObject weatherToAdd = new SkiWeatherObject(currentWeather);
                weatherList.addElement(weatherToAdd);
                currentWeather = null;
            }
        } else if (qName.equalsIgnoreCase("weather_forecasts")==true) {
        	// Closing the forecast block drops any unfinished weather entry.
        	if (currentWeather!=null) {
                currentWeather = null;
            }
        }
  
    	String currentTagName = qName;
    	// Trimming and removing line breaks means whitespace-only text skips the whole block
    	// below, including the resort close handling.
    	String newString = currentString.trim().replaceAll("[\n\r]", "");
        if ( (newString != null) && (newString.isEmpty() == false) ) {
			// resort tags
    		if (currentTagName.equalsIgnoreCase("is_open")==true) {
				// Only YES, in any letter case, counts as open (1); any other text gives 0.
				int isOpen = (newString.toUpperCase().equals("YES")==true) ? 1 : 0;
				currentResort.resort_isopen = isOpen;
    		} else if (currentTagName.equalsIgnoreCase("latitude")==true) {
    			try {
        			currentLatitude  = Double.parseDouble(newString);
    			} catch (Exception e) {
    				currentLatitude = 0.0;
    			}
    		} else if (currentTagName.equalsIgnoreCase("longitude")==true) {
    			try {
        			currentLongitude = Double.parseDouble(newString);
    			} catch (Exception e) {
    				currentLongitude = 0.0;
    			}
    		} else if (currentTagName.equalsIgnoreCase("total_lifts")==true) {
    			try {
        			// An unparsable lift count becomes -1, while the unparsable slope counts below
        			// become 0.
        			currentResort.lifts_total = Integer.parseInt(newString);
    			} catch (Exception e) {
    				currentResort.lifts_total = -1;
    			}
    		} else if (currentTagName.equalsIgnoreCase("open_lifts")==true) {
    			try {
        			currentResort.lifts_open = Integer.parseInt(newString);
    			} catch (Exception e) {
    				currentResort.lifts_open = -1;
    			}
    		} else if (currentTagName.equalsIgnoreCase("total_slopes")==true) {
    			try {
        			currentResort.trails_total = Integer.parseInt(newString);
    			} catch (Exception e) {
    				currentResort.trails_total = 0;
    			}
    		} else if (currentTagName.equalsIgnoreCase("open_slopes")==true) {
    			try {
             		currentResort.trails_open = Integer.parseInt(newString);
    			} catch (Exception e) {
    				currentResort.trails_open = 0;
    			}
    		} else if (currentTagName.equalsIgnoreCase("snowfall_cm")==true) {
    			try {
          			currentResort.snowfall_height = Double.parseDouble(newString);
    			} catch (Exception e) {
    				currentResort.snowfall_height = -1.0;
    			}
    		} else if (currentTagName.equalsIgnoreCase("snowfall_date")==true) {
    			// Dates are parsed from the untrimmed buffer; skiDateString splits on spaces and
    			// trims each part itself.
    			Date d = skiDateString(currentString);
				currentResort.last_snowfall_date = d;
    		} else if (currentTagName.equalsIgnoreCase("timestamp")==true) {
				currentResort.timestamp = skiDateString(currentString);
    			skiDateString(currentString);
    		} else  if ( (currentTagName.equalsIgnoreCase("altitude")==true) && (currentStation != null) ) {
    			try {
             		currentStation.altitude = Double.parseDouble(newString);
    			} catch (Exception e) {
    				currentStation.altitude = 0.0;
    			}
    		} else if ( (currentTagName.equalsIgnoreCase("total_snow_cm")==true) && (currentStation != null) ) {
    			try {
             		currentStation.totalSnowOnStation = Double.parseDouble(newString);
    			} catch (Exception e) {
    				currentStation.totalSnowOnStation = -1.0;
    			}
    		} else if (currentTagName.equalsIgnoreCase("station")==true) {
    			// Once the snow report is closed, a station tag carries the station id of the
    			// current weather entry.
    			if ( processingSnowReport==false ) {
    				currentWeather.id_station = currentString;
    			}
    		
	    		// weather tags
    		} else if (currentTagName.equalsIgnoreCase("timefrom")==true && currentWeather!=null) {
				currentWeather.timeFrom = skiDateString(currentString);
    		} else if (currentTagName.equalsIgnoreCase("timeto")==true && currentWeather!=null) {
	    		currentWeather.timeTo = skiDateString(currentString);
    		} else if (currentTagName.equalsIgnoreCase("weather_symbol")==true && currentWeather!=null) {
    			currentWeather.weatherSymbol = currentString;
    		} else if (currentTagName.equalsIgnoreCase("temperature_c")==true && currentWeather!=null) {
    			try {
         			currentWeather.temperature = Double.parseDouble(newString);
    			} catch (Exception e) {
    				currentWeather.temperature = 0.0;
    			}
    		} else if (currentTagName.equalsIgnoreCase("winddirection_name")==true && currentWeather!=null) {
    			currentWeather.windDirection = newString;
    		} else if (currentTagName.equalsIgnoreCase("windspeed_mps")==true && currentWeather!=null) {
    			try {
     			currentWeather.windSpeed = Double.parseDouble(newString);
    			} catch (Exception e) {
    				currentWeather.windSpeed = 0.0;
    			}
    		}

            // Because currentString is not cleared at end tags, this branch runs when the text of
            // the resort's last child element is non-empty; the stored resort is a new object
            // built from currentResort, given the coordinates and a new Vector holding the same
            // weather elements.
            if ( qName.equalsIgnoreCase("resort")==true && currentResort!=null ) {
           		NaviItemAppSkiResort resortToAdd = new NaviItemAppSkiResort(currentResort);
           		resortToAdd.currentLatitude = currentLatitude;
           		resortToAdd.currentLongitude = currentLongitude;
        		resortToAdd.weatherList = new Vector<SkiWeatherObject>(this.weatherList);
    			// contains compares with the equals of NaviItemAppSkiResort, so that class decides
    			// what counts as a duplicate.
    			if ( resortsParsedArray.contains(resortToAdd)==true ) {
                    // shift a duplicate resort sideways so it doesn't overlap the one already added
                    Location loc = new Location("");
                    loc.setLatitude(resortToAdd.currentLatitude);
                    loc.setLongitude(resortToAdd.currentLongitude);
                    Point tmp = NavManager.latLongToMm(loc);
                    // The shift is 2000 units along x per copy already added, in NavManager's
                    // projected coordinates, then converted back to latitude and longitude.
                    String position = resortToAdd.currentLatitude + "," + resortToAdd.currentLongitude;
                    // The key is the resort's unshifted position, so duplicates at one spot move
                    // further each time: the first by 2000, the next by 4000, and so on, with the
                    // count stored back for the next duplicate.
                    Integer shifted = shiftsByPosition.get(position);
                    int copies = (shifted == null) ? 1 : shifted + 1;
                    shiftsByPosition.put(position, copies);
                    int delta = 2000 * copies;
                    tmp.x += delta;
                	loc = NavManager.mMtoLatLong(tmp);
           			resortToAdd.currentLatitude = loc.getLatitude();
           			resortToAdd.currentLongitude = loc.getLongitude();
    			}
    			resortsParsedArray.addElement(resortToAdd);
    			// Resetting the shared coordinates and currentResort ends the resort; characters
    			// ignores text until the next resort start that has both name and id.
    			currentLatitude = 0.0;
    			currentLongitude = 0.0;
                currentResort = null;
            }
    	}

    }
 
    /**
     * Collects the element text while a resort is being parsed.
     */
    @Override
    public void characters(char ch[], int start, int length) throws SAXException {
  		// SAX may split one text node across several calls, so chunks are appended; text outside a
  		// resort is dropped.
  		if (currentResort != null) {
    		String string = new String(ch, start, length);
        	currentString += string;
     	}
    }
    
    /**
     * Returns the parser's own Vector, not a copy.
     */
    public Vector<NaviItemAppSkiResort> getResults() {
        return resortsParsedArray;
    }

    /**
     * Turns text like "15-JAN-13 03.45.00 PM +01:00" into a Date: space-separated tokens are read
     * by position as date, time, AM/PM and zone, then reassembled into a string for
     * SimpleDateFormat. A single token yields midnight of that date in the default time zone; a
     * parse failure is logged and gives null.
     */
    public Date skiDateString(String inputDateString) {
        int day = 0;
        int month = 0;
        int year = 0;
        int hour = 0;
        int minute = 0;
        String hourFromGMT = "";
        String minuteFromGMT = "";
        String charSign = "";
        Date resultDate = null;
        String tmpString;
        // Rebuilt on each call; lookups are case-sensitive, so a month other than these upper-case
        // abbreviations falls back to January.
        Map<String, String> months = new HashMap<String, String>();
        months.put("JAN", "01");
        months.put("FEB", "02");
        months.put("MAR", "03");
        months.put("APR", "04");
        months.put("MAY", "05");
        months.put("JUN", "06");
        months.put("JUL", "07");
        months.put("AUG", "08");
        months.put("SEP", "09");
        months.put("OCT", "10");
        months.put("NOV", "11");
        months.put("DEC", "12");
        

        StringTokenizer tokens = new StringTokenizer(inputDateString, " ");
        int tokenIndex = 0; //the index of the token (which part of the date describes)
        while (tokens.hasMoreElements()) { //parsing every token...
            String subString = tokens.nextToken();
            if (tokenIndex == 0) {
                StringTokenizer monthParser = new StringTokenizer(subString, "-");
                // Fewer than three dash-separated parts leave day, month and year at 0.
                if (monthParser.countTokens() >= 3) {
                   String element = (String) monthParser.nextElement();
                   element = element.trim();
                   element = element.replaceAll("[\n\r]", "");
                   // The day is parsed outside any try, so a non-numeric day throws
                   // NumberFormatException to the caller.
                   day = Integer.parseInt(element);
                   element = (String) monthParser.nextElement();
                   element = element.trim();
                   element = element.replaceAll("[\n\r]", "");
                   element = months.get(element);
                   if (element == null) element = "01";
                   month = Integer.parseInt(element);
                   
                   element = (String) monthParser.nextElement();
                   element = element.trim();
                   element = element.replaceAll("[\n\r]", "");
                   
                   try {
	                   // A two-digit year is counted from 2000, e.g. 13 gives 2013; a bad year is
	                   // printed and leaves year at 0.
	                   if(element.length() == 2)
	                	   year = Integer.parseInt(element)+2000;
	                   else
	                	   year = Integer.parseInt(element);                	   
                   }catch(Exception e){
                	   e.printStackTrace();
                   }
                }
            } else if (tokenIndex == 1) {
                StringTokenizer timeParser = new StringTokenizer(subString, ".");
                try {
	                if (timeParser.countTokens() >= 3) {
	                    String element = (String) timeParser.nextElement();
	                    element = element.trim();
	                    element = element.replaceAll("[\n\r]", "");
	                    hour = Integer.parseInt(element);
	                    element = (String) timeParser.nextElement();
	                    element = element.trim();
	                    element = element.replaceAll("[\n\r]", "");
	                    minute = Integer.parseInt(element);
	                    element = (String) timeParser.nextElement();
	                    element = element.trim();
	                    element = element.replaceAll("[\n\r]", "");
	                    // Seconds are parsed but discarded; a bad value only reaches the log
	                    // below, after hour and minute are already set.
	                    Integer.parseInt(element);                	    
	                }
                }catch (Exception e){
                	Log.e(TAG, "Exception:"+e.toString(), e);
                }
            } else if (tokenIndex == 2) {
                // PM adds 12 only below 12, so "12 PM" stays 12 and "03 PM" becomes 15; "12 AM" is 0.
                if ( subString.equalsIgnoreCase("PM") == true && hour < 12 ) {
                	hour+=12;
                } else if ( subString.equalsIgnoreCase("AM") == true && hour == 12 ) {
                	hour = 0;
                }
            } else if (tokenIndex == 3) {
                StringTokenizer timeZoneParser = new StringTokenizer(subString, ":");
                if (timeZoneParser.countTokens() >= 2) {
                    //first: +03 - second: 00
                    String element = (String) timeZoneParser.nextElement(); //this is +03
                    element = element.trim();
                    element = element.replaceAll("[\n\r]", "");
                    // The zone hour is the two characters after the sign, so the first part must
                    // be at least three characters long, as in +03.
                    hourFromGMT = element.substring(1, 3); //this is 03
                    charSign = element.substring(0, 1); //GMT time sign (+ or -)
                    
                    element = (String) timeZoneParser.nextElement(); //this is the minute '00'
                    element = element.trim();
                    element = element.replaceAll("[\n\r]", "");
                    minuteFromGMT = element; //this is 00
                    
                    int timeZone = 0;
                    if ( charSign.equals("+") ) {
                        timeZone = (( (Integer.parseInt(hourFromGMT)) * 60 * 60) + ( ((Integer.parseInt(minuteFromGMT)*60) ) ) );
                    } else if ( charSign.equals("-") ) {
                        timeZone = (int) -((Integer.parseInt(hourFromGMT)) * 60 * 60) +  (-( ( (Integer.parseInt(minuteFromGMT)*60) ) ) );
                    }
                }
            }
            tokenIndex++;
        }
        SimpleDateFormat formatter;
        // Only the date token was present, so just the date is formatted.
        if (tokenIndex == 1) { 
        	tmpString = minute < 10 ? "0" + minute : "" + minute;
        	tmpString = "" + year + "/" + month + "/" + day;
        	formatter = new SimpleDateFormat("yyyy/MM/dd");
        } else {
        	tmpString = minute < 10 ? "0" + minute : "" + minute;
        	// Tracing the example above: day 15, month 1, year 2013, hour 3+12 = 15, minute 45,
        	// sign +, zone 01 and 00 give "2013/1/15 15:45 +0100", which the pattern reads as
        	// 14:45 UTC. The zone part comes only from a fourth token; without it the string ends
        	// after the time, the Z field has nothing to read and parsing lands in the catch
        	// below.
        	tmpString = "" + year + "/" + month + "/" + day + " " + hour + ":" + tmpString + " " + charSign + hourFromGMT + minuteFromGMT;
        	formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm Z");
        }
    	try {
    		// The MM and dd fields accept single-digit values such as 1, so the unpadded month and
    		// day parse as written.
    		resultDate = formatter.parse(tmpString);
        } catch (ParseException e) {
        	resultDate = null;
        	Log.e(TAG, "ParseException: parsing:" + tmpString, e);
        }
        return resultDate;
    }
}
