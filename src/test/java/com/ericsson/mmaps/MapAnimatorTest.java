/*
 * Animates a bare 200 by 200 map view from 12.0 E, 57.7 N at scale 10000 to 12.01 E, 57.71 N at
 * scale 20000 with up 30, over 300 ms. The view is drawn by hand to advance the animation. The
 * test checks that the centre is only partway after the first draw, that reaching the end took at
 * least 200 ms, and that centre, scale and up end at the target.
 */
package com.ericsson.mmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** J6: an animation moves centre, scale and rotation over time. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapAnimatorTest {

    @Test
    public void animateToReachesTarget() throws Exception {
        GeoMap map = new GeoMap(1);
        map.setWidth(200);
        map.setHeight(200);
        map.setGeoCenterX(12.0);
        map.setGeoCenterY(57.7);
        map.setScale(10000);
        MapView view = new MapView(RuntimeEnvironment.getApplication(), map);
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        view.draw(canvas);

        MapAnimator animator = new MapAnimator(view.getMapComponent());
        animator.setDuration(300);
        long start = System.currentTimeMillis();
        // getUp reaching 30 is the signal the loop below waits for.
        animator.animateTo(12.01, 57.71, 20000, 30);
        view.draw(canvas);
        double midX = map.getGeoCenterX();
        // Ends once up is 30, or after at most 300 rounds of 10 ms, about 3 s.
        for (int i = 0; i < 300 && map.getUp() != 30; i++) {
            Thread.sleep(10);
            view.draw(canvas);
        }
        // The centre read after the first draw must still be short of the target longitude.
        assertTrue(midX < 12.01);
        // The first step is backdated by 100 ms.
        assertTrue(System.currentTimeMillis() - start >= 200);
        assertEquals(12.01, map.getGeoCenterX(), 1e-5);
        assertEquals(57.71, map.getGeoCenterY(), 1e-5);
        assertEquals(20000, map.getScale(), 20);
        assertEquals(30, map.getUp());
        view.close();
    }
}
