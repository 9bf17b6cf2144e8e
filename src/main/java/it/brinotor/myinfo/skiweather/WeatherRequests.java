package it.brinotor.myinfo.skiweather;

/**
 * Missing class, written from its callers (NMainView, GetWeatherInfoThread): one queued ski weather
 * request. A null or empty resortId asks for all resorts around the point.
 */
public class WeatherRequests {
	public double lat;
	public double lon;
	public WeatherListener listener;
	public String resortId;

	public void setCoord(double lat, double lon, WeatherListener listener) {
		this.lat = lat;
		this.lon = lon;
		this.listener = listener;
	}
}
