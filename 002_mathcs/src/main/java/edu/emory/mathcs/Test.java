/*
 * Prints which overload a call picks, the spread of a million biased digits, and base conversions.
 */
package edu.emory.mathcs;

public class Test {
	
	public static void main(String[] args) {
		
		// 5 is an int, so xMethod(int, long) matches without widening and is chosen over the long,
		// long version.
		System.out.println(xMethod(5, 500)); // which method?
		
		int tries = 1000000;
		int[] c = new int[10];
		for (int i = 0; i < tries; i++) {
			c[myRandom(3, 0.8)]++;
		}
		
		for (int i = 0; i < 10; i++)
			System.out.println(i + ": " + c[i] + " (" + ((double) c[i]) / tries + ")");
		
		System.out.println(convert(5, 2));
		System.out.println(convert(5, 3));
		System.out.println(convert(35, 16));
		System.out.println(convert(27, 16));
	}
	
	public static int xMethod(int n, long l) {
		System.out.println("int, long");
		reportValue(n);
		return n;
	}
	
	public static long xMethod(long n, long l) {
		reportValue(n);
		System.out.println("long, long");
		return n;
	}
	
	public static void reportValue(long x) {
		System.out.println("Reporting value: " + x);
	}

	/*
	 * Simulates a random digit which equals the input parameter n with probability p,
	 * while all the other digits share the remaining probability
	 */
	public static int myRandom(int n, double p) {
		double shouldBeN = Math.random();
		if (shouldBeN < p)
			return n;
		
		// Draws 0 to 8, and a draw equal to n becomes 9, so each other digit gets (1 - p) / 9,
		// about 0.022 for p = 0.8.
		int number = (int) (Math.random() * 9); 
		if (number == n)
			number = 9;
		
		return number;
	}
	
	public static char getDigit(int value, int system) {
		if (value < 10) //0-9
			return (char) ('0' + value);
		
		return (char) ('A' + (value - 10));
	}
	
	public static String convert(long number, int system) {
		String convertedNumber = "";
		// Prepends each remainder: 27 in base 16 gives 11, shown as B, then 1, so "1B"; 0 or
		// negatives give an empty string.
		while (number > 0) {
			int digit = (int) (number % system);
			convertedNumber = getDigit(digit, system)  + convertedNumber;
			number /= system;
		}
		return convertedNumber;
	}
}
