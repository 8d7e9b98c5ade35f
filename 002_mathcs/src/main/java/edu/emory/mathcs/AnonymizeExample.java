package edu.emory.mathcs;

import edu.emory.mathcs.anonymizers.Anonymizer;
import edu.emory.mathcs.anonymizers.KSiteMondrianSplitter;
import edu.emory.mathcs.measures.utility.LossMetric;
import edu.emory.mathcs.privacy.AndCheckers;
import edu.emory.mathcs.privacy.K_anonymity;
import edu.emory.mathcs.privacy.L_diversity;
import edu.emory.mathcs.privacy.PrivacyChecker;

import java.io.File;
import java.io.IOException;

/**
 * Example: anonymizes tuples spread over sites and prints the groups and their loss metric.
 * <p>
 * Usage: AnonymizeExample [tuplesFileWithSites]. Without a file it reads
 * Uniform_n_4_sample_300_SGadult.csv, first writing it, as CombinationsCounter writes its samples,
 * from 300 tuples of SGadult.csv spread uniformly over 4 sites if it is not there.
 */
public class AnonymizeExample {

	public static void main(String[] args) throws IOException {
		String fileName = "Uniform_n_4_sample_300_SGadult.csv";
		if (args.length > 0) {
			fileName = args[0];
		} else if (!new File(fileName).exists()) {
			RawTuples sample = RawTuples.readTuples("SGadult.csv", false);
			sample.sampleTuples(300, true);
			sample.spreadTuplesUniformly(4);
			RawTuples.saveTuples(sample.getTuples(), fileName, true);
		}
		TuplesGroup group = new TuplesGroup(RawTuples.readTuples(fileName, true));
		System.out.println(group.getNumTuples() + " tuples of " + group.getSites().size() + " sites from " + fileName);

		// each group 20-anonymous and 3-diverse, and split only where every site's tuples stay
		// 3-diverse on both sides
		PrivacyChecker checker = new AndCheckers.AndCheckersBuilder().addChecker(new K_anonymity(20), 1)
				.addChecker(new L_diversity(3), 1).build("20-anonymous, 3-diverse");
		Anonymizer anonymizer = new KSiteMondrianSplitter(3, 0.5, 0, new LossMetric(), checker);
		anonymizer.splitGroup(group);

		System.out.println(group.countGroups(false) + " groups, anonymized: " + anonymizer.getPrivacyChecker().isAnonymized(group));
		System.out.println("ranges,tuples,sensitive value(share)...");
		group.printGroupsWithProbs(System.out);
		System.out.println("Loss metric: " + new LossMetric().getValue(group));
	}
}
