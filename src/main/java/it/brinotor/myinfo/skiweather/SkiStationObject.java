package it.brinotor.myinfo.skiweather;

import java.io.Serializable;

/**
 * Missing class, written from its callers (WeatherSaxParser): one measuring station of a ski resort.
 */
public class SkiStationObject implements Serializable {

	private static final long serialVersionUID = 1L;

	public String id_station;
	public double altitude;
	/** Snow depth in cm, -1.0 when unknown. */
	public double totalSnowOnStation = -1.0;

	public SkiStationObject(String stationId) {
		id_station = stationId;
	}
}
