/*
 * Animates the map's center, scale and rotation toward a target over a set number of milliseconds.
 * animateTo replaces any queued animation with a new one, registers the animator as a paint
 * receiver and switches the view into intermediate mode. From then on each buffer-switch event
 * calls update, which advances the top animation by the clock, applies its values to the GeoMap
 * and repaints. When the animation reports it is finished it is popped, and once the stack is
 * empty the animator unregisters and ends intermediate mode. The stack is read and changed only
 * under the animator's lock.
 */
package com.ericsson.mmaps;

import app.route.FixedMath;

import java.util.Stack;

public class MapAnimator implements com.ericsson.mmaps.util.EventReceiver {
         private final MapView2 component;
         /**
          * Holds Animation objects; only the top one is advanced, and since animateTo clears the
          * stack before pushing, it never holds more than one here.
          */
         private final Stack animations;
         /**
          * Milliseconds, copied into each Animation when it is built, so a change affects only
          * later animateTo calls.
          */
         private int duration;
         private int pendingFrames;
         /**
          * Fixed at construction; decides which of the two buffer-switch events drives update.
          */
         private final boolean emulated;

         public MapAnimator(MapView2 component) {
                  this.duration = 500;
                  this.pendingFrames = 0;
                  this.component = component;
                  this.animations = new Stack();
                  this.emulated = isEmulated();
         }

         // Detects a MicroEmulator or a desktop Java SE runtime, where animations step after the buffer switch.
         private static boolean isEmulated() {
                  try {
                           String platform = System.getProperty("microedition.platform");
                           if (platform != null && platform.equalsIgnoreCase("microemulator")) {
                                    return true;
                           }
                           String runtime = System.getProperty("java.runtime.name");
                           if (runtime != null && runtime.indexOf("SE Runtime") > 0) {
                                    return true;
                           }
                           return runtime != null && runtime.indexOf("Standard Edition") > 0;
                  } catch (Throwable e) {
                           return false;
                  }
         }

         public void setDuration(int duration) {
                  this.duration = duration;
         }

         public int getDuration() {
                  return this.duration;
         }

         public void animateTo(double x, double y, int scale) {
                  // Keeps the current rotation, so only center and scale move.
                  animateTo(x, y, scale, this.component.getMap().getUp());
         }

         public void animateTo(double x, double y, int scale, int up) {
                  synchronized (this) {
                           // Drops a running animation mid-way; the new one starts from wherever
                           // the map is at that point, because start values are read on its first
                           // advance.
                           this.animations.removeAllElements();
                           GeoMap map = this.component.getMap();
                           // Coordinates go to the map's internal integer units and scale is
                           // clamped to the map's range, e.g. min 1000, max 50000 and scale 200000
                           // give 50000; up is normalized by Animation.
                           this.animations.push(new Animation(this.component, new int[]{map.internalValue(x), map.internalValue(y), Math.min(Math.max(scale, map.getMinScale()), map.getMaxScale()), up}, this.duration));
                  }
                  // Registration and intermediate mode happen outside the lock; the direct update
                  // applies the first frame at once rather than waiting for a buffer switch.
                  this.component.addPaintReceiver(this);
                  this.component.beginIntermediate();
                  update();
         }

         private synchronized Animation currentAnimation() {
                  if (!this.animations.empty()) {
                           return (Animation) this.animations.peek();
                  }
                  return null;
         }

         public synchronized void update() {
                  Animation animation = currentAnimation();
                  if (animation != null) {
                           // update always passes mode 0, so frames use the linear interpolation
                           // branch.
                           boolean finished = animation.advance(0);
                           this.component.repaint();
                           if (finished) {
                                    this.animations.pop();
                           }
                           // Intermediate mode ends only after the final frame, which has set the
                           // exact end values.
                           if (this.animations.empty()) {
                                    this.component.removePaintReceiver(this);
                                    this.component.endIntermediate();
                           }
                  }
         }

         public void event(Object eventId, Object sender, Object param, Object extra) {
                  // Exactly one of the two switch events calls update, so the animation advances
                  // once per frame on either kind of runtime; other event ids are ignored.
                  if (eventId == MapView2.BEFORE_BUFFER_SWITCH) {
                           if (this.emulated) {
                                    return;
                           }
                  } else if (eventId != MapView2.AFTER_BUFFER_SWITCH || !this.emulated) {
                           return;
                  }
                  update();
         }

         public void error(Object eventId, Object sender, Object param, String message) {
         }

         /**
          * Each array has four channels, indexed 0 for x, 1 for y, 2 for scale and 3 for rotation
          * in degrees.
          */
         private static final class Animation {
                  private final MapView2 owner;
                  private final int[] startValues;
                  private final int[] endValues;
                  private final int[] currentValues;
                  private final int[] originValues;
                  private final long durationFactor;
                  private long startTime;
                  private long scaleSpeed;

                  public Animation(MapView2 owner, int[] targets, int duration) {
                           this(owner, targets, duration, null);
                  }

                  private Animation(MapView2 owner, int[] targets, int duration, int[] unusedTargets) {
                           this.startValues = new int[4];
                           this.endValues = new int[4];
                           this.currentValues = new int[4];
                           this.originValues = new int[4];
                           this.owner = owner;
                           System.arraycopy(targets, 0, this.endValues, 0, this.endValues.length);
                           // Rotation is reduced to 0..359, e.g. -90 becomes 270 and 450 becomes
                           // 90.
                           this.endValues[3] = normalizeAngle(targets[3] % 360);
                           GeoMap map = this.owner.getMap();
                           // The center at construction and the target center are kept as the
                           // outer spline control points for mode 2.
                           this.originValues[0] = map.internalValue(map.getGeoCenterX());
                           this.originValues[1] = map.internalValue(map.getGeoCenterY());
                           this.originValues[2] = this.endValues[0];
                           this.originValues[3] = this.endValues[1];
                           this.startTime = -1;
                           // The code treats 1 << 24 (16777216) as 1.0, matching the << 24
                           // conversions below, so progress = elapsed / duration reaches 1.0 at
                           // the end.
                           this.durationFactor = FixedMath.toFixed(duration);
                  }

                  private static int normalizeAngle(int i) {
                           return i < 0 ? i + 360 : i;
                  }

                  private boolean isChanged(int i) {
                           return this.startValues[i] != this.endValues[i];
                  }

                  public final boolean advance(int mode) {
                           if (this.startTime == -1) {
                                    // Backdated by 100 ms so the first frame already moves, e.g.
                                    // 0.2 of the way for a 500 ms duration.
                                    this.startTime = System.currentTimeMillis() - 100;
                                    GeoMap map = this.owner.getMap();
                                    this.startValues[0] = map.internalValue(map.getGeoCenterX());
                                    this.startValues[1] = map.internalValue(map.getGeoCenterY());
                                    this.startValues[2] = map.getScale();
                                    this.startValues[3] = normalizeAngle(map.getUp() % 360);
                                    // Takes the shorter way round: start 350 and end 10 differ by
                                    // 340, so start becomes -10 and the turn is 20 degrees through
                                    // 0; start 10 and end 350 makes start 370.
                                    if (Math.abs(this.startValues[3] - this.endValues[3]) > 180) {
                                             this.startValues[3] = this.startValues[3] + (this.startValues[3] < 180 ? 360 : -360);
                                    }
                                    if (isChanged(2)) {
                                             // This is the base-2 log of end scale over start
                                             // scale, used with pow2 so the scale changes by equal
                                             // ratios: 1000 to 4000 gives 2, and halfway the scale
                                             // is 1000 * 2^1 = 2000. An unchanged scale leaves
                                             // this at 0 and the scale channel untouched.
                                             this.scaleSpeed = FixedMath.log(FixedMath.toFixed(2), FixedMath.divide(FixedMath.toFixed(this.endValues[2]), FixedMath.toFixed(this.startValues[2])));
                                    }
                           }
                           long elapsed = System.currentTimeMillis() - this.startTime;
                           long progress = FixedMath.divide(FixedMath.toFixed(elapsed), this.durationFactor);
                           // At progress 1.0 or more the exact end values are copied, so the final
                           // frame has no interpolation rounding.
                           boolean finished = progress >= 16777216;
                           if (finished) {
                                    System.arraycopy(this.endValues, 0, this.currentValues, 0, this.endValues.length);
                           } else if (mode == 1) {
                                    this.currentValues[0] = FixedMath.toInt(FixedMath.interpolateSmooth(progress, ((long) this.startValues[0]) << 24, ((long) this.endValues[0]) << 24));
                                    this.currentValues[1] = FixedMath.toInt(FixedMath.interpolateSmooth(progress, ((long) this.startValues[1]) << 24, ((long) this.endValues[1]) << 24));
                                    if (isChanged(2)) {
                                             // An int times a fixed-point factor stays
                                             // fixed-point, so toInt turns the product back into
                                             // an integer scale.
                                             this.currentValues[2] = FixedMath.toInt(this.startValues[2] * FixedMath.pow2(FixedMath.interpolateSmooth(progress, 0, this.scaleSpeed)));
                                    }
                                    this.currentValues[3] = FixedMath.toInt(FixedMath.interpolateSmooth(progress, ((long) this.startValues[3]) << 24, ((long) this.endValues[3]) << 24));
                           } else if (mode == 2) {
                                    this.currentValues[0] = FixedMath.toInt(FixedMath.spline(progress, ((long) this.originValues[0]) << 24, ((long) this.startValues[0]) << 24, ((long) this.endValues[0]) << 24, ((long) this.originValues[2]) << 24));
                                    this.currentValues[1] = FixedMath.toInt(FixedMath.spline(progress, ((long) this.originValues[1]) << 24, ((long) this.startValues[1]) << 24, ((long) this.endValues[1]) << 24, ((long) this.originValues[3]) << 24));
                                    if (isChanged(2)) {
                                             this.currentValues[2] = FixedMath.toInt(this.startValues[2] * FixedMath.pow2(FixedMath.spline(progress, 0, 0, this.scaleSpeed, this.scaleSpeed)));
                                    }
                                    this.currentValues[3] = FixedMath.toInt(FixedMath.spline(progress, ((long) this.startValues[3]) << 24, ((long) this.startValues[3]) << 24, ((long) this.endValues[3]) << 24, ((long) this.endValues[3]) << 24));
                           } else {
                                    this.currentValues[0] = FixedMath.toInt(FixedMath.interpolate(progress, ((long) this.startValues[0]) << 24, ((long) this.endValues[0]) << 24));
                                    this.currentValues[1] = FixedMath.toInt(FixedMath.interpolate(progress, ((long) this.startValues[1]) << 24, ((long) this.endValues[1]) << 24));
                                    if (isChanged(2)) {
                                             this.currentValues[2] = FixedMath.toInt(this.startValues[2] * FixedMath.pow2(FixedMath.interpolate(progress, 0, this.scaleSpeed)));
                                    }
                                    this.currentValues[3] = FixedMath.toInt(FixedMath.interpolate(progress, ((long) this.startValues[3]) << 24, ((long) this.endValues[3]) << 24));
                           }
                           GeoMap map2 = this.owner.getMap();
                           // Only channels whose start and end differ are written, so an unchanged
                           // center, scale or rotation is left as the map holds it; mid-turn
                           // rotation may be outside 0..359, e.g. -5 going from 350 to 10.
                           if (isChanged(0)) {
                                    map2.setGeoCenterX(map2.externalValue(this.currentValues[0]));
                           }
                           if (isChanged(1)) {
                                    map2.setGeoCenterY(map2.externalValue(this.currentValues[1]));
                           }
                           if (isChanged(2)) {
                                    map2.setScale(this.currentValues[2]);
                           }
                           if (isChanged(3)) {
                                    map2.setUp(this.currentValues[3]);
                           }
                           // Set on every frame, even when no channel changed.
                           map2.setModified(true);
                           return finished;
                  }
         }
}
