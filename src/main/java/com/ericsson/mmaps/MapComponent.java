package com.ericsson.mmaps;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.ericsson.mmaps.tools.Tool;

/**
 * Passes input to the tools, newest first. The first tool that returns true consumes the event,
 * and older tools never see it.
 */
public class MapComponent extends MapView2 implements View.OnClickListener,
         View.OnFocusChangeListener, View.OnLongClickListener {

         /**
          * Package-private; MapView creates it with itself as the event receiver.
          */
         MapComponent(GeoMap geoMap, com.ericsson.mmaps.util.EventReceiver eventReceiver) {
                  super(geoMap, eventReceiver);
         }

         public void addTool(Tool tool) {
                  // Duplicates are ignored, so a tool gets each event at most once.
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

         public boolean onKeyDown(int i, KeyEvent event) {
                  for (int size = this.tools.size() - 1; size >= 0; size--) {
                           if (((Tool) this.tools.elementAt(size)).onKeyDown(i, event)) {
                                    return true;
                           }
                  }
                  return false;
         }

         public boolean onKeyShortcut(int i, KeyEvent event) {
                  for (int size = this.tools.size() - 1; size >= 0; size--) {
                           if (((Tool) this.tools.elementAt(size)).onKeyShortcut(i, event)) {
                                    return true;
                           }
                  }
                  return false;
         }

         public boolean onKeyPreIme(int i, KeyEvent event) {
                  for (int size = this.tools.size() - 1; size >= 0; size--) {
                           if (((Tool) this.tools.elementAt(size)).onKeyPreIme(i, event)) {
                                    return true;
                           }
                  }
                  return false;
         }

         public boolean onKeyMultiple(int i, int repeatCount, KeyEvent event) {
                  for (int size = this.tools.size() - 1; size >= 0; size--) {
                           if (((Tool) this.tools.elementAt(size)).onKeyMultiple(i, repeatCount, event)) {
                                    return true;
                           }
                  }
                  return false;
         }

         public boolean onTouchEvent(MotionEvent motionEvent) {
                  for (int size = this.tools.size() - 1; size >= 0; size--) {
                           if (((Tool) this.tools.elementAt(size)).onTouchEvent(motionEvent)) {
                                    return true;
                           }
                  }
                  return false;
         }

         public boolean onTrackballEvent(MotionEvent motionEvent) {
                  for (int size = this.tools.size() - 1; size >= 0; size--) {
                           if (((Tool) this.tools.elementAt(size)).onTrackballEvent(motionEvent)) {
                                    return true;
                           }
                  }
                  return false;
         }

         /**
          * No result is reported to Android, but the first tool that handles the click still stops
          * the rest.
          */
         public void onClick(View view) {
                  for (int size = this.tools.size() - 1; size >= 0; size--) {
                           if (((Tool) this.tools.elementAt(size)).onClick()) {
                                    return;
                           }
                  }
         }

         public boolean onLongClick(View view) {
                  for (int size = this.tools.size() - 1; size >= 0; size--) {
                           if (((Tool) this.tools.elementAt(size)).onLongClick()) {
                                    return true;
                           }
                  }
                  return false;
         }

         /**
          * Every tool is told of focus changes; none can consume them.
          */
         public void onFocusChange(View view, boolean hasFocus) {
                  for (int size = this.tools.size() - 1; size >= 0; size--) {
                           ((Tool) this.tools.elementAt(size)).onFocusChange(hasFocus);
                  }
         }
}
