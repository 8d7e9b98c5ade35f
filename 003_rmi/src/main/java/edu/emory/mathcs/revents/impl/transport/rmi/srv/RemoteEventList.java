/*
 * Serializable carrier for one pulled batch: its ID, which the client sends back on the next pull,
 * and its events.
 */
package edu.emory.mathcs.revents.impl.transport.rmi.srv;

import edu.emory.mathcs.revents.impl.srv.RemoteEvent;

import java.io.Serializable;

/**
 * A wrapper used for transmission via RMI. 
 */
public class RemoteEventList implements Serializable 
{
    public long batchID;
    public RemoteEvent[] events;
        
    public RemoteEventList() {}
    
    public RemoteEventList(long batchID, RemoteEvent[] events) {
        this.batchID = batchID;
        this.events = events;
    }
}
