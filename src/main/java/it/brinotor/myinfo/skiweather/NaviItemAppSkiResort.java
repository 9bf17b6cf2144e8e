/*
 * Serializable record of one ski resort's status: its lifts, trails, snowfall, stations and
 * weather entries. Two constructors are provided: one from an id only and one that copies another
 * resort. Equality matches on id or on coordinates.
 */
package it.brinotor.myinfo.skiweather;

import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

public class NaviItemAppSkiResort implements Serializable{

	private static final long serialVersionUID = -9213954100101206372L;
	
	public String resort_id;
	public String itemName;
	public Date   timestamp;
	public Date   last_snowfall_date;
	/**
	 * Defaults to -1, so an unset value differs from a parsed 0.
	 */
	public int	  resort_isopen = -1;
	
	public int lifts_total;
	public int lifts_open = -1;
	
	public int trails_total;
	public int trails_open;

	public double snowfall_height;
	public Vector<SkiStationObject> stationList;
	public Vector<SkiWeatherObject> weatherList;
	
	public double currentLatitude;
	public double currentLongitude;
	/**
	 * Set to the creation time, and the copy constructor does not copy it, so a copy gets a fresh
	 * time.
	 */
	public long lastUpdate = System.currentTimeMillis();

	/**
	 * The station and weather vectors are shared with the source, not duplicated; currentLatitude
	 * and currentLongitude are not copied and stay 0.0.
	 */
	public NaviItemAppSkiResort(NaviItemAppSkiResort resort){
		resort_id = resort.resort_id;
		itemName = resort.itemName;
		last_snowfall_date = resort.last_snowfall_date;
		timestamp = resort.timestamp;
		resort_isopen = resort.resort_isopen;
		lifts_total = resort.lifts_total;
		lifts_open = resort.lifts_open;
		trails_total = resort.trails_total;
		trails_open = resort.trails_open;
		snowfall_height = resort.snowfall_height;
		stationList = resort.stationList;
		weatherList = resort.weatherList;
	}
	
	public NaviItemAppSkiResort(String idResort){
		resort_id = idResort;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof NaviItemAppSkiResort) {
			NaviItemAppSkiResort tmp = (NaviItemAppSkiResort)o;
			String resortId = tmp.resort_id;
			if (resortId != null) {
				boolean sameLocation = (tmp.currentLatitude == currentLatitude && tmp.currentLongitude == currentLongitude);
				result = (resortId.equals(resort_id) || sameLocation);
			}
		}
		return result;
	}
}
