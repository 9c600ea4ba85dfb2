/*
 * Extends MapView2 with a stack of input tools. Each key, touch, trackball, click, long-click and
 * focus event from the hosting view is offered to the tools from the most recently added back to
 * the first, and dispatch stops at the first tool that reports it handled the event. In this class
 * the tools list is changed only through addTool and removeTool. A false return tells the caller
 * that no tool used the event.
 */
package com.ericsson.mmaps;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.ericsson.mmaps.tools.Tool;

public class MapComponent extends MapView2 implements View.OnClickListener,
         View.OnFocusChangeListener, View.OnLongClickListener {

         /**
          * Package-private, so it is created inside this package, as MapView does with itself as
          * the event receiver.
          */
         MapComponent(GeoMap geoMap, com.ericsson.mmaps.util.EventReceiver eventReceiver) {
                  super(geoMap, eventReceiver);
         }

         public void addTool(Tool tool) {
                  // A tool already present is not added twice; a new tool goes last and so sees
                  // events before all earlier ones.
                  if (!this.tools.contains(tool)) {
                           this.tools.addElement(tool);
                  }
         }

         public void removeTool(Tool tool) {
                  this.tools.removeElement(tool);
         }

         public boolean onKeyUp(int keyCode, KeyEvent event) {
                  // Same newest-first order as the other handlers.
                  for (int i = this.tools.size() - 1; i >= 0; i--) {
                           if (((Tool) this.tools.elementAt(i)).onKeyUp(keyCode, event)) {
                                    return true;
                           }
                  }
                  return false;
         }

         public boolean onKeyDown(int keyCode, KeyEvent event) {
                  // Key-down follows the same first-consumer-wins rule, so an earlier tool can
                  // miss a key-down yet still receive its key-up if the later tool declines that.
                  for (int i = this.tools.size() - 1; i >= 0; i--) {
                           if (((Tool) this.tools.elementAt(i)).onKeyDown(keyCode, event)) {
                                    return true;
                           }
                  }
                  return false;
         }

         public boolean onKeyShortcut(int keyCode, KeyEvent event) {
                  for (int i = this.tools.size() - 1; i >= 0; i--) {
                           if (((Tool) this.tools.elementAt(i)).onKeyShortcut(keyCode, event)) {
                                    return true;
                           }
                  }
                  return false;
         }

         public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                  for (int i = this.tools.size() - 1; i >= 0; i--) {
                           if (((Tool) this.tools.elementAt(i)).onKeyPreIme(keyCode, event)) {
                                    return true;
                           }
                  }
                  return false;
         }

         public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
                  for (int i = this.tools.size() - 1; i >= 0; i--) {
                           if (((Tool) this.tools.elementAt(i)).onKeyMultiple(keyCode, repeatCount, event)) {
                                    return true;
                           }
                  }
                  return false;
         }

         /**
          * Returns false when no tool consumes the touch, e.g. with an empty tool list.
          */
         public boolean onTouchEvent(MotionEvent motionEvent) {
                  for (int i = this.tools.size() - 1; i >= 0; i--) {
                           if (((Tool) this.tools.elementAt(i)).onTouchEvent(motionEvent)) {
                                    return true;
                           }
                  }
                  return false;
         }

         public boolean onTrackballEvent(MotionEvent motionEvent) {
                  for (int i = this.tools.size() - 1; i >= 0; i--) {
                           if (((Tool) this.tools.elementAt(i)).onTrackballEvent(motionEvent)) {
                                    return true;
                           }
                  }
                  return false;
         }

         public void onClick(View view) {
                  for (int i = this.tools.size() - 1; i >= 0; i--) {
                           // Tools get no View here, and dispatch stops at the first tool that
                           // returns true.
                           if (((Tool) this.tools.elementAt(i)).onClick()) {
                                    return;
                           }
                  }
         }

         public boolean onLongClick(View view) {
                  for (int i = this.tools.size() - 1; i >= 0; i--) {
                           if (((Tool) this.tools.elementAt(i)).onLongClick()) {
                                    return true;
                           }
                  }
                  return false;
         }

         public void onFocusChange(View view, boolean hasFocus) {
                  // Focus changes go to every tool, since there is no result to stop on.
                  for (int i = this.tools.size() - 1; i >= 0; i--) {
                           ((Tool) this.tools.elementAt(i)).onFocusChange(hasFocus);
                  }
         }
}
