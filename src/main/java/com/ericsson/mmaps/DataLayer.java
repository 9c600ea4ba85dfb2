/*
 * Base for map layers that draw one named dataset. It opens the dataset through the resource cache
 * and turns the map's current view into a bounded iterator at a chosen detail level. That iterator
 * can be chained behind a filter, handed to the subclass's drawIterator, and then released by
 * doneDrawing. Picking uses the same path: pickSingle and pickMultiple call prepare, search around
 * a screen point with a PolylineMatcher, and finish with doneDrawing. Opening, preparing and
 * traversal run under the static lock shared by all data layers. prepare or hasData must run
 * before draw, because draw does nothing while the iterator is null.
 */
package com.ericsson.mmaps;

import app.route.DatasetException;
import app.route.FilterContext;
import app.route.GeoDatabase;
import app.route.GeoDataset;
import app.route.GeometryVisitor;
import app.route.PolylineMatcher;
import app.route.RangeState;
import app.route.RaveClass;
import app.route.TileLoader;
import app.route.WrappingTileSource;

import com.ericsson.mmaps.graphics.RaveGeoGraphics;
import com.ericsson.mmaps.util.EventReceiver;
import com.ericsson.mmaps.util.Logger;
import com.ericsson.mmaps.util.ObjectArray;
import com.ericsson.mmaps.util.Transform;

/**
 * Used for drawing datasets. Includes methods that are used for querying the
 * datasets e.g. pick methods. Also handles loading of datasets. It can not be
 * instantiated, but has to be extended by a concrete layer.
 */
public abstract class DataLayer extends Layer {
    /**
     * Given to the dataset as its load listener when a layer prepares without waiting for data. On
     * reset, including through flushEvents, it forwards a GEODATA_EVENT with null arguments to the
     * current receiver, or does nothing when the receiver is null.
     */
    static final class EventSink extends RangeState {
        private EventReceiver receiver;

        @Override
        public final void reset() {
            if (this.receiver == null) {
                return;
            }
            this.receiver.event(TileLoader.GEODATA_EVENT, null, null, null);
        }

        public final void setReceiver(EventReceiver receiver) {
            this.receiver = receiver;
        }
    }

	private static final Logger logger;

    /**
     * Shared by every data layer, so dataset opening, iterator preparation, geometry traversal in
     * drawIterator and picking in different layers do not overlap.
     */
    protected static final Object lock = new Object();

    static {
        logger = Logger.get("ravegeo.map.RaveGeoLayer");
    }

	protected String     datasetName;
    protected GeoDataset dataset = null;
	private GeoMap       geoMap;
	private GeoDatabase  database;
	protected FilterContext   iterator;
	private ResourceCache resources = null;
	private String        label        = null;
	private String        sourceUrl    = null;
	private String        styleName    = null;
	protected Transform   transform;
	private WrappingTileSource     chain;
	/**
	 * Cap on the detail level used for iterators; -1 leaves the level uncapped.
	 */
	private int    maxLevel   = -1;
	/**
	 * Multiplies the map's geographic height before a level is chosen, so values above 1.0 select
	 * the level used for a taller view.
	 */
	private double scaleFactor = 1.0;
	private boolean background = true;
	private final EventSink eventSink = new EventSink();
	private short[] attributeIndexes = null;
	/**
	 * Once set, openDataset throws DatasetException at once instead of trying to open the dataset
	 * again.
	 */
	private boolean openFailed = false;
	private boolean highDetail = false;
	/**
	 * intermediate and lastChangeCount record the dragging mode and map change count of the last
	 * prepare; prepareIterator compares them to decide whether to reuse the current iterator.
	 */
	private boolean intermediate = false;
	private int     lastChangeCount = 0;

	/**
	 * Constructor. Opens the dataset from the given source through the
	 * resource cache.
	 */
	protected DataLayer(GeoDatabase db, String source, String datasetName,
			ResourceCache resources) {
		setSynchronous(false);

		this.datasetName = datasetName;
		setName(datasetName);
		
		synchronized ( lock ) {
		    // The dataset is opened eagerly through the resources argument; an
		    // IllegalArgumentException from the cache leaves the constructor.
		    this.dataset = resources.getDataset(db, source, source);
		}
		this.resources = resources;
		this.database = db;
		this.sourceUrl = source;
	}

	public final void setLevel(int level) {
		maxLevel = level;
	}

	public final void setScaleFactor(double s) {
		scaleFactor = s;
	}

	/**
	 * Returns at once if the dataset is already open. A previous failure turns into a
	 * DatasetException, which prepareIterator and pickAll catch and log.
	 */
	private void openDataset() throws DatasetException {
		if ( dataset != null)
			return;
		
		if ( openFailed )
		    throw new DatasetException("Dataset not open " + getName());
		
		try
		{
			synchronized ( lock ) {
			    dataset = resources.getDataset(database, sourceUrl, sourceUrl);
			}
		}
		catch (IllegalArgumentException e)
		{
			// The flag is set before rethrowing, so only this first call sees the
			// IllegalArgumentException and every later call gets a DatasetException.
			openFailed = true;
			throw e;
		}
	}

	/**
	 * Converts a screen point to dataset coordinates in place, using the transform from the last
	 * prepareIterator, so it is valid only after a successful prepare.
	 */
	private void toGeoPoint(int x, int y, int[] out) {
		out[0] = x;
		out[1] = y;
		transform.toGeo(out, out);
	}

	protected final void toScreenPoint(int x, int y, int[] out) {
		out[0] = x;
		out[1] = y;
		transform.toScreen(out, out);
	}

	/**
	 * If the layer with the specified scale is visible, it is checked for it has
	 * all its data loaded.
	 */
	@Override
	public boolean hasData(GeoMap map, EventReceiver wakeup) {
		// Prepares without chaining and without waiting, so loads report through eventSink to
		// wakeup. Returns true as soon as loading is clear, which includes layers outside their
		// scale range and layers whose dataset failed to open.
		prepareIterator(false, map, wakeup, false, false);
		if ( !isLoading() )
		    return true;
		return false;
	}

	@Override
	public void prepare(boolean isDragging, GeoMap map, EventReceiver wakeup) {
		// The filter chain is appended here and not in hasData; the layer waits for data only when
		// it is synchronous.
		prepareIterator(isDragging, map, wakeup, true, isSynchronous());
	}

	private void prepareIterator(boolean isDragging, GeoMap map, EventReceiver wakeup, 
		      boolean doChain, boolean waitForData) 
	{
	    synchronized ( lock ) {
		int scale = map.getScale();

		// The scale range is half-open: getMinScale is included and getMaxScale is excluded.
		if (scale < getMinScale() || scale >= getMaxScale()) {
			setActive(false);
			setLoading(false);
			iterator = null;
			return;
		}
		
		// The current iterator is kept when it is fully loaded and the map change count is
		// unchanged. The dragging mode must also match, or may differ only while high detail is
		// off. When a filter is set, whether the iterator is chained must match doChain.
		boolean lastWasChained = chain == iterator;
		if ( iterator != null && !isLoading() 
		     && (isDragging == intermediate
			 || (isDragging != intermediate && !highDetail))
		     && map.getChangeCount() == lastChangeCount &&
		     (chain == null || doChain == lastWasChained) )
			return;

		intermediate = isDragging;
		lastChangeCount = map.getChangeCount();		

		setActive(true);
		
		if (dataset == null)
			try {
				openDataset();
			} catch (DatasetException e) {
				iterator = null;
				setLoading(false);
				logger.error("Failed to initialize layer " + getName(), e);
				return;
			}
		
		geoMap = map;
		
		// The projection is scaled by the inverse of the dataset's per-axis scales, so transform
		// maps between screen pixels and dataset units.
		transform = map.createProjection(transform,
						 1.0 / dataset.getScale(0),
						 1.0 / dataset.getScale(1));
		
		int[] viewport = new int[4];
		// The screen viewport is converted into dataset-space bounds, which become the lo and hi
		// corners of the query.
		transform.getViewport(viewport);
		transform.transformBounds(viewport);
		
		int[] lo = new int[] { viewport[0], viewport[1] };
		int[] hi = new int[] { viewport[2], viewport[3] };
		
		// With scaleFactor 1.0, high detail on and dragging, a geographic height of 1000 becomes
		// 1500. It is then divided by the map height to give the distance per pixel that selects
		// the level, so a coarser level can be used while dragging.
		double geoHeight = map.getGeoHeight() * (scaleFactor + (highDetail && isDragging ? 0.5: 0.0));
		int level = dataset.getLevelForDistance(geoHeight / map.getHeight());
		
		if (maxLevel >= 0 && level > maxLevel)
			level = maxLevel;
		
		try {
			// Rejects inverted bounds. Below the deepest level it also rejects any span that,
			// shifted right by the level, exceeds 200000. For example, at level 2 a width of
			// 1,000,000 gives 250000 and is rejected.
			if (lo[0] > hi[0] || lo[1] > hi[1]
			    || (level < dataset.getMaxLevelIndex()
				&& (((hi[0] - lo[0]) >> level) > 200000
				    || ((hi[1] - lo[1]) >> level > 200000))))
				throw new DatasetException("Invalid area!");
			
			// Force-load is turned on only while dragging. It is cleared after the try block, so a
			// caught DatasetException also resets it.
			if (isDragging)
				dataset.setForceLoad(true);
			
			// A synchronous iterator gets no listener. An asynchronous one reports loads through
			// eventSink to the caller's wakeup receiver.
			if (waitForData)
				iterator = dataset.getIterator(this.datasetName, lo, hi, level);
			else {
				eventSink.setReceiver(wakeup);
				iterator = dataset.getIterator(this.datasetName, lo, hi, level,
							       eventSink);
			}
			
			// Loading stays true until the raw dataset iterator reaches the requested level. This
			// is checked before the chain wraps the iterator.
			setLoading(!iterator.isAtDepth(level));
			
			if ( doChain )
			    iterator = appendChain(iterator);
		} catch (DatasetException e) {
			iterator = null;
			setLoading(false);
			logger.error("PrepareIterator", e);
		}
		
		dataset.setForceLoad(false);
	    }
	}

	/**
	 * Descends from the chain head through wrapped stages for as long as the wrapped stage is
	 * non-null and reports isEmpty. It attaches iter to the stage where the descent stops, flushes
	 * the chain, and returns the head, so callers iterate through every filter. Each stage passed
	 * must be a WrappingTileSource for the cast to succeed.
	 */
	private FilterContext appendChain(FilterContext iter) throws DatasetException
	{
	    if ( chain == null )
		return iter;
	    
	    WrappingTileSource  chainIter = chain;
	    
	    while ( chainIter.getWrapped() != null && chainIter.getWrapped().isEmpty() )
		chainIter = (WrappingTileSource) chainIter.getWrapped();

	    chainIter.setWrapped(iter);
	    chain.flushChain();

	    return chain;
	}

	@Override
	public boolean isBackground() {
		return background;
	}

	public final void setFilter(WrappingTileSource chain) {
		this.chain = chain;
	}

	@Override
	public void doneDrawing() {
	    // Repeats appendChain's descent to detach the dataset iterator from the chain, then drops
	    // the iterator. Because prepareIterator never reuses a null iterator, the next prepare
	    // after any draw or pick builds a fresh one.
	    synchronized ( lock ) {
		WrappingTileSource chainEnd = chain;

		while ( chainEnd != null && chainEnd.getWrapped() != null 
			&& chainEnd.getWrapped().isEmpty() )
		    chainEnd = (WrappingTileSource) chainEnd.getWrapped();
		
		if ( chainEnd != null )
		    chainEnd.setWrapped((FilterContext) null);
		
		iterator = null;
	    }
	}

	@Override
	public final void draw(RaveGeoGraphics g) {
		// Draw errors are logged and not thrown; doneDrawing still releases the iterator
		// afterward.
		if (iterator == null)
			return;

		try {
			drawIterator(g, iterator);
		} catch (DatasetException e) {
			logger.error("draw", e);
		}

		doneDrawing();
	}

	public abstract void drawIterator(RaveGeoGraphics g, FilterContext iter)
			throws DatasetException;

    public final GeoDataset getDataset() throws DatasetException
    {
        if (dataset == null)
            openDataset();
        return dataset;
    }
    
    @Override
    public void pickAll(ObjectArray result)
    {
        if (dataset == null)
            try
            {
                openDataset();
            }
            catch (DatasetException e)
            {
                logger.error("Failed to initialize layer "+getName(), e);
                return;
            }

        // Bounds come from the dataset, with a copy of the upper bound raised by one in each axis.
        int[] lo = dataset.getLowerBounds();
        int[] hi = dataset.getUpperBounds().clone();

        hi[0]++;
        hi[1]++;

        // The level comes from getClassTag for the dataset name and is capped by maxLevel like a
        // prepared level.
        int level = dataset.getClassTag(datasetName);

	if ( maxLevel >= 0 && level > maxLevel )
            level = maxLevel;

	synchronized ( lock ) {
        try
        {
	    // The iterator is built without a listener and passed through the filter chain, so result
	    // receives only geometries the chain lets through.
	    FilterContext iter = dataset.getIterator(datasetName, lo, hi, level, null);
	    iter = appendChain(iter);
            GeometryVisitor it = iter.getNode();
        
            while (iter.matches(it))
            {
                result.add(it);
                it = iter.getNode();
            }
        }
        catch (DatasetException e)
        {
            logger.error("No iterator", e);
        }
	}
	doneDrawing();
    }

    @Override
    public Object pickSingle(int x, int y, GeoMap map)
    {
	// Inactive layers are skipped, so a layer outside its scale range at the last prepare cannot
	// be picked.
	if (!isPickable() || !isActive() )
            return null;

        int[] corner1 = new int[2];
        int[] corner2 = new int[2];

	synchronized ( lock ) {
	    // Rebuilds the iterator when doneDrawing has cleared it, which also refreshes transform
	    // for the conversions below.
	    prepare(false, map, null);

	    if ( iterator == null || geoMap == null )
		return null;
	    
	    // A box reaching 10 pixels on each side becomes a search circle. For example, geo corners
	    // (100,200) and (140,260) give centre (120,230) and distance max(20,30) = 30.
	    toGeoPoint(x - 10, y - 10, corner1);
	    toGeoPoint(x + 10, y + 10, corner2);
	    
	    
	    int[] center = new int[] { (corner1[0] + corner2[0]) / 2, (corner1[1] + corner2[1]) / 2 };
	    int distance = Math.max((corner2[0] - corner1[0]) / 2, (corner2[1] - corner1[1]) / 2);
	    
	    PolylineMatcher pq = new PolylineMatcher(iterator, center, distance, false, true);
	    GeometryVisitor it = pq.getNode();
	    
	    try {
		if (pq.matches(it))
		    return it;
		else
		    return null;
	    } catch (DatasetException e) {
	    	logger.error("pickSingle", e);
	    } finally {
		// Runs even when a match is returned, so the prepared iterator is always released.
		this.doneDrawing();
	    }
	}
	// Reached only when matching threw a DatasetException.
	return null;
    }

    @Override
    public void pickMultiple(int x, int y, int w, int h, GeoMap map, ObjectArray matches)
    {
	if (!isPickable() || !isActive() )
            return;

        int[] min = new int[2];
        int[] max = new int[2];
        int[] center = new int[2];
        int[] corner = new int[2];

	synchronized ( lock ) {
	    prepare(false, map, null);
	    
	    if ( iterator == null || geoMap == null )
		return;

	    // All four screen corners are mapped and reduced to minimum and maximum values, so the geo
	    // box comes out right whichever direction the transform maps each axis.
	    int box_w = w / 2;
	    int box_h = h / 2;
	    
	    toGeoPoint(x - box_w, y - box_h, min);
	    max[0] = min[0];
	    max[1] = min[1];
	    
	    toGeoPoint(x - box_w, y + box_h, corner);
	    min[0] = Math.min(min[0], corner[0]);
	    min[1] = Math.min(min[1], corner[1]);
	    max[0] = Math.max(max[0], corner[0]);
	    max[1] = Math.max(max[1], corner[1]);
	    
	    toGeoPoint(x + box_w, y - box_h, corner);
	    min[0] = Math.min(min[0], corner[0]);
	    min[1] = Math.min(min[1], corner[1]);
	    max[0] = Math.max(max[0], corner[0]);
	    max[1] = Math.max(max[1], corner[1]);
	    
	    toGeoPoint(x + box_w, y + box_h, corner);
	    min[0] = Math.min(min[0], corner[0]);
	    min[1] = Math.min(min[1], corner[1]);
	    max[0] = Math.max(max[0], corner[0]);
	    max[1] = Math.max(max[1], corner[1]);
	    
	    toGeoPoint(x, y, center);
	    
	    // The search radius is half the larger geo extent of the box, centred on the geo point
	    // under (x, y).
	    int distance = Math.max((max[0] - min[0]) / 2, (max[1] - min[1]) / 2);
	    PolylineMatcher pq = new PolylineMatcher(iterator, center, distance, false);
	    
	    GeometryVisitor it = pq.getNode();
	    
	    try {
		pq.close();
		
		while (pq.matches(it)) {
		    matches.add(it);
		    it = pq.getNode();
		}
	    } catch (DatasetException e) {
	    	logger.error("pickMultiple", e);
	    }
	}
	doneDrawing();
    }
    
    @Override
    protected final String getInfoText(int id, int x, int y, GeoMap map)
    {
        // The layer is made pickable only for this lookup and then restored, so info text works
        // for layers users cannot pick. The layer must still be active.
        boolean savePickable = isPickable();

        setPickable(true);
        
        GeometryVisitor pick = (GeometryVisitor) pickSingle(x, y, map);

        setPickable(savePickable);
        
        if ( pick == null )
            return null;

        // Field indexes are resolved once, on the first call, one per info value. A name that
        // indexOfField rejects is logged and stored as 32767. id must be below the number of info
        // values.
        if ( attributeIndexes == null )
	{
            attributeIndexes = new short[getInfoValues().length];
            
            for ( int i = 0; i < attributeIndexes.length; i++ )
            {
                RaveClass dc = dataset.getClassByName(datasetName);
		try
		{
		    attributeIndexes[i] = dc.indexOfField(getInfoValues()[i]);
		}
		catch (IllegalArgumentException e)
		{
		    attributeIndexes[i] = 32767;
		    logger.error("getInfoAttribute", e);
		}
	    }
	}

	return pick.getStringAt(attributeIndexes[id]);
    }

    public final void setHighDetail(boolean enabled)
    {
        highDetail = enabled;
    }

    public final boolean isHighDetail()
    {
        return highDetail;
    }
    
    protected final boolean isIntermediate()
    {
        return intermediate;
    }

    /**
     * Sends a GEODATA_EVENT to the last receiver set in an asynchronous prepare, if there is one.
     */
    protected final void flushEvents()
    {
        eventSink.reset();
    }
}
