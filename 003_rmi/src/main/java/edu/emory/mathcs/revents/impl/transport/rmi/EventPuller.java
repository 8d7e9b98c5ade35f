/*
 * Connects a remote PullAdapter to a local EventQueue. Subscription, welcome-event and close calls
 * go to the server, and any server-side exception carried in the returned Result is rethrown
 * locally. hasSubscribers(true) starts one poll task on the supplied executor. That task keeps
 * pulling batches, sends the last batch ID back with each request, converts each remote event and
 * puts it on the local queue. If the server implements AsyncPullAdapter, polling uses future-based
 * calls with bounded waits; otherwise it uses a blocking call with retries. A polling failure
 * records its cause and enqueues a disconnection event, after which hasSubscribers no longer
 * starts a poll task.
 */
package edu.emory.mathcs.revents.impl.transport.rmi;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import edu.emory.mathcs.revents.CommunicationException;
import edu.emory.mathcs.revents.DeliveryScope;
import edu.emory.mathcs.revents.EventServiceException;
import edu.emory.mathcs.revents.Selector;
import edu.emory.mathcs.revents.Topic;
import edu.emory.mathcs.revents.impl.EventChannelProxy;
import edu.emory.mathcs.revents.impl.selector.SelectorFactoryImpl;
import edu.emory.mathcs.revents.impl.selector.SelectorImpl;
import edu.emory.mathcs.revents.impl.srv.ChannelDisconnectionEventImpl;
import edu.emory.mathcs.revents.impl.srv.EventImpl;
import edu.emory.mathcs.revents.impl.srv.EventQueue;
import edu.emory.mathcs.revents.impl.transport.rmi.srv.AsyncPullAdapter;
import edu.emory.mathcs.revents.impl.transport.rmi.srv.PullAdapter;
import edu.emory.mathcs.revents.impl.transport.rmi.srv.RemoteEventList;
import edu.emory.mathcs.util.concurrent.Callback;

import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is the RMI extension to {@link EventChannelProxy}. It is based on the
 * pull-only channel, and uses
 * {@link PullAdapter#pullEvents(int, long, long)} to implement blocking event polling.
 * <p>
 * If, however, the remote service supports the {@link AsyncPullAdapter} interface, will use asynchronous
 * polling. When the task result times out with
 * {@link java.util.concurrent.TimeoutException}, the poll is retried,
 * and finally cancelled.
 *  Another benefit of using this implementation is the ability to close asynchronously
 *  when {@link #asyncClose()} method is invoked.
 *
 */
public class EventPuller implements EventChannelProxy
{
    /**
     * 2*60000 ms is two minutes. It is sent to the server as the wait hint, and the async client
     * wait is 1.5 times this, or 180000 ms.
     */
    static final long DEFAULT_TIMEOUT = 2*60000;
    /**
     * Integer.MAX_VALUE puts no client-side cap on the batch size; the server treats the value
     * only as a hint.
     */
    static final int DEFAULT_MAX_BATCH = Integer.MAX_VALUE;
    final Executor pollEngine;
    final EventQueue localQueue;
    final SelectorFactoryImpl selectorFactory = new SelectorFactoryImpl();

    final PullAdapter srv;
    final long pollTimeout;
    final int maxBatchSize;

    /**
     * Both flags are read and written only while holding this object's monitor. pollerActive keeps
     * hasSubscribers from starting a second poll task while one is running.
     */
    boolean pollerActive = false;
    boolean hasSubscribers = false;
    /**
     * Written only by the poll thread. It stays -1 until the first non-null batch arrives and is
     * passed to the server on every pull.
     */
    volatile long lastBatch = -1;
    private static final Logger logger = Logger.getLogger(EventPuller.class.getName());

    public EventPuller(PullAdapter srv, Executor pollEngine)
    {
        this.srv = srv;
        this.localQueue = new EventQueue(false, Integer.MAX_VALUE, Long.MAX_VALUE, true);
        this.pollEngine = pollEngine;
        this.pollTimeout = DEFAULT_TIMEOUT;
        this.maxBatchSize = DEFAULT_MAX_BATCH;
    }



    /**
     * Returns the local event queue.
     */
    public EventQueue getEventQueue() {
        return localQueue;
    }

    /**
     * Changes the remote infoset.
     */
   public void subscribe(Topic topic, String id,
                          DeliveryScope scope, Selector selector)
            throws EventServiceException
    {
       PullAdapter.Result res;
       try {
            // topic, scope and selector are all dereferenced here, so none of them may be null.
            res = srv.subscribe(topic.getPath(), id, scope.getName(), selector.getExpression());
       } catch (RemoteException e) {
            // Unlike requestWelcomeEvents, a transport failure here is not retried and does not
            // mark the channel disconnected.
            throw new CommunicationException(e);
       }
       // A null Result means a void success. getResult rethrows any exception recorded on the
       // server.
       if(res != null)
            res.getResult();
    }


    /**
     * Changes the remote infoset.
     */
   public void terminateSubscription(Topic topic, String id)
            throws EventServiceException
    {
       PullAdapter.Result res;
       try {
            res = srv.terminateSubscription(topic.getPath(), id);
       } catch (RemoteException e) {
            throw new CommunicationException(e);
       }
       if(res != null)
            res.getResult();
    }

    /**
     * Requests new welcome events.
     */
   public void localRequestWelcomeEvents(Topic topic, String subscriptionID, long requestTag) {
       localQueue.requestWelcomeEvents(topic, subscriptionID, requestTag);
   }

    /**
     * Requests new welcome events.
     */
    public void requestWelcomeEvents(Topic topic, String subscriptionID, long requestTag)
            throws EventServiceException
    {
       // 3 means three attempts in total: the counter is decremented on each RemoteException and
       // the third failure reaches zero.
       requestWelcomeEvents(topic, subscriptionID, requestTag, 3);
    }


   /**
     * Requests new welcome events, retrying on communication failures.
     */
    private void requestWelcomeEvents(Topic topic, String subscriptionID, long requestTag, int retries)
            throws EventServiceException
    {
       while(true) {
        try {
            PullAdapter.Result res = srv.requestWelcomeEvents(topic.getPath(), subscriptionID, requestTag);
            if(res != null)
                res.getResult();
            break;
        } catch (EventServiceException e) {
            // Failures reported by the server are passed straight through; only transport failures
            // are retried.
            throw e;
        }
        catch (RemoteException e) {
            if(--retries <= 0) {
               // Running out of retries records the disconnection and enqueues the disconnection
               // event before the exception is thrown.
               disconnected(e);
               throw new CommunicationException(e);
            }
        }
       }
    }


    public void asyncTerminateSubscription(Topic topic, String id, Callback cb)
            throws EventServiceException
    {
        // On the async path the server reports completion through cb, and the returned Future is
        // ignored, so this method does not wait for the outcome.
        if(srv instanceof AsyncPullAdapter) {
            AsyncPullAdapter asrv = (AsyncPullAdapter)srv;
            try {
                asrv.cbasyncTerminateSubscription(topic.getPath(), id, cb);
            } catch (RemoteException e) {
                throw new CommunicationException(e);
            }
        } else {
            //synch invocation, just call it
            try {
                // Sync fallback: cb is invoked here after the call returns, completed(null) on
                // success and failed(e) on an EventServiceException. An exception thrown by the
                // callback is only logged, and a failing completed() does not lead to failed()
                // being called.
                terminateSubscription(topic, id);
                try {
                    if(cb != null)
                        cb.completed(null);
                } catch (Throwable e) {
                     logger.log(Level.WARNING, "subscription termination attempt failed", e);
                 }
            } catch (EventServiceException e) {
                 try {
                    if(cb != null)
                        cb.failed(e);
                } catch (Throwable e1) {
                     logger.log(Level.WARNING, "subscription termination attempt failed", e1);
                 }

            }
        }
    }


    /**
     * Signals no more events will be pulled. This will terminate all subscriptions created
     * by this proxy.
     */
   public void close() throws EventServiceException
    {
       PullAdapter.Result res;
       try {
            res = srv.close();
       } catch (RemoteException e) {
            throw new CommunicationException(e);
       }
       if(res != null)
            res.getResult();
    }

    /**
     * Signals no more events will be pulled. This will terminate all subscriptions created
     * by this proxy. This method will attempt the most lightweight invocation of close semantics
     * based on the functionality of the remote {@link PullAdapter}.
     */
    public void asyncClose() throws EventServiceException
    {
       if(srv instanceof AsyncPullAdapter) {
            AsyncPullAdapter asrv = (AsyncPullAdapter)srv;
            try {
                // The returned Future is ignored, so any failure after the request is dispatched
                // is not reported to the caller.
                asrv.asyncClose();
            } catch (RemoteException e) {
                throw new CommunicationException(e);
            }
       } else
            close();
    }




    // -------------------------------------------------------------------------
    // event polling ////////////////////////////////////////////////////////////
    // -------------------------------------------------------------------------
    /**
     * This is internally used to signal when there're any local subscribers and it is
     * necessary to pull events from the server. If there are no subscribers, the puller
     * terminates its polling.
     */
   public synchronized void hasSubscribers(boolean hasSubscribers)
    {
        // Passing false does not stop a running pull; the loop notices only after the current
        // pollEvents call returns, which can take up to the poll timeout.
        this.hasSubscribers = hasSubscribers;
        if(hasSubscribers && !pollerActive && disconnectionException == null) {
             pollerActive = true;
             pollEngine.execute(pollTask);
        }
    }

   /**
    * One Runnable instance is reused for every start of the poll task.
    */
   private final Runnable pollTask = new Runnable() {
        public void run() {
            pollLoop(pollTimeout, maxBatchSize);
        }
        public String toString() {
            return "REVENTS remote event poller";
        }
    };

    private void pollLoop(long timeout, int maxCount)
    {
        logger.fine("Starting poll loop for " + srv);
        try {
        while(true) {
            synchronized(this) {
                // This check and the flag reset run under the same lock as hasSubscribers(). So a
                // concurrent hasSubscribers(true) either keeps this loop running or sees
                // pollerActive false and starts a new task.
                if(!hasSubscribers) {
                    pollerActive = false;
                    break; //done
                }
            }
            // Allows 3 retries and a 5000 ms give-up window for each pull.
            RemoteEventList list = pollEvents(timeout, maxCount, lastBatch, 3, 5000);
            // A null list leaves lastBatch unchanged, and the loop simply pulls again.
            if(list != null) {
                // Updated before the events are queued, so the next request carries this batch's
                // ID.
                lastBatch = list.batchID;

                for (int i = 0; i < list.events.length; i++) {
                    EventImpl evt = EventImpl.fromRemoteEvent(
                        list.events[i], selectorFactory);
                    if(logger.isLoggable(Level.FINER))
                         logger.log(Level.FINER, "received: " + evt);
                    localQueue.put(evt);
                }
            }
        }
        } catch (Throwable e) {
            // Any Throwable, including RuntimeExceptions from the conversion or from pollEvents,
            // ends the loop and marks the channel disconnected.
            logger.log(Level.FINE, "exception during event poll", e);
            disconnected(e);
        }
    }

    /**
     * Core call to the remote infoset used by this poller.
     */
    private RemoteEventList pollEvents(long srvTimeout, int maxCount, long lastBatch, int retries, long giveupTimeout)
            throws EventServiceException
    {
        // One counter is shared by every kind of retried failure in this call, so the limit covers
        // them combined.
        int attempt = 0;
        // Measured from entry. With the defaults the first wait lasts 180000 ms, so a timed-out
        // first wait always ends after this 5000 ms deadline and takes the final short attempt.
        long deadline = System.currentTimeMillis() + giveupTimeout;
        //async retries ---------------------------------------------------------------
        if(srv instanceof AsyncPullAdapter) {
            while(true) {
                AsyncPullAdapter asrv = (AsyncPullAdapter)srv;
                 Future f;
                 try {
                    f = asrv.asyncPullEvents(maxCount, srvTimeout, lastBatch);
                 } catch (RemoteException e) {
                     logger.log(Level.FINE, "Failed poll attempt ("
                         + (attempt + 1) + "/" + retries + ")", e);
                     // The check uses the value before the increment. With retries = 3, failures
                     // at attempt 0, 1 and 2 retry and the fourth throws, so there are up to four
                     // calls.
                     if(attempt++ < retries)
                      continue; //retry
                    throw new CommunicationException(e);
                 }
                 PullAdapter.Result res;
                 try {
                    // Waiting 1.5 times the server timeout (120000 becomes 180000 ms) gives the
                    // server's own wait time to finish and the reply time to arrive.
                    res = (PullAdapter.Result) f.get((long)(srvTimeout * 1.5), TimeUnit.MILLISECONDS);
                 } catch (ExecutionException e) {
                     Throwable cause = e.getCause();
                     // Only remote causes are retried. Any other cause is wrapped in a
                     // RuntimeException, which pollLoop catches as a disconnection.
                     if(cause instanceof RemoteException) {
                         logger.log(Level.FINE, "Failed poll attempt ("
                             + (attempt + 1) + "/" + retries + ")", e);
                         if(attempt++ < retries)
                            continue; //retry
                         throw new CommunicationException(e);
                     } else
                         throw new RuntimeException(cause);
                 } catch (InterruptedException e) {
                     logger.log(Level.FINE, "Poll interrupted; disconnecting");
                     // The outstanding pull is cancelled so an interrupted poll thread does not
                     // leave a request pending.
                     f.cancel(true);
                     throw new CommunicationException("Disconnected", e);
                 } catch (TimeoutException e) {
                     // The timed-out poll is cancelled before another one is issued.
                     f.cancel(true);
                     if(System.currentTimeMillis() < deadline) {
                         logger.log(Level.FINE, "Poll timed out; retrying");
                         if(attempt++ < retries)
                             continue; //retry
                         throw new CommunicationException(e);
                     }
                     else {
                         //failed poll, one more crack at it, but this time
                         //you only get a tiny slice to come up with an answer
                         try {
                            // The final attempt asks the server not to wait at all (timeout 0) and
                            // allows only 1500 ms for the reply.
                            f = asrv.asyncPullEvents(maxCount, 0, lastBatch);
                         } catch (RemoteException e1) {
                            logger.log(Level.FINE, "Poll timed out; disconnecting", e);
                            f.cancel(true);
                            throw new CommunicationException("Disconnected", e);
                         }
                         try {
                            res =  (PullAdapter.Result) f.get(1500, TimeUnit.MILLISECONDS);
                         } catch (InterruptedException e1) {
                            logger.log(Level.FINE, "Poll interrupted; disconnecting");
                            f.cancel(true);
                            throw new CommunicationException("Disconnected", e);
                         } catch (TimeoutException e1) {
                            logger.log(Level.FINE, "Poll timed out; disconnecting", e);
                            f.cancel(true);
                            throw new CommunicationException("Disconnected", e);
                         } catch (ExecutionException e1) {
                            logger.log(Level.FINE, "Poll timed out; disconnecting", e);
                            f.cancel(true);
                            throw new CommunicationException("Disconnected", e);
                         }
                     }
                 }
                 // Any server-side exception inside res surfaces from getResult as an exception
                 // thrown to pollLoop.
                 if(res == null)
                    return null;
                return (RemoteEventList)res.getResult();
               }
           //sync retries -----------------------------------------
           } else {
                while(true) {
                    try {
                       // This blocking RMI call has no client-side timeout; only RemoteException
                       // is retried, up to four calls in total with retries = 3.
                       PullAdapter.Result res = srv.pullEvents(maxCount, srvTimeout, lastBatch);
                       if(res == null)
                            return null;
                        return (RemoteEventList)res.getResult();
                    } catch (RemoteException e) {
                        if(attempt++ < retries)
                           continue;
                        throw new CommunicationException(e);
                    }
            }
        }
    }

    /**
     * Called when poll attempt failed, it records the disconnection cause and puts a
     * disconnection event in the local queue.
     */
    private void disconnected(Throwable e)
    {
        synchronized(this) {
            // Written under the lock because hasSubscribers reads it under the same lock to decide
            // whether polling may start.
            disconnectionException = e;
        }
        localQueue.put(newDisconnectionEvent(e), "/:0");
    }
    /**
     * Null until the first disconnection; it is never cleared.
     */
    Throwable disconnectionException;

    ChannelDisconnectionEventImpl newDisconnectionEvent(Throwable e) {
        ChannelDisconnectionEventImpl evt = new ChannelDisconnectionEventImpl(e);
        // Addressed to the root topic with subtree scope.
        evt.prepareToSend(
                Topic.ROOT,
                DeliveryScope.SUBTREE,
                -2L,
                2L,
                System.currentTimeMillis(),
                Long.MAX_VALUE,
                0,
                SelectorImpl.NONE);
        return evt;
    }
}
