/*
 * Keeps loaded ClusterNode objects in a synchronized list ordered by use: new and released entries
 * go to the tail, and eviction takes from the head. totalBytes adds up countEntries of the nodes
 * in the list. trim drops head entries until that total fits a limit derived from maxSize and free
 * heap. Evicted nodes are cleared and detached from their parent.
 */
package app.route;

import app.geometry.ListCursor;
import app.geometry.NodeList;

final class MemoryCache {

	private final NodeList table;
	private int maxSize;
	private int totalBytes;
	private int accessCount;
	private int lastTrimBytes = 0,
		trimCount = 0;

	public MemoryCache() {
		this.table = new NodeList();
		this.maxSize = 1000;
		this.totalBytes = 0;
		this.accessCount = 0;
	}

	final synchronized int getMaxSize() {
		return maxSize;
	}

	final synchronized int getAccessCount() {
		return accessCount;
	}

	final synchronized ListCursor insert(ClusterNode node, ListCursor what) {

		this.accessCount++;
		this.totalBytes += node.countEntries();

		// With no cursor the node goes to the tail. Otherwise it is added at the cursor, and a
		// copy of the cursor is returned.
		if (what == null) {
			table.addLast(node);
			return table.iterator(table.size() - 1);
		} else {
			what.add(node);
			return what.copy();
		}
	}

	final synchronized ListCursor release(ListCursor what) {

		this.accessCount++;

		if (what != null) {
			// Moves the element at the cursor to the tail, which marks it as most recently used,
			// and returns a cursor to its new position.
			Object node = what.next();
			what.remove();
			table.addLast(node);
			return table.iterator(table.size() - 1);
		} else return null;
	
	}

	final synchronized void trim(int idleCount) throws DatasetException {

		// Skips the work when the total has not changed since the last trim.
		if (lastTrimBytes == totalBytes) return;

		// trimCount is the number of entries that trim always keeps. It jumps to idleCount + 2
		// when idleCount reaches it, and otherwise decays. For example, 20 with idleCount 10 gives
		// (180 + 10) / 10 = 19.
		if (idleCount >= trimCount) trimCount = idleCount + 2;
		else trimCount = (9 * trimCount + idleCount) / 10;

		lastTrimBytes = totalBytes;

		int upperLimit, maxSize = getMaxSize();
		int freeMemory = (int)(Runtime.getRuntime().freeMemory() / 1000L);
		if (freeMemory < 300) { Runtime.getRuntime().gc(); freeMemory = (int)(Runtime.getRuntime().freeMemory() / 1000L); }
		// Free heap is counted in thousands of bytes. Example: maxSize 1000 with 700 free gives
		// min(1500, 1200) = 1200, and the shift below turns that into 1228800.
		if (freeMemory > 300) upperLimit = Math.min(maxSize * 3 / 2, maxSize + (freeMemory - 300) / 2);
		else upperLimit = Math.max(maxSize / 2, maxSize - (300 - freeMemory) / 2);
		upperLimit <<= 10;

		while (totalBytes > upperLimit && table.size() > trimCount) {
			ClusterNode item = (ClusterNode)table.first();
			totalBytes -= item.countEntries();
			item.clearCache();
			item.getParent().detachChild(item);
			table.pop();
		}

	}

	final synchronized void evictOwner(GeoDataset owner) {

		ClusterNode node;
		ListCursor cursor = table.iterator(0);

		while (cursor.hasNext()) {

			node = (ClusterNode)cursor.next();
			if (node.getOwner() != owner) continue;

			cursor.remove();
			totalBytes -= node.countEntries();
			node.clearCache();
			node.getParent().detachChild(node);

		}

	}

}
