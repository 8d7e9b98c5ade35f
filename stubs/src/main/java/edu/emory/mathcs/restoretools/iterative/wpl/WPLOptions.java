// Stand-in for the options of the Wiener filter preconditioned Landweber (WPL) deconvolution of
// the library that the Optical deblur plug-in calls (no registry serves it): only the Wiener
// filter's noise-to-signal ratio gamma, which its caller sets.
package edu.emory.mathcs.restoretools.iterative.wpl;

public class WPLOptions {

	private double gamma;

	public WPLOptions() {
	}

	public void setGamma(double gamma) {
		this.gamma = gamma;
	}

	double getGamma() {
		return gamma;
	}
}
