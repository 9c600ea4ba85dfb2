/*
 * Starts the local geodata server once for the class, then asks the MapFactory singleton for
 * GeoMaps. With key "test" the map must hold data layers for a fixed set of datasets. An empty or
 * "refused" key must end in MapException, also after an accepted key has been used.
 */
package com.ericsson.mmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;

import example.ExampleRun;
import example.MapActivity;

import java.util.Set;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** J1: a map built from a key against the geodata server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapFactoryTest {

    /**
     * Runs once before all tests, so the server is up before any createGeoMap call needs it.
     */
    @BeforeClass
    public static void server() throws Exception {
        ExampleRun.startServer();
    }

    @Test
    public void createGeoMapBuildsEveryDataset() throws Exception {
        MapActivity providers = Robolectric.buildActivity(MapActivity.class).get();
        GeoMap map = MapFactory.getInstance().createGeoMap(providers, "test", new MapStyle(), providers, providers);
        // A TreeSet sorts and de-duplicates the dataset names, so the check ignores layer order
        // and counts a dataset shared by several layers once.
        Set<String> datasets = new TreeSet<>();
        for (int i = 0; i < map.getLayerCount(); i++) {
            if (map.getLayer(i) instanceof DataLayer) {
                datasets.add(((DataLayer) map.getLayer(i)).getDataset().getName());
            }
        }
        assertEquals("[Base0, Base1, CityMap, Elevation, Transportation0, Transportation1, Transportation2, WorldBase0, WorldBase1]",
                datasets.toString());
    }

    @Test
    public void emptyOrRefusedKeyEndsInMapException() {
        Activity context = Robolectric.buildActivity(Activity.class).get();
        for (String key : new String[] {"", "refused"}) {
            try {
                MapFactory.getInstance().createGeoMap(context, key, new MapStyle(), null, null);
                fail("key '" + key + "' gave a map");
            } catch (MapException expected) {
            }
        }
    }

    @Test
    public void refusedKeyAfterAnAcceptedOneEndsInMapException() throws Exception {
        MapActivity providers = Robolectric.buildActivity(MapActivity.class).get();
        // The accepted key is used first, so the test shows that state left in the shared factory
        // instance does not let the later refused key through.
        MapFactory.getInstance().createGeoMap(providers, "test", new MapStyle(), providers, providers);
        try {
            MapFactory.getInstance().createGeoMap(providers, "refused", new MapStyle(), providers, providers);
            fail("the refused key gave a map");
        } catch (MapException expected) {
        }
    }
}
