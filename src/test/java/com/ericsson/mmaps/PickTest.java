package com.ericsson.mmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.route.GeometryVisitor;

import com.ericsson.mmaps.util.ObjectArray;

import example.ExampleRun;
import example.MapActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** J9: picking the stub data's features and reading an info attribute from the example's view. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickTest {
    private MapActivity activity;
    private GeoMap map;

    @Before
    public void drawExample() throws Exception {
        ExampleRun.startServer();
        activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        ExampleRun.drawUntilReady(activity.mapView);
        map = activity.mapView.getMap();
    }

    @After
    public void close() {
        activity.mapView.close();
    }

    private int[] screen(double lon, double lat) {
        int[] s = new int[2];
        map.geo2display(lon, lat, s);
        return s;
    }

    /** "Class NAME" of a picked feature, or the class alone when it has no NAME. */
    private static String describe(Object picked) {
        GeometryVisitor feature = (GeometryVisitor) picked;
        String name = feature.getType().getName();
        try {
            return name + " " + feature.getStringAt(feature.getType().indexOfField("NAME"));
        } catch (IllegalArgumentException noName) {
            return name;
        }
    }

    @Test
    public void picksTheFeatureDrawnUnderAPoint() {
        // The bus stop symbol; Parkvägen runs about 19 pixels below it.
        int[] bus = screen(11.9992, 57.7004);
        assertEquals("POI Busshållplatsen", describe(map.pickSingle(bus[0], bus[1])));

        int[] road = screen(12.0009, 57.7050);
        assertEquals("Road Storgatan", describe(map.pickSingle(road[0], road[1])));
        assertEquals("Storgatan", map.getInfoAt("street", road[0], road[1]));

        int[] centre = screen(12.0005, 57.7005);
        ObjectArray results = new ObjectArray();
        map.pickMultiple(centre[0], centre[1], 60, 60, results);
        List<String> found = new ArrayList<>();
        for (int i = 0; i < results.size(); i++) found.add(describe(results.get(i)));
        for (String expected : new String[] {"SettlementCenter Centrum", "POI Busshållplatsen", "Road Storgatan",
                "Road Kungsgatan", "Road Sjövägen", "AdmArea Staden"})
            assertTrue(expected + " in " + found, found.contains(expected));
        assertFalse(found.toString(), found.contains("Water Sjön"));
    }

    @Test
    public void nothingIsPickedWhereNothingIsDrawn() throws Exception {
        // Every layer is pickable and the town lies inside the land and admin area polygons, so
        // the empty spot is the sea west of the coast (11.85 E at this latitude).
        map.setGeoCenterX(11.8);
        ExampleRun.drawUntilReady(activity.mapView);
        assertNull(map.pickSingle(160, 235));
        ObjectArray results = new ObjectArray();
        map.pickMultiple(160, 235, 60, 60, results);
        assertEquals(0, results.size());
        assertNull(map.getInfoAt("street", 160, 235));
    }
}
