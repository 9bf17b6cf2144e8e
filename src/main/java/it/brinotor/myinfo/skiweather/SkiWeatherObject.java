/*
 * Serializable record of one forecast interval; only the station id is set on construction, the
 * rest field by field.
 */
package it.brinotor.myinfo.skiweather;

import java.io.Serializable;
import java.util.Date;

/**
 * Missing class, written from its callers (WeatherSaxParser, WeatherDetailsAdapter): one forecast
 * interval of a station.
 */
public class SkiWeatherObject implements Serializable {

	private static final long serialVersionUID = 1L;

	public String id_station;
	public Date timeFrom;
	public Date timeTo;
	public String weatherSymbol;
	public double temperature;
	public String windDirection;
	public double windSpeed;

	public SkiWeatherObject(String id) {
		id_station = id;
	}

	/**
	 * Shallow copy: both objects share the same mutable Date instances, so changing a Date through
	 * one shows in the other.
	 */
	public SkiWeatherObject(SkiWeatherObject o) {
		id_station = o.id_station;
		timeFrom = o.timeFrom;
		timeTo = o.timeTo;
		weatherSymbol = o.weatherSymbol;
		temperature = o.temperature;
		windDirection = o.windDirection;
		windSpeed = o.windSpeed;
	}
}
