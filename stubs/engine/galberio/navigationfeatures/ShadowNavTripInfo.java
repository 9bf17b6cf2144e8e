// Stand-in for the native engine libnavnative: the route's trip statistics (nothing is read
// from them on the Java side).
package galberio.navigationfeatures;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NavTripInfo.class)
public class ShadowNavTripInfo {
	@Implementation
	protected void create() {
	}

	@Implementation
	protected void free() {
	}
}
