package edu.emory.mathcs.revents.impl.selector;

/**
 * Gives the {@link SelectorImpl} of a selector expression.
 */
public class SelectorFactoryImpl {
    /**
     * The selector of the expression; null, the expression of {@link SelectorImpl#NONE}, gives NONE.
     */
    public SelectorImpl getSelector(String expression) {
        return expression == null ? SelectorImpl.NONE : new SelectorImpl(expression);
    }
}
