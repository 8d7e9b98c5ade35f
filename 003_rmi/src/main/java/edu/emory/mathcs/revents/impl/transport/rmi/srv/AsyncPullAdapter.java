package edu.emory.mathcs.revents.impl.transport.rmi.srv;

import java.util.concurrent.Future;
import edu.emory.mathcs.util.concurrent.Callback;

import java.rmi.RemoteException;

/**
 * Async extension to pull adapter. It gives clients the ability to implement
 * more aggressive polling.
 *
 */
public interface AsyncPullAdapter extends PullAdapter {

    /**
     * Asynchronous pull of events. This returns a future that will
     * hold the result when the event list is available, or an exception
     * has been thrown. This permits a finer tuning of timeouts on the
     * client side, something that sync RMI calls lack.
     */
    public Future asyncPullEvents(final int maxCount, final long timeout,
                                final long lastBatch)
            throws RemoteException;

    /**
     * Asynchronous subscription termination, based on the callback model.
     */
    public Future cbasyncTerminateSubscription(String topicPath, String id, Callback cb)
            throws RemoteException;

    /**
     * Asynchronous close of this remote service, returning a future.
     */
    public Future asyncClose() throws RemoteException;
}
