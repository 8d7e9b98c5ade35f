package edu.emory.mathcs.revents;

/**
 * Which events published on the hierarchy of topics a subscription to a topic receives.
 */
public enum DeliveryScope {
    /** Events published on the subscribed topic and on every topic below it. */
    SUBTREE;

    public String getName() {
        return name();
    }

    /**
     * The scope of the given name; an unknown name is rejected with IllegalArgumentException.
     */
    public static DeliveryScope byName(String name) {
        return valueOf(name);
    }

    /**
     * Tells whether an event published on a topic reaches a subscription to another topic.
     */
    public boolean includes(Topic subscribed, Topic published) {
        String path = subscribed.getPath();
        return published.getPath().equals(path)
            || published.getPath().startsWith(path.endsWith("/") ? path : path + "/");
    }
}
