package com.ericsson.mmaps.tools;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.ericsson.mmaps.GeoMap;
import com.ericsson.mmaps.MapAnimator;
import com.ericsson.mmaps.MapComponent;
import com.ericsson.mmaps.MapView;
import com.ericsson.mmaps.PickListener;

/**
 * Default touch tool which pans the map while dragging a finger across the
 * display.
 * 
 */
public class TouchNavigationTool extends ToolAdapter implements GestureDetector.OnGestureListener {
	private final MapComponent component;
	private final MapView view;
	private PickListener pickListener = null;

	private GestureDetector gestureDetector = null;

	private float startX;
	private float startY;
	private double startCenterX;
	private double startCenterY;

	private boolean draggingEnabled;
	private MapAnimator animator = null;
	
	private boolean dragged;

	/**
	 * Construct a touch navigation tool.
	 * 
	 * @param context Context for the gesture detector.
	 * @param view Map view for which the tool will be used.
	 * @param animateZoom Unused.
	 */
	public TouchNavigationTool(Context context, MapView view, boolean animateZoom) {
		super();
		this.component = view.getMapComponent();
		this.view = view;

		this.draggingEnabled = true;

		// Create gesture detector to handle gesture events.
		this.gestureDetector = new GestureDetector(context, this);

		// Create map animator
		this.animator = new MapAnimator(this.component);
	}

	/**
	 * Add a pick listener to the tool.
	 * 
	 * @param listener Listener notified of picked objects.
	 */
	public void setPickListener(PickListener listener) {
		pickListener = listener;
	}

	/**
	 * Get current PickListener.
	 * 
	 * @return Current pick listener.
	 */
	public PickListener getPickListener() {
		return pickListener;
	}

	/**
	 * Activate pick tool.
	 */
	public void activate() {
		// Add tool to map component.
		this.component.addTool(this);
	}

	/**
	 * Deactivate pick tool.
	 */
	public void deactivate() {
		// Remove tool from map component.
		this.component.removeTool(this);
	}

	/**
	 * Handle touch event.
	 * 
	 * @param event Motion event.
	 * @return True when event processed.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		// Let the gesture detector handle the event first.
		if (gestureDetector.onTouchEvent(event)) {
			// Only onFling returns true. So on a fling release, the branches below are skipped:
			// endIntermediate, the pick, and the repaint.
			return true;
		}

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Reset on every press. It is set once the finger has moved more than 5 pixels.
			dragged = false;
			GeoMap theMap = component.getMap();
			if (draggingEnabled) {
				// Moves are computed from these start values, not step by step, so rounding does
				// not build up during a drag.
				startCenterX = theMap.getGeoCenterX();
				startCenterY = theMap.getGeoCenterY();
				startX = event.getX();
				startY = event.getY();
				
				// Paired with endIntermediate on release, outside or cancel.
				component.beginIntermediate();
			} else {
				// With dragging off, a press recenters on the touched point at once. Touch
				// coordinates are cut to whole pixels.
				double[] geo = new double[2];
				theMap.display2geo((int)event.getX(), (int)event.getY(), geo);
				theMap.setGeoCenterX(geo[0]);
				theMap.setGeoCenterY(geo[1]);
				component.repaint();
			}

			return true;
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE
				|| event.getAction() == MotionEvent.ACTION_CANCEL) {
			
			// Called even when dragging is off and beginIntermediate was never called.
			component.endIntermediate();

			// Pick only when the map was not dragged.
			if (!dragged && getPickListener() != null) {
				// Offset between the map component and the view.
				int[] viewOffs = new int[] { view.getMapComponent().getWidth() / 2 - view.getWidth() / 2,
						view.getMapComponent().getHeight() / 2 - view.getHeight() / 2 };
				Object obj = component.getMap().pickSingle(viewOffs[0] + (int)event.getX(), viewOffs[1] + (int)event.getY());
				if (obj != null) {
					// Signal pick action to listener.
					getPickListener().picked(this, (int)event.getX(), (int)event.getY(), obj);
				}

			}

			// Make sure map is repainted and not in intermediate mode.
			component.getMap().setModified(true);
			component.repaint();
			return true;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE && draggingEnabled) {
			GeoMap theMap = component.getMap();
			double angle = Math.toRadians(-theMap.getUp());
			// Pixel deltas become geo deltas through geoWidth / width, rotated by the up angle. A
			// finger moving right moves the center left, so the map follows the finger. The Y sign
			// is flipped because screen Y grows downward.
			theMap.setGeoCenterX(startCenterX + (startX - event.getX()) * theMap.getGeoWidth() / theMap.getWidth() * Math.cos(angle)
					+ (startY - event.getY()) * theMap.getGeoWidth() / theMap.getWidth() * Math.sin(angle));
			theMap.setGeoCenterY(startCenterY - (startY - event.getY()) * theMap.getGeoHeight() / theMap.getHeight() * Math.cos(angle)
					+ (startX - event.getX()) * theMap.getGeoHeight() / theMap.getHeight() * Math.sin(angle));

			// Repaint map.
			component.repaint();
			// Both axes are compared with 20 % of the map width. Inside that range modified is
			// cleared, and beyond it the flag is left as it is.
			if (Math.abs(startX - event.getX()) < theMap.getWidth() * 0.2 && Math.abs(startY - event.getY()) < theMap.getWidth() * 0.2) {
			    theMap.setModified(false);
			}
			
			// More than 5 pixels on either axis counts as a drag and suppresses the pick on
			// release.
			if (Math.abs(startX - event.getX()) > 5 || Math.abs(startY - event.getY()) > 5) {
			    dragged = true;
			}
				
		}
		
		// Every other action is reported as consumed as well.
		return true;
	}

	/**
	 * Enable/disable the draging capability.
	 * 
	 * @param enableDrag If true, draging will be performed as the user moves his finger on the screen.
	 */
	public void setEnableDragging(boolean enableDrag) {
		draggingEnabled = enableDrag;
	}

	/**
	 * Query if draging is enabled or not.
	 * 
	 * @return True if draging is enabled, false otherwise.
	 */ 
	public boolean getEnableDragging() {
		return draggingEnabled;
	}

	/**
	 * Gesture detector callback 'onDown'.
	 */
	public boolean onDown(MotionEvent event) {
		// Occurs on pressing touch screen.
		return false;
	}

	/**
	 * Gesture detector callback 'onFling'.
	 */
	public boolean onFling(MotionEvent first, MotionEvent second, float velocityX, float velocityY) {
		// Occurs on fast flick on screen (NOT drag).
		GeoMap theMap = component.getMap();

		double factor = 0.3;
		// The offset scales with geo extent, not pixel width. velocityX 1000 with geoWidth 2000
		// gives dx 600.
		double dx = factor * ((velocityX / 1000) * theMap.getGeoWidth());
		double dy = factor * ((velocityY / 1000) * theMap.getGeoHeight());

		// Calculate new center coordinates
		double x0 = 0;
		double y0 = 0;
		double angle = Math.toRadians(-theMap.getUp());
		// The same rotation by the up angle as in the drag handling.
		x0 += dx * Math.cos(angle) + dy * Math.sin(angle);
		y0 -= dy * Math.cos(angle) - dx * Math.sin(angle);

		// Calculate finish center and start animation.
		double finishX = theMap.getGeoCenterX() - x0;
		double finishY = theMap.getGeoCenterY() - y0;
		animator.animateTo(finishX, finishY, theMap.getScale());

		return true;
	}

	/**
	 * Gesture detector callback 'onLongPress'.
	 */
	public void onLongPress(MotionEvent event) {
		// Occurs on long press on screen (NOT drag).
	}

	/**
	 * Gesture detector callback 'onScroll'.
	 */
	public boolean onScroll(MotionEvent first, MotionEvent second, float distanceX, float distanceY) {
		// Occurs on drag from one point to another.
		return false;
	}

	/**
	 * Gesture detector callback 'onShowPress'.
	 */
	public void onShowPress(MotionEvent event) {
		// Occurs when a press is detected before movement or release.
	}

	/**
	 * Gesture detector callback 'onSingleTapUp'.
	 */
	public boolean onSingleTapUp(MotionEvent event) {
		// Occurs on regular "tap" on screen (NOT drag).
		// NOTE: taps are handled in onTouchEvent instead.
		return false;
	}
	
	/**
	 * Gesture detector callback 'onDoubleTap'.
	 */   
	public boolean onDoubleTap(MotionEvent event) {
	    return false;
	}
	
	/**
	 * Gesture detector callback 'onSingleTapConfirmed'.
	 */	
	public boolean onSingleTapConfirmed(MotionEvent event) {
	    return false;
	}
	
}
