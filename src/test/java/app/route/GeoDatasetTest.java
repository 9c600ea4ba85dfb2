/*
 * Reads features from the stub's emm_1 database through the route package's loader and checks
 * them. read turns a longitude and latitude box into dataset units, iterates one class and renders
 * each feature as text. The tests cover several cases: data held in root tiles needs no
 * DatasetRead, while a leaf tile does; an unknown dataset fails; a query after close or after a
 * refused connection still works; category and polyline filters wrap an iterator; tree nodes sort
 * results by level; and a superclass with no fields works. Most tests share the server from
 * ExampleRun.startServer, but the retry test starts and stops its own.
 */
package app.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ericsson.mmaps.util.ObjectArray;

import example.ExampleRun;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.GeodataServer;

/** Features of the stub's data file read back through the tile loader. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GeoDatasetTest {
    /**
     * Dataset units per degree, so 12.0 degrees becomes 2400000; the casts below truncate toward
     * zero.
     */
    private static final int UNITS = 200000;

    /** The stub's emm_1 database, opened with the test key. */
    private static GeoDatabase open(String serverUrl) throws Exception {
        GeoDatabase.init();
        return GeoDatabase.open(serverUrl + "/ravegeo/geodata/emm_1", "-test");
    }

    /** Each feature as "NAME FUNC_CLASS/x,y;x,y…" in dataset units. */
    private static List<String> read(GeoDataset dataset, String className, double lon0, double lat0, double lon1, double lat1, String shortAttribute) throws Exception {
        RaveClass type = dataset.getClassByName(className);
        // The level argument is 2. The box corners are the two converted lower and upper
        // coordinate pairs.
        FilterContext iterator = dataset.getIterator(className, new int[] {(int) (lon0 * UNITS), (int) (lat0 * UNITS)},
                new int[] {(int) (lon1 * UNITS), (int) (lat1 * UNITS)}, 2);
        // The same visitor is passed to matches on every pass and read afterwards, so the loop
        // relies on matches loading the next hit into it and returning false once the box is used
        // up.
        GeometryVisitor feature = iterator.getNode();
        PointArray points = new PointArray();
        IntList attributes = new IntList();
        List<String> features = new ArrayList<>();
        while (iterator.matches(feature)) {
            // The first attribute is then used as the point count, so only that many points of the
            // array are written out.
            feature.visitPointArrayWithAttributes(points, attributes);
            StringBuilder text = new StringBuilder(feature.getStringAt(type.indexOfField("NAME")));
            if (shortAttribute != null) text.append(' ').append(feature.getShortValueAt(type.indexOfField(shortAttribute)));
            text.append('/');
            for (int i = 0; i < attributes.get(0); i++) text.append(points.getX(i)).append(',').append(points.getY(i)).append(';');
            features.add(text.toString());
        }
        return features;
    }

    @Test
    public void featuresFromRootAndLeafTiles() throws Exception {
        GeodataServer server = ExampleRun.startServer();
        GeoDatabase database = open(server.getUrl());

        // The count taken before the Base0 query must be unchanged after it, which shows AdmArea
        // here comes without a further DatasetRead.
        int reads = server.getRequestCount("DatasetRead");
        List<String> areas = read(database.openDataset("Base0"), "AdmArea", 11.951, 57.745, 11.955, 57.749, null);
        assertEquals("[Staden/2390000,11530000;2410000,11530000;2410000,11550000;2390000,11550000;]", areas.toString());
        assertEquals(reads, server.getRequestCount("DatasetRead"));

        // Parkvägen fits in one leaf tile, which only a DatasetRead brings.
        List<String> roads = read(database.openDataset("Transportation0"), "Road", 11.997, 57.6996, 11.998, 57.6998, "FUNC_CLASS");
        // The road query, unlike the area query, must have raised the DatasetRead count.
        assertTrue(server.getRequestCount("DatasetRead") > reads);
        assertTrue(roads.toString(), roads.contains("Parkvägen 3/2399200,11539900;2399600,11539960;2399900,11539980;"));
        database.close();
    }

    @Test
    public void unknownDatasetIsNotFound() throws Exception {
        GeodataServer server = ExampleRun.startServer();
        GeoDatabase database = open(server.getUrl());
        try {
            database.openDataset("Nowhere");
            fail("an unknown dataset opened");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().endsWith("Not found"));
        }
        database.close();
    }

    @Test
    public void queryAfterCloseDoesNotThrow() throws Exception {
        GeodataServer server = ExampleRun.startServer();
        GeoDatabase database = open(server.getUrl());
        // The dataset is kept past database.close so the late query below can use it; the test
        // passes if that query does not throw.
        GeoDataset roads = database.openDataset("Transportation0");
        read(roads, "Road", 11.997, 57.6996, 11.998, 57.6998, "FUNC_CLASS");
        database.close();
        // A late query, as a render pass may make, asks the stopped loader for an unloaded tile.
        roads.getIterator("Road", new int[] {(int) (12.003 * UNITS), (int) (57.7003 * UNITS)},
                new int[] {(int) (12.004 * UNITS), (int) (57.7005 * UNITS)}, 2, null);
    }

    @Test
    public void tileReadFailedByNetworkIsAskedAgain() throws Exception {
        // This test starts its own server instead of the shared one, because it stops the server.
        GeodataServer server = GeodataServer.start(0, "stubs/data");
        String url = server.getUrl();
        GeoDatabase database = open(url);
        GeoDataset roads = database.openDataset("Transportation0");
        // With the server stopped before any road tile is asked for, the next query's tile read
        // fails.
        server.stop();
        roads.getIterator("Road", new int[] {(int) (11.997 * UNITS), (int) (57.6996 * UNITS)},
                new int[] {(int) (11.998 * UNITS), (int) (57.6998 * UNITS)}, 2, null);
        Thread.sleep(6000); // a refused connection is tried once more after 3 s, then reported
        // The port is the text after the URL's last colon, so a URL ending in :54321 restarts the
        // stub on 54321, the address the database already uses.
        server = GeodataServer.start(Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)), "stubs/data");
        try {
            // The same dataset object is queried again, so the road appears only if the failed
            // tile is requested anew rather than kept as failed.
            List<String> found = read(roads, "Road", 11.997, 57.6996, 11.998, 57.6998, "FUNC_CLASS");
            assertTrue(found.toString(), found.contains("Parkvägen 3/2399200,11539900;2399600,11539960;2399900,11539980;"));
            database.close();
        } finally {
            // Stops the restarted server even when an assertion fails; the shared server is not
            // touched.
            server.stop();
        }
    }

    @Test
    public void filtersWrapTheIterator() throws Exception {
        GeodataServer server = ExampleRun.startServer();
        GeoDatabase database = open(server.getUrl());
        GeoDataset roads = database.openDataset("Transportation0");
        RaveClass road = roads.getClassByName("Road");
        int[] low = {(int) (11.997 * UNITS), (int) (57.6996 * UNITS)}, high = {(int) (11.998 * UNITS), (int) (57.6998 * UNITS)};

        // Kungsgatan (FUNC_CLASS 2) and Parkvägen (3) cross the box; bit 3 drops Parkvägen.
        CategoryFilter category = new CategoryFilter(roads.getIterator("Road", low, high, 2), road.indexOfField("FUNC_CLASS"));
        category.setBit((short) 3, false);
        GeometryVisitor feature = category.getNode();
        List<String> names = new ArrayList<>();
        while (category.matches(feature)) names.add(feature.getStringAt(road.indexOfField("NAME")));
        assertTrue(names.toString(), names.contains("Kungsgatan") && !names.contains("Parkvägen"));

        // 30 units above Parkvägen: outside tolerance 10, inside it once scaled by 2^2 at level 2.
        int[] point = {2399600, 11539990};
        PolylineMatcher plain = new PolylineMatcher(roads.getIterator("Road", low, high, 2), point, 10, false);
        assertFalse(plain.matches(plain.getNode()));
        PolylineMatcher scaled = new PolylineMatcher(roads.getIterator("Road", low, high, 2), point, 10, true);
        feature = scaled.getNode();
        // After a successful match the hit stays in the visitor, so its NAME can be read from it.
        assertTrue(scaled.matches(feature));
        assertEquals("Parkvägen", feature.getStringAt(road.indexOfField("NAME")));
        database.close();
    }

    @Test
    public void resultsAreSortedByLevel() throws Exception {
        GeodataServer server = ExampleRun.startServer();
        GeoDatabase database = open(server.getUrl());
        GeoDataset dataset = database.openDataset("Base0");
        ObjectArray results = new ObjectArray();
        // The order 2, 5, 2 means the sort must move the second level-2 node ahead of the level-5
        // one.
        for (int level : new int[] {2, 5, 2}) {
            TreeNode node = new TreeNode(dataset, null, (short) 0);
            node.setNodeLevel(level);
            results.add(node);
        }
        // A fresh node runs fillResults over the prefilled list from index 0, with zeroed box
        // arrays and a new cache. Afterwards the first two entries must be level 2 and the third
        // level 5.
        new TreeNode(dataset, null, (short) 0).fillResults(results, 0, new int[2], new int[2], 0, new MemoryCache(), new int[1]);
        for (int i = 0; i < results.size(); i++) assertEquals(i < 2 ? 2 : 5, ((TreeNode) results.get(i)).getNodeLevel());
        database.close();
    }

    @Test
    public void superClassWithoutFields() {
        // The base defines no fields, so isA must follow the superclass by id alone, and the
        // derived class must count zero array items.
        RaveClass base = new RaveClass("Base", (short) 1), derived = new RaveClass("Derived", (short) 2);
        derived.setSuperClass(base);
        assertTrue(derived.isA((short) 1));
        assertEquals(0, derived.countArrayItems());
    }
}
