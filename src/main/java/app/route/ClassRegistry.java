package app.route;

/**
 * The builtin classes, under ids -1 to -25. A builtin with id b has type code -(b + 1), so ids -1
 * to -14 are the primitive classes of codes 0 to 13.
 */
final class ClassRegistry {
	private static final RaveClass[] builtins = new RaveClass[25];

	private ClassRegistry() {
	}

	static void init() {
		String[] primitives = { "int", "uint", "short", "ushort", "byte", "ubyte", "boolean",
				"enum8", "char", "float", "double", "ArrayIndex", "Object", "ArrayEnd" };
		for (int i = 0; i < primitives.length; ++i) {
			define(primitives[i], -(i + 1), new Object[0]);
		}
		RaveClass string = define("String", -15, new Object[] { "end", forId((short) -14), "chars", forId((short) -9) });
		RaveClass attribute = define("AttributeDef", -16, new Object[] { "name", string, "type", forId((short) -3), "kind", forId((short) -5) });
		RaveClass attributes = define("AttributeDefArray", -17, new Object[] { "", forId((short) -14), "item", attribute });
		RaveClass aliases = define("StringArray", -18, new Object[] { "", forId((short) -14), "item", string });
		define("ClusterTable", -22, new Object[] { "classId", forId((short) -3), "size", forId((short) -1) });
		define("IndexTree", -23, new Object[] { "tileX", forId((short) -1), "tileY", forId((short) -1) });
		define("ClassDef", -24, new Object[] { "name", string, "superClass", forId((short) -3), "attributes", attributes, "aliases", aliases });
		define("StringRef", -25, new Object[0]);
	}

	/**
	 * Embeds the (name, class) pairs in order, as readClasses does for kind 0 attributes.
	 */
	private static RaveClass define(String name, int id, Object[] fields) {
		RaveClass cls = new RaveClass(name, (short) id);
		for (int i = 0; i < fields.length; i += 2) {
			cls.addSuperFields((String) fields[i], (RaveClass) fields[i + 1]);
		}
		builtins[-id - 1] = cls;
		return cls;
	}

	/**
	 * Gives null for an id that names no builtin.
	 */
	static RaveClass forId(short id) {
		return id < 0 && id >= -builtins.length ? builtins[-id - 1] : null;
	}

	static RaveClass forName(String name) {
		for (int i = 0; i < builtins.length; ++i) {
			if (builtins[i] != null && builtins[i].getName().equals(name)) {
				return builtins[i];
			}
		}
		return null;
	}

	/**
	 * The primitive class of a slot type code, for example short for 2.
	 */
	static RaveClass forTypeCode(int code) {
		return forId((short) -(code + 1));
	}

	/**
	 * The storage kind that ClassTable reads for a slot type code: 12 is stored as a short and 13,
	 * the cumulative array ends, as an int.
	 */
	static int primitiveOf(short typeCode) {
		return typeCode == 12 ? 2 : (typeCode == 13 ? 0 : typeCode);
	}

	/**
	 * Bytes per element of a storage kind.
	 */
	static int sizeOf(int primitive) {
		switch (primitive) {
		case 2:
		case 3:
		case 8:
			return 2;
		case 4:
		case 5:
		case 6:
		case 7:
			return 1;
		case 10:
			return 8;
		default:
			return 4;
		}
	}

	static boolean isBuiltin(short id) {
		return id < 0;
	}

	static RaveClass getClusterTableClass() {
		return builtins[21];
	}

	static RaveClass getIndexTreeClass() {
		return builtins[22];
	}
}
