// Stand-in for the 3D Wiener filter preconditioned Landweber (WPL) deconvolver of the library that
// the Optical deblur plug-in calls (no registry serves it): the method itself is in
// WPLFloatDeconvolver.
package edu.emory.mathcs.restoretools.iterative.wpl;

import edu.emory.mathcs.restoretools.Enums.OutputType;
import edu.emory.mathcs.restoretools.iterative.IterativeEnums.BoundaryType;
import edu.emory.mathcs.restoretools.iterative.IterativeEnums.ResizingType;

import ij.ImagePlus;

/** Deconvolves each slice of a stack with the same 2D PSF. */
public class WPLFloatIterativeDeconvolver3D extends WPLFloatDeconvolver {

	public WPLFloatIterativeDeconvolver3D(ImagePlus blurred, ImagePlus psf, BoundaryType boundary, ResizingType resizing,
			OutputType output, int maxIters, boolean showIteration, WPLOptions options) {
		super(blurred, psf, maxIters, options);
	}
}
