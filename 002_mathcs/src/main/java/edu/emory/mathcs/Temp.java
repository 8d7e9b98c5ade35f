/*
 * Prints 34 via TempChild, since foo reads Temp's own private x.
 */
package edu.emory.mathcs;

public class Temp {

	private int x = 34;
	
	public void foo() {
		System.out.println(x);
	}
	
	public static void main(String[] args) {
		Temp tc = new TempChild();
		tc.foo();
		
	}
	
}
