package com.ericsson.mmaps.tools;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ericsson.mmaps.graphics.RaveGeoGraphics;

/**
 * Defines the interface a tool will be using. Specifies which events a tool can
 * manage. Interface specification is the same as for {@link android.view.View} class.
 * 
 */
public interface Tool {
	/**
	 * Test subscription to key up event. If tool wants to "consume" this event
	 * this method should return true which will prevent other tools from
	 * receiving this event.
	 * 
	 * @param keyCode Key code of the released key.
	 * @param event Source key event information.
	 * @return Should be true if the tool consumes the event.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event);

	/**
	 * Test subscription to key down event. If tool wants to "consume" this
	 * event this method should return true which will prevent other tools from
	 * receiving this event.
	 * 
	 * @param keyCode Key code
	 * @param event Source key event information.
	 * @return Should be true if the tool consumes the event.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event);

	/**
	 * Test subscription to key shortcut event. If tool wants to "consume" this
	 * event this method should return true which will prevent other tools from
	 * receiving this event.
	 * 
	 * @param keyCode Key code
	 * @param event Source key event information.
	 * @return Should be true if the tool consumes the event.
	 */
	public boolean onKeyShortcut(int keyCode, KeyEvent event);

	/**
	 * Test subscription to key pre ime event. If tool wants to "consume" this
	 * event this method should return true which will prevent other tools from
	 * receiving this event.
	 * 
	 * @param keyCode Key code
	 * @param event Source key event information.
	 * @return Should be true if the tool consumes the event.
	 */
	public boolean onKeyPreIme(int keyCode, KeyEvent event);

	/**
	 * Test subscription to multiple keys event. If tool wants to "consume" this
	 * event this method should return true which will prevent other tools from
	 * receiving this event.
	 * 
	 * @param keyCode Key code
	 * @param repeatCount Number of repeats.
	 * @param event Source key event information.
	 * @return Should be true if the tool consumes the event.
	 */
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event);

	/**
	 * Test subscription to touch screen event. If tool wants to "consume" this
	 * event this method should return true which will prevent other tools from
	 * receiving this event.
	 * 
	 * @param event Touch screen motion event.
	 * @return Should be true if the tool consumes the event.
	 */
	public boolean onTouchEvent(MotionEvent event);

	/**
	 * Test subscription to Trackball event. If tool wants to "consume" this
	 * event this method should return true which will prevent other tools from
	 * receiving this event.
	 * 
	 * @param event Trackball motion event.
	 * @return Should be true if the tool consumes the event.
	 */
	public boolean onTrackballEvent(MotionEvent event);

	/**
	 * Tool callback method to signal a pick action.
	 * 
	 * @return Should be true if the tool consumes the event.
	 */
	public boolean onClick();

	/**
	 * Tool callback method to signal a long click.
	 * 
	 * @return Should be true if the tool consumes the event.
	 */
	public boolean onLongClick();

	/**
	 * Indicate whether a map-component has gained or lost focus.
	 * 
	 * @param hasFocus If map-component has focus.
	 */
	public void onFocusChange(boolean hasFocus);

	/**
	 * Paint the tool.
	 * 
	 * @param g Graphics.
	 */
	public void paint(RaveGeoGraphics g);
}
