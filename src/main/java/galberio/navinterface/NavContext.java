package galberio.navinterface;

/**
 * Opaque handle of one native engine context (draw, POI or search), created by native code.
 */
public class NavContext {
	private long nativeContext;

	public NavContext(long nativeContext) {
		this.nativeContext = nativeContext;
	}
}
