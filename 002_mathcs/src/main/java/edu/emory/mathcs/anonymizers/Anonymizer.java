package edu.emory.mathcs.anonymizers;

import edu.emory.mathcs.TuplesGroup;
import edu.emory.mathcs.privacy.PrivacyChecker;

/**
 * Implementations split a group into subgroups and expose a checker for the groups produced.
 */
public interface Anonymizer 
{
	/**
	 * Splits group into anonymized subgroups. 
	 * @param group
	 */
	public void splitGroup(TuplesGroup group);
	
	public String getOutFileName();
	
	/**
	 * Returns anonymizer's privacy checker helpful to check produced groups.
	 * @return
	 */
	public PrivacyChecker getPrivacyChecker();
}
