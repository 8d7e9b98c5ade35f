package edu.emory.mathcs.revents;

/**
 * A topic of the event hierarchy, named by a path such as <code>/news/sport</code>.
 */
public class Topic {
    /** The root of the hierarchy: every topic lies below it. */
    public static final Topic ROOT = new Topic("/");

    private final String path;

    public Topic(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public String toString() {
        return path;
    }
}
