/*
 * Describes one class of a dataset's schema: its name, type id, superclass and a flat array of
 * AttributeSpec slots. Embedding another class through addSuperFields expands all of its slots in
 * line, so one named field can span several slots. nextIndex steps over such groups to visit
 * top-level fields only. GeoDataset.readClasses builds each instance. It calls setSuperClass
 * before adding fields so inherited slots come first, and later sets the index and limit markers;
 * getIterator reads the tag as a level cap.
 */
package app.route;

import com.ericsson.mmaps.util.ObjectArray;

public final class RaveClass {
  private final String className;
  private final short typeId;
  private short index;
  private short tag;
  private RaveClass superClass;
  /**
   * Null until the first addField; getFieldCount still reports 1 for a class without slots.
   */
  private AttributeSpec[] fields = null;
  private final ObjectArray names = new ObjectArray();
  /**
   * 32767 means no coordinate slot has been recorded; the same value marks the end in nextIndex.
   */
  private short limit = 32767;

  RaveClass(String className, short typeId) {
    this.className = className;
    this.typeId = typeId;
    this.superClass = null;
    this.index = 0;
    this.tag = 0;
  }

  /**
   * Each call allocates an array one slot longer and copies the old slots, so the new field always
   * lands last.
   */
  final void addField(AttributeSpec field) {
    AttributeSpec[] newFields;
    if (this.fields == null) {
      newFields = new AttributeSpec[1];
    } else {
      newFields = new AttributeSpec[this.fields.length + 1];
      System.arraycopy(this.fields, 0, newFields, 0, this.fields.length);
    }

    newFields[newFields.length - 1] = field;
    this.fields = newFields;
  }

  /**
   * A class without slots becomes a single slot coded by its signature code, or code 1 for
   * built-in class -25. Otherwise the first embedded slot carries fieldName and the first slot's
   * type. The remaining slots follow unnamed, so embedding a 3-slot class adds 3 slots.
   */
  final void addSuperFields(String fieldName, RaveClass superClass) {
    if (superClass.fields == null) {
      this.addField(new AttributeSpec(fieldName, superClass.typeId == -25 ? (short)1 : superClass.getSignatureCode(), superClass, 1, null));
    } else {
      AttributeSpec firstField;
      short type = (firstField = superClass.fields[0]).getType();
      this.addField(new AttributeSpec(fieldName, type, superClass, 1, firstField.getSubClass()));

      // The remaining fields of the embedded class follow unnamed, one level deeper.
      for(short i = 1; i < superClass.getFieldCount(); ++i) {
        AttributeSpec field;
        short fieldType = (field = superClass.fields[i]).getType();
        this.addField(new AttributeSpec("", fieldType, field.getSuperClass(), field.getCount() + 1, field.getSubClass()));
      }

    }
  }

  final void addArrayField(String fieldName, RaveClass valueType) {
    // The slot has type code 11 and the registry class for that code, and it keeps the element
    // class as its subclass.
    this.addField(new AttributeSpec(fieldName, (short)11, ClassRegistry.forTypeCode(11), 1, valueType));
  }

  final short getFieldCount() {
    // Reports 1 for a class without slots, which nextIndex uses as its end bound.
    return (short)(this.fields == null ? 1 : this.fields.length);
  }

  /**
   * The true slot count, 0 when there are none, unlike getFieldCount; setSuperClass and
   * indexOfField loop over it.
   */
  final int countArrayItems() {
    if (this.fields == null) {
      return 0;
    } else {
      return this.fields.length;
    }
  }

  public final boolean isA(short id) {
    // Walks the superclass chain recursively until an id matches or the chain ends.
    return this.typeId == id ? true : (this.superClass == null ? false : this.superClass.isA(id));
  }

  public final String getName() {
    return this.className;
  }

  public final short getTypeId() {
    return this.typeId;
  }

  public final short getSignatureCode() {
    // Built-in ids map to -(id+1), so -15 gives 14; every other class gives 12.
    return ClassRegistry.isBuiltin(this.typeId) ? (short)(-(this.typeId + 1)) : 12;
  }

  public final short getIndex() {
    return this.index;
  }

  public final short getLimit() {
    return this.limit;
  }

  final void setIndex(short index) {
    this.index = index;
  }

  final short getTag() {
    return this.tag;
  }

  final void setLimit(short limit) {
    this.limit = limit;
  }

  final void setTag(short tag) {
    this.tag = tag;
  }

  final void setSuperClass(RaveClass superClass) {
    // The superclass's AttributeSpec objects are shared rather than copied, and they fill the
    // leading slots when this runs before any own field is added.
    for(short i = 0; i < superClass.countArrayItems(); ++i) {
      this.addField(superClass.fields[i]);
    }

    this.superClass = superClass;
  }

  final AttributeSpec getField(short idx) {
    return this.fields[idx];
  }

  final int getDimension(short fieldIndex) {
    RaveClass valueClass;
    // Follows slot 0 of each embedded class until an array class is reached. The result is the
    // slot count of that array's item class, so a 2-slot item class gives 2.
    for(valueClass = this.fields[fieldIndex].getSuperClass(); !valueClass.isArray(); valueClass = valueClass.fields[0].getSuperClass()) {
    }

    return valueClass.fields[1].getSuperClass().getFieldCount();
  }

  /**
   * Returns the next top-level slot or 32767 at the end. For example, an embedded 3-slot class at
   * index 1 leads to 4 when 4 is below getFieldCount. Any failure, such as an index past the array
   * or no slots, becomes IllegalArgumentException.
   */
  public final short nextIndex(short index) throws IllegalArgumentException {
    try {
      int newIndex;
      // Embedded fields take up as many slots as their class has fields.
      if (this.fields[index].isNotStandard()) {
        newIndex = index + this.fields[index].getSuperClass().getFieldCount();
      } else {
        newIndex = index + 1;
      }

      if ((short)newIndex < this.getFieldCount()) {
        return (short)newIndex;
      } else {
        return 32767;
      }
    } catch (Exception ex) {
      throw new IllegalArgumentException();
    }
  }

  public final short indexOfField(String fieldName) throws IllegalArgumentException {
    // The first slot with a matching name wins; no match throws IllegalArgumentException with the
    // name.
    for(short i = 0; i < this.countArrayItems(); ++i) {
      if (this.fields[i].getName().equals(fieldName)) {
        return i;
      }
    }

    throw new IllegalArgumentException(fieldName);
  }

  public final boolean isArray() {
    if (this.fields != null) {
      AttributeSpec field;
      // A class counts as an array when its first slot has type code 13 and is a standard slot.
      return (field = this.fields[0]).getType() == 13 && !field.isNotStandard();
    } else {
      return false;
    }
  }

  final void addName(String alias) {
    this.names.add(alias);
  }

  public final RaveClass getArrayItemClass() throws DatasetException {
    if (!this.isArray()) {
      throw new DatasetException("getArrayItemClass() on a non array object");
    } else {
      // Array classes keep the item class at slot 1, after the type-13 slot at 0.
      return this.fields[1].getSuperClass();
    }
  }

  public final RaveClass getFieldClass(short index) throws IndexOutOfBoundsException {
    try {
      // Any failure, including a class without slots, is reported as IndexOutOfBoundsException.
      return this.fields[index].getSuperClass();
    } catch (Exception ex) {
      throw new IndexOutOfBoundsException();
    }
  }

  public final RaveClass getFieldType(short fieldIndex) throws IndexOutOfBoundsException {
    try {
      // For a slot whose class is an array, the element type is taken from the next slot's
      // subclass.
      return this.fields[fieldIndex].getSuperClass().isArray() ? this.fields[(short)(fieldIndex + 1)].getSubClass() : this.fields[fieldIndex].getSubClass();
    } catch (Exception ex) {
      throw new IndexOutOfBoundsException();
    }
  }
}
