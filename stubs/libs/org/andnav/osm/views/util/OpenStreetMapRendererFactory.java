// Stand-in for the (app-specific build of the) andnav OpenStreetMap library's renderer factory: the tile
// sources the app picks, the Bing one and its own.
package org.andnav.osm.views.util;

public class OpenStreetMapRendererFactory {
    public static final OpenStreetMapRendererBase NAVIONICSBING = new BingRestTileSource("NavionicsBing");
    public static final OpenStreetMapRendererBase BRINOTOR = new OpenStreetMapRendererBase("Brinotor");
}
