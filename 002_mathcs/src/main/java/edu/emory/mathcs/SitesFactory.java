package edu.emory.mathcs;

import java.util.Iterator;
import java.util.TreeMap;

/**
 * A factory for sites
 * 
 *
 */
public class SitesFactory {
	
	/**
	 * Contains the sites, already sorted
	 */
	private static TreeMap<Integer, Site> sites;
	
	static {
		// One process-wide map keyed by ID; TreeMap iterates sites in ascending ID order.
		sites = new TreeMap<Integer, Site>();
	}
	
	private SitesFactory() {	}
	
	/**
	 * Gets a site given its ID
	 * 
	 * @param id ID of the site
	 * @return the site
	 */
	public static Site getSite(int id) {
		// Created on first request, so one ID always yields the same instance.
		Site site = sites.get(id);
		if (site == null) {
			site = new Site(id);
			sites.put(id, site);
		}
		return site;
	}
	
	/**
	 * The number of sites in this factory
	 * 
	 * @return the number of sites
	 */
	public static final int getNumSites() {
		return sites.size();				
	}
	
	/**
	 * Gets an iterator over the sites of this factory
	 * 
	 * @return the iterator
	 */
	public static final Iterator<Site> iterator() {
		return sites.values().iterator();
	}
}
