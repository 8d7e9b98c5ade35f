/*
 * Keeps a team's name, won sets and points in the current set; winning or losing a set resets
 * points to zero.
 */
package edu.emory.mathcs;

public class Team {
	private String name;
	private int wonSets;
	private int scores;
	
	public Team(String name) {
		this.name = name;
		wonSets = 0;
		scores = 0;
	}
	
	public String getName() {
		return name;
	}
	
	public int getWonSets() {
		return wonSets;
	}
	
	public int getPoints() {
		return scores;
	}
	
	public void scorePoint() {
		scores++;
	}
	
	
	public void winSet() {
		wonSets++;
		scores = 0;
	}
	
	public void loseSet() {
		scores = 0;
	}

}
