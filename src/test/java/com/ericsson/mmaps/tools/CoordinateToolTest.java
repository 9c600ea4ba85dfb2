/*
 * Renders the centre's coordinate text into a separate white bitmap with the default font in
 * black. It then requires every pure-black pixel of that reference to be pure black at the same
 * position in the view's drawing.
 */
package com.ericsson.mmaps.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.ericsson.mmaps.MapView;
import com.ericsson.mmaps.graphics.RaveGeoFont;
import com.ericsson.mmaps.graphics.RaveGeoGraphics;

import example.ExampleRun;
import example.MapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** J8: the example's view shows the centre's coordinates in its top-left corner. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoordinateToolTest {

    @Test
    public void centreCoordinatesInTheTopLeftCorner() throws Exception {
        ExampleRun.startServer();
        MapView view = Robolectric.buildActivity(MapActivity.class).setup().get().mapView;
        Bitmap bitmap = ExampleRun.drawUntilReady(view);

        // The example's centre, written in the default font on white.
        Bitmap expected = Bitmap.createBitmap(160, 20, Bitmap.Config.ARGB_8888);
        expected.eraseColor(0xFFFFFFFF);
        RaveGeoGraphics g = new RaveGeoGraphics(new Canvas(expected));
        g.setFont(RaveGeoFont.getDefaultFont());
        g.setColor(0xFF000000);
        g.drawString("(12.0000, 57.7000)", 0, 0, 20);
        int black = 0;
        for (int y = 0; y < expected.getHeight(); y++) {
            for (int x = 0; x < expected.getWidth(); x++) {
                // Only exact black pixels are compared, so anti-aliased edge pixels of either
                // rendering do not affect the result.
                if (expected.getPixel(x, y) == 0xFF000000) {
                    black++;
                    assertEquals(0xFF000000, bitmap.getPixel(x, y));
                }
            }
        }
        // Requiring more than 30 black pixels keeps the loop from passing vacuously if the
        // reference text drew nothing.
        assertTrue(black > 30);
        view.close();
    }
}
