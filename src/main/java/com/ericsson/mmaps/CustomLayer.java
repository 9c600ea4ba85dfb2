/*
 * Map layer holding a list of CustomObject instances that it draws and picks only while the map
 * scale is within the layer's min and max scale. prepare stores the GeoMap that draw later uses,
 * so draw does nothing until prepare has been called with a non-null map. Drawing skips objects
 * whose bounds do not overlap the current view. pickSingle returns the first object containing a
 * point, and pickMultiple collects every object whose bounds meet a box.
 */
package com.ericsson.mmaps;

import app.geometry.NodeList;
import com.ericsson.mmaps.graphics.RaveGeoGraphics;
import com.ericsson.mmaps.util.EventReceiver;
import com.ericsson.mmaps.util.ObjectArray;

import java.util.Vector;

public class CustomLayer extends Layer {
	/**
	 * List order is both draw order and pick order. Duplicates are allowed, and remove drops only
	 * the first match.
	 */
	private final Vector objects = new Vector();
	private boolean background = false;
    /**
     * Set only by prepare and stays null until then.
     */
    private GeoMap geoMap = null;
    
    public void add(CustomObject o)
    {
        objects.addElement(o);
    }
    
    public void remove(CustomObject o)
    {
        objects.removeElement(o);
    }
    
    public void clear()
    {
        objects.removeAllElements();
    }
    
    /**
     * A null map counts as in scale. Both limits are inclusive, so with min 1000 and max 50000 a
     * scale of 50000 passes.
     */
    private boolean isInScale(GeoMap geoMap)
    {
        if (geoMap == null)
            return true;
        int scale = geoMap.getScale();
        return scale >= getMinScale() && scale <= getMaxScale(); 
    }
    
    @Override
    public void draw(RaveGeoGraphics graphics)
    {
        if (geoMap != null && isInScale(geoMap)) 
        {
            int[] min = new int[2];
            int[] max = new int[2];
            // Filled by transformInts with the viewport bounds in internal geographic units, the
            // same units getBounds reports.
            int[] screen = new int[4];
            geoMap.transformInts(screen);
            for (int i = 0; i < objects.size(); i++)
            {
                CustomObject o = (CustomObject)objects.elementAt(i);
                // min and max are reused for every object because getBounds overwrites both
                // entries.
                o.getBounds(min, max, geoMap);
                if (NodeList.Node.rectsOverlap(screen[0], screen[1], screen[2], screen[3], min[0], min[1], max[0], max[1])) 
                {
                    o.draw(graphics, geoMap);
                }
            }
        }
    }
    
    public int nObjects() 
    {
        return objects.size();
    }
    
    public CustomObject getObject(int index)
    {
        return (CustomObject)objects.elementAt(index);
    }

    @Override
    public void prepare(boolean inIterate, GeoMap geoMap, EventReceiver er)
    {
        this.geoMap = geoMap;
    }
    
    @Override
    public Object pickSingle(int screenX, int screenY, GeoMap geoMap)
    {
        // Uses the map passed in rather than the one stored by prepare.
        if (!isPickable() || !isInScale(geoMap)) return null;
        int[] coord = new int[2];
        geoMap.display2geoInternal(screenX, screenY, coord);
        for (int i = 0; i < objects.size(); i++)
        {
            CustomObject o = (CustomObject)objects.elementAt(i);
            // The first hit in list order wins, so earlier-added objects shadow later ones.
            if (o.pick(coord[0], coord[1], geoMap))
                return o;
        }
        return null;
    }

    @Override
    public void pickMultiple(int x, int y, int width, int height, GeoMap geoMap, ObjectArray results)
    {
        if (!isPickable() || !isInScale(geoMap)) return;
        // The box is centred on (x, y) with halves rounded down. For x=100, y=50, width=20,
        // height=10 this gives left 90, bottom 55, right 110, top 45.
        int screenLeft   = x - width/2;
        int screenBottom = y + height/2;
        int screenRight  = x + width/2;
        int screenTop    = y - height/2;
        int[] coord1 = new int[2];
        int[] coord2 = new int[2];
        geoMap.display2geoInternal(screenLeft, screenBottom, coord1);
        geoMap.display2geoInternal(screenRight, screenTop, coord2);
        int left   = coord1[0];
        int bottom = coord1[1];
        int right  = coord2[0];
        int top    = coord2[1];
        int[] min = new int[2];
        int[] max = new int[2];
        for (int i = 0; i < objects.size(); i++)
        {
            CustomObject o = (CustomObject)objects.elementAt(i);
            o.getBounds(min, max, geoMap);
            // The test is inclusive, so bounds touching the box edge count. results is appended to
            // and never cleared, so it keeps hits from layers searched earlier.
            if (max[0] >= left &&
                min[0] <= right &&
                max[1] >= bottom &&
                min[1] <= top)
                results.add(o);
        }
    }
    
    public GeoMap getGeoMap() {
        return geoMap;
    }
    
    @Override
    public boolean isBackground() {
		return background;
	}

	public void setBackground(boolean background) {
		this.background = background;
	}
}
