/*
 * Interface supplying five RaveGeoFont instances, one per method, each chosen by the implementer.
 */
package com.ericsson.mmaps;

import com.ericsson.mmaps.graphics.RaveGeoFont;

public interface FontProvider {
    public RaveGeoFont medium();
    public RaveGeoFont mediumBold();
    public RaveGeoFont small();
    public RaveGeoFont smallItalic();
    public RaveGeoFont smallBold();
}
