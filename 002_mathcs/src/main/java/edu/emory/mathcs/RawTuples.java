package edu.emory.mathcs;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * The tuples as read from a file: one tuple a line, comma-separated integers, the quasi
 * attributes first and the sensitive attribute last. With sites, the site ID is one more last
 * column.
 */
public class RawTuples {

	private static Random rand = new Random();

	private List<Tuple> tuples;

	private RawTuples(List<Tuple> tuples) {
		this.tuples = tuples;
	}

	/**
	 * Reads the tuples of a file; blank lines are skipped.
	 * 
	 * @param fileName the file
	 * @param withSites whether the last column is the site ID; the tuple then goes to that site
	 * @return the tuples read
	 */
	public static RawTuples readTuples(String fileName, boolean withSites) throws IOException {
		List<Tuple> tuples = new ArrayList<Tuple>();
		BufferedReader reader = new BufferedReader(new FileReader(fileName));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.replaceAll(" ", "");
				if (line.isEmpty())
					continue;
				String[] attrs = line.split(",");
				int numData = withSites ? attrs.length - 1 : attrs.length;
				int[] data = new int[numData];
				for (int i = 0; i < numData; i++)
					data[i] = Integer.parseInt(attrs[i]);
				Tuple tuple = new Tuple(data, null);
				if (withSites)
					tuple.setSite(SitesFactory.getSite(Integer.parseInt(attrs[numData])));
				tuples.add(tuple);
			}
		} finally {
			reader.close();
		}
		return new RawTuples(tuples);
	}

	/**
	 * Writes the tuples in the format readTuples reads.
	 * 
	 * @param withSites whether the site ID of each tuple is written as the last column
	 */
	public static void saveTuples(List<Tuple> tuples, String fileName, boolean withSites) throws IOException {
		PrintWriter writer = new PrintWriter(new FileWriter(fileName));
		try {
			for (Tuple tuple : tuples) {
				StringBuilder line = new StringBuilder();
				for (int value : tuple.getData())
					line.append(line.length() == 0 ? "" : ",").append(value);
				if (withSites)
					line.append(",").append(tuple.getSiteID());
				writer.println(line);
			}
		} finally {
			writer.close();
		}
		if (writer.checkError())
			throw new IOException("Cannot write " + fileName);
	}

	/**
	 * Keeps only sampleSize of the tuples.
	 * 
	 * @param sampleSize the number of tuples kept
	 * @param randomly whether the sample is drawn at random; otherwise the first tuples are kept
	 */
	public void sampleTuples(int sampleSize, boolean randomly) {
		if (sampleSize > tuples.size())
			throw new IllegalArgumentException("Cannot sample " + sampleSize + " of " + tuples.size() + " tuples");
		List<Tuple> candidates = new ArrayList<Tuple>(tuples);
		if (randomly)
			Collections.shuffle(candidates, rand);
		tuples = new ArrayList<Tuple>(candidates.subList(0, sampleSize));
	}

	/**
	 * Gives each tuple a site drawn uniformly from the sites 0 to numSites - 1.
	 */
	public void spreadTuplesUniformly(int numSites) {
		for (Tuple tuple : tuples)
			tuple.setSite(Tuple.RANDOM_UNIFORM, numSites);
	}

	/**
	 * Grows a Barabasi-Albert graph of numSites nodes by preferential attachment: it starts with
	 * numEdgesPerNewSite + 1 nodes linked to each other, and each further node links to
	 * numEdgesPerNewSite distinct earlier nodes, each picked with a probability proportional to its
	 * degree. Each tuple then goes to a node picked with a probability proportional to its degree;
	 * node i is the site firstSiteID + i.
	 */
	public void randomNodeDistributionUsingBarabasiAlbertModel(int numSites, int numEdgesPerNewSite, int firstSiteID) {
		int[] degrees = new int[numSites];
		int numInitialSites = Math.min(numSites, numEdgesPerNewSite + 1);
		for (int i = 0; i < numInitialSites; i++)
			degrees[i] = numInitialSites - 1;
		for (int newSite = numInitialSites; newSite < numSites; newSite++) {
			Set<Integer> linkedSites = new HashSet<Integer>();
			while (linkedSites.size() < numEdgesPerNewSite)
				linkedSites.add(pickByDegree(degrees, newSite));
			for (int site : linkedSites)
				degrees[site]++;
			degrees[newSite] = numEdgesPerNewSite;
		}

		for (Tuple tuple : tuples) {
			Site site = SitesFactory.getSite(firstSiteID + pickByDegree(degrees, numSites));
			if (tuple.getSite() != null)
				tuple.getSite().removeTuple(tuple);
			tuple.setSite(site);
		}
	}

	/**
	 * Picks one of the nodes 0 to numNodes - 1 with a probability proportional to its degree; a
	 * single node, of degree 0, is always picked.
	 */
	private static int pickByDegree(int[] degrees, int numNodes) {
		int sumDegrees = 0;
		for (int i = 0; i < numNodes; i++)
			sumDegrees += degrees[i];
		int draw = rand.nextInt(Math.max(1, sumDegrees));
		int node = 0;
		while (node < numNodes - 1 && draw >= degrees[node]) {
			draw -= degrees[node];
			node++;
		}
		return node;
	}

	public List<Tuple> getTuples() {
		return tuples;
	}
}
