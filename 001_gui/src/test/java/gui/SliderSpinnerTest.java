/*
 * Checks a control that pairs a slider with a spinner: each follows the other, listeners hear only
 * settled changes, and a double spinner drives an integer slider through a scale that fine tuning
 * leaves in place while changing the step.
 */
package gui;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SliderSpinnerTest {

	@Test
	public void integerSliderAndSpinnerFollowEachOtherAndOnlySettledValuesAreAnnounced() {
		SliderSpinner control = new SliderSpinner("Blur radius", 1, 1, 100, 1);
		List<Object> sources = new ArrayList<Object>();
		control.addListener(e -> sources.add(e.getSource()));
		control.spinner.setValue(7);
		assertEquals(7, control.slider.getValue());
		assertEquals(7, control.getValue());
		// While the slider is adjusting, the spinner keeps 7 and listeners get nothing beyond the
		// spinner's one event.
		control.slider.setValueIsAdjusting(true);
		control.slider.setValue(9);
		assertEquals(7, control.spinner.getValue());
		assertEquals(1, sources.size());
		control.slider.setValueIsAdjusting(false);
		// When adjusting ends, the spinner takes 9 and one event is sent whose source is the
		// control itself.
		assertEquals(9, control.spinner.getValue());
		assertEquals(9, control.getValue());
		assertEquals(2, sources.size());
		assertEquals(control, sources.get(1));
	}

	@Test
	public void valueBeforeAnyChangeIsTheOneShown() {
		assertEquals(5, new SliderSpinner("Blur radius", 5, 1, 100, 1).getValue());
		assertEquals(0.25, new SliderSpinner("Noise/Signal", 0.25, 0.0001, 1.0, 10.0).getValue().doubleValue(), 0);
	}

	@Test
	public void doubleSpinnerDrivesAScaledSliderAndFineTuningSwapsTheStep() {
		SliderSpinner control = new SliderSpinner("Noise/Signal", 0.0001, 0.0001, 1.0, 10.0);
		// The slider shows the value times 10000: 0.001 shows as 10. With fine tuning, 0.001 steps
		// to 0.0011, shown as 11. A second click restores the ×10 step, so 0.0011 goes to 0.011.
		control.spinner.setValue(control.spinner.getNextValue());
		assertEquals(10, control.slider.getValue());
		assertEquals(0.001, control.getValue().doubleValue(), 1e-12);
		control.fineTuning.doClick();
		control.spinner.setValue(control.spinner.getNextValue());
		assertEquals(11, control.slider.getValue());
		assertEquals(0.0011, control.getValue().doubleValue(), 1e-12);
		control.fineTuning.doClick();
		control.spinner.setValue(control.spinner.getNextValue());
		assertEquals(0.011, control.getValue().doubleValue(), 1e-12);
	}
}
