/*
 * Collects labels, ranks them and lays them out so they do not overlap inside a view rectangle.
 * Callers add labels and set the view bounds, then layoutLabels lets each label attach, heap-sorts
 * them by priority and asks each visible one to place itself. Labels call back into the collision,
 * duplicate-hiding and view tests while they place themselves, and addPlacedLabel records each
 * accepted one. The dirty flag ties resetPlacement to layoutLabels so each batch is laid out once.
 */
package app.labels;

import app.route.PointArray;
import app.geometry.NodeList.Node;

import com.ericsson.mmaps.util.ObjectArray;

public final class LabelPlacer {
   /**
    * labels holds every added label and is reordered best-first during layout; placedLabels holds
    * only those accepted through addPlacedLabel and is what collision tests compare against.
    */
   private final ObjectArray labels = new ObjectArray();
   private final ObjectArray placedLabels = new ObjectArray();
   private boolean dirty = true;
   private int viewLeft;
   private int viewTop;
   private int viewRight;
   private int viewBottom;
   private boolean enabled = true;
   private boolean reversed = false;
   private int pendingCount = 0;
   private int labelCount = 0;
   private int spacing = 5;

   public final boolean isEnabled() {
      return this.enabled;
   }

   /**
    * Clears only after a layout has run (dirty false); before that, further calls keep the labels
    * already added.
    */
   final void resetPlacement() {
      if (!this.dirty) {
         this.labels.clear();
         this.placedLabels.clear();
         this.dirty = true;
      }

   }

   final void layoutLabels() {
      if (this.dirty) {
         this.placedLabels.clear();
         if (this.labels.size() != 0) {
            for(int i = 0; i < this.labels.size(); ++i) {
               ((Label)this.labels.get(i)).attach(this);
            }

            Prioritized[] sortedLabels = new Prioritized[this.labels.size()];
            System.arraycopy(this.labels.getArray(), 0, sortedLabels, 0, this.labels.size());
            // labelCount bounds the search in findDuplicateText, so labels appended after this
            // point are not matched by it.
            this.labelCount = this.labels.size();
            int size = this.labels.size();

            // heap sort, highest priority first
            if (size > 1) {
               // Builds a max-heap where "larger" means compareTo > 0. Sifting starts at size/2 -
               // 1 and runs down to the root; for 5 labels it sifts positions 1 then 0.
               int bottom = size - 1;
               int top = size / 2;

               do {
                  --top;
                  int largest = top;
                  int currentPos;

                  do {
                     currentPos = largest;
                     int leftPos = largest * 2 + 1;
                     int rightPos = largest * 2 + 2;
                     if (leftPos <= bottom && sortedLabels[leftPos].compareTo(sortedLabels[currentPos]) > 0) {
                        largest = leftPos;
                     }

                     if (rightPos <= bottom && sortedLabels[rightPos].compareTo(sortedLabels[largest]) > 0) {
                        largest = rightPos;
                     }

                     if (largest != currentPos) {
                        Prioritized currItem = sortedLabels[largest];
                        sortedLabels[largest] = sortedLabels[currentPos];
                        sortedLabels[currentPos] = currItem;
                     }
                  } while(largest != currentPos);
               } while(top > 0);

               int end = size;

               // Each pass swaps the root to the end and sifts the new root within the shrunken
               // heap, which leaves the array ascending by compareTo. Label.compareTo makes that
               // highest priority first.
               do {
                  --bottom;
                  --end;
                  Prioritized l = sortedLabels[end];
                  sortedLabels[end] = sortedLabels[0];
                  sortedLabels[0] = l;
                  int largest = 0;
                  int currentPos;

                  do {
                     currentPos = largest;
                     int leftPos = largest * 2 + 1;
                     int rightPos = largest * 2 + 2;
                     if (leftPos <= bottom && sortedLabels[leftPos].compareTo(sortedLabels[currentPos]) > 0) {
                        largest = leftPos;
                     }

                     if (rightPos <= bottom && sortedLabels[rightPos].compareTo(sortedLabels[largest]) > 0) {
                        largest = rightPos;
                     }

                     if (largest != currentPos) {
                        Prioritized temp = sortedLabels[largest];
                        sortedLabels[largest] = sortedLabels[currentPos];
                        sortedLabels[currentPos] = temp;
                     }
                  } while(largest != currentPos);
               } while(end > 1);
            }

            // Writes the ranked order back into labels, so indices passed to tryPlace and
            // hideDuplicateLabels refer to rank.
            System.arraycopy(sortedLabels, 0, this.labels.getArray(), 0, this.labels.size());

            // Placement runs best-first, so each label is tested against the labels already
            // accepted before it.
            for(int i = 0; i < size; ++i) {
               Label lbl;
               if (!(lbl = (Label)this.labels.get(i)).hidden) {
                  lbl.tryPlace(i, this, this.spacing);
               }
            }

            // A label that never went through addPlacedLabel is flagged hidden, so
            // findDuplicateText no longer returns it.
            for(int i = 0; i < this.labels.size(); ++i) {
               Label lbl;
               if (!(lbl = (Label)this.labels.get(i)).placed) {
                  lbl.hidden = true;
               }
            }
         }

         this.dirty = false;
      }
   }

   /**
    * Returns the label just appended, read back as the list's last element.
    */
   final PointLabel addGraphicLabel(int x, int y, short width, short height, String text, short priority, int score, AlignmentMap shape) {
      this.labels.add(new PointLabel(x, y, width, height, text, priority, score, shape));
      return (PointLabel)this.labels.getLast();
   }

   public final StraightLabel addTextLabel(PointArray points, short width, short height, String text, short priority, AlignmentMap shape) {
      this.labels.add(new StraightLabel(points, width, height, text, priority, shape));
      return (StraightLabel)this.labels.getLast();
   }

   private static boolean overlaps(Label first, Label second) {
      // The pad is half the height plus one, so a height of 9 gives 5. A single-segment label
      // (segments == 1) is also inset by the pad at its left and right ends.
      int firstPad = first.height / 2 + 1;
      int secondPad = second.height / 2 + 1;
      int firstInset = first.segments == 1 ? firstPad : 0;
      int secondInset = second.segments == 1 ? secondPad : 0;
      int firstLeft = first.left + firstInset;
      int firstTop = first.top;
      int firstRight = first.right - firstInset;
      int firstBottom = first.bottom;
      byte firstSegments = first.segments;
      int secondLeft = second.left + secondInset;
      int secondTop = second.top;
      int secondRight = second.right - secondInset;
      int secondBottom = second.bottom;
      byte secondSegments = second.segments;
      // The padded bounding boxes of the whole labels are tested first, and segment boxes are
      // compared only when that passes. A label with 0 segments
      // never reports an overlap.
      if (Node.rectsOverlap(Math.min(firstLeft, firstRight) - firstPad, Math.min(firstTop, firstBottom) - firstPad, Math.max(firstLeft, firstRight) + firstPad, Math.max(firstTop, firstBottom) + firstPad, Math.min(secondLeft, secondRight) - secondPad, Math.min(secondTop, secondBottom) - secondPad, Math.max(secondLeft, secondRight) + secondPad, Math.max(secondTop, secondBottom) + secondPad)) {
         // Each label's span is split into equal segment boxes by integer division. A span of 100
         // with 4 segments gives boxes starting at 0, 25, 50 and 75, each 25 long, each grown by
         // the pad before testing.
         int firstDx = firstRight - firstLeft;
         int firstDy = firstBottom - firstTop;
         int secondDx = secondRight - secondLeft;
         int secondDy = secondBottom - secondTop;

         // compare the boxes of every segment pair
         for(int i = 0; i < firstSegments; ++i) {
            int x1 = firstLeft + firstDx * i / firstSegments;
            int y1 = firstTop + firstDy * i / firstSegments;
            int x2 = x1 + firstDx / firstSegments;
            int y2 = y1 + firstDy / firstSegments;

            for(int j = 0; j < secondSegments; ++j) {
               int x3 = secondLeft + secondDx * j / secondSegments;
               int y3 = secondTop + secondDy * j / secondSegments;
               int x4 = x3 + secondDx / secondSegments;
               int y4 = y3 + secondDy / secondSegments;
               if (Node.rectsOverlap(Math.min(x1, x2) - firstPad, Math.min(y1, y2) - firstPad, Math.max(x1, x2) + firstPad, Math.max(y1, y2) + firstPad, Math.min(x3, x4) - secondPad, Math.min(y3, y4) - secondPad, Math.max(x3, x4) + secondPad, Math.max(y3, y4) + secondPad)) {
                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * Returns on the first placed label whose padded boxes overlap the given one.
    */
   final boolean collidesWithPlaced(Label label) {
      for(int i = 0; i < this.placedLabels.size(); ++i) {
         if (overlaps(label, (Label)this.placedLabels.get(i))) {
            return true;
         }
      }

      return false;
   }

   /**
    * Returns null when nothing overlaps, the single overlapping placed label when that label is
    * sticky, and the given label itself when it overlaps two or more placed labels or one that is
    * not sticky.
    */
   final Label findCollidingLabel(Label label) {
      Label sticky = null;

      for(int i = 0; i < this.placedLabels.size(); ++i) {
         Label placed = (Label)this.placedLabels.get(i);
         if (overlaps(label, placed)) {
            if (sticky != null || i < 0) {
               return label;
            }

            sticky = placed;
         }
      }

      if (sticky != null && !sticky.isSticky()) {
         return label;
      } else {
         return sticky;
      }
   }

   /**
    * Setting placed keeps the label out of the hidden sweep at the end of layoutLabels and out of
    * findDuplicateText.
    */
   final void addPlacedLabel(Label label) {
      label.placed = true;
      this.placedLabels.add(label);
   }

   final void hideDuplicateLabels(int index, String name) {
      Label label = (Label)this.labels.get(index);
      // Later duplicates within duplicateDistance of the label are hidden. When that distance reaches
      // the larger view dimension, every later duplicate is hidden. Only labels after index, which
      // rank lower after sorting, are affected.
      int viewSize = Math.max(this.viewRight - this.viewLeft, this.viewBottom - this.viewTop);

      for(int j = index + 1; j < this.labels.size(); ++j) {
         Label other;
         if ((other = (Label)this.labels.get(j)).text.equals(name)) {
            int buffer = Math.min(label.shape.getDuplicateDistance(), other.shape.getDuplicateDistance());
            // The given label's box is grown by half its height above and below, then by buffer on
            // every side; the other label's box gets only the half-height growth. With both shapes
            // at the default 500, a duplicate within 500 units is hidden.
            if (buffer >= viewSize || Node.rectsOverlap(label.left - buffer, Math.min(label.top, label.bottom) - label.height / 2 - buffer, label.right + buffer, Math.max(label.top, label.bottom) + label.height / 2 + buffer, other.left, Math.min(other.top, other.bottom) - other.height / 2, other.right, Math.max(other.top, other.bottom) + other.height / 2)) {
               other.hidden = true;
            }
         }
      }

   }

   /**
    * A point on the view's edge counts as outside.
    */
   final boolean isOutsideView(int x, int y) {
      return x <= this.viewLeft || x >= this.viewRight || y <= this.viewTop || y >= this.viewBottom;
   }

   /**
    * True when any edge touches or crosses the matching view edge, so a box that is only partly
    * outside also counts.
    */
   final boolean isBoxOutsideView(int left, int top, int right, int bottom) {
      return left <= this.viewLeft || right >= this.viewRight || top <= this.viewTop || bottom >= this.viewBottom;
   }

   /**
    * Top and bottom are ordered here so callers may pass them either way round; left and right are
    * stored as given.
    */
   final void setViewBounds(int left, int top, int right, int bottom) {
      this.viewLeft = left;
      this.viewTop = Math.min(top, bottom);
      this.viewRight = right;
      this.viewBottom = Math.max(top, bottom);
   }

   /**
    * Returns a label with the same text whose first or last point is (x, y). It skips the given
    * label and any label with visited, placed or hidden set.
    */
   final StraightLabel findDuplicateText(int x, int y, StraightLabel labelToMatch) {
      for(int i = 0; i < this.labelCount; ++i) {
         StraightLabel iter;
         if (this.labels.get(i) instanceof StraightLabel && (iter = (StraightLabel)this.labels.get(i)) != labelToMatch && !iter.visited && !iter.placed && !iter.hidden && iter.text.equals(labelToMatch.text) && (iter.points.getX(0) == x && iter.points.getY(0) == y || iter.points.getX(iter.points.getCount() - 1) == x && iter.points.getY(iter.points.getCount() - 1) == y)) {
            return iter;
         }
      }

      return null;
   }

   public final int getSpacing() {
      return this.spacing;
   }

   /**
    * Moves replacement into original's slot and writes original into higherPriorityIndex,
    * overwriting whatever was there. Throws an Error when original is missing from labels, or from
    * placedLabels when updateBothLists is set.
    */
   final void replaceLabel(Label original, Label replacement, int higherPriorityIndex, boolean updateBothLists) {
      int index = -1;
      int size = this.labels.size();

      for(int i = 0; i < size; ++i) {
         if (this.labels.get(i) == original) {
            index = i;
            break;
         }
      }

      if (index == -1) {
         throw new Error("Internal Error: Label not found in labels list.");
      }

      this.labels.set(index, replacement);
      this.labels.set(higherPriorityIndex, original);
      if (!updateBothLists) {
         return;
      }

      int placedIndex = -1;

      for(int i = 0; i < this.placedLabels.size(); ++i) {
         if (this.placedLabels.get(i) == original) {
            placedIndex = i;
            break;
         }
      }

      if (placedIndex == -1) {
         throw new Error("Internal Error: Label not found in placed labels list.");
      }

      this.placedLabels.set(placedIndex, replacement);
   }
}
