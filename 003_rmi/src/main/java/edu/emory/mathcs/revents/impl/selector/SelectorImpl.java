package edu.emory.mathcs.revents.impl.selector;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * The compiled form of a {@link edu.emory.mathcs.revents.Selector}: a regular expression
 * the text of an event's payload must match.
 */
public class SelectorImpl {
    /** Lets every event pass. */
    public static final SelectorImpl NONE = new SelectorImpl(null);

    private final String expression;
    private final Pattern pattern;

    public SelectorImpl(String expression) {
        this.expression = expression;
        this.pattern = expression == null ? null : Pattern.compile(expression);
    }

    public String getExpression() {
        return expression;
    }

    public boolean matches(Serializable payload) {
        return pattern == null || pattern.matcher(String.valueOf(payload)).matches();
    }
}
