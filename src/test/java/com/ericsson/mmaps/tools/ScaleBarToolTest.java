package com.ericsson.mmaps.tools;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.ericsson.mmaps.GeoMap;
import com.ericsson.mmaps.MapView;

import example.ExampleRun;
import example.MapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** J7: the example's view shows a scale bar of a round length in its bottom-right corner. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScaleBarToolTest {

    @Test
    public void barOfARoundLengthInTheBottomRightCorner() throws Exception {
        ExampleRun.startServer();
        MapView view = Robolectric.buildActivity(MapActivity.class).setup().get().mapView;
        Bitmap bitmap = ExampleRun.drawUntilReady(view);
        // Below the bar's line only the end ticks are drawn, each a light and a dark column; the
        // right one's dark column is 3 pixels from the edge.
        int row = bitmap.getHeight() - 3;
        int right = bitmap.getWidth() - 3;
        assertEquals(0xFF444444, bitmap.getPixel(right, row));
        int left = right - 2;
        while (bitmap.getPixel(left, row) != 0xFF444444) left--;
        GeoMap map = view.getMap();
        double[] top = new double[2];
        double[] bottom = new double[2];
        map.display2geo(map.getWidth() / 2, 0, top);
        map.display2geo(map.getWidth() / 2, map.getHeight(), bottom);
        double metresPerPixel = map.distanceM(top[0], top[1], bottom[0], bottom[1]) / (double) map.getHeight();
        assertEquals(500, (right - left + 2) * metresPerPixel, 2 * metresPerPixel);
        view.close();
    }
}
