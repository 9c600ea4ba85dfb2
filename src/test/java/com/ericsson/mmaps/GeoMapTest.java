/*
 * Checks the map model's conversions without a view: a 320 by 240 map centred at 12.0 E, 57.7 N at
 * scale 10000.
 */
package com.ericsson.mmaps;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J11: the view model of a map. */
@RunWith(RobolectricTestRunner.class)
public class GeoMapTest {

    @Test
    public void scaleConversionsAndDistance() {
        GeoMap map = new GeoMap(1);
        map.setWidth(320);
        map.setHeight(240);
        map.setGeoCenterX(12.0);
        map.setGeoCenterY(57.7);
        map.setScale(10000);
        // The scale read back may differ by up to 10 from the value set.
        assertEquals(10000, map.getScale(), 10);

        double[] geo = new double[2];
        // (160, 120) is the middle of 320 by 240, so it must convert to the centre coordinate.
        map.display2geo(160, 120, geo);
        assertEquals(12.0, geo[0], 1e-4);
        assertEquals(57.7, geo[1], 1e-4);
        map.display2geo(10, 200, geo);
        int[] screen = new int[2];
        // The round trip of a screen point must come back within one pixel.
        map.geo2display(geo[0], geo[1], screen);
        assertEquals(10, screen[0], 1);
        assertEquals(200, screen[1], 1);

        double[] ul = new double[2];
        double[] lr = new double[2];
        map.getGeoBounds(ul, lr);
        assertEquals(map.getGeoWidth(), Math.abs(lr[0] - ul[0]), map.getGeoWidth() / 50);

        // One degree of latitude must measure about 111 km, within 1 km.
        assertEquals(111000, map.distanceM(12.0, 57.0, 12.0, 58.0), 1000);
    }
}
