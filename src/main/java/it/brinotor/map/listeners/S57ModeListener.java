package it.brinotor.map.listeners;

/** Told when the map centre enters or leaves an area drawn from S57 charts. */
public interface S57ModeListener {
	void onEnteringS57Area();

	void onExitingS57Area();
}
