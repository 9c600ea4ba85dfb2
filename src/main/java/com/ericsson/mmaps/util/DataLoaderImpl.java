package com.ericsson.mmaps.util;

import app.route.StreamSource;
import app.config.LoadConfig;
import com.ericsson.mmaps.util.job.FifoJobQueue;
import com.ericsson.mmaps.util.job.Job;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Class responsible for getting data from server.
 * Requests are queued and executed by worker threads.
 */
final class DataLoaderImpl extends DataLoader {
	private static final Logger logger = Logger.get("ravegeo.misc.DataLoaderImpl");

	private final Thread[] threads;
	private final FifoJobQueue queue;
	/**
	 * Maps a job key to the job being downloaded for it. Guarded by this.
	 */
	private final Hashtable inFlight = new Hashtable();
	private final LoadConfig config;
	/**
	 * Number of bytes loaded.
	 */
	private int bytesLoaded = 0;
	/**
	 * Total number of bytes loaded.
	 */
	private int totalBytes = 0;

	/**
	 * Class constructor that starts the worker threads.
	 * @param workerCount The number of worker threads to start.
	 * @param aConfig The default configuration; a new one is created if null.
	 */
	DataLoaderImpl(int workerCount, LoadConfig aConfig) {
		queue = new FifoJobQueue();
		threads = new Thread[workerCount];
		for (int i = 0; i < workerCount; i++) {
			threads[i] = new Thread(new Runnable() {
				public final void run() {
					while (true) {
						try {
							// A null job ends this worker's loop, and so the thread.
							Job request = nextRequest();
							if (request == null) {
								break;
							}
							StreamSource urlc = null;
							InputStream in = null;

							try {
								Object[] res = openStream(request);
								urlc = (StreamSource) res[0];
								in = (InputStream) res[1];
								ByteArrayOutputStream baos = new ByteArrayOutputStream(
										4000);
								copyStream(urlc, in, baos);
								// copyStream has already closed both the stream and the source, so
								// the references are cleared to keep the finally block from
								// closing them again.
								urlc = null;
								in = null;
								byte[] data = baos.toByteArray();
								baos.close();
								// Delivers the data and removes the key from inFlight, so a later
								// request for the same key is downloaded again.
								finishWithBytes(request, data);
							} catch (SecurityException e) {
								logger.warning("Security exception in data loader, err:" + e);
								finishWithMessage(request, "Communication failure due to security restrictions");
							} catch (IOException e) {
								logger.warning("Failed to load:" + request.prefix + " err: " + e);
								finishWithMessage(request, e.getMessage());
							} catch (Throwable e) {
								logger.error("Failed to load:" + request.prefix + " err: " + e);
								finishWithMessage(request, e.getMessage());
							} finally {
								try {
									if (in != null) {
										in.close();
									}
								} catch (IOException e) {
								}
								try {
									if (urlc != null) {
										urlc.close();
									}
								} catch (IOException e) {
								}
							}
						} catch (Throwable t) {
							// Reached when taking or finishing a job fails. With no job to report,
							// only the counters are touched, and the worker keeps looping.
							finishRequest(null, 0, 0);
							logger.error("DataLoader thread", t);
						}
					}

				}
			}, "DataLoaderThread " + i);
			threads[i].start();
		}
		config = orDefault(aConfig);
	}

	/*
	 * Set a new load config if none is provided.
	 */
	private static LoadConfig orDefault(LoadConfig configCheck) {
		// Null is not an option, create a default config instead.
		if (configCheck == null) {
			configCheck = new LoadConfig();
		}
		return configCheck;
	}

	/*
	 * Try orderly shutdown of the workers.
	 */
	final void stopWorkers(boolean wait) {
		queue.close();
		// When wait is true, this blocks until each worker returns. An interrupt skips waiting for
		// that one thread.
		if (wait) {
			for (int i = 0; i < threads.length; i++) {
				try {
					threads[i].join();
					threads[i] = null;
				} catch (InterruptedException e) {
				}
			}
		}
	}

	@Override
	public final int getBytesLoaded() {
		return bytesLoaded;
	}

	/**
	 * Download complete file from given server.
	 *
	 * @param prefix   The location the data is to be downloaded from.
	 * @param suffix   Optional addition to the location.
	 * @param post     True to send the suffix as a POST body instead of a query string.
	 * @param receiver Callback that receives the result.
	 * @param id       Object passed back to the receiver.
	 */
	@Override
	public final void load(String prefix, String suffix, boolean post,
	                       EventReceiver receiver, Object id) {
		loadWithConfig(prefix, suffix, post, receiver, id, null, null, true);
	}

	@Override
	public final void loadWithConfig(String prefix, String suffix, boolean post,
	                                 EventReceiver receiver, Object id, LoadConfig aConfig,
	                                 String tag, boolean cacheable) {
		// Like loadWithPriorityAndConfig, the default config is used when none is given. The job
		// keeps the default priority 4 and so is left inactive.
		Job request = new Job(aConfig != null ? aConfig : config, prefix, suffix, id, post, receiver);
		request.active = false;
		request.tag = tag;
		request.useStream = true;
		request.cacheable = cacheable;
		queue.addJob(request);
	}

	/**
	 * Download complete file from given server.
	 *
	 * @param prefix   The location the data is to be downloaded from.
	 * @param suffix   Optional addition to the location.
	 * @param post     True to send the suffix as a POST body instead of a query string.
	 * @param tag      Tag stored with the request.
	 * @param priority code indicating the priority for the download.
	 * @param receiver Callback that receives the result.
	 * @param id       Object passed back to the receiver.
	 */
	@Override
	public final void loadWithPriority(String prefix, String suffix, boolean post,
	                                   String tag, byte priority, EventReceiver receiver, Object id) {
		loadWithPriorityAndConfig(prefix, suffix, post, tag, priority, receiver, id,
				null, true);
	}

	@Override
	public final void loadWithPriorityAndConfig(String prefix, String suffix,
	                                            boolean post, String tag, byte priority, EventReceiver receiver,
	                                            Object id, LoadConfig aConfig, boolean cacheable) {
		// If there is no config given, use the default.
		Job request = new Job(aConfig != null ? aConfig : config, prefix, suffix, id, post, receiver);
		request.priority = priority;
		request.tag = tag;
		request.cacheable = cacheable;
		// Priority 4 marks a job inactive. loadLowPriority passes 4, and openStream can lower a
		// job to 4 as well.
		request.active = priority != 4;
		queue.addJob(request);
	}

	@Override
	public final void loadLowPriority(String prefix, String suffix, boolean post,
	                                  EventReceiver receiver, Object id) {
		// post is always passed as false, whatever the caller gives.
		loadWithPriority(prefix, suffix, false, null, (byte) 4, receiver, id);
	}

	@Override
	public final LoadConfig getDefaultConfig() {
		return config;
	}

	/*
	 * Get the next available request.
	 */
	private Job nextRequest() {
		while (true) {
			Job request = queue.takeJob();
			if (request == null) {
				return null;
			}

			// Check for duplicates
			synchronized (this) {
				// If a job with the same key is already downloading, the new one is chained onto
				// it instead of being fetched, and the loop takes the next job.
				Job inFlightJob = (Job) inFlight.get(request.getKey());
				if (inFlightJob != null) {
					// Chain the duplicate onto the request already in flight.
					inFlightJob.insertNext(request);
					request = null;
				} else {
					inFlight.put(request.getKey(), request);
					return request;
				}
			}
		}
	}

	/*
	 * Open an inputstream for the given download.
	 */
	private static Object[] openStream(Job aTask) throws IOException {
		// On an IOException the source is closed, a GC is requested and the thread waits 3 seconds
		// before opening once more. A second failure closes that source too and propagates.
		StreamSource source = new StreamSource(aTask.prefix, aTask.suffix, aTask.post,
				aTask.cacheable);
		InputStream tmpis = null;
		try {
			tmpis = source.getStream();
		} catch (IOException e) {
			logger.warning("OpenInputStream failed, retrying. Error: " + e);
			source.close();
			// Give the system a chance to recover
			System.gc();
			try {
				Thread.sleep(3000);
			} catch (InterruptedException ex) {
			}
			// try again
			source = new StreamSource(aTask.prefix, aTask.suffix, aTask.post,
					aTask.cacheable);
			try {
				tmpis = source.getStream();
			} catch (IOException e2) {
				source.close();
				throw e2;
			}
		}

		// Status and expiry are checked only for a connected source. Any code other than 200 fails
		// the load.
		if (source.isConnected()) {
			// HTTP return code
			int c = source.getResponseCode();
			if (c != 200) {
				source.close();
				throw new IOException("HTTP response code: " + c);
			}

			// A response with an Expires value of 0, or one expiring within the next hour, lowers
			// the job to priority 4.
			long ts = source.getHeaderDate("Expires");
			if (ts == 0 || ts < System.currentTimeMillis() + 60 * 60 * 1000) {
				aTask.priority = 4;
			}
		}
		return new Object[]{source, tmpis};
	}

	private static void copyStream(StreamSource source, InputStream tmpis,
	                               ByteArrayOutputStream baos) throws IOException {
		// Copies until read returns -1. Both the stream and the source are closed here, even when
		// reading fails.
		byte[] buf = allocateBuffer();
		try {
			int a;
			while ((a = tmpis.read(buf)) >= 0) {
				baos.write(buf, 0, a);
			}
		} finally {
			try {
				tmpis.close();
				source.close();
			} catch (IOException ex) {
			}
		}
	}

	/*
	 * Allocate an array for copying data in memory.
	 */
	private static byte[] allocateBuffer() {
		// Tries 32768 bytes first and halves on OutOfMemoryError down to 2048. The final 1024-byte
		// allocation is not guarded.
		int want = 32768;
		while (want > 1024) {
			try {
				return new byte[want];
			} catch (OutOfMemoryError e) {
				want /= 2;
			}
		}
		return new byte[want];
	}

	/*
	 * Finish data download
	 */
	private synchronized void finishWithBytes(Job request, byte[] bytes) {
		// The second argument becomes true once the queue has been closed.
		int count = request.deliverData(bytes, !queue.isOpen());
		// The lengths of prefix and suffix are added to the count returned for the data.
		count += request.prefix.length() + (request.suffix != null ? request.suffix.length() : 0);
		finishRequest(request, count, 0);

	}

	/**
	 * Download call finished with some error.
	 *
	 * @param request the failed request.
	 * @param msg     text info.
	 */
	private synchronized void finishWithMessage(Job request, String msg) {
		request.deliverError(msg);
		finishRequest(request, 0, 0);
	}

	/*
	 * finish a job.
	 */
	private synchronized void finishRequest(Job request, int count, int m) {
		if (request != null) {
			// Freeing the key lets a later request for the same data start a new download.
			inFlight.remove(request.getKey());
		}

		if (request != null && request.prefix.startsWith("http")) {
		}
		// Every caller shown passes 0 for m.
		count += m;
		bytesLoaded += count;
		totalBytes += count;

	}
}
