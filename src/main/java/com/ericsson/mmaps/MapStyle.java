/*
 * Holds map style settings as two key-value stores: int settings in a hashtable keyed by the
 * constants below, and string settings in a ten-slot array indexed directly by key. Each get
 * returns the caller's default when its key has no value.
 */
package com.ericsson.mmaps;

import java.util.Hashtable;

public class MapStyle {
         public static final int ALL_LAYERSET = 255;
         public static final int AREA_NAME_COLOR = 31;
         public static final int BORDER_COLOR = 5;
         public static final int BUILDING_BORDER_COLOR = 22;
         public static final int BUILDING_COLOR = 21;
         public static final int CITY_COLOR = 4;
         /**
          * Numbers repeat across groups, e.g. CITY_LAYERSET and WOODLAND_COLOR are both 6, so a
          * constant's meaning depends on whether it is used as a key or as a value.
          */
         public static final int CITY_LAYERSET = 6;
         public static final int DEFAULT_LAYERSET = 4;
         /**
          * DEFAULT_MAP, OPEN_STREET_MAP and TELE_ATLAS are values, not keys: MapFactory reads
          * MAP_SOURCE with DEFAULT_MAP as its default and compares the result with
          * OPEN_STREET_MAP.
          */
         public static final int DEFAULT_MAP = 1;
         public static final int ELEVATION_COLOR = 9;
         public static final int FERRY_COLOR = 19;
         public static final int FERRY_NAME_COLOR = 30;
         public static final int INDUSTRY_COLOR = 10;
         public static final int INDUSTRY_TEXT_COLOR = 26;
         public static final int LAND_COLOR = 1;
         public static final int LAYERS = 32;
         public static final int MAP_SOURCE = 33;
         public static final int MINIMAL_LAYERSET = 0;
         public static final int MOTORWAY_BORDER_COLOR = 16;
         public static final int MOTORWAY_COLOR = 15;
         public static final int OFFICIAL_BUILDING_COLOR = 23;
         public static final int OPEN_STREET_MAP = 2;
         public static final int OTHER_ROAD_BORDER_COLOR = 18;
         public static final int OTHER_ROAD_COLOR = 17;
         public static final int OUTDOOR_LAYERSET = 5;
         public static final int OUTLINES = 34;
         public static final int OUTLINES_OFF = 0;
         public static final int OUTLINES_ON = 1;
         public static final int PARK_BORDER_COLOR = 8;
         public static final int PARK_COLOR = 7;
         public static final int PARK_TEXT_COLOR = 27;
         public static final int RAILWAY_COLOR = 20;
         public static final int ROAD_BORDER_COLOR = 14;
         public static final int ROAD_COLOR = 13;
         public static final int ROAD_NAME_COLOR = 28;
         public static final int ROAD_NUMBER_COLOR = 29;
         public static final int STREET_BORDER_COLOR = 12;
         public static final int STREET_COLOR = 11;
         public static final int TELE_ATLAS = 3;
         public static final int TEXT_COLOR = 24;
         public static final int WATER_BORDER_COLOR = 3;
         public static final int WATER_COLOR = 2;
         public static final int WATER_TEXT_COLOR = 25;
         public static final int WOODLAND_COLOR = 6;
         /**
          * A later set on the same key replaces the earlier value.
          */
         private Hashtable<Integer, Integer> values = new Hashtable<>();
         /**
          * String keys must be 0..9; any other key, e.g. MAP_SOURCE (33), throws
          * ArrayIndexOutOfBoundsException on set or get.
          */
         private String[] stringValues = new String[10];

         public void set(int key, int value) {
                  this.values.put(key, value);
         }

         public void set(int key, String value) {
                  this.stringValues[key] = value;
         }

         public int get(int key, int defaultValue) {
                  // For example, get(MAP_SOURCE, DEFAULT_MAP) returns 1 until set(MAP_SOURCE,
                  // OPEN_STREET_MAP) stores 2.
                  return !this.values.containsKey(key) ? defaultValue : this.values.get(key).intValue();
         }

         public String get(int key, String defaultValue) {
                  // Setting a slot back to null restores the caller's default.
                  return this.stringValues[key] == null ? defaultValue : this.stringValues[key];
         }
}
