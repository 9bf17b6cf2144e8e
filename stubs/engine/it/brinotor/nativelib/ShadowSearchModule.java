// Stand-in for the native engine libnavnative: the search module. The searches themselves run on
// the charts the engine holds (see ShadowNavManager); this keeps its context and filter set.
package it.brinotor.nativelib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import galberio.navinterface.NavContext;

@Implements(SearchModule.class)
public class ShadowSearchModule {
	private NavContext context;
	private int regionFilterSet;

	@Implementation
	protected void init(NavContext searchContext) {
		context = searchContext;
	}

	@Implementation
	public void setRegionFilterSubSet(int regionFilterSet) {
		this.regionFilterSet = regionFilterSet;
	}

	@Implementation
	protected void free() {
		context = null;
	}
}
