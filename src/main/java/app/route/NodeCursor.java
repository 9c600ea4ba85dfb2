/*
 * Mutable position in a column-store table: a table, a field offset, a row index and a nesting
 * depth, plus the cluster that resolves other layers and strings. List fields hold cumulative end
 * offsets, so a row's start and count come from entries index-1 and index, and its elements live
 * in the next field at start+i. References are 1-based row ids into another layer, with 0 meaning
 * none. Several methods reset a cursor the caller passes instead of allocating a new one.
 */
package app.route;

public class NodeCursor {
   /**
    * Nesting level below the table's class; 0 makes getType return the table's class.
    */
   private short depth;
   private short offset;
   private ClusterNode source;
   protected int index;
   /**
    * Carried into child cursors; cursors reached through references get null.
    */
   protected EdgeGeometryUtil owner;
   private ClassTable store;

   public NodeCursor() {
   }

   NodeCursor(ClassTable table, ClusterNode source, short field, int row, short depth, EdgeGeometryUtil owner) {
      this.store = table;
      this.source = source;
      this.owner = owner;
      this.offset = field;
      this.depth = depth;
      this.index = row;
   }

   final void reset(ClassTable table, ClusterNode source, short field, int row, short depth, EdgeGeometryUtil owner) {
      this.store = table;
      this.source = source;
      this.owner = owner;
      this.offset = field;
      this.depth = depth;
      this.index = row;
   }

   final void copyFrom(NodeCursor other) {
      this.reset(other.store, other.source, other.offset, other.index, other.depth, other.owner);
   }

   /**
    * For depth above 0, starts at the field's superclass and takes field 0's superclass once per
    * level from the field's count up to depth.
    */
   public final RaveClass getType() {
      if(this.depth == 0) {
         return this.store.getClassDef();
      } else {
         RaveClass c = this.store.getClassDef().getField(this.offset).getSuperClass();

         for(int ofs = this.store.getClassDef().getField(this.offset).getCount(); ofs < this.depth; ++ofs) {
            c = c.getField((short)0).getSuperClass();
         }

         return c;
      }
   }

   public final int getValue() throws ClassCastException {
      return ((int[])this.store.getValue(this.offset))[this.index];
   }

   public final int getValueAt(short delta) throws ClassCastException {
      return ((int[])this.store.getValue(this.offset + delta))[this.index];
   }

   final void setValue(int value) {
      ((int[])this.store.getValue(this.offset))[this.index] = value;
   }

   public final short getShortValue() throws ClassCastException {
      return ((short[])this.store.getValue(this.offset))[this.index];
   }

   public final short getShortValueAt(short delta) throws ClassCastException {
      return ((short[])this.store.getValue(this.offset + delta))[this.index];
   }

   public final byte getByteValue() throws ClassCastException {
      return ((byte[])this.store.getValue(this.offset))[this.index];
   }

   public final byte getByteValueAt(short delta) throws ClassCastException {
      return ((byte[])this.store.getValue(this.offset + delta))[this.index];
   }

   public final boolean getBoolean(short delta) throws ClassCastException {
      return ((boolean[])this.store.getValue(this.offset + delta))[this.index];
   }

   final void setBoolean(boolean value) {
      ((boolean[])this.store.getValue(this.offset))[this.index] = value;
   }

   /**
    * Ends {3,5,9}: row 0 has count 3 and row 2 has 9-5=4.
    */
   public final int getCount() throws ClassCastException {
      return this.index == 0?((int[])this.store.getValue(this.offset))[this.index]:((int[])this.store.getValue(this.offset))[this.index] - ((int[])this.store.getValue(this.offset))[this.index - 1];
   }

   final int getCountAt(int delta) {
      return this.index == 0?((int[])this.store.getValue((short)(this.offset + delta)))[this.index]:((int[])this.store.getValue((short)(this.offset + delta)))[this.index] - ((int[])this.store.getValue((short)(this.offset + delta)))[this.index - 1];
   }

   /**
    * The child lives in the next field, one level deeper, at this row's start plus i: ends
    * {3,5,9}, row 1, i 0 gives flat index 3.
    */
   public final NodeCursor childAt(int i) throws ClassCastException {
      return new NodeCursor(this.store, this.source, (short)(this.offset + 1), this.index == 0?i:i + ((int[])this.store.getValue(this.offset))[this.index - 1], (short)(this.depth + 1), this.owner);
   }

   final NodeCursor childInto(int i, NodeCursor cur) {
      cur.reset(this.store, this.source, (short)(this.offset + 1), this.index == 0?i:i + ((int[])this.store.getValue(this.offset))[this.index - 1], (short)(this.depth + 1), this.owner);
      return cur;
   }

   /**
    * Type 13 fields hold cumulative ends with inline chars in the next field, and an empty range
    * returns "". Other fields hold an id resolved by the cluster's string lookup.
    */
   public final String getString() throws ClassCastException {
      if(this.store.getClassDef().getField(this.offset).getType() != 13) {
         return this.source.getString(((int[])this.store.getValue(this.offset))[this.index]);
      } else {
         int start = this.index == 0?0:((int[])this.store.getValue(this.offset))[this.index - 1];
         int end;
         return (end = ((int[])this.store.getValue(this.offset))[this.index]) - start > 0?new String((char[])this.store.getValue(this.offset + 1), start, end - start):"";
      }
   }

   public final String getStringAt(short delta) throws ClassCastException {
      // A field class type id of -25 selects the cluster lookup, and any other id selects inline
      // chars.
      if(this.store.getClassDef().getFieldClass(delta).getTypeId() == -25) {
         return this.source.getString(((int[])this.store.getValue(this.offset + delta))[this.index]);
      } else {
         int start = this.index == 0?0:((int[])this.store.getValue(this.offset + delta))[this.index - 1];
         int end;
         return (end = ((int[])this.store.getValue(this.offset + delta))[this.index]) - start > 0?new String((char[])this.store.getValue(this.offset + 1 + delta), start, end - start):"";
      }
   }

   /**
    * Writes this row's start into offs[0] and returns the element array.
    */
   final int[] fillOffsets(int[] offs) {
      offs[0] = this.index == 0?0:((int[])this.store.getValue(this.offset))[this.index - 1];
      return (int[])this.store.getValue(this.offset + 1);
   }

   public final int getStart() throws ClassCastException {
      return this.index == 0?0:((int[])this.store.getValue(this.offset))[this.index - 1];
   }

   final int getStartAt(int delta) {
      return this.index == 0?0:((int[])this.store.getValue((short)(this.offset + delta)))[this.index - 1];
   }

   public final Object getPayload() throws ClassCastException {
      return this.store.getValue(this.offset + 1);
   }

   public final Object getPayloadAt(short delta) throws ClassCastException {
      return this.store.getValue(this.offset + 1 + delta);
   }

   /**
    * Like fillOffsets, but returns the boolean array two fields after the offset.
    */
   final boolean[] getFlagsInto(int[] offs) {
      offs[0] = this.index == 0?0:((int[])this.store.getValue(this.offset))[this.index - 1];
      return (boolean[])this.store.getValue(this.offset + 1 + 1);
   }

   final boolean isPresent() {
      return this.store != null;
   }

   final ClusterNode getSource() {
      return this.source;
   }

   /**
    * Resizes this row's list to length by adjusting the count of each field in the list's range.
    * For nested list fields, the new tail entries repeat the last existing end, so the added
    * elements are empty, and those fields' own sub-fields are skipped.
    */
   final void extend(int length) {
      ClassTable t = this.store;
      int dim = t.getClassDef().getDimension(this.offset);
      int delta = length - this.getCount();
      int[] list = null;

      int i;
      for(i = this.offset + 1; i <= this.offset + dim; ++i) {
         t.setCount(i, t.getCount(i) + delta);
         if(t.getClassDef().getField((short)i).getType() == 13) {
            list = (int[])t.getValue(i);
            int size = t.getCount(i);
            // Example: delta 3 at size 10 copies entry 6, the last end before the added slots.
            int def = size > delta?list[size - 1 - delta]:0;

            for(int j = 0; j < delta; ++j) {
               list[size - j - 1] = def;
            }

            i += t.getClassDef().getDimension((short)i);
         }
      }

      list = (int[])t.getValue(this.offset);
      list[this.index] += delta;

      // Every later row's end is set to this row's new end, so those rows come out empty.
      for(i = this.index + 1; i < t.getCount(this.offset); ++i) {
         list[i] = list[this.index];
      }

   }

   /**
    * Resolves the 1-based reference into a fresh cursor at row id-1 of the target layer, found by
    * the field's subclass type id. An id of 0 returns null.
    */
   public final NodeCursor getParent() {
      int id;
      if((id = this.getValue()) == 0) {
         return null;
      } else {
         RaveClass f = this.store.getClassDef().getField(this.offset).getSubClass();
         ClassTable dest = this.source.findLayer(f.getTypeId());
         return new NodeCursor(dest, this.source, (short)0, id - 1, (short)0, null);
      }
   }

   public final NodeCursor getParentAt(short delta) {
      int id;
      if((id = this.getValueAt(delta)) == 0) {
         return null;
      } else {
         RaveClass f = this.store.getClassDef().getField((short)(this.offset + delta)).getSubClass();
         ClassTable dest = this.source.findLayer(f.getTypeId());
         return new NodeCursor(dest, this.source, (short)0, id - 1, (short)0, null);
      }
   }

   /**
    * Same resolution as getParent, but resets child instead of allocating.
    */
   final NodeCursor getChildInto(NodeCursor child) {
      int id;
      if((id = this.getValue()) == 0) {
         return null;
      } else {
         RaveClass f = this.store.getClassDef().getField(this.offset).getSubClass();
         ClassTable dest = this.source.findLayer(f.getTypeId());
         child.reset(dest, this.source, (short)0, id - 1, (short)0, null);
         return child;
      }
   }

   final NodeCursor locateChild(NodeCursor dest) {
      int id;
      if((id = this.getValue()) == 0) {
         return null;
      } else {
         RaveClass f = this.store.getClassDef().getField(this.offset).getSubClass();
         ClassTable table = this.source.findLayer(f.getTypeId());
         dest.reset(table, this.source, (short)0, id - 1, (short)0, null);
         return dest;
      }
   }

   /**
    * Delta 0 views this field's elements one level deeper; any other delta moves to a sibling
    * field at depth 1.
    */
   public final NodeCursor withOffset(int delta) {
      return new NodeCursor(this.store, this.source, (short)(this.offset + delta), this.index, delta == 0?(short)(this.depth + 1):1, this.owner);
   }

   final NodeCursor cloneInto(NodeCursor cursor) {
      cursor.reset(this.store, this.source, this.offset, this.index, (short)(this.depth + 1), this.owner);
      return cursor;
   }

   public final NodeCursor childNamed(String field) throws IllegalArgumentException {
      short id;
      // Short.MAX_VALUE is the not-found result.
      if((id = this.getType().indexOfField(field)) == 32767) {
         throw new IllegalArgumentException();
      } else {
         return this.withOffset(id);
      }
   }

   public final boolean isNull() {
      return this.store == null;
   }

   public final long getLong() {
      // Keys are looked up by 1-based row.
      return this.source.getKey(this.index + 1);
   }
}
