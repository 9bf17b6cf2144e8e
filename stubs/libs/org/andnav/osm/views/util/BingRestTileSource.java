// Stand-in for the andnav OpenStreetMap library's Bing tile source: keeps the Bing key it is given; no tiles
// are fetched.
package org.andnav.osm.views.util;

public class BingRestTileSource extends OpenStreetMapRendererBase {
    private String mBingMapKey;

    public BingRestTileSource(String name) {
        super(name);
    }

    public void setBingMapKey(String key) {
        mBingMapKey = key;
    }
}
