/*
 * Holds one field description fixed at construction: a name, a short type code, a class for the
 * values, a count and an optional sub-class. Two checks compare these against null and against the
 * class ClassRegistry gives for the type code.
 */
package app.route;

final class AttributeSpec {
	private String name;
	private short type;
	private RaveClass superClass;
	private int count;
	private RaveClass subClass;
	
	// No empty constructor
	private AttributeSpec() {}

	public AttributeSpec(String name, short type, RaveClass superType, int count, RaveClass subType) {
		this.name = name;
		this.type = type;
		this.superClass = superType;
		this.count = count;
		this.subClass = subType;
	}

	public final String getName() {
		return name;
	}

	public final RaveClass getSuperClass() {
		return superClass;
	}
	
	public final int getCount(){
		return count;
	}

	public final short getType() {
		return type;
	}

	public final RaveClass getSubClass() {
		return subClass;
	}
	
	final boolean hasSubClass() {
		if (subClass != null) {
			return true;
		} else {
			return false;
		}
	}
	
	final boolean isNotStandard() {
		// The comparison is by reference, so an equal but distinct class object also counts as not
		// standard.
		if (superClass != ClassRegistry.forTypeCode(type)) {
			return true;
		} else {
			return false;
		}
	}
}
