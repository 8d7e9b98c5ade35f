/*
 * Tests the privacy checkers of the package on small groups of tuples spread over sites, and on a
 * sample of real rows. Helpers build the groups and assert both a checker's verdict and its
 * fitness, which is 1 when a check passes and lower when it fails. The m-privacy checkers are all
 * compared against a brute-force check that tries every coalition of at most m sites, and after
 * each check the group must have no corrupted tuples left.
 */
package edu.emory.mathcs.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.Test;

import edu.emory.mathcs.CorruptionAttack;
import edu.emory.mathcs.RawTuples;
import edu.emory.mathcs.Site;
import edu.emory.mathcs.TestData;
import edu.emory.mathcs.Tools;
import edu.emory.mathcs.Tuple;
import edu.emory.mathcs.TuplesGroup;
import edu.emory.mathcs.measures.privacy.DeltaGrowthGroup;

public class PrivacyCheckersTest {

	/** Tuples (i, value) at the site, one for each sensitive value given. */
	private static List<Tuple> tuples(Site site, int... sensitiveValues) {
		// Tuple i gets i as its first attribute, so tuples in one list differ there even when they
		// share a sensitive value.
		List<Tuple> tuples = new ArrayList<Tuple>();
		for (int i = 0; i < sensitiveValues.length; i++)
			tuples.add(TestData.tuple(site, i, sensitiveValues[i]));
		return tuples;
	}

	private static TuplesGroup group(List<Tuple> first, List<Tuple> second) {
		List<Tuple> tuples = new ArrayList<Tuple>(first);
		tuples.addAll(second);
		return new TuplesGroup(tuples);
	}

	/**
	 * Checks the verdict and the fitness together, the fitness to within 1e-9.
	 */
	private static void assertChecks(boolean isAnonymized, double fitness, PrivacyChecker checker, TuplesGroup group) {
		assertEquals(isAnonymized, checker.isAnonymized(group));
		assertEquals(fitness, checker.getPrivacyFitness(group), 1e-9);
	}

	@Test
	public void countingCheckersPassAtTheirBoundaryWithFitnessOne() {
		Site[] sites = TestData.sites(2);
		// values 0, 0 at site 0 and 0, 1 at site 1
		TuplesGroup group = group(tuples(sites[0], 0, 0), tuples(sites[1], 0, 1));
		// Four tuples give K_anonymity(5) 4/5 = 0.8, and two distinct values give L_diversity(3)
		// 2/3.
		assertChecks(true, 1, new K_anonymity(4), group);
		assertChecks(false, 0.8, new K_anonymity(5), group);
		assertChecks(true, 1, new L_diversity(2), group);
		assertChecks(false, 2 / 3d, new L_diversity(3), group);
		assertChecks(true, 1, new L_site_diversity(2), group);
		assertChecks(false, 2 / 3d, new L_site_diversity(3), group);
		assertChecks(false, 2 / 3d, new L1_site_diversity(3), group);
		assertChecks(true, 1, new L1_site_diversity(3), new TuplesGroup(tuples(sites[0], 0, 1)));

		// the tuples of a corrupted site do not count
		CorruptionAttack.corruptSitesTuples(group, Collections.singleton(sites[1]));
		// Only the two tuples at site 0 are left, both of value 0: 2 of 4 tuples, 1 of 2 values
		// and 1 of 2 sites, each 0.5.
		assertChecks(false, 0.5, new K_anonymity(4), group);
		assertChecks(false, 0.5, new L_diversity(2), group);
		assertChecks(false, 0.5, new L_site_diversity(2), group);

		// a split group is as private as its weakest leaf
		TuplesGroup split = new TuplesGroup(tuples(sites[0], 0, 1, 2));
		// The right leaf holds one tuple, so K_anonymity(2) fails at 1/2 even though the left leaf
		// passes.
		split.setTuplesGroups(new TuplesGroup(tuples(sites[0], 0, 1)), new TuplesGroup(tuples(sites[1], 2)));
		assertChecks(false, 0.5, new K_anonymity(2), split);
		assertChecks(true, 1, new K_anonymity(1), split);
	}

	@Test
	public void distributionCheckersMeasureTheSensitiveValues() {
		Site site = new Site(0);
		TuplesGroup even = new TuplesGroup(tuples(site, 0, 0, 1, 1));
		TuplesGroup skewed = new TuplesGroup(tuples(site, 0, 0, 0, 1));
		// entropy ln 2 is 2-diverse, the entropy of 3/4 and 1/4 is less
		assertChecks(true, 1, new Entropy_L_diversity(2), even);
		// The entropy of 3/4 and 1/4 is about 0.562 and exp of it about 1.75, below 2, which gives
		// a fitness of about 0.877.
		double entropy = -(0.75 * Math.log(0.75) + 0.25 * Math.log(0.25));
		assertChecks(false, Math.exp(entropy) / 2, new Entropy_L_diversity(2), skewed);

		// frequencies 5, 3, 2, 1: the most frequent against c times the sum from the l-th on
		TuplesGroup frequencies = new TuplesGroup(tuples(site, 0, 0, 0, 0, 0, 1, 1, 1, 2, 2, 3));
		// With l = 2 the sum from the second value on is 3 + 2 + 1 = 6, and 1 * 6 / 5 = 1.2
		// passes. With c = 0.5 it is 0.5 * 6 / 5 = 0.6, and with l = 3 the sum is 2 + 1 = 3, so 3
		// / 5 = 0.6.
		assertChecks(true, 1.2, new CL_diversity(2, 1), frequencies);
		assertChecks(false, 0.6, new CL_diversity(2, 0.5), frequencies);
		assertChecks(false, 0.6, new CL_diversity(3, 1), frequencies);

		// 3/4 against an equal prior of 1/2 is 1/4 too probable
		DeltaGrowthGroup growth = new DeltaGrowthGroup(DeltaGrowthGroup.P_PRIOR.EQUAL);
		assertChecks(true, 1, new T_closeness(0.25, growth), skewed);
		// The growth 0.25 is twice the bound 0.125, so the fitness is 0.125 / 0.25 = 0.5.
		assertChecks(false, 0.5, new T_closeness(0.125, growth), skewed);
	}

	@Test
	public void combinedCheckersAndTheRegistry() {
		Site[] sites = TestData.sites(2);
		TuplesGroup group = group(tuples(sites[0], 0, 0), tuples(sites[1], 0, 1));

		// The weights 1 and 3 count as shares of 0.25 and 0.75 of the fitness.
		PrivacyChecker kAndL2 = new AndCheckers.AndCheckersBuilder().addChecker(new K_anonymity(4), 1)
				.addChecker(new L_diversity(2), 3).build("k and l");
		assertChecks(true, 1, kAndL2, group);
		assertFalse(kAndL2.isMonotonic());
		// L fails with 2/3, so K's fitness 1 is capped below 1: 0.25 * 0.99999 + 0.75 * 2/3
		PrivacyChecker kAndL3 = new AndCheckers.AndCheckersBuilder().addChecker(new K_anonymity(4), 1)
				.addChecker(new L_diversity(3), 3).build("k and l");
		// 0.25 * 0.99999 + 0.75 * 2/3 = 0.2499975 + 0.5 = 0.7499975.
		assertChecks(false, 0.7499975, kAndL3, group);

		assertChecks(true, 1, new Site_PrivacyChecker(new K_anonymity(2)), group);
		TuplesGroup uneven = group(tuples(sites[0], 0, 0, 1), tuples(sites[1], 1));
		// Site 0 holds three tuples but site 1 only one, which matches the 1 of 2 that
		// K_anonymity(2) gives the smaller site.
		assertChecks(false, 0.5, new Site_PrivacyChecker(new K_anonymity(2)), uneven);

		assertChecks(true, 1, new DummyChecker(true), group);
		assertChecks(false, 0, new DummyChecker(false), group);

		PrivacyChecker k = new K_anonymity(2);
		// The registry is keyed by name, and unregistering with that name and that same checker
		// leaves nothing under the name.
		PrivacyCheckerFactory.registerPrivacyChecker(K_anonymity.NAME, k);
		assertSame(k, PrivacyCheckerFactory.getChecker(K_anonymity.NAME));
		PrivacyCheckerFactory.unregisterChecker(K_anonymity.NAME, k);
		assertNull(PrivacyCheckerFactory.getChecker(K_anonymity.NAME));
	}

	/** Every m-privacy checker of this package for the checker and m. */
	private static List<PrivacyChecker> mPrivacyCheckers(PrivacyChecker checker, int m) {
		// Each m-privacy implementation, with several constructor options and sequences, so one
		// expected verdict is checked against all of them.
		return Arrays.asList(new M_privacy_BIN(checker, m, true, false), new M_privacy_BIN(checker, m, false, true),
				new M_privacy_Sequence(checker, m, Arrays.asList(m), true, false, false),
				new M_privacy_Sequence(checker, m, Arrays.asList(-1, 0, 1, 2, 3, 4), false, true, true),
				new M_privacy_Sequence_threads(checker, m, Arrays.asList(0, m), true, 3),
				new M_privacy_Sequence_threads_pipelining(checker, m, Arrays.asList(m), true, 3),
				new M_privacy(m, checker, 0, 2), new M_privacy(m, checker, Double.MAX_VALUE, 2));
	}

	private static void assertMPrivate(boolean isMPrivate, PrivacyChecker checker, int m, TuplesGroup group) {
		for (PrivacyChecker mPrivacy : mPrivacyCheckers(checker, m)) {
			// The message names the class and m, so a failing variant can be told apart from the
			// others.
			assertEquals(mPrivacy.getClass().getSimpleName() + " m=" + m, isMPrivate, mPrivacy.isAnonymized(group));
			// the attacks are undone
			assertEquals(group.getNumTuples(), group.getNumUncorruptedTuples());
		}
	}

	@Test
	public void mPrivacyHoldsAgainstEveryCoalitionOfMSites() {
		Site[] sites = TestData.sites(3);
		// 1, 2 and 3 tuples: without any one site at least 3 are left, without two sites 1 may be
		TuplesGroup group = new TuplesGroup(TestData.tuples(new Site[] { sites[0], sites[1], sites[2], sites[1],
				sites[2], sites[2] }, 6, 1, 6));
		// Without site 2 three tuples are left, which passes k = 3 but not k = 4. Without sites 1
		// and 2 one tuple is left, which fails k = 3.
		assertMPrivate(true, new K_anonymity(3), 1, group);
		assertMPrivate(false, new K_anonymity(3), 2, group);
		assertMPrivate(false, new K_anonymity(4), 1, group);
		// more colluding sites than there are: all but one
		assertMPrivate(true, new K_anonymity(1), 5, group);

		TuplesGroup split = new TuplesGroup(group.getTuplesAsList());
		split.setTuplesGroups(new TuplesGroup(group.getTuplesAsList().subList(0, 3)),
				new TuplesGroup(group.getTuplesAsList().subList(3, 6)));
		// The leaves split the six tuples at index 3. K_anonymity(1) survives every single site,
		// but K_anonymity(2) does not.
		assertMPrivate(true, new K_anonymity(1), 1, split);
		assertMPrivate(false, new K_anonymity(2), 1, split);
	}

	/** True when the checker accepts the tuples left by every coalition of at most m of the sites. */
	private static boolean isPrivateAgainstEveryCoalition(TuplesGroup group, PrivacyChecker checker, int m) {
		Set<Site> sites = group.getTuplesSplittedToSites().keySet();
		for (Set<Site> coalition : Tools.getPowerSet(sites)) {
			// Coalitions larger than m are skipped, and so is the coalition of all sites, which
			// would leave no tuples.
			if (coalition.size() > m || coalition.size() == sites.size())
				continue;
			List<Tuple> defended = new ArrayList<Tuple>();
			for (Tuple t : group.getTuples())
				if (!coalition.contains(t.getSite()))
					defended.add(t);
			if (!checker.isAnonymized(new TuplesGroup(defended)))
				return false;
		}
		return true;
	}

	@Test
	public void mPrivacyCheckersAgreeOnRealData() throws Exception {
		// A sample of 300 rows is taken, and the fixed seed 7 makes the sites, subsets and
		// parameters the same on every run.
		RawTuples raw = RawTuples.readTuples("SGadult.csv", false);
		raw.sampleTuples(300, false);
		List<Tuple> tuples = raw.getTuples();
		Random random = new Random(7);
		Site[] sites = TestData.sites(6);
		for (Tuple t : tuples)
			t.setSite(sites[random.nextInt(sites.length)]);

		Set<Boolean> outcomes = new HashSet<Boolean>();
		// Each round checks a shuffled prefix of 10 to 69 tuples. Even rounds use k from 5 to 34,
		// odd rounds use l from 2 to 7, and m cycles from 1 to 4.
		for (int i = 0; i < 24; i++) {
			Collections.shuffle(tuples, random);
			TuplesGroup group = new TuplesGroup(tuples.subList(0, 10 + random.nextInt(60)));
			PrivacyChecker checker = i % 2 == 0 ? new K_anonymity(5 + random.nextInt(30)) : new L_diversity(2 + random.nextInt(6));
			int m = 1 + i % 4;
			boolean isMPrivate = isPrivateAgainstEveryCoalition(group, checker, m);
			outcomes.add(isMPrivate);
			assertMPrivate(isMPrivate, checker, m, group);
		}
		// Both verdicts must have occurred, so the checkers cannot agree merely by always giving
		// the same answer.
		assertEquals(2, outcomes.size());
	}

	/** 4 sites of 2 tuples, 5-anonymous without any 1 site, not without 2; the sequence checks only 3. */
	@Test
	public void sequenceCheckersCheckTheCoalitionsOfMSitesTheSequenceLeaves() {
		TuplesGroup group = new TuplesGroup(TestData.tuples(TestData.sites(4), 8, 1, 8));
		for (int m = 1; m <= 2; m++) {
			// Eight tuples less one site leave 6 >= 5, and less two sites leave 4 < 5. So only m =
			// 1 passes, even though the sequence lists only 3.
			assertEquals(m == 1, new M_privacy_Sequence(new K_anonymity(5), m, Arrays.asList(3), false, false, false).isAnonymized(group));
			assertEquals(m == 1, new M_privacy_Sequence_threads_pipelining(new K_anonymity(5), m, Arrays.asList(3), true, 2).isAnonymized(group));
		}
	}

	@Test
	public void pipeliningRejectsOnlyForFailingCoalitionsOfAtMostMSites() {
		Site[] sites = TestData.sites(4);
		TuplesGroup group = new TuplesGroup(TestData.tuples(sites, 8, 1, 8));
		// coalitions of 3 sites fail, and slowly: the coalitions of 1 site are drawn meanwhile
		PrivacyChecker slowK = new K_anonymity(6) {
			@Override
			public boolean isAnonymized(TuplesGroup tuples) {
				boolean isAnonymized = super.isAnonymized(tuples);
				try {
					// Only failing checks sleep, so the 3-site checks finish after the 1-site
					// checks have been drawn.
					if (!isAnonymized)
						Thread.sleep(300);
				} catch (InterruptedException e) {
					// Wrapped because the overriding method cannot throw a checked exception.
					throw new IllegalStateException(e);
				}
				return isAnonymized;
			}
		};
		// With m = 1 the failing 3-site coalitions must not reject. With m = 2 the failing 2-site
		// coalitions do.
		assertTrue(new M_privacy_Sequence_threads_pipelining(slowK, 1, Arrays.asList(3, 1), false, 4).isAnonymized(group));
		assertFalse(new M_privacy_Sequence_threads_pipelining(slowK, 2, Arrays.asList(3, 2), false, 4).isAnonymized(group));
	}
}
