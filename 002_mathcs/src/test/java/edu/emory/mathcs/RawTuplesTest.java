/*
 * Checks RawTuples: reading comma-separated lines from a temporary file, with or without a last
 * column of site IDs, and saving them back. It also covers sampling and spreading tuples over
 * sites, either uniformly, by an attribute or by the Barabási–Albert model. Each helper writes to
 * or reads from its own new temporary file.
 */
package edu.emory.mathcs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RawTuplesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private RawTuples read(boolean withSites, String... lines) throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), Arrays.asList(lines));
		return RawTuples.readTuples(file.getPath(), withSites);
	}

	private List<String> saved(List<Tuple> tuples, boolean withSites) throws Exception {
		File file = folder.newFile();
		RawTuples.saveTuples(tuples, file.getPath(), withSites);
		return Files.readAllLines(file.toPath());
	}

	@Test
	public void readsAndSavesWithoutSites() throws Exception {
		// Blanks after commas are accepted and the empty line is skipped. Without sites, the last
		// column is the sensitive value and no site is set.
		RawTuples raw = read(false, "39, 7,13,-2,4", "", "50,6,9,0,1");

		assertEquals(2, raw.getTuples().size());
		Tuple first = raw.getTuples().get(0);
		assertArrayEquals(new int[] { 39, 7, 13, -2, 4 }, first.getData());
		assertEquals(4, first.getSensitiveData());
		assertNull(first.getSite());
		assertEquals(Arrays.asList("39,7,13,-2,4", "50,6,9,0,1"), saved(raw.getTuples(), false));
	}

	@Test
	public void readsAndSavesWithSites() throws Exception {
		// With sites, the last column is the site ID and is not kept in the data.
		RawTuples raw = read(true, "1,2,3,7", "4,5,6,0", "7,8,9,7");

		List<Tuple> tuples = raw.getTuples();
		assertArrayEquals(new int[] { 1, 2, 3 }, tuples.get(0).getData());
		// Sites come from SitesFactory, so equal IDs give the very same object.
		assertSame(SitesFactory.getSite(7), tuples.get(0).getSite());
		assertSame(tuples.get(0).getSite(), tuples.get(2).getSite());
		assertEquals(0, tuples.get(1).getSiteID());
		assertEquals(Arrays.asList("1,2,3,7", "4,5,6,0", "7,8,9,7"), saved(tuples, true));

		// the program's group of the tuples read back
		TuplesGroup group = new TuplesGroup(raw);
		assertEquals(2, group.getSiteFrequencies().get(SitesFactory.getSite(7)).intValue());
	}

	@Test
	public void samplesAtRandomOrTakesTheFirst() throws Exception {
		RawTuples raw = read(false, "1,0", "2,0", "3,0", "4,0", "5,0", "6,0");
		List<Tuple> all = new ArrayList<Tuple>(raw.getTuples());

		// With true the sample is random: 4 distinct tuples, all from the 6 read.
		raw.sampleTuples(4, true);
		assertEquals(4, new HashSet<Tuple>(raw.getTuples()).size());
		assertTrue(all.containsAll(raw.getTuples()));

		raw.sampleTuples(2, false);
		assertEquals(2, raw.getTuples().size());
		assertTrue(raw.getTuples().get(0).getData(0) != raw.getTuples().get(1).getData(0));
		// Sampling shrinks the list in place, so taking 3 of the 2 left is rejected.
		try {
			raw.sampleTuples(3, false);
			throw new AssertionError("3 of 2 tuples sampled");
		} catch (IllegalArgumentException e) {
			// expected
		}
	}

	/**
	 * Counts tuples per site ID from firstSiteID on. It fails on any ID outside that span and on a
	 * site that records no tuples.
	 */
	private static int[] tuplesPerSite(List<Tuple> tuples, int firstSiteID, int numSites) {
		int[] counts = new int[numSites];
		for (Tuple t : tuples) {
			int index = t.getSiteID() - firstSiteID;
			assertTrue("site " + t.getSiteID(), index >= 0 && index < numSites);
			assertTrue(t.getSite().getNumTuples() > 0);
			counts[index]++;
		}
		return counts;
	}

	private RawTuples manyTuples(int numTuples) throws Exception {
		String[] lines = new String[numTuples];
		Arrays.fill(lines, "1,2,3");
		return read(false, lines);
	}

	@Test
	public void spreadsUniformly() throws Exception {
		RawTuples raw = manyTuples(2000);
		raw.spreadTuplesUniformly(4);

		// 2000 tuples over 4 sites average 500 each, and 100 either way allows for chance.
		for (int count : tuplesPerSite(raw.getTuples(), 0, 4))
			assertEquals(500, count, 100);
	}

	@Test
	public void spreadsByAnAttributeOverTheGivenSites() {
		// more distinct values of attribute 7 than sites: each still favours one of the 3 sites
		List<Tuple> tuples = new ArrayList<Tuple>();
		for (int i = 0; i < 40; i++) {
			// Attribute 7 holds 40 distinct values, and the last column is the sensitive one.
			Tuple tuple = new Tuple(new int[] { 0, 0, 0, 0, 0, 0, 0, 1000 + i, 0 }, null);
			tuple.setSite(Tuple.RANDOM_ATTR_TO_SITE, 3);
			tuples.add(tuple);
		}
		tuplesPerSite(tuples, 0, 3);
	}

	@Test
	public void spreadsByBarabasiAlbertDegrees() throws Exception {
		RawTuples raw = manyTuples(3000);
		// This spread uses 20 sites with IDs from 100 on.
		raw.randomNodeDistributionUsingBarabasiAlbertModel(20, 2, 100);

		// the first sites gather links, the last ones few more than their own 2 (a uniform
		// spread would give them as many tuples)
		int[] counts = tuplesPerSite(raw.getTuples(), 100, 20);
		int first = 0, last = 0;
		for (int i = 0; i < 4; i++) {
			first += counts[i];
			last += counts[16 + i];
		}
		// The first four sites must hold over 1.3 times as many tuples as the last four.
		assertTrue(Arrays.toString(counts), 10 * first > 13 * last);
		Set<Integer> sites = new HashSet<Integer>();
		for (Tuple t : raw.getTuples())
			sites.add(t.getSiteID());
		assertEquals(20, sites.size());

		// sites as many as the initial clique share evenly; a single site takes everything
		raw.randomNodeDistributionUsingBarabasiAlbertModel(3, 3, 0);
		// 3000 tuples over 3 sites give 1000 each, with 150 either way.
		for (int count : tuplesPerSite(raw.getTuples(), 0, 3))
			assertEquals(1000, count, 150);
		raw.randomNodeDistributionUsingBarabasiAlbertModel(1, 3, 50);
		assertEquals(3000, tuplesPerSite(raw.getTuples(), 50, 1)[0]);
	}
}
