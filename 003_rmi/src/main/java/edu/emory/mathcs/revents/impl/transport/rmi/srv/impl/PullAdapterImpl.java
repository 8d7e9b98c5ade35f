/*
 * Lets a remote client pull events from a server-side event channel in numbered batches and manage
 * its subscriptions; every public call returns its outcome, or any thrown exception, wrapped in a
 * Result. pullEvents keeps acknowledgement state across calls: the client passes the ID of the
 * last batch it received, a repeated acknowledgement gets the unacknowledged batch again, and a
 * new one drains queued events, converts them to remote form and sends them under a fresh ID.
 * Subscription, welcome-event and close calls forward straight to the channel.
 */
package edu.emory.mathcs.revents.impl.transport.rmi.srv.impl;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import edu.emory.mathcs.revents.DeliveryScope;
import edu.emory.mathcs.revents.Selector;
import edu.emory.mathcs.revents.Topic;
import edu.emory.mathcs.revents.impl.srv.EventImpl;
import edu.emory.mathcs.revents.impl.srv.RemoteEvent;
import edu.emory.mathcs.revents.impl.srv.impl.EventChannelSrvImpl;
import edu.emory.mathcs.revents.impl.transport.rmi.srv.PullAdapter;
import edu.emory.mathcs.revents.impl.transport.rmi.srv.RemoteEventList;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PullAdapterImpl implements PullAdapter {

	final EventChannelSrvImpl srv;
	/**
	 * Starts at -1, meaning nothing has been acknowledged yet; any acknowledgement below the
	 * current value is rejected.
	 */
	long lastAckBatch = -1;
	AtomicLong nextBatchID = new AtomicLong();
	/**
	 * Held until acknowledged so it can be resent; set to null after an empty poll so that nothing
	 * is resent.
	 */
	RemoteEventList lastSentBatch;
	/**
	 * Scratch list shared across calls, so it is cleared before and after each drain; the
	 * synchronized methods keep calls from using it at the same time.
	 */
	List drainTo = new ArrayList();
	
	public PullAdapterImpl(EventChannelSrvImpl srv) {
		this.srv = srv;
	}
	
	public synchronized Result pullEvents(int maxCount, long timeout, long batchAck) 
			throws RemoteException {
		
		try {
			return Result.forResult(pullEventsImpl(maxCount,timeout,batchAck));
	    } catch(Throwable t) {
	      return Result.forException(t);
	    } 
	}
	
	synchronized
	private RemoteEventList pullEventsImpl(int maxCount, long timeout, long batchAck) {
		// For example, once batch 3 has been acknowledged, passing 2 throws.
		if(batchAck<lastAckBatch)
			throw new IllegalArgumentException("Batch acknowledgement sequence error");
		 
		// the last batch was not acknowledged: send it again
		if(batchAck==lastAckBatch && lastSentBatch!=null) {
			return lastSentBatch;
		}
		
		// A new acknowledgement must name the batch just sent: with lastAckBatch 4 and batch 5
		// sent, passing 4 resends batch 5, passing 5 proceeds, and passing 6 throws.
		if(batchAck>=0 && lastSentBatch!=null) {
			if(batchAck!=lastSentBatch.batchID)
				throw  new IllegalArgumentException("Batch acknowledgement sequence error");
		}
			
		lastAckBatch = batchAck;
		
		drainTo.clear();
		try {
			// An interrupt is ignored, and whatever was already drained is still sent.
			srv.getQueue().pollAll(drainTo, System.currentTimeMillis(), maxCount, timeout, TimeUnit.MILLISECONDS);
		} catch(InterruptedException e) {
		}
		if(drainTo.size()==0) {
			lastSentBatch = null;
			return null;
		}
		// Batch IDs start at 1 because the counter starts at 0, so they never collide with the
		// initial -1 acknowledgement.
		long batchID = nextBatchID.incrementAndGet();
		
		RemoteEvent[] remoteEvents = new RemoteEvent[drainTo.size()];
		int i=0;
		for(Iterator itr = drainTo.iterator();itr.hasNext();)
			remoteEvents[i++] = ((EventImpl)itr.next()).toRemoteEvent();
		drainTo.clear();
		
		RemoteEventList batch = new RemoteEventList(batchID, remoteEvents);
		
		lastSentBatch = batch;
		
		return batch;
	}
	
	public Result subscribe(String topic, String id, String scope, String selector) {
		try {
			// An unknown scope name or a bad topic or selector is returned as a Result exception
			// rather than thrown to the caller.
			srv.registerSubscription(new Topic(topic), id, DeliveryScope.byName(scope), new Selector(selector));
			return Result.forResult(null);
		} catch(Throwable t) {
			return Result.forException(t);
		}
	}
	
	public Result terminateSubscription(String topic, String id) {
		try {
			srv.terminateSubscription(new Topic(topic),id);
			return Result.forResult(null);
		} catch(Throwable t) {
			return Result.forException(t);
		}
	}
	
	public Result close() {
		try {
			srv.close();
			return Result.forResult(null);
		} catch(Throwable t) {
			return Result.forException(t);
		} 
	}

	public Result requestWelcomeEvents(	String topic, String subscriptionID, long requestTag ) throws RemoteException {
		try {
			srv.requestWelcomeEvents(new Topic(topic), subscriptionID, requestTag);
			return Result.forResult(null);
		} catch(Throwable t) {
			return Result.forException(t);
		} 
	}

}
