package it.brinotor.target;

/**
 * Build-target constants. The server address is not fixed in the code: it is read when the class
 * loads from the Java system property "brinotor.server", else from the environment variable
 * BRINOTOR_SERVER, else it is the local machine. appPath/targetconstants.prop (key "server") can
 * still override it at start-up (BrinotorApplication.overrideTargetConstants).
 */
public class TargetCostants {

	public static String BASE_URL = serverFromSettings();

	/** Chart decryption keys handed to the engine; none are shipped with this target. */
	public static String[] KEYS = new String[0];

	/** Region (RPD) codes of this target; empty means no region restriction. */
	public static int[] REGIONCODE = new int[0];

	public static boolean FLURRY_ENABLED = false;

	public static boolean LICENSING_ENABLED = true;

	public static boolean TIDE_AND_CURRENT_LOGGER_APP_TEST = false;

	private static String serverFromSettings() {
		String server = System.getProperty("brinotor.server");
		if (server == null || server.length() == 0)
			server = System.getenv("BRINOTOR_SERVER");
		if (server == null || server.length() == 0)
			server = "http://127.0.0.1:8080";
		return server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
	}
}
