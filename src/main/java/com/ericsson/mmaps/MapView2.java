package com.ericsson.mmaps;

import com.ericsson.mmaps.graphics.RaveGeoGraphics;
import com.ericsson.mmaps.tools.Tool;
import com.ericsson.mmaps.util.EventReceiver;

import java.util.Vector;

/**
 * Main Mobile Map view component.
 */
public abstract class MapView2 {

	/**
	 * Event ids passed as the type argument of EventReceiver.event.
	 */
	public static final String REPAINT = "Component Repaint Request";
	public static final String BEFORE_UPDATE = "MapRenderThread before update event id";
	public static final String BEFORE_BUFFER_SWITCH = "MapRenderThread before buffer switch event id";
	public static final String AFTER_BUFFER_SWITCH = "MapRenderThread after buffer switch event id";

	/** the thread that is responsible for rendering the graphics */
	private MapRenderThread renderThread = null;

	/** the map to be drawn */
	private final GeoMap map;

	/** flags if the offline image should be the foreground in the draw calls */
	private boolean paintComplete = false;

	/** the receiver of repaint events */
	private final EventReceiver receiver;

	protected final Vector tools;

	/**
	 * Constructor
	 * 
	 * @param map The map to be rendered.
	 * @param receiver the receiver that will be notified about updates
	 */
	public MapView2(GeoMap map, EventReceiver receiver) {

		this.receiver = receiver;
		this.map = map;
		tools = new Vector();

	}

	public void setPaintComplete(boolean completed) {
		paintComplete = completed;
	}

	/**
	 * Notifies the receiver of the component about re-paints.
	 */
	public final void repaint() {
		if (receiver != null) {
			receiver.event(REPAINT, this, null, null);
		}
	}

	public void close() {
		// The render thread is stopped and joined before the layers are closed, so no pass draws a
		// closed layer. Layers are closed even if the join is interrupted.
		if (renderThread != null) {
			try {
				renderThread.stopThread();
				renderThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			renderThread = null;
		}

		for (int i = 0; i < map.getLayerCount(); i++) {
			map.getLayer(i).close();
		}
	}

	public GeoMap getMap() {
		return map;
	}

	/**
	 * Paint this map.
	 */
	public final void paint(RaveGeoGraphics g) {

		// paintFront draws the buffer as rendered. paintBack shifts or scales it to the current
		// map.
		if (paintComplete) {
			getRenderThread().paintFront(g);
		} else {
			getRenderThread().paintBack(g);
		}

		/* Draw tools */
		for (int i = 0; i < tools.size(); i++) {
			Tool t = (Tool) tools.elementAt(i);
			t.paint(g);
		}

		// A map modified since the last request gets a new redraw after this paint.
		if (!map.isModified()) {
			return;
		}

		triggerRepaint();
	}

	/**
	 * Called internally when the map needs to be redrawn
	 */
	public void triggerRepaint() {

		// The scale is clamped to the range from getMinScale to getMaxScale before a redraw is
		// requested.
		int current = map.getScale();
		
		if (current > map.getMaxScale()) {
			map.setScale(map.getMaxScale());
		}

		if (current < map.getMinScale()) {
			map.setScale(map.getMinScale());
		}

		// Cleared before the request, so a change made during the requested pass (an animation
		// step) is not lost.
		map.setModified(false);
		getRenderThread().requestRedraw();
	}

	/**
	 * Returns the thread that is responsible for rendering the graphics
	 * @return
	 */
	private MapRenderThread getRenderThread() {
		
		// Created and started on first use. After close, the next use starts a new thread.
		if (renderThread == null) {
			renderThread = new MapRenderThread(map, receiver);
			renderThread.start();
		}
		
		return renderThread;
	}

	/**
	 * Get the width of the view in pixels
	 * @return
	 */
	public int getWidth() {
		return map.getWidth();
	}

	/**
	 * Get the height of the view in pixels
	 * @return
	 */
	public int getHeight() {
		return map.getHeight();
	}

	/**
	 * Register a receiver for paint events
	 * @param receiver
	 */
	public void addPaintReceiver(EventReceiver receiver) {
		getRenderThread().addReceiver(receiver);
	}

	/**
	 * Remove a receiver for paint events
	 * @param receiver
	 */
	public void removePaintReceiver(EventReceiver receiver) {
		getRenderThread().removeReceiver(receiver);
	}

	public boolean isReady() {
		
		// Ready only when nothing is pending and the render thread reports a complete frame.
		if (!map.isModified() && getRenderThread().isFrameReady()) {
			return true;
		}
		return false;
	}

	/**
	 * Enter an intermediate state
	 */
	public final void beginIntermediate() {
		getRenderThread().setIntermediate();
	}

	/**
	 * End an intermediate state
	 */
	public final void endIntermediate() {
		getRenderThread().clearIntermediate();
	}
}
