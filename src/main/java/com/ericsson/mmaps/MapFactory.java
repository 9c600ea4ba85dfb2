/*
 * Process-wide factory for maps: it picks a geodata URL from the style, turns the key into the
 * form the builder gets, and builds a GeoMap through WorldMapBuilder over one shared
 * ResourceCache. createMapView wraps that map in a MapView sized to the display. The URL and key
 * of the last build are remembered so setBusyListener can find the matching file in the cache.
 * close empties the cache and stops the data loader.
 */
package com.ericsson.mmaps;

import app.route.DatasetException;
import app.route.GeoDatabase;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import com.ericsson.mmaps.util.DataLoader;
import com.ericsson.mmaps.util.EventReceiver;

public class MapFactory {
         /**
          * Created on the first getInstance call; the constructor runs GeoDatabase.init and makes
          * the cache once.
          */
         private static MapFactory instance = null;
         /**
          * The system property mmaps.server (e.g. "http://127.0.0.1:8080") replaces the host of
          * both data URLs; unset, the given URLs stay.
          */
         private static final String server = System.getProperty("mmaps.server", "http://maps.example");
         private static String emmUrl = server + "/ravegeo/geodata/emm_1";
         /**
          * The loader's busy and geodata event ids, compared by identity.
          */
         public static final Object BUSY_EVENT = app.route.GeoDatabase.LOCK;
         public static final Object GEODATA_EVENT = app.route.TileLoader.GEODATA_EVENT;
         private static String osmUrl = server + "/ravegeo/geodata/osm_1";
         private String activeUrl = null;
         private String activeKey = null;
         private ResourceCache engine = null;

         public static MapFactory getInstance() {
                  if (instance == null) {
                           instance = new MapFactory();
                  }
                  return instance;
         }

         public void close() {
                  if (this.engine != null) {
                           // The factory instance stays; a later createGeoMap calls
                           // DataLoader.init again.
                           this.engine.clear();
                  }
                  DataLoader.shutdown(true);
         }

         public GeoMap createGeoMap(Context context, String key, MapStyle mapStyle, FontProvider fontProvider, SymbolProvider symbolProvider) throws MapException {
                  // A null or empty key fails before any field changes.
                  if (key == null || key.length() == 0) {
                           throw new MapException("Example Map Key is missing");
                  }
                  try {
                           String mapKey = null;
                           String url = emmUrl;
                           // OPEN_STREET_MAP selects the OSM data and anything else the default.
                           if (mapStyle != null && mapStyle.get(MapStyle.MAP_SOURCE, MapStyle.DEFAULT_MAP) == MapStyle.OPEN_STREET_MAP) {
                                    url = osmUrl;
                           }
                           // Recorded before the build, so it stays set even if the build then
                           // fails.
                           this.activeUrl = url;
                           DataLoader.init();

                           // A 45-character key is passed as is; any other key gets a leading '-',
                           // e.g. "abc" becomes "-abc".
                           if (key.length() == 45){
                                    mapKey = key;
                           } else {
                                    mapKey = '-' + key;
                           }
                           this.activeKey = mapKey;
                           boolean openStreetMap = false;
                           // Identity comparison holds because url was assigned from osmUrl
                           // itself.
                           if (this.activeUrl == osmUrl){
                                    openStreetMap = true;
                           }

                           return WorldMapBuilder.create(this.activeUrl, mapKey, this.engine, fontProvider, symbolProvider, openStreetMap, mapStyle).build();
                  } catch (Exception e) {
                           // Every failure caught here is rewrapped with only its message; the
                           // cause and its stack trace are not kept.
                           throw new MapException(e.getMessage());
                  }
         }

         public MapView createMapView(Context context, MapStyle mapStyle, FontProvider fontProvider, SymbolProvider symbolProvider, String key) throws MapException {
                  GeoMap geoMap = createGeoMap(context, key, mapStyle, fontProvider, symbolProvider);
                  // Sizes the map to the whole display, not to the view.
                  // The scale the builder set is kept across the resize.
                  Display defaultDisplay = ((WindowManager) context.getSystemService("window")).getDefaultDisplay();
                  int scale = geoMap.getScale();
                  geoMap.setWidth(defaultDisplay.getWidth());
                  geoMap.setHeight(defaultDisplay.getHeight());
                  geoMap.setScale(scale);
                  return new MapView(context, geoMap);
         }

         public int getDataRead() {
                  // Returns 0 while the loader is not running.
                  if (DataLoader.isRunning()) {
                           return DataLoader.getInstance().getBytesLoaded();
                  }
                  return 0;
         }

         private MapFactory() {
                  GeoDatabase.init();
                  this.engine = new ResourceCache();
         }

         public void setBusyListener(EventReceiver eventReceiver) {
                  // Does nothing before the first createGeoMap; a DatasetException from the cache
                  // is swallowed, so in that case the listener is not attached.
                  if (this.activeUrl != null) {
                           try {
                                    this.engine.getFile(this.activeUrl, this.activeKey).setEventReceiver(eventReceiver);
                           } catch (DatasetException ignored) {
                           }
                  }
         }
}
