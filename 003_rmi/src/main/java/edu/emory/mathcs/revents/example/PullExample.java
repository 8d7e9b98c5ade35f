/*
 * Runs both ends of a pull channel in one JVM, joined over RMI on the loopback address, and prints
 * what the client's queue receives in five steps: subtree routing, a batch, termination with
 * server errors, welcome events, then closing and losing the server. createRegistry must run
 * before serve. serve binds an adapter over an EventChannelSrvImpl and returns the stub a client
 * would look up. take drains the puller's local EventQueue against a deadline, and show prints
 * what it got.
 */
package edu.emory.mathcs.revents.example;

import edu.emory.mathcs.revents.DeliveryScope;
import edu.emory.mathcs.revents.EventServiceException;
import edu.emory.mathcs.revents.Selector;
import edu.emory.mathcs.revents.Topic;
import edu.emory.mathcs.revents.impl.srv.EventImpl;
import edu.emory.mathcs.revents.impl.srv.EventQueue;
import edu.emory.mathcs.revents.impl.srv.impl.EventChannelSrvImpl;
import edu.emory.mathcs.revents.impl.transport.rmi.EventPuller;
import edu.emory.mathcs.revents.impl.transport.rmi.srv.PullAdapter;
import edu.emory.mathcs.revents.impl.transport.rmi.srv.impl.PullAdapterImpl;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Serves an event channel over RMI on loopback and pulls its events as a client.
 * Argument: the port of the RMI registry it creates (default 1099).
 */
public class PullExample {
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    /**
     * The registry and every exported adapter share this factory, so none of their server sockets
     * listens beyond loopback.
     */
    static final RMIServerSocketFactory ON_LOOPBACK = new RMIServerSocketFactory() {
        public ServerSocket createServerSocket(int port) throws java.io.IOException {
            // A backlog of 0 makes ServerSocket use its default backlog.
            return new ServerSocket(port, 0, LOOPBACK);
        }
    };

    /**
     * Creates an RMI registry that listens on the loopback address only.
     */
    public static Registry createRegistry(int port) throws Exception {
        // RMI writes this host into the stubs it hands out, so calls through them go to the
        // loopback address the sockets listen on.
        System.setProperty("java.rmi.server.hostname", LOOPBACK.getHostAddress());
        return LocateRegistry.createRegistry(port, null, ON_LOOPBACK);
    }

    /**
     * Exports an adapter over the channel under the name, and looks it up as a client would.
     */
    public static PullAdapter serve(Registry registry, int port, String name, PullAdapterImpl adapter)
            throws Exception {
        // Port 0 exports on an anonymous port. rebind replaces any earlier binding of the name, so
        // a name can be served again.
        registry.rebind(name, UnicastRemoteObject.exportObject(adapter, 0, null, ON_LOOPBACK));
        // Looks the name up through a fresh registry stub instead of returning the adapter, so
        // calls on the result cross RMI as a remote client's would.
        return (PullAdapter) LocateRegistry.getRegistry(LOOPBACK.getHostAddress(), port).lookup(name);
    }

    /**
     * Takes count events from the queue, waiting at most the given milliseconds for them all.
     */
    public static List take(EventQueue queue, int count, long millis) throws InterruptedException {
        List events = new ArrayList();
        // Each round asks only for the events still missing and the time still left. For example,
        // with count 3 and 5000 ms, if the first round returns 1 event after 200 ms, the next asks
        // for 2 within about 4800 ms. The result is shorter if the deadline passes.
        long deadline = System.currentTimeMillis() + millis;
        long now;
        while (events.size() < count && (now = System.currentTimeMillis()) < deadline)
            queue.pollAll(events, now, count - events.size(), deadline - now, TimeUnit.MILLISECONDS);
        return events;
    }

    /**
     * A request tag of 0 or more marks a welcome event; published events carry NO_REQUEST (-1).
     */
    static void show(String step, List events) {
        for (int i = 0; i < events.size(); i++) {
            EventImpl event = (EventImpl) events.get(i);
            System.out.println(step + ": " + event.getTopic() + " -> " + event.getPayload()
                + (event.getRequestTag() >= 0 ? " (welcome, request " + event.getRequestTag() + ")" : ""));
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Registry.REGISTRY_PORT;
        Registry registry = createRegistry(port);
        ExecutorService pollEngine = Executors.newCachedThreadPool();
        EventChannelSrvImpl channel = new EventChannelSrvImpl();
        PullAdapterImpl adapter = new PullAdapterImpl(channel);
        PullAdapter remote = serve(registry, port, "events", adapter);
        EventPuller puller = new EventPuller(remote, pollEngine);
        EventQueue received = puller.getEventQueue();
        Topic news = new Topic("/news");
        Topic weather = new Topic("/weather");

        // Step 1: SUBTREE includes /news/sport under /news because it starts with "/news/", but
        // not /weather, so only "goal" arrives.
        puller.subscribe(news, "reader", DeliveryScope.SUBTREE, new Selector(null));
        puller.hasSubscribers(true);
        channel.publish(weather, "rain", 0, Long.MAX_VALUE);
        channel.publish(new Topic("/news/sport"), "goal", 0, Long.MAX_VALUE);
        show("1 subtree, /weather skipped", take(received, 1, 5000));

        // All three events have priority 0, and put inserts after the last queued event of equal
        // or higher priority, so they arrive in the order published.
        for (int i = 1; i <= 3; i++)
            channel.publish(new Topic("/news/local"), "story " + i, 0, Long.MAX_VALUE);
        show("2 batch", take(received, 3, 5000));

        // With reader gone, "late goal" matches no subscription and only watcher's "sun" arrives.
        puller.terminateSubscription(news, "reader");
        puller.subscribe(weather, "watcher", DeliveryScope.SUBTREE, new Selector(null));
        channel.publish(new Topic("/news/sport"), "late goal", 0, Long.MAX_VALUE);
        channel.publish(weather, "sun", 0, Long.MAX_VALUE);
        show("3 after terminate, /news skipped", take(received, 1, 5000));
        try {
            // No such subscription exists, so the channel throws "No subscription nobody to
            // /news".
            puller.terminateSubscription(news, "nobody");
        } catch (EventServiceException e) {
            System.out.println("3 server says: " + e.getMessage());
        }
        try {
            // DeliveryScope.byName rejects the unknown name with IllegalArgumentException, which
            // getResult rethrows here.
            remote.subscribe("/news", "reader", "SIDEWAYS", null).getResult();
        } catch (IllegalArgumentException e) {
            System.out.println("3 server says: " + e.getMessage());
        }

        // Step 4: the channel's latest map now holds /weather "sun", /news/sport "late goal" and
        // /news/local "story 3". The two in /news's subtree come back tagged 42.
        puller.subscribe(news, "reader", DeliveryScope.SUBTREE, new Selector(null));
        puller.requestWelcomeEvents(news, "reader", 42);
        show("4 welcome", take(received, 2, 5000));

        // Step 5 times how long close and the pool's shutdown take while a pull may be waiting.
        puller.hasSubscribers(false);
        long start = System.currentTimeMillis();
        puller.close();
        pollEngine.shutdown();
        pollEngine.awaitTermination(5, TimeUnit.SECONDS);
        System.out.println("5 close returned the waiting pull in " + (System.currentTimeMillis() - start) + " ms");

        // A second channel and adapter, served as "gone", are taken away under a subscribed client
        // to show what its queue gets.
        EventChannelSrvImpl gone = new EventChannelSrvImpl();
        PullAdapterImpl goneAdapter = new PullAdapterImpl(gone);
        ExecutorService goneEngine = Executors.newCachedThreadPool();
        EventPuller orphan = new EventPuller(serve(registry, port, "gone", goneAdapter), goneEngine);
        orphan.subscribe(news, "reader", DeliveryScope.SUBTREE, new Selector(null));
        orphan.hasSubscribers(true);
        // true forces the unexport even while a call is in progress. Closing the channel then
        // releases the server's waiting poll.
        UnicastRemoteObject.unexportObject(goneAdapter, true);
        gone.close();
        show("5 server gone", take(orphan.getEventQueue(), 1, 5000));

        goneEngine.shutdown();
        UnicastRemoteObject.unexportObject(adapter, true);
        // Stops the registry from listening, after both adapters are gone.
        UnicastRemoteObject.unexportObject(registry, true);
    }
}
