package it.brinotor.net;

/** Connection manager for test runs (BrinotorApplication.initMockConnectionManager): always connected. */
public class MockConnectionManager implements IConnectionManager {

	@Override
	public boolean isActiveNetworkConnected() {
		return true;
	}
}
