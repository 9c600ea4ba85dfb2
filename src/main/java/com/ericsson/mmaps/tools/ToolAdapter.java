package com.ericsson.mmaps.tools;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ericsson.mmaps.graphics.RaveGeoGraphics;

/**
 * Base tool class to extend from. Implements defaults for all methods.
 * 
 */
public class ToolAdapter implements Tool {

	/** Interface call for handle "key up" events. */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// All defaults return false, so a subclass consumes only the events it overrides, and
		// every other event reaches the remaining tools.
		return false;
	}

	/** Interface call for handle "key down" events. */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	/** Interface call for handle "key shortcut" events. */
	public boolean onKeyShortcut(int keyCode, KeyEvent event) {
		return false;
	}

	/** Interface call for handle "key pre ime" events. */
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		return false;
	}

	/** Interface call for handle "key multiple" events. */
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		return false;
	}

	/** Interface call for handle "touch" events. */
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	/** Interface call for handle "trackball" events. */
	public boolean onTrackballEvent(MotionEvent event) {
		return false;
	}

	/** Interface call for handle "on click" events. */
	public boolean onClick() {
		return false;
	}

	/** Interface call for handle "on long click" events. */
	public boolean onLongClick() {
		return false;
	}

	/** Interface call for handle "on focus change" events. */
	public void onFocusChange(boolean hasFocus) {
	}

	/** Interface call for handle "paint" events. */
	public void paint(RaveGeoGraphics g) {
	}
}
