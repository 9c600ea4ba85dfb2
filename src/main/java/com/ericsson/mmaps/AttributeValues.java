/*
 * Maps a small integer attribute, read from a geometry, to an object through a growable lookup
 * table. bind resolves the attribute's index and type code on a RaveClass, and put and setDefault
 * fill the table. get reads the attribute from a GeometryVisitor and returns the table entry at
 * that value, or the default when the value has no slot.
 */
package com.ericsson.mmaps;

import app.route.GeometryVisitor;
import app.route.RaveClass;

public final class AttributeValues {
         private short attributeIndex;
         private short attributeType;
         private Object defaultValue;
         /**
          * Indexed by attribute value; a slot that was never put holds whatever default was
          * current when the slot was created.
          */
         private Object[] values;

         public AttributeValues(Object defaultValue) {
                  this.defaultValue = defaultValue;
                  this.values = new Object[4];
                  for (int i = 0; i < this.values.length; i++) {
                           this.values[i] = defaultValue;
                  }
         }

         public final void bind(RaveClass raveClass, String fieldName) {
                  // Must run before get. Until then index and type are both 0, so get reads the
                  // int attribute at index 0.
                  this.attributeIndex = raveClass.indexOfField(fieldName);
                  this.attributeType = raveClass.getFieldClass(this.attributeIndex).getSignatureCode();
         }

         public final void put(int index, Object value) {
                  if (index >= this.values.length) {
                           // Grows to index + 4 and fills the new slots with the current default,
                           // e.g. put(10, v) on four slots gives 14 slots with slot 10 set; a
                           // negative index throws ArrayIndexOutOfBoundsException.
                           Object[] grown = new Object[(index + 4)];
                           System.arraycopy(this.values, 0, grown, 0, this.values.length);
                           for (int i = this.values.length; i < grown.length; i++) {
                                    grown[i] = this.defaultValue;
                           }
                           this.values = grown;
                  }
                  this.values[index] = value;
         }

         public final void setDefault(Object defaultValue) {
                  this.defaultValue = defaultValue;
                  for (int i = 0; i < this.values.length; i++) {
                           // Only null slots take the new default; slots holding the previous
                           // default object keep it.
                           if (this.values[i] == null) {
                                    this.values[i] = defaultValue;
                           }
                  }
         }

         public final Object get(GeometryVisitor geometryVisitor) {
                  int i = -1;
                  // Type codes 0, 2, 4 and 12 read int, short, byte and short. Any other type
                  // leaves i at -1.
                  switch (this.attributeType) {
                           case 0:
                                    i = geometryVisitor.getValueAt(this.attributeIndex);
                                    break;
                           case 2:
                                    i = geometryVisitor.getShortValueAt(this.attributeIndex);
                                    break;
                           case 4:
                                    i = geometryVisitor.getByteValueAt(this.attributeIndex);
                                    break;
                           case 12:
                                    i = geometryVisitor.getShortValueAt(this.attributeIndex);
                                    break;
                  }
                  // A value of 5 with four slots, a negative value or an unhandled type all yield
                  // the default.
                  return (i < 0 || i >= this.values.length) ? this.defaultValue : this.values[i];
         }
}
