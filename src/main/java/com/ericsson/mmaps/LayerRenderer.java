/*
 * Draws a map's layers in list order in two passes: drawAll handles background layers and honours
 * dragging, and drawFinal handles foreground layers. Each pass first prepares every matching
 * visible layer and then draws the active visible ones. It calls doneDrawing on the rest so their
 * iterators are released. Both passes return whether every drawn layer finished loading.
 * allDataLoaded asks visible background layers whether their data is in.
 */
package com.ericsson.mmaps;

import com.ericsson.mmaps.graphics.RaveGeoGraphics;
import com.ericsson.mmaps.util.EventReceiver;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public final class LayerRenderer 
{
    private final EventReceiver receiver;
    private GeoMap map;

    public LayerRenderer(GeoMap map, EventReceiver receiver)
    {
        this.map      = map;
        this.receiver = receiver;
    }

    final boolean drawAll(RaveGeoGraphics g, boolean isDragging)
    {
	prepareLayers(true, isDragging);
	return drawLayers(g, true, isDragging);
    }

    final boolean drawFinal(RaveGeoGraphics g)
    {
	prepareLayers(false, false);
	return drawLayers(g, false, false);
    }

    final boolean allDataLoaded()
    {
	Enumeration iter = map.getLayers().elements();
	while ( iter.hasMoreElements() )
	{
	    Layer layer = (Layer) iter.nextElement();

 	    // Only visible background layers are checked. hasData may start asynchronous loads that
 	    // later notify receiver.
 	    if ( layer.isBackground() && layer.isVisible() 
		 && !layer.hasData(map, receiver) )
		return false;
	}
	return true;
    }
    
    /**
     * Prepares the visible layers whose background status matches the
     * background parameter, so that they can be drawn in the correct order.
     */
    private void prepareLayers(boolean background, boolean isDragging)
    {
        Enumeration iter = map.getLayers().elements();
        
        try
        {
            while (iter.hasMoreElements())
            {
                Layer layer = (Layer) iter.nextElement();
                
                // While dragging, the intermediate visibility flag replaces normal visibility.
                if ( layer.isBackground() == background
                     && (isDragging ? layer.isIntermediateVisible()
                         : layer.isVisible()))
                    layer.prepare(isDragging, map, receiver);
            }
        }
        catch (java.util.NoSuchElementException e)
        {
        }
    }
    
    private boolean drawLayers(RaveGeoGraphics g, boolean background, boolean isDragging)
    {
        Enumeration iter = map.getLayers().elements();
	boolean allLoaded = true;
        
        try
        {
            while (iter.hasMoreElements())
            {
                Layer layer = (Layer) iter.nextElement();
                if (layer.isBackground() == background)
                {
                    boolean enabled = isDragging ? layer.isIntermediateVisible()
                        :layer.isVisible();
                    
                    if (layer.isActive() && enabled)
                    {
                        layer.draw(g);
			// Loading is read after draw, so the result reflects the state left by the last
			// prepare.
			if (layer.isLoading() )
			    allLoaded = false;
                    }
                    else
                        layer.doneDrawing();
                }
            }
        }
        catch (java.util.NoSuchElementException e)
        {
        }

	return allLoaded;
    }

    final void setMap(GeoMap map)
    {
        this.map = map;
    }

}
