package galberio.navinterface;

/**
 * Native tile store. The TilesType names are what native code receives.
 */
public class NavTile {
	public enum TilesType {
		T08, T32, BOTH
	}

	public static native void flushCoverageDB(TilesType type);
}
