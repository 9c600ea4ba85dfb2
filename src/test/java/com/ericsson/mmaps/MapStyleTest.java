/*
 * Builds a MapView over the "test" key for a given MapStyle and checks the drawn bitmap or the
 * layer list. Water colour and layer choice are checked by reading pixels at fixed coordinates,
 * and the OpenStreetMap source by the name of the picked lake. Outlines are checked by the layer
 * count, and a per-class building colour by setting it on a FillLayer after creation.
 */
package com.ericsson.mmaps;

import static com.ericsson.mmaps.MapDrawTest.count;
import static com.ericsson.mmaps.MapDrawTest.pixel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import app.route.GeometryVisitor;

import example.ExampleRun;
import example.MapActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** J3: the map drawn as a MapStyle asks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapStyleTest {
    /**
     * Opaque ARGB values that the tests match exactly against drawn pixels, so a change to the
     * default fill colours must be mirrored here.
     */
    static final int PARK = 0xFFB9DCAF, BUILDING = 0xFFE6D7AA;

    @BeforeClass
    public static void server() throws Exception {
        ExampleRun.startServer();
    }

    static MapView view(MapStyle style) throws Exception {
        MapActivity providers = Robolectric.buildActivity(MapActivity.class).get();
        MapView view = MapFactory.getInstance().createMapView(providers, style, providers, providers, "test");
        // Laying the view out at the map's own width and height gives the view the same bounds as
        // the map before anything is drawn.
        view.layout(0, 0, view.getMap().getWidth(), view.getMap().getHeight());
        // Buildings show below scale 10000.
        view.getMap().setScale(9000);
        return view;
    }

    @Test
    public void colourAndLayerBits() throws Exception {
        MapStyle style = new MapStyle();
        style.set(MapStyle.WATER_COLOR, 0xFFFF0000);
        MapView view = view(style);
        GeoMap map = view.getMap();
        Bitmap bitmap = ExampleRun.drawUntilReady(view);
        assertEquals(0xFFFF0000, pixel(bitmap, map, 12.0040, 57.7025));
        // By default parks show and buildings don't.
        assertTrue(count(bitmap, map, 11.9976, 57.7015, 3, PARK, 2) > 0);
        // A count of zero shows that buildings are left out under the default style even at scale
        // 9000.
        assertEquals(0, count(bitmap, map, 11.9997, 57.70035, 3, BUILDING, 2));
        view.close();

        style = new MapStyle();
        style.set(MapStyle.LAYERS, 2);
        view = view(style);
        bitmap = ExampleRun.drawUntilReady(view);
        // map is reassigned inline because the earlier view and its map were closed.
        assertEquals(0, count(bitmap, map = view.getMap(), 11.9976, 57.7015, 3, PARK, 2));
        assertTrue(count(bitmap, map, 11.9997, 57.70035, 3, BUILDING, 2) > 0);
        view.close();
    }

    @Test
    public void openStreetMapSource() throws Exception {
        MapStyle style = new MapStyle();
        style.set(MapStyle.MAP_SOURCE, MapStyle.OPEN_STREET_MAP);
        MapView view = view(style);
        ExampleRun.drawUntilReady(view);
        int[] lake = new int[2];
        view.getMap().geo2display(12.0040, 57.7025, lake);
        // The lake is "Dammen" in osm_1 and "Sjön" in emm_1.
        GeometryVisitor water = (GeometryVisitor) view.getMap().pickSingle(lake[0], lake[1]);
        assertEquals("Dammen", water.getStringAt(water.getType().indexOfField("NAME")));
        view.close();
    }

    @Test
    public void outlinesAddLayers() throws Exception {
        // Each call builds a separate view, so the two counts come from independent maps that
        // differ only in the OUTLINES setting.
        int plain = view(new MapStyle()).getMap().getLayerCount();
        MapStyle style = new MapStyle();
        style.set(MapStyle.OUTLINES, MapStyle.OUTLINES_ON);
        assertTrue(view(style).getMap().getLayerCount() > plain);
    }

    @Test
    public void buildingColourSetForAClass() throws Exception {
        MapStyle style = new MapStyle();
        style.set(MapStyle.LAYERS, 2);
        MapView view = view(style);
        GeoMap map = view.getMap();
        for (int i = 0; i < map.getLayerCount(); i++) {
            // The colour is set after the view is built but before the first draw, so the first
            // rendered frame already uses it.
            if (map.getLayer(i) instanceof FillLayer && "Building".equals(map.getLayer(i).getName())) {
                ((FillLayer) map.getLayer(i)).setColorAt(3, 0xFFFF0000);
            }
        }
        Bitmap bitmap = ExampleRun.drawUntilReady(view);
        // BUILDCLASS 3 takes the colour, class 2 keeps its own.
        assertEquals(0xFFFF0000, pixel(bitmap, map, 12.00155, 57.70095));
        assertTrue(count(bitmap, map, 11.9997, 57.70035, 3, BUILDING, 2) > 0);
        view.close();
    }
}
