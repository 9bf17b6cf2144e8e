package it.brinotor.myinfo.skiweather;

import java.util.Vector;

/**
 * Missing interface, written from its callers (GetWeatherInfoThread, NMainView): results of a
 * ski weather request. Called off the UI thread.
 */
public interface WeatherListener {
	void onResultsRetrieved(Vector<NaviItemAppSkiResort> results);
	void onResultRetrieved(NaviItemAppSkiResort result);
	void onError(String error);
	void onException(String exception);
}
