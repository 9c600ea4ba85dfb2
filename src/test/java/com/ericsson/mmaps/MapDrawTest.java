/*
 * Draws the example map from the stub's data and samples the bitmap at geographic points converted
 * to screen pixels. Areas, water and roads are checked by exact colour, and symbols and labels by
 * counts of near colours. The scales used are 10000 and 100000, and 5000 for the lake outline. Two
 * tests need no server: one checks that ImageDrawer shifts a buffer drawn at equal scale and fills
 * the uncovered strip with the background colour; the other checks that label width grows with
 * font size.
 */
package com.ericsson.mmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;

import com.ericsson.mmaps.graphics.RaveGeoFont;
import com.ericsson.mmaps.graphics.RaveGeoGraphics;
import com.ericsson.mmaps.graphics.RaveGeoImage;

import example.ExampleRun;
import example.MapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** J2: the example's map drawn from the stub's data. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapDrawTest {
    /**
     * Opaque ARGB colours that the style's fills and symbols are expected to produce exactly.
     */
    static final int LAND = 0xFFEBEBDC, BUILT_UP = 0xFFE1E1C8, WATER = 0xFFA5C3D7, MAIN_ROAD = 0xFFFEFA82, BUS = 0xFF00A03C;

    /**
     * Does no bounds check, so the point must fall on screen or getPixel throws.
     */
    static int pixel(Bitmap bitmap, GeoMap map, double lon, double lat) {
        int[] screen = new int[2];
        map.geo2display(lon, lat, screen);
        return bitmap.getPixel(screen[0], screen[1]);
    }

    /** How many pixels within radius of the point have the colour, give or take tolerance. */
    static int count(Bitmap bitmap, GeoMap map, double lon, double lat, int radius, int color, int tolerance) {
        int[] screen = new int[2];
        map.geo2display(lon, lat, screen);
        int n = 0;
        // The window is clamped to the bitmap, so near an edge fewer than (2r + 1)^2 pixels are
        // counted; radius 6 gives at most 169.
        for (int x = Math.max(0, screen[0] - radius); x <= Math.min(bitmap.getWidth() - 1, screen[0] + radius); x++) {
            for (int y = Math.max(0, screen[1] - radius); y <= Math.min(bitmap.getHeight() - 1, screen[1] + radius); y++) {
                int p = bitmap.getPixel(x, y);
                // Alpha is ignored; each colour channel must lie within tolerance of the target.
                if (Math.abs(Color.red(p) - Color.red(color)) <= tolerance && Math.abs(Color.green(p) - Color.green(color)) <= tolerance
                        && Math.abs(Color.blue(p) - Color.blue(color)) <= tolerance) n++;
            }
        }
        return n;
    }

    @Test
    public void drawsFeaturesAtTwoScales() throws Exception {
        ExampleRun.startServer();
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        GeoMap map = activity.mapView.getMap();
        // The example's map starts at scale 10000.
        assertEquals(10000, map.getScale(), 10);
        Bitmap bitmap = ExampleRun.drawUntilReady(activity.mapView);
        assertEquals(BUILT_UP, pixel(bitmap, map, 12.0070, 57.7015));
        assertEquals(WATER, pixel(bitmap, map, 12.0040, 57.7025));
        assertEquals(MAIN_ROAD, pixel(bitmap, map, 12.0008, 57.6980));
        // The bus symbol for TYPE 5 and the black place name "Centrum".
        assertTrue(count(bitmap, map, 12.0012, 57.6995, 6, BUS, 10) > 20);
        // The wide tolerance of 40 lets antialiased, near-black text pixels count.
        assertTrue(count(bitmap, map, 12.0005, 57.7005, 30, Color.BLACK, 40) > 20);

        map.setScale(100000);
        bitmap = ExampleRun.drawUntilReady(activity.mapView);
        assertEquals(LAND, pixel(bitmap, map, 12.0200, 57.6600));
        assertEquals(WATER, pixel(bitmap, map, 11.9650, 57.6800));
        // Radius 1 is a 3 by 3 window, enough to find a thin road line at the larger scale.
        assertTrue(count(bitmap, map, 12.0009, 57.6900, 1, MAIN_ROAD, 10) > 0);
        activity.mapView.close();
    }

    @Test
    public void waterOutlineBelowScale6000() throws Exception {
        ExampleRun.startServer();
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        GeoMap map = activity.mapView.getMap();
        map.setScale(5000);
        Bitmap bitmap = ExampleRun.drawUntilReady(activity.mapView);
        // Halfway along the lake's first edge, in the outline colour.
        assertTrue(count(bitmap, map, 12.0030, 57.7010, 3, 0xFF96A0C8, 25) > 0);
        activity.mapView.close();
    }

    @Test
    public void bufferAtAnEqualScaleIsDrawnAtItsCentre() {
        RaveGeoImage buffer = RaveGeoImage.createImage(20, 20);
        RaveGeoGraphics g = buffer.getGraphics();
        g.setColor(0xFFFF0000);
        g.fillRect(0, 0, 20, 20);
        RaveGeoImage screen = RaveGeoImage.createImage(20, 20);
        // A 20-pixel buffer whose own centre is (10, 10) is drawn around (15, 10) with equal
        // scales of 100. Column 2 therefore falls in the uncovered strip, while column 10 is still
        // covered.
        ImageDrawer.drawScaled(buffer, screen.getGraphics(), 15, 10, 100, 100, 0xFF0000FF);
        // Moved 5 pixels right: the strip it left is background.
        assertEquals(0xFF0000FF, screen.bitmap().getPixel(2, 10));
        assertEquals(0xFFFF0000, screen.bitmap().getPixel(10, 10));
    }

    @Test
    public void labelWidthFollowsTheFontSize() {
        // Doubling the size from 12 to 24 must widen the same text by more than 10 pixels.
        assertTrue(new RaveGeoFont(Typeface.DEFAULT, 24).stringWidth("Centrum")
                > new RaveGeoFont(Typeface.DEFAULT, 12).stringWidth("Centrum") + 10);
    }
}
