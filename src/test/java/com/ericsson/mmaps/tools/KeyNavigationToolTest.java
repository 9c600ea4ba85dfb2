/*
 * Sends key presses straight to the example activity's MapView and checks the map state they
 * leave. The direction pad shifts the centre by a quarter of the visible geo extent, 7 and 1 halve
 * and double the scale, and 9, 3 and 5 move the up angle in 30-degree steps and reset it. The
 * second test activates an animated KeyNavigationTool and redraws until each movement reaches the
 * same end value.
 */
package com.ericsson.mmaps.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;

import com.ericsson.mmaps.GeoMap;
import com.ericsson.mmaps.MapView;

import example.ExampleRun;
import example.MapActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** J4: keys pan, zoom and turn the example's map, with and without animation. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeyNavigationToolTest {
    private MapView view;
    private GeoMap map;

    @Before
    public void setUp() throws Exception {
        ExampleRun.startServer();
        view = Robolectric.buildActivity(MapActivity.class).setup().get().mapView;
        map = view.getMap();
        ExampleRun.drawUntilReady(view);
    }

    @After
    public void tearDown() {
        view.close();
    }

    private void press(int keyCode) {
        view.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void keysPanZoomAndTurn() {
        double x = map.getGeoCenterX();
        double y = map.getGeoCenterY();
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(x + map.getGeoWidth() / 4, map.getGeoCenterX(), 1e-9);
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(x, map.getGeoCenterX(), 1e-9);
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(y + map.getGeoHeight() / 4, map.getGeoCenterY(), 1e-9);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(y, map.getGeoCenterY(), 1e-9);

        int scale = map.getScale();
        press(KeyEvent.KEYCODE_7);
        // The scale is an int, hence the delta of 1: for a scale of 20001 the expected half is
        // 10000.5, which the delta allows.
        assertEquals(scale / 2, map.getScale(), 1);
        press(KeyEvent.KEYCODE_1);
        assertEquals(scale, map.getScale(), 1);

        press(KeyEvent.KEYCODE_9);
        assertEquals(30, map.getUp());
        press(KeyEvent.KEYCODE_3);
        press(KeyEvent.KEYCODE_3);
        assertEquals(-30, map.getUp());
        press(KeyEvent.KEYCODE_5);
        assertEquals(0, map.getUp());
    }

    @Test
    public void animatedKeysReachTheSameEndState() throws Exception {
        new KeyNavigationTool(view.getMapComponent(), true).activate();
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));

        // The target is taken before the press, from the geo width at the current scale, because
        // the pan is a quarter of that width.
        double target = map.getGeoCenterX() + map.getGeoWidth() / 4;
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        // Right after the press the centre must still be short of the target, which shows the move
        // is animated rather than applied at once.
        assertTrue(map.getGeoCenterX() < target - 1e-4);
        // Each redraw after a 10 ms pause lets the animation advance; up to 300 rounds, about
        // three seconds, run before the final assertion decides.
        for (int i = 0; i < 300 && Math.abs(map.getGeoCenterX() - target) > 1e-5; i++) {
            Thread.sleep(10);
            view.draw(canvas);
        }
        assertEquals(target, map.getGeoCenterX(), 1e-5);

        int scale = map.getScale() / 2;
        press(KeyEvent.KEYCODE_7);
        assertTrue(map.getScale() > scale + 1);
        for (int i = 0; i < 300 && Math.abs(map.getScale() - scale) > 1; i++) {
            Thread.sleep(10);
            view.draw(canvas);
        }
        assertEquals(scale, map.getScale(), 1);

        press(KeyEvent.KEYCODE_9);
        for (int i = 0; i < 300 && map.getUp() != 30; i++) {
            Thread.sleep(10);
            view.draw(canvas);
        }
        assertEquals(30, map.getUp());
    }
}
