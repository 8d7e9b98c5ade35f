package edu.emory.mathcs.rmix;

import java.lang.reflect.Method;

/**
 * The target of remote method invocations, whose methods are told apart by their signatures.
 */
public interface InvocationTarget {

    /**
     * Helpers shared by invocation targets.
     */
    public static final class Utilities {

        private Utilities() {
        }

        /**
         * Gives the method's name followed by its parameter types in brackets, e.g.
         * "lookup(java.lang.String)", so that overloads get different signatures.
         */
        public static String getSignature(Method method) {
            StringBuffer buf = new StringBuffer(method.getName()).append("(");
            Class[] paramTypes = method.getParameterTypes();
            for (int i = 0; i < paramTypes.length; ++i) {
                if (i > 0) {
                    buf.append(",");
                }
                buf.append(paramTypes[i].getName());
            }
            return buf.append(")").toString();
        }
    }
}
