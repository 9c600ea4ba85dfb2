/*
 * Android View that hosts a MapComponent. It passes key, touch and trackball events and its click,
 * long-click and focus callbacks to the component. It paints the component through a
 * RaveGeoGraphics wrapper shifted by a settable offset, and invalidates itself when the component
 * sends a REPAINT event.
 */
package com.ericsson.mmaps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.ericsson.mmaps.graphics.RaveGeoGraphics;

public class MapView extends View implements com.ericsson.mmaps.util.EventReceiver {
         private final MapComponent component;
         private int offsetX = 0;
         private int offsetY = 0;

         public MapView(Context context, GeoMap geoMap) {
                  super(context);
                  // Passes itself as the event receiver, which is how REPAINT reaches event below.
                  this.component = new MapComponent(geoMap, this);
                  setOnClickListener(this.component);
                  setOnLongClickListener(this.component);
                  setOnFocusChangeListener(this.component);
                  setEnabled(true);
                  // Focusable so that key events are delivered to this view.
                  setFocusable(true);
         }

         public MapComponent getMapComponent() {
                  return this.component;
         }

         public void close() {
                  this.component.close();
         }

         public GeoMap getMap() {
                  return this.component.getMap();
         }

         /**
          * Does not redraw; call refresh afterwards to see the new offset.
          */
         public void setMapOffset(int offsetX, int offsetY) {
                  this.offsetX = offsetX;
                  this.offsetY = offsetY;
         }

         public void refresh() {
                  // postInvalidate may be called off the UI thread.
                  postInvalidate();
         }

         @Override
         public void destroyDrawingCache() {
                  // Any destruction of the drawing cache also closes the component.
                  close();
                  super.destroyDrawingCache();
         }

         @Override
         public void onDraw(Canvas canvas) {
                  super.onDraw(canvas);
                  canvas.save();
                  // Clipped to the view's own bounds before translating, so an offset map is cut
                  // at the view edges; save and restore keep the clip and shift from reaching
                  // later drawing.
                  canvas.clipRect(new Rect(0, 0, getWidth(), getHeight()));
                  canvas.translate(this.offsetX, this.offsetY);
                  this.component.paint(new RaveGeoGraphics(canvas));
                  canvas.restore();
         }

         public void event(Object eventId, Object sender, Object param, Object extra) {
                  // Other event ids, and errors sent to error, are ignored.
                  if (eventId == MapView2.REPAINT) {
                           postInvalidate();
                  }
         }

         public void error(Object eventId, Object sender, Object param, String message) {
         }

         public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
                  return this.component.onKeyUp(keyCode, keyEvent);
         }

         public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
                  return this.component.onKeyDown(keyCode, keyEvent);
         }

         public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent keyEvent) {
                  return this.component.onKeyMultiple(keyCode, repeatCount, keyEvent);
         }

         public boolean onKeyPreIme(int keyCode, KeyEvent keyEvent) {
                  return this.component.onKeyPreIme(keyCode, keyEvent);
         }

         public boolean onKeyShortcut(int keyCode, KeyEvent keyEvent) {
                  return this.component.onKeyShortcut(keyCode, keyEvent);
         }

         @Override
         public boolean onTouchEvent(MotionEvent motionEvent) {
                  // super runs first so View's own press handling can fire the click and
                  // long-click listeners set in the constructor; only the tools' answer is
                  // returned.
                  super.onTouchEvent(motionEvent);
                  return this.component.onTouchEvent(motionEvent);
         }

         public boolean onTrackballEvent(MotionEvent motionEvent) {
                  return this.component.onTrackballEvent(motionEvent);
         }

         public int getMapOffsetX() {
                  return this.offsetX;
         }

         public int getMapOffsetY() {
                  return this.offsetY;
         }
}
