/*
 * Builds one node of a spatial tile tree by copying the parent's tables into this tile. Only the
 * parent rows named in this tile's index lists (table type 26) are kept, and row references are
 * translated through per-table id maps. Loading runs through the overridden hooks beginEntry,
 * iterator and first. These build referenced layers before the layers that point at them, rebuild
 * edge coordinates (type 3) from the parent's edges plus this tile's residuals (type 14), and fill
 * idMaps, remap and swapIndex for use while later tables are copied. Once loaded, computeBounds
 * derives per-edge boxes and shore direction flags for getBoundsAt, mergeBounds and getFlagBounds,
 * buildOutline gathers border breakpoints from neighbouring tiles at the same level, and
 * fillResults picks a precision and collects covering tiles.
 */
package app.route;

import app.geometry.NodeList;
import app.geometry.OffsetIntArray;
import com.ericsson.mmaps.util.Logger;
import com.ericsson.mmaps.util.ObjectArray;

final class SimpleTile extends TreeNode
{
   private static final Logger log = Logger.get( "ravegeo.SimpleTile" );

   /**
    * Midpoint of the tile's lower and upper bounds per dimension, set in createChild for children
    * and from the base layer in iterator for the root. computeBounds adds it to shifted edge
    * coordinates, and the edge rebuild in iterator subtracts it from the parent's centre.
    */
   private int[] centre;
   /**
    * One map per entry of the parent, in the same order, found through the parent entry's type id
    * in findIdMap. Slot p-1 holds this tile's 1-based row for parent row p, or 0 when that parent
    * row was not taken; applyInstruction uses these maps to rewrite copied references.
    */
   private IntList[] idMaps;
   /**
    * Cached by first from this tile's layers 6, 3 and 1; children read their parent's copies when
    * building their own shore, edge and base layers.
    */
   private ClassTable shoreLayer;
   private ClassTable edgeLayer;
   private ClassTable baseLayer;
   /**
    * Built by buildShore: rows that share one parent shore row form a cycle of 1-based rows, each
    * slot naming the next row, and a row with no duplicate points to itself. Reset to null in
    * first.
    */
   private int[] swapIndex;
   /**
    * Built while edges are rebuilt in iterator: child edge rows cut from the same parent edge form
    * a cycle, each slot naming the next piece, negative when that piece is reversed.
    * applyInstruction follows it to expand one parent edge reference into all its pieces.
    */
   private int[] remap;
   /**
    * One byte of direction bits per shore row, made from EdgeGeometry.directionMask, or 15 for a
    * shore with no edges; read by getFlagBounds.
    */
   private byte[] flags;
   /**
    * Per edge row, the min corner followed by the max corner, 2 × dimensions ints; written once by
    * computeBounds and published through the volatile write.
    */
   private volatile int[] bounds;
   /**
    * Tile border points kept parallel to splitPoints, whose entries are the ascending border
    * distances of those points.
    */
   private PointArray outline;
   private int[] splitPoints;

   /**
    * The centre is allocated zeroed here and filled later by createChild or iterator.
    */
   private SimpleTile( GeoDataset ds, SimpleTile parent, short index )
   {
      super ( ds, parent, index );
      this.centre = new int[ds.getDimensionCount()];
   }

   /**
    * Root tile: no parent and index 0, so the parent-dependent builders return early for it.
    */
   static SimpleTile create( GeoDataset ds )
   {
      return new SimpleTile( ds, null, ( short )0 );
   }

   /**
    * Returns the id map of the parent entry whose class has type classId, or null when there is
    * none; createIdMaps must have run, since idMaps bounds the scan.
    */
   private IntList findIdMap( short classId )
   {
      for ( int i = 0; i < this.idMaps.length; i++ )
      {
         if ( this.getParent().entries[i].getClassDef().getTypeId() == classId )
         {
            return this.idMaps[i];
         }
      }
      return null;
   }

   /**
    * Finds this tile's list of 1-based parent row numbers for table classId in the type-26 index
    * table. With an owner index that table sits in the parent and the row key is this tile's
    * index; otherwise it is this tile's own table keyed by row 0. The result is an offset/count
    * view over column 2's payload, and it is empty for the root or when no row matches.
    */
   private OffsetIntArray getIndexList( short classId )
   {
      if ( getParent() == null )
      {
         return new OffsetIntArray( null, 0, 0 );
      }
      ClassTable indexTable;
      short row;
      if ( getOwner().hasIndex() )
      {
         indexTable = getParent().findLayer( ( short )26 );
         row = getIndex();
      } else
      {
         indexTable = findLayer( ( short )26 );
         row = 0;
      }
      if ( indexTable != null )
      {
         // Index rows are counted 1-based in i and passed to the cursor as i-1; the first row
         // whose column 0 equals classId and column 1 equals the row key wins.
         for ( short i = 1; i <= indexTable.getFirstCount(); i++ )
         {
            NodeCursor index;
            if ( ( index = new NodeCursor( indexTable, this, ( short )0, i - 1, ( short )0, null ) )
                     .getShortValueAt( ( short )0 ) == classId
                     && index.getShortValueAt( ( short )1 ) == row )
            {
               int vectorCount = index.getCountAt( 2 );
               int offset = index.getStartAt( 2 );
               int[] list = ( int[] )index.getPayloadAt( ( short )2 );
               return new OffsetIntArray( list, offset, vectorCount );
            }
         }
      }
      return new OffsetIntArray( null, 0, 0 );
   }

   /**
    * Copies into layer classId the parent rows its index list names, grouping consecutive parent
    * rows into runs so that each run takes one pass of applyInstruction over the columns. Classes
    * that are a type 10 or a type 8 also take per-row replacements from segment table 20 or 23,
    * whose children name the parent rows to patch.
    */
   private void buildLayer( short classId ) throws DatasetException
   {
      if ( getParent() == null )
      {
         return;
      }
      ClassTable source;
      if ( ( source = getParent().findLayer( classId ) ) == null
               || source.getFirstCount() == 0 )
      {
         return;
      }
      // The target layer is created from the parent's class definition when this tile lacks it.
      ClassTable target = findLayer( classId );
      if ( target == null )
      {
         target = addLayer( source.getClassDef() );
      }
      RaveClass builtClass = getOwner().getClassByIndex( classId );
      OffsetIntArray masks;
      int maskCount = ( masks = getIndexList( classId ) ).getLength();
      int[] found = new int[1];
      int childCount = 0;
      boolean doSegment = false;
      NodeCursor segment = null;
      int segmentIndex = Short.MAX_VALUE;
      // For type 10 the patch is a whole payload copied from the segment child; for type 8 it is
      // one value and one flag, and doSegment selects which of the two is written below.
      if ( target.getClassDef().isA( ( short )10 ) )
      {
         segment = findSegment( ( short )20, classId, found );
         doSegment = true;
         childCount = found[0];
         segmentIndex = 0;
      } else if ( target.getClassDef().isA( ( short )8 ) )
      {
         segment = findSegment( ( short )23, classId, found );
         doSegment = false;
         childCount = found[0];
         segmentIndex = 0;
      }
      if ( childCount != 0 )
      {
         int childLoop = 0;
         for ( int i = 0; i < maskCount; )
         {
            // maskIndex is the 0-based parent row that starts the run; nextId is the 1-based
            // parent row of the next unused segment child, or MAX_VALUE once all have been used.
            int maskIndex = ( masks.get( i ) ) - 1;
            int sequenceLength = 1;
            int nextId = childLoop < childCount ? segment.childAt( childLoop )
                     .getValueAt( ( short )segmentIndex ) : Integer.MAX_VALUE;
            boolean match = false;
            if ( masks.get( i ) == nextId )
            {
               match = true;
            } else
            {
               // The run grows while the next entry is the next parent row, stopping at the
               // patched row so that row ends the run. With masks 3,4,5,9 and nextId 5 the loop
               // stops at length 2 and the check below adds 5, giving rows 3 to 5 with match set;
               // 9 then starts the next run.
               while ( i + sequenceLength < maskCount
                        && masks.get( i + sequenceLength ) - 1 == maskIndex
                                 + sequenceLength
                        && masks.get( i + sequenceLength ) != nextId )
               {
                  sequenceLength++;
               }
               if ( i + sequenceLength < maskCount
                        && masks.get( i + sequenceLength ) - 1 == maskIndex
                                 + sequenceLength
                        && masks.get( i + sequenceLength ) == nextId )
               {
                  sequenceLength++;
                  match = true;
               }
            }
            // applyInstruction returns the last column it consumed, so this loop steps over
            // grouped columns and copies the run into every column of the layer.
            for ( int layer = 0; layer < source.getLength(); layer = applyInstruction(
                     source, layer, maskIndex, sequenceLength, builtClass,
                     target ) + 1 )
               ;
            i += sequenceLength;
            if ( match )
            {
               // After the run is copied, attribute 0 of the last appended row is overwritten from
               // the segment child, and the next segment child becomes the one to match.
               if ( doSegment )
               {
                  NodeCursor segmentChild = segment.childAt( childLoop )
                           .withOffset( 1 );
                  int[] segmentStart = new int[1];
                  int[] segmentData = segmentChild.fillOffsets( segmentStart );
                  int segmentOffset = segmentStart[0];
                  int segmentCount0 = segmentChild.getCount();
                  // The output is extended by the segment's length first, so fillOffsets returns
                  // room for the copy.
                  NodeCursor output = target.getAttribute(
                           target.getFirstCount(), 0, this );
                  output.extend( segmentCount0 );
                  int[] outputStart = new int[1];
                  int outputData[] = output.fillOffsets( outputStart );
                  int outputOffset = outputStart[0];
                  for ( int dim = 0; dim < segmentCount0; dim++ )
                  {
                     outputData[dim + outputOffset] = segmentData[dim
                              + segmentOffset];
                  }
               } else
               {
                  NodeCursor segmentChild = ( segment.childAt( childLoop ) )
                           .withOffset( 1 );
                  NodeCursor output = target.getAttribute(
                           target.getFirstCount(), 0, this );
                  output.withOffset( 0 ).setValue(
                           segmentChild.getValueAt( ( short )0 ) );
                  output.withOffset( 1 ).setBoolean(
                           segmentChild.getBoolean( ( short )1 ) );
               }
               childLoop++;
            }
         }
         return;
      }
      // Without a segment table, runs are just consecutive parent rows: 2,3,4,7 copies rows 2 to
      // 4, then row 7.
      for ( int i = 0; i < maskCount; )
      {
         int maskIndex = ( masks.get( i ) ) - 1;
         int sequenceLength = 1;
         while ( i + sequenceLength < maskCount
                  && masks.get( i + sequenceLength ) - 1 == maskIndex
                           + sequenceLength )
         {
            sequenceLength++;
         }
         for ( int layer = 0; layer < source.getLength(); layer = applyInstruction(
                  source, layer, maskIndex, sequenceLength, builtClass,
                  target ) + 1 )
            ;
         i += sequenceLength;
      }
   }

   /**
    * Fills this tile's base layer (type 1) from the parent's cached base layer. Each nonzero index
    * entry p maps parent row p to its 1-based position in the index list, and the copied rows take
    * the boolean column 0 and the coordinate columns 1 to dimensions from the parent. Nothing
    * happens for the root, without a type-1 id map or without a parent base layer.
    */
   private void inheritLayers() throws DatasetException
   {
      SimpleTile parent;
      if ( ( parent = ( SimpleTile )getParent() ) == null )
      {
         return;
      }
      IntList idMap;
      if ( ( idMap = findIdMap( ( short )1 ) ) == null )
      {
         return;
      }
      ClassTable source;
      if ( ( source = parent.baseLayer ) == null )
      {
         return;
      }
      ClassTable target;
      if ( ( target = findLayer( ( short )1 ) ) == null )
      {
         target = addLayer( this.getOwner().getClassByIndex( ( short )1 ) );
      }
      // Sized to the parent's row count so every parent row has a slot; unlisted rows stay 0.
      idMap.setSize( source.getFirstCount() );
      int tgtLength = target.getFirstCount();
      OffsetIntArray indices = getIndexList( ( short )1 );
      for ( int index = 0; index < indices.getLength(); index++ )
      {
         if ( indices.get( index ) == 0 )
         {
            continue;
         }
         idMap.set( indices.get( index ) - 1, index + 1 );
         tgtLength += 1;
      }
      target.resize( tgtLength );
      for ( int i = 0; i < getDimensionCount(); i++ )
      {
         int[] srcL = ( ( int[] )source.getArray( i + 1 ) );
         int[] tgtL = ( ( int[] )target.getArray( i + 1 ) );
         for ( int index = 0; index < tgtLength; index++ )
         {
            tgtL[index] = srcL[indices.get( index ) - 1];
         }
      }
      boolean[] srcR = ( ( boolean[] )source.getArray( 0 ) );
      boolean[] tgtR = ( ( boolean[] )target.getArray( 0 ) );
      for ( int index = 0; index < tgtLength; index++ )
      {
         tgtR[index] = srcR[indices.get( index ) - 1];
      }
   }

   /**
    * Appends one edge row to tile. Columns 0 and 1 get fromVertex and toVertex, column 2 grows by
    * |parentCount| + nodeCount coordinates, and columns 3 onward get per-dimension coordinates
    * rebuilt from the parent's coordinates and the residuals in node. Parent coordinates are read
    * backwards when parentCount is negative, and xEdges adds a per-dimension offset to each parent
    * value before halving.
    */
   private void interpolateRow( int parentStart, int parentCount, ClassTable parent,
            int fromVertex, int toVertex, int nodeStart, int nodeCount, ClassTable node,
            ClassTable tile, int[] xEdges )
   {
      int base = Math.abs( parentCount ) + nodeCount;
      tile.appendToAll();
      // next is the first coordinate slot of the new row, read before extend so writes start where
      // this row's coordinates begin.
      int next = tile.getCount( 3 );
      tile.getAttribute( tile.getFirstCount(), 2, this ).extend( base );
      ( ( int[] )tile.getValue( 0 ) )[tile.getCount( 0 ) - 1] = fromVertex;
      ( ( int[] )tile.getValue( 1 ) )[tile.getCount( 1 ) - 1] = toVertex;
      for ( int dim = 0; dim < getDimensionCount(); dim++ )
      {
         int[] pv = ( ( int[] )parent.getValue( dim + 3 ) );
         int parentEnd = parentStart + parentCount;
         int[] nv = ( ( int[] )node.getValue( dim + 1 ) );
         int nodeEnd = nodeStart + nodeCount;
         int[] tv = ( ( int[] )tile.getValue( dim + 3 ) );
         int xAvg = xEdges[dim];
         int ti = next;
         int nc = nodeStart;
         int pu = parentEnd;
         int pi = parentStart;
         if ( nodeEnd - nodeStart == 0 )
         {
            // No node values: only average the parent values
            if ( pu < parentStart )
            {
               // A negative parentCount puts pu below parentStart, so the parent values are walked
               // downwards from parentStart.
               for ( int ai = parentStart; ai > pu; ai-- )
               {
                  tv[ti++] = ( pv[ai] + xAvg ) / 2;
               }
            } else
            {
               for ( int ai = parentStart; ai < pu; ai++ )
               {
                  tv[ti++] = ( pv[ai] + xAvg ) / 2;
               }
            }
         } else if ( ( pu - parentStart ) == 0 )
            System.arraycopy( nv, nodeStart, tv, next, nodeEnd - nodeStart );
         else
         {
            // Interleave parent and node values, one halving step at a time
            int num = Math.abs( pu - parentStart );
            // Each round splits some parent values into pairs using one residual each; the number
            // of rounds is fixed up front from the two counts.
            int size = num + nodeEnd - nodeStart;
            long parentSpan = num;
            long nodeSpan = nodeEnd - nodeStart;
            int steps;
            if ( parentSpan == 0L )
               steps = 0;
            else
            {
               // steps is the smallest shift of at least 1 with parentSpan << shift >= parentSpan
               // + nodeSpan: for 3 parent values and 5 residuals, 6 < 8 and then 12 >= 8, so there
               // are 2 rounds.
               int shift = 1;
               long total = nodeSpan + parentSpan;
               while ( parentSpan << shift < total )
               {
                  shift++;
               }
               steps = shift;
            }
            int step = steps;
            while ( step > 0 )
            {
               // step2 is size halved, rounding up, step-1 times, and this round uses val = step2
               // - num residuals. With size 8, num 3 and step 2 this gives step2 = 4 and val = 1,
               // and output goes to the last num + val = 4 slots of the row.
               int step2 = size;
               for ( int s = 0; s < step - 1; s++ )
               {
                  step2 = ( step2 + 1 ) / 2;
               }
               int val = step2 - num;
               int vu = nc + val;
               int vs = next + size - num - val;
               int ai = pi;
               int out = vs;
               if ( pu < pi )
               {
                  for ( int k = nc; k != vu; k++ )
                  {
                     int first = pv[ai] + xAvg;
                     // tn carries the parity of first, so the pair (first - tn)/2 and (first +
                     // tn)/2 sums back to first: first 7 with residual 1 gives tn = 3 and the
                     // values 2 and 5.
                     int tn = ( nv[k] << 1 ) + Math.abs( first % 2 );
                     tv[out++] = ( first - tn ) / 2;
                     tv[out++] = ( first + tn ) / 2;
                     ai--;
                  }
                  if ( ai != pu )
                     tv[out] = ( pv[ai] + xAvg ) / 2;
               } else
               {
                  for ( int k = nc; k != vu; k++ )
                  {
                     int first = pv[ai] + xAvg;
                     int tn = ( nv[k] << 1 ) + Math.abs( first % 2 );
                     tv[out++] = ( first - tn ) / 2;
                     tv[out++] = ( first + tn ) / 2;
                     ai++;
                  }
                  if ( ai != pu )
                     tv[out] = ( pv[ai] + xAvg ) / 2;
               }
               if ( step != steps )
               {
                  for ( int v = vs; v < next + size; v++ )
                  {
                     tv[v] <<= 1;
                  }
               }
               // For the next round, the output just written becomes the parent sequence, read
               // upwards from vs with val more entries and no offset added, and the residual
               // cursor moves past the residuals already used.
               if ( --step > 0 )
               {
                  pi = vs;
                  pu = vs + num + val;
                  pv = tv;
                  nc += val;
                  num += val;
                  xAvg = 0;
               }
            }
         }
      }
   }

   /**
    * Copies count records, starting at record start, from column level of parents into child after
    * child's existing rows, and returns the last column consumed so callers resume one past it.
    * The field at level selects the branch: superclass type 5 (offsets, ids and flags over three
    * columns), superclass type 4 (an id and a flag), a one-dimensional type-13 list whose next
    * field is a reference, any other type-13 nested list (handled recursively), a plain reference,
    * or a plain value. References go through the referenced class's id map, where 0 means absent.
    */
   private int applyInstruction( ClassTable parents, int level, int start,
            int count, RaveClass instClass, ClassTable child )
   {
      if ( ( ( instClass.getField( ( short )level ) ).getSuperClass()
               .getTypeId() == ( short )5 ) )
      {
         IntList idMap = findIdMap( ( instClass.getField( ( short )( level + 1 ) ) )
                  .getSubClass().getTypeId() );
         // Column level holds cumulative end offsets, so record r spans [counts[r-1], counts[r])
         // with 0 before the first; counts 2,5 give record 1 the entries 2 to 4.
         int[] counts = ( ( int[] )parents.getValue( level ) );
         int nextCount = child.getCount( level );
         child.setCount( level, nextCount + count );
         int idLevel = level + 1;
         int flagLevel = level + 2;
         int[] currLevel = ( ( int[] )parents.getValue( idLevel ) );
         boolean[] currFlags = ( ( boolean[] )parents.getValue( flagLevel ) );
         for ( int i = 0; i < count; i++ )
         {
            int first = ( i + start == 0 ? 0 : counts[i + start - 1] );
            int last = counts[i + start];
            int buildCount = 0;
            if ( idMap != null && idMap.getSize() != 0 )
            {
               for ( int j = first; j < last; j++ )
               {
                  // References that are 0, or whose parent row this tile did not take, are
                  // dropped, so a record can end up with fewer entries.
                  if ( currLevel[j] == 0 || ( idMap.get( currLevel[j] - 1 ) ) == 0 )
                  {
                     continue;
                  }
                  int fromNextId = ( idMap.get( currLevel[j] - 1 ) );
                  // A nonzero remap entry means the parent edge was cut into pieces; the mapped id
                  // then points into that cycle, and a negative sign marks a reversed piece.
                  if ( remap != null && remap.length != 0
                           && remap[fromNextId - 1] != 0 )
                  {
                     fromNextId = remap[fromNextId - 1];
                  }
                  boolean fromNextReversed = fromNextId < 0;
                  fromNextId = Math.abs( fromNextId );
                  int baseCount = child.getCount( idLevel );
                  child.appendSlot( idLevel );
                  child.setLastValue( idLevel, fromNextId );
                  child.appendSlot( flagLevel );
                  if ( fromNextReversed )
                     child.setLastFlag( flagLevel, !currFlags[j] );
                  else
                     child.setLastFlag( flagLevel, currFlags[j] );
                  buildCount++;
                  if ( remap == null || remap.length == 0
                           || remap[fromNextId - 1] == 0 )
                  {
                     continue;
                  }
                  // Walks the remap cycle until it returns to the first piece, appending each
                  // further piece with its direction. For pieces 2 and 3 of one parent edge,
                  // remap[1] = 3 and remap[2] = 2 with the id map pointing at 3: the first step
                  // turns 3 into 2, then the walk appends 3 and stops at 2.
                  int chained = remap[fromNextId - 1];
                  while ( Math.abs( chained ) != fromNextId )
                  {
                     boolean next = chained < 0;
                     int nextNext = Math.abs( chained );
                     child.appendSlot( idLevel );
                     child.setLastValue( idLevel, nextNext );
                     child.appendSlot( flagLevel );
                     if ( next )
                        child.setLastFlag( flagLevel, !currFlags[j] );
                     else
                        child.setLastFlag( flagLevel, currFlags[j] );
                     chained = remap[nextNext - 1];
                     buildCount++;
                  }
                  // When the source reference is flagged, the chain just appended is reversed in
                  // place, ids and flags alike.
                  if ( currFlags[j] )
                  {
                     // Reverse the chain just appended
                     int max = child.getCount( idLevel );
                     int[] ids = ( ( int[] )child.getValue( idLevel ) );
                     for ( int l = baseCount, k = max - 1; l < k; l++, k-- )
                     {
                        int temp = ids[l];
                        ids[l] = ids[k];
                        ids[k] = temp;
                     }
                     boolean[] childFlags = ( ( boolean[] )child.getValue( flagLevel ) );
                     for ( int l = baseCount, k = max - 1; l < k; l++, k-- )
                     {
                        boolean temp = childFlags[l];
                        childFlags[l] = childFlags[k];
                        childFlags[k] = temp;
                     }
                  }
               }
            }
            // The record's end offset is the previous end plus the entries appended for this
            // record.
            int[] offsets = ( ( int[] )child.getValue( level ) );
            offsets[nextCount + i] = nextCount + i == 0 ? buildCount
                     : offsets[nextCount + i - 1] + buildCount;
         }
         return flagLevel;
      } else
      {
         // Superclass type 4: a single reference in column level and its flag in level+1, both
         // written at the same new rows.
         if ( ( instClass.getField( ( short )level ) ).getSuperClass()
                  .getTypeId() == ( short )4 )
         {
            IntList idMap = findIdMap( ( instClass.getField( ( short )level ) )
                     .getSubClass().getTypeId() );
            int nextCount = child.getCount( level );
            child.setCount( level, nextCount + count );
            boolean[] currFlags = ( ( boolean[] )parents
                     .getValue( level + 1 ) );
            child.setCount( ( level + 1 ), ( nextCount + count ) );
            boolean[] nextFlags = ( ( boolean[] )child.getValue( level + 1 ) );
            int[] nextLevel = ( ( int[] )child.getValue( level ) );
            for ( int i = 0; i < count; i++ )
            {
               int value = ( ( int[] )parents.getValue( level ) )
                        [( i + start )];
               // Zero stays zero; any other value is replaced by this tile's row from the id map.
               if ( value != 0 )
                  value = idMap.get( value - 1 );
               nextLevel[nextCount + i] = value;
               nextFlags[nextCount + i] = currFlags[( i + start )];
            }
            return level + 1;
         } else
         {
            // One-dimensional reference list: column level holds end offsets and level+1 the ids.
            // Unmapped ids are dropped, and each record's end becomes the child's running id
            // count.
            if ( ( instClass.getField( ( short )level ).getType() == ( short )13 )
                     && ( instClass.getDimension( ( short )level ) == 1 )
                     && instClass.getField( ( short )( level + 1 ) )
                              .hasSubClass() )
            {
               IntList idMap = findIdMap( ( instClass.getField( ( short )( level + 1 ) ) )
                        .getSubClass().getTypeId() );
               int[] nextLevel = ( ( int[] )parents
                        .getValue( level + 1 ) );
               int iOffset = level + 1;
               int first = 0;
               if ( start != 0 )
               {
                  first = ( ( int[] )parents.getValue( level ) )[start - 1];
               }
               for ( int i = start; i < start + count; i++ )
               {
                  int last = ( ( int[] )parents.getValue( level ) )[i];
                  for ( int j = first; j < last; j++ )
                  {
                     int lvl = nextLevel[j];
                     if ( lvl == 0 || idMap == null || idMap.getSize() == 0
                              || idMap.get( lvl - 1 ) == 0 )
                     {
                        continue;
                     }
                     child.appendSlot( iOffset );
                     child.setLastValue( iOffset, idMap.get( lvl - 1 ) );
                  }
                  child.appendSlot( level );
                  child.setLastValue( level, child.getCount( iOffset ) );
                  first = last;
               }
               return iOffset;
            } else
            {
               // Nested list: the following dimension columns are copied recursively over the
               // whole entry range of these records, and the end offsets are then rebased onto the
               // child's last end. Parent ends 2,5,9 with start 1, count 2 and a child last end of
               // 10 give new ends 13 and 17.
               if ( ( instClass.getField( ( short )level ).getType() == ( short )13 ) )
               {
                  int nextLevel = level + ( instClass.getDimension(
                           ( short )level ) );
                  int first = 0;
                  if ( start != 0 )
                  {
                     first = ( ( int[] )parents.getValue( level ) )[start - 1];
                  }
                  int last = ( ( int[] )parents.getValue( level ) )[start
                           + count - 1];
                  int iOffset = level;
                  // Each recursive call returns the last column it used, so the loop moves through
                  // every dimension column up to level plus the dimension.
                  while ( iOffset + 1 <= nextLevel && last - first >= 0 )
                  {
                     iOffset = applyInstruction( parents, iOffset + 1, first,
                              ( last - first ), instClass, child );
                  }
                  first = 0;
                  if ( start != 0 )
                  {
                     first = ( ( int[] )parents.getValue( level ) )[start - 1];
                  }
                  int mappedLast = 0;
                  if ( ( child.getCount( level ) ) != 0 )
                  {
                     mappedLast = ( ( int[] )child.getValue( level ) )
                              [child.getCount( level ) - 1];
                  }
                  for ( int i = start; i < start + count; i++ )
                  {
                     child.appendSlot( level );
                     int relativeLast = ( ( int[] )parents.getValue( level ) )[i];
                     int mapped = mappedLast + ( relativeLast - first );
                     child.setLastValue( level, mapped );
                     first = relativeLast;
                     mappedLast = mapped;
                  }
                  return iOffset;
               } else
               {
                  int nextCount;
                  // Plain reference column: each nonzero id is translated through the referenced
                  // class's id map.
                  if ( instClass.getField( ( short )level ).hasSubClass() )
                  {
                     IntList idMap = findIdMap( ( instClass.getField( ( short )level ) )
                              .getSubClass().getTypeId() );
                     nextCount = child.getCount( ( short )level );
                     child.setCount( level, nextCount + count );
                     int[] nextLevel = ( ( int[] )parents.getValue( level ) );
                     int[] myNextLevel = ( ( int[] )child.getValue( level ) );
                     for ( int i = 0; i < count; i++ )
                     {
                        int vl = nextLevel[( i + start )];
                        if ( vl != 0 )
                        {
                           vl = idMap.get( vl - 1 );
                        }
                        myNextLevel[( nextCount + i )] = vl;
                     }
                     return level;
                  } else
                  {
                     // Plain values are copied as one block; a failing copy is logged, and the
                     // column keeps its new size.
                     nextCount = child.getCount( ( short )level );
                     child.setCount( level, nextCount + count );
                     try
                     {
                        if ( count > 0 )
                        {
                           System.arraycopy( parents.getValue( level ), start,
                                    child.getValue( level ), nextCount, count );
                        }
                     } catch ( Exception ex )
                     {
                        log.error( ex.toString() );
                     }
                     return level;
                  }
               }
            }
         }
      }
   }

   /**
    * Builds this tile's shore layer (type 6) from the parent's cached shore layer. Like buildLayer
    * it copies runs of consecutive parent rows, but a parent row named by a child of segment table
    * 17 is not copied: a new row is appended instead, with attribute 0 values and flags taken from
    * that segment child. It also fills the type-6 id map and, when segments exist, swapIndex.
    */
   private void buildShore() throws DatasetException
   {
      if ( getParent() == null )
      {
         return;
      }
      ClassTable src;
      if ( ( src = ( ( SimpleTile )getParent() ).shoreLayer ) == null
               || src.getFirstCount() == 0 )
      {
         return;
      }
      ClassTable tgt;
      if ( ( tgt = findLayer( ( short )6 ) ) == null )
      {
         tgt = addLayer( src.getClassDef() );
      }
      RaveClass builtClass = getOwner().getClassByIndex( ( short )6 );
      int[] found = new int[1];
      NodeCursor shoreList = findSegment( ( short )17, ( short )0, found );
      int listCount = found[0];
      OffsetIntArray indices;
      int count = ( indices = getIndexList( ( short )6 ) ).getLength();
      int listIndex = 0;
      IntList idMap;
      // A missing id map is replaced by a fresh list that is filled here but not stored in idMaps.
      if ( ( idMap = findIdMap( ( short )6 ) ) == null )
      {
         System.out.println( "That strange favourite island bug again.." );
         idMap = new IntList();
      }
      idMap.setSize( src.getFirstCount() );
      for ( int i = 0; i < count; i++ )
      {
         if ( listCount != 0 )
         {
            int first;
            // next reads the id map before this entry is recorded, so it is nonzero only when an
            // earlier entry named the same parent row, and the new row then joins that row's
            // cycle. With indices 4,7,4 the third entry finds row 1, giving swapIndex 3,2,1: a
            // cycle from 1 to 3 and back, with row 2 alone.
            int next = ( idMap.get( indices.get( i ) - 1 ) );
            if ( swapIndex == null || swapIndex.length == 0 )
            {
               // Sized once per load to the length of the type-6 index list, since first leaves it
               // null.
               swapIndex = new int[getIndexList( ( short )6 ).getLength()];
            }
            if ( next != 0 && swapIndex[next - 1] != 0 )
            {
               first = swapIndex[next - 1];
               swapIndex[next - 1] = ( i + 1 );
               swapIndex[( i + 1 ) - 1] = first;
            } else
            {
               swapIndex[( i + 1 ) - 1] = i + 1;
            }
         }
         idMap.set( indices.get( i ) - 1, i + 1 );
      }
      int i = 0;
      while ( i < count )
      {
         int first = ( indices.get( i ) - 1 );
         boolean last = false;
         int next = listIndex < listCount ? shoreList.childAt( listIndex )
                  .getValueAt( ( short )0 ) : Integer.MAX_VALUE;
         int runLength = 1;
         if ( indices.get( i ) == next )
         {
            last = true;
         } else
         {
            // As in buildLayer, a run of consecutive rows stops at the next segment row, but here
            // the matched row is then taken out of the run. With indices 3,4,5 and segment row 5
            // only rows 3 and 4 are copied, and row 5 is built from the segment below.
            while ( i + runLength < count
                     && ( ( indices.get( i + runLength ) ) - 1 ) == ( first + runLength )
                     && ( indices.get( i + runLength ) ) != next )
               runLength++;
            if ( i + runLength < count
                     && ( ( indices.get( i + runLength ) ) - 1 ) == ( first + runLength )
                     && ( indices.get( i + runLength ) ) == next )
            {
               runLength++;
               last = true;
            }
         }
         if ( last )
         {
            runLength -= 1;
         }
         // runLength is 0 when the segment row starts the run, so nothing is copied and i moves
         // only by the segment step.
         if ( runLength > 0 )
         {
            for ( int layer = 0; layer < src.getLength(); layer = applyInstruction(
                     src, layer, first, runLength, builtClass, tgt ) + 1 )
               ;
            i += runLength;
         }
         if ( !last )
         {
            continue;
         }
         // The segment child's payload at offset 1 supplies both the values and the flags, copied
         // one for one into the new row's extended attribute.
         NodeCursor segChild = ( ( shoreList.childAt( listIndex ) ).withOffset( 1 ) );
         int[] segStart = new int[1];
         int[] seg = segChild.fillOffsets( segStart );
         int off = segStart[0];
         int[] segFlagStart = new int[1];
         boolean[] segFlags = segChild.getFlagsInto( segFlagStart );
         int segFlagOff = segFlagStart[0];
         int childCount = segChild.getCount();
         tgt.appendToAll();
         NodeCursor child = tgt.getAttribute( tgt.getFirstCount(), 0, this );
         child.extend( childCount );
         int[] valStart = new int[1];
         int[] vals = child.fillOffsets( valStart );
         int len = valStart[0];
         int[] flagStart = new int[1];
         boolean[] newFlags = child.getFlagsInto( flagStart );
         int newFlagOff = flagStart[0];
         int t = 0;
         while ( t < childCount )
         {
            vals[( len + t )] = seg[off + t];
            newFlags[( newFlagOff + t )] = segFlags[segFlagOff + t];
            t++;
         }
         // The segment row counts as one entry of the index list, hence the extra i++.
         listIndex++;
         i++;
      }
   }

   /**
    * Before a layer that refers to other classes is built, each referenced layer this tile lacks
    * is built, so its id map is filled when applyInstruction translates references. Only fields
    * with a subclass are considered, and type 6 goes through buildShore.
    */
   private void processLayers( RaveClass builtClass ) throws DatasetException
   {
      for ( int i = 0; i < builtClass.countArrayItems(); i++ )
      {
         AttributeSpec afield;
         if ( !( afield = builtClass.getField( ( short )i ) ).hasSubClass() )
         {
            continue;
         }
         short type = ( afield.getSubClass() ).getTypeId();
         if ( findLayer( type ) != null )
         {
            continue;
         }
         if ( type == 6 )
            this.buildShore();
         else
            this.buildLayer( type );
      }
   }

   /**
    * Returns the attribute-1 cursor of the first row of table segType whose column 0 equals this
    * tile's row key (its index when the owner has an index, else 0) and, unless seg is 0, whose
    * column 5 equals seg. count[0] receives its child count, or 0 when nothing is found and for
    * the root.
    */
   private NodeCursor findSegment( short segType, short seg, int[] count )
   {
      NodeCursor segList = null;
      if ( getParent() == null )
      {
         return segList;
      }
      ClassTable sParent = null;
      short isRow;
      if ( getOwner().hasIndex() )
      {
         sParent = getParent().findLayer( segType );
         isRow = getIndex();
      } else
      {
         sParent = findLayer( segType );
         isRow = 0;
      }
      if ( sParent != null )
      {
         for ( int i = 0; i < sParent.getFirstCount(); i++ )
         {
            if ( ( sParent.getShort( i + 1, ( short )0 ) ) != isRow )
            {
               continue;
            }
            if ( seg == 0 || ( seg != 0 && seg == ( sParent
                     .getShort( i + 1, ( short )5 ) ) ) )
            {
               segList = sParent.getAttribute( i + 1, 1, this );
               break;
            }
         }
      }
      count[0] = segList != null ? segList.getCount() : 0;
      return segList;
   }

   /**
    * A child on the same level as this node takes its start offset and stride from getRange. Its
    * corners come from getMinCorner and getMaxCorner, and its centre is their truncated mean: min
    * -3 and max 0 give -1.
    */
   @Override
   final ClusterNode createChild( short index )
   {
      SimpleTile node;
      ( node = new SimpleTile( this.getOwner(), this, index ) ).level = getFirstValue( index );
      if ( node.level == this.level )
      {
         int[] range = getRange( index );
         node.startOffset = range[0];
         node.stride = range[1];
      }
      node.setNodeLevel( getNodeLevel() - 1 );
      int[] pvalue = node.getLowerBounds();
      int[] nvalue = node.getUpperBounds();
      int[] tvalue = node.centre;
      getMinCorner( index, pvalue );
      getMaxCorner( index, nvalue );
      for ( int i = 0; i < pvalue.length; i++ )
      {
         tvalue[i] = ( nvalue[i] + pvalue[i] ) / 2;
      }
      return node;
   }

   /**
    * Returns the tile's own array, so changes by a caller change this tile's centre.
    */
   final int[] getCentre()
   {
      return this.centre;
   }

   /**
    * True for type ids at or above the owner's subtile level; only those layers are built from the
    * parent in beginEntry and first.
    */
   private boolean isAboveLevel( short type )
   {
      int levelIndex = getOwner().getSubtileLevel();
      if ( type >= levelIndex )
      {
         return true;
      }
      return false;
   }

   /**
    * One empty id map per table of the parent; indexed tables then inherit the base layer.
    */
   private void createIdMaps() throws DatasetException
   {
      // Needs a parent: the map count follows the parent's entries, which findIdMap relies on.
      idMaps = new IntList[getParent().entries.length];
      for ( int i = 0; i < getParent().entries.length; i++ )
      {
         idMaps[i] = new IntList();
      }
      // With an owner index the type-26 table lives in the parent, so the base layer can be
      // inherited at once; otherwise iterator does this after this tile's own type-26 table is
      // read.
      if ( getOwner().hasIndex() )
      {
         inheritLayers();
      }
   }

   /**
    * Runs before entry index of this tile is loaded. Types 1 and 3 are skipped because
    * inheritLayers and the type-14 pass in iterator produce them; type 6 is built from the
    * parent's shore, and any other type at or above the subtile level is built from the parent
    * after its referenced layers.
    */
   @Override
   final void beginEntry( int index ) throws DatasetException
   {
      if ( idMaps == null && getParent() != null )
      {
         createIdMaps();
      }
      RaveClass builtClass;
      short type = ( builtClass = entries[index].getClassDef() ).getTypeId();
      switch ( type )
      {
         case 1:
            break;
         case 3:
            break;
         case 6:
            this.buildShore();
            break;
         default:
            if ( isAboveLevel( type ) )
            {
               processLayers( builtClass );
               this.buildLayer( type );
            }
            break;
      }
   }

   @Override
   final void iterator( int index ) throws DatasetException
   {
      super.iterator( index );
      short type = entries[index].getClassDef().getTypeId();
      if ( type == 1 )
      {
         // Only the root derives its bounds here: the min from base row last-1 and the max from
         // row last, columns 1 to dimensions, with the centre as their mean.
         if ( getParent() == null )
         {
            int[] minValues = getLowerBounds();
            int[] maxValues = getUpperBounds();
            ClassTable base;
            int last = ( base = findLayer( ( short )1 ) ).getFirstCount();
            for ( int i = 0; i < minValues.length; i++ )
            {
               minValues[i] = base.getInt( last - 1, ( short )( i + 1 ) );
               maxValues[i] = base.getInt( last, ( short )( i + 1 ) );
               centre[i] = ( maxValues[i] + minValues[i] ) / 2;
            }
         }
         return;
      }
      // Type 14 holds this tile's coordinate residuals. With them the edge layer (type 3) is
      // rebuilt from the parent's edge layer, one edge per type-14 row, and the residual table is
      // then cleared.
      if ( type == 14 )
      {
         ClassTable children;
         if ( ( children = findLayer( ( short )14 ) ) != null )
         {
            if ( findLayer( ( short )3 ) == null )
               addLayer( getOwner().getClassByIndex( ( short )3 ) );
            children = findLayer( ( short )14 );
            ClassTable target = findLayer( ( short )3 );
            SimpleTile parentEntry = ( SimpleTile )getParent();
            ClassTable parent = parentEntry.edgeLayer;
            target.reserve( ( target.getFirstCount() + children.getFirstCount() ) );
            int capacity = ( target.getCount( 3 ) );
            // Room for coordinates: a sole child gets the parent's coordinate count plus one slot
            // per parent edge; otherwise three slots per entry of residual column 1.
            if ( getParent().getChildCount() == 1 )
            {
               capacity += parent.getCount( 3 ) + parent.getCount( 1 );
            } else
            {
               capacity += children.getCount( 1 ) * 3;
            }
            for ( int dim = 0; dim < getDimensionCount(); dim++ )
            {
               target.allocateArray( dim + 3, capacity );
            }
            int[] seg = new int[1];
            NodeCursor xSegList = findSegment( ( short )13,
                     ( short )0, seg );
            int segLength = seg[0];
            IntList baseMap = findIdMap( ( short )1 );
            OffsetIntArray baseId = getIndexList( ( short )3 );
            IntList idMapv3;
            ( idMapv3 = findIdMap( ( short )3 ) )
                     .setSize( parent.getFirstCount() );
            int e = 0;
            int i = 1;
            int edgeCount = children.getFirstCount();
            int[] parentEIdList = ( ( int[] )parent.getArray( 2 ) );
            int[] parentBIdList = ( ( int[] )parent.getArray( 0 ) );
            int[] parentVIdList = ( ( int[] )parent.getArray( 1 ) );
            int[] tValueList = ( ( int[] )children.getArray( 0 ) );
            // delta is the parent centre minus this centre, scaled by 2^(node level + 1);
            // interpolateRow adds it to each parent coordinate before halving.
            int[] delta = NodeList.Node.scale( NodeList.Node.subtract(
                     parentEntry.centre, centre ),
                     1 << ( getNodeLevel() + 1 ) );
            while ( i <= edgeCount )
            {
               // baseId gives the parent edge behind each 1-based edge row i; xid is the parent
               // edge of the next segment-13 entry, or MAX_VALUE when none is left.
               int baseId2 = baseId.get( i - 1 );
               int xid = e < segLength ? ( xSegList.childAt( e )
                        .getValueAt( ( short )0 ) ) : Integer.MAX_VALUE;
               // Edges named in segment 13 take only part of a parent edge. xOffset is the offset
               // into the parent's coordinates, xAvg the signed count, and the end points come
               // from the segment.
               if ( baseId2 == xid )
               {
                  // Edge listed in the segment table
                  NodeCursor xChild = ( xSegList.childAt( e ) );
                  int xOffset = xChild.getValueAt( ( short )1 );
                  // The start in the parent's coordinate list is the previous parent edge's end
                  // offset (0 for edge 1) plus xOffset.
                  int parentOffset = ( baseId2 == 1 ? 0
                           : parentEIdList[baseId2 - 2] ) + xOffset;
                  int xAvg = xChild.getValueAt( ( short )2 );
                  int parentVId = ( xChild.getValueAt( ( short )3 ) );
                  int parentBId = ( xChild.getValueAt( ( short )4 ) );
                  // Segment vertex ids are translated through the base id map only when the owner
                  // has an index.
                  if ( getOwner().hasIndex() )
                  {
                     parentVId = baseMap.get( parentVId - 1 );
                     parentBId = baseMap.get( parentBId - 1 );
                  }
                  // The residuals for row i run from the previous row's end in residual column 0
                  // to row i's own end.
                  int nextBId = i == 1 ? 0
                           : ( ( int[] )children.getArray( 0 ) )[i - 2];
                  interpolateRow( parentOffset, xAvg, parent,
                           parentVId, parentBId, nextBId,
                           ( ( int[] )children.getArray( 0 ) )[i - 1] - nextBId,
                           children, target, delta );
                  // mappedNext is the last piece already cut from the same parent edge, or 0 for
                  // the first piece; the new piece is linked into that cycle in remap and becomes
                  // the id map's target.
                  int mappedNext = idMapv3.get( ( baseId2 - 1 ) );
                  // The flag marks a reversed piece: a negative count, or an empty piece whose
                  // xOffset is 1.
                  boolean reversed = xAvg < 0 || ( xAvg == 0 && xOffset == 1 );
                  if ( remap == null || remap.length == 0 )
                  {
                     // Sized once per load to the length of the type-3 index list.
                     remap = new int[getIndexList( ( short )3 )
                              .getLength()];
                  }
                  int signed = reversed ? -i : i;
                  if ( mappedNext != 0 )
                  {
                     int temp = remap[mappedNext - 1];
                     remap[mappedNext - 1] = signed;
                     remap[i - 1] = temp;
                  } else
                  {
                     remap[i - 1] = signed;
                  }
                  idMapv3.set( ( baseId2 - 1 ), i );
                  i++;
                  e++;
                  continue;
               }
               // Plain edges up to the next listed one
               for ( ; i <= edgeCount && ( ( baseId2 = baseId.get( i - 1 ) ) != xid ); i++ )
               {
                  int parentBId = baseId2 == 1 ? 0 : parentEIdList[baseId2 - 2];
                  int parentBCount = parentEIdList[baseId2 - 1] - parentBId;
                  int xBId = i == 1 ? 0 : tValueList[i - 2];
                  int xBCount = tValueList[i - 1] - xBId;
                  interpolateRow( parentBId, parentBCount, parent,
                           ( baseMap.get( parentBIdList[baseId2 - 1] - 1 ) ),
                           ( baseMap.get( parentVIdList[baseId2 - 1] - 1 ) ),
                           xBId, xBCount, children, target, delta );
                  idMapv3.set( ( baseId2 - 1 ), i );
               }
            }
            // The residuals are used up once the edges are rebuilt.
            children.clear();
         }
         return;
      }
      if ( type == getOwner().datasetInfoClassId )
      {
         centre = new int[getOwner().getDimensionCount()];
         return;
      }
      // Without an owner index the type-26 table is this tile's own, so the base layer can be
      // inherited only after it is read.
      if ( type == 26 && !getOwner().hasIndex() )
         inheritLayers();
   }

   /**
    * Runs after loading. It builds any parent layer at or above the subtile level that is still
    * missing, caches the base, edge and shore layers for children, and clears the per-load remap
    * and swapIndex.
    */
   @Override
   final void first() throws DatasetException
   {
      super.first();
      if ( getParent() != null )
      {
         if ( idMaps == null || idMaps.length == 0 )
         {
            createIdMaps();
         }
         for ( int i = 0; i < getParent().entries.length; i++ )
         {
            ClassTable superNode;
            short type = ( superNode = getParent().entries[i] ).getClassDef()
                     .getTypeId();
            if ( isAboveLevel( type ) && findLayer( type ) == null )
            {
               processLayers( superNode.getClassDef() );
               buildLayer( type );
            }
         }
      }
      baseLayer = findLayer( ( short )1 );
      edgeLayer = findLayer( ( short )3 );
      shoreLayer = findLayer( ( short )6 );
      remap = null;
      swapIndex = null;
      if ( !getOwner().hasIndex() )
      {
         for ( int i = 0; i < entries.length; i++ )
         {
            if ( entries[i] == null )
            {
               continue;
            }
            short type = entries[i].getClassDef().getTypeId();
            if ( type == 15 || type == 21 || type == 18 )
            {
               entries[i].clear();
            }
         }
      }
   }

   final ClassTable getBaseLayer()
   {
      return baseLayer;
   }

   final ClassTable getEdgeLayer()
   {
      return edgeLayer;
   }

   /**
    * Coordinates start at column 1, so dimension i is read from column i+1.
    */
   final void readBounds( NodeCursor baseValue, int[] result )
   {
      for ( short i = 0; i < getDimensionCount(); i++ )
      {
         result[i] = baseValue.getValueAt( ( short )( i + 1 ) );
      }
   }

   /**
    * Uses double-checked locking: the unsynchronised test skips the work once bounds is set, and
    * the test inside stops a thread that waited on the lock from repeating it. Each edge box
    * starts from the edge's two end points in the base layer and grows over the edge's stored
    * coordinates.
    */
   final void computeBounds()
   {
      if ( edgeLayer == null || bounds != null )
      {
         return;
      }
      synchronized ( this )
      {
         if ( bounds != null )
            return;
         int size;
         int stride = ( size = this.getDimensionCount() ) << 1;
         // stride is two corners of size ints each, so 2 dimensions give 4 ints per edge: min x,
         // min y, max x, max y.
         int[] compute = new int[edgeLayer.getFirstCount() * stride];
         int[] vectorBlock = ( int[] )edgeLayer.getValue( 0 );
         int[] offsetBlock = ( int[] )edgeLayer.getValue( 1 );
         int[] counts = ( int[] )edgeLayer.getValue( 2 );
         int[][] vectorCoords = new int[getDimensionCount()][];
         int[][] pointCoords = new int[getDimensionCount()][];
         for ( int i = 0; i < size; i++ )
         {
            vectorCoords[i] = ( int[] )edgeLayer.getValue( i + 3 );
            pointCoords[i] = ( int[] )baseLayer.getValue( i + 1 );
         }
         int level = getNodeLevel();
         for ( int i = 0; i < edgeLayer.getFirstCount(); i++ )
         {
            int index = i * stride;
            int upper = index + size;
            // Edge columns 0 and 1 hold the 1-based base rows of the end points.
            int uRow = vectorBlock[i];
            int lRow = offsetBlock[i];
            for ( int j = 0; j < size; j++ )
            {
               // Compute bounds
               compute[index + j] = Math.min( pointCoords[j][uRow - 1],
                        pointCoords[j][lRow - 1] );
               compute[upper + j] = Math.max( pointCoords[j][uRow - 1],
                        pointCoords[j][lRow - 1] );
            }
            int last = i == 0 ? 0 : counts[i - 1];
            int next = counts[i];
            for ( int j = last; j < next; j++ )
            {
               for ( int k = 0; k < size; k++ )
               {
                  // Stored coordinates are scaled by 2^level around the centre: 40 at level 2 with
                  // centre 100 gives 110. The arithmetic shift rounds negatives down.
                  int value = ( vectorCoords[k][j] >> level ) + centre[k];
                  if ( value < compute[index + k] )
                  {
                     compute[index + k] = value;
                  }
                  if ( value > compute[upper + k] )
                  {
                     compute[upper + k] = value;
                  }
               }
            }
         }
         // Set the direction flags
         if ( shoreLayer != null && flags == null )
         {
            // Each shore row's edges are walked in order, with each edge's end points taken in its
            // direction. Every gap from one edge's end to the next edge's start, and the gap from
            // the last end back to the first start, adds directionMask bits. end 0 means no edge
            // seen yet, since vertex rows are 1-based.
            flags = new byte[shoreLayer.getFirstCount()];
            int[] counts2 = ( int[] )shoreLayer.getValue( 0 );
            int[] vectors = ( int[] )shoreLayer.getValue( 1 );
            boolean[] reversed = ( boolean[] )shoreLayer.getValue( 2 );
            for ( int i = 0; i < shoreLayer.getFirstCount(); i++ )
            {
               int last = ( i == 0 ) ? 0 : counts2[i - 1];
               int next = counts2[i];
               if ( ( next - last ) == 0 )
               {
                  // A shore with no edges gets all four corner bits.
                  flags[i] = ( byte )15;
               } else
               {
                  flags[i] = 0;
                  int end = 0;
                  int start = 0;
                  for ( int j = last; j < next; j++ )
                  {
                     int next2 = vectors[j];
                     int a = vectorBlock[next2 - 1];
                     int b = offsetBlock[next2 - 1];
                     int from = a;
                     int to = b;
                     if ( reversed[j] )
                     {
                        from = b;
                        to = a;
                     }
                     if ( from != end && end != 0 )
                        flags[i] |= EdgeGeometry.directionMask( this, end, from );
                     end = to;
                     if ( j == last )
                        start = from;
                  }
                  if ( start != end )
                     flags[i] |= EdgeGeometry.directionMask( this, end, start );
               }
            }
         }
         // Assigned last so the volatile field is published only after the array is filled.
         bounds = compute;
      }
   }

   /**
    * row is a 1-based row of the edge layer; computeBounds must have run first.
    */
   final void getBoundsAt( int row, int[] fromBounds, int[] toBounds )
   {
      int size;
      // With 2 dimensions, row 3 starts at index 8 and its max corner at index 10.
      int index = ( ( row - 1 ) * ( ( size = getDimensionCount() ) << 1 ) );
      int index2 = index + size;
      for ( int i = 0; i < size; i++ )
      {
         fromBounds[i] = bounds[index + i];
         toBounds[i] = bounds[index2 + i];
      }
   }

   /**
    * Widens fromBounds and toBounds to include the box of the given edge row.
    */
   final void mergeBounds( int row, int[] fromBounds, int[] toBounds )
   {
      int size;
      // Same layout as getBoundsAt; a bound is widened only when the stored one lies outside it.
      int index = ( ( row - 1 ) * ( ( size = getDimensionCount() ) << 1 ) );
      int index2 = index + size;
      for ( int i = 0; i < size; i++ )
      {
         if ( bounds[index + i] < fromBounds[i] )
         {
            fromBounds[i] = bounds[index + i];
         }
         if ( bounds[index2 + i] > toBounds[i] )
         {
            toBounds[i] = bounds[index2 + i];
         }
      }
   }

   /**
    * Widens the box of the given shore row (1-based) to tile bounds, one corner per flag bit.
    * getLowerBounds is the min corner and getUpperBounds the max, as filled in createChild. Bit
    * 1 takes max x and min y, bit 2 max x and max y, bit 4 min x and max y, bit 8 min x and min y.
    */
   final void getFlagBounds( int row, int[] fromBounds, int[] toBounds )
   {
      byte sides;
      // A zero byte leaves both boxes unchanged; 15, set for empty shores, widens them to the
      // whole tile.
      if ( ( sides = flags[row - 1] ) == 0 )
         return;
      if ( ( sides & 1 ) != 0 )
      {
         toBounds[0] = getUpperBounds()[0];
         fromBounds[1] = getLowerBounds()[1];
      }
      if ( ( sides & 2 ) != 0 )
      {
         toBounds[0] = getUpperBounds()[0];
         toBounds[1] = getUpperBounds()[1];
      }
      if ( ( sides & 4 ) != 0 )
      {
         fromBounds[0] = getLowerBounds()[0];
         toBounds[1] = getUpperBounds()[1];
      }
      if ( ( sides & 8 ) != 0 )
      {
         fromBounds[0] = getLowerBounds()[0];
         fromBounds[1] = getLowerBounds()[1];
      }
   }

   /**
    * Inserts point (x, y) into outline, keeping splitPoints sorted by edgeDistance with outline
    * parallel to it. A point at a distance already present is ignored.
    */
   private final void insertBreakpoint( int x, int y )
   {
      // compute ends as the index of the first larger distance, or the length when none is larger.
      // Both arrays grow by one: the outline tail from compute moves up a slot, and a new distance
      // array is built around the gap. With the four corners at 0, 2^29, 2^30 and 3·2^29, a
      // distance between 2^29 and 2^30 goes to index 2.
      int distance = EdgeGeometry.edgeDistance( x, y, minCorner, maxCorner );
      int max = splitPoints.length;
      int compute = max;
      for ( int i = 0; i < max; i++ )
      {
         if ( distance == splitPoints[i] )
         {
            // Don't add duplicate break-points
            return;
         }
         if ( distance < splitPoints[i] )
         {
            compute = i;
            break;
         }
      }
      outline.appendSlot();
      int[] next = new int[max + 1];
      if ( compute != 0 )
      {
         System.arraycopy( splitPoints, 0, next, 0, compute );
      }
      if ( compute != max )
      {
         outline.copyRangeFrom( outline, compute, ( max - compute ),
                  compute + 1 );
         System.arraycopy( splitPoints, compute, next, compute + 1, max
                  - compute );
      }
      outline.setX( compute, x );
      outline.setY( compute, y );
      splitPoints = next;
      splitPoints[compute] = distance;
   }

   /**
    * Walks down from an ancestor to the tiles at level that lie across one border line of base,
    * then inserts each tile's span ends into the other tile's outline when they fall strictly
    * inside it. With ydim the line is horizontal at y = value and spans x from min to max;
    * otherwise it is vertical at x = value and spans y. ascending picks neighbours whose min
    * coordinate equals value, the others those whose max does.
    */
   private void propagateEdge( int level, int min, int max, int value,
            boolean ydim, boolean ascending, SimpleTile base )
   {
      if ( getNodeLevel() == level )
      {
         if ( ydim )
         {
            if ( minCorner[0] < min && maxCorner[0] > min )
               insertBreakpoint( min, value );
            if ( minCorner[0] < max && maxCorner[0] > max )
               insertBreakpoint( max, value );
         } else
         {
            if ( minCorner[1] < min && maxCorner[1] > min )
               insertBreakpoint( value, min );
            if ( minCorner[1] < max && maxCorner[1] > max )
               insertBreakpoint( value, max );
         }
         // The neighbour's own span ends go into base's outline, so both tiles carry breakpoints
         // where the other's corners meet the shared line; both outlines must already exist.
         if ( ydim )
         {
            int from = minCorner[0];
            int to = maxCorner[0];
            if ( base.minCorner[0] < from && base.maxCorner[0] > from )
               base.insertBreakpoint( from, value );
            if ( base.minCorner[0] < to && base.maxCorner[0] > to )
               base.insertBreakpoint( to, value );
            return;
         }
         int from = minCorner[1];
         int to = maxCorner[1];
         if ( base.minCorner[1] < from && base.maxCorner[1] > from )
            base.insertBreakpoint( value, from );
         if ( base.minCorner[1] < to && base.maxCorner[1] > to )
            base.insertBreakpoint( value, to );
         return;
      }
      for ( short i = 0; i < getChildCount(); i++ )
      {
         if ( getChildAt( i ) == null )
         {
            continue;
         }
         SimpleTile child = ( SimpleTile )getChildAt( i );
         // A child is followed only when its span overlaps the open interval (min, max) and its
         // side touches the line.
         if ( ydim )
         {
            if ( child.minCorner[0] < max && child.maxCorner[0] > min
                     && ( ascending && child.minCorner[1] == value || !ascending
                              && ( child.maxCorner[1] == value ) ) )
            {
               child.propagateEdge( level, min, max, value, ydim, ascending,
                        base );
            }
         } else
         {
            if ( child.minCorner[1] < max && child.maxCorner[1] > min
                     && ( ascending && child.minCorner[0] == value || !ascending
                              && ( child.maxCorner[0] == value ) ) )
            {
               child.propagateEdge( level, min, max, value, ydim, ascending,
                        base );
            }
         }
      }
   }

   final void buildOutline()
   {
      // Starts with the four corners at distances 0, 2^29, 2^30 and 3·2^29, in the order min-min,
      // max-min, max-max, min-max, then adds breakpoints from neighbours across each side.
      outline = new PointArray( 2, 4 );
      splitPoints = new int[4];
      // Initialise the four corners
      outline.setX( 0, minCorner[0] );
      outline.setY( 0, minCorner[1] );
      splitPoints[0] = 0;
      outline.setX( 1, maxCorner[0] );
      outline.setY( 1, minCorner[1] );
      splitPoints[1] = 1 << 29;
      outline.setX( 2, maxCorner[0] );
      outline.setY( 2, maxCorner[1] );
      splitPoints[2] = 1 << 30;
      outline.setX( 3, minCorner[0] );
      outline.setY( 3, maxCorner[1] );
      splitPoints[3] = ( 1 << 30 ) + ( 1 << 29 );
      // Propagate each edge from the first ancestor not sharing it
      SimpleTile target;
      // Climbing stops at the lowest ancestor whose same side differs from this tile's, so that
      // ancestor also spans the tiles beyond the line. Reaching the root gives null, and that side
      // gets no breakpoints.
      for ( target = ( SimpleTile )getParent(); target != null
               && target.minCorner[0] == minCorner[0]; target = ( SimpleTile )target
               .getParent() )
         ;
      if ( target != null )
         target.propagateEdge( getNodeLevel(), minCorner[1], maxCorner[1],
                  minCorner[0], false, false, this );
      for ( target = ( SimpleTile )getParent(); target != null
               && target.maxCorner[0] == maxCorner[0]; target = ( SimpleTile )target
               .getParent() )
         ;
      if ( target != null )
         target.propagateEdge( getNodeLevel(), minCorner[1], maxCorner[1],
                  maxCorner[0], false, true, this );
      for ( target = ( SimpleTile )getParent(); target != null
               && target.minCorner[1] == minCorner[1]; target = ( SimpleTile )target
               .getParent() )
         ;
      if ( target != null )
         target.propagateEdge( getNodeLevel(), minCorner[0], maxCorner[0],
                  minCorner[1], true, false, this );
      for ( target = ( SimpleTile )getParent(); target != null
               && target.maxCorner[1] == maxCorner[1]; target = ( SimpleTile )target
               .getParent() )
         ;
      if ( target != null )
         target.propagateEdge( getNodeLevel(), minCorner[0], maxCorner[0],
                  maxCorner[1], true, true, this );
   }

   final PointArray getOutline()
   {
      return outline;
   }

   final int[] getSplitPoints()
   {
      return splitPoints;
   }

   final int getEdgeDistance( int index )
   {
      // Border distance of base row index, with x from column 1 and y from column 2.
      return EdgeGeometry.edgeDistance( baseLayer.getInt( index, ( short )1 ),
               baseLayer.getInt( index, ( short )2 ), minCorner, maxCorner );
   }

   /**
    * Tries precisions from startPrec to the node level and stops at the first whose coverage meets
    * deviation. Coverage is 100 * found / (missing + found), or 100 when none are missing. For 30
    * tiles found and 10 missing it is 75.
    */
   @Override
   protected final void fillResults( ObjectArray mergeList,
            int startPrec, int[] width, int[] offset, int deviation,
            MemoryCache cache, int[] returnDeviation )
   {
      // A start precision above this node's level leaves mergeList and returnDeviation untouched.
      if ( startPrec > getNodeLevel() )
      {
         return;
      }
      synchronized ( getOwner() )
      {
         // The owner's lock is held across completeFor and every collection pass.
         getOwner().getLoader().completeFor( getOwner() );
         int max = 0;
         int maxPrec = startPrec;
         for ( int precision = startPrec; precision <= getNodeLevel(); precision++ )
         {
            int inDeviation = collectNodes( mergeList, precision, width,
                     offset, cache );
            returnDeviation[0] = ( ( inDeviation == 0 ) ? 100 : 100
                     * mergeList
                     .size() / ( inDeviation + mergeList.size() ) );
            if ( returnDeviation[0] >= deviation )
            {
               return;
            }
            mergeList.clear();
            // The test is strictly greater, so the lowest precision wins ties, and startPrec stays
            // the fallback when every pass scores 0.
            if ( returnDeviation[0] > max )
            {
               max = returnDeviation[0];
               maxPrec = precision;
            }
            // Only the first pass uses the cache
            cache = null;
         }
         // Couldn't find the deviation.. return best precision found.
         System.out.println( "Returning best level " + maxPrec );
         // The loop always runs at least once, so this last pass runs with cache null.
         int inDeviation = collectNodes( mergeList, maxPrec, width, offset,
                  cache );
         returnDeviation[0] = ( inDeviation == 0 ? 100
                  : ( 100 * mergeList.size() / ( inDeviation + mergeList.size() ) ) );
      }
   }

   private int collectNodes( ObjectArray mergeList, int level, int[] width,
            int[] offset, MemoryCache cache )
   {
      // Adds this tile when its node level equals level; otherwise it descends into overlapping
      // children in child-table order, where column 0 holds 1-based child indices. The result
      // counts tiles at level that could not be reached.
      int index = getNodeLevel();
      int dups = 0;
      if ( ( index ) == level )
         mergeList.add( this );
      if ( ( index ) > level )
      {
         short childCount = getChildCount();
         for ( int c = 0; c < childCount; c++ )
         {
            SimpleTile child = ( SimpleTile )getChildAt( ( short )( getChildTable()
                     .getInt( c + 1, ( short )0 ) - 1 ) );
            if ( !( overlaps( width, offset, c ) ) )
            {
               continue;
            }
            if ( child != null )
            {
               dups += ( child.collectNodes( mergeList, level, width,
                        offset, cache ) );
            } else
            {
               // An unloaded child counts for all its descendants at level: shift binds looser
               // than minus, so this is 1 << (index - 1 - level), e.g. 4 for node level 5 and
               // level 2.
               dups += 1 << ( index ) - 1 - level;
            }
         }
      }
      // Each visited node passes its filter to cache.release and keeps what is returned.
      if ( cache != null )
         filter = cache.release( filter );
      return dups;
   }
}
