package galberio.navigationfeatures;

import galberio.NativeObject;

/**
 * Java side of the native trip statistics of a route.
 */
public class NavTripInfo extends NativeObject {
	public NavTripInfo() {
		create();
	}

	private native void create();
	@Override
	protected native void free();
}
