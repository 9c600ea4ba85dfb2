/*
 * Fetches dataset roots and map tiles over HTTP through the shared DataLoader, and matches each
 * reply back to the inherited jobs list by identity of the tag it was sent with. open sends a
 * DatabaseOpen request and blocks in wait until event or error parses the reply and sets state and
 * dbHandle; every later request carries that handle. process turns a job in state 2 into a batched
 * DatasetRead query, event attaches the reply stream to a job (state 3), and readTileStream
 * decodes the framed tiles in it, adding child jobs. Server status codes 999990-999999 either
 * start a rate-limited reconnect that requeues work or fail the jobs. Shared state is guarded by
 * synchronizing on this, which is also the monitor used by wait and notifyAll.
 */
package app.route;

import app.config.LoadConfig;
import app.geometry.DecryptingBlockReader;
import app.geometry.LineReader;
import app.geometry.RlibHeaderReader;
import codec.PackedIntDecoder;
import com.b.stream.StreamUtils;
import com.ericsson.mmaps.util.DataLoader;
import com.ericsson.mmaps.util.EventReceiver;
import com.ericsson.mmaps.util.Logger;
import com.ericsson.mmaps.util.ObjectArray;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * Loads tiles from a remote server. Job states kept in status here: 0 wanted, 2 requested, 3
 * reply stream attached, 4 decoded, 5 failed.
 */
final class TileLoaderRemote extends TileLoader implements EventReceiver {
	private static final Logger LOG = Logger.get("ravegeo.TileLoaderRemote");
	/**
	 * Each entry is an Object array of request tag, receiver, dataset and query, held while there
	 * is no handle and resent by flushPending.
	 */
	private final ObjectArray pendingRequests = new ObjectArray();
	private final String key;
	private final String cacheId;
	private final int appId;
	/**
	 * Set when the key spec starts with 'S'; open then swaps an http server url for https.
	 */
	private final boolean secure;
	private final LoadConfig connector;
	/**
	 * When false, open succeeds without contacting the server, requestRoot throws, and process
	 * calls loadNode instead of sending a query.
	 */
	private final boolean online;
	private final String serverUrl;
	/**
	 * Null before the first open reply and during a reconnect; while null, buildTileQuery returns
	 * null and findJobByState holds back state 0 jobs.
	 */
	private String dbHandle = null;
	// The handle a reconnect in progress was sent with.
	private String oldHandle = null;
	/**
	 * Time of the last open reply that set the handle; reconnect does nothing within 60000 ms of
	 * it.
	 */
	private long lastOpenTime = 0;
	private final EventReceiver errorReceiver;
	private boolean closed = false;
	private String replyMessage = "";
	/**
	 * Set after the first caching failure so that later ones are not logged again.
	 */
	private boolean cacheFailureLogged = false;

	/**
	 * Key example: "MSabc,Cxyz" drops the M and splits on commas into "Sabc" and "Cxyz", giving
	 * secure true, key "abc" and cacheId "xyz"; "Pabc" gives secure false, key "abc" and no
	 * cacheId. A null or empty key becomes " ", so key ends up empty and secure false.
	 */
	TileLoaderRemote(String url, String key, int appId, EventReceiver errorReceiver, LoadConfig connector, boolean offline) throws DatasetException {
		super(url, datasetPath(url));
		this.serverUrl = url.substring(0, url.indexOf("geodata/")) + "RaveGeoServer2_0";
		this.errorReceiver = errorReceiver;
		if (key == null || key.length() == 0) {
			key = " ";
		}
		String keySpec = key;
		String cache = null;
		if (key.charAt(0) == 'M') {
			String[] parts = key.substring(1).split(",", -1);
			keySpec = parts[0];
			if (parts.length > 1 && parts[1].charAt(0) == 'C') {
				cache = parts[1].substring(1);
			}
		}
		this.secure = keySpec.charAt(0) == 'S';
		this.key = keySpec.substring(1);
		this.cacheId = cache;
		this.appId = appId;
		this.connector = connector;
		this.online = !offline;
	}

	// Returns the part of the url that follows "/geodata/".
	private static String datasetPath(String url) {
		String dir = "/geodata/";
		int start = url.indexOf(dir) + dir.length();
		if (start < dir.length()) {
			throw new IllegalArgumentException("Illegal url " + url + " (must contain " + dir + ")");
		}
		return url.substring(start);
	}

	@Override
	public final synchronized String open() throws DatasetException {
		this.datasetNames.setSize(0);
		this.replyMessage = "";
		if (this.online) {
			this.state = 1;
			String query = "db=" + this.prefix + "&appid=" + this.appId + "&key=" + this.key;
			// Non-short-circuit & evaluates both sides but gives the same result as &&.
			String baseUrl = this.secure & this.serverUrl.startsWith("http:") ? "https" + this.serverUrl.substring(4) : this.serverUrl;
			DataLoader.getInstance().loadWithConfig(baseUrl + "/DatabaseOpen", query, false, this, "odbid", null, null, false);
			try {
				while (this.getState() == 1) {
					this.wait();
				}
			} catch (InterruptedException interrupted) {
			}
			if (this.getState() != 0) {
				throw new DatasetException("Failed to open " + this.getName() + ": " + this.buffer);
			}
		} else {
			this.state = 0;
		}
		return this.replyMessage;
	}

	@Override
	protected final void onStop() {
		this.closed = true;
		if (this.state != 0) {
			return;
		}
		if (this.online) {
			String query = "handle=" + this.dbHandle;
			String closeUrl = this.serverUrl + "/DatabaseClose";
			DataLoader.getInstance().loadLowPriority(closeUrl, query, false, null, null);
		}
		this.state = 1;
	}

	/**
	 * ISO-8859-1 maps each byte to one char; the platform default charset is the fallback.
	 */
	private static LineReader createReader(InputStream inputStream) {
		try {
			return new LineReader(new InputStreamReader(inputStream, "ISO-8859-1"));
		}
		catch (UnsupportedEncodingException unsupported) {
			return new LineReader(new InputStreamReader(inputStream));
		}
	}

	/**
	 * Reply layout: status line, handle line, comma-separated dataset names, detail lines up to
	 * "<EOM>", then an optional message line. Reaching end of input before "<EOM>" raises an
	 * IOException that clears status, so event treats the reply as not OK.
	 */
	private static void parseOpenReply(InputStream inputStream, StringBuffer status, StringBuffer handle, StringBuffer datasets, StringBuffer details, StringBuffer message) {
		try {
			String line;
			LineReader lineReader = TileLoaderRemote.createReader(inputStream);
			status.append(lineReader.readLine());
			handle.append(lineReader.readLine());
			datasets.append(lineReader.readLine());
			for (line = lineReader.readLine(); !line.equals("<EOM>"); line = lineReader.readLine()) {
				details.append(line);
				if (!lineReader.isEof()) continue;
				throw new IOException("Invalid reply from database open");
			}
			if (!lineReader.isEof()) {
				message.append(lineReader.readLine());
			}
		}
		catch (IOException readError) {
			status.setLength(0);
			LOG.error("Failed to open database", readError);
		}
	}

	@Override
	public final void requestRoot(GeoDataset geoDataset) {
		String name = geoDataset.getName();
		String query = "handle=" + this.dbHandle + "&" + "ds=" + name;
		String tile = tileKey(name, 1, 0);
		if (this.online) {
			DataLoader.getInstance().loadWithPriorityAndConfig(this.serverUrl + "/DatasetOpen", query, false, tile, (byte)1, this, geoDataset, this.connector, false);
		} else {
			throw new RuntimeException("offline and no data in getRoot");
		}
	}

	// Reopens the database with the old handle, at most once a minute.
	private synchronized void reconnect() {
		if (!this.online) {
			return;
		}
		if (this.dbHandle == null) {
			return;
		}
		if (System.currentTimeMillis() - this.lastOpenTime <= 60000) return;
		String query = "db=" + this.prefix + "&appid=" + this.appId + "&key=" + this.key + "&oldhandle=" + this.dbHandle;
		this.oldHandle = this.dbHandle;
		this.dbHandle = null;
		DataLoader.getInstance().load(this.serverUrl + "/DatabaseOpen", query, false, this, "rdbid");
	}

	// Resends queued requests with the current database handle.
	private synchronized void flushPending() {
		try {
			for (int i = 0; i < this.pendingRequests.size(); ++i) {
				Object[] request = (Object[])this.pendingRequests.get(i);
				GeoDataset geoDataset = (GeoDataset)request[2];
				String query = (String)request[3];
				if (geoDataset != null && query == null) {
					this.requestRoot(geoDataset);
				} else {
					String handle = this.dbHandle;
					String marker = "handle=";
					int start = query.indexOf(marker) + marker.length();
					int end = query.indexOf("&", start);
					String head = query.substring(0, start);
					String tail = query.substring(end);
					String renewed = head + handle + tail;
					DataLoader.getInstance().loadLowPriority(this.serverUrl + "/DatasetDynamic", renewed, false, this, request);
				}
			}
		}
		finally {
			this.pendingRequests.clear();
		}
	}

	/**
	 * With a handle present the whole queue, this entry included, is resent at once; otherwise it
	 * waits for a successful reconnect.
	 */
	private synchronized void queueRequest(Object requestTag, EventReceiver eventReceiver, GeoDataset geoDataset, String query) {
		this.pendingRequests.add(new Object[]{requestTag, eventReceiver, geoDataset, query});
		if (this.dbHandle != null) {
			this.flushPending();
		}
	}

	// Codes 999990-999999 are server status replies instead of data sizes.
	private boolean handleErrorCode(int code, Object requestTag, EventReceiver eventReceiver, GeoDataset geoDataset, String query) {
		boolean noQuery = query == null;
		if (code < 999990 || code > 999999) {
			return false;
		}
		if (code == 999996 || code == 999998 && !noQuery) {
			this.reconnect();
			this.queueRequest(requestTag, eventReceiver, geoDataset, query);
		} else if (eventReceiver != null) {
			eventReceiver.error(GEODATA_EVENT, requestTag, null, "Failed to load data");
		} else {
			geoDataset.setError(code == 999997 ? "Not found" : "code=" + code);
		}
		if (requestTag == null) {
			tileKey(geoDataset.getName(), 1, 0);
		}
		return true;
	}

	@Override
	protected final void onLoaded(TreeNode treeNode) {
		String name = treeNode.getOwner().getName();
		while (treeNode != null) {
			tileKey(name, treeNode.getTileX(), treeNode.getTileY());
			treeNode = (TreeNode)treeNode.getParent();
		}
	}

	/**
	 * Returns null without a handle. Otherwise batches this job with other state 0 jobs of the
	 * same wanted range, skipping children already loaded, and marks each batched job 2 with the
	 * shared requestRange. Example start:
	 * "handle=H&ds=roads&v=3&bounds=0+0+10+10&level=2&tileinfo=" followed by seven numbers per
	 * tile.
	 */
	private synchronized String buildTileQuery(TileKey tileKey) {
		if (this.dbHandle == null) {
			return null;
		}
		// range is the wanted range shared by all jobs made for it. requestRange becomes this request's
		// range and is the tag that matches the reply in event.
		RangeState range = tileKey.range;
		StringBuffer query = new StringBuffer(200);
		query.append("handle=");
		query.append(this.dbHandle);
		query.append('&');
		query.append("ds=");
		query.append(tileKey.owner.getOwner().getName());
		query.append('&');
		int version = tileKey.owner.getOwner().getDatasetVersion();
		// A zero dataset version leaves out the v parameter.
		if (version != 0) {
			query.append("v=");
			query.append(version);
			query.append('&');
		}
		query.append("bounds=");
		query.append(range.startIndices[0]);
		query.append('+');
		query.append(range.startIndices[1]);
		query.append('+');
		query.append(range.endIndices[0]);
		query.append('+');
		query.append(range.endIndices[1]);
		query.append('&');
		query.append("level=");
		query.append(range.level);
		query.append('&');
		query.append("tileinfo=");
		RangeState requestRange = new RangeState();
		requestRange.level = range.level;
		requestRange.startIndices = range.startIndices;
		requestRange.endIndices = range.endIndices;
		tileKey.requestRange = requestRange;
		int count = 0;
		for (int i = 0; i < this.jobs.size(); ++i) {
			TileKey job = (TileKey)this.jobs.get(i);
			if (job.range == range && (job.status == 0 || job == tileKey)) {
				TreeNode node = job.owner;
				int dimension = node.getDimensionCount();
				short child = node.findChild(job.tileX, job.tileY);
				if (node.getChildAt(child) != null) {
					continue;
				}
				int[] maxCorner = new int[dimension];
				node.getMaxCorner(child, maxCorner);
				int[] minCorner = new int[dimension];
				node.getMinCorner(child, minCorner);
				if (count > 0) {
					query.append("+");
				}
				// Each batched tile adds seven numbers: max corner x and y, min corner x and y,
				// node level minus one, tile x, tile y.
				query.append(maxCorner[0]);
				query.append('+');
				query.append(maxCorner[1]);
				query.append('+');
				query.append(minCorner[0]);
				query.append('+');
				query.append(minCorner[1]);
				query.append('+');
				query.append(node.getNodeLevel() - 1);
				query.append('+');
				query.append(job.tileX);
				query.append('+');
				query.append(job.tileY);
				job.status = 2;
				job.requestRange = requestRange;
				++count;
			}
			// Checked after each job, so a query carries at most 25 tiles.
			if (count >= 25) {
				break;
			}
		}
		return query.toString();
	}

	@Override
	protected final TileKey findJobByState(int state) {
		if (this.online && state == 0 && this.dbHandle == null) {
			return null;
		}
		return super.findJobByState(state);
	}

	/**
	 * For a decoded node, when either range reaches below its level, creates jobs for missing
	 * children that overlap: those inside the sent request range get status 2, since their tiles
	 * are expected later in the same stream, and the rest overlapping only the wanted range get
	 * status 0. A job with the same key is replaced, so the list holds no duplicates.
	 */
	private synchronized void addChildJobs(ClusterNode clusterNode, TileKey tileKey) {
		int priority;
		TreeNode node = (TreeNode)clusterNode;
		RangeState range = tileKey.range;
		RangeState requestRange = tileKey.requestRange;
		if (clusterNode != null && (range.level < node.getNodeLevel() || requestRange.level < node.getNodeLevel())) {
			int dimension = node.getDimensionCount();
			for (short child = 0; child < node.getChildCount(); child++) {
				if (node.getChildAt(child) != null) {
					continue;
				}
				int[] maxCorner = new int[dimension];
				int[] minCorner = new int[dimension];
				node.getMaxCorner(child, maxCorner);
				node.getMinCorner(child, minCorner);
				int status;
				if (requestRange.level < node.getNodeLevel() && EdgeGeometry.overlaps(requestRange.startIndices, requestRange.endIndices, maxCorner, minCorner)) {
					status = 2;
				} else {
					if (range.level >= node.getNodeLevel() || !EdgeGeometry.overlaps(range.startIndices, range.endIndices, maxCorner, minCorner)) {
						continue;
					}
					status = 0;
				}
				TileKey job = new TileKey(node, node.getFirstValue(child), node.getSecondValue(child), child);
				job.range = range;
				job.requestRange = status == 2 ? requestRange : null;
				job.status = status;
				int index = 0;
				while (index < this.jobs.size()) {
					TileKey existing = (TileKey)this.jobs.get(index);
					if (existing.sameKey(job)) break;
					++index;
				}
				if (index == this.jobs.size()) {
					this.jobs.add(job);
				} else {
					this.jobs.set(index, job);
				}
			}
		}
		// A lower priority than the range's stored one resets the range.
		if ((priority = this.computePriority(range)) < range.priority) {
			range.priority = (short)priority;
			range.reset();
		}
	}

	/**
	 * Decodes the matched job's child from the tile bytes into the tree, marks the job 4, adds
	 * jobs for its children and returns its tile key.
	 */
	private final String decodeTile(byte[] data, int length, int tileX, int tileY, GeoDataset geoDataset) throws DatasetException {
		PackedIntDecoder packedIntDecoder = new PackedIntDecoder(data, length);
		TileKey tileKey = null;
		// Only a job whose request is out (requestRange set) and whose tile and dataset match takes the
		// data. Other tiles are dropped by returning null. Decoding runs outside the lock.
		synchronized (this) {
			for (int i = 0; i < this.jobs.size(); ++i) {
				tileKey = (TileKey)this.jobs.get(i);
				boolean sameY = tileKey.tileY == tileY;
				boolean sameX = tileKey.tileX == tileX;
				boolean sameDataset = tileKey.owner.getOwner() == geoDataset;
				boolean requested = tileKey.requestRange != null;
				if (sameY && sameX && sameDataset && requested) break;
				tileKey = null;
			}
			if (tileKey == null) {
				return null;
			}
		}
		ClusterNode clusterNode = tileKey.owner.getChild(tileKey.childIndex, packedIntDecoder);
		tileKey.source = (TreeNode)clusterNode;
		tileKey.status = 4;
		this.addChildJobs(clusterNode, tileKey);
		this.freeMemoryIfNeeded();
		return tileKey(tileKey.owner.getOwner().getName(), tileKey.tileX, tileKey.tileY);
	}

	/**
	 * The stream is a series of frames, each a 10-byte header and a body of the size readTag
	 * gives, with the tile x and y taken from readSize and readCount. A short header ends the
	 * loop; a status code ends it early. A size outside 0 to 200000 or a short body throws, and
	 * process then marks the job 5.
	 */
	private void readTileStream(TileKey tileKey) throws IOException, DatasetException {
		InputStream inputStream = tileKey.stream;
		byte[] header = new byte[10];
		while (true) {
			if (RlibHeaderReader.readHeader(inputStream, header) == 10) {
				int size = RlibHeaderReader.readTag(header);
				if (this.handleStatusCode(tileKey, size)) {
					inputStream.close();
					return;
				}
				if (size < 0 || size > 200000) {
					throw new DatasetException("Read failed. Illegal data.");
				}
				byte[] data = new byte[size];
				if (StreamUtils.readFully(inputStream, data, size) != size) {
					throw new DatasetException("Read failed");
				}
				String loaded = this.decodeTile(data, size, RlibHeaderReader.readSize(header), RlibHeaderReader.readCount(header), tileKey.owner.getOwner());
				if (loaded == null) continue;
				// Failures in this caching step are logged, at most once except for out of memory,
				// and do not stop reading the stream.
				try {
					if (this.cacheId != null) {
						DecryptingBlockReader.decryptKeyed(data, tileKey.owner.getOwner().getName(), tileKey.tileX, tileKey.tileY, this.key);
					}
					this.onLoaded(tileKey.owner);
				}
				catch (OutOfMemoryError outOfMemory) {
					LOG.error("TileLoader failed to cache", outOfMemory);
				}
				catch (Throwable failure) {
					if (!this.cacheFailureLogged) {
						LOG.error("TileLoader failed to cache", failure);
					}
					this.cacheFailureLogged = true;
				}
				continue;
			}
			break;
		}
		inputStream.close();
		// A job still at 3 when the stream ends never had its own tile in it, so it is failed.
		if (tileKey.status == 3) {
			LOG.warning("TileLoader invalid status");
			tileKey.status = 5;
		}
		tileKey.stream = null;
	}

	@Override
	protected final void process(TileKey tileKey) throws IOException, DatasetException {
		try {
			switch (tileKey.status) {
			    case 0:
			    case 1:
			    case 4:
			    default:
			    	return;
			    case 2: {
					tileKey(tileKey.owner.getOwner().getName(), tileKey.tileX, tileKey.tileY);
					if (this.cacheId != null) {
						DecryptingBlockReader.decryptKeyed(null, tileKey.owner.getOwner().getName(), tileKey.tileX, tileKey.tileY, this.key);
					}
					this.onLoaded(tileKey.owner);
					if (this.online) {
						String readUrl = this.serverUrl + "/DatasetRead";
						String query = this.buildTileQuery(tileKey);
						RangeState requestRange = tileKey.requestRange;
						// With no handle nothing is sent and the job goes back to 0, to be taken again
						// once the reconnect brings a handle.
						if (query == null) {
							tileKey.status = 0;
							return;
						}
						// The flag passed is true only for queries longer than 200 characters;
						// requestRange is the tag event and error use to find the batched jobs.
						DataLoader.getInstance().load(readUrl, query, query.length() > 200, this, requestRange);
						return;
					}
					// Offline, the tile is loaded locally without a query.
					this.loadNode(tileKey, null);
					return;
				}
			    case 3: {
					this.readTileStream(tileKey);
				}
			}
		}
		catch (Throwable failure) {
			tileKey.status = 5;
			if (tileKey.stream != null) {
				tileKey.stream.close();
				tileKey.stream = null;
			}
			LOG.error("TileLoader", failure);
		}
	}

	/**
	 * Every job not yet decoded becomes 5 and every attached stream is closed, whatever the job's
	 * state.
	 */
	private synchronized void failPendingJobs() {
		for (int i = 0; i < this.jobs.size(); ++i) {
			TileKey tileKey = (TileKey)this.jobs.get(i);
			if (tileKey.status != 4) {
				tileKey.status = 5;
			}
			if (tileKey.stream == null) continue;
			try {
				tileKey.stream.close();
			}
			catch (IOException ignored) {
			}
			tileKey.stream = null;
		}
	}

	/**
	 * 999996 starts a reconnect and puts all jobs of the same request back to 0 so they are sent
	 * again once a new handle arrives; any other code in the range fails all pending jobs.
	 * Returning true tells readTileStream to close the stream.
	 */
	private boolean handleStatusCode(TileKey tileKey, int code) {
		if (code < 999990) return false;
		if (code > 999999) {
			return false;
		}
		if (code == 999996) {
			this.reconnect();
			synchronized (this) {
				for (int i = 0; i < this.jobs.size(); ++i) {
					TileKey job = (TileKey)this.jobs.get(i);
					if (job.requestRange == tileKey.requestRange) {
						job.status = 0;
					}
				}
			}
		} else {
			this.failPendingJobs();
			LOG.error("createTile: " + code);
		}
		return true;
	}

	/**
	 * Tags are compared by identity; "odbid" and "rdbid" are interned literals, so they match the
	 * same constants passed to the loader. Streams from the default source are tile replies tagged
	 * with a requestRange or open replies; a GeoDataset tag carries root bytes and an Object[] tag
	 * carries a dynamic reply.
	 */
	public final void event(Object source, Object tag, Object data, Object payload) {
		if (source == DataLoader.DEFAULT_TAG) {
			if (tag != "odbid" && tag != "rdbid") {
				synchronized (this) {
					boolean found = false;
					int size = this.jobs.size();
					for (int i = 0; i < size; ++i) {
						TileKey tileKey = (TileKey)this.jobs.get(i);
						// Jobs batched into one request share requestRange. The stream goes to the first
						// of them, and decodeTile marks the rest as their tiles arrive.
						if (tileKey.requestRange != tag) {
							continue;
						}
						if (tileKey.status != 2) {
							LOG.warning("TileLoader wrong status 2");
						}
						tileKey.stream = (InputStream)payload;
						tileKey.status = 3;
						found = true;
						break;
					}
					if (!found) {
						LOG.warning("TileLoader, missing matching job");
						try {
							((InputStream)payload).close();
						}
						catch (IOException ignored) {
						}
					}
					// Wakes the worker waiting for a job to reach state 3, and any caller blocked
					// in open.
					this.notifyAll();
					return;
				}
			}
			InputStream inputStream = (InputStream)payload;
			try {
				boolean reconnect = tag == "rdbid";
				StringBuffer status = new StringBuffer();
				StringBuffer handle = new StringBuffer();
				StringBuffer datasets = new StringBuffer();
				StringBuffer message = new StringBuffer();
				// A reconnect's detail lines are not kept; buffer holds those of the first open.
				TileLoaderRemote.parseOpenReply(inputStream, status, handle, datasets, reconnect ? new StringBuffer() : this.buffer, message);
				this.replyMessage = message.toString();
				synchronized (this) {
					// Only the first open sets state and wakes open. A reconnect renews the
					// handle only when it succeeds, and then resends queued requests.
					if (!reconnect) {
						// The first open stores whatever handle line came back and the time, even
						// when status is not OK.
						this.dbHandle = handle.toString();
						this.lastOpenTime = System.currentTimeMillis();
						String result = status.toString();
						if (result.equals("OK")) {
							// Example: "roads,,rivers" adds roads and rivers; empty names are
							// skipped.
							String[] names = datasets.toString().split(",", -1);
							for (int i = 0; i < names.length; ++i) {
								String name = names[i];
								if (name.length() <= 0) continue;
								this.datasetNames.addElement(name);
							}
							this.state = 0;
						} else if (result.equals("AccessDenied")) {
							this.state = 3;
						} else {
							this.state = 2;
						}
						this.notifyAll();
					} else if (status.toString().equals("OK")) {
						this.dbHandle = handle.toString();
						this.lastOpenTime = System.currentTimeMillis();
						// Wakes the worker for the jobs held back while the handle was missing.
						this.notifyAll();
					}
				}
				// A reconnect that did not succeed is handled as a failed request.
				if (reconnect) {
					if (status.toString().equals("OK")) {
						this.flushPending();
					} else {
						this.error(source, tag, data, "Reconnect failed: " + status);
					}
				}
			}
			finally {
				try {
					inputStream.close();
				}
				catch (IOException closeError) {
					LOG.error("Failed to close InputStream in TileLoader", closeError);
				}
			}
			return;
		}
		if (tag instanceof GeoDataset) {
			byte[] bytes = (byte[])payload;
			GeoDataset geoDataset = (GeoDataset)tag;
			int size = RlibHeaderReader.readTag(bytes);
			if (!this.handleErrorCode(size, null, null, geoDataset, null)) {
				// The body starts after the 10-byte header and must fit in the array; with 110
				// bytes, size 100 fits and 101 is rejected.
				if (size < 0 || size > 200000 || size > bytes.length - 10) {
					geoDataset.setError("Illegal tile size");
					return;
				}
				byte[] tile = new byte[size];
				System.arraycopy(bytes, 10, tile, 0, size);
				geoDataset.load(new PackedIntDecoder(tile, size));
			}
			return;
		}
		if (tag instanceof Object[]) {
			byte[] bytes = (byte[])payload;
			Object[] request = (Object[])tag;
			Object requestTag = request[0];
			EventReceiver eventReceiver = (EventReceiver)request[1];
			GeoDataset geoDataset = (GeoDataset)request[2];
			String query = (String)request[3];
			// A dynamic reply decodes child 0 of the dataset's root, sets it as pending root and
			// then notifies the receiver.
			if (!this.handleErrorCode(RlibHeaderReader.readTag(bytes), requestTag, eventReceiver, geoDataset, query)) {
				PackedIntDecoder packedIntDecoder = new PackedIntDecoder(bytes, bytes.length);
				try {
					packedIntDecoder.reset();
				}
				catch (DatasetException resetError) {
					LOG.error("TileLoaderRemote, connector.offset throw", resetError);
					if (eventReceiver != null) {
						eventReceiver.error(GEODATA_EVENT, requestTag, null, "Failed to load data");
					}
					return;
				}
				TreeNode root = (TreeNode)geoDataset.getRoot();
				try {
					geoDataset.setPendingRoot(root.getChild((short)0, packedIntDecoder));
				}
				catch (DatasetException loadError) {
					eventReceiver.error(GEODATA_EVENT, requestTag, null, "Failed to load data");
					LOG.error("Failed to load dynamic tile", loadError);
					return;
				}
				if (eventReceiver != null) {
					eventReceiver.event(GEODATA_EVENT, requestTag, null, null);
				}
			}
		}
	}

	/**
	 * Dispatches on the tag the failed request was sent with.
	 */
	public final void error(Object source, Object tag, Object data, String message) {
		if (tag == "rdbid") {
			LOG.error("Failed to reconnect!");
			// closed is checked again after the error receiver runs, since that call may stop the
			// loader.
			if (this.closed) return;
			if (this.errorReceiver != null) this.errorReceiver.error("reconnect error", null, null, message);
			if (this.closed) return;
			synchronized (this) {
				// Puts back the handle reconnect cleared, so that it asks again.
				this.dbHandle = this.oldHandle;
				// A failure does not update lastOpenTime, so the one-minute check that let the
				// first attempt through lets this retry through too.
				this.reconnect();
			}
			return;
		}
		if (tag instanceof GeoDataset) {
			((GeoDataset)tag).setError(message);
			return;
		}
		// A failed tile read fails the jobs it carried, so completeFor drops them and a later
		// query asks again.
		if (tag instanceof RangeState) {
			synchronized (this) {
				for (int i = 0; i < this.jobs.size(); ++i) {
					TileKey tileKey = (TileKey)this.jobs.get(i);
					if (tileKey.requestRange == tag && tileKey.status == 2) {
						tileKey.status = 5;
					}
				}
			}
			return;
		}
		if (tag instanceof Object[]) {
			Object[] request = (Object[])tag;
			if (request[1] != null) {
				((EventReceiver)request[1]).error(GEODATA_EVENT, request[0], null, message);
			} else {
				((GeoDataset)request[2]).setError(message);
			}
			return;
		}
		// Any other tag except "odbid" is ignored.
		if (tag != "odbid") return;
		synchronized (this) {
			// The message becomes the text of the exception thrown by open.
			this.buffer.setLength(0);
			this.buffer.append(message);
			// State 2 makes open throw with this message once it wakes.
			this.state = 2;
			this.notifyAll();
			return;
		}
	}
}
