// Stand-in for the outside class org.java.util.concurrent.NotifyingBlockingThreadPoolExecutor
// (no registry serves it): a fixed-size thread pool whose submit blocks while the queue is full.
package org.java.util.concurrent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A thread pool of poolSize threads. A task handed in while poolSize tasks run and queueSize
 * tasks wait makes the caller wait for a free place instead of being rejected. shutdown and
 * awaitTermination are those of ThreadPoolExecutor.
 */
public class NotifyingBlockingThreadPoolExecutor extends ThreadPoolExecutor {

	/** One permit for each task that may wait for a thread. */
	private final Semaphore places;

	public NotifyingBlockingThreadPoolExecutor(int poolSize, int queueSize, long keepAliveTime, TimeUnit unit) {
		super(poolSize, poolSize, keepAliveTime, unit, new LinkedBlockingQueue<Runnable>());
		places = new Semaphore(queueSize);
	}

	@Override
	public void execute(Runnable task) {
		try {
			places.acquire();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RejectedExecutionException(e);
		}
		try {
			super.execute(task);
		} catch (RuntimeException e) {
			places.release();
			throw e;
		}
	}

	/** A task leaves the waiting ones when a thread starts it. */
	@Override
	protected void beforeExecute(Thread thread, Runnable task) {
		places.release();
		super.beforeExecute(thread, task);
	}
}
