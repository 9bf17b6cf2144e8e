/*
 * Shows one list row per forecast time for a ski resort. The constructor groups the resort's
 * weather entries by their timeFrom Date in an ImmutableMultimap, which keeps keys and each key's
 * values in insertion order. Row n is therefore the nth distinct time, and getItem returns that
 * time's entries. getView takes the weekday and icon from the first entry, shows its temperature
 * on the top line, and shows the second entry's temperature, if there is one, on the base line.
 */
package it.brinotor.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import it.brinotor.common.Utils;
import it.brinotor.myinfo.skiweather.NaviItemAppSkiResort;
import it.brinotor.myinfo.skiweather.SkiWeatherObject;
import it.brinotor.resources.R;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

public class WeatherDetailsAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater;
	
	private Context mContext;
	
	/**
	 * Keyed by the exact timeFrom value, so entries whose Dates differ at all, even by one second,
	 * land in separate rows.
	 */
	private Multimap<Date, SkiWeatherObject> mWeatherObjects;
	
	/**
	 * Produces the full weekday name in the device locale, e.g. "Monday" for a Monday Date in an
	 * English locale.
	 */
	private static final SimpleDateFormat mDateFormater = new SimpleDateFormat("EEEE", Locale.getDefault());
	
	private static final String US_TEMP_STRING_FORMAT = "%.1f \u2109";
	private static final String TEMP_STRING_FORMAT = "%.1f \u2103";
	
	public WeatherDetailsAdapter(Context context, NaviItemAppSkiResort resort){
		mContext = context;
		mInflater = LayoutInflater.from(context);
		
		ImmutableMultimap.Builder<Date, SkiWeatherObject> mapBuilder = new ImmutableMultimap.Builder<Date, SkiWeatherObject>();
		for(SkiWeatherObject weatherObject : resort.weatherList) {
			mapBuilder.put(weatherObject.timeFrom, weatherObject);
		}
		
		mWeatherObjects = mapBuilder.build();
	}
	
	public int getCount() {
		return mWeatherObjects.keySet().size();
	}
	
	public Object getItem(int position) {
		// toArray() rebuilds the key array on every call; position must be below getCount().
		Date key = (Date) mWeatherObjects.keySet().toArray()[position];
		return (Collection<SkiWeatherObject>) mWeatherObjects.get(key);
	}
	
	public long getItemId(int position) {
		return position;
	}
	
	@SuppressLint("DefaultLocale") 
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder myHolder;
		// Inflates a row and caches its child views only when there is no view to recycle; a
		// recycled row reuses the holder stored in its tag.
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.widget_weather_cell, parent , false);
			myHolder = new ViewHolder();
			myHolder.tv = (TextView)convertView.findViewById(R.id.wDay);
			myHolder.top = (TextView)convertView.findViewById(R.id.wTop);
			myHolder.base = (TextView)convertView.findViewById(R.id.wBase);
			myHolder.im = (ImageView)convertView.findViewById(R.id.wImage);
			convertView.setTag(myHolder);
		}else{
			myHolder = (ViewHolder) convertView.getTag();
		}
		
		Collection<SkiWeatherObject> weatherObjects = (Collection<SkiWeatherObject>) getItem(position);
		Iterator<SkiWeatherObject> iter = weatherObjects.iterator();
		
		// Every key has at least one entry, so next() always has a value here.
		SkiWeatherObject firstWeather = iter.next();
		String dateString = mDateFormater.format(firstWeather.timeFrom);
		myHolder.tv.setText(dateString);
		String weatherSymbol = firstWeather.weatherSymbol;
		try{
			int iconResId = Utils.getWeatherDrawableFromName(weatherSymbol);
			myHolder.im.setImageResource(iconResId);
		}catch (Resources.NotFoundException e) {
			Drawable iconDrawable = mContext.getResources().getDrawable(R.drawable.nil_icon);
			myHolder.im.setImageDrawable(iconDrawable);
		}
		
		String tempString;
		boolean bUseFahren = "NavSkiEUFree".equalsIgnoreCase("NavSkiUSFree")?true:false;
		
		if(bUseFahren){
			tempString = String.format(US_TEMP_STRING_FORMAT, Utils.celsiusToFahrenheit(firstWeather.temperature));
		}else {
			// For -2.0 this gives "-2.0 ℃"; String.format uses the default locale, so an Italian
			// device shows "-2,0 ℃".
			tempString = String.format(TEMP_STRING_FORMAT, firstWeather.temperature);
		}
	
		myHolder.top.setText(tempString);
		
		if(iter.hasNext()) {
			SkiWeatherObject secondWeather = iter.next();
			if(bUseFahren){
				tempString = String.format(US_TEMP_STRING_FORMAT, Utils.celsiusToFahrenheit(secondWeather.temperature));
			}else {
				tempString = String.format(TEMP_STRING_FORMAT, secondWeather.temperature);
			}
			myHolder.base.setText(tempString);
		} else {
			// Clearing the text stops a recycled row from keeping the previous row's base
			// temperature.
			myHolder.base.setText("");
		}
		
		return convertView;
	}
	
	private class ViewHolder {
		public TextView tv;
		public TextView top;
		public TextView base;
		public ImageView im;
	}
}
