/*
 * Takes the example activity through loading and shutdown. A busy listener on the factory and a
 * paint receiver on the component record events while the map is moved onto unloaded data. The
 * view and then the factory are closed, and a new activity must open its database again and become
 * ready. The checks cover the busy flag turning on and off, a rising data-read count, both paint
 * events, no render thread left after the view closes, and the loader stopped after the factory
 * closes.
 */
package com.ericsson.mmaps;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ericsson.mmaps.util.DataLoader;
import com.ericsson.mmaps.util.EventReceiver;

import example.ExampleRun;
import example.MapActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.GeodataServer;

/** J12: loader status, render events and the life cycle of factory and view. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LifeCycleTest {

    /**
     * For busy events the extra value is stored instead of the id, so the busy list gathers the
     * Boolean states; every other id is stored as it is. Errors are dropped.
     */
    static EventReceiver recorder(List<Object> events) {
        return new EventReceiver() {
            public void event(Object eventId, Object sender, Object param, Object extra) {
                events.add(eventId == MapFactory.BUSY_EVENT ? extra : eventId);
            }

            public void error(Object eventId, Object sender, Object param, String message) {
            }
        };
    }

    @Test
    public void statusEventsAndClose() throws Exception {
        GeodataServer server = ExampleRun.startServer();
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        MapFactory factory = MapFactory.getInstance();
        // Copy-on-write lists let the receivers add entries while the test reads and prints them.
        List<Object> busy = new CopyOnWriteArrayList<>();
        List<Object> paints = new CopyOnWriteArrayList<>();
        factory.setBusyListener(recorder(busy));
        activity.mapView.getMapComponent().addPaintReceiver(recorder(paints));
        // Baseline for the check that drawing the moved map reads more data.
        int read = factory.getDataRead();

        // A part of the map not loaded yet.
        activity.mapView.getMap().setGeoCenterX(12.012);
        activity.mapView.getMap().setGeoCenterY(57.712);
        ExampleRun.drawUntilReady(activity.mapView);
        assertTrue(activity.mapView.getMapComponent().isReady());
        assertTrue(busy.toString(), busy.contains(Boolean.TRUE) && busy.contains(Boolean.FALSE));
        assertTrue(factory.getDataRead() > read);
        assertTrue(paints.contains(MapView2.BEFORE_UPDATE) && paints.contains(MapView2.BEFORE_BUFFER_SWITCH));

        activity.mapView.close();
        // Every live thread is checked, so a render thread left running by close would fail the
        // test.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            assertFalse(thread instanceof MapRenderThread);
        }
        // Baseline taken before the factory closes, to show the next activity opens the database
        // again.
        int opens = server.getRequestCount("DatabaseOpen");
        factory.close();
        assertFalse(DataLoader.isRunning());

        // A map created after close opens its database anew and becomes ready.
        MapView again = Robolectric.buildActivity(MapActivity.class).setup().get().mapView;
        // The open is counted straight after setup, before anything is drawn.
        assertTrue(server.getRequestCount("DatabaseOpen") > opens);
        ExampleRun.drawUntilReady(again);
        assertTrue(again.getMapComponent().isReady());
        again.close();
    }
}
