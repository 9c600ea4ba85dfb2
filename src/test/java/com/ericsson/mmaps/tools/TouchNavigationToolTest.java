/*
 * Feeds synthetic MotionEvents to the example activity's MapView and checks the map's geo state
 * and the activity's picked field. A slow drag keeps the grabbed point under the finger and picks
 * nothing, a fast release keeps the map moving while it is redrawn, and a tap hands a
 * GeometryVisitor to the activity.
 */
package com.ericsson.mmaps.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;

import app.route.GeometryVisitor;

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

/** J5: a finger drags, flings and taps the example's map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TouchNavigationToolTest {
    private MapActivity activity;
    private MapView view;
    private GeoMap map;

    @Before
    public void setUp() throws Exception {
        ExampleRun.startServer();
        activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        view = activity.mapView;
        map = view.getMap();
        ExampleRun.drawUntilReady(view);
    }

    @After
    public void tearDown() {
        view.close();
    }

    private void touch(int action, long time, float x, float y) {
        // Every event shares down time 0 and carries its own event time, which lets the tests set
        // the finger's speed; the event is recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(0, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void dragKeepsThePointUnderTheFingerOfATurnedMapAndPicksNothing() {
        // Key 9 turns the map to an up angle of 30 first, so the drag is checked on a rotated map.
        view.onKeyDown(KeyEvent.KEYCODE_9, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_9));
        // Geo units per screen pixel along the width, used to allow a 1.5-pixel error in geo
        // terms.
        double pixel = map.getGeoWidth() / map.getWidth();
        double[] before = new double[2];
        map.display2geo(100, 100, before);
        touch(MotionEvent.ACTION_DOWN, 0, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 100, 130, 120);
        touch(MotionEvent.ACTION_MOVE, 200, 160, 140);
        // The finger rests before it lifts, so the release is no fling.
        touch(MotionEvent.ACTION_MOVE, 1000, 160, 140);
        touch(MotionEvent.ACTION_UP, 1000, 160, 140);
        double[] after = new double[2];
        map.display2geo(160, 140, after);
        assertEquals(before[0], after[0], 1.5 * pixel);
        assertEquals(before[1], after[1], 1.5 * pixel);
        assertNull(activity.picked);
    }

    @Test
    public void flingMovesATurnedMapOnWithTheFingerThroughTheAnimator() throws Exception {
        view.onKeyDown(KeyEvent.KEYCODE_9, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_9));
        touch(MotionEvent.ACTION_DOWN, 0, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 10, 120, 100);
        // The finger moves 20 pixels per 10 ms and lifts 5 ms after the last move, which the test
        // treats as a fling.
        touch(MotionEvent.ACTION_MOVE, 20, 140, 100);
        double[] released = new double[2];
        map.display2geo(140, 100, released);
        touch(MotionEvent.ACTION_UP, 25, 140, 100);
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 100; i++) {
            Thread.sleep(10);
            view.draw(canvas);
        }
        // The point under the finger at release moves on to the right. The fling scales its
        // offset by the geo extent of each axis, so on a turned map it runs somewhat off the line.
        int[] now = new int[2];
        map.geo2display(released[0], released[1], now);
        assertTrue(now[0] > 160);
        // The allowed vertical drift is half the horizontal travel: if the point now sits at x
        // 200, y may be 70 to 130.
        assertEquals(100, now[1], (now[0] - 140) / 2.0);
    }

    @Test
    public void tapHandsTheObjectUnderTheFingerToTheListener() {
        touch(MotionEvent.ACTION_DOWN, 0, 230, 150);
        touch(MotionEvent.ACTION_UP, 50, 230, 150);
        // The test relies on a feature being drawn at (230, 150) in the example's starting view.
        assertTrue(activity.picked instanceof GeometryVisitor);
    }
}
