/*
 * For each site in the group's site frequencies, this simulates every other site colluding. It
 * flags the tuples from other sites as corrupted, runs a privacy check, a measure or the
 * disclosure probabilities over the whole group, and then clears those flags. The tuples are
 * changed in place and shared across iterations, so each evaluation must sit between the corrupt
 * and uncorrupt calls. Results are keyed by the one site left uncorrupted.
 */
package edu.emory.mathcs;

import edu.emory.mathcs.measures.Measure;
import edu.emory.mathcs.measures.privacy.DisclosureProbability;
import edu.emory.mathcs.privacy.PrivacyChecker;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@Deprecated
public class AllButOneCorruptionAttack {
	public static Map<Site, Boolean> arePrivate(TuplesGroup tuples, PrivacyChecker checker) {
		
		Map<Site, Boolean> arePrivate = new HashMap<Site, Boolean>();
		Set<Site> sites = tuples.getSiteFrequencies().keySet();
		
		
		for (Site site: sites) {
			// Must be paired with the uncorrupt call below, or the next site's evaluation sees
			// these tuples still flagged.
			corruptAllButOneSiteTuples(tuples, site);
			arePrivate.put(site, checker.isAnonymized(tuples));
			uncorruptAllButOneSiteTuples(tuples, site);
		}
		
		return arePrivate;
	}
	
	public static Map<Site, Double> getValue(TuplesGroup tuples, Measure m) {
		Map<Site, Double> values = new HashMap<Site, Double>();
		Set<Site> sites = tuples.getSiteFrequencies().keySet();
		
		
		for (Site site: sites) {
			corruptAllButOneSiteTuples(tuples, site);
			values.put(site, m.getValue(tuples));
			uncorruptAllButOneSiteTuples(tuples, site);
		}
		
		return values;
	}
	
	public static Map<Site, Map<Tuple, Double>> getProbabilities(TuplesGroup tuples) {
		Map<Site, Map<Tuple, Double>> values = new HashMap<Site, Map<Tuple, Double>>();
		Set<Site> sites = tuples.getSiteFrequencies().keySet();
		
		
		for (Site site: sites) {
			corruptAllButOneSiteTuples(tuples, site);
			values.put(site, DisclosureProbability.getDisclosureProbabilities(tuples));
			uncorruptAllButOneSiteTuples(tuples, site);
		}
		
		return values;
	}

	private static TuplesGroup corruptAllButOneSiteTuples(TuplesGroup tuples, Site site) {
		for (Tuple t: tuples.getTuples()) {
			// A tuple belongs to the given site only when compareTo returns zero.
			if (t.getSite().compareTo(site)!=0) {
				t.setCorrupted(true);
			}
		}
		tuples.clearAttributeRanges();
		return tuples;
	}
	
	private static TuplesGroup uncorruptAllButOneSiteTuples(TuplesGroup tuples, Site site) {
		for (Tuple t: tuples.getTuples()) {
			// For other sites' tuples, this sets the flag to false whatever it held before the
			// attack began.
			if (t.getSite().compareTo(site)!=0) {
				t.setCorrupted(false);
			}
		}
		tuples.clearAttributeRanges();
		return tuples;
	}

	public static int getNumberDisclosingSites(TuplesGroup tuples,
			PrivacyChecker checker) {
		Map<Site, Boolean> arePrivate = AllButOneCorruptionAttack.arePrivate(tuples, checker);
		int counter = 0;
		// A site counts as disclosing when the checker reports the group not anonymized for it.
		for (Boolean b: arePrivate.values()) {
			if (!b) {
				counter++;
			}
		}
		return counter;
	}
	
}
