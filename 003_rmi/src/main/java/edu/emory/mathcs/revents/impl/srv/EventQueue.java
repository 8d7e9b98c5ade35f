package edu.emory.mathcs.revents.impl.srv;

import edu.emory.mathcs.revents.DeliveryScope;
import edu.emory.mathcs.revents.Topic;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The events waiting to be taken, in order of priority and then of arrival.
 */
public class EventQueue {
    final ReentrantLock lock;
    final Condition notEmpty;
    final LinkedList events = new LinkedList();
    final int capacity;
    final long maxAge;
    /** The latest event put on each topic path, kept for welcome requests; null if not kept. */
    final Map latest;
    /** Whether {@link #releaseWaiting} was called since the last {@link #holdWaiting}. */
    boolean released = false;

    /**
     * @param fair whether waiting takers get the queue in the order they came
     * @param capacity how many events it holds: when full, the oldest is dropped for a new one
     * @param maxAge milliseconds after its timestamp from which an event is not taken any more
     * @param keepLatest whether it keeps the latest event of each topic for welcome requests
     */
    public EventQueue(boolean fair, int capacity, long maxAge, boolean keepLatest) {
        this.lock = new ReentrantLock(fair);
        this.notEmpty = lock.newCondition();
        this.capacity = capacity;
        this.maxAge = maxAge;
        this.latest = keepLatest ? new LinkedHashMap() : null;
    }

    /**
     * Queues an event for the destination it already names.
     */
    public void put(EventImpl event) {
        lock.lock();
        try {
            if (latest != null)
                latest.put(event.topic.getPath(), event);
            if (events.size() >= capacity)
                events.removeFirst();
            ListIterator itr = events.listIterator(events.size());
            while (itr.hasPrevious()) {
                if (((EventImpl) itr.previous()).priority >= event.priority) {
                    itr.next();
                    break;
                }
            }
            itr.add(event);
            notEmpty.signal();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Queues an event for the subscription named by destination (see {@link EventImpl#destination}).
     */
    public void put(EventImpl event, String destination) {
        event.destination = destination;
        put(event);
    }

    /**
     * Waits up to the timeout for events, then moves to drainTo at most maxCount of them that have
     * not expired at the time now (in milliseconds), dropping the expired ones it meets.
     * @return how many events were moved
     */
    public int pollAll(List drainTo, long now, int maxCount, long timeout, TimeUnit unit)
            throws InterruptedException {
        long nanos = unit.toNanos(timeout);
        int count = 0;
        lock.lock();
        try {
            while (true) {
                while (count < maxCount && !events.isEmpty()) {
                    EventImpl event = (EventImpl) events.removeFirst();
                    if (event.expiry > now && now - event.timestamp < maxAge) {
                        drainTo.add(event);
                        count++;
                    }
                }
                if (count > 0 || released || nanos <= 0)
                    return count;
                nanos = notEmpty.awaitNanos(nanos);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Queues for a subscription to the topic a copy of the latest event kept for each topic in
     * its subtree, marked with the request tag.
     */
    public void requestWelcomeEvents(Topic topic, String subscriptionID, long requestTag) {
        lock.lock();
        try {
            if (latest == null)
                return;
            Object[] kept = latest.values().toArray();
            for (int i = 0; i < kept.length; i++) {
                EventImpl event = (EventImpl) kept[i];
                if (DeliveryScope.SUBTREE.includes(topic, event.topic))
                    put(event.copyFor(event.scope, event.selector, requestTag),
                        EventImpl.destination(topic, subscriptionID));
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns every {@link #pollAll} waiting now at once, and each one called until {@link #holdWaiting}.
     */
    public void releaseWaiting() {
        lock.lock();
        try {
            released = true;
            notEmpty.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Lets {@link #pollAll} wait for events again.
     */
    public void holdWaiting() {
        lock.lock();
        try {
            released = false;
        } finally {
            lock.unlock();
        }
    }
}
