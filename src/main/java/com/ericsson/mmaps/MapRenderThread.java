package com.ericsson.mmaps;

import com.ericsson.mmaps.graphics.RaveGeoGraphics;
import com.ericsson.mmaps.graphics.RaveGeoImage;
import com.ericsson.mmaps.util.EventReceiver;
import com.ericsson.mmaps.util.Logger;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * A thread that executes the rendering of a map
 */
public final class MapRenderThread extends Thread implements EventReceiver {

	/** the main renderer */
	private final LayerRenderer renderer;
	
	/** the renderer used when painting the buffered image */
	private final LayerRenderer overlayRenderer;
	
	/** the map being drawn */
	private final GeoMap map;
	
	/** the actual map being draw, used to know where the map has been moved to */
	private final GeoMap newMap;
	
	/** the previous map rendered, used to know where the map has been moved to offscreen */
	private final GeoMap savedMap;
	
	/** number of redraw retries */
	private volatile int retryCount = 0;
	
	/** the receiver to be notified about repaints */
	private final EventReceiver repaintReceiver;
	
	/** the receiver to be notified about active repaints */
	private final Vector paintReceivers = new Vector();
	
	/** lock */
	private final Short lock = new Short((short) 11);
	
	/** the offscreen image each render pass draws into */
	private volatile RaveGeoImage image = null;
	
	/** the copy of the last finished pass that the paint methods draw */
	private volatile RaveGeoImage image2 = null;
	
	/** flags that the thread should close */
	private volatile boolean closed = false;
	
	/** flags that the renderer should retry if it fails */
	private volatile boolean retry = false;
	
	/** flags that the view offscreen image is the buffer */
	private volatile boolean bufferPaint = false;

	
	/** flags that the map is being updated */
	private volatile boolean updating = false;
	
	/** true if the updata step was completed */
	private volatile boolean completed = false;
	
	/**
	 * Constructor
	 * @param rave The map being drawn
	 * @param r The receiver for FinishedRedrawEvents
	 */
	MapRenderThread(GeoMap rave, EventReceiver r) {
	    
		// Double buffer. image is rendered off-screen and copied into image2 in swapImages. Paint
		// methods read image2 under the same monitor.
		map = rave;
		// newMap is the snapshot used by one render pass. savedMap describes what image2 currently
		// shows.
		newMap = new GeoMap(map);
		savedMap = new GeoMap(map);
		
		repaintReceiver = r;
		image = RaveGeoImage.createImage(map.getWidth(), map.getHeight());
		image2 = RaveGeoImage.createImage(map.getWidth(), map.getHeight());
		renderer = new LayerRenderer(rave, this);
		overlayRenderer = new LayerRenderer(savedMap, this);
		
	}
	
	/** 
	 * Returns true if the draw operations has been completed
	 */
	final boolean isFrameReady() {
		
		if (!updating && bufferPaint && completed) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * The thread main loop.
	 * Reacts to changes in the trigger, performs the redraw,
	 * and notifies the receiver.
	 */
	public final void run() {

		int rcount = 0;
		while (true) {

			try { 

				synchronized (lock) {
					// Waits only when no update is pending. Requesters set updating before
					// notifyAll, so a request made during a pass is not lost.
					if (!updating && !closed) {
						try {
							lock.wait();
						} catch(InterruptedException ex) {
							//do nothing
						}
					}

					if (closed) {
						return;
					}

					updating = false;
					completed = false;

					// After more than 100 intermediate events without a requestRedraw resetting
					// the count, passes are skipped with a warning.
					if (retryCount > 100) {
						Logger.get("ravegeo.map.MapRenderThread").warning("Incomplete redraw");
						continue;
					}
				}

				map.copyTo(newMap);
				renderer.setMap(newMap);

				// During retries, up to 10 consecutive passes are skipped while data is still
				// loading. The 11th pass draws anyway.
				if (retry && rcount++ < 10 && !renderer.allDataLoaded()) {
					continue;
				}

				retry = false;
				rcount = 0;

				// Both buffers are recreated when the view size changes.
				if (image2.getWidth() != map.getWidth()
						|| image2.getHeight() != map.getHeight()) {

					// The paint methods draw image2 holding this monitor.
					synchronized (this) {
						image2.destroy();
						image2 = RaveGeoImage.createImage(map.getWidth(), map.getHeight());
					}
				}

				if (image.getWidth() != map.getWidth()
						|| image.getHeight() != map.getHeight()) {

					image.destroy();
					image = RaveGeoImage.createImage(map.getWidth(), map.getHeight());
				}

				RaveGeoGraphics g = image.getGraphics();
				g.setColor(newMap.getBackground());
				g.fillRect(0, 0, image.getWidth(), image.getHeight());

				fireBeforeUpdate(g, newMap);

				// completed records whether drawAll finished, and isFrameReady reports it.
				completed = renderer.drawAll(g, editing);
				fireBeforeBufferSwitch(g, newMap);

				/* Flip buffers */
				swapImages();

				notifyRepaint();

			} catch (Throwable ex) {
			    Logger.get("ravegeo.map.MapRenderThread").error("MapRenderThread run", ex);
			}
		}
	}
	
	/**
	 * Notifies the dispathcer about the different draw events
	 * @param g
	 * @param map
	 */
	private void fireBeforeUpdate(RaveGeoGraphics g, GeoMap map) {
		dispatchEvent(MapView2.BEFORE_UPDATE, g, map);
	}
	
	private void fireBeforeBufferSwitch(RaveGeoGraphics g, GeoMap map) {
		dispatchEvent(MapView2.BEFORE_BUFFER_SWITCH, g, map);
	}

	private void fireAfterBufferSwitch(RaveGeoGraphics g, GeoMap map) {
		dispatchEvent(MapView2.AFTER_BUFFER_SWITCH, g, map);
	}

	/**
	 * Performs the actual swap between the on-screen
	 * and off-screen buffers, if there is no need to repeat the redraw.
	 */
	private synchronized void swapImages() {

		// dirty means the map moved or zoomed after this pass took its snapshot. Zoom is compared
		// in rounded buckets of 4: heights 5 and 6 give 1 and 2, so they differ.
		boolean dirty = map.getGeoCenterX() != newMap.getGeoCenterX() ? true : false;
		dirty = map.getGeoCenterY() != newMap.getGeoCenterY() ? true : dirty;
		dirty = (map.getGeoHeight() + 2) / 4 != (newMap.getGeoHeight() + 2) / 4 ? true : dirty;

		// bufferCurrent means image2 still matches the current map. The copy is skipped only when
		// the new frame is stale and the buffer is still current.
		boolean bufferCurrent = map.getGeoCenterX() != savedMap.getGeoCenterX() ? false : true;
		bufferCurrent = map.getGeoCenterY() != savedMap.getGeoCenterY() ? false : bufferCurrent;
		bufferCurrent = (map.getGeoHeight() + 2) / 4 != (savedMap.getGeoHeight() + 2) / 4 ? false : bufferCurrent;

		if (dirty && bufferCurrent) {
			return;
		}
		
		image2.getGraphics().drawImage(image, 0, 0, 20);

		newMap.copyTo(savedMap);
	}

	/**
	 * Dispatches the event
	 * @param id
	 */
	private void dispatchEvent(Object id, RaveGeoGraphics graphics, GeoMap map) {
		
		if (paintReceivers.size() == 0) {
			return;
		}
		
		Enumeration l = paintReceivers.elements();
		
		try {
			while (l.hasMoreElements()) {
				EventReceiver r = (EventReceiver) l.nextElement();
				r.event(id, this, graphics, map);
			}
		} catch (NoSuchElementException e) {
			// do nothing. this happends when a receiver unregisteres from the event list 
		}
	}

	
	/**
	 * Request a redraw
	 */
	final void requestRedraw() {
		
		synchronized (lock) {
			// An explicit redraw resets the intermediate retry state.
			retryCount = 0;
			retry = false;
			updating = true;
			lock.notifyAll();
		}
	}


	/**
	 * Paints to the graphics that is provided
	 * the offscreen image as is known as "zoom and pan draw"
	 * @param g
	 */
	public final void paintFront(RaveGeoGraphics g) {
		
		// Cleared first so isFrameReady stays false until drawFinal reports on this paint.
		bufferPaint = false;
		
		synchronized(this) {
			g.drawImage(image2, 0, 0, 20);
			overlayRenderer.setMap(savedMap);
			bufferPaint = overlayRenderer.drawFinal(g);
		}
		
		fireAfterBufferSwitch(g, savedMap);
	}
	
	/**
	 * Paints to the graphics that is provided
	 * the offscreen image as is known as "pan and zoom draw"
	 * @param g
	 */
	public final void paintBack(RaveGeoGraphics g) {
		
		bufferPaint = false;
		
		synchronized(this) {
			int[] coord = new int[2];
			// Where the center of the buffered image lands on the current map. This is used to
			// shift or scale image2.
			map.geo2display(savedMap.getGeoCenterX(), savedMap.getGeoCenterY(), coord);
			
			if (savedMap.getGeoHeight() != map.getGeoHeight()) {

				// The buffered image is scaled by the ratio of the current geo height to the saved
				// geo height.
				int dh = map.internalValue(map.getGeoHeight());
				int sh = map.internalValue(savedMap.getGeoHeight());
				
				ImageDrawer.drawScaled(image2, g, coord[0], coord[1], dh, sh, map.getBackground());
				
			} else {
				ImageDrawer.drawCentered(image2, g, coord[0], coord[1], map.getBackground());
			}
			overlayRenderer.setMap(map);
			bufferPaint = overlayRenderer.drawFinal(g);
		}
		
		fireAfterBufferSwitch(g, map);
	}
	
	/**
	 * Stops the thread. The current redraw is not interrupted
	 */
	public final void stopThread() {
		
		synchronized (lock) {
			closed = true;
			lock.notifyAll();
		}
	}
	
	final void setIntermediate() {
		editing = true;
	}
	
	final void clearIntermediate() {
		
		// Repaints only when editing was actually set.
		if (!editing) {
			return;
		}
		
		editing = false;
		notifyRepaint();
	}
	
	public final void event(Object type, Object sensor, Object trigger, Object carrier) {
		
		// Intermediate means carrier is null or Boolean.TRUE. Such events schedule another retry
		// pass; all other events only request a repaint.
		boolean intermediate = carrier == null || carrier instanceof Boolean 
		&& ((Boolean) carrier).booleanValue() ? true : false;
		
		if (intermediate) {
			
			synchronized (lock) {
				retryCount++;
				updating = true;
				retry = true;
				lock.notifyAll();
			}
		} else {
			notifyRepaint();
		}
	}

	public final void error(Object type, Object sensor, Object trigger, String message) {
	    //Nothing to do
	}
	
	/**
	 * Registers an event receiver to be notified when an offthefly event has finished
	 * @param r
	 */
	final synchronized void addReceiver(EventReceiver r) {
		paintReceivers.addElement(r);
	}
	
	/**
	 * Unregisteres an event receiver from updated event change notifications
	 * @param r
	 */
	final synchronized void removeReceiver(EventReceiver r) {
		paintReceivers.removeElement(r);
	}
	
	/** flags if intermediate events should result in repaints */
	private volatile boolean editing = false;

	private void notifyRepaint() {
		// The receiver itself is passed as the sensor.
		repaintReceiver.event(MapView2.REPAINT, repaintReceiver, null, null);
	}
}
