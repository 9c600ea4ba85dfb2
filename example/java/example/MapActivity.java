/*
 * Builds a full-screen activity around a map view made by the library's factory, and wires
 * navigation, scale bar and coordinate tools onto the view's map component. The activity itself
 * serves the view as font provider, symbol provider and pick listener. Fonts are made on demand,
 * and symbols are read from class-path resources beside this class. Touch picks end up in the
 * public picked field, which other code can read after setup.
 */
package example;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Window;

import com.ericsson.mmaps.FontProvider;
import com.ericsson.mmaps.MapComponent;
import com.ericsson.mmaps.MapException;
import com.ericsson.mmaps.MapFactory;
import com.ericsson.mmaps.MapStyle;
import com.ericsson.mmaps.MapView;
import com.ericsson.mmaps.PickListener;
import com.ericsson.mmaps.SymbolProvider;
import com.ericsson.mmaps.graphics.RaveGeoFont;
import com.ericsson.mmaps.graphics.RaveGeoImage;
import com.ericsson.mmaps.tools.CoordinateTool;
import com.ericsson.mmaps.tools.KeyNavigationTool;
import com.ericsson.mmaps.tools.ScaleBarTool;
import com.ericsson.mmaps.tools.TouchNavigationTool;

import java.io.IOException;
import java.io.InputStream;

/** An Activity of the kind a caller writes: a map view with its tools, fonts and symbols. */
public class MapActivity extends Activity implements FontProvider, SymbolProvider, PickListener {
    /**
     * Passed as the last argument of every createMapView call made here.
     */
    public static final String KEY = "example";

    /**
     * Public so that code driving the activity, such as ExampleRun and the tests, can reach the
     * view, its map and its component after setup.
     */
    public MapView mapView;
    /**
     * Null until the first pick arrives; each later pick overwrites it.
     */
    public Object picked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The activity fills three of the arguments. A MapException is rethrown unchecked with
            // its message kept, because onCreate cannot declare it.
            mapView = MapFactory.getInstance().createMapView(this, new MapStyle(), this, this, KEY);
        } catch (MapException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        MapComponent component = mapView.getMapComponent();
        TouchNavigationTool touch = new TouchNavigationTool(this, mapView, true);
        // Routes the touch tool's picks into picked below.
        touch.setPickListener(this);
        touch.activate();
        new KeyNavigationTool(component, false).activate();
        new ScaleBarTool(component);
        // Unlike the two navigation tools, the coordinate tool is built on the map model and
        // handed to the component with addTool instead of being activated.
        component.addTool(new CoordinateTool(mapView.getMap()));
        // The map is sized to the whole display, so the view gets the whole display too.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(mapView);
    }

    /**
     * Drops the source and the screen position and keeps only the item.
     */
    public void picked(Object source, int x, int y, Object item) {
        picked = item;
    }

    /**
     * The medium fonts are size 14 and the small ones size 11; each call returns a new font
     * object.
     */
    public RaveGeoFont medium() { return new RaveGeoFont(Typeface.DEFAULT, 14); }
    public RaveGeoFont mediumBold() { return new RaveGeoFont(Typeface.DEFAULT_BOLD, 14); }
    public RaveGeoFont small() { return new RaveGeoFont(Typeface.DEFAULT, 11); }
    public RaveGeoFont smallItalic() { return new RaveGeoFont(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC), 11); }
    public RaveGeoFont smallBold() { return new RaveGeoFont(Typeface.DEFAULT_BOLD, 11); }

    public boolean hasSymbols() { return true; }
    /**
     * Each getter loads one named image through symbol, so a missing file surfaces as an
     * IOException at the call.
     */
    public RaveGeoImage airport() throws IOException { return symbol("airport"); }
    public RaveGeoImage bus() throws IOException { return symbol("bus"); }
    public RaveGeoImage city() throws IOException { return symbol("city"); }
    public RaveGeoImage defaultPoi() throws IOException { return symbol("default"); }
    public RaveGeoImage ferry() throws IOException { return symbol("ferry"); }
    public RaveGeoImage railway() throws IOException { return symbol("railway"); }
    public RaveGeoImage subway() throws IOException { return symbol("subway"); }

    /**
     * Looks the name up as symbols/<name>.png relative to the example package, so airport reads
     * symbols/airport.png. A missing resource throws instead of returning a null image, and the
     * stream is closed once decoding ends.
     */
    private RaveGeoImage symbol(String name) throws IOException {
        try (InputStream in = MapActivity.class.getResourceAsStream("symbols/" + name + ".png")) {
            if (in == null) throw new IOException("No symbol " + name);
            return RaveGeoImage.createImage(in);
        }
    }
}
