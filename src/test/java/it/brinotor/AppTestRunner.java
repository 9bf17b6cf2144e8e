package it.brinotor;

import it.brinotor.stubserver.TestServer;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner whose app talks to the local server stand-in: the server starts before any app class loads
 * (TargetCostants reads its address then), and tests see the same server object as the app.
 */
public class AppTestRunner extends RobolectricTestRunner {

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		TestServer.SERVER.port();
		// The device's own crash handler, which ACRA (silent mode) hands each crash on to once reported;
		// without one ACRA's hand-on throws and reports its own failure again, endlessly.
		if (Thread.getDefaultUncaughtExceptionHandler() == null)
			Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
				System.err.println("FATAL EXCEPTION in " + t.getName());
				e.printStackTrace();
			});
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("it.brinotor.stubserver").build();
	}
}
