/*
 * Runs one worker thread that loads cluster tiles described by TileKey jobs kept in a shared list.
 * Callers add jobs through submit, which starts the worker the first time jobs are actually added;
 * run then takes jobs with nextJob and hands them to the abstract process. loadNode marks a job
 * loaded and queues jobs for children that overlap the job's range, and completeFor, called for a
 * dataset, attaches loaded nodes to their parents and removes finished jobs. stop ends the loop
 * and waits for the worker.
 */
package app.route;

import app.geometry.BlockReader;
import com.ericsson.mmaps.util.EventReceiver;
import com.ericsson.mmaps.util.Logger;
import com.ericsson.mmaps.util.ObjectArray;

import java.io.IOException;
import java.util.Vector;

/**
 * Background loader. status on a TileKey is its job state: 0 queued, 2 taken by the worker, 3
 * handed to the worker again on every pass, 4 loaded, 5 discarded. All job-list changes happen
 * under this object's lock.
 */
public abstract class TileLoader implements Runnable {
	private static final Logger log = Logger.get("ravegeo.TileLoader");
	private final String name;
	private EventReceiver eventReceiver = null;
	protected final String prefix;
	private final Thread worker;
	private boolean running = false;
	protected final ObjectArray jobs = new ObjectArray();
	public static final Object BUSY_EVENT = new String("TileLoader.BUSY_EVENT");
	public static final Object GEODATA_EVENT = new String(
			"TileLoader.GEODATA_EVENT");
	/**
	 * Starts at 1 and stop sets it back to 1.
	 */
	protected int state = 1;
	protected final Vector datasetNames = new Vector();
	protected final StringBuffer buffer = new StringBuffer();

	/**
	 * A failure while creating the worker thread is reported as a DatasetException.
	 */
	TileLoader(String name, String prefix) throws DatasetException {
		try {
			this.name = name;
			this.prefix = prefix;
			this.worker = new Thread(this, "TileLoader");
		} catch (IllegalArgumentException e) {
			throw new DatasetException(e.getMessage());
		}
	}

	public final String getName() {
		return this.name;
	}

	protected void onStop() {
	}

	public final int getState() {
		return this.state;
	}

	public final void setEventReceiver(EventReceiver receiver) {
		this.eventReceiver = receiver;
	}

	public abstract void requestRoot(GeoDataset geo);

	/**
	 * onStop runs before the lock is taken; notifyAll wakes a worker blocked in nextJob so it sees
	 * running false and leaves run, which join waits for.
	 */
	public final void stop() {
		this.onStop();
		synchronized (this) {
			this.running = false;
			this.notifyAll();
		}
		try {
			this.worker.join();
		} catch (InterruptedException localInterruptedException) {
		}
		this.state = 1;
	}

	protected void onLoaded(TreeNode cluster) {
	}

	public final synchronized void completeFor(GeoDataset geodata) {
		int i;
		TileKey key;
		// Stepping i back after each removal keeps the loop from skipping the next job; discarded
		// jobs are removed whatever dataset they belong to.
		for (i = 0; i < this.jobs.size(); ++i) {
			// state 4: loaded and waiting to be attached; state 5: discarded
			if (((key = (TileKey) this.jobs.get(i)).status == 4)
					&& key.owner.getOwner() == geodata) {
				// The job is removed afterwards whether or not attachChild accepted the node.
				key.owner.attachChild(key.source, key.childIndex,
						key.owner.getOwner().getMemoryManager());
				if (key.source instanceof SimpleTile) {
					((SimpleTile) key.source).buildOutline();
				}
				this.onLoaded(key.source);
				this.jobs.remove(i);
				--i;
				continue;
			}
			if (key.status == 5) {
				this.jobs.remove(i);
				--i;
			}
		}
	}

	/**
	 * Starts from the range's level and raises it to the node level of any job not yet loaded
	 * whose range is this one or overlaps it, so level 3 with an overlapping queued job of node
	 * level 5 gives 5.
	 */
	protected final int computePriority(RangeState state) {
		int l = state.level;
		TileKey key;
		for (int i = 0; i < this.jobs.size(); ++i) {
			if ((key = (TileKey) this.jobs.get(i)).status != 4
					&& (key.range == state || EdgeGeometry.overlaps(
							state.startIndices, state.endIndices,
							key.range.startIndices, key.range.endIndices))) {
				l = Math.max(l, key.owner.getNodeLevel());
			}
		}
		return l;
	}

	/**
	 * Submitting a range again drops its still-queued jobs, so it replaces them. Jobs already
	 * taken or loaded stay. An empty array only sets level and priority on the given range and
	 * returns it, which may be null.
	 */
	public final RangeState submit(ObjectArray array, int level,
			int[] startIndices, int[] endIndices, RangeState range) {
		boolean added = false;
		RangeState result;
		synchronized (this) {
			if (array.size() == 0) {
				if (range != null) {
					range.priority = (range.level = (short) level);
				}
				return range;
			}
			(result = range == null ? new RangeState() : range).level = (short) level;
			result.priority = 20;
			result.startIndices = startIndices;
			result.endIndices = endIndices;
			for (int i = 0; i < this.jobs.size(); ++i) {
				TileKey tkey;
				if (((tkey = (TileKey) this.jobs.get(i)).status == 0)
						&& (tkey.range == result)) {
					this.jobs.remove(i);
					--i;
				}
			}
			for (int j = 0; j < array.size(); ++j) {
				int k;
				// Duplicates are found with equals against jobs in every state, so a tile already
				// queued, taken or loaded is not added twice.
				for (k = 0; k < this.jobs.size()
						&& (!this.jobs.get(k).equals(array.get(j))); ++k) {
				}
				if (k == this.jobs.size()) {
					TileKey tkey;
					TreeNode cluster = (tkey = (TileKey) array.get(j)).owner;
					// findChild throws IllegalArgumentException when the tile is not in its owner,
					// and that leaves submit.
					if (cluster.getChildAt(cluster.findChild(tkey.tileX,
							tkey.tileY)) == null) {
						tkey.range = result;
						tkey.status = 0;
						this.jobs.add(tkey);
						added = true;
					}
				}
			}
			result.priority = (short) this.computePriority(result);
		}
		if (added == false) {
			return result;
		}
		synchronized (this) {
			// A worker that stop ended is not started again.
			if (!this.running && this.worker.getState() == Thread.State.NEW) {
				this.running = true;
				this.worker.setPriority(1);
				this.worker.start();
			}
			this.notifyAll();
		}
		return result;
	}

	/**
	 * Returns the first job in list order with the given status; called only from synchronized
	 * methods.
	 */
	protected TileKey findJobByState(int code) {
		int l = this.jobs.size();
		TileKey tk;
		for (int i = 0; i < l; ++i) {
			if ((tk = (TileKey) this.jobs.get(i)).status == code) {
				return tk;
			}
		}
		return null;
	}

	/**
	 * Queued jobs come first and are marked taken; a status 3 job is returned unchanged, so the
	 * same job comes back on every call until its status changes. BUSY_EVENT with FALSE is sent
	 * before waiting and with TRUE after waking, both while holding the lock.
	 */
	private synchronized TileKey nextJob() {
		try {
			TileKey tk;
			while (this.running) {
				if ((tk = this.findJobByState(0)) != null) {
					tk.status = 2;
					return tk;
				}
				TileKey job;
				if ((job = this.findJobByState(3)) != null) {
					return job;
				}
				if (this.eventReceiver != null) {
					this.eventReceiver.event(BUSY_EVENT, this, null,
							Boolean.FALSE);
				}
				this.wait();
				if (this.eventReceiver != null) {
					this.eventReceiver.event(BUSY_EVENT, this, null,
							Boolean.TRUE);
				}
			}
			return null;
		} catch (InterruptedException ie) {
			if (this.running == true) {
				log.error("TileLoader intterrupted while waiting for jobs", ie);
			}
			return null;
		}
	}

	protected abstract void process(TileKey tilekey) throws IOException,
			DatasetException;

	/**
	 * Child jobs are queued only while the loaded node's level is above the range's level, and
	 * only for missing children whose corner box overlaps the range.
	 */
	private synchronized void addChildJobs(ClusterNode parent, TileKey key) {
		TreeNode te = (TreeNode) parent;
		RangeState rangestate = key.range;
		TileKey tk;
		int dimension;
		int[] maxCorner, minCorner;
		int i, j, k;
		if ((parent != null) && (rangestate.level < te.getNodeLevel())) {
			dimension = te.getDimensionCount();
			for (short s = 0; s < te.getChildCount(); ++s) {
				if (te.getChildAt(s) == null) {
					maxCorner = new int[dimension];
					minCorner = new int[dimension];
					te.getMaxCorner(s, maxCorner);
					te.getMinCorner(s, minCorner);
					if (EdgeGeometry.overlaps(rangestate.startIndices,
							rangestate.endIndices, maxCorner, minCorner)) {
						j = te.getFirstValue(s);
						k = te.getSecondValue(s);
						short index = te.findChild(j, k);
						(tk = new TileKey(te, j, k, index)).range = rangestate;
						tk.status = 0;
						this.jobs.add(tk);
					}
				}
			}
		}
		// The range is reset only when its priority drops.
		if ((i = this.computePriority(rangestate)) < rangestate.priority) {
			rangestate.priority = (short) i;
			rangestate.reset();
		}
	}

	protected final void freeMemoryIfNeeded() {
		// Does nothing while more than 350000 bytes of heap are free, or while fewer than 8 jobs
		// are loaded.
		if (Runtime.getRuntime().freeMemory() > 350000L) {
			return;
		}
		TileKey parent = null;
		TileKey fork = null;
		int forkIndex = 0;
		int count = 0;
		int l;
		synchronized (this) {
			l = this.jobs.size();
			TileKey tk;
			for (int i = 0; i < l; ++i) {
				if ((tk = (TileKey) this.jobs.get(i)).status == 4) {
					++count;
					if (parent == null) {
						parent = tk;
					}
					// parent is the first loaded job and fork the last loaded job sharing its
					// range.
					if (tk.range == parent.range) {
						fork = tk;
						forkIndex = i;
					}
				}
			}
		}
		if (count < 8) {
			return;
		}
		synchronized (this) {
			parent.range.priority = (short) this.computePriority(parent.range);
			parent.range.reset();
		}
		try {
			// The sleep runs outside the lock so completeFor and the worker can change the list
			// meanwhile.
			Thread.sleep(800);
		} catch (InterruptedException localInterruptedException) {
		}
		synchronized (this) {
			// drop the job unless the list was changed meanwhile
			if (this.jobs.size() > forkIndex
					&& this.jobs.get(forkIndex) == fork
					&& this.jobs.size() >= l) {
				this.jobs.remove(fork);
			}
		}
	}

	protected final void loadNode(TileKey key, BlockReader reader)
			throws DatasetException {
		// Status 4 leaves the node for completeFor to attach; child jobs are queued before memory
		// is checked.
		ClusterNode cluster = key.owner.getChild(key.childIndex, reader);
		key.source = (TreeNode) cluster;
		key.status = 4;
		this.addChildJobs(cluster, key);
		this.freeMemoryIfNeeded();
	}

	public final String tileKey(String key, int x, int y) {
		return this.prefixedKey(key) + '_' + x + '_' + y;
	}

	/**
	 * Underscores inside prefix and key become hyphens, so underscores separate only the fields:
	 * prefix "a_b", key "c", x 3 and y 4 give "a-b_c_3_4".
	 */
	public final String prefixedKey(String key) {
		return this.prefix.replace('_', '-') + '_' + key.replace('_', '-');
	}

	public void run() {
		TileKey key;
		while (this.running) {
			try {
				// A null job only repeats the loop, which then checks running again; any Throwable
				// from process is logged and the worker goes on.
				if ((key = this.nextJob()) == null) {
					continue;
				}
				this.process(key);
			} catch (Throwable throwable) {
				log.error("TileLoader", throwable);
			}
		}
	}

	public abstract String open() throws DatasetException;
}
