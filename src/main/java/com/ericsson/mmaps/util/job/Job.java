/*
 * A load request keyed by prefix plus suffix that can head a chain of further jobs linked through
 * next. deliverData and deliverError walk that chain from this job and hand the same outcome to
 * each job that has a receiver. useStream decides whether a receiver gets STREAM_EVENT with a
 * stream over the bytes or DATA_EVENT with the raw array. A throwing callback is logged and does
 * not stop delivery to the rest of the chain.
 */
package com.ericsson.mmaps.util.job;

import app.config.LoadConfig;
import com.ericsson.mmaps.util.EventReceiver;
import com.ericsson.mmaps.util.Logger;

import java.io.ByteArrayInputStream;

public final class Job {

    private static final Logger LOG = Logger.get("ravegeo.misc.internal.Job");

    public final static Object DATA_EVENT = "DataLoader.DATA_EVENT";
    public final static Object STREAM_EVENT = "DataLoader.STREAM_EVENT";
    
    public boolean useStream = false;

    public final LoadConfig config;
    public final String prefix;
    public final String suffix;
    public final boolean post;
    public byte priority = 4;

    public boolean active = true;
    public boolean cacheable = true;
    public String tag;

    private Object callbackArg;
    private EventReceiver receiver;
    /**
     * Singly linked chain of jobs served by the same delivery; null marks the end.
     */
    private Job next = null;

    
    public Job(LoadConfig config,
    		   String prefix,
    		   String suffix,
    		   Object callbackArg,
    		   boolean post,
    		   EventReceiver receiver)
    {
    	this.config = config;
    	this.prefix = prefix;
    	this.suffix = suffix;
    	this.callbackArg = callbackArg;
    	this.post = post;
    	this.receiver = receiver;
    }
    
    /**
     * Plain concatenation, so prefix "a/" with suffix "b" and prefix "a" with suffix "/b" both
     * give the key "a/b".
     */
    public final String getKey() {
        return prefix + suffix;
    }

    public final int deliverData(byte[] data, boolean streamed)
    {
        // intentionally empty check
        if (config != null && streamed && priority != 4) {}
        Job job = this;
        Object t;
        do {
        	if (job.receiver != null) {
	            Thread.yield();
	            t = job.useStream ? STREAM_EVENT : DATA_EVENT;
	            try {
		    		if(job.useStream) {
		            	// Each streaming receiver gets its own stream positioned at the start,
		            	// though all of them read the same array.
		            	ByteArrayInputStream bis = new ByteArrayInputStream(data);
		            	job.receiver.event(t, job.callbackArg, job.prefix, bis);
		    		} else
		    			job.receiver.event(t, job.callbackArg, job.prefix, data);
	            }
	            catch (Throwable th) {
	                logCallbackError(t, job, th);
	            }
            }
            job = job.next;
        } while (job != null);
        // Reports the full length of data whatever the receivers did with it.
        return data.length;
    }

    public final void deliverError(String error)
    {
    	Object t;
        Job job = this;
        do {
        	if (job.receiver != null) {
	            t = job.useStream ? STREAM_EVENT : DATA_EVENT;
	            try {
	                job.receiver.error(t, job.callbackArg, job.prefix, error);
	            }
	            catch (Throwable th) {
	                logCallbackError(t, job, th);
	            }
            }
            job = job.next;
        } while (job != null);
    }

    private static void logCallbackError(Object et, Job job, Throwable e)
    {
        StringBuffer buf = new StringBuffer("DataLoader callback error");
        buf.append(", t: " + et);
        // The receiver is non-null here because both delivery loops only call back for jobs that
        // have one.
        buf.append(", r: " + job.receiver.getClass().getName());
        buf.append(", u: " + job.prefix);
        LOG.error(buf.toString(), e);
    }

    public final void insertNext(Job njob)
    {
        // Links njob to the old successor before replacing it, so the rest of the chain is kept.
        // Inserting B and then C after A gives A, C, B.
        njob.next = this.next;
        this.next = njob;
    }
    
	private static boolean ready = false;
}
