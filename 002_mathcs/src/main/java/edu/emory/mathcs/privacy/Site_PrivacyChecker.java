/*
 * Wraps another checker and applies it to each site's tuples separately. A group passes only when
 * every site's subgroup passes, and its fitness is the lowest fitness among the sites.
 * Monotonicity is whatever the wrapped checker reports.
 */
package edu.emory.mathcs.privacy;

import edu.emory.mathcs.Site;
import edu.emory.mathcs.Tuple;
import edu.emory.mathcs.TuplesGroup;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Check tuple anonymity within each site
 *
 */
public class Site_PrivacyChecker implements PrivacyChecker {

    private PrivacyChecker siteChecker;

    public Site_PrivacyChecker(PrivacyChecker asiteChecker) {

        this.siteChecker = asiteChecker;
    }

    public boolean isAnonymized(TuplesGroup tuplesGroup) {

        Map<Site, List<Tuple>> site2Tuples = tuplesGroup.getTuplesSplittedToSites();

        for (Iterator<List<Tuple>> iterator = site2Tuples.values().iterator(); iterator.hasNext();) {

            List<Tuple> siteTuples = iterator.next();
            // Each site's list becomes its own group, so the wrapped checker sees only that site's
            // tuples.
            TuplesGroup group = new TuplesGroup(siteTuples.toArray(new Tuple[0]));

            if (!siteChecker.isAnonymized(group)) {
                return false;
            }
        }

        return true;
    }

    public boolean isMonotonic() {

        return siteChecker.isMonotonic();
    }

    public double getPrivacyFitness(TuplesGroup tuplesGroup) {

        // Starting at MAX_VALUE lets the first site's fitness replace it via min; for example,
        // site fitnesses 2.0 and 0.5 give 0.5.
        double privacyLevel = Double.MAX_VALUE;

        Map<Site, List<Tuple>> site2Tuples = tuplesGroup.getTuplesSplittedToSites();

        for (List<Tuple> siteTuples : site2Tuples.values()) {

            TuplesGroup group = new TuplesGroup(siteTuples.toArray(new Tuple[0]));

            privacyLevel = Math.min(privacyLevel, siteChecker.getPrivacyFitness(group));
        }

        // no sites at all
        if (Double.MAX_VALUE == privacyLevel) {
            return 0d;
        }

        return privacyLevel;
    }
}
