// Stand-in for the andnav OpenStreetMap library's tile source base class: names a map tile source.
package org.andnav.osm.views.util;

public class OpenStreetMapRendererBase {
    private final String mName;

    public OpenStreetMapRendererBase(String name) {
        mName = name;
    }

    public String name() {
        return mName;
    }
}
