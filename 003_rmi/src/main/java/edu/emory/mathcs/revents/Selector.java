package edu.emory.mathcs.revents;

/**
 * Filters the events of a subscription by their payload.
 */
public class Selector {
    // A regular expression the text of an event's payload must match; null lets every event pass.
    private final String expression;

    public Selector(String expression) {
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }
}
