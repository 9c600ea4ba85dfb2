/*
 * Opens a remote dataset source and hands out GeoDataset objects that share its tile loader and
 * memory cache. Each construction raises a static open count through init(). init() also starts
 * the shared data loader if it is stopped, and once per class load sets up the class registry and
 * GeoDataset's class cache. release() lowers the count and shuts the loader down when the count
 * reaches zero. close() first closes every open dataset, then stops the loader.
 */
package app.route;

import app.config.LoadConfig;

import com.ericsson.mmaps.util.EventReceiver;

import java.util.Random;
import java.util.Vector;

public final class GeoDatabase {
    public static final Object LOCK;

    private static boolean initialized;
    /**
     * Number of init() calls not yet matched by release(); the data loader is shut down once it
     * falls to zero or below.
     */
    private static int openCount;

    private final TileLoader reader;
    private final String openReply;
    private final Vector datasets;

    private final MemoryCache memoryPool;
    private final LoadConfig environment;

    static {
        LOCK = TileLoader.BUSY_EVENT;
        randomSalt = (new Random()).nextInt();
        initialized = false;
    }

    public static synchronized void init() {
        openCount++;

        if (!com.ericsson.mmaps.util.DataLoader.isRunning()) {
            com.ericsson.mmaps.util.DataLoader.init();
        }

        if (!initialized) {
            ClassRegistry.init();
            GeoDataset.initCache();
            initialized = true;
        }

    }

    private static synchronized void release(boolean forceRelease) {
        if (--openCount <= 0) {
            com.ericsson.mmaps.util.DataLoader.shutdown(true);
        }
    }

    /**
     * Chosen once per class load and passed to every remote loader created here.
     */
    private static final int randomSalt;

    private GeoDatabase(LoadConfig environment, String rootPath, String key, EventReceiver messageReceiver, boolean offline) throws DatasetException {
        this.datasets = new Vector();
        this.memoryPool = new MemoryCache();
        // The count is raised before anything can fail, so each failure path below calls release()
        // to undo it.
        init();

        // Any DatasetException or unchecked exception from here on releases the open count before
        // it propagates. This includes the NullPointerException from a null rootPath.
        try {
            if (environment != null) {
                this.environment = environment;
            } else {
                this.environment = com.ericsson.mmaps.util.DataLoader.getInstance().getDefaultConfig();
            }

            // Only remote datasets can be opened.
            if (!rootPath.startsWith("http")) {
                throw new DatasetException("File" + " access not allowed in this version!");
            } else {
                this.reader = new TileLoaderRemote(rootPath, key, randomSalt, messageReceiver, this.environment, offline);
                this.openReply = this.reader.open();
            }
        } catch (DatasetException ex) {
            release(true);
            throw ex;
        } catch (RuntimeException ex) {
            release(true);
            throw ex;
        }
    }

    public static GeoDatabase open(String url, String key) throws DatasetException {
        return new GeoDatabase(null, url, key, null, false);
    }

    public final void close() {
        // Each GeoDataset.close() calls removeDataset on this owner, so the list shrinks and this
        // loop ends.
        while (this.datasets.size() != 0) {
            ((GeoDataset)this.datasets.elementAt(0)).close();
        }

        int s;
        // A loader in state 1 is left untouched. After stop(), only a loader that was in state 0
        // gives back its open count.
        if ((s = this.reader.getState()) == 1) {
            return;
        }

        this.reader.stop();
        if (s == 0) {
            release(true);
        }
    }

    public final GeoDataset openDataset(String dataSetName) {
        // Datasets open only while the loader reports state 0; otherwise the caller gets null.
        if (this.reader.getState() != 0) {
            return null;
        } else {
            String filePath = this.reader.prefixedKey(dataSetName);
            String filePathWithTimestamp = this.reader.prefixedKey(dataSetName + "_timestamp");

            GeoDataset.checkCharset(this.environment, filePath, filePathWithTimestamp, this.openReply);
            GeoDataset geoDataset;
            (geoDataset = new GeoDataset(dataSetName, this.reader, this.memoryPool)).setOwner(this);

            // The owner is set before this call, which blocks until the root is loaded and throws
            // IllegalArgumentException on failure. So only datasets that opened successfully reach
            // the list.
            geoDataset.open();
            this.datasets.addElement(geoDataset);
            return geoDataset;
        }
    }

    final void removeDataset(GeoDataset dataset) {
        this.datasets.removeElement(dataset);
    }

    public final void setEventReceiver(EventReceiver receiver) {
        this.reader.setEventReceiver(receiver);
    }
}
