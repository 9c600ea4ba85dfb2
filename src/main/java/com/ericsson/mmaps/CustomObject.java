package com.ericsson.mmaps;

import com.ericsson.mmaps.graphics.RaveGeoGraphics;

/**
 * getBounds must put the smaller coordinate of each axis in the first array, in internal map
 * units. CustomLayer culls and box-picks with those values, and pick receives internal coordinates
 * too.
 */
public interface CustomObject {
    /**
     * Draw custom object.
     * @param graphics Graphics component
     * @param geoMap map information used for object overlay.
     */
    public void draw(RaveGeoGraphics graphics, GeoMap geoMap);
    
    /**
     * Get the geographic limits of the object, used for the draw culling.
     * @param upperLeft upper left limit, as a 2 value array, x = index 0, y = index 1.
     *                  Used as parameter to bounding rectangle calculations.
     * @param lowerRight lower right limit
     * @param geoMap map information
     */
    public void getBounds(int[] upperLeft, int[] lowerRight, GeoMap geoMap);
    
    /**
     * Check if the object contains the point (x,y)
     * @param x
     * @param y
     * @param geoMap map information
     * @return true if known inside, otherwise false
     */
    public boolean pick(int x, int y, GeoMap geoMap);
    
    /**
     * Move the objects coordinates
     * @param x
     * @param y
     */
    public void move(int x, int y);
    
    /**
     * Set/remove selection.
     * @param state
     */
    public void setSelected(boolean state);
    public boolean isSelected(); 
}
