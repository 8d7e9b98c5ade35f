package edu.emory.mathcs.revents.impl.srv;

import java.io.Serializable;

/**
 * The serializable form an {@link EventImpl} travels in: its topic, scope and selector by name.
 */
public class RemoteEvent implements Serializable {
    public String topicPath;
    public String scopeName;
    public long requestTag;
    public long sequenceNumber;
    public long timestamp;
    public long expiry;
    public int priority;
    public String selectorExpression;
    public String destination;
    public Serializable payload;
}
