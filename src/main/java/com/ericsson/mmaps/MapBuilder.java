/*
 * Builds a map in two steps: createMap constructs it, and initMap configures it, with initMap's
 * exceptions propagating out of build.
 */
package com.ericsson.mmaps;

public abstract class MapBuilder {
    protected abstract GeoMap createMap();

    protected abstract void initMap(GeoMap map) throws Exception;

    public final GeoMap build() throws Exception {
        GeoMap map = createMap();
        initMap(map);
        return map;
    }
}
