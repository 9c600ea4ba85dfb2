/*
 * Turns table-stored geometry into coordinates, dispatching every visit on the row's type index 1
 * to 6: one point, an edge of nodes and packed coordinates, a sequence of edges forming a ring, a
 * node id, an edge reference with a reverse flag, or a list of sequences. It moves through the
 * tables with the cursor methods it inherits, following 1-based references and cumulative list
 * ends. Single points come from the tile's base layer, and rings are built by emitSequence from
 * emitColumns per edge plus emitCircularSpan for the outline between edges. All methods read the
 * same SimpleTile source and write into caller-owned arrays.
 */
package app.route;

import app.geometry.NodeList.Node;

final class IntExpression extends GeometryVisitor {
   /**
    * Writes one point into values. Types 1, 2, 3, 5 and 6 end on a row whose coordinates sit in
    * the fields after its offset, one field per dimension. Type 4 reads node coordinates instead,
    * and an id of 0 leaves values as the caller passed them.
    */
   @Override
   public final void visitPoint(int[] values) throws GeometryRuntimeException {
      NodeCursor exp;
      switch(this.getType().getIndex()) {
      case 1:
         exp = this;
         break;
      case 2:
         exp = this.locateChild(new IntExpression());
         break;
      case 3:
         // withOffset(0) views the member list one level deeper, and its count is the difference
         // of cumulative ends.
         if((exp = this.withOffset(0)).getCount() == 0) {
            // no members: use the midpoint of the bounds
            int[] sx = Node.add(((TreeNode)this.getSource()).getLowerBounds(), ((TreeNode)this.getSource()).getUpperBounds());
            sx = Node.divide(sx, 2);

            for(int i = 0; i < sx.length; ++i) {
               values[i] = sx[i];
            }

            return;
         }

         // Takes the first member's referenced row and then follows that row's own reference, so
         // two hops separate the sequence from the point row.
         exp = exp.childAt(0).getChildInto(new IntExpression());
         exp = exp.locateChild(new IntExpression());
         break;
      case 4:
         int id;
         // Id 0 means no node.
         if((id = this.getValue()) == 0) {
            return;
         }

         ClassTable nodes = ((SimpleTile)this.getSource()).getBaseLayer();

         for(short i = 0; i < ((TreeNode)this.getSource()).getDimensionCount(); ++i) {
            // Ids are 1-based, and base-layer column i+1 holds dimension i, so node 7 in dimension
            // 0 is element 6 of column 1.
            values[i] = ((int[])nodes.getArray(i + 1))[id - 1];
         }

         return;
      case 5:
         if((exp = this.locateChild(new IntExpression())) == null) {
            // Integer.MIN_VALUE in every dimension marks a missing reference.
            for(int i = 0; i < ((TreeNode)this.getSource()).getDimensionCount(); ++i) {
               values[i] = Integer.MIN_VALUE;
            }

            return;
         }

         exp = exp.locateChild(new IntExpression());
         break;
      case 6:
         exp = this.withOffset(0);
         IntExpression chk = new IntExpression();
         // A list of sequences with no entries gives the same MIN_VALUE point as an unset
         // reference.
         if(exp.getCount() <= 0) {
            for(int i = 0; i < ((TreeNode)this.getSource()).getDimensionCount(); ++i) {
               values[i] = Integer.MIN_VALUE;
            }

            return;
         }

         if((exp = exp.childAt(0).getChildInto(chk).withOffset(0)).getCount() == 0) {
            // no members: use the midpoint of the bounds
            int[] sx = Node.add(((TreeNode)this.getSource()).getLowerBounds(), ((TreeNode)this.getSource()).getUpperBounds());
            sx = Node.divide(sx, 2);

            for(int i = 0; i < sx.length; ++i) {
               values[i] = sx[i];
            }

            return;
         }

         exp = exp.childAt(0).getChildInto(chk).locateChild(chk);
         break;
      default:
         throw new GeometryRuntimeException();
      }

      // withOffset(1) keeps the row, so getValueAt(i) reads field offset+1+i, dimension i of the
      // point.
      NodeCursor val = exp.withOffset(1);

      for(short i = 0; i < ((TreeNode)this.getSource()).getDimensionCount(); ++i) {
         values[i] = val.getValueAt(i);
      }

   }

   /**
    * Fills result with this row's geometry, always setting the dimension first, even when nothing
    * else is written.
    */
   @Override
   public final void visitPointArray(PointArray result) throws GeometryRuntimeException {
      result.setDimension(((TreeNode)this.getSource()).getDimensionCount());
      // With an owner set, only the dimension changes and the count stays as it was.
      if(this.owner != null) {
         return;
      }

      switch(this.getType().getIndex()) {
      case 1:
         result.setCount(1);
         int[] s = new int[result.getDimension()];
         NodeCursor val = this.withOffset(1);

         for(short i = 0; i < s.length; ++i) {
            s[i] = val.getValueAt(i);
         }

         result.setPoint(0, s);
         break;
      case 2:
         result.setCount(0);
         // Type 2 is itself an edge row, emitted forward with both end nodes.
         emitColumns(result, (SimpleTile)this.getSource(), this, false, false);
         break;
      case 3:
         result.setCount(0);
         emitSequence(result, this, (SimpleTile)this.getSource());
         break;
      case 4:
         result.setCount(1);
         s = new int[result.getDimension()];
         this.visitPoint(s);
         result.setPoint(0, s);
         break;
      case 5:
         result.setCount(0);
         NodeCursor exp;
         // A missing edge reference leaves the result empty with count 0.
         if((exp = this.locateChild(new IntExpression())) == null) {
            break;
         }

         // Field offset+1 holds the direction, and true emits the edge from finish to start.
         boolean reverse = this.getBoolean((short)1);
         emitColumns(result, (SimpleTile)this.getSource(), exp, reverse, false);
         break;
      case 6:
         result.setCount(0);
         NodeCursor seq;
         if((seq = this.withOffset(0)).getCount() > 0) {
            // Only the first sequence of a type 6 list is drawn, and an empty list gives count 0.
            emitSequence(result, seq.childAt(0).getChildInto(new IntExpression()), (SimpleTile)this.getSource());
         }
         break;
      default:
         throw new GeometryRuntimeException();
      }

   }

   /**
    * Appends one corner of the box, using x and y only: 0 is (maxX, minY), 1 is (maxX, maxY), 2 is
    * (minX, maxY), 3 is (minX, minY).
    */
   private static void emitCorner(int corner, int[] minBox, int[] maxBox, PointArray result) {
      result.appendSlot();
      if(corner < 2) {
         result.setX(result.getCount() - 1, maxBox[0]);
      } else {
         result.setX(result.getCount() - 1, minBox[0]);
      }

      if(corner > 0 && corner < 3) {
         result.setY(result.getCount() - 1, maxBox[1]);
      } else {
         result.setY(result.getCount() - 1, minBox[1]);
      }

   }

   /**
    * Appends the tree's split points that lie between the end of one edge and the start of the
    * next, walking forward and wrapping past the last point. A zero id or an Integer.MAX_VALUE
    * distance adds nothing.
    */
   private static void emitCircularSpan(PointArray result, SimpleTile tree, int firstEdge, int lastEdge) {
      if(firstEdge != 0 && lastEdge != 0) {
         int dfirst = tree.getEdgeDistance(firstEdge);
         int dlast = tree.getEdgeDistance(lastEdge);
         if(dfirst == Integer.MAX_VALUE || dlast == Integer.MAX_VALUE) {
            return;
         }

         int[] pivots = tree.getSplitPoints();
         int len = pivots.length;
         int spre = 0;
         int spost = 0;

         int firstCorner;
         // spre becomes the first split index, from 1, whose value exceeds dfirst, and it stays 0
         // when dfirst is at or past the last split point. If dlast lies after dfirst inside that
         // same interval, no outline point separates them.
         for(firstCorner = 1; firstCorner < len; ++firstCorner) {
            if(dfirst < pivots[firstCorner]) {
               spre = firstCorner;
               if(firstCorner > 0 && dlast >= dfirst && dlast < pivots[firstCorner] && dlast > pivots[firstCorner - 1]) {
                  return;
               }
               break;
            }
         }

         // spost is found the same way for dlast.
         for(firstCorner = 1; firstCorner < len; ++firstCorner) {
            if(dlast < pivots[firstCorner]) {
               spost = firstCorner;
               break;
            }
         }

         // Both ends fall in one interval: with dlast before dfirst the path wraps fully, and
         // adding len makes the stop slot unreachable, so all len points are emitted.
         if(spre == spost) {
            if(dlast >= dfirst) {
               return;
            }

            spost += len;
         }

         PointArray pts = tree.getOutline();

         int slot;
         // Example: pivots {0,10,20,30}, dfirst 5, dlast 25 give spre 1 and spost 3, so outline
         // slots 1 and 2 are added. Swapping them to 25 and 5 gives slots 3 and 0.
         for(firstCorner = 0; firstCorner < len && (slot = (firstCorner + spre) % len) != spost; ++firstCorner) {
            result.appendPoint(pts.getX(slot), pts.getY(slot));
         }

      }
   }

   /**
    * Appends the ring of one edge sequence. An empty sequence yields the four corners of the
    * tile's bounds.
    */
   private static void emitSequence(PointArray result, NodeCursor nodes, SimpleTile tree) {
      NodeCursor seq;
      int size;
      // cloneInto(nodes) resets the caller's cursor in place one level deeper, so seq and nodes
      // are the same object.
      if((size = (seq = nodes.cloneInto(nodes)).getCount()) == 0) {
         emitCorner(0, tree.getLowerBounds(), tree.getUpperBounds(), result);
         emitCorner(1, tree.getLowerBounds(), tree.getUpperBounds(), result);
         emitCorner(2, tree.getLowerBounds(), tree.getUpperBounds(), result);
         emitCorner(3, tree.getLowerBounds(), tree.getUpperBounds(), result);
      } else {
         // Member i's edge id sits at starts[vstart+i] and its reverse flag at flags[vstart+i], in
         // the fields one and two after the offset.
         int[] starts = (int[])seq.getPayload();
         int vstart = seq.getStart();
         boolean[] flags = (boolean[])seq.getPayloadAt((short)1);
         int nodeStart = 0;
         int astart = 0;
         NodeCursor edge = null;
         if(size > 0) {
            edge = new NodeCursor();
         }

         for(int i = 0; i < size; ++i) {
            ClassTable cols = tree.getEdgeLayer();
            int soffs = starts[vstart + i];
            // One cursor is reused for every member and pointed at edge row id-1 in the edge
            // layer.
            edge.reset(cols, tree, (short)0, soffs - 1, (short)0, null);
            int s = edge.getValueAt((short)0);
            int f = edge.getValueAt((short)1);
            int nstart = s;
            int nfinish = f;
            // A reversed member is entered at its finish node and left at its start node.
            if(flags[vstart + i]) {
               nstart = f;
               nfinish = s;
            }

            boolean mustFill = true;
            // When this member does not begin where the previous one ended, the outline between
            // them is filled in and the edge keeps its first point. When it does continue,
            // mustFill suppresses the repeated shared node.
            if(nstart != nodeStart) {
               mustFill = false;
               if(nodeStart != 0) {
                  emitCircularSpan(result, tree, nodeStart, nstart);
               }
            }

            emitColumns(result, tree, edge, flags[vstart + i], mustFill);
            nodeStart = nfinish;
            if(i == 0) {
               astart = nstart;
            }
         }

         // Closes the ring from the last member's exit node back to the first member's entry node.
         if(astart != nodeStart) {
            emitCircularSpan(result, tree, nodeStart, astart);
         }

      }
   }

   /**
    * Appends one edge: the start node, size packed interior points, then the finish node, reversed
    * in place when asked. suppressFirst drops whichever end node would come first after any
    * reversal.
    */
   private static void emitColumns(PointArray vals, SimpleTile tree, NodeCursor edge, boolean reverse, boolean suppressFirst) {
      int snode = edge.getValueAt((short)0);
      int fnode = edge.getValueAt((short)1);
      int size = edge.getCountAt(2);
      int start = vals.getCount();
      int nstart = vals.getCount();
      // Example: count 10, size 3, both ends kept gives alen 15 and 25 as the second argument.
      int alen = nstart + size + (suppressFirst?1:2);
      vals.setCountAtLeast(alen, alen * 3/2 + 3);
      int[] node = new int[tree.getDimensionCount()];
      // With reverse the start node ends up last after the reversal, so suppressFirst drops the
      // finish node instead.
      if(!suppressFirst || reverse) {
         fillColumn(snode, tree, node);
         ++nstart;
         vals.setPoint(start, node);
      }

      int dimension = tree.getDimensionCount();
      int shift = tree.getNodeLevel();
      int sstart = edge.getStartAt(2);

      for(short d = 0; d < dimension; ++d) {
         int x = tree.getCentre()[d];
         // Dimension d's packed values are in field d+3 of the edge row.
         int[] descr = (int[])edge.getPayloadAt((short)(d + 2));

         for(int i = 0; i < size; ++i) {
            // Stored values are shifted right by the node level and added to the centre: 256 >> 4
            // with centre 1000 gives 1016, and the arithmetic shift keeps negatives, so -32 >> 4
            // is -2.
            vals.setCoord(i + nstart, d, (descr[i + sstart] >> shift) + x);
         }
      }

      if(!suppressFirst || !reverse) {
         fillColumn(fnode, tree, node);
         // The finish node takes the last slot the count reports.
         vals.setPoint(vals.getCount() - 1, node);
      }

      if(reverse) {
         vals.reversePoints(start, vals.getCount() - start);
      }

   }

   /**
    * Copies a 1-based node's coordinates from base-layer columns 1 to node.length into node.
    */
   private static void fillColumn(int nodeOffset, SimpleTile tree, int[] node) {
      ClassTable cols = tree.getBaseLayer();

      for(short i = 0; i < node.length; ++i) {
         node[i] = ((int[])cols.getArray(i + 1))[nodeOffset - 1];
      }

   }

   /**
    * Like visitPointArray, but also records in ends the cumulative point count after each part.
    */
   @Override
   public final void visitPointArrayWithAttributes(PointArray result, IntList ends) throws GeometryRuntimeException {
      result.setDimension(((SimpleTile)this.getSource()).getDimensionCount());
      if(this.getType().getIndex() == 6) {
         // A one-way owner leaves both result and ends untouched.
         if(this.owner != null && this.owner.isOneWay()) {
            return;
         }

         result.setCount(0);
         NodeCursor segs;
         int size = (segs = this.withOffset(0)).getCount();
         ends.setSize(size);
         IntExpression chk = new IntExpression();

         for(int i = 0; i < size; ++i) {
            NodeCursor seg;
            // A referenced row with no table discards everything, leaving count 0 and a single end
            // of 0.
            if(!(seg = segs.childInto(i, chk).getChildInto(chk)).isPresent()) {
               result.setCount(0);
               ends.setSize(1);
               ends.set(0, 0);
               return;
            }

            emitSequence(result, seg, (SimpleTile)this.getSource());
            // Parts of 5 and 4 points give ends {5, 9}.
            ends.set(i, result.getCount());
         }

      } else {
         this.visitPointArray(result);
         ends.setSize(1);
         ends.set(0, result.getCount());
      }
   }

   /**
    * Sets the box of an edge sequence from its first edge's bounds, merges in each further edge,
    * then passes the row's 1-based id to getFlagBounds with the same arrays. No edges gives the
    * tile's bounds.
    */
   private static void collectValues(NodeCursor corners, int[] minLoc, int[] maxLoc) {
      int[] edges = (int[])corners.getPayloadAt((short)0);
      int estart = corners.getStartAt(0);
      int nedges = corners.getCountAt(0);
      SimpleTile dt = (SimpleTile)corners.getSource();
      if(nedges > 0) {
         dt.getBoundsAt(edges[estart], minLoc, maxLoc);

         for(int i = 1; i < nedges; ++i) {
            dt.mergeBounds(edges[estart + i], minLoc, maxLoc);
         }

         dt.getFlagBounds(corners.index + 1, minLoc, maxLoc);
      } else {
         for(int i = 0; i < minLoc.length; ++i) {
            minLoc[i] = dt.getLowerBounds()[i];
            maxLoc[i] = dt.getUpperBounds()[i];
         }

      }
   }

   /**
    * Fills lower from readBounds and copies it into upper, so a point's box has zero extent.
    */
   private static void copyEvaluated(NodeCursor expr, int[] lower, int[] upper) {
      ((SimpleTile)expr.getSource()).readBounds(expr, lower);

      for(int i = 0; i < upper.length; ++i) {
         upper[i] = lower[i];
      }

   }

   /**
    * Writes the row's bounding box. An owner leaves both arrays untouched, and computeBounds is
    * called on the tile before any type is handled.
    */
   @Override
   public final void visitBounds(int[] minSeg, int[] maxSeg) {
      if(this.owner != null) {
         return;
      }

      ((SimpleTile)this.getSource()).computeBounds();
      NodeCursor seq;
      switch(this.getType().getIndex()) {
      case 1:
         copyEvaluated(this, minSeg, maxSeg);
         break;
      case 2:
         ((SimpleTile)this.getSource()).getBoundsAt(this.index + 1, minSeg, maxSeg);
         break;
      case 3:
         collectValues(this, minSeg, maxSeg);
         break;
      case 4:
         if((seq = this.locateChild(new PointCodec())) != null) {
            copyEvaluated(seq, minSeg, maxSeg);
            break;
         }

         // A missing reference sets both corners to Integer.MIN_VALUE, matching visitPoint.
         for(int i = 0; i < ((TreeNode)this.getSource()).getDimensionCount(); ++i) {
            minSeg[i] = Integer.MIN_VALUE;
            maxSeg[i] = Integer.MIN_VALUE;
         }
         break;
      case 5:
         if((seq = this.locateChild(new PointCodec())) != null) {
            ((SimpleTile)this.getSource()).getBoundsAt(seq.index + 1, minSeg, maxSeg);
            break;
         }

         for(int i = 0; i < ((TreeNode)this.getSource()).getDimensionCount(); ++i) {
            minSeg[i] = Integer.MIN_VALUE;
            maxSeg[i] = Integer.MIN_VALUE;
         }
         break;
      case 6:
         // The same cursor is reset at each step: first onto the list, then onto its first entry,
         // then onto the sequence that entry references.
         if((seq = this.cloneInto(new IntExpression())).getCount() > 0) {
            seq = seq.childInto(0, seq);
            collectValues(seq.getChildInto(seq), minSeg, maxSeg);
         } else {
            for(int i = 0; i < ((TreeNode)this.getSource()).getDimensionCount(); ++i) {
               minSeg[i] = Integer.MIN_VALUE;
               maxSeg[i] = Integer.MIN_VALUE;
            }
         }
         break;
      default:
         throw new GeometryRuntimeException();
      }

   }
}
