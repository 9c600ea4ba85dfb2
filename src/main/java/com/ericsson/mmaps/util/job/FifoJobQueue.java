/*
 * A blocking first-in-first-out queue of jobs, guarded by the instance monitor. Producers call
 * addJob, which wakes any waiting consumers. Consumers call takeJob, which blocks until a job
 * arrives or close is called. After close, addJob throws and takeJob returns null, so a worker
 * loop can stop on a null result.
 */
package com.ericsson.mmaps.util.job;

import com.ericsson.mmaps.util.Logger;
import com.ericsson.mmaps.util.ObjectArray;

public final class FifoJobQueue {
	
    private static final Logger LOG = Logger.get("ravegeo.misc.internal.FifoJobQueue");
	private final ObjectArray jobs = new ObjectArray();
    private boolean open = true;

	public FifoJobQueue()
	{		
	}
		
    public final synchronized void addJob(Job job)
    {
        if (!open) {
            throw new IllegalStateException("Can not add job to closed queue.");
        }
        jobs.add(job);
        // Wakes every thread blocked in takeJob; each one rechecks emptiness in its wait loop, so
        // only one of them gets this job.
        notifyAll();
    }

    public final synchronized Job takeJob()
    {
        if (!open) {
        	return null;
        }
        if (!isEmpty()) {
        	return removeFirstJob();
        }
        try {
            // Looping rather than waiting once covers spurious wakeups and losing the job to
            // another consumer.
            while (open && isEmpty()) {
            	wait();
            }
            // If close ended the wait, any queued jobs stay undelivered and null is returned.
            if (open) {
            	return removeFirstJob();
            }
        } catch (InterruptedException ie) {
            // An interrupt also ends the wait, and the caller gets null.
            LOG.error("error while waiting for jobs", ie);
        }
        return null;
    }

    private synchronized Job removeFirstJob()
    {
    	Job job;
        if (isEmpty()) {
        	return null;
        }
        job = (Job)jobs.get(0);
        jobs.remove(0);
        return job;
    }

    public final synchronized boolean isEmpty()
    {
    	return jobs.size() == 0;    	
    }
    
    public final synchronized void close() {
        open = false;
        notifyAll();
    }

    // Returns false once close() has been called.
    public final synchronized boolean isOpen() {
        return open;
    }

}
