/*
 * Holds one node of a tree of clusters read from a block stream. load reads a table whose rows
 * give each entry's class and block length, reads each entry into its own ClassTable, and reads a
 * trailing index tree, when present, into header, which sizes the children array. Children are
 * built on demand by getChild through createChild, which takes their level, startOffset and stride
 * from header rows and getRange. They land in children only through attachChild, which may
 * register them with a memory cache. beginEntry, iterator and first are empty here and run at
 * fixed points of load.
 */
package app.route;

import app.geometry.BitReader;
import app.geometry.BlockReader;
import app.geometry.ListCursor;

import com.ericsson.mmaps.util.ObjectArray;

class ClusterNode {
	/**
	 * Index tree of the child clusters; row index + 1 describes child index, with column 0 read by
	 * getFirstValue and column 1 by getSecondValue.
	 */
	private final ClassTable header = new ClassTable();
	/**
	 * One slot per index tree row, null until attachChild fills it; getChild does not store into
	 * it.
	 */
	private ClusterNode[] children;
	private final ClusterNode parent;
	private final short index;
	private final GeoDataset owner;
	/**
	 * startOffset and stride keep 0 and 1 unless createChild gives a child the same level as its
	 * parent.
	 */
	protected int startOffset;
	protected int level;
	protected int stride;
	protected ClassTable[] entries;
	protected ListCursor filter;
	protected ObjectArray values;

	ClusterNode(GeoDataset geo, ClusterNode node, short index) {
		this.owner = geo;
		this.level = this.stride = 1;
		this.startOffset = 0;
		this.parent = node;
		this.index = index;
		this.filter = null;
		this.children = new ClusterNode[0];
		this.entries = new ClassTable[0];
	}

	/**
	 * Resolves the classes of entries offset to size - 1 up front from column 0 of their rows (row
	 * i + 1 for entry i) and allocates each.
	 */
	private void loadEntries(ClassTable table, int offset, long size,
			GeoDataset geo) throws DatasetException {
		for (int i = offset; i < size; ++i) {
			RaveClass oc = geo.getClassByIndex(table.getShort(1 + i,
					(short) 0));
			this.entries[i].setClassDef(oc);
			this.entries[i].allocate();
		}
	}

	/**
	 * Grows entries by one with a copy on every call and returns the new, allocated layer for
	 * class cd.
	 */
	final ClassTable addLayer(RaveClass cd) {
		ClassTable array[] = new ClassTable[this.entries.length + 1];
		for (int i = 0; i < array.length - 1; ++i) {
			array[i] = this.entries[i];
		}
		array[array.length - 1] = new ClassTable();
		array[array.length - 1].setClassDef(cd);
		array[array.length - 1].allocate();
		this.entries = array;
		return this.entries[this.entries.length - 1];
	}

	final void load(GeoDataset geo, BlockReader rcs) throws DatasetException {
		BitReader reader = new BitReader();
		ClassTable table;
		int offset;
		// The 6-byte header holds three 16-bit fields; only the middle one, the size of the node
		// table, is used.
		rcs.readBlock(reader, 6);
		reader.readUnsignedBits(16);
		int nodesize = reader.readUnsignedBits(16);
		reader.readUnsignedBits(16);
		rcs.readBlock(reader, nodesize);
		(table = new ClassTable()).setClassDef(ClassRegistry.getClusterTableClass());
		table.allocate();
		table.read(reader);
		// Rows 1 to count each describe one entry: column 0 is its class index, column 1 the byte
		// length of its block.
		int count = table.getFirstCount();
		short treeClassId = ClassRegistry.getIndexTreeClass().getTypeId();
		// the last entry may hold the index tree of the child clusters
		boolean idx_tree = ((count > 0) && (table
				.getShort(count, (short) 0) == treeClassId)) ? true
				: false;
		 count -= (idx_tree == true) ? 1 : 0;
		this.entries = new ClassTable[ count ];
		for (offset = 0; offset < count; ++offset) {
			this.entries[offset] = new ClassTable();
		}
		boolean loadAll;
		// When the dataset already knows its classes, all entries are resolved before reading;
		// otherwise each is resolved as it is reached, and an unknown class stops the load.
		if ((loadAll = (geo.classes.size() > 0) ? true : false)) {
			this.loadEntries(table, 0, count, geo);
		}
		short classIndex;
		RaveClass oc;
		for (int index = 0; index < count; ++index) {
			classIndex = 0;
			if (loadAll == false) {
				classIndex = table.getAttribute(1 + index, 0, this).getShortValue();
				if ((oc = geo.getClassByIndex(classIndex)) == null) {
					throw new DatasetException(
							"Missing class info. Database does not match schema");
				}
				this.entries[index].setClassDef(oc);
				this.entries[index].allocate();
			}
			// Blocks are read in row order, so entries must follow the table in the stream; the
			// index tree block comes after all of them.
			rcs.readBlock(reader, table.getInt(1 + index, (short) 1));
			this.beginEntry(index);
			this.entries[index].read(reader);
			// the schema entry defines the classes of the remaining entries
			if ((loadAll == false) && (classIndex == -24)) {
				this.owner.readClasses(this.entries[index]);
				this.loadEntries(table, index + 1, count, geo);
				loadAll = true;
			}
			this.iterator(index);
		}
		if (idx_tree == true) {
			rcs.readBlock(reader, table.getInt(count + 1, (short) 1));
			this.header.setClassDef(ClassRegistry.getIndexTreeClass());
			this.header.allocate();
			this.header.read(reader);
			// Only the slot count is set here; the child nodes themselves are built later by
			// getChild.
			this.children = new ClusterNode[this.header.getFirstCount()];
		}
		this.first();
	}

	void beginEntry(int index) throws DatasetException {
	}

	void iterator(int index) throws DatasetException {
	}

	void first() throws DatasetException {
	}

	/**
	 * Returns the attached child if there is one; otherwise builds a new node, loaded when rcs is
	 * not null, without attaching it, so repeated calls build fresh nodes until attachChild runs.
	 */
	final ClusterNode getChild(short index, BlockReader rcs)
			throws DatasetException {
		ClusterNode node;
		if (this.children[index] != null) {
			return this.children[index];
		}
		node = this.createChild(index);
		if (rcs != null) {
			node.load(this.owner, rcs);
		}
		return node;
	}

	final int getFirstValue(int index) {
		return this.header.getInt(index + 1, (short) 0);
	}

	final int getSecondValue(int index) {
		return this.header.getInt(index + 1, (short) 1);
	}

	/**
	 * Linear search over header rows for the child whose column 0 equals x and column 1 equals y;
	 * throws IllegalArgumentException when none matches.
	 */
	final short findChild(int x, int y) throws IllegalArgumentException {
		for (short i = 0; i < (short) this.children.length; ++i) {
			if ((this.getSecondValue(i) == y) && (this.getFirstValue(i) == x)) {
				return i;
			}
		}
		throw new IllegalArgumentException();
	}

	final GeoDataset getOwner() {
		return this.owner;
	}

	final ClusterNode getParent() {
		return this.parent;
	}

	/**
	 * A root reports 0 when its startOffset is 0 and -1 otherwise; any other node reads column 1
	 * of its own row in the parent's header.
	 */
	final int getTileY() {
		if (this.parent == null) {
			return this.startOffset == 0 ? 0 : -1;
		}
		return this.parent.getSecondValue(this.index);
	}

	final int getTileX() {
		return this.level;
	}

	/**
	 * Sums totalCount over all layers; 0 when there are none.
	 */
	final int countEntries() {
		int subtotal = 0;
		for (int i = 0; i < this.entries.length; ++i) {
			subtotal += this.entries[i].totalCount();
		}
		return subtotal;
	}

	final ClusterNode getChildAt(short index) {
		return this.children[index];
	}

	final short getIndex() {
		return this.index;
	}

	final short getChildCount() {
		return (short) this.children.length;
	}

	/**
	 * Returns the first layer whose class type id equals classIndex, or null; layers without a
	 * class definition are skipped.
	 */
	final ClassTable findLayer(short classIndex) {
		RaveClass oc;
		for (int i = 0; i < this.entries.length; ++i) {
			if (((oc = this.entries[i].getClassDef()) != null)
					&& (oc.getTypeId() == classIndex)) {
				return this.entries[i];
			}
		}
		return null;
	}

	/**
	 * With stride 1, startOffset 0 and 4 children, index 2 gives {3, 5}; a child built from it
	 * then has stride 5, and its own index 0 gives {8, 25}.
	 */
	final int[] getRange(int index) {
		return new int[] {
				this.stride * (1 + index) + this.startOffset,
				this.stride * (1 + (short) this.children.length) };
	}

	/**
	 * Level comes from column 0 of the child's header row.
	 */
	ClusterNode createChild(short index) {
		ClusterNode node = new ClusterNode(this.owner, this, index);
		int[] range;
		node.level = this.getFirstValue(index);
		if (node.level == this.level) {
			node.startOffset = (range = this.getRange(index))[0];
			node.stride = range[1];
		}
		return node;
	}

	/**
	 * With filter null, attachChild on a node below this one fails whenever a memory manager is
	 * passed.
	 */
	final void clearCache() {
		this.filter = null;
	}

	/**
	 * Attaches only into an empty slot in range, and only when the child's parent is the root,
	 * already has a filter, or no memory manager is given; the memory manager then links the
	 * child's filter to this node's.
	 */
	final boolean attachChild(ClusterNode child, int index,
			MemoryCache memoryManager) {
		if ((index < this.children.length)
				&& (this.children[index] == null)
				&& (child.parent != null)
				&& ((child.parent.parent == null)
						|| (child.parent.filter != null) || (memoryManager == null))) {
			this.children[index] = child;
			if (memoryManager != null) {
				child.filter = memoryManager.insert(child, this.filter);
			}
			return true;
		}
		return false;
	}

	/**
	 * Clears the first slot holding exactly this child; a child not found only prints a message.
	 */
	final void detachChild(ClusterNode child) {
		for (int i = 0; i < (short) this.children.length; ++i) {
			if (this.children[i] == child) {
				this.children[i] = null;
				return;
			}
		}
		System.err.println("removeChild: Cluster child not found");
	}

	// packs offset, level and index into one key
	final long getKey(int secondIndex) {
		// With startOffset 3, level 2 and secondIndex 5 this gives (3 << 32) | (2 << 22) | 5 =
		// 12893290501.
		return ((long) this.startOffset << 32L) | ((long) this.level << 22L)
				| secondIndex;
	}

	/**
	 * The index is 1-based: getString(1) returns the first element of values.
	 */
	final String getString(int index) {
		return (String) this.values.get(index - 1);
	}
}
