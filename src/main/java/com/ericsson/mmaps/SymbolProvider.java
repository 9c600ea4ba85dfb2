/*
 * Supplies one image per map symbol kind, airport through subway, any of which may throw
 * IOException, plus a hasSymbols flag.
 */
package com.ericsson.mmaps;

import com.ericsson.mmaps.graphics.RaveGeoImage;

import java.io.IOException;

public interface SymbolProvider {
         RaveGeoImage airport() throws IOException;

         RaveGeoImage bus() throws IOException;

         RaveGeoImage city() throws IOException;

         RaveGeoImage defaultPoi() throws IOException;

         RaveGeoImage ferry() throws IOException;

         boolean hasSymbols();

         RaveGeoImage railway() throws IOException;

         RaveGeoImage subway() throws IOException;
}
