package edu.emory.mathcs.revents.impl.srv;

import edu.emory.mathcs.revents.DeliveryScope;
import edu.emory.mathcs.revents.Topic;
import edu.emory.mathcs.revents.impl.selector.SelectorFactoryImpl;
import edu.emory.mathcs.revents.impl.selector.SelectorImpl;

import java.io.Serializable;

/**
 * An event: a serializable payload published on a topic, and what its delivery needs.
 */
public class EventImpl {
    /** The request tag of an event that answers no welcome request. */
    public static final long NO_REQUEST = -1;

    final Serializable payload;
    Topic topic;
    DeliveryScope scope;
    long requestTag;
    long sequenceNumber;
    long timestamp;
    long expiry;
    int priority;
    SelectorImpl selector;
    String destination;

    public EventImpl(Serializable payload) {
        this.payload = payload;
    }

    /**
     * Stamps the event for delivery.
     * @param topic the topic it was published on
     * @param scope the scope of the subscription it is delivered for
     * @param requestTag the tag of the welcome request it answers, negative if none
     * @param sequenceNumber its number in the order the channel published its events
     * @param timestamp when it was published, in milliseconds
     * @param expiry when it expires, in milliseconds: it is not delivered from then on
     * @param priority events of a higher priority are delivered before those queued earlier
     * @param selector the selector of the subscription it is delivered for
     */
    public void prepareToSend(Topic topic, DeliveryScope scope, long requestTag, long sequenceNumber,
                              long timestamp, long expiry, int priority, SelectorImpl selector) {
        this.topic = topic;
        this.scope = scope;
        this.requestTag = requestTag;
        this.sequenceNumber = sequenceNumber;
        this.timestamp = timestamp;
        this.expiry = expiry;
        this.priority = priority;
        this.selector = selector;
    }

    /**
     * A copy of this event for a subscription of the given scope and selector, answering the
     * welcome request of the given tag (NO_REQUEST if none).
     */
    public EventImpl copyFor(DeliveryScope scope, SelectorImpl selector, long requestTag) {
        EventImpl copy = new EventImpl(payload);
        copy.prepareToSend(topic, scope, requestTag, sequenceNumber, timestamp, expiry, priority, selector);
        return copy;
    }

    /**
     * The destination of the events for a subscription.
     */
    public static String destination(Topic topic, String subscriptionID) {
        return topic.getPath() + ":" + subscriptionID;
    }

    public Serializable getPayload() {
        return payload;
    }

    public Topic getTopic() {
        return topic;
    }

    public long getRequestTag() {
        return requestTag;
    }

    /**
     * The subscription the event is delivered for, as given by {@link #destination(Topic, String)}.
     */
    public String getDestination() {
        return destination;
    }

    public RemoteEvent toRemoteEvent() {
        RemoteEvent remote = new RemoteEvent();
        remote.topicPath = topic.getPath();
        remote.scopeName = scope.getName();
        remote.requestTag = requestTag;
        remote.sequenceNumber = sequenceNumber;
        remote.timestamp = timestamp;
        remote.expiry = expiry;
        remote.priority = priority;
        remote.selectorExpression = selector.getExpression();
        remote.destination = destination;
        remote.payload = payload;
        return remote;
    }

    public static EventImpl fromRemoteEvent(RemoteEvent remote, SelectorFactoryImpl selectorFactory) {
        EventImpl event = new EventImpl(remote.payload);
        event.prepareToSend(new Topic(remote.topicPath), DeliveryScope.byName(remote.scopeName),
            remote.requestTag, remote.sequenceNumber, remote.timestamp, remote.expiry, remote.priority,
            selectorFactory.getSelector(remote.selectorExpression));
        event.destination = remote.destination;
        return event;
    }
}
