package edu.emory.mathcs.revents.impl.srv;

/**
 * Tells the client that its channel is lost; the payload is the cause.
 */
public class ChannelDisconnectionEventImpl extends EventImpl {
    public ChannelDisconnectionEventImpl(Throwable cause) {
        super(cause);
    }
}
