package edu.emory.mathcs;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class CorruptionAttackTest {

	@Test
	public void corruptsTheSitesTuplesAndRestoresThem() {
		Site[] sites = TestData.sites(3);
		// tuple i at site i % 3, attribute 0 is i
		TuplesGroup group = new TuplesGroup(TestData.tuples(sites, 9, 2, 3));
		Set<Site> attackers = new HashSet<Site>(Arrays.asList(sites[0], sites[2]));

		assertEquals(6, CorruptionAttack.corruptSitesTuples(group, attackers));
		assertEquals(3, group.getNumUncorruptedTuples());
		// the ranges now cover only site 1's tuples 1, 4, 7
		assertEquals(1, group.getAttributeRange(0).getMin());
		assertEquals(7, group.getAttributeRange(0).getMax());
		// tuples already corrupted are not counted again
		assertEquals(0, CorruptionAttack.corruptSitesTuples(group, attackers));

		assertEquals(6, CorruptionAttack.uncorruptSitesTuples(group, attackers));
		assertEquals(9, group.getNumUncorruptedTuples());
		assertEquals(0, group.getAttributeRange(0).getMin());
		assertEquals(8, group.getAttributeRange(0).getMax());
		assertEquals(0, CorruptionAttack.uncorruptSitesTuples(group, attackers));
	}

	@Test
	public void leavesOtherSitesAlone() {
		Site[] sites = TestData.sites(3);
		TuplesGroup group = new TuplesGroup(TestData.tuples(sites, 9, 2, 3));
		group.getTuples()[1].setCorrupted(true);

		// sites compared by ID, as in a sorted set
		Set<Site> attackers = new TreeSet<Site>(Arrays.asList(new Site(2)));
		assertEquals(3, CorruptionAttack.corruptSitesTuples(group, attackers));
		assertEquals(5, group.getNumUncorruptedTuples());
		assertEquals(3, CorruptionAttack.uncorruptSitesTuples(group, attackers));
		// the tuple of site 1 corrupted before stays corrupted
		assertEquals(8, group.getNumUncorruptedTuples());
	}
}
