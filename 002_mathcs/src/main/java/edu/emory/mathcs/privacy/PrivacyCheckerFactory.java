/*
 * Keeps one static registry shared by all callers, mapping names to checker instances; checkers
 * are registered under a name and later looked up by it.
 */
package edu.emory.mathcs.privacy;

import java.util.Map;
import java.util.TreeMap;

/*
 *
 * Register checkers and look them up by a given name
 *
 */
public class PrivacyCheckerFactory {

    private static Map<String, PrivacyChecker> checkers = new TreeMap<String, PrivacyChecker>();


    private PrivacyCheckerFactory() {
    }

    public static void registerPrivacyChecker(String name, PrivacyChecker checker) {
        checkers.put(name, checker);
    }

    public static void unregisterChecker(String name, PrivacyChecker checker) {
        checkers.remove(name);
    }

    public static PrivacyChecker getChecker(String checkerName) {
        // Returns null for a name that was never registered or has been removed.
        return checkers.get(checkerName);
    }
}
