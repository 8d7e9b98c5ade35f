package edu.emory.mathcs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An integer range [min, max] of one attribute, both ends inclusive. The range is empty when min
 * is greater than max.
 */
public class IntAttributeRange {

	/**
	 * One range as TuplesGroup.getStringRanges() prints it: "min-max", either end possibly
	 * negative, e.g. "-5--1".
	 */
	private static final Pattern MIN_MAX = Pattern.compile("(-?\\d+)-(-?\\d+)");

	private int min;
	private int max;

	public IntAttributeRange(int min, int max) {
		this.min = min;
		this.max = max;
	}

	/**
	 * Parses one range written as "min-max".
	 * 
	 * @param range the range as TuplesGroup.getStringRanges() prints it
	 */
	public IntAttributeRange(String range) {
		Matcher matcher = MIN_MAX.matcher(range.trim());
		if (!matcher.matches())
			throw new NumberFormatException("Not a range min-max: " + range);
		this.min = Integer.parseInt(matcher.group(1));
		this.max = Integer.parseInt(matcher.group(2));
	}

	public int getMin() {
		return min;
	}

	public int getMax() {
		return max;
	}

	/**
	 * @return max - min
	 */
	public int getRange() {
		return max - min;
	}

	public void setMinMax(int min, int max) {
		this.min = min;
		this.max = max;
	}

	/**
	 * @return a new range holding the values of both ranges; empty when they do not meet
	 */
	public IntAttributeRange intersect(IntAttributeRange range) {
		return new IntAttributeRange(Math.max(min, range.min), Math.min(max, range.max));
	}

	public boolean isEmpty() {
		return min > max;
	}

	public boolean isWithin(int value) {
		return min <= value && value <= max;
	}

	public boolean isEqualTo(IntAttributeRange range) {
		return min == range.min && max == range.max;
	}

	/**
	 * Widens the range so that it holds the value.
	 */
	public void updateFor(int value) {
		min = Math.min(min, value);
		max = Math.max(max, value);
	}

	/**
	 * Swaps the ends: an empty range [6, 3] becomes the range [3, 6] of the gap between them.
	 */
	public void reverseEnds() {
		int end = min;
		min = max;
		max = end;
	}
}
