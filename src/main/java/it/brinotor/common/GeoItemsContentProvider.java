package it.brinotor.common;

/**
 * Binds the shared geo item provider to the same authority that GeoItems builds its content URI
 * from.
 */
public class GeoItemsContentProvider extends it.brinotor.providers.GeoItemsContentProvider {

	public GeoItemsContentProvider() {
		super("it.brinotor.singleAppSkiEuropeHD.GeoItemsContentProvider");
	}
}
