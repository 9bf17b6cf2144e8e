/*
 * Screen showing a ski resort's weather, read from the "resort" serializable extra of the
 * launching intent. It sets the title and a back button, finishes at once when there are no
 * weather entries, and fills a list through WeatherDetailsAdapter. It then sorts the entries by
 * start time, fills a wind widget from the earliest one (speed in the unit from settings, a
 * rotated arrow and the time) and finally hides that widget.
 */
package it.brinotor.myinfo.skiweather;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.brinotor.adapter.WeatherDetailsAdapter;
import it.brinotor.common.Utils;
import it.brinotor.hd.TranslucentActivity;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import it.brinotor.widgets.TitleBarHandler;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class WeatherDetailsActivity extends TranslucentActivity {

	private static final String TAG = WeatherDetailsActivity.class.getSimpleName(); 

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weatherinfowidget);
		
		Intent myIntent = getIntent();
		NaviItemAppSkiResort resort = null;
		Vector<SkiWeatherObject> obj = null;
		// Stays empty when there is no intent or no resort, giving the title bar an empty title.
		String title = new String();
		if (myIntent != null) {
			resort = (NaviItemAppSkiResort)myIntent.getSerializableExtra("resort");
			if (resort != null) {
				title = resort.itemName;
				obj = resort.weatherList;
			}
		}
		
		TitleBarHandler handler = TitleBarHandler.createHandler(this);
		if(handler !=null) {
			handler.setTitle(title);
			handler.setBackButton(getString(R.string.back), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			handler.closeHandler();
		}
	
		// Finishing here comes after the title bar setup, so the early exit leaves no views half
		// filled.
		if (obj == null || obj.isEmpty()) {
			finish();
			return;
		}
		
    	ListView weatherObjectsContainer = (ListView)findViewById(R.id.cell_container);
    	// The adapter gets the resort, whose weatherList is the same vector as obj, so the
    	// in-place sort below reorders the adapter's data too.
    	WeatherDetailsAdapter weatherAdapter = new WeatherDetailsAdapter(this, resort);
    	weatherObjectsContainer.setAdapter(weatherAdapter);
    	
    	final Date d = new Date();
    	Collections.sort(obj, new Comparator<SkiWeatherObject>(){
			@Override
			public int compare(SkiWeatherObject lhs, SkiWeatherObject rhs) {
				// The difference reduces to lhs.timeFrom minus rhs.timeFrom, so entries sort
				// oldest first and firstElement is the earliest.
				long windSpeedRHS = d.getTime() - rhs.timeFrom.getTime();
				long windSpeedLHS = d.getTime() - lhs.timeFrom.getTime();
				return (int)(windSpeedRHS - windSpeedLHS);
			}
    		
    	});
		SettingsData mSettingsData = SettingsData.getInstance(null);
		SkiWeatherObject first = obj.firstElement();
		double windSpeed = first.windSpeed;
		String unit = "kts";
        // The speed is scaled as metres per second: case 1 gives 5 m/s times 3.6 = 18 km/h, while
        // case 2 and any unlisted value keep the raw number labelled kts.
        switch (mSettingsData.distanceUnits) {
		case 1:
			windSpeed *= 3.6;
			unit = "km/h";
			break;
		case 2:
			unit = "kts";
			break;
		case 3:
			windSpeed *= Utils.MStoMI;
			unit = "mph";
			break;
		}
        TextView windSpeedTV = (TextView)findViewById(R.id.WindWidgetValueText);
        // Locale.US forces a dot as the decimal separator, which parseDouble needs.
        String totDString = String.format(Locale.US, "%2.2f", windSpeed);
 		if(windSpeedTV!=null) {
 			double temp = Double.parseDouble(totDString);
 			temp = roundNumber(temp);
 			windSpeedTV.setText(String.valueOf((int)temp));
 		}
 		float angle = Utils.getWindDirection(first.windDirection.trim());
 		// The arrow image is picked from the unconverted speed, so the chosen unit does not affect
 		// it.
 		int windIcond = Utils.getImageArrowWithSpeed((float)first.windSpeed);
		BitmapDrawable arrowBitmap = rotateBitmap(BitmapFactory.decodeResource(getResources(),windIcond), angle);
		ImageView windIcon = (ImageView)findViewById(R.id.WindWidgetWindArrow);
		if(windIcon!=null) {
			windIcon.setScaleType(ImageView.ScaleType.MATRIX);
			windIcon.setImageDrawable(arrowBitmap);
		}
		
		TextView units = (TextView)findViewById(R.id.WindWidgetUnitsText);
		if(units!=null) {
			units.setText(unit);
		}
		
		Date date = first.timeFrom;
		if(date!=null) {
			String dateString = new SimpleDateFormat("d/MMM/yyy HH:mm").format(date);
			String s = getResources().getString(R.string.myinfolastupdate)+" "+dateString;
			TextView lastUpdate = (TextView)findViewById(R.id.lastupdate_id);
			if(lastUpdate!=null) {
			 // The text is set but the view is hidden.
			 lastUpdate.setVisibility(View.GONE);
			 lastUpdate.setText(s);
			}
		}
		// Hide the wind widget
		findViewById(R.id.wind_id).setVisibility(View.GONE);
		// These are dereferenced without the null checks used above.
		windSpeedTV.setVisibility(View.GONE);
		windIcon.setVisibility(View.GONE);
		units.setVisibility(View.GONE);

	}
	
	/**
	 * Rounds half away from zero using only the first decimal digit: 2.47 gives 2, 2.5 gives 3 and
	 * -2.6 gives -3.
	 */
	private int roundNumber(double number) {
		
		double temp = number;
		int intPart = (int)temp;
		double decimalPart = temp - intPart;
		int firstDecimalDigit = (int)(decimalPart * 10);
		int toReturn = intPart;
		if(firstDecimalDigit >= 5) {
			toReturn = intPart+1;
		} else if(firstDecimalDigit <= -5) {
			toReturn = intPart-1;
		}
		return toReturn;
	}
	

	/**
	 * Rotates by angle degrees and then scales by screen density, because postScale runs after
	 * postRotate; the true flag filters the result.
	 */
	private BitmapDrawable rotateBitmap(Bitmap bmp, float angle) {
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		Matrix mtx = new Matrix();
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float density = metrics.density;
		mtx.postRotate(angle);
		mtx.postScale(density, density);
		Bitmap rotatedBMP = Bitmap.createBitmap(bmp, 0, 0, w , h, mtx, true);
		BitmapDrawable bmd = new BitmapDrawable(rotatedBMP);
		return bmd;
	}
}
