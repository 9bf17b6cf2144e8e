package it.brinotor.nativelib;

import galberio.NativeObject;
import galberio.navinterface.NavContext;

/**
 * Java side of the native search engine, bound to the search context of NavManager.
 */
public class SearchModule extends NativeObject {
	public SearchModule(NavContext searchContext) {
		init(searchContext);
	}

	private native void init(NavContext searchContext);
	/** Restricts search to the regions of one NavRegionsFilter filter set. */
	public native void setRegionFilterSubSet(int regionFilterSet);
	@Override
	protected native void free();
}
