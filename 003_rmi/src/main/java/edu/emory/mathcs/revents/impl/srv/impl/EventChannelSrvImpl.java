package edu.emory.mathcs.revents.impl.srv.impl;

import edu.emory.mathcs.revents.DeliveryScope;
import edu.emory.mathcs.revents.EventServiceException;
import edu.emory.mathcs.revents.Selector;
import edu.emory.mathcs.revents.Topic;
import edu.emory.mathcs.revents.impl.selector.SelectorFactoryImpl;
import edu.emory.mathcs.revents.impl.selector.SelectorImpl;
import edu.emory.mathcs.revents.impl.srv.EventImpl;
import edu.emory.mathcs.revents.impl.srv.EventQueue;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The server's side of an event channel: it routes each published event to the subscriptions
 * whose topic and scope it falls in and whose selector it passes, into the queue one client drains.
 */
public class EventChannelSrvImpl {
    final EventQueue queue = new EventQueue(false, Integer.MAX_VALUE, Long.MAX_VALUE, false);
    final SelectorFactoryImpl selectorFactory = new SelectorFactoryImpl();
    /** Subscriptions by destination. */
    final Map subscriptions = new LinkedHashMap();
    /** The latest event published on each topic path, for welcome requests. */
    final Map latest = new LinkedHashMap();
    long lastSequenceNumber = 0;

    static class Subscription {
        final Topic topic;
        final DeliveryScope scope;
        final SelectorImpl selector;

        Subscription(Topic topic, DeliveryScope scope, SelectorImpl selector) {
            this.topic = topic;
            this.scope = scope;
            this.selector = selector;
        }

        boolean receives(EventImpl event) {
            return scope.includes(topic, event.getTopic()) && selector.matches(event.getPayload());
        }
    }

    public EventQueue getQueue() {
        return queue;
    }

    /**
     * Publishes an event on a topic.
     * @param priority events of a higher priority are delivered before those queued earlier
     * @param timeToLive milliseconds from now after which it is not delivered any more
     */
    public synchronized void publish(Topic topic, Serializable payload, int priority, long timeToLive) {
        long now = System.currentTimeMillis();
        EventImpl event = new EventImpl(payload);
        event.prepareToSend(topic, DeliveryScope.SUBTREE, EventImpl.NO_REQUEST, ++lastSequenceNumber, now,
            timeToLive > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + timeToLive, priority, SelectorImpl.NONE);
        latest.put(topic.getPath(), event);
        for (Iterator itr = subscriptions.entrySet().iterator(); itr.hasNext();) {
            Map.Entry entry = (Map.Entry) itr.next();
            Subscription subscription = (Subscription) entry.getValue();
            if (subscription.receives(event))
                queue.put(event.copyFor(subscription.scope, subscription.selector, EventImpl.NO_REQUEST),
                    (String) entry.getKey());
        }
    }

    /**
     * Adds a subscription, or replaces the one of the same topic and id.
     */
    public synchronized void registerSubscription(Topic topic, String id, DeliveryScope scope, Selector selector) {
        queue.holdWaiting();
        subscriptions.put(EventImpl.destination(topic, id),
            new Subscription(topic, scope, selectorFactory.getSelector(selector.getExpression())));
    }

    public synchronized void terminateSubscription(Topic topic, String id) throws EventServiceException {
        if (subscriptions.remove(EventImpl.destination(topic, id)) == null)
            throw noSubscription(topic, id);
    }

    /**
     * Delivers to a subscription the latest event published on each topic it receives,
     * marked with the request tag.
     */
    public synchronized void requestWelcomeEvents(Topic topic, String id, long requestTag)
            throws EventServiceException {
        String destination = EventImpl.destination(topic, id);
        Subscription subscription = (Subscription) subscriptions.get(destination);
        if (subscription == null)
            throw noSubscription(topic, id);
        for (Iterator itr = latest.values().iterator(); itr.hasNext();) {
            EventImpl event = (EventImpl) itr.next();
            if (subscription.receives(event))
                queue.put(event.copyFor(subscription.scope, subscription.selector, requestTag), destination);
        }
    }

    private static EventServiceException noSubscription(Topic topic, String id) {
        return new EventServiceException("No subscription " + id + " to " + topic.getPath(), null);
    }

    /**
     * Ends all subscriptions and returns the client's waiting poll at once, and each poll that comes
     * after it until a new subscription.
     */
    public synchronized void close() {
        subscriptions.clear();
        queue.releaseWaiting();
    }
}
