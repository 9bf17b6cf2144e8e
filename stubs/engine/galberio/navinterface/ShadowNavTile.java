// Stand-in for the native engine libnavnative: the tile store's coverage database. The stand-in
// computes coverage from the installed areas each time, so there is nothing cached to flush.
package galberio.navinterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NavTile.class)
public class ShadowNavTile {
	@Implementation
	public static void flushCoverageDB(NavTile.TilesType type) {
	}
}
