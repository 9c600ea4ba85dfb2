/*
 * Draws each geometry from a data layer's iterator as a stroked path. Width and colour are fixed,
 * or looked up per geometry from the attribute cache that setWidthAttribute binds. Points are
 * converted to screen coordinates in place under the shared data-layer lock. The graphics
 * anti-alias setting is switched to this layer's flag and restored afterward. While dragging with
 * high detail on, every path is drawn with width 1.
 */
package com.ericsson.mmaps;

import app.route.DatasetException;
import app.route.FilterContext;
import app.route.GeoDatabase;
import app.route.GeometryVisitor;
import app.route.PointArray;

import com.ericsson.mmaps.graphics.RaveGeoGraphics;

public final class StrokeLayer extends DataLayer {
    private boolean antiAlias;
    private int color;
    private AttributeValues styleCache;
    private int width;

    public StrokeLayer(GeoDatabase db, String resource, String datasetName,
            ResourceCache resources, int width, int color) {
        super(db, resource, datasetName, resources);
        this.width = width;
        this.color = color;
    }

    /**
     * Cache entries are int pairs of width and colour, and the layer's own pair is the default.
     * The dataset must already be open, because dataset is read directly.
     */
    public final void setWidthAttribute(String name) {
        if (this.styleCache == null) {
            int[] defaultStyle = new int[]{this.width, this.color};
            this.styleCache = new AttributeValues(defaultStyle);
        }
        this.styleCache.bind(this.dataset.getClassByName(this.datasetName), name);
    }

    /**
     * Must follow setWidthAttribute, which creates styleCache.
     */
    public final void setStyle(int classId, int width, int color) {
        int[] attributes = new int[]{width, color};
        this.styleCache.put(classId, attributes);
    }

    @Override
    public final void drawIterator(RaveGeoGraphics g, FilterContext iter) {
        if (iter == null) {
            return;
        }
        boolean saveAntiAlias = g.getAntiAlias();
        g.setAntiAlias(this.antiAlias);
        try {
            synchronized (lock) {
                int width    = this.width;
                int color    = this.color;
                PointArray pa       = new PointArray();
                int[]      pt       = new int[2];

                // An intermediate map in high detail mode is drawn
                // with width 1 instead of the normal width.
                if (this.isIntermediate() && this.isHighDetail()) {
                    width = 1;
                }
                try {
                    GeometryVisitor it = iter.getNode();
                    int[]            attr;

                    while (iter.matches(it)) {
                        if (this.styleCache != null) {
                            // attr[0] is the width and attr[1] is the colour. The width-1 override
                            // for dragging in high detail still applies, while the colour always
                            // comes from the cache.
                            attr = (int[]) this.styleCache.get(it);
                            if ( this.isIntermediate() && this.isHighDetail() )
                                width = 1;
                            else
                                width = attr[0];
                            color = attr[1];
                        }
                        
                        // pa is refilled for each geometry and its coordinates are overwritten in
                        // place, so after the loop it holds screen coordinates ready for drawPath.
                        it.visitPointArray(pa);
                        for ( int i = 0; i < pa.getCount(); i++ ) {
                            toScreenPoint(pa.getX(i), pa.getY(i), pt);
                            pa.setX(i, pt[0]);
                            pa.setY(i, pt[1]);
                        }
                        
                        g.setColor(color);
                        g.setStrokeWidth(width);
                        g.drawPath(pa);
                    }
                } catch (DatasetException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            g.setAntiAlias(saveAntiAlias);
        }
    }

    public final void enableAntiAlias(boolean flag) {
        this.antiAlias = flag;
    }
}
