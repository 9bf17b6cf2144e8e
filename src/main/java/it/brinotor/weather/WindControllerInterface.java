package it.brinotor.weather;

/** What the wind bar tells the screen: drop the wind balloon (the hour changed), new data shown. */
public interface WindControllerInterface {
	void dismissBaloon();

	void updateData();
}
