/*
 * Issues loads through the DataLoader and ImageCache singletons with a Receiver that records each
 * callback, then waits for one callback per load. Successful loads must deliver their tag and data
 * (response bytes, file bytes or a decoded image), and failures must reach error. Every callback
 * must run on a thread whose name starts with DataLoaderThread. The loads run concurrently, so
 * results are matched by id rather than by arrival order.
 */
package com.ericsson.mmaps.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ericsson.mmaps.graphics.RaveGeoImage;

import example.ExampleRun;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** J13: http and file URLs are loaded on the loader's threads and handed to the receiver. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataLoaderTest {
    private static final File BUS = new File("example/resources/example/symbols/bus.png");

    /** Collects each call as {id, event type, data or message, thread name}. */
    private static final class Receiver implements EventReceiver {
        /**
         * A blocking queue, because callbacks arrive on loader threads while the test thread waits
         * in take.
         */
        final LinkedBlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();

        public void event(Object event, Object id, Object tag, Object data) {
            try {
                // Streams are drained inside the callback so the test can compare bytes later; a
                // failed read stores the IOException in place of the data.
                if (data instanceof InputStream) data = ((InputStream) data).readAllBytes();
            } catch (java.io.IOException e) {
                data = e;
            }
            calls.add(new Object[] {id, event, data, Thread.currentThread().getName()});
        }

        public void error(Object event, Object id, Object tag, String message) {
            calls.add(new Object[] {id, "error", message, Thread.currentThread().getName()});
        }

        Map<Object, Object[]> take(int count) throws InterruptedException {
            Map<Object, Object[]> byId = new HashMap<>();
            for (int i = 0; i < count; i++) {
                // Each expected call may take up to 20 seconds; a missing one fails with its
                // position, and a repeated id overwrites the earlier entry.
                Object[] call = calls.poll(20, TimeUnit.SECONDS);
                assertNotNull("call " + i + " of " + count, call);
                byId.put(call[0], call);
            }
            return byId;
        }
    }

    @Test
    public void loadsHttpAndFileUrls() throws Exception {
        String server = ExampleRun.startServer().getUrl() + "/ravegeo/RaveGeoServer2_0/DatabaseOpen";
        String busUrl = BUS.toURI().toString();
        Receiver receiver = new Receiver();
        DataLoader.getInstance().load(server, "db=emm_1&key=example", false, receiver, "http");
        DataLoader.getInstance().load(busUrl, null, false, receiver, "file");
        ImageCache.getInstance().load(busUrl, busUrl, (byte) 3, receiver, "image");

        Map<Object, Object[]> calls = receiver.take(3);
        assertEquals(DataLoader.DEFAULT_TAG, calls.get("http")[1]);
        // The server answers DatabaseOpen with "OK", then a handle made of the db name, a dash and
        // a counter, so for emm_1 the reply begins "OK\nemm_1"; ISO-8859-1 matches the server's
        // encoding.
        assertTrue(new String((byte[]) calls.get("http")[2], "ISO-8859-1").startsWith("OK\nemm_1"));
        assertArrayEquals(Files.readAllBytes(BUS.toPath()), (byte[]) calls.get("file")[2]);
        assertEquals(DataLoader.IMAGE_EVENT, calls.get("image")[1]);
        assertEquals(16, ((RaveGeoImage) calls.get("image")[2]).getWidth());
        for (Object[] call : calls.values()) assertTrue((String) call[3], ((String) call[3]).startsWith("DataLoaderThread"));
    }

    @Test
    public void httpErrorsAndMissingFilesReachError() throws Exception {
        // The server replies 404 to an unknown request name, and the file URL names a file that
        // does not exist; all three loads must end in error.
        String unknown = ExampleRun.startServer().getUrl() + "/ravegeo/RaveGeoServer2_0/NoSuchRequest";
        String missing = new File("example/resources/example/symbols/none.png").toURI().toString();
        Receiver receiver = new Receiver();
        DataLoader.getInstance().load(unknown, null, false, receiver, "http");
        DataLoader.getInstance().load(missing, null, false, receiver, "file");
        ImageCache.getInstance().load(missing, missing, (byte) 3, receiver, "image");

        Map<Object, Object[]> calls = receiver.take(3);
        for (String id : new String[] {"http", "file", "image"}) assertEquals(id, "error", calls.get(id)[1]);
    }

    @Test
    public void postWithoutBodyIsSent() throws Exception {
        String server = ExampleRun.startServer().getUrl() + "/ravegeo/RaveGeoServer2_0/DatabaseOpen";
        Receiver receiver = new Receiver();
        // A POST with no body gives the server no db parameter, so it answers "Failed" with status
        // 200, which arrives as a normal event with DEFAULT_TAG rather than an error.
        DataLoader.getInstance().load(server, null, true, receiver, "post");
        Object[] call = receiver.take(1).get("post");
        assertEquals(DataLoader.DEFAULT_TAG, call[1]);
        assertTrue(new String((byte[]) call[2], "ISO-8859-1").startsWith("Failed"));
    }
}
