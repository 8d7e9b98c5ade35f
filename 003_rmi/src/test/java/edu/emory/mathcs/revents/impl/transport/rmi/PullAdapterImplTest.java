/*
 * Tests PullAdapterImpl against an in-process EventChannelSrvImpl that has one subscription to
 * /news, registered before each test. The pull helper calls pullEvents with no wait and unwraps
 * the Result into its RemoteEventList, and payloads renders a batch as text such as "1: a b" so
 * that whole batches can be compared at once. The tests cover resending an unacknowledged batch,
 * the order acknowledgements must follow, maxCount, priority and expiry, pulling after close, and
 * how Result.getResult rethrows what the server threw.
 */
package edu.emory.mathcs.revents.impl.transport.rmi;

import static org.junit.Assert.*;

import edu.emory.mathcs.revents.DeliveryScope;
import edu.emory.mathcs.revents.EventServiceException;
import edu.emory.mathcs.revents.Selector;
import edu.emory.mathcs.revents.Topic;
import edu.emory.mathcs.revents.impl.srv.impl.EventChannelSrvImpl;
import edu.emory.mathcs.revents.impl.transport.rmi.srv.PullAdapter.ExceptionInfo;
import edu.emory.mathcs.revents.impl.transport.rmi.srv.PullAdapter.Result;
import edu.emory.mathcs.revents.impl.transport.rmi.srv.RemoteEventList;
import edu.emory.mathcs.revents.impl.transport.rmi.srv.impl.PullAdapterImpl;

import java.io.IOException;
import org.junit.Before;
import org.junit.Test;

/**
 * The batch acknowledgement rules of PullAdapterImpl, and how Result carries server failures.
 */
public class PullAdapterImplTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own channel, adapter
     * and batch numbering starting at 1.
     */
    final EventChannelSrvImpl channel = new EventChannelSrvImpl();
    final PullAdapterImpl adapter = new PullAdapterImpl(channel);
    final Topic news = new Topic("/news");

    @Before
    public void subscribe() {
        // Runs on each fresh channel before any test code, so every test starts with one
        // subscription to /news under the name reader.
        channel.registerSubscription(news, "reader", DeliveryScope.SUBTREE, new Selector(null));
    }

    /**
     * The second argument to pullEvents is the wait: 0 returns at once, while 60000 in the close
     * test makes a pull block until an event arrives. A null Result means there was nothing to
     * deliver.
     */
    RemoteEventList pull(int maxCount, long ack) throws Exception {
        Result res = adapter.pullEvents(maxCount, 0, ack);
        return res == null ? null : (RemoteEventList) res.getResult();
    }

    /**
     * Writes the batch ID, a colon, then each payload after a space: batch 2 holding c gives "2:
     * c".
     */
    static String payloads(RemoteEventList batch) {
        StringBuilder text = new StringBuilder().append(batch.batchID).append(':');
        for (int i = 0; i < batch.events.length; i++)
            text.append(' ').append(batch.events[i].payload);
        return text.toString();
    }

    /**
     * fail() makes a pull that returns normally count as a failure, and the exact exception
     * message is checked.
     */
    void assertSequenceError(long ack) throws Exception {
        try {
            pull(10, ack);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Batch acknowledgement sequence error", e.getMessage());
        }
    }

    @Test
    public void unacknowledgedBatchIsResentAndAcksMustFollowTheBatches() throws Exception {
        // The third argument is the priority and the last bounds the event's life: Long.MAX_VALUE
        // keeps it, and 0 makes it expire (see the next test).
        channel.publish(news, "a", 0, Long.MAX_VALUE);
        channel.publish(news, "b", 0, Long.MAX_VALUE);
        // An ack of -1 acknowledges no batch, as on the first pull.
        RemoteEventList first = pull(10, -1);
        assertEquals("1: a b", payloads(first));
        // Until batch 1 is acknowledged, the very same batch object comes back rather than a new
        // one.
        assertSame(first, pull(10, -1));
        // Acknowledging batch 1 with nothing new published gives no batch.
        assertNull(pull(10, 1));
        channel.publish(news, "c", 0, Long.MAX_VALUE);
        // Acknowledging 1 a second time is accepted because no batch is outstanding, and the next
        // batch is numbered 2.
        assertEquals("2: c", payloads(pull(10, 1)));
        // With batch 2 outstanding, 5 names a batch never sent and 0 goes back before batch 1, and
        // both are refused.
        assertSequenceError(5);
        assertSequenceError(0);
    }

    @Test
    public void pollTakesAtMostMaxCountByPriorityAndDropsExpired() throws Exception {
        // The first event is published with a lifetime of 0, so it expires without being
        // delivered.
        channel.publish(news, "expired", 9, 0);
        channel.publish(news, "low", 0, Long.MAX_VALUE);
        channel.publish(news, "high", 5, 60000);
        // With maxCount 1, high (priority 5) is taken before low (priority 0), even though low was
        // published first.
        assertEquals("1: high", payloads(pull(1, -1)));
        assertEquals("2: low", payloads(pull(1, 1)));
        // The expired event was dropped, so once low is acknowledged nothing is left.
        assertNull(pull(1, 2));
    }

    @Test
    public void pullAfterCloseReturnsAtOnceUntilANewSubscription() throws Exception {
        channel.close();
        long start = System.currentTimeMillis();
        // After close, a 60-second pull returns null at once; the 5-second bound checks that it
        // did not wait.
        assertNull(adapter.pullEvents(10, 60000, -1));
        assertTrue(System.currentTimeMillis() - start < 5000);

        // A new subscription makes pulls block again until something is published.
        channel.registerSubscription(news, "again", DeliveryScope.SUBTREE, new Selector(null));
        new Thread(() -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            channel.publish(news, "later", 0, Long.MAX_VALUE);
        }).start();
        start = System.currentTimeMillis();
        // The pull has to block until the thread publishes after 500 ms; the 400 ms bound leaves
        // room for timer granularity.
        assertEquals("1: later", payloads((RemoteEventList) adapter.pullEvents(10, 60000, -1).getResult()));
        assertTrue(System.currentTimeMillis() - start >= 400);
    }

    /**
     * Returns whatever getResult throws for a Result built from the given exception, and fails if
     * it throws nothing.
     */
    static Throwable rethrown(Throwable serverException) {
        try {
            Result.forException(serverException).getResult();
        } catch (Throwable e) {
            return e;
        }
        throw new AssertionError("nothing rethrown");
    }

    @Test
    public void getResultRethrowsEachKindOfServerException() throws Exception {
        assertEquals("ok", Result.forResult("ok").getResult());
        // An EventServiceException comes back with its own class and message.
        Throwable service = rethrown(new EventServiceException("no such topic", null));
        assertEquals(EventServiceException.class, service.getClass());
        assertEquals("no such topic", service.getMessage());
        // Unchecked exceptions and errors are rethrown as their own class.
        assertEquals(IllegalStateException.class, rethrown(new IllegalStateException("closed")).getClass());
        assertEquals(StackOverflowError.class, rethrown(new StackOverflowError()).getClass());
        // A checked exception such as IOException is wrapped in an EventServiceException, with the
        // original kept as the cause.
        Throwable checked = rethrown(new IOException("disk"));
        assertEquals(EventServiceException.class, checked.getClass());
        assertEquals("disk", checked.getCause().getMessage());

        // Once the marshalled bytes are replaced, getResult cannot restore the IOException and
        // falls back to its string form, the class name then the message.
        Result unreadable = new Result(null, new ExceptionInfo(new IOException("disk")));
        unreadable.exception.marshalledException = new byte[] {1, 2, 3};
        try {
            unreadable.getResult();
            fail();
        } catch (EventServiceException e) {
            assertEquals("java.io.IOException: disk", e.getMessage());
        }
    }
}
