/*
 * Tests EventPuller against a PullAdapterImpl served over RMI on loopback through PullExample's
 * registry and serve. Each test publishes on the shared EventChannelSrvImpl and reads the puller's
 * local EventQueue with received, which formats events as comparable strings. Some tests also
 * check the server's queue or force the adapter away. ExecutorPullAdapter runs the same remote
 * calls on an executor, so the asynchronous paths of EventPuller are covered too. The registry
 * lives for the whole class, while channel, adapter and executors are fresh per test.
 */
package edu.emory.mathcs.revents.impl.transport.rmi;

import static org.junit.Assert.*;

import edu.emory.mathcs.revents.CommunicationException;
import edu.emory.mathcs.revents.DeliveryScope;
import edu.emory.mathcs.revents.EventServiceException;
import edu.emory.mathcs.revents.Selector;
import edu.emory.mathcs.revents.Topic;
import edu.emory.mathcs.revents.example.PullExample;
import edu.emory.mathcs.revents.impl.srv.ChannelDisconnectionEventImpl;
import edu.emory.mathcs.revents.impl.srv.EventImpl;
import edu.emory.mathcs.revents.impl.srv.EventQueue;
import edu.emory.mathcs.revents.impl.srv.impl.EventChannelSrvImpl;
import edu.emory.mathcs.revents.impl.transport.rmi.srv.AsyncPullAdapter;
import edu.emory.mathcs.revents.impl.transport.rmi.srv.PullAdapter;
import edu.emory.mathcs.revents.impl.transport.rmi.srv.impl.PullAdapterImpl;
import edu.emory.mathcs.util.concurrent.Callback;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * EventPuller against a PullAdapterImpl exported over RMI on loopback.
 */
public class EventPullerRmiTest {
    /**
     * The longest each take, wait or outcome may last before a test fails, in milliseconds.
     */
    static final long WAIT = 10000;
    static final Topic NEWS = new Topic("/news");
    static final Topic WEATHER = new Topic("/weather");
    static final Selector ALL = new Selector(null);
    static int port;
    static Registry registry;

    /**
     * JUnit 4 builds a new instance per test method, so each test gets its own channel, adapter
     * and executors.
     */
    EventChannelSrvImpl channel = new EventChannelSrvImpl();
    PullAdapterImpl adapter = new PullAdapterImpl(channel);
    ExecutorService pollEngine = Executors.newCachedThreadPool();
    ExecutorService asyncEngine = Executors.newCachedThreadPool();
    PullAdapter remote;

    @BeforeClass
    public static void createRegistry() throws Exception {
        // Binding port 0 asks the OS for a free port; the socket is closed at once so the registry
        // can bind that number.
        try (ServerSocket free = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        registry = PullExample.createRegistry(port);
    }

    @AfterClass
    public static void removeRegistry() throws Exception {
        UnicastRemoteObject.unexportObject(registry, true);
    }

    @Before
    public void serve() throws Exception {
        // Rebinding "events" replaces the previous test's adapter with this instance's.
        remote = PullExample.serve(registry, port, "events", adapter);
    }

    @After
    public void stop() throws Exception {
        // serverGoneGivesDisconnectionEvent already unexports the adapter, so a
        // NoSuchObjectException here is expected.
        try {
            UnicastRemoteObject.unexportObject(adapter, true);
        } catch (NoSuchObjectException e) {
            // the test took the server away itself
        }
        // Closing sets the server queue's released flag, so any pollAll still waiting on it
        // returns; shutdownNow then interrupts what runs on the executors.
        channel.close();
        pollEngine.shutdownNow();
        asyncEngine.shutdownNow();
    }

    /**
     * Subscribes id to topic with SUBTREE scope and no selector, then calls hasSubscribers(true),
     * as each pulling test does.
     */
    EventPuller subscribed(PullAdapter srv, Topic topic, String id) throws Exception {
        EventPuller puller = new EventPuller(srv, pollEngine);
        puller.subscribe(topic, id, DeliveryScope.SUBTREE, ALL);
        puller.hasSubscribers(true);
        return puller;
    }

    static List received(EventQueue queue, int count) throws InterruptedException {
        // Each event becomes "destination topic payload", plus " #tag" for a welcome event. For
        // example, "/news:reader /news/sport goal" has the destination path + ":" + id.
        List events = PullExample.take(queue, count, WAIT);
        List texts = new ArrayList();
        for (int i = 0; i < events.size(); i++) {
            EventImpl event = (EventImpl) events.get(i);
            texts.add(event.getDestination() + " " + event.getTopic().getPath() + " " + event.getPayload()
                + (event.getRequestTag() == EventImpl.NO_REQUEST ? "" : " #" + event.getRequestTag()));
        }
        return texts;
    }

    static List list(String... texts) {
        return Arrays.asList(texts);
    }

    void publish(String topic, String payload) {
        channel.publish(new Topic(topic), payload, 0, Long.MAX_VALUE);
    }

    /** Waits until a pull of the client waits on the server for events. */
    static void awaitWaitingPull() throws InterruptedException {
        long deadline = System.currentTimeMillis() + WAIT;
        // Polls every 5 ms for a thread whose name starts with "RMI TCP" and that is inside
        // pollAll. The name check skips the test thread's own pollAll on the local queue in take.
        while (System.currentTimeMillis() < deadline) {
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
                for (StackTraceElement frame : thread.getValue())
                    if (frame.getMethodName().equals("pollAll") && thread.getKey().getName().startsWith("RMI TCP"))
                        return;
            Thread.sleep(5);
        }
        fail("no pull waits on the server");
    }

    @Test
    public void subtreeSubscriptionReceivesItsTopicsThroughItsSelector() throws Exception {
        // reader takes every payload, while goals' "goal.*" must match the whole payload. So
        // "match" reaches only reader and "goal" reaches both, in subscription order, because the
        // channel keeps subscriptions in a LinkedHashMap.
        EventPuller puller = subscribed(remote, NEWS, "reader");
        puller.subscribe(NEWS, "goals", DeliveryScope.SUBTREE, new Selector("goal.*"));
        publish("/weather", "rain");
        publish("/news/sport", "match");
        publish("/news/sport", "goal");
        assertEquals(list("/news:reader /news/sport match", "/news:reader /news/sport goal",
            "/news:goals /news/sport goal"), received(puller.getEventQueue(), 3));
    }

    @Test
    public void eventsPublishedTogetherArriveOnceInOrder() throws Exception {
        EventPuller puller = subscribed(remote, NEWS, "reader");
        List expected = new ArrayList();
        // 51 events of equal priority must arrive once each and in publishing order, which the
        // list comparison checks entry by entry.
        for (int i = 0; i < 50; i++) {
            publish("/news", "story " + i);
            expected.add("/news:reader /news story " + i);
        }
        publish("/news", "end");
        expected.add("/news:reader /news end");
        assertEquals(expected, received(puller.getEventQueue(), expected.size()));
    }

    @Test
    public void terminatedSubscriptionStopsAndUnknownOnesFailWithServerException() throws Exception {
        EventPuller puller = subscribed(remote, NEWS, "reader");
        puller.subscribe(WEATHER, "watcher", DeliveryScope.SUBTREE, ALL);
        // After reader is terminated, only watcher receives, so "late" is dropped on the server.
        puller.terminateSubscription(NEWS, "reader");
        publish("/news", "late");
        publish("/weather", "sun");
        assertEquals(list("/weather:watcher /weather sun"), received(puller.getEventQueue(), 1));
        try {
            // A second terminate finds nothing to remove, and the channel's message must reach the
            // client unchanged.
            puller.terminateSubscription(NEWS, "reader");
            fail();
        } catch (EventServiceException e) {
            assertEquals("No subscription reader to /news", e.getMessage());
        }
        try {
            remote.subscribe("/news", "reader", "SIDEWAYS", null).getResult();
            fail();
        } catch (IllegalArgumentException e) {
            // Enum.valueOf's message ends with the rejected name, which is the only part checked.
            assertTrue(e.getMessage(), e.getMessage().endsWith("SIDEWAYS"));
        }
    }

    @Test
    public void welcomeEventsBringTheLatestOfEachTopicInScope() throws Exception {
        // Publishing before subscribing fills the channel's latest map. "new" replaces "old" but
        // keeps /news/sport's first place in insertion order, so /news/sport comes before /news in
        // the answer.
        publish("/news/sport", "old");
        publish("/news/sport", "new");
        publish("/weather", "rain");
        publish("/news", "headline");
        EventPuller puller = subscribed(remote, NEWS, "reader");
        puller.requestWelcomeEvents(NEWS, "reader", 42);
        assertEquals(list("/news:reader /news/sport new #42", "/news:reader /news headline #42"),
            received(puller.getEventQueue(), 2));
        // No subscription named local exists on the server. Only /news/sport's event is expected,
        // since /news lies above /news/sport, not below it.
        puller.localRequestWelcomeEvents(new Topic("/news/sport"), "local", 7);
        assertEquals(list("/news/sport:local /news/sport new #7"), received(puller.getEventQueue(), 1));
    }

    /**
     * Requires that a pull is waiting on the server, then closes. The pull engine must terminate
     * within WAIT.
     */
    void assertCloseReturnsWaitingPull(EventPuller puller, boolean async) throws Exception {
        awaitWaitingPull();
        puller.hasSubscribers(false);
        if (async)
            puller.asyncClose();
        else
            puller.close();
        pollEngine.shutdown();
        assertTrue(pollEngine.awaitTermination(WAIT, TimeUnit.MILLISECONDS));
        publish("/news", "after close");
        // Timeout 0 makes pollAll return without waiting. Getting 0 shows the published event
        // found no subscription left on the server.
        assertEquals(0, channel.getQueue().pollAll(new ArrayList(), System.currentTimeMillis(), 10, 0,
            TimeUnit.MILLISECONDS));
    }

    @Test
    public void closeEndsSubscriptionsAndReturnsWaitingPull() throws Exception {
        assertCloseReturnsWaitingPull(subscribed(remote, NEWS, "reader"), false);
    }

    @Test
    public void serverGoneGivesDisconnectionEvent() throws Exception {
        EventPuller puller = subscribed(remote, NEWS, "reader");
        // The pull must already wait on the server, so the forced unexport cuts a call in
        // progress.
        awaitWaitingPull();
        UnicastRemoteObject.unexportObject(adapter, true);
        channel.close();
        List events = PullExample.take(puller.getEventQueue(), 1, WAIT);
        assertEquals(1, events.size());
        EventImpl event = (EventImpl) events.get(0);
        assertTrue(event instanceof ChannelDisconnectionEventImpl);
        assertTrue(event.getPayload() instanceof CommunicationException);
        // "/:0" is EventImpl.destination(Topic.ROOT, "0"), that is "/" + ":" + "0".
        assertEquals("/:0", event.getDestination());
    }

    /** Runs the calls of a PullAdapter on an executor, as callers of AsyncPullAdapter do. */
    class ExecutorPullAdapter implements AsyncPullAdapter {
        final AtomicInteger asyncCalls = new AtomicInteger();

        public Future asyncPullEvents(int maxCount, long timeout, long lastBatch) {
            asyncCalls.incrementAndGet();
            return asyncEngine.submit(() -> remote.pullEvents(maxCount, timeout, lastBatch));
        }

        public Future cbasyncTerminateSubscription(String topicPath, String id, Callback cb) {
            asyncCalls.incrementAndGet();
            // getResult can throw, as the SIDEWAYS check shows. Any Throwable, from the RMI call
            // or from getResult, goes to cb.failed; a null Result completes with null.
            return asyncEngine.submit(() -> {
                try {
                    Result res = remote.terminateSubscription(topicPath, id);
                    cb.completed(res == null ? null : res.getResult());
                } catch (Throwable e) {
                    cb.failed(e);
                }
            });
        }

        public Future asyncClose() {
            asyncCalls.incrementAndGet();
            return asyncEngine.submit(() -> remote.close());
        }

        public Result pullEvents(int maxBatchSize, long maxTimeout, long lastBatch) throws RemoteException {
            return remote.pullEvents(maxBatchSize, maxTimeout, lastBatch);
        }

        public Result subscribe(String topicPath, String id, String scope, String selector) throws RemoteException {
            return remote.subscribe(topicPath, id, scope, selector);
        }

        public Result terminateSubscription(String topicPath, String id) throws RemoteException {
            return remote.terminateSubscription(topicPath, id);
        }

        public Result requestWelcomeEvents(String topicPath, String id, long requestTag) throws RemoteException {
            return remote.requestWelcomeEvents(topicPath, id, requestTag);
        }

        public Result close() throws RemoteException {
            return remote.close();
        }
    }

    @Test
    public void asyncAdapterPollsAndCloses() throws Exception {
        ExecutorPullAdapter async = new ExecutorPullAdapter();
        EventPuller puller = subscribed(async, NEWS, "reader");
        publish("/news", "flash");
        assertEquals(list("/news:reader /news flash"), received(puller.getEventQueue(), 1));
        assertCloseReturnsWaitingPull(puller, true);
        // Only a lower bound is checked, since the test does not fix how many calls run before
        // close.
        assertTrue(async.asyncCalls.get() >= 3);
    }

    static Object outcome(EventPuller puller, String id) throws Exception {
        // Turns the callback into a value: "completed", or the Throwable passed to failed. get
        // throws TimeoutException if neither comes within WAIT.
        CompletableFuture outcome = new CompletableFuture();
        puller.asyncTerminateSubscription(NEWS, id, new Callback() {
            public void completed(Object result) {
                outcome.complete("completed");
            }

            public void failed(Throwable cause) {
                outcome.complete(cause);
            }
        });
        return outcome.get(WAIT, TimeUnit.MILLISECONDS);
    }

    @Test
    public void asyncTerminateSubscriptionReportsToCallback() throws Exception {
        // Round 0 goes through ExecutorPullAdapter and round 1 through the stub. The first
        // terminate in each round removes reader, so round 1 can subscribe it again.
        for (int i = 0; i < 2; i++) {
            PullAdapter srv = i == 0 ? new ExecutorPullAdapter() : remote;
            EventPuller puller = new EventPuller(srv, pollEngine);
            puller.subscribe(NEWS, "reader", DeliveryScope.SUBTREE, ALL);
            assertEquals("completed", outcome(puller, "reader"));
            // The channel's terminateSubscription throws when the destination is no longer in its
            // map.
            assertTrue(outcome(puller, "reader") instanceof EventServiceException);
        }
    }
}
