package example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import com.ericsson.mmaps.MapView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.GeodataServer;

/**
 * Runs the example under Robolectric against the stub geodata server and writes the screen to
 * target/example.png: mvn -B test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRun {
    private static GeodataServer server;

    /** Starts the stub server once per sandbox and points the library's data URLs at it. */
    public static synchronized GeodataServer startServer() throws IOException {
        if (server == null) {
            server = GeodataServer.start(0, "stubs/data");
            System.setProperty("mmaps.server", server.getUrl());
        }
        return server;
    }

    /** Draws the view as the UI thread would until the map reports a complete frame. */
    public static Bitmap drawUntilReady(MapView view) throws InterruptedException {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            view.draw(canvas);
            if (view.getMapComponent().isReady()) break;
            Thread.sleep(50);
        }
        view.draw(canvas);
        return bitmap;
    }

    @Test
    public void run() throws Exception {
        startServer();
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        Bitmap bitmap = drawUntilReady(activity.mapView);
        File file = new File("target/example.png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file.getAbsolutePath() + "; ready " + activity.mapView.getMapComponent().isReady()
                + ", centre " + activity.mapView.getMap().getGeoCenterX() + " E " + activity.mapView.getMap().getGeoCenterY()
                + " N, scale " + activity.mapView.getMap().getScale());
        activity.mapView.close();
    }
}
