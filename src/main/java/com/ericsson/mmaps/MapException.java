/*
 * Checked exception holding only a message; MapFactory wraps map-creation failures in it.
 */
package com.ericsson.mmaps;

public final class MapException extends Exception {
         public MapException(String message) {
                  super(message);
         }
}
