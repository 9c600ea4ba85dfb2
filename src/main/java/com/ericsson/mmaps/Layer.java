package com.ericsson.mmaps;

import com.ericsson.mmaps.graphics.RaveGeoGraphics;
import com.ericsson.mmaps.util.EventReceiver;
import com.ericsson.mmaps.util.ObjectArray;

/**
 * Base class for map layers.
 */
public abstract class Layer {

    /**
     * Create a layer.
     */
    protected Layer() {
    }
    
    /**
     * Set the name for this layer.
     * @param name the name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get the name for this layer.
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Set if this layer is visible. Also sets the intermediate visibility.
     * @param yes if true, then this layer will be rendered
     */
    public void setVisible(boolean yes) {
        // Setting visibility also resets intermediate visibility to the same value.
        this.visible = yes;
        this.intermediateVisible = yes;
    }

    /**
     * Get if this layer is visible.
     * @return true if this layer will be rendered
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * Set if this layer is intermediately visible. The value is overwritten
     * by setVisible(boolean).
     * @param yes
     */
    public void setIntermediateVisible(boolean yes)
    {
    	// The next setVisible call overwrites this value.
    	this.intermediateVisible = yes;
    }

    /**
     * Get if this layer is intermediately visible.
     * @return true if this layer is intermediately visible
     */
    public boolean isIntermediateVisible()
    {
    	return intermediateVisible;
    }
    
    /**
     * Set if this layer can be picked.
     * @param yes if true, this layer will be searched for pick results
     */
    public void setPickable(boolean yes) {
        // CustomLayer returns no pick results while this is false.
        this.pickable = yes;
    }

    /**
     * Get if this layer can be picked.
     * @return true if this layer will be searched for pick results
     */
    public boolean isPickable() {
        return pickable;
    }

    /**
     * Set the scale above which this layer will be loaded and rendered.
     * 
     * @param minScale scale number given as distance, e.g 100000 gives 1:100000.
     */
    public void setMinScale(int minScale) {
        // CustomLayer treats both limits as inclusive; the defaults 0 and Integer.MAX_VALUE accept
        // every scale.
        this.minScale = minScale;
    }

    /**
     * Get the scale above which this layer will be loaded and rendered.
     * 
     * @return scale number given as distance, e.g 100000 gives 1:100000.
     */
    public int getMinScale() {
        return minScale;
    }

    /**
     * Set the scale below which this layer will be loaded and rendered.
     * 
     * @param maxScale scale number given as distance, e.g 100000 gives 1:100000.
     */
    public void setMaxScale(int maxScale) {
        this.maxScale = maxScale;
    }

    /** 
     * Get the scale below which this layer will be loaded and rendered.
     * 
     * @return scale number given as distance, e.g 100000 gives 1:100000.
     */
    public int getMaxScale() {
        return maxScale;
    }
    
    /**
     * Prepare the layer to get data for the coming drawing. If data is not
     * immediately available, the layer implementor should raise the loading
     * flag by calling setLoading(true).
     * @param inIterate true if not on user request.
     * @param geoMap the model to render
     * @param eb event bus for error or status information
     */
    public abstract void prepare(boolean inIterate, GeoMap geoMap, EventReceiver eb);

    
    /**
     * Return true if the layer has data available for the specified
     * scale and area.
     * @param geoMap
     * @param eb
     * @return true if data is available
     */
    public boolean hasData(GeoMap geoMap, EventReceiver eb) {
    	// By default every layer reports that it has data.
    	return true;
    }
    
    /**
     * Draws objects by the graphics context.
     * @param g graphics context
     */
    public abstract void draw(RaveGeoGraphics g);
    
    /**
     * Called when a drawing pass is completed.
     */
    public void doneDrawing()
    {

    }
    
    /**
     * Set if the layer should be loaded synchronously or asynchronously.
     * Default is true.
     * @param yes true if this layer will be loaded synchronously
     */
    public final void setSynchronous(boolean yes)
    {
        this.synchronous = yes;
    }
    
    /**
     * Get if the layer should be loaded synchronously or asynchronously.
     * @return true if this layer will be loaded synchronously
     */
    public final boolean isSynchronous()
    {
        return synchronous;
    }
    
    /**
     * Tells that the layer is still loading.
     * @return true while the layer is being loaded
     */
    public final boolean isLoading()
    {
        return loading;
    }
    
    /**
     * Closes the layer.
     */
    public void close()
    {
    }

    /**
     * Set if the layer is loading asynchronously.
     * Only asynchronously loading layers should use this method.
     * @param yes true if this layer is loading asynchronously, 
     *            false if this layer is not loading asynchronously
     */
    protected final void setLoading(boolean yes)
    {
        // Only subclasses can change this, and it starts false.
        this.loading = yes;
    }

    /**
     * Get if the layer is active.
     * @return true if the layer is active
     */
    public final boolean isActive()
    {
        return active;
    }
    
    /**
     * Set if the layer is active.
     * @param state
     */
    final void setActive(boolean state)
    {
        // Only code in this package can change this, and it starts true.
        this.active = state;
    }
    
    /**
     * Each subclass must say whether it is a background layer; CustomLayer returns its own flag.
     */
    public abstract boolean isBackground();
    
    /**
     * Identify one map object (see {@link com.ericsson.mmaps.objects}).
     * @param screenX screen x coordinate
     * @param screenY screen y coordinate
     * @param geoMap the model
     * @return an object of the {@link com.ericsson.mmaps.objects} sub classes or null if none was found 
     */
    public abstract Object pickSingle(int screenX, int screenY, GeoMap geoMap);
    
    /**
     * Get map objects (see {@link com.ericsson.mmaps.objects}).
     * @param screenX screen x coordinate
     * @param screenY screen y coordinate
     * @param pickWidth width of the search box
     * @param pickHeight height of the search box
     * @param geoMap the model
     * @param results a container with all map objects within the limits specified in (screenX, screenY)
     *              The contents of the container is {@link com.ericsson.mmaps.objects} sub class objects.
     */
    public abstract void pickMultiple(int screenX, int screenY, int pickWidth, int pickHeight, GeoMap geoMap, ObjectArray results);
    
    /**
     * Get all possible objects within this layer
     * @param results A buffer to be filled with all the objects retrieved.
     * @see com.ericsson.mmaps.objects
     */
    public void pickAll(ObjectArray results)
    {
    }
    
    /**
     * Returns the value tied to the given attribute, if it exists
     * @param valName name of the attribute
     * @param screenX screen x coordinate in a point
     * @param screenY screen y coordinate in a point
     * @param geoMap the model
     * @return the value tied to the given attribute, if it exists
     */
    public final String getInfoAt(String valName, int screenX, int screenY, GeoMap geoMap) {
        // With no names set, every lookup returns null.
        if (infoNames == null) return null;
        String lowerValueName = valName;
        for (int i = 0; i < infoNames.length; i++) {
            // Names must match exactly, case included, and the first equal entry wins. A null
            // valName throws NullPointerException when the names array is not empty.
            if (lowerValueName.equals(infoNames[i])) {
                // The index passed is the position of the match in the names array.
                return getInfoText(i, screenX, screenY, geoMap);
            }
        }
        return null;
    }
    
    protected String getInfoText(int attIndex, int screenX, int screenY, GeoMap geoMap) {
        // Returns null unless overridden, so getInfoAt finds nothing by default.
        return null;
    }

    public void setInfoAttributes(String[] names, String[] values) {
        // Both arrays are kept as passed, with no length check; a null names array turns getInfoAt
        // off.
        infoNames = names;
        infoValues = values;
    }

    protected final String[] getInfoValues() {
        return infoValues;
    }
    
    /**
     * Layer identifying name
     */
    private String name = "";
    /**
     * Does this layer want to be drawn?
     */
    private boolean visible = true;
    
    /**
     * Does this layer want to be drawn intermediately?
     */
    private boolean intermediateVisible = true;
    
    /**
     * Does this layer want to be picked ?
     */
    private boolean pickable = true;
    
    /**
     * Below this scale, nothing should be drawn
     */
    private int minScale = 0;
    
    /**
     * Above this scale, nothing should be drawn.
     */
    private int maxScale = java.lang.Integer.MAX_VALUE;
    
    /**
     * Subclasses raise this in prepare when data is not yet available, as the prepare contract
     * asks.
     */
    private boolean loading = false;
    
    private boolean active = true;
    
    /**
     * Layers load synchronously unless setSynchronous(false) is called.
     */
    private boolean synchronous = true;
    
    private String infoNames[] = null;
    private String infoValues[] = null;
}
