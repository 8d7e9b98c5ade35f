package edu.emory.mathcs.revents.impl;

/**
 * The client's end of an event channel: it changes the subscriptions held by the channel
 * and fills a local event queue with the events the channel delivers.
 */
public interface EventChannelProxy {
}
