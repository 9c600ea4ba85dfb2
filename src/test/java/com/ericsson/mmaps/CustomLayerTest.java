/*
 * Builds a custom layer on the example map with two symbols. One symbol is given a decoded image;
 * the other gets a file URL whose image loads on another thread. Both symbols get blue text, a red
 * shadow and selection. The test checks that each symbol is drawn at its point, found by single
 * and box picks, and still drawn and picked after one is moved by a delta and the other is placed
 * anew.
 */
package com.ericsson.mmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.ericsson.mmaps.graphics.RaveGeoImage;
import com.ericsson.mmaps.util.ObjectArray;

import example.ExampleRun;
import example.MapActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** J10: the caller's own symbols are drawn where they stand, picked and moved. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomLayerTest {
    /**
     * Relative to the working directory: the same files MapActivity loads from the class path.
     */
    private static final String SYMBOLS = "example/resources/example/symbols/";

    private static RaveGeoImage image(String name) throws Exception {
        try (InputStream in = new FileInputStream(SYMBOLS + name)) {
            return RaveGeoImage.createImage(in);
        }
    }

    /**
     * Both bounds are inclusive, and the search stops at the first exact ARGB match.
     */
    private static boolean hasColour(Bitmap bitmap, int x0, int y0, int x1, int y1, int colour) {
        for (int y = y0; y <= y1; y++)
            for (int x = x0; x <= x1; x++)
                if (bitmap.getPixel(x, y) == colour) return true;
        return false;
    }

    /** The 16-pixel image centred on the point, the selection frame around it, text and shadow below. */
    private static void assertDrawn(Bitmap bitmap, int[] at, int imageCentre) {
        // For a 16-pixel image the pixel at (8, 8) is its centre. The selection frame is checked
        // as white 9 pixels left of centre and black 10 pixels left.
        assertEquals(imageCentre, bitmap.getPixel(at[0], at[1]));
        assertEquals(0xffffffff, bitmap.getPixel(at[0] - 9, at[1]));
        assertEquals(0xff000000, bitmap.getPixel(at[0] - 10, at[1]));
        // The blue text and red shadow are searched for in a 51 by 17 pixel box that starts 8
        // pixels below the point.
        assertTrue(hasColour(bitmap, at[0] - 25, at[1] + 8, at[0] + 25, at[1] + 24, 0xff0000ff));
        assertTrue(hasColour(bitmap, at[0] - 25, at[1] + 8, at[0] + 25, at[1] + 24, 0xffff0000));
    }

    @Test
    public void symbolsAreDrawnPickedAndMoved() throws Exception {
        ExampleRun.startServer();
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        ExampleRun.drawUntilReady(activity.mapView);
        GeoMap map = activity.mapView.getMap();

        RaveGeoImage ferry = image("ferry.png");
        // internalValue turns degrees into the map's own coordinate units, which CustomSymbol
        // takes.
        CustomSymbol given = new CustomSymbol(map.internalValue(11.998), map.internalValue(57.702), ferry);
        String airportUrl = new File(SYMBOLS + "airport.png").toURI().toString();
        // Given a URL instead of an image, this symbol has no image until the loader fetches it,
        // which the wait below polls for with getImage.
        CustomSymbol loaded = new CustomSymbol(map.internalValue(12.003), map.internalValue(57.698), airportUrl);
        CustomLayer layer = new CustomLayer();
        for (CustomSymbol symbol : new CustomSymbol[] {given, loaded}) {
            symbol.setText("Here");
            symbol.setTextColor(0xff0000ff);
            symbol.setEnableShadow(true);
            symbol.setShadowColor(0xffff0000);
            // Selection is what makes the frame that assertDrawn checks appear.
            symbol.setSelected(true);
            layer.add(symbol);
        }
        map.addLayer(layer);
        // The image arrives on a loader thread. The layer is not in the render thread's buffer but
        // drawn on each paint of the view, so the caller's next paint shows it.
        for (int i = 0; i < 200 && loaded.getImage() == null; i++) Thread.sleep(20);

        Bitmap bitmap = ExampleRun.drawUntilReady(activity.mapView);
        // The expected centre colours come from the source images, so the test does not depend on
        // the images' colours.
        int ferryCentre = ferry.bitmap().getPixel(8, 8);
        int airportCentre = image("airport.png").bitmap().getPixel(8, 8);
        int[] a = new int[2];
        map.geo2display(11.998, 57.702, a);
        int[] b = new int[2];
        map.geo2display(12.003, 57.698, b);
        assertDrawn(bitmap, a, ferryCentre);
        assertDrawn(bitmap, b, airportCentre);

        // A point 5 pixels right of and above the centre still lies inside the 16-pixel image.
        assertSame(given, map.pickSingle(a[0] + 5, a[1] - 5));
        assertSame(loaded, map.pickSingle(b[0], b[1]));
        ObjectArray box = new ObjectArray();
        // Taking these values as centre and size, the box spans corner to corner between the two
        // symbols' points.
        map.pickMultiple((a[0] + b[0]) / 2, (a[1] + b[1]) / 2, b[0] - a[0], b[1] - a[1], box);
        assertTrue(box.contains(given));
        assertTrue(box.contains(loaded));

        // move shifts by a delta, so the ferry goes from 11.998 to 12.002 east, while setPosition
        // places the airport at absolute coordinates.
        given.move(map.internalValue(0.004), 0);
        loaded.setPosition(map.internalValue(11.996), map.internalValue(57.699));
        bitmap = ExampleRun.drawUntilReady(activity.mapView);
        map.geo2display(12.002, 57.702, a);
        map.geo2display(11.996, 57.699, b);
        assertDrawn(bitmap, a, ferryCentre);
        assertDrawn(bitmap, b, airportCentre);
        assertSame(given, map.pickSingle(a[0], a[1]));
        assertSame(loaded, map.pickSingle(b[0], b[1]));
        activity.mapView.close();
    }
}
