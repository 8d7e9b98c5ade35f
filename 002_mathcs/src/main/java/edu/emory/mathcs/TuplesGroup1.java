package edu.emory.mathcs;

/**
 * Declares no fields or methods.
 */
public class TuplesGroup1 {

}
