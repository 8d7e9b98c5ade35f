/*
 * Checks that the spinner model steps up by multiplying by its step and down by dividing by it,
 * stays within its bounds, and returns the same number type it was given.
 */
package gui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MultiplySpinnerNumberModelTest {

	@Test
	public void doublesMultiplyAndDivideByTheStepWithinTheBounds() {
		MultiplySpinnerNumberModel model = new MultiplySpinnerNumberModel(0.001, 0.0001, 1.0, 10.0);
		// Starting at 0.001 with a step of 10, next is 0.01 and previous is 0.0001; the delta
		// absorbs floating-point error.
		assertEquals(0.01, (Double) model.getNextValue(), 1e-15);
		assertEquals(0.0001, (Double) model.getPreviousValue(), 1e-15);
		model.setValue(0.5);
		// 0.5 times 10 is 5.0, which is held at the maximum 1.0; below, 0.0001 divided by 10 is
		// held at the minimum 0.0001.
		assertEquals(1.0, model.getNextValue());
		model.setValue(0.0001);
		assertEquals(0.0001, model.getPreviousValue());
	}

	@Test
	public void wholeNumbersKeepTheirTypeAndAZeroStepLeavesDivisionAlone() {
		MultiplySpinnerNumberModel model = new MultiplySpinnerNumberModel(5, 1, 100, 3);
		assertEquals(15, model.getNextValue());
		assertEquals(1, model.getPreviousValue());
		model = new MultiplySpinnerNumberModel(7L, 2L, 50L, 0L);
		// These compare Long objects, so the type must stay Long. With step 0, previous keeps 7,
		// while next, 7 times 0, is raised to the minimum 2.
		assertEquals(7L, model.getPreviousValue());
		assertEquals(2L, model.getNextValue());
	}
}
