package com.ericsson.mmaps;

import com.ericsson.mmaps.util.Logger;
import com.ericsson.mmaps.util.MapTransform;
import com.ericsson.mmaps.util.ObjectArray;
import com.ericsson.mmaps.util.Transform;

import java.util.Vector;

/**
 * Map model.
 * Contains the coordinates of the current view and the current layers
 * (see {@link Layer} and derived classes).
 */
public class GeoMap {
	
    /**
     * These are fixed per instance. internalRange is lengthUnit times coordinateFactor, about 250.
     */
    private final int internalRange;
    private final int lengthUnit;
    private final double coordinateFactor;
    
    /**
     * Construct the model. The length unit argument is ignored; degrees are always used.
     */
    public GeoMap(int lengthUnit) {
        // The argument is ignored. coordinateFactor is degrees per internal unit, so one degree is
        // 444,444 internal units.
        this.lengthUnit = 111111111;
        coordinateFactor = (250.0D / this.lengthUnit);
        internalRange = (int)(this.lengthUnit * coordinateFactor);
        layers = new Vector();
        projector = new MapTransform();
    }
        
    /**
     * The copy shares the same layers Vector, so layer changes show in both. Its view fields keep
     * their defaults until copyTo runs.
     */
    GeoMap(GeoMap geoMap)
    {
        this(geoMap, new MapTransform());
    }
    
   private GeoMap(GeoMap geoMap, Transform transform) {
        coordinateFactor = geoMap.coordinateFactor;
        lengthUnit = geoMap.lengthUnit;
        internalRange = geoMap.internalRange;
        layers = geoMap.layers;
        projector = transform;
    }
    
    /**
     * Set the angle pointing upwards
     * @param upAngle angle in degrees
     */
    public void setUp(int upAngle) {
        // up holds the angle negated. modified is raised only on a change, but the view is rebuilt
        // every time.
        if (up != -upAngle) setModified(true);
        up = -upAngle;
        updateView();
    }

    /**
     * Get the angle pointing upwards
     * @return angle in degrees
     */
    public int getUp() {
        return  -up;
    }
    
    /**
     * Uses the latitude of the view edge nearest the equator: 0 if the view spans it, otherwise
     * the bottom edge in the north or the top edge in the south, capped at 65 degrees. At 60
     * degrees the ratio is 2.
     */
    private void updateWidthHeightRatio()
    {
        double topLat = geoCenterY;
        double bottomLat = geoCenterY;
        topLat += geoHeight / 2.0;
        bottomLat -= geoHeight / 2.0;
        if (topLat * bottomLat < 0.0) {
            topLat = 0.0;
        } 
        else if (geoCenterY >= 0.0) {
            topLat = bottomLat;
        }
        
        if (Math.abs(topLat) > 65.0) topLat = 65.0;
        topLat = topLat * Math.PI / 180.0;
        widthHeightRatio = 1.0 / Math.cos(topLat);
    }

    /**
     * Compute distance in meters between two points.
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     * @return distance in meters
     */
    public int distanceM(double x1, double y1, double x2, double y2) {
       double dx;
       double dy;
       if (lengthUnit == 111111111) {
           // x differences shrink by the cosine of the mean latitude.
           dx = (x1 - x2) * Math.cos(Math.toRadians((y1 + y2) / 2.0D));
           dy = y1 - y2;
       } else {
           dx = x1 - x2;
           dy = y1 - y2;
       }
       // internalRange / coordinateFactor / 1000 is about 111,111, so one degree of latitude gives
       // roughly 111 km; the result is truncated to whole meters.
       return (int)(Math.sqrt(dx * dx + dy * dy) * internalRange / coordinateFactor / 1000.0D);
    }
 
    /**
     * Set the width of the area in pixels.
     * @param width number of pixels
     */
    public void setWidth(int width) {
        if (this.width != width) setModified(true);
        this.width = width;
        updateView();
    }
    
    /**
     * Set the height of the area in pixels.
     * @param height number of pixels
     */
    public void setHeight(int height) {
        if (this.height != height) setModified(true);
        this.height = height;
        updateView();
    }
    
    /**
     * Get the width of the area in pixels
     * @return number of pixels
     */
    public int getWidth() {
        return width;
    }
    
    /**
     * Get the height of the area in pixels
     * @return number of pixels
     */
    public int getHeight() {
        return height;
    }
    
    /**
     * Set the width of a display pixel
     * @param width pixel width
     */
    public void setDisplayPixelWidthMyM(int width) {
        if (displayPixelWidthMyM != width) setModified(true);
        displayPixelWidthMyM = width;
    }
    /**
     * Get the width of a display pixel
     * @return pixel width
     */
    public int getDisplayPixelWidthMyM() {
        return displayPixelWidthMyM;
    }
    
    /**
     * Get the center x location.
     * @return x location
     */
    public final double getGeoCenterX() {
        return geoCenterX;
    }
    
    /**
     * Get the center y location.
     * @return y location
     */
    public final double getGeoCenterY() {
        return geoCenterY;
    }
    
    /**
     * Get the zoom height
     * @return geographic height
     */
    public final double getGeoHeight() {
        return geoHeight;
    }
    
    /**
     * Get the zoom width.
     * @return geographic width 
     */
    public final double getGeoWidth() {
        return geoWidth;
    }

    
    /**
     * Set the scale in real world distance. NOTE: This method takes
     * into account the setting with other methods like geoHeight or
     * {@link #setDisplayPixelWidthMyM(int)}.
     * @param scale real world distance scale
     */
    public void setScale(int scale) {
        // displayPixelWidthMyM / 10 is integer division, so 305 acts as 300, and the product is a
        // long. Scale 10000 with the default pixel width 300 and height 100 gives a geoHeight of
        // about 0.0027 degrees.
        long dpWidth = scale * (displayPixelWidthMyM / 10L * height);
        long rworld = internalRange * 100L;
        setGeoHeight(dpWidth * coordinateFactor / rworld);
    }
    
    /**
     * Get the scale in real world distance. NOTE: This method takes
     * into account the setting with other methods like geoHeight or
     * {@link #setDisplayPixelWidthMyM(int)}.
     * @return real world distance scale
     */
    public int getScale() {
        // This is the inverse of setScale apart from that truncation. A height or pixel width of 0
        // makes the double division infinite or NaN, and the cast then yields an int limit or 0.
        return (int) ((geoHeight * internalRange * 1000.0D) / (displayPixelWidthMyM * height) / coordinateFactor);
    }
    
    /**
     * Set the center x location.
     * @param x x location in geographic coordinates
     */
    public void setGeoCenterX(double x) {
        // geoHeight is kept and geoWidth recomputed, since the ratio can depend on the center
        // latitude.
        if (geoCenterX != x) setModified(true);
        geoCenterX = x;
        updateGeoWidth();
        updateView();
    }
    
    /**
     * Set the center y location.
     * @param y location in geographic coordinates
     */    
    public void setGeoCenterY(double y) {
        if (geoCenterY != y) setModified(true);
        geoCenterY = y;
        updateGeoWidth();
        updateView();
    }

    /**
     * Set the zoom height
     * @param height
     */
    public void setGeoHeight(double height) {
        // geoHeight leads and geoWidth follows from it; the two are equal while the pixel width is
        // 0.
        if (geoHeight != height) setModified(true);
        geoHeight = height;
        if (width == 0) 
            geoWidth = geoHeight;
        else
            updateGeoWidth();
        updateView();
    }
    
    /**
     * Set the zoom width
     * @param width
     */
    public void setGeoWidth(double width) {
        if (geoWidth != width) setModified(true);
        geoWidth = width;
        if (this.width == 0) 
            geoHeight = geoWidth;
        else {
            if (lolaCenterProjection) updateWidthHeightRatio();
            // Inverse of updateGeoWidth: width 200, height 100, ratio 2 and geoWidth 4 give
            // geoHeight 1.
            geoHeight = geoWidth * height / this.width / widthHeightRatio;
        }
        updateView();
    }
    
    private void updateGeoWidth() {
        if (lolaCenterProjection) updateWidthHeightRatio();
        // A height of 0 makes this infinite or NaN rather than throwing, because the arithmetic is
        // in double.
        geoWidth = widthHeightRatio / height * (geoHeight * width);
    }
    
    /** 
     * Get the bounds of the current view
     * @param geoULCorner location of the upper left corner in geographic coordinates
     * @param geoLRCorner location of the lower right corner in geographic coordinates
     */
    public final void getGeoBounds(double[] geoULCorner, double[] geoLRCorner) {
        // Both arrays need at least two elements, and the results are in degrees.
        int[] screenCoords = new int[4];
        projector.getViewport(screenCoords);
        projector.transformBounds(screenCoords);
        geoULCorner[0] = screenCoords[0] * coordinateFactor;
        geoULCorner[1] = screenCoords[1] * coordinateFactor;
        geoLRCorner[0] = screenCoords[2] * coordinateFactor;
        geoLRCorner[1] = screenCoords[3] * coordinateFactor;
    }
    
    /**
     * geoBounds needs four elements and receives internal units, not degrees.
     */
    final void transformInts(int[] geoBounds) {
        projector.getViewport(geoBounds);
        projector.transformBounds(geoBounds);
    }
    
    /**
     * Compute the geographic coordinates of a point
     * @param x x location in screen coordinates
     * @param y y location in screen coordinates
     * @param geoCoord 2 values are filled in, x = index 0, y = index 1
     */
    public final void display2geo(int x, int y, double[] geoCoord) {
        int[] coord = new int[2];
        coord[0] = x;
        coord[1] = y;
        projector.toGeo(coord, coord);
        // The Internal variants below skip this conversion and work in internal units throughout.
        geoCoord[0] = externalValue(coord[0]);
        geoCoord[1] = externalValue(coord[1]);
    }

    /**
     * screenCoord receives screen coordinates.
     */
    public final void geo2display(double x, double y, int[] screenCoord) {
        screenCoord[0] = internalValue(x);
        screenCoord[1] = internalValue(y);
        projector.toScreen(screenCoord, screenCoord);
    }
    
    public final void display2geoInternal(int x, int y, int[] geoCoord)
    {
        geoCoord[0] = x;
        geoCoord[1] = y;
        projector.toGeo(geoCoord, geoCoord);
    }
    
    public final void geo2displayInternal(int x, int y, int[] screenCoord)
    {
        screenCoord[0] = x;
        screenCoord[1] = y;
        projector.toScreen(screenCoord, screenCoord);
    }
    
    /**
     * Set the background color
     * @param color color in ARGB format
     */
    public void setBackground(int color) {
        this.background = color;
    }
    
    /**
     * Get the background color
     * @return color in ARGB format
     */
    public int getBackground() {
    	return background;
    }
    
    final Vector getLayers() {
        return layers;
    }
    
    /**
     * Find a suitable object at this screen location
     * @param screenX x location in screen coordinates
     * @param screenY y location in screen coordinates
     * @return a map object {@link com.ericsson.mmaps.objects}, or null if none was found
     */
    public Object pickSingle(int screenX, int screenY) {
        // Layers are searched from the last to the first, and the first hit stops the search;
        // getInfoAt goes the other way.
        for (int i = layers.size() - 1; i >= 0; i--)
        {
            Layer layer = (Layer)layers.elementAt(i);
            Object object = layer.pickSingle(screenX, screenY, this);
            if (object != null) return object;
        }
        return null;
    }
    
    /**
     * Get list of all pickable objects within the search area spanned by the
     * center point and pick width and pick height.
     * @param screenX x location in screen coordinates
     * @param screenY y location in screen coordinates
     * @param pickWidth width around the point (x, y)
     * @param pickHeight height around the point (x, y)
     * @param results an array of objects matching the search criteria
     */
    public void pickMultiple(int screenX, int screenY, int pickWidth, int pickHeight, ObjectArray results) {
        // Every layer appends to the same results, with the last layer's objects first.
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer layer = (Layer)layers.elementAt(i);
            layer.pickMultiple(screenX, screenY, pickWidth, pickHeight, this, results);
        }
    }
    
    public String getInfoAt(String name, int screenX, int screenY) {
        for (int i = 0; i < layers.size(); i++) {
            Layer layer = (Layer)layers.elementAt(i);
            String info = layer.getInfoAt(name, screenX, screenY, this);
            if (info != null) return info;
        }
        return null;
    }
    
    public double getCoordinateFactor() {
        return coordinateFactor;
    }
    
    public double externalValue(int internalValue) {
        return internalValue * coordinateFactor;
    }

    public int internalValue(double externalValue) {
        // The cast truncates toward zero, so -1.5 units becomes -1.
        return (int) (externalValue / coordinateFactor);
    }
    
    public final void setWidthHeightRatio(double value)
    {
        widthHeightRatio = value;
    }
    
    public final double getWidthHeightRatio()
    {
        return widthHeightRatio;
    }
    
    public void addLayer(Layer layer) {
        layers.addElement(layer);
    }

    public int getLayerCount() {
        return layers.size();
    }

    public Layer getLayer(int i) {
        return (Layer)layers.elementAt(i);
    }

    public final void insertLayer(int index, Layer layer) {
        // Inserting or removing a layer marks the map modified; addLayer does not.
        setModified(true);
        layers.insertElementAt(layer, index);
    }

    public final void removeLayer(Layer layer){
        setModified(true);
        layers.removeElement(layer);
    }
    
    public final void setLoLaCenterProjection(boolean loLaCenterProjection) {
        if (loLaCenterProjection && lengthUnit != 111111111) {
            throw new IllegalArgumentException("Cannot use LoLaCenterProjection with length unit != DEGREE");
        }
        this.lolaCenterProjection = loLaCenterProjection;
    }

    private void updateView() {
        int left = (int)((geoCenterX - geoWidth / 2.0D) / coordinateFactor);
        int bottom = (int)((geoCenterY - geoHeight / 2.0D) / coordinateFactor);
        int right = (int)((geoCenterX + geoWidth / 2.0D)/ coordinateFactor);
        int top = (int)((geoCenterY + geoHeight / 2.0D) / coordinateFactor);
        // tilt is the angle passed to setUp, since up stores it negated. The cast holds because
        // both non-private constructors install a MapTransform.
        int tilt = -this.up;
        ((MapTransform)projector).configure(left, bottom, right, top, width, height, tilt);
    }

    final Transform createProjection(Transform transform, double widthFactor, double heightFactor) {
        MapTransform projection;
        // A given MapTransform is reconfigured and returned; any other transform is replaced by a
        // new one.
        if (transform != null && transform instanceof MapTransform)
            projection = (MapTransform)transform;
        else
            projection = new MapTransform();
        // widthFactor and heightFactor scale the view here in place of coordinateFactor.
        double centerX = geoCenterX * widthFactor;
        double centerY = geoCenterY * heightFactor;
        double xWidth  = geoWidth * widthFactor;
        double xHeight = geoHeight * heightFactor;
        int x0 = (int)(centerX - xWidth/2.0D);
        int y0 = (int)(centerY - xHeight/2.0D);
        int x1 = (int)(centerX + xWidth/2.0D);
        int y1 = (int)(centerY + xHeight/2.0D);
        projection.configure(x0, y0, x1, y1, width, height, -up);
        return projection;
    }

    public final boolean isModified() {
        return modified;
    }

    public final void setModified(boolean yes) {
        // Every setModified(true) increments changeCount, even when the map is already modified;
        // clearing the flag leaves the count unchanged.
        if (yes) changeCount++;
        modified = yes;
    }
    
    /**
     * Copies view state only; layers and the min and max scale are not copied. A differing
     * coordinate system is logged, but the copy still proceeds.
     */
    final void copyTo(GeoMap to) {
        if (coordinateFactor != to.coordinateFactor ||
            lengthUnit != to.lengthUnit ||
            internalRange != to.internalRange
            )
        {
            Logger logger = Logger.get("ravegeo.map.GeoMap");
            logger.warning("updateCopy(): target GeoMap coordinate system differs from source");
        }
        to.widthHeightRatio = widthHeightRatio;
        to.width = width;
        to.height = height;
        to.geoCenterX = geoCenterX;
        to.geoCenterY = geoCenterY;
        to.up = up;
        to.lolaCenterProjection = lolaCenterProjection;
        to.displayPixelWidthMyM = displayPixelWidthMyM;
        to.background = background;
        // This must follow the width, height, center and ratio copies, since it derives geoWidth
        // from them. It may raise modified, which the next line resets to the source's value.
        to.setGeoHeight(geoHeight);
        to.setModified(modified);
        to.updateView();
    }
    
    public final int getChangeCount() {
        return changeCount;
    }
    
    public void setMinScale(int minScale) {
        this.minScale = minScale;
    }

    public int getMinScale() {
        return minScale;
    }

    public void setMaxScale(int maxScale) {
        this.maxScale = maxScale;
    }

    public int getMaxScale() {
        return maxScale;
    }

    private final Vector layers;
    private int up = 0;
    private int width = 100;
    private int height = 100;
    private int displayPixelWidthMyM = 300;
    private double geoHeight = 0.0D;
    private double geoWidth = 0.0D;
    private double widthHeightRatio = 1.0D;
    private double geoCenterX;
    private double geoCenterY;
    private int minScale = 0;
    private int maxScale = Integer.MAX_VALUE;
    private boolean modified;
    private Transform projector;
    private boolean lolaCenterProjection = false;
    private int background = 0xffffff;
    private int changeCount = 0;
}
