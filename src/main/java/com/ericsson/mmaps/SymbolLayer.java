package com.ericsson.mmaps;

import app.route.DatasetException;
import app.route.FilterContext;
import app.route.GeoDatabase;
import app.route.GeometryVisitor;

import com.ericsson.mmaps.graphics.RaveGeoGraphics;
import com.ericsson.mmaps.graphics.RaveGeoImage;
import com.ericsson.mmaps.util.DataLoader;
import com.ericsson.mmaps.util.EventReceiver;
import com.ericsson.mmaps.util.ImageCache;
import com.ericsson.mmaps.util.Logger;
import com.ericsson.mmaps.util.ObjectArray;

/**
 * Object that generates graphical engine commands
 * for drawing symbols
 */
public final class SymbolLayer extends DataLayer implements EventReceiver  {
	
	/**
	 * Images keyed by attribute value, plus a default image.
	 */
	private final AttributeValues cache;
	
	private static final Logger logger = Logger.get("ravegeo.map.SymbolLayer");
	
	private int anchorX = 0;
	
	private int symbolSize = 4;
	
	/** horizontal anchor of the symbol images (centered) */
	private int horizontalAnchor = 1;
	
	/** vertical anchor of the symbol images (centered) */
	private int verticalAnchor = 2;
	
	/**
	 * While this stays 32767, loadImage returns null and only attribute images or squares are
	 * drawn.
	 */
	private short nameKey = 32767;
	
	private ObjectArray symbols = null;

	/** prefix for icons */
	private static String iconPrefix = "";

	private String pathPrefix = "";

	/**
	 * Sets the source of the symbols. 
	 * 
	 * @param key The name of the attribute key
	 * whose value should indicate which symbol to use.
	 * See putImage for more info.
	 */
	public final void setSymbolSource(String key) {
		
		/* Bind to attribute */
		cache.bind(dataset.getClassByName(datasetName), key);
	}
	
	/**
	 * Add a new symbol
	 * @param tag The value of the attribute 
	 * used to identify the featureCursor,
	 * or negative number to specify that this is the default image
	 * @param image The image to use
	 */
	public final void putImage(int tag, RaveGeoImage image) {
		
		// A negative tag sets the default image instead of a keyed one.
		if (tag < 0) {
			cache.setDefault(image);
		} else {
			cache.put(tag, image);
		}
	}

	public SymbolLayer(GeoDatabase db, String source, String datasetName, ResourceCache resources, RaveGeoImage image) {
		super(db, source, datasetName, resources);
		
		cache = new AttributeValues(image);
	}
	
	public SymbolLayer(GeoDatabase db, String source, String datasetName, ResourceCache resources) {
		super(db, source, datasetName, resources);
		
		cache = new AttributeValues(null);
		symbolSize = 5;
	}
	
	/**
	 * draws the symbols to the canvas
	 * @param g
	 */
	@Override
	public final void drawIterator(RaveGeoGraphics g, FilterContext iter)
	        throws DatasetException {

		g.setColor(0);
		GeometryVisitor it = iter.getNode();

		int[] rect = new int[4];
		transform.getViewport(rect);
		// rect holds min x, min y, max x, max y in dataset coordinates. Points outside it, bounds
		// included, are skipped before screen conversion.
		transform.transformBounds(rect);
		
		int[] pos = new int[2];
		while (iter.matches(it)) {
		    
			it.visitPoint(pos);
			int x = pos[0];
			int y = pos[1];

			if (x < rect[0] || x > rect[2] || y < rect[1]
			        || y > rect[3]) {
				continue;
			}

			toScreenPoint(x, y, pos);
			x = pos[0];
			y = pos[1];

			RaveGeoImage symbol = null;
			
            // A named image is tried first, then the attribute cache. If neither gives a usable
            // image, a symbolSize square is filled.
            if ((symbol = loadImage(it)) == null) {
				symbol = (RaveGeoImage) cache.get(it);
			}

			if (symbol != null && !symbol.isNull()) {

				g.drawImage(symbol, x, y, horizontalAnchor | verticalAnchor);
			} else {

				g.fillRect(x - symbolSize / 2, y - symbolSize / 2, symbolSize, symbolSize);
			}
		}
		
		// Intermediate passes do not prune, so entries survive panning even when unreferenced.
		if (isIntermediate()) {
	        return;
	    }
		
		if (symbols == null) {
		    return;
		}
		
		// Iterating backwards keeps remove(j) from shifting entries not yet visited. Counts are
		// reset for the next pass.
		for (int j = symbols.size() - 1; j >= 0 ; j--) {
		
		    SymbolEntry entry = (SymbolEntry) symbols.get(j);
		    
		    if (entry.refCount == 0) {
		    	symbols.remove(j);
		    }
		    
		    entry.refCount = 0;
		}
	}

	/**
	 * Try to load any pictures required for the symbols.
	 * @param it
	 */
	private RaveGeoImage loadImage(GeometryVisitor it) {
		
		if (nameKey == 32767) {
			return null;
		}
		
		String name;
		
		try {
			
			name = it.getStringAt(nameKey);
			
			// An empty name means this node has no named image.
			if (name.length() == 0) {
				return null;
			}
			
			if (symbols == null) {
				symbols = new ObjectArray();
			}

			for (int index = 0; index < symbols.size(); index++) {

				
				SymbolEntry entry = (SymbolEntry) symbols.get(index);
				
				if (name.equals(entry.symbolName)) {
					entry.refCount++;
					return entry.image;
				}
			}
			
			// A new entry starts with refCount 1 and no image. This pass returns null, and the
			// image arrives later through event.
			SymbolEntry entry = new SymbolEntry();
			entry.symbolName = name;
			entry.refCount++;
			symbols.add(entry);

            if (name.indexOf("i:") == 0) {
                name = iconPrefix + name.substring(2) + ".png";
            } else if (name.indexOf("http://") != 0) {
                name = pathPrefix + name;
            }

            // Without a running DataLoader, the entry stays without an image.
            if (DataLoader.isRunning()) {
                ImageCache.getInstance().load(name, 
                                    	      name,
                                    	      (byte) 3,
                                    	      this,
                                    	      entry);
            }

		} catch (ArrayIndexOutOfBoundsException e) {
			// ignore
		}
		// An ArrayIndexOutOfBoundsException from getStringAt is treated as no name.
		return null;
	}
	
	public final void event(Object type, Object sensor, Object trigger, Object carrier) {

		RaveGeoImage image = (RaveGeoImage) carrier;

		// A Short sensor carries an attribute image, where -1 means the default. A SymbolEntry
		// sensor carries a named image.
		if (sensor instanceof Short) {
			
			short key = ((Short) sensor).shortValue();
			
			if (key == -1) {
				cache.setDefault(image);	
			} else {
				putImage(key, image);
			}
		} else if (sensor instanceof SymbolEntry) {
			SymbolEntry entry = (SymbolEntry) sensor;
			entry.image = image;
		}
		
		// Events are flushed only outside intermediate drawing.
		if (!isIntermediate()) {
		    flushEvents();
		}
	}

	public final void error(Object type, Object sensor, Object trigger, String message) {
		logger.warning("SymbolLayer, failed to load image: " + message);
	}
}
