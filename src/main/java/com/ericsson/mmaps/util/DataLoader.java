package com.ericsson.mmaps.util;

import app.config.LoadConfig;
import com.ericsson.mmaps.util.job.Job;

/**
 * Loads data from a server using worker threads that process jobs
 * from a job queue.
 */
public abstract class DataLoader {

    /**
     * Event type identifier for image loaded events, set by cache.
     */
    public final static Object IMAGE_EVENT = "DataLoader.IMAGE_EVENT";

    /**
     * Event identifier of the job's stream event.
     */
    public final static Object DEFAULT_TAG = Job.STREAM_EVENT;

    /**
     * Indicates a download is progress
     */
    public final static Object PROGRESS_EVENT = "DataLoader.PROGRESS_EVENT";

    /**
     * Indicates download completion
     */
    public final static Object PROGRESS_DONE_EVENT = "DataLoader.PROGRESS_DONE_EVENT";


    /**
     * Number of worker threads started by the implementation.
     */
    private static int workerCount = 2;
    /**
     * When this is null, the implementation creates its own LoadConfig.
     */
    private static LoadConfig defaultConfig = null;
    private static DataLoaderImpl instance = null;

    /**
     * Prepare the data loader for getting data from a server.
     */
    public static void init() {
        // init does nothing once an instance exists. getInstance calls it while holding the class
        // lock.
        if (instance != null) {
            return;
        }
        // Creating the implementation starts its worker threads at once.
        instance = new DataLoaderImpl(workerCount, defaultConfig);
    }

    /**
     * Constructor used only by the DataLoaderImpl
     */
    DataLoader() {
    }

    /**
     * Returns the data loader, creating it if needed.
     *
     * @return DataLoader.
     */
    public static synchronized DataLoader getInstance() {
        // The loader is created on first use, and again after a shutdown, with new threads.
        if (instance == null) {
            init();
        }
        return instance;
    }

    /**
     * Stop the data loader threads and clean up.
     *
     * @param wait when true, wait for each worker thread to finish.
     */
    public static synchronized void shutdown(boolean wait) {
        if (instance == null) {
            return;
        }
        // The workers stop before the instance is dropped, so isRunning reports false only after
        // stopWorkers returns.
        instance.stopWorkers(wait);
        instance = null;
    }

    /**
     * Whether the data loader is running.
     *
     * @return boolean
     */
    public static synchronized boolean isRunning() {
        return instance != null;
    }

    /**
     * Return a measure on how many bytes that has been downloaded.
     *
     * @return int The amount of bytes that have been downloaded.
     */
    public abstract int getBytesLoaded();

    /**
     * General method to load data from a server.
     *
     * @param prefix    location of the data.
     * @param suffix    optional addition to the location.
     * @param post      true to send the suffix as a POST body instead of a query string.
     * @param receiver  callback that receives the result.
     * @param arg       object passed back to the receiver.
     */
    public abstract void load(String prefix, String suffix, boolean post,
                              EventReceiver receiver, Object arg);

    /**
     * Load data using the given configuration.
     *
     * @param prefix    location of the data.
     * @param suffix    optional addition to the location.
     * @param post      true to send the suffix as a POST body instead of a query string.
     * @param receiver  callback that receives the result.
     * @param arg       object passed back to the receiver.
     * @param aConfig   configuration for the load operation.
     * @param theTag    tag for the request.
     * @param cacheable false to send the request with Cache-Control: no-cache.
     */
    public abstract void loadWithConfig(String prefix, String suffix,
                                        boolean post, EventReceiver receiver, Object arg, LoadConfig aConfig,
                                        String theTag, boolean cacheable);

    /**
     * Load data with the given priority.
     *
     * @param prefix    location of the data.
     * @param suffix    optional addition to the location.
     * @param post      true to send the suffix as a POST body instead of a query string.
     * @param key       tag for the request.
     * @param prio      priority of the request.
     * @param receiver  callback that receives the result.
     * @param arg       object passed back to the receiver.
     */
    public abstract void loadWithPriority(String prefix, String suffix,
                                          boolean post, String key, byte prio, EventReceiver receiver,
                                          Object arg);

    /**
     * Load data with the given priority and configuration.
     *
     * @param prefix    location of the data.
     * @param suffix    optional addition to the location.
     * @param post      true to send the suffix as a POST body instead of a query string.
     * @param key       tag for the request.
     * @param prio      priority of the request.
     * @param receiver  callback that receives the result.
     * @param arg       object passed back to the receiver.
     * @param aConfig   configuration for the load operation.
     * @param cacheable false to send the request with Cache-Control: no-cache.
     */
    public abstract void loadWithPriorityAndConfig(String prefix, String suffix,
                                                   boolean post, String key, byte prio, EventReceiver receiver,
                                                   Object arg, LoadConfig aConfig, boolean cacheable);


    /**
     * Load data with low priority.
     *
     * @param prefix    location of the data.
     * @param suffix    optional addition to the location.
     * @param post      true to send the suffix as a POST body instead of a query string.
     * @param receiver  callback that receives the result.
     * @param arg       object passed back to the receiver.
     */
    public abstract void loadLowPriority(String prefix, String suffix,
                                         boolean post, EventReceiver receiver, Object arg);

    /**
     * Getting the default configuration that is being used by the data loader.
     *
     * @return the default configuration.
     */
    public abstract LoadConfig getDefaultConfig();
}
