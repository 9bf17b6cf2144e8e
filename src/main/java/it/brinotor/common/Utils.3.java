/*
 * Static helpers for the app: distance, speed, time and fuel conversion and formatting keyed by
 * integer unit codes, label and drawable look-ups, a touch hit-test against a segment, view
 * helpers that tolerate missing views, navigation-module availability checks, and decoding bytes
 * to text with a Latin-1 fallback. The only shared state is the lazily created charset decoders
 * used by decode, so the other methods can be called in any order. Unit codes 1, 2 and 3 line up
 * with the km/h, Kts and mph speed labels and the km, NM and mi distance labels, so the same code
 * should be passed to the conversion and label methods.
 */
package it.brinotor.common;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import it.brinotor.backup.BackedupCountersManager;
import it.brinotor.nativelib.NavManager;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.MalformedInputException;
import java.text.NumberFormat;
import java.util.Locale;
import org.json.JSONObject;

public class Utils 
{
    /**
     * Content provider address queried by getTrackNameFromDBID; the authority is fixed at class
     * load.
     */
    private static final Uri CONTENT_URI = Uri.parse(String.format("content://%s", "it.brinotor.singleAppSkiEuropeHD.GeoItemsContentProvider"));
    
    /**
     * Retrieves track name from database id
     * @param id the id of the track to retrieve.
     * @param c the context to use for getting the content resolver.
     * @return track name
     */
	public static String getTrackNameFromDBID(int id, Context c)
	{
		// The selection is built by concatenating the int id, so it is always a plain number. More
		// than one matching row throws IllegalArgumentException, no row returns null, and the
		// cursor is closed in finally on every path, including the throw.
		final String[] projection = { "_id", "NAME", "TYPE" };
		Uri myUri = CONTENT_URI;
    	Cursor cur = c.getContentResolver().query(myUri, projection, "_ID=" + id, null, null);
		
    	try {
			int tot = cur.getCount();
			if(tot > 1)
				throw new IllegalArgumentException("MORE THAN ONE TRACK CORRESPONDS TO THIS ID THIS SHOULD BE IMPOSSIBLE");
			if(cur.moveToFirst())
				return cur.getString(cur.getColumnIndex("NAME"));
			else 
				return null;
			
		} finally {
			if(cur != null)
				cur.close();
		}
	}

	/**
	 * Checks the flags in the order deleted, added, edited, so a section flagged both deleted and
	 * added gets the delete icon. A null section, or one with none of the flags true, returns
	 * null. Each call decodes a new bitmap from resources.
	 */
	public static Bitmap getBitmapForUGC(JSONObject jSection, Context c)
	{
		Bitmap bmap = null;
		if (jSection != null)
		{
			if (jSection.optBoolean("isDeleted", false))
				bmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.ugc_qi_delete);
			else if (jSection.optBoolean("isAdded", false))
				bmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.ugc_qi_add);
			else if (jSection.optBoolean("isEdited", false))
				bmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.ugc_qi_edit);
		}
		return bmap;
	}
    
    /**
     * Ids 4 and 6 both map to the edit icon, 1 to add and 2 to delete; any other id returns null.
     */
    public static Bitmap getBitmapForUGCInt(int id, Context c)
    {
    	Bitmap bmap = null;
    	switch (id)
    	{
    		case 1: bmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.ugc_qi_add); break;
    		case 2: bmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.ugc_qi_delete); break;
    		case 4: bmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.ugc_qi_edit); break;
    		case 6: bmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.ugc_qi_edit); break;
    	}
    	
    	return bmap;
    }
    
    /**
     * Converts a distance value from meters to a different unit of measure.
     * @param distanceUnits target unit of measure
     * @param distance the distance in meters to convert.
     * @return the converted distance or 0 if something went wrong.
     */
	public static float convertDistance(int distanceUnits, float distance)
	{
		// Input is in meters. Code 1 only divides by 1000; codes 2 and 3 also apply the factor. An
		// unknown code leaves the meter value and still rounds it.
		float dist = distance;
		switch (distanceUnits)
		{
			case 1: dist /= 1000.0f; break;
			case 2: dist = (float) ((dist/1000.0f) * 0.5398780945933315); break; 
			case 3: dist = (float) ((dist/1000.0f) * 0.6215022866597162); break; 
		}
		
		float fDist = 0.0f;
		try {
			// Formatting with Locale.US forces a dot as decimal separator, so parseFloat can read
			// it back. This rounds to one decimal, e.g. 1500 m with code 2 gives 0.8098, then
			// "0.8" and 0.8. If parsing fails the result stays 0.
			String tmpFloat = String.format(Locale.US, "%3.1f", dist);
			fDist = Float.parseFloat(tmpFloat);
		} catch (Exception e) {

		}
		return fDist;
	}
	
    public static float getDistance(int distanceUnits, float distance)
    {
    	// Below 0.1 of the large unit the value is scaled to a small one: code 1 multiplies by
    	// 1000, code 2 by 6076 and truncates to an int, code 3 by 5280. Example with code 1: 0.05
    	// times 1.8522700032 is 0.0926, which becomes 92.6. Code 2 applies no factor to the input,
    	// unlike codes 1 and 3.
    	float dist = distance;
        switch (distanceUnits) {
            case 1: {
            	dist = (float) (dist*1.8522700032);
            	if(dist < 0.1)
            		dist *= 1000;
            }break;
            
            case 2:
            	if(dist < 0.1)
            		dist = (int) (dist * 6076);
            	break;
            case 3: {
            	dist = (float) (dist*1.1511900425);
            	if(dist < 0.1)
            		dist *= 5280;
            }
            	break;
        }
		
        float fDist = 0;
		try { 
			// Same Locale.US round trip as convertDistance, rounding to one decimal; on failure
			// the trace is printed and 0 is returned.
			String tmpFloat = String.format(Locale.US, "%3.1f", dist); 
			fDist = Float.parseFloat(tmpFloat);
		} 
		catch (Exception e) { e.printStackTrace(); }
        
		return fDist;
    }
    
    public static String getDistance(int distanceUnits, int x1, int y1, int x2, int y2)
    { 
        // Uses the default locale, so the text shows the user's decimal and grouping separators.
        // Every label is preceded by two spaces.
        NumberFormat nf = NumberFormat.getInstance();
        // The native distance is used as is for code 2 and scaled by the factors for codes 1 and
        // 3. Any other code returns "0".
        float dist = NavManager.syncGetDistance(x1, y1, x2, y2);
        String distS = "0";
        switch (distanceUnits) {
            case 1: {
            	dist = (float) (dist*1.8522700032);
            	// Example: a native 0.05 becomes 0.0926 here, below 0.1, so the text is "92  m",
            	// truncated rather than rounded.
            	if(dist < 0.1)
            		distS = (int)(dist*1000) + "  m";
            	else if (dist < 1.0) {
                    nf.setMaximumFractionDigits(1);
                    distS = nf.format(dist) + "  km";
                } else if (dist < 100) {
                    nf.setMaximumFractionDigits(1);
                    distS = nf.format(dist) + "  km";
                } else {
                    // At 100 km or more the fraction is dropped by an int cast, not by the
                    // formatter.
                    int d = (int) dist;
                    String dbgText = d + "  km";
                    distS = dbgText;
                }
            }break;
            
            case 2: {
            	if(dist < 0.1)
            		distS = (int)(dist*6076) + "  ft";
            	else if (dist < 1.0) {
                    nf.setMaximumFractionDigits(1);
                    distS = nf.format(dist) + "  NM";
                } else if (dist < 100) {
                    nf.setMaximumFractionDigits(1);
                    distS = nf.format(dist) + "  NM";
                } else {
            		nf.setMaximumFractionDigits(0);
            		distS = nf.format(dist) + "  NM";
                }
            }break;
            // Code 3 has no small-unit branch; below one mile it shows up to two decimals instead.
            case 3: {
            	dist = (float) (dist*1.1511900425);
            	if (dist < 1.0) {
                    nf.setMaximumFractionDigits(2);
                    distS = nf.format(dist) + "  mi";
                } else if (dist < 100) {
                    nf.setMaximumFractionDigits(1);
                    distS = nf.format(dist) + "  mi";
                } else {
                    nf.setMaximumFractionDigits(0);
                    distS = nf.format(dist) + "  mi";
                }
            }break;
        }
		return distS;
    }

    /**
     * Computes total time for a given distance
     * @param ss settings whith speed and distance units
     * @param dist the distance in the settings' distance unit
     * @return total time in seconds
     */
    public static float getTotalTime(SettingsData ss,double dist) {
        // Reads the speed and unit from the settings object, which must not be null.
        return getTotalTime(ss.cruisingSpeedReal, ss.distanceUnits, dist);
    }
    
    /**
     * Computes total time for a given distance
     * @param speed cruising speed
     * @param distanceUnit distance units
     * @param dist the distance in the given distance unit
     * @return total time in seconds
     */
    public static float getTotalTime(float speed, int distanceUnit,double dist) {
        // Converts the distance to meters and the speed to meters per second, then divides.
        // Example with code 1: 10 km at 20 km/h gives 10000 / 5.556, about 1800 s. A speed of 0
        // gives an infinite float, and an unknown unit gives 0.
        float time = 0.0f;
        float dists, speedInMS;
        switch (distanceUnit) {
            case 1: {
                dists = (float) (dist * 1000);
                speedInMS = (float) (1.0f * speed / 3.6f);
                time = (float) (dists / speedInMS);
            } break;
            case 2: {
                dists = (float) (dist * 1.8522700032 * 1000);
                speedInMS = (float) (1.0f * speed * 1.8522700032 / 3.6f);
                time = (float) (dists / speedInMS);
            } break;
            case 3: {
                dists = (float) (dist * 1.6090045386229097) * 1000;
                speedInMS = (float) (1.0f * speed * 1.6090045386229097 / 3.6f);
                time = (float) (dists / speedInMS);
            } break;
        }
        return time;
    }
    
	/**
	 * Leading space so the label can be appended straight after a number. An unknown id gives an
	 * empty string.
	 */
	public static String getSpeedLabel(int id)
	{
		String label = "";
		switch (id)
		{
			case 1: label = " km/h"; break;
			case 2: label = " Kts"; break;
			case 3: label = " mph"; break;
		}
		return label;
	}
    
	public static String getSpeedLabelNoSpace(int id)
	{
		String label = "";
		switch (id)
		{
			case 1: label = "km/h"; break;
			case 2: label = "Kts"; break;
			case 3: label = "mph"; break;
		}
		return label;
	}
	
	/**
	 * Returns the same strings as getDistanceLabel.
	 */
	public static String simpleGetDistanceLabel(int id)
	{
		String label = "";
		switch (id)
		{
			case 1: label = "km"; break;
			case 2: label = "NM"; break;
			case 3: label = "mi"; break;
		}
		return label;
	}
	
	public static String getDistanceLabel(int id)
	{
		String label = "";
		switch (id)
		{
			case 1: label = "km"; break;
			case 2: label = "NM"; break;
			case 3: label = "mi"; break;
		}
		return label;
	}
	
	/**
	 * Code 2 has no small-unit label and returns an empty string.
	 */
	public static String getSKIDistanceLabel(int id)
	{
		String label = "";
		switch (id)
		{
			case 1: label = "m"; break;
			case 2: label = ""; break; 
			case 3: label = "ft"; break;
		}
		return label;
	}
	
	/**
	 * Only codes 1 and 2 exist for fuel; any other code gives an empty string.
	 */
	public static String getFuelConsumptionLabel(int id)
	{
		String label = "";
		switch (id)
		{
			case 1: label = " L/h"; break;
			case 2: label = " G/h"; break;
		}
		return label;
	}
	
	public static float convertSpeed(float toConvert, int fromUnit, int toUnit)
	{
		// Only the six pairs of different codes convert. The same unit, or any unknown code,
		// returns the input unchanged. Mph to the other units divides by the factors used in the
		// opposite direction.
		float speed = toConvert;
		switch (fromUnit)
		{
			case 1:
			{
				switch (toUnit)
				{
					case 2: speed = (float)((double)speed * 0.5398780945933315); break;
					case 3: speed = (float)((double)speed * 0.6215022866597162); break;
				}
			}break;
			case 2:
			{
				switch (toUnit)
				{
					case 1: speed = (float)((double)speed * 1.8522700032); break;
					case 3: speed = (float)((double)speed * 1.1511900425); break;
				}
			}break;
			case 3:
			{ 
				switch (toUnit)
				{
					case 1: speed = (float)((double)speed / 0.6215022866597162); break;
					case 2: speed = (float)((double)speed / 1.1511900425); break;
				}
			}break;
		}
		return speed;
	}
	
	public static float updateFuel(float fuel, int fromUnit, int toUnit)
	{
		// Example: 10 with code 1 to code 2 gives 10 / 3.78501, about 2.642. Any other pair
		// returns the input unchanged.
		float convertions = fuel;
		switch (fromUnit)
		{
			case 1:
			{
				switch (toUnit)
				{
					case 2:
						convertions = (float)((double)convertions / 3.78501);
					break;
				}
			}break;
			case 2:
			{
				switch (toUnit)
				{
					case 1:
						convertions = (float)((double)convertions * 3.78501);
					break;
				}
			}break;
		}
		return convertions;
	}
	
	/**
	 * Checks whether the touch point is near the segment AB
	 * @param pointT touch point
	 * @param A path's point A
	 * @param B path's point B
	 * @return true if pointT is near the line AB, false otherwise
	 */
	public static boolean isPointNearSegment(Point pointT, Point A, Point B)
	{
		// Uses a tolerance of 20 pixels. The second value is passed along, but the comparison in
		// the overload does not read it.
		return isPointNearSegment(pointT, A, B, 20, 100.0);
	}
	
	public static boolean isPointNearSegment(Point pointT, Point A, Point B, int flex, double distanceLineTouch)
	{
		// Orders the endpoints by x, and then by y for the band, so the box check below works
		// whichever way AB was given.
		Point pointA;
		Point pointB;
		if (A.x > B.x)
		{ 
			pointA = B; 
			pointB = A;
		}
		else
		{ 
			pointA = A; 
			pointB = B;
		}
		
		float pointYLo;
		float pointYHi;		
		if (pointA.y < pointB.y)
		{ 
			pointYLo = pointA.y; 
			pointYHi = pointB.y; 
		} 
		else
		{ 
			pointYLo = pointB.y; 
			pointYHi = pointA.y;			
		}		
		boolean ris;			
	
		// Quick reject: the touch must lie within the segment's bounding box grown by flex on
		// every side before the more costly triangle maths runs.
		if ((pointT.x < (pointA.x - flex)) || (pointT.x > (pointB.x + flex)))
			ris = false;
		else if (pointT.y < (pointYLo - flex) || pointT.y > (pointYHi + flex))
			ris = false;				  
		else
		{
			double b, a, c, p, s;									 
		 
			// The long casts keep the squared differences from overflowing int for large screen
			// coordinates.
			b = Math.sqrt ((long)(A.x-B.x) * (long)(A.x-B.x) + (long)(A.y-B.y) * (long)(A.y-B.y));	
		 
			a = Math.sqrt((long)(A.x-pointT.x) * (long)(A.x-pointT.x) + (long)(A.y-pointT.y) * (long)(A.y-pointT.y));										   
		 
			c = Math.sqrt((long)(B.x-pointT.x) * (long)(B.x-pointT.x) + (long)(B.y-pointT.y) * (long)(B.y-pointT.y));								  
		 
			p = (a + b + c) / 2.0;
		 
			// Heron's formula for the area of the triangle A, B, pointT
			s = Math.sqrt((p - a) * p * (p - b) * (p - c));									
		 
			// Example: A (0,0), B (100,0), T (50,10) gives b = 100, a = c ≈ 50.99, p ≈ 100.99 and
			// s ≈ 500, so 500 / 200 = 2.5 < 20 and the result is true. If A equals B, then b and s
			// are 0, the ratio is NaN and the result is false.
			if (s / (2.0 * b) < flex)			
				ris = true;
			else
				ris = false;			
		}
		
		return ris;
	}
	
	public static void setNavigationModuleAvailability(Context context, boolean available) 
	{
		context.getSharedPreferences("BRINOTOR_SETTINGS_NavSkiEUFree", 0).edit().putBoolean("module_navigation", false).commit();
	}

	public static void setNavigationModuleConfirmationAvailability(Context context, boolean available) 
	{
		context.getSharedPreferences("BRINOTOR_SETTINGS_NavSkiEUFree", 0).edit().putBoolean("module_navigation_confirm", false).commit();
	}

	/**
	 * A null context, or a preference that was never written, gives false.
	 */
	public static boolean isNavigationModuleConfirmationAvailable(Context context) 
	{
		return context != null ? context.getSharedPreferences("BRINOTOR_SETTINGS_NavSkiEUFree", 0).getBoolean("module_navigation_confirm", false) : false;
	}
	
	public static void setViewEnabled(View parent, int id, boolean enabled)
	{
		View v = parent != null ? parent.findViewById(id) : null;
		if (v != null)
			v.setEnabled(enabled);
	}
	
	public static boolean isNavigationModuleAvailable(Context context) 
	{
		// True when the store product has been bought or the trial for feature 2 is running; the
		// context argument is not read.
		return InAppProductsManager.getInstance().isProductPurchased(InAppProductsManager.getNavModuleStoreID()) || isNavigationModuleTrialActive();
	}

	public static boolean isNavigationModuleTrialActive()
	{
		return BackedupCountersManager.getInstance().isTrialActiveForFeature(2);
	}
	
	/**
	 * The three setViewVisibility overloads accept a null container, do nothing if the id is not
	 * found, and return whether a view was found.
	 */
	public static boolean setViewVisibility(Dialog dialog, int id, int visibility)
	{
		View v = dialog != null ? dialog.findViewById(id) : null;
	    if(v != null)
	      v.setVisibility(visibility);
	    
	    return v != null;
	}


	public static boolean setViewVisibility(Activity activity, int id, int visibility)
	{
		View v = activity != null ? activity.findViewById(id) : null;
	    if(v != null)
	      v.setVisibility(visibility);
	    
	    return v != null;
	}
	
	public static boolean setViewVisibility(View parent, int id, int visibility)
	{
		View v = parent != null ? parent.findViewById(id) : null;
	    if(v != null)
	      v.setVisibility(visibility);
	    
	    return v != null;
	}
	
	public static boolean setViewOnClickListener(Activity activity, int id, View.OnClickListener listener)
	{
		View v = activity != null ? activity.findViewById(id) : null;
	    if(v != null)
	      v.setOnClickListener(listener);
	    
	    return v != null;
	}
	
	public static boolean setViewOnClickListener(View parent, int id, View.OnClickListener listener)
	{
		View v = parent != null ? parent.findViewById(id) : null;
	    if(v != null)
	      v.setOnClickListener(listener);
	    
	    return v != null;
	}
	
	/**
	 * Unlike the other helpers, this needs a non-null activity, and the id must name a CheckBox,
	 * or the cast throws ClassCastException.
	 */
	public static boolean setViewOnCheckedListener(Activity activity, int id, CompoundButton.OnCheckedChangeListener listener)
	{
		CheckBox v = (CheckBox)activity.findViewById(id);
	    if(v != null)
	      v.setOnCheckedChangeListener(listener);
	    
	    return v != null;
	}

    /**
     * Shared decoders created on the first call to decode and reused afterwards; decode resets
     * them before each use.
     */
    public static Charset charsetUTF8 = null;
    public static CharsetDecoder decoderUTF8 = null;
    
    public static Charset charsetLATIN1 = null;
    public static CharsetDecoder decoderLATIN1 = null;    

	public static String decode(ByteBuffer bb) {
		if (null == charsetUTF8)
			charsetUTF8 = Charset.forName("UTF-8");
		if (null == charsetLATIN1)
			charsetLATIN1 = Charset.forName("ISO-8859-1");

		if (null == decoderUTF8) {
			decoderUTF8 = charsetUTF8.newDecoder();
			// REPORT makes malformed input throw instead of being replaced, which is what sends
			// decode to the Latin-1 fallback.
			decoderUTF8.onMalformedInput(CodingErrorAction.REPORT); // important,
																// reports
																// invalid
																// characters
		}
		if (null == decoderLATIN1) {
			decoderLATIN1 = charsetLATIN1.newDecoder();
			decoderLATIN1.onMalformedInput(CodingErrorAction.REPORT); // important,
																	// reports
																	// invalid
																	// characters
		}

		// Reset clears any state left from an earlier call before this buffer is decoded.
		decoderUTF8.reset();
		decoderLATIN1.reset();

		CharBuffer cb = null;
		// UTF-8 is tried first. Any coding failure falls back to Latin-1, and if that also fails
		// the method returns the name of the exception as the string, not null.
		try {
			cb = decodeUtf8(bb);
		} catch (MalformedInputException e) {
			try {
				cb = decodeLatin1(bb);
			} catch (MalformedInputException e2) {
				return "MalformedInputException";
			} catch (CharacterCodingException e2) {
				return "CharacterCodingException";
			}
		} catch (CharacterCodingException e) {
			try {
				cb = decodeLatin1(bb);
			} catch (MalformedInputException e2) {
				return "MalformedInputException";
			} catch (CharacterCodingException e2) {
				return "CharacterCodingException";
			}
		}
		return cb.toString();
	}

	private static CharBuffer decodeUtf8(ByteBuffer bb)
			throws MalformedInputException, CharacterCodingException {
		return decoderUTF8.decode(bb);
	}

	private static CharBuffer decodeLatin1(ByteBuffer bb)
			throws MalformedInputException, CharacterCodingException {
		return decoderLATIN1.decode(bb);
	}
	
    /**
     * Code 3 divides by 2.54 and truncates to whole inches, e.g. 100 gives "39  in". Any other
     * code truncates to whole centimeters. The formatter's setting does not affect the result,
     * because the text is built by string concatenation.
     */
    public static String convertValueIn(double value, int unit) {
        NumberFormat nf = NumberFormat.getInstance();
        String distS = "";
        switch (unit) {
            case 3: {
            	nf.setMaximumFractionDigits(0);
            	float inInch = (float)(value/2.54);
            	distS = (int)inInch + "  in";
            }
            	break;
            default: {
        		nf.setMaximumFractionDigits(0);
        		distS = (int)value + "  cm";
            } break;
        }
		return distS;
    }
    
    /**
     * Code 3 divides by 0.3048 and truncates, e.g. 10 m gives "32  ft". Any other code shows whole
     * meters.
     */
    public static String convertMetersIn(double value, int unit) {
        String distS = "";
        switch (unit) {
            case 3: {
            	float inInch = (float)(value/0.3048);
            	distS = (int)inInch + "  ft";
            }
            	break;
            default: {
        		distS = (int)value + "  m";
            } break;
        }
		return distS;
    }
	
    /**
     * Matching ignores case. An unknown name returns -1, which callers must check before using the
     * result as a resource id. A null name throws NullPointerException.
     */
    public static int getWeatherDrawableFromName(String cond) {
    	if(cond.equalsIgnoreCase("SUNNY"))
    		return R.drawable.w1;
    	if(cond.equalsIgnoreCase("MOSTLY_SUNNY"))
    		return R.drawable.w2;
    	if(cond.equalsIgnoreCase("SLIGHTLY_CLOUDY"))
    		return R.drawable.w3;
    	if(cond.equalsIgnoreCase("LIGHT_RAIN"))
    		return R.drawable.w9;
    	if(cond.equalsIgnoreCase("RAIN"))
    		return R.drawable.w10; 
    	if(cond.equalsIgnoreCase("SNOW"))
    		return R.drawable.w13;
    	if(cond.equalsIgnoreCase("OVERCAST"))
    		return R.drawable.w4;
    	if(cond.equalsIgnoreCase("SLEET"))
    		return R.drawable.w12;
    	if(cond.equalsIgnoreCase("FOGGY"))
    		return R.drawable.w15;
    	if(cond.equalsIgnoreCase("RAIN_SHOWERS"))
    		return R.drawable.w11;
    	if(cond.equalsIgnoreCase("LIGHT_RAINSUN"))
    		return R.drawable.w5;
    	if(cond.equalsIgnoreCase("SNOW_SHOWERS"))
    		return R.drawable.w14;
    	return -1;
    }
}
