package com.ericsson.mmaps.tools;

import android.view.KeyEvent;

import com.ericsson.mmaps.GeoMap;
import com.ericsson.mmaps.MapAnimator;
import com.ericsson.mmaps.MapComponent;

/**
 * Key navigation tool.
 * 
 */
public class KeyNavigationTool extends ToolAdapter {
	private final MapComponent component;
	private final MapAnimator animator;

	/** Percentage of viewport dimension to move with one key press. */

	private int movePercentage = 25;

	/** Zoom percentage to adjust zoom level. */
	private int zoomPercentage = 200;

	/**
	 * Construct a key navigation tool.
	 * 
	 */
	public KeyNavigationTool(MapComponent component, boolean animateZoom) {
		super();
		this.component = component;

		if (animateZoom) {
			this.animator = new MapAnimator(this.component);
			this.component.setPaintComplete(true);
		} else {
			this.animator = null;
		}
	}

	/**
	 * Activate the tool.
	 */
	public void activate() {
		// Add tool to map component.
		this.component.addTool(this);
	}

	/**
	 * Deactivate the tool.
	 */
	public void deactivate() {
		// Remove tool from map component.
		this.component.removeTool(this);
	}

	/**
	 * Pan the map using a specific direction.
	 * 
	 * @param direction Direction to pan in (0 up, 1 down, 2 left, 3 right).
	 */
	private void panMap(GeoMap theMap, int direction) {
	    
		// Pan steps are a share of the visible geo extent. A geo width of 1000 at 25 % moves the
		// center by 250.
		double dx = (theMap.getGeoWidth() * movePercentage) / 100.0;
		double dy = (theMap.getGeoHeight() * movePercentage) / 100.0;
		double newX = theMap.getGeoCenterX();
		double newY = theMap.getGeoCenterY();

		// Offsets run along geo axes and ignore getUp(). Up adds to Y, so geo Y grows upward. An
		// unknown direction still animates or repaints with the center unchanged.
		switch (direction) {
			case 0: // up
				newY = newY + dy;
				break;
			case 1: // down
				newY = newY - dy;
				break;
			case 2: // left
				newX = newX - dx;
				break;
			case 3: // right
				newX = newX + dx;
				break;
		}
		if (animator != null) {
			animator.animateTo(newX, newY, theMap.getScale());
		} else {
			theMap.setGeoCenterX(newX);
			theMap.setGeoCenterY(newY);
			component.repaint();
		}
	}

	/**
	 * Zoom the map.
	 * 
	 * @param direction Zoom direction (0 in, otherwise out).
	 */
	private void zoomMap(GeoMap theMap, int direction) {
		int newScale;
		if (direction == 0) {
			// The multiply is done in long to avoid int overflow. At 200 %, scale 10000 zooms in
			// to 5000 and out to 20000. Integer division turns scale 1 into 0 when zooming in, and
			// a zoomPercentage of 0 throws ArithmeticException.
			newScale = (int)(((long)theMap.getScale() * 100) / zoomPercentage);
		} else {
			newScale = (int)(((long)theMap.getScale() * zoomPercentage) / 100);
		}

		if (animator != null) {
			double newX = theMap.getGeoCenterX();
			double newY = theMap.getGeoCenterY();
			animator.animateTo(newX, newY, newScale);
		} else {
			theMap.setScale(newScale);
			component.repaint();
		}
	}
	
	/**
	 * Rotate the map.
	 * 
	 * @param clock True to rotate by +30 degrees, false for -30 degrees.
	 */
	private void rotateMap(GeoMap theMap, boolean clock) {
	    int angle = -30;
	    if (clock) angle = 30;
		// Rotation is not wrapped, so repeated presses push the value past 360 or below 0.
		int newUp = theMap.getUp() + angle;
		if (animator != null) {
			double newX = theMap.getGeoCenterX();
			double newY = theMap.getGeoCenterY();
			int newScale = theMap.getScale();
			animator.animateTo(newX, newY, newScale, newUp);
		} else {
			theMap.setUp(newUp);
			component.repaint();
		}
	}
	

	/**
	 * Set move percentage. Percentage number for how much to move the map when
	 * a directional key is pressed.
	 * 
	 * @param amount Percentage to move.
	 */
	public void setMovePercentage(int amount) {
		movePercentage = amount;
	}

	/**
	 * Get move percentage. Percentage number for how much to move the map when
	 * a directional key is pressed.
	 * 
	 * @return Percentage that is moved with each key event.
	 */
	public int getMovePercentage() {
		return movePercentage;
	}

	/**
	 * Set zoom percentage. Percentage number for how much to zoom in the map
	 * when a zoom key is pressed.
	 * 
	 * <p>
	 * Default: 200, which halves or doubles the scale.
	 * 
	 * @param amount Percentage to zoom.
	 */
	public void setZoomPercentage(int amount) {
		zoomPercentage = amount;
	}

	/**
	 * Get zoom percentage. Percentage number for how much to zoom in the map
	 * when a zoom key is pressed.
	 * 
	 * @return Percentage to zoom.
	 */
	public int getZoomPercentage() {
		return zoomPercentage;
	}

	/**
	 * Tool handle key event signaling.
	 * 
	 * @param keyCode Pressed key code.
	 * @param event Source event.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		GeoMap theMap = component.getMap();
		// Direction keys are read from the event, while number keys use the keyCode parameter.
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_DPAD_UP:
				panMap(theMap, 0);
				return true;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				panMap(theMap, 1);
				return true;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				panMap(theMap, 2);
				return true;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				panMap(theMap, 3);
				return true;
		}

		switch (keyCode) {
			// Key 1 zooms out, 7 zooms in, 3 rotates by -30 degrees and 9 by +30.
			case KeyEvent.KEYCODE_1:
				zoomMap(theMap, 1);
				return true;
			case KeyEvent.KEYCODE_3:
				rotateMap(theMap, false);
				return true;
			case KeyEvent.KEYCODE_5:
				// Rotation is reset without animation. Unlike the other keys, this one is not
				// reported as consumed, so the method returns false.
				theMap.setUp(0);
				component.repaint();
				break;
			case KeyEvent.KEYCODE_7:
				zoomMap(theMap, 0);
				return true;
			case KeyEvent.KEYCODE_9:
				rotateMap(theMap, true);
				return true;
		}

		return false;
	}
}
