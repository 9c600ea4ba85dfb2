/*
 * Callback receiving a picked item with its source and x, y position.
 */
package com.ericsson.mmaps;

public interface PickListener {
         void picked(Object source, int x, int y, Object item);
}
