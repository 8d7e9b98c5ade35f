package edu.emory.mathcs.revents;

/**
 * The event service could not be reached, or the connection to it was lost.
 */
public class CommunicationException extends EventServiceException {
    public CommunicationException(Throwable cause) {
        super(cause.toString(), cause);
    }

    public CommunicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
