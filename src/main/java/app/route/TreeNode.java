/*
 * Forms a node of a spatial tile tree that keeps its level and bounding corners and reads its
 * children's layout from a ClassTable found through findLayer. iterator interprets a loaded table
 * by its class type id: it splits strings, copies info items or dataset info into the root's
 * bounds and the owner's configuration, then clears the table. first picks the child table, whose
 * column 0 maps children to indexes, column 1 gives end indexes into point columns 2 and 3, and
 * column 4 holds child depth. query and fillResults take the owner's lock after the loader
 * completes, then gather tiles to fetch or loaded nodes to return.
 */
package app.route;

import com.ericsson.mmaps.util.ObjectArray;

class TreeNode extends ClusterNode {
	private ClassTable table;
	/**
	 * Compared with query levels to decide whether to look at children.
	 */
	private int nodeLevel;
	/**
	 * Sized from the owner's dimension count and replaced when dataset info gives a dimension.
	 */
	protected int[] minCorner;
	protected int[] maxCorner;
	
	TreeNode(GeoDataset owner, TreeNode parent, short index) {
		super(owner, parent, index);
		// Starts at the owner's level count; createChild and first may overwrite it.
		nodeLevel = owner.getLevelCount();
		minCorner = new int[owner.getDimensionCount()];
		maxCorner = new int[owner.getDimensionCount()];
	}
	
	@Override
	void iterator(int index) throws DatasetException {
		short type = 0;
		if ((type = entries[index].getClassDef().getTypeId()) == -15) {
			ClassTable properties;
			
			properties = entries[index];
			
			// Split the character buffer into strings at the stored end positions
			values = new ObjectArray();
			// Column 0 holds end positions into char column 1; for example, ends 3 and 5 over
			// "abcde" give "abc" and "de".
			int[] posits = (int[]) properties.getValue(0);
			char[] buf = (char[]) properties.getValue(1);
			int x = 0;
			if (buf != null) {
				for (int i = 0; i < posits.length; i++) {
					values.add(new String(buf, x, posits[i] - x));
					x = posits[i];
				}
			}
			// Each branch clears its table once interpreted.
			properties.clear();
			
		} else if (type == getOwner().infoItemClassId && getOwner().isTiled()) {
			ClassTable infoItems = entries[index];
			int[] items = (int[]) infoItems.getValue(0);
			// Items 0 and 2 become the root's minimum x and y and items 1 and 3 its maximum; item
			// 4 is not read here.
			if (infoItems.getFirstCount() < 5) {
				throw new DatasetException("Data format error, missing dataset info items.");
			}
			TreeNode rootNode = (TreeNode) getOwner().getRoot();
			rootNode.minCorner[0] = items[0];
			rootNode.minCorner[1] = items[2];
			rootNode.maxCorner[0] = items[1];
			rootNode.maxCorner[1] = items[3];
			
			// With nine or more items, local bounds follow.
			if (infoItems.getFirstCount() >= 9) {
				int[] localMin = new int[2];
				int[] localMax = new int[2];
				localMin[0] = items[5];
				localMin[1] = items[6];
				localMax[0] = items[7];
				localMax[1] = items[8];
				// flags is item 9 when a tenth item exists, and 0 otherwise.
				int flags = 0;
				if (infoItems.getFirstCount() > 9) {
					flags = items[9];
				}
				
				getOwner().configure(2, 0, localMin, localMax, "", flags);
			}
			infoItems.clear();
			
		} else if (type == getOwner().datasetInfoClassId) {
			
			ClassTable info = entries[index];
			RaveClass dsClass = getOwner().getClassByIndex(getOwner().datasetInfoClassId);
			
			// Scan the necessary fields in this order
			// because the read code requires it.
			
			nodeLevel = info.getAttribute(1, dsClass.indexOfField("rootLevel"), this).getShortValue();
			short dimension = info.getAttribute(1, dsClass.indexOfField("dimension"), this).getShortValue();
			// The corner arrays of this node are replaced to match the stored dimension.
			minCorner = new int[dimension];
			maxCorner = new int[dimension];
			NodeCursor numArrayIt = info.getAttribute(1, dsClass.indexOfField("resolutionNumerator"), this);
			NodeCursor denArrayIt = info.getAttribute(1, dsClass.indexOfField("resolutionDenominator"), this);
			int[] numerator = new int[dimension];
			int[] denominator = new int[dimension];
			// Numerators and denominators are read pairwise, one per dimension, from the two
			// cursors.
			for(short i=0; i<dimension; ++i) {
				numerator[i] = numArrayIt.getValueAt(i);
				denominator[i] = denArrayIt.getValueAt(i);
			}
			
			String longName = info.getAttribute(1, dsClass.indexOfField("longName"), this).getString();
			
			short maxLevelsIndex = dsClass.indexOfField("classMaxLevels");
			int versionNumber = 0;
			
			// Properties and bounds are present only when the class has more fields.
			if (dsClass.getFieldCount() > maxLevelsIndex + 3) {
				short propertiesIndex = dsClass.indexOfField("properties");
				NodeCursor maybeArray = info.getAttribute(1, propertiesIndex, this);
				if (maybeArray.isPresent()) {
					int propCount = maybeArray.getCount();
					
					// Only properties named date and _dsver_ are looked at. The _dsver_ value must
					// parse as an int, or Integer.parseInt throws NumberFormatException.
					for (int propIndex = 0; propIndex < propCount; ++propIndex) {
						NodeCursor property = maybeArray.childAt(propIndex);
						String propName = property.getStringAt(property.getType().indexOfField("name"));
						if (propName.equals("date")) {
							property.getStringAt(property.getType().indexOfField("value"));
							// date not used yet
						} else if (propName.equals("_dsver_")) {
							String value = property.getStringAt(property.getType().indexOfField("value"));
							versionNumber = Integer.parseInt(value);
						}
					}
				}
				if (dsClass.getFieldCount() > propertiesIndex + 5) {
					maybeArray = info.getAttribute(1,
							dsClass.indexOfField("bounds"), this);
					// Minimum values come first and maximum values from the midpoint of length;
					// for example, start 0 and length 4 read entries 0, 1 and then 2, 3.
					int[] points = (int[]) maybeArray.getPayload();
					int start = maybeArray.getStart();
					int length = maybeArray.getCount();
					TreeNode rootNode = (TreeNode) getOwner().getRoot();
					rootNode.minCorner[0] = points[start];
					rootNode.minCorner[1] = points[start + 1];
					rootNode.maxCorner[0] = points[start + length / 2];
					rootNode.maxCorner[1] = points[start + length / 2 + 1];
				}
			}

	
			getOwner().configure(dimension, nodeLevel, numerator, denominator, longName, versionNumber);
			
			// Every class first gets the owner's max level index as its tag. Classes listed in
			// classMaxLevels then get their own maxLevel.
			for (int i = 0; i < getOwner().classes.size(); ++i) {
				((RaveClass)getOwner().classes.get(i)).setTag(
						(short)getOwner().getMaxLevelIndex()); 
			}
			
			NodeCursor levelInfoArray = info.getAttribute(1, 
					maxLevelsIndex, this);
			for (int i = 0; i < levelInfoArray.getCount(); ++i) {
				// Do the nested unpack
				NodeCursor levelInfo = levelInfoArray.childAt(i);
				short classIndex = levelInfo.childNamed("classId").getShortValue();
				RaveClass levelClass = getOwner().getClassByIndex(classIndex);
				levelClass.setTag((short)
						levelInfo.childNamed("maxLevel").getByteValue());
			}
			
			info.clear();
		}
	}
	
	@Override
	void first() throws DatasetException {
		// The query methods read table without a null check, other than hasLevelInfo, so first
		// must run before them.
		table = findLayer(getOwner().subtileInfoClassId);

		// A tiled node with children and no level set gets level 99.
		if (getOwner().isTiled() && nodeLevel == 0) {
			if (getChildCount() > 0){
				nodeLevel = 99;
			} else {
				nodeLevel = 0;
			}
		}
	}
	
	// Reads the point at the child's end index from columns 2 and 3.
	protected final void getMinCorner(int which, int[] point) {
		// Column 1 at 1-based row which + 1 gives the child's end index into point columns 2 and
		// 3.
		int arrayIndex = table.getInt(which + 1, (short) 1);
		int x = table.getInt(arrayIndex, (short) 2);
		int y = table.getInt(arrayIndex, (short) 3);
		point[0] = x;
		point[1] = y;
	}
	
	// Reads the point just before the child's end index from columns 2 and 3.
	protected final void getMaxCorner(int which, int[] point) {
		int arrayIndex = table.getInt(which + 1, (short) 1);
		int x = table.getInt(arrayIndex - 1, (short) 2);
		int y = table.getInt(arrayIndex - 1, (short) 3);
		point[0] = x;
		point[1] = y;
	}

	private int getDepth(int which) {
		// The child's depth is read from byte column 4 at row which + 1.
		return table.getByte(which + 1);
	}

	private boolean hasLevelInfo() {
		// Depth data is taken to exist only when the table has more than four columns.
		return table != null && table.getLength() > 4;
	}
	
	protected final int getDimensionCount() {
		return minCorner.length;
	}
	
	protected final int getNodeLevel() {
		return nodeLevel;
	}
	
	protected final void setNodeLevel(int level) {
		this.nodeLevel = level;
	}
		
	private boolean collectMatches(int level, int[] min, int[] max, ObjectArray matches) {
		// Children that are not loaded yet and overlap the query are added
		// to matches; the result is false when any such child was found.
		
		boolean available = true;
		// A node at or below the query level adds nothing and reports true.
		if (nodeLevel <= level) {
			return available;
		}

		// Without depth data every child qualifies; otherwise a child needs a depth of at least
		// level.
		boolean depthAvailable = !hasLevelInfo();

		for (short i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) == null && (depthAvailable || getDepth(i) >= level) && overlaps(min, max, i)) {
				matches.add(new TileKey(
						this, 
						getFirstValue(i),
						getSecondValue(i),
						i));
				available = false;
			}
		}

		// Recurse into loaded children that overlap the query.
		if (level < (depthAvailable ? nodeLevel - 1 : nodeLevel)) {
			for (int i = 0; i < getChildCount(); i++) {
				// Children are looked up by the column 0 value minus one, while the depth and
				// overlap checks use position i.
				short neighborId = (short) (table.getInt(i + 1, (short) 0) - 1);
				if ((depthAvailable || getDepth(i) >= level) && getChildAt(neighborId) != null &&
						overlaps(min, max, i)) {
					boolean childAvailable = ((TreeNode) getChildAt(neighborId)).collectMatches(level, min, max, matches); 
					available = available && childAvailable;
				}
			}
		}
		return available;
	}

	protected final int[] getUpperBounds() {
		return maxCorner;
	}

	protected final int[] getLowerBounds() {
		return minCorner;
	}

	protected final ClassTable getChildTable() {
		return table;
	}

	/*
	 * Fills bufResults with the nodes for the query, stores the loaded
	 * percentage in percentLoaded[0] and orders the results by level.
	 */
	protected void fillResults(ObjectArray bufResults, int level, int[] min, int[] max,
			int bufferSize, MemoryCache memCache, int[] percentLoaded) {
		if (level > nodeLevel) {
			// A query finer than this node's level returns nothing and leaves percentLoaded
			// unchanged.
			return;
		}

		synchronized (getOwner()) {
			getOwner().getLoader().completeFor(getOwner());

			percentLoaded[0] = 100;
			int numToFetch = collectNodes(bufResults, level, min, max, memCache);
			// Example: 3 results and 1 tile still to fetch give 100*3/4 = 75 percent.
			percentLoaded[0] = numToFetch != 0 ? 100 * bufResults.size() / (numToFetch + bufResults.size()) : 100;

		}

		if (bufResults.size() > 1) {
			int maxLevel = 0;
			int minLevel = 31;
			int end = bufResults.size();
			for (int i = 0; i < end; ++i) {
				int nodeLevel = ((TreeNode) bufResults.get(i)).nodeLevel; 
				// Levels of 31 or more are left out of the maximum but still count for the
				// minimum.
				if (nodeLevel < 31 && nodeLevel > maxLevel) {
					maxLevel = nodeLevel;
				}
				if (nodeLevel < minLevel) {
					minLevel = nodeLevel;
				}
			}

			// sort received results
			if (maxLevel > minLevel) {
				int bestTile = 0;
				for (int currLevel = minLevel; currLevel <= maxLevel; ++currLevel) {

					// Nodes of this level from bestTile on are swapped to the front,
					// starting at bestTile.
					int nextIndx = bestTile;
					int lim = bufResults.size();
					// One selection pass per level orders the list by ascending level; for
					// example, levels 3, 1, 2 become 1, 2, 3.
					while (nextIndx < lim) {
						if (((TreeNode) bufResults.get(nextIndx)).nodeLevel == currLevel) {
							Object tmp = bufResults.get(bestTile);
							bufResults.set(bestTile, bufResults.get(nextIndx));
							bufResults.set(nextIndx, tmp);
							++bestTile;
						}
						++nextIndx;
					}
				}
			}
		}
	}

	private int collectNodes(ObjectArray bufResults, int lvl, int[] min, int[] max, MemoryCache memCache) {
		int depth = nodeLevel;
		int totalNum = 0;
		int maxLevel = lvl;
		
		boolean hasLevelInfo = false;
		for (int id = 0; id < entries.length; ++id) {
			// The node adds itself to the results when any of its tables has a type id at or above
			// the owner's subtile level.
			if (entries[id].getClassDef().getTypeId() >= getOwner().getSubtileLevel()) {
				hasLevelInfo = true;
				break;
			}
		}
		
		if (hasLevelInfo) {
			bufResults.add(this);
		}

		// Walk the overlapping children and count the tiles still to fetch.
		if (depth > maxLevel) {
			short numberOfConnections = getChildCount();
			for (int i = 0; i < numberOfConnections; i++) {
				int neighborId = table.getInt(i + 1, (short) 0);
				TreeNode child = (TreeNode) getChildAt((short)(neighborId - 1));
				if (overlaps(min, max, i)) {
					if (child!= null) {
						totalNum += child.collectNodes(bufResults, maxLevel, min, max, memCache);
					} else {
						// The child is not loaded, so estimate the number
						// of tiles below it.
						int levelDifference = depth - 1 - maxLevel;
						// Each missing child counts as 2^(depth - 1 - lvl) tiles; for example,
						// depth 5 and lvl 2 add 4.
						totalNum += 1 << levelDifference;
					}
				}
			}
		}
		// filter is passed to memCache.release and replaced by what it returns.
		filter = memCache.release(filter);
		
		return totalNum;
	}

	protected final boolean query(int level, int[] min, int[] max, RangeState range) {
		// Missing overlapping tiles are collected and submitted to the loader under the owner's
		// lock. The result is true only when none were missing.
		ObjectArray tileKeys = new ObjectArray();
		boolean check;
		synchronized (getOwner()) {
			getOwner().getLoader().completeFor(getOwner());
			check = collectMatches(level, min, max, tileKeys);
			getOwner().getLoader().submit(tileKeys, level, min, max, range);
		}
		return check;
	}

	@Override
	ClusterNode createChild(short i) {
		TreeNode k = new TreeNode(getOwner(), this, i);
		k.level = getFirstValue(i);
		// startOffset and stride come from getRange only when the child has this node's level.
		if (k.level == this.level) {
			int[] range = getRange(i);
			k.startOffset = range[0];
			k.stride = range[1];
		}
		// Depth comes from column 4 when present; otherwise the child inherits this node's level.
		if (hasLevelInfo()) {
			k.nodeLevel = getDepth(i);
		} else {
			k.nodeLevel = nodeLevel;
		}

		// Filled in by getMaxCorner and getMinCorner
		getMaxCorner(i, k.minCorner);
		getMinCorner(i, k.maxCorner);

		return k;
	}

	protected final boolean overlaps(int[] min, int[] max, int i) {
		int posit = table.getInt(i + 1, (short) 1);

		int xMin = table.getInt(posit - 1, (short) 2);
		int yMin = table.getInt(posit - 1, (short) 3);

		int xMax = table.getInt(posit, (short) 2);
		int yMax = table.getInt(posit, (short) 3);

		// Minimum edges are inclusive and maximum edges exclusive: a child spanning x 0 to 10
		// overlaps a query with min x 9 but not one with min x 10.
		if (xMin <= max[0] && xMax > min[0] && yMin <= max[1] && yMax > min[1]) {
			return true;
		} else {
			return false;
		}
	}
}
