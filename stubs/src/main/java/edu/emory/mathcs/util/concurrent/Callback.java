// Stand-in for edu.emory.mathcs.util.concurrent.Callback of an outside concurrency library:
// the listener an asynchronous call reports its outcome to, with the two members its callers use.
package edu.emory.mathcs.util.concurrent;

/**
 * Receives the outcome of an asynchronous call: exactly one of the two methods is called.
 */
public interface Callback {
    /** The call completed with the given result (null for a call without one). */
    void completed(Object result);

    /** The call failed with the given cause. */
    void failed(Throwable cause);
}
