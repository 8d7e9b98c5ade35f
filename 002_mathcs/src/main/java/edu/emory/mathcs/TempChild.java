/*
 * Overrides foo only to call Temp's foo, so Temp's x, 34, is printed.
 */
package edu.emory.mathcs;

public class TempChild extends Temp {
	
	private int x = 55;
	
	@Override
	public void foo() {
		super.foo();
	}

}
