package edu.emory.mathcs.revents.impl;

import edu.emory.mathcs.revents.DeliveryScope;
import edu.emory.mathcs.revents.EventServiceException;
import edu.emory.mathcs.revents.Selector;
import edu.emory.mathcs.revents.Topic;
import edu.emory.mathcs.revents.impl.srv.EventQueue;

/**
 * The client's end of an event channel: it changes the subscriptions held by the channel
 * and fills a local {@link EventQueue} with the events the channel delivers.
 */
public interface EventChannelProxy {
    EventQueue getEventQueue();

    void subscribe(Topic topic, String id, DeliveryScope scope, Selector selector)
        throws EventServiceException;

    void terminateSubscription(Topic topic, String id) throws EventServiceException;

    void requestWelcomeEvents(Topic topic, String subscriptionID, long requestTag)
        throws EventServiceException;

    /** Starts pulling events while there are local subscribers, and stops when there are none. */
    void hasSubscribers(boolean hasSubscribers);

    void close() throws EventServiceException;
}
