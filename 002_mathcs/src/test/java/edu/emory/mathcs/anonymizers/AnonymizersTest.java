package edu.emory.mathcs.anonymizers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import edu.emory.mathcs.RawTuples;
import edu.emory.mathcs.Site;
import edu.emory.mathcs.TestData;
import edu.emory.mathcs.Tuple;
import edu.emory.mathcs.TuplesGroup;
import edu.emory.mathcs.measures.utility.Entropy;
import edu.emory.mathcs.measures.utility.LossMetric;
import edu.emory.mathcs.privacy.AndCheckers;
import edu.emory.mathcs.privacy.K_anonymity;
import edu.emory.mathcs.privacy.L_diversity;
import edu.emory.mathcs.privacy.L_site_diversity;
import edu.emory.mathcs.privacy.M_privacy;
import edu.emory.mathcs.privacy.PrivacyChecker;

/**
 * Each anonymizer splits 240 tuples of SGadult.csv over 4 sites into private leaves.
 */
public class AnonymizersTest {

	private static final int K = 20, L = 3, M = 3;

	/** The first numTuples tuples of SGadult.csv, tuple i at sites[i % sites.length]. */
	private static List<Tuple> adult(int numTuples, Site... sites) throws IOException {
		RawTuples adult = RawTuples.readTuples("SGadult.csv", false);
		adult.sampleTuples(numTuples, false);
		List<Tuple> tuples = adult.getTuples();
		for (int i = 0; i < tuples.size(); i++)
			tuples.get(i).setSite(sites[i % sites.length]);
		return tuples;
	}

	private static TuplesGroup adult() throws IOException {
		return new TuplesGroup(adult(240, TestData.sites(4)));
	}

	private static PrivacyChecker and(PrivacyChecker... checkers) {
		AndCheckers.AndCheckersBuilder builder = new AndCheckers.AndCheckersBuilder();
		for (PrivacyChecker checker : checkers)
			builder.addChecker(checker, 1);
		return builder.build("test");
	}

	private static void addLeaves(TuplesGroup group, List<TuplesGroup> leaves) {
		if (group.hasSubGroups()) {
			addLeaves(group.getLeftChild(), leaves);
			addLeaves(group.getRightChild(), leaves);
		} else
			leaves.add(group);
	}

	/**
	 * Splits the group and returns its leaves, checking that there are several, that each passes
	 * the anonymizer's checker and that together they hold every tuple once.
	 */
	private static List<TuplesGroup> anonymize(Anonymizer anonymizer, TuplesGroup group) {
		List<Tuple> tuples = new ArrayList<Tuple>(group.getTuplesAsList());
		anonymizer.splitGroup(group);

		List<TuplesGroup> leaves = new ArrayList<TuplesGroup>();
		addLeaves(group, leaves);
		assertTrue(leaves.size() > 1);
		PrivacyChecker checker = anonymizer.getPrivacyChecker();
		List<Tuple> inLeaves = new ArrayList<Tuple>();
		for (TuplesGroup leaf : leaves) {
			assertTrue(leaf.getNumTuples() + " tuples " + leaf.getStringRanges(), checker.isAnonymized(leaf));
			inLeaves.addAll(leaf.getTuplesAsList());
		}
		assertEquals(tuples.size(), inLeaves.size());
		assertEquals(new HashSet<Tuple>(tuples), new HashSet<Tuple>(inLeaves));
		return leaves;
	}

	private static void assertEverySiteInOneLeaf(List<TuplesGroup> leaves) {
		Set<Site> seen = new HashSet<Site>();
		for (TuplesGroup leaf : leaves)
			for (Site site : leaf.getSites())
				assertTrue(site + " in two leaves", seen.add(site));
	}

	@Test
	public void standardSplitterHalvesUntilUnder2k() throws IOException {
		for (TuplesGroup leaf : anonymize(new StandardSplitter(K), adult()))
			assertTrue(leaf.getNumTuples() >= K && leaf.getNumTuples() < 2 * K);
	}

	@Test
	public void mondrianSplitters() throws IOException {
		anonymize(new MondrianSplitter(and(new K_anonymity(K), new L_diversity(L))), adult());
		anonymize(new KMondrianSplitter(K, new L_diversity(L)), adult());
		anonymize(new KHeuristicMondrianSplitter(K, new L_diversity(L)), adult());
		anonymize(new KAttrMondrianSplitterMondrian(K, new L_diversity(L)), adult());
	}

	/** One attribute: its range is both the widest and the narrowest. */
	@Test
	public void groupWithEqualRangesIsSplit() {
		Site[] sites = TestData.sites(2);
		List<Tuple> tuples = new ArrayList<Tuple>();
		for (int i = 0; i < 24; i++)
			tuples.add(TestData.tuple(sites[i % 2], i, i / 2 % 3));
		anonymize(new MondrianSplitter(and(new K_anonymity(3), new L_diversity(2))), new TuplesGroup(tuples));
		anonymize(new KMondrianSplitter(3, new L_diversity(2)), new TuplesGroup(tuples));
		anonymize(new KLStdDevSplitter(3, 2, 0.5), new TuplesGroup(tuples));
	}

	/** Site IDs with gaps: the sites' histogram is indexed by ID. */
	@Test
	public void klSplittersKeepLSitesOnEachSide() throws IOException {
		Site[] sites = { new Site(2), new Site(5), new Site(9) };
		for (Anonymizer anonymizer : Arrays.asList(new KLDummySplitter(K, 2), new KLStdDevSplitter(K, 2, 0.5)))
			for (TuplesGroup leaf : anonymize(anonymizer, new TuplesGroup(adult(240, sites))))
				assertTrue(leaf.getCountOfDistinctNodes(false) >= 2);
	}

	/** LossMetric prefers lower scores, Entropy higher ones. */
	@Test
	public void klSiteMondrianSplitterWithLowerOrHigherBetterMeasure() throws IOException {
		anonymize(new KLSiteMondrianSplitter(K, 2, 0.5, new LossMetric(), new L_diversity(L)), adult());
		anonymize(new KLSiteMondrianSplitter(K, 2, 0.5, new Entropy(), new L_diversity(L)), adult());
	}

	/**
	 * Both ranges are 0 to 19; a cut on attribute 0 leaves one half with a single value of it, so
	 * its loss is lower.
	 */
	@Test
	public void klSiteMondrianSplitterRanksEqualRangesByTheMeasure() {
		Site[] sites = TestData.sites(3);
		List<Tuple> tuples = new ArrayList<Tuple>();
		for (int i = 0; i < 20; i++)
			tuples.add(TestData.tuple(sites[i % 3], i % 2 == 0 ? 0 : i, i, i % 2));
		TuplesGroup group = new TuplesGroup(tuples);
		new KLSiteMondrianSplitter(6, 2, 0.5, new LossMetric(), new K_anonymity(6)).splitGroup(group);
		assertEquals(0, group.getLeftChild().getAttributeRange(0).getMax());
	}

	@Test
	public void kmMondrianSplitterKeepsMSitesInEachLeaf() throws IOException {
		PrivacyChecker checker = and(new K_anonymity(K), new L_site_diversity(M), new L_diversity(L));
		anonymize(new KMMondrianSplitter(K, M, 0.5, new LossMetric(), checker), adult());
	}

	/** Every site is m-diverse on both sides of each split, so every leaf holds every site. */
	@Test
	public void kSiteMondrianSplitterSplitsEverySite() throws IOException {
		for (TuplesGroup leaf : anonymize(new KSiteMondrianSplitter(M, 0.5, 0, new LossMetric(), new K_anonymity(K)), adult()))
			assertEquals(4, leaf.getSites().size());
	}

	@Test
	public void kAdvSiteMondrianSplitter() throws IOException {
		anonymize(new KAdvSiteMondrianSplitter(K, M, 0.5, 0, new LossMetric(), and(new K_anonymity(K), new L_diversity(L))), adult());
	}

	/**
	 * Splitting sorts each site's tuples in place, so ties could come out of the final split in
	 * another order than out of the trial that was scored; where no trial is private the group is
	 * left whole; where no middle tuple lies in the sites' common range its middle is the pivot.
	 */
	@Test
	public void siteMondrianSplittersOnThreeSites() throws IOException {
		for (int k : new int[] { 10, 20 }) {
			anonymize(new KSiteMondrianSplitter(M, 0.5, 0, new LossMetric(), new K_anonymity(k)), new TuplesGroup(adult(160, TestData.sites(3))));
			anonymize(new KAdvSiteMondrianSplitter(k, M, 0.5, 0, new LossMetric(), new K_anonymity(k)), new TuplesGroup(adult(160, TestData.sites(3))));
			PrivacyChecker checker = and(new K_anonymity(k), new L_site_diversity(M), new L_diversity(L));
			anonymize(new KMMondrianSplitter(k, M, 0.5, new LossMetric(), checker), new TuplesGroup(adult(160, TestData.sites(3))));
		}
	}

	/** No tuple lies within the sites' common range: its middle is the pivot. */
	@Test
	public void kmMondrianSplitterWithNoTupleInTheCommonRange() {
		Site[] sites = TestData.sites(2);
		List<Tuple> tuples = new ArrayList<Tuple>();
		for (Site site : sites)
			for (int[] data : new int[][] { { 0, 0 }, { 1, 1 }, { 1, 0 }, { 2, 1 } })
				tuples.add(TestData.tuple(site, data));
		anonymize(new KMMondrianSplitter(2, 2, 0.5, new LossMetric(), new L_diversity(2)), new TuplesGroup(tuples));
	}

	/** Their trials must pass k-anonymity (and KMM's m sites) too, not only the supplied checker. */
	@Test
	public void siteMondrianSplittersLeaveNoLeafTheirCheckerRejects() {
		Site[] sites = TestData.sites(2);
		List<Tuple> tuples = new ArrayList<Tuple>();
		for (int a = 0; a < 20; a++)
			tuples.add(TestData.tuple(sites[0], a, a % 2));
		for (int a = 14; a < 20; a++)
			tuples.add(TestData.tuple(sites[1], a, a % 2));
		for (Anonymizer anonymizer : Arrays.asList(new KAdvSiteMondrianSplitter(7, 2, 0.5, 0, new LossMetric(), new L_diversity(2)),
				new KMMondrianSplitter(7, 2, 0.5, new LossMetric(), new L_diversity(2)))) {
			TuplesGroup group = new TuplesGroup(tuples);
			anonymizer.splitGroup(group);
			List<TuplesGroup> leaves = new ArrayList<TuplesGroup>();
			addLeaves(group, leaves);
			for (TuplesGroup leaf : leaves)
				assertTrue(leaf.getNumTuples() + " tuples " + leaf.getStringRanges(), anonymizer.getPrivacyChecker().isAnonymized(leaf));
		}
	}

	/**
	 * 3 sites of 60 tuples, and a fourth whose numUnsplittable tuples share one sensitive value,
	 * so it cannot be split.
	 */
	private static TuplesGroup withUnsplittableSite(int numUnsplittable, Site... smallSites) throws IOException {
		Site[] sites = TestData.sites(4);
		List<Tuple> tuples = adult(180, sites[0], sites[1], sites[2]);
		List<Tuple> unsplittable = adult(numUnsplittable, sites[3]);
		for (Tuple tuple : unsplittable)
			tuple.getData()[tuple.getAttributesNumber()] = 0;
		tuples.addAll(unsplittable);
		for (Site site : smallSites)
			tuples.addAll(adult(5, site));
		return new TuplesGroup(tuples);
	}

	/** The unsplittable site is too small alone: a whole splittable site joins it. */
	@Test
	public void kAdvSiteMondrianSplitterFillsTheGroupOfUnsplittableSites() throws IOException {
		List<TuplesGroup> leaves = anonymize(new KAdvSiteMondrianSplitter(K, M, 0.5, 0, new LossMetric(), new K_anonymity(K)), withUnsplittableSite(12));
		for (TuplesGroup leaf : leaves)
			assertTrue(leaf.getNumTuples() >= K);
	}

	/** A whole site joins the unsplittable one, leaving 120 tuples: too few to cut into two of 70. */
	@Test
	public void kAdvSiteMondrianSplitterCutsNoSideUnder2k() throws IOException {
		Tuple[] tuples = withUnsplittableSite(12).getTuples();
		KAdvSiteMondrianSplitter splitter = new KAdvSiteMondrianSplitter(70, M, 0.5, 0, new LossMetric(), new K_anonymity(70));
		for (int attributeID = 0; attributeID < tuples[0].getAttributesNumber(); attributeID++) {
			TuplesGroup group = new TuplesGroup(tuples);
			TuplesGroup split = splitter.attributeSplitGroup(group, group.getTuplesSplittedToSites(), attributeID);
			assertTrue(split == null || Math.min(split.getLeftChild().getNumTuples(), split.getRightChild().getNumTuples()) >= 70);
		}
	}

	/** A site of 5 tuples can be split in two, not in three: it joins the unsplittable one. */
	@Test
	public void kmMondrianSplitterKeepsUnsplittableSitesTogether() throws IOException {
		PrivacyChecker checker = and(new K_anonymity(K), new L_diversity(L));
		Site small = new Site(4);
		boolean together = false;
		for (TuplesGroup leaf : anonymize(new KMMondrianSplitter(K, 2, 0.5, new LossMetric(), checker), withUnsplittableSite(15, small)))
			together |= leaf.getNumTuples() == 20 && leaf.getSites().contains(small);
		assertTrue(together);
	}

	/** A split into single sites is not 2-site-diverse, so it is undone. */
	@Test
	public void siteIDAndSiteSizeSplittersSplitWholeSites() throws IOException {
		PrivacyChecker checker = and(new K_anonymity(K), new L_site_diversity(2));
		List<TuplesGroup> leaves = anonymize(new KSiteMondrianSplitterMID(K, 0.5, 0, new LossMetric(), checker), adult());
		assertEquals(2, leaves.size());
		assertEverySiteInOneLeaf(leaves);
		leaves = anonymize(new KSiteMondrianSplitterMNUM(K, 0.5, 0, new LossMetric(), checker), adult());
		assertEquals(2, leaves.size());
		assertEverySiteInOneLeaf(leaves);
	}

	/** 7 sites of 2 tuples: the 6 of the right half are taken first and stay whole, the 8 of the left are split. */
	@Test
	public void siteSizeSplitterGoesOnAfterASmallGroup() {
		List<Tuple> tuples = new ArrayList<Tuple>();
		for (Site site : TestData.sites(7))
			for (int i = 0; i < 2; i++)
				tuples.add(TestData.tuple(site, 2 * site.getID() + i, i));
		assertEquals(3, anonymize(new KSiteMondrianSplitterMNUM(4, 0.5, 0, new LossMetric(), new K_anonymity(4)), new TuplesGroup(tuples)).size());
	}

	@Test
	public void kRealAttrMondrianSplitterWithMPrivacy() throws IOException {
		anonymize(new KRealAttrMondrianSplitter(K, new M_privacy(1, and(new K_anonymity(K), new L_diversity(L)), 1.0, 2)), adult());
	}

	/** The threads splitter runs twice on one instance. */
	@Test(timeout = 60000)
	public void adaptiveMPrivacySplitters() throws IOException {
		anonymize(new AdaptiveMPrivacySplitter(K, new L_diversity(L)), adult());
		anonymize(new ParallelAdaptiveMPrivacySplitterMap_Reduce(K, new L_diversity(L)), adult());

		ParallelAdaptiveMPrivacySplitterThreads threads = new ParallelAdaptiveMPrivacySplitterThreads(K, new L_diversity(L), 3);
		anonymize(threads, adult());
		double efficiency = threads.getLastPrivateSplitEfficiency();
		assertTrue(String.valueOf(efficiency), efficiency > 0 && efficiency <= 1);
		anonymize(threads, adult());
	}
}
