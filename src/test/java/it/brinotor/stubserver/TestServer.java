package it.brinotor.stubserver;

/** The one server stand-in of a test run; its package is shared by every Robolectric sandbox. */
public class TestServer {

	public static final StubServer SERVER;

	static {
		try {
			SERVER = StubServer.start(0);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
		System.setProperty("brinotor.server", SERVER.baseUrl());
	}
}
