package edu.emory.mathcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.emory.mathcs.measures.utility.Entropy;
import edu.emory.mathcs.privacy.K_anonymity;
import edu.emory.mathcs.privacy.L_diversity;

/**
 * The helpers the checkers and anonymizers rest on: combinations of sites, the all-but-one attack,
 * the sites' secure search and diversity tests, and the groups' splitting and printing.
 */
public class CoreRulesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The set of the letters. */
	private static Set<String> set(String letters) {
		Set<String> set = new HashSet<String>();
		for (char letter : letters.toCharArray())
			set.add(String.valueOf(letter));
		return set;
	}

	private static List<Set<String>> sets(String... letters) {
		List<Set<String>> sets = new ArrayList<Set<String>>();
		for (String l : letters)
			sets.add(set(l));
		return sets;
	}

	private static List<Set<String>> remaining(CombinationsGenerator<String> generator) {
		List<Set<String>> sets = new ArrayList<Set<String>>();
		while (generator.hasNext())
			sets.add(generator.next());
		return sets;
	}

	@Test
	public void combinationsComeInOrderAndSkipForbiddenOnes() {
		CombinationsGenerator<String> generator = new CombinationsGenerator<String>(Arrays.asList("a", "b", "c", "d"));
		generator.setCardinality(2);
		assertEquals(sets("ab", "ac", "bc", "ad", "bd", "cd"), remaining(generator));

		generator.forbidThisAndAllSub(set("abc"));
		generator.forbidThisAndAllSuper(set("cd"));
		generator.setCardinality(2);
		assertEquals(sets("ad", "bd"), remaining(generator));
		generator.setCardinality(3);
		assertEquals(sets("abd"), remaining(generator));
		assertTrue(generator.areThisAndAllNextDecided());
		// the empty coalition is never generated, even with forbidden sets
		generator.setCardinality(0);
		assertFalse(generator.hasNext());

		// forbidding the pending combination skips it; the last one returned can be forbidden too
		generator = new CombinationsGenerator<String>(new HashSet<String>(Arrays.asList("a", "b", "c")));
		generator.setCardinality(1);
		generator.next();
		generator.forbidThisAndAllSuper(generator.peek());
		assertEquals(1, remaining(generator).size());
		generator.setCardinality(1);
		generator.next();
		generator.forbidCurrentAndAllSuper();
		generator.setCardinality(2);
		assertTrue(remaining(generator).isEmpty());

		// a superset grows by the lowest free items, or moves on if that one is forbidden
		generator = new CombinationsGenerator<String>(Arrays.asList("a", "b", "c", "d"));
		assertEquals(set("ac"), generator.nextSuperSet(set("c"), 1));
		generator.forbidThisAndAllSuper(set("a"));
		assertEquals(set("bc"), generator.nextSuperSet(set("c"), 1));
	}

	@Test
	public void flippedAndSteeredCombinationsKeepTheirSize() {
		CombinationsGenerator<String> generator = new CombinationsGenerator<String>(Arrays.asList("a", "b", "c", "d"));
		generator.setCardinality(2);
		// the flipped cd has no successor, so the generator moves on from ab
		assertEquals(set("ab"), generator.nextFlipped());
		assertEquals(sets("ac", "bc"), Arrays.asList(generator.next(), generator.next()));
		// ad flips to bc, whose successor holds two real items
		assertEquals(set("ad"), generator.nextFlipped());
		assertEquals(2, generator.next().size());
		generator.setCardinality(4);
		assertEquals(set("abcd"), generator.nextFlipped());
		assertFalse(generator.hasNext());

		// a steered set of another size than before sets the size of the ones after it
		generator.setCardinality(2);
		assertEquals(set("ab"), generator.nextSet(set("a"), 1, set("")));
		assertEquals(sets("ab", "ac"), Arrays.asList(generator.next(), generator.next()));
	}

	@Test
	public void entropyWeighsCountsByTheirTotal() {
		assertEquals(-(0.75 * Math.log(0.75) + 0.25 * Math.log(0.25)), Tools.getEntropy(Arrays.asList(3, 1, 0)), 1e-9);
	}

	@Test
	public void allButOneAttackJudgesEachSiteAloneAndRestoresTheGroup() {
		Site[] sites = TestData.sites(3);
		TuplesGroup group = new TuplesGroup(Arrays.asList(TestData.tuple(sites[0], 1, 0), TestData.tuple(sites[0], 2, 1),
				TestData.tuple(sites[0], 3, 0), TestData.tuple(sites[1], 4, 2), TestData.tuple(sites[2], 5, 3),
				TestData.tuple(sites[2], 6, 4)));

		Map<Site, Boolean> expected = new HashMap<Site, Boolean>();
		expected.put(sites[0], true);
		expected.put(sites[1], false);
		expected.put(sites[2], true);
		assertEquals(expected, AllButOneCorruptionAttack.arePrivate(group, new K_anonymity(2)));
		assertEquals(1, AllButOneCorruptionAttack.getNumberDisclosingSites(group, new K_anonymity(2)));
		assertEquals(6, group.getNumUncorruptedTuples());
		assertEquals(1, group.getAttributeRange(0).getMin());

		Map<Site, Double> entropies = AllButOneCorruptionAttack.getValue(group, new Entropy());
		assertEquals(-(2 / 3d * Math.log(2 / 3d) + 1 / 3d * Math.log(1 / 3d)), entropies.get(sites[0]), 1e-9);
		assertEquals(0, entropies.get(sites[1]), 1e-9);
		assertEquals(Math.log(2), entropies.get(sites[2]), 1e-9);
		assertEquals(6, group.getNumUncorruptedTuples());
	}

	@Test
	public void secureSearchFindsTheValueAfterNTuplesOfTheSite() {
		Site site = new Site(9);
		for (int value : new int[] { 7, 2, 5, 1, 2, 6, 2 })
			TestData.tuple(site, value, 0);
		// sorted 1 2 2 2 5 6 7: after 2 tuples comes a 2, the second of the 2s so far
		assertEquals(Arrays.asList(2, 2, 9), site.getNthSecureValueGT(0, 2, 0));
		// from 3 on only 5 6 7 are left, fewer than twice 2 and one more
		assertNull(site.getNthSecureValueGT(3, 2, 0));

		// a corrupted tuple does not count: 4 tuples are too few for twice 2 and one more
		Site withCorrupted = new Site(6);
		Tuple last = null;
		for (int value = 1; value <= 5; value++)
			last = TestData.tuple(withCorrupted, value, 0);
		last.setCorrupted(true);
		assertNull(withCorrupted.getNthSecureValueGT(0, 2, 0));
		last.setCorrupted(false);
		assertEquals(Arrays.asList(3, 1, 6), withCorrupted.getNthSecureValueGT(0, 2, 0));
	}

	/** Tuples (i + 1, sensitive value i) at the site. */
	private static List<Tuple> sorted(Site site, int... sensitiveValues) {
		List<Tuple> tuples = new ArrayList<Tuple>();
		for (int i = 0; i < sensitiveValues.length; i++)
			tuples.add(TestData.tuple(site, i + 1, sensitiveValues[i]));
		return tuples;
	}

	@Test
	public void diversityTestsFindPartitionsOfTheSite() {
		Site site = new Site(0);
		List<Tuple> tuples = sorted(site, 0, 0, 1, 1, 0, 1);
		// the shortest 2-diverse start is 0 0 1, the shortest end 0 1: they leave 1 tuple between
		assertEquals(3, Site.getPrivNumTuples(tuples, new L_diversity(2)));
		assertEquals(6, Site.getBiPrivNumTuples(tuples, new L_diversity(2)));
		assertEquals(6, Site.getPrivNumTuples(tuples, new L_diversity(3)));
		assertTrue(site.isBiMdiverse(new ArrayList<Tuple>(tuples), 2, 0));

		TuplesGroup split = new TuplesGroup(null, null);
		split.setTuplesGroups(new TuplesGroup(null, null), new TuplesGroup(null, null));
		IntAttributeRange range = site.getMdivIntersectionBothExclusiveRange(new ArrayList<Tuple>(tuples), 2, 0, split);
		assertTrue(range.isEqualTo(new IntAttributeRange(4, 4)));
		assertEquals(3, split.getLeftChild().getNumTuples());
		assertEquals(1, split.getData().length);
		assertEquals(2, split.getRightChild().getNumTuples());

		// three 2-diverse parts need more tuples
		assertFalse(site.isTriMdiverse(new ArrayList<Tuple>(tuples), 2, 0));
		assertTrue(site.isTriMdiverse(sorted(site, 0, 1, 0, 1, 0, 1, 0, 1), 2, 0));
		assertFalse(site.isBiMdiverse(sorted(site, 0, 0, 0, 0, 0, 0), 2, 0));
	}

	@Test
	public void groupSplitsAtTheMedian() {
		Site[] sites = TestData.sites(2);
		List<Tuple> tuples = new ArrayList<Tuple>();
		// 2 below, 10 at and 3 above the median 5
		for (int value : new int[] { 1, 1, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 9, 9, 9 })
			tuples.add(TestData.tuple(sites[tuples.size() % 2], value, 0));
		TuplesGroup group = new TuplesGroup(tuples);
		assertEquals(5, Tools.findMedian(0, tuples), 0);
		// both sides short of 5 tuples: each gets what it lacks, and the rest is halved
		TuplesGroup[] split = group.split(0, 5, 5, null);
		assertEquals(7, split[0].getNumTuples());
		assertEquals(8, split[1].getNumTuples());
		assertEquals(5, split[0].getAttributeRange(0).getMax());
		// only the left side short: the median values join it; otherwise the right side
		assertEquals(12, group.split(0, 5, 3, null)[0].getNumTuples());
		assertEquals(2, group.split(0, 5, 2, null)[0].getNumTuples());
		// with a site, the other sites' tuples go right
		split = group.split(0, 5, 2, sites[0]);
		assertEquals(6, split[0].getNumTuples());
		assertEquals(9, split[1].getNumTuples());

		TuplesGroup oneGroup = group.splitToOneGroup(0, 5, 5, null);
		assertEquals(7, oneGroup.getLeftChild().getNumTuples());
		assertEquals(15, oneGroup.getNumTuples());

		// the left side lacks more than the one median tuple: it gets all of it
		List<Tuple> few = new ArrayList<Tuple>();
		for (int value : new int[] { 1, 1, 5, 9, 9, 9, 9 })
			few.add(TestData.tuple(sites[0], value, 0));
		assertEquals(3, new TuplesGroup(few).split(0, 5, 5, null)[0].getNumTuples());
		assertEquals(3, new TuplesGroup(few).splitToOneGroup(0, 5, 5, null).getLeftChild().getNumTuples());
	}

	@Test
	public void tuplesAreAddedToARebuiltOrCopiedGroup() {
		Site[] sites = TestData.sites(2);
		TuplesGroup group = new TuplesGroup(Arrays.asList(TestData.tuple(sites[0], 1, 0), TestData.tuple(sites[0], 2, 1)));
		group.setTuples(group.getTuples());
		group.addTuple(TestData.tuple(sites[1], 3, 0));
		TuplesGroup copy = new TuplesGroup(group);
		copy.addTuple(TestData.tuple(sites[1], 4, 1));
		assertEquals(3, group.getNumTuples());
		assertEquals(2, group.getSites().size());
		assertEquals(3, group.getAttributeRange(0).getMax());
		assertEquals(4, copy.getNumTuples());
		assertEquals(4, copy.getAttributeRange(0).getMax());
	}

	/** Splits the group at the medians of the attributes in turn while both parts keep k tuples. */
	private static void splitAtMedians(TuplesGroup group, int k, int attribute) {
		TuplesGroup[] split = group.split(attribute, Tools.findMedian(attribute, group.getTuplesAsList()), k, null);
		if (split[0].getNumTuples() < k || split[1].getNumTuples() < k)
			return;
		group.setTuplesGroups(split[0], split[1]);
		int next = (attribute + 1) % group.getNumAttributes();
		splitAtMedians(split[0], k, next);
		splitAtMedians(split[1], k, next);
	}

	/** The leaves' ranges, bracketed as the tree nests them. */
	private static String tree(TuplesGroup group) {
		if (!group.hasSubGroups())
			return group.getStringRanges();
		return "(" + tree(group.getLeftChild()) + " " + tree(group.getRightChild()) + ")";
	}

	@Test
	public void printedGroupsAreReadBackAsTheSameTree() throws Exception {
		RawTuples raw = RawTuples.readTuples("SGadult.csv", false);
		raw.sampleTuples(200, false);
		TuplesGroup group = new TuplesGroup(raw);
		splitAtMedians(group, 20, 0);
		assertTrue(group.getLeftChild().getLeftChild().hasSubGroups());

		File file = folder.newFile();
		PrintStream out = new PrintStream(file);
		group.printAllGroups(out);
		out.close();
		TuplesGroup read = TuplesGroup.readGroups(file.getPath());
		assertEquals(tree(group), tree(read));
		assertEquals(group.getStringRanges(), read.getStringRanges());

		// the statistics of a leaf: ranges, tuples, uncorrupted tuples and their sensitive values
		Site site = new Site(0);
		TuplesGroup leaf = new TuplesGroup(Arrays.asList(TestData.tuple(site, 1, 7), TestData.tuple(site, 3, 7),
				TestData.tuple(site, 2, 8)));
		leaf.getTuples()[2].setCorrupted(true);
		StringWriter written = new StringWriter();
		leaf.printGroups(written, true);
		assertEquals("[1-3],3,2,7(2)\n", written.toString());
	}

	@Test
	public void teamCountsPointsUntilASetEnds() {
		Team team = new Team("A");
		team.scorePoint();
		team.scorePoint();
		assertEquals(2, team.getPoints());
		team.winSet();
		team.scorePoint();
		team.loseSet();
		assertEquals(0, team.getPoints());
		assertEquals(1, team.getWonSets());
	}
}
