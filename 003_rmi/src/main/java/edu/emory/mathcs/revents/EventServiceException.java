package edu.emory.mathcs.revents;

/**
 * A failure of the event service; thrown on the server and carried back to the client.
 */
public class EventServiceException extends Exception {
    public EventServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
