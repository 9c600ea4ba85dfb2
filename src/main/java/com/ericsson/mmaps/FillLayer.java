/*
 * Fills each polygon from a data layer's iterator with one colour per geometry. The colour is the
 * layer colour, or an attribute-based colour once setColorAttribute has bound the attribute cache.
 * Points are projected to the screen with the transform from the last prepare. Anti-aliasing is
 * switched off for filling and restored afterward.
 */
package com.ericsson.mmaps;

import app.route.DatasetException;
import app.route.FilterContext;
import app.route.GeoDatabase;
import app.route.GeometryVisitor;
import app.route.IntList;
import app.route.PointArray;

import com.ericsson.mmaps.graphics.RaveGeoGraphics;

/**
 * Layer that fills polygons in a dataset.
 */
public final class FillLayer extends DataLayer
{
    private int color;
    private boolean hasFill = false;
    private AttributeValues colorCache = null;

    public FillLayer(GeoDatabase database, String resource, String datasetName, 
		     ResourceCache resources, int color)
    {
	super(database, resource, datasetName, resources);
	this.color = color;
    }

    public final void setColorAttribute(String name)
    {
	// The cache is created on first use with the layer colour as its default. The dataset must
	// already be open, because dataset is read directly.
	if ( colorCache == null )
	    colorCache = new AttributeValues(new Integer(color));
	colorCache.bind(dataset.getClassByName(datasetName), name);
    }

    /**
     * Must follow setColorAttribute, which creates colorCache.
     */
    public final void setColorAt(int classId, int color)
    {
	colorCache.put(classId, new Integer(color));
    }

    @Override
    public final void drawIterator(RaveGeoGraphics g, FilterContext iter)
	throws DatasetException
    {
	GeometryVisitor  it = iter.getNode();
	PointArray       pa = new PointArray();
	IntList          attributes = new IntList();

	boolean antiAlias = g.getAntiAlias();
	g.setAntiAlias(false);

	try
	{
	    // The lock is shared by all data layers while geometries are traversed
	    synchronized (lock) {
		while ( iter.matches(it) )
		{
		    g.setColor((colorCache != null)
			       ? ((Integer) colorCache.get(it)).intValue()
			       : color);
		    
		    it.visitPointArrayWithAttributes(pa, attributes);
		    // Geometries with no points are skipped before attributes are read.
		    if ( pa.getCount() == 0 )
			continue;
		    
		    // The first attribute gives the point count that is filled. For example, an attribute
		    // of 4 with 6 visited points fills only the first four points.
		    int n = attributes.get(0);
		    PointArray qa = new PointArray();
		    qa.setDimension(2);
		    qa.setCount(n);
		    int[] pt = new int[2];
		    toScreenPoint(pa.getX(0), pa.getY(0), pt);
		    qa.setX(0, pt[0]);
		    qa.setY(0, pt[1]);
		    
		    for ( int i = 1; i < n; i++ )
		    {
			toScreenPoint(pa.getX(i), pa.getY(i), pt);
			qa.setX(i, pt[0]);
			qa.setY(i, pt[1]);
		    }
		    g.fillPath(qa);
		}
	    }
	}
	finally
	{
	    g.setAntiAlias(antiAlias);
	}
    }
}
