// Stand-in for the boundary and resizing choices of the deconvolution library that the Optical
// deblur plug-in calls (no registry serves it): only the ones its caller names.
package edu.emory.mathcs.restoretools.iterative;

public class IterativeEnums {

	/** REFLEXIVE pads the image with its mirror image before the FFTs. */
	public enum BoundaryType {
		REFLEXIVE
	}

	/** AUTO pads each side to the power of two that covers the image and the PSF's reach. */
	public enum ResizingType {
		AUTO
	}
}
