// Stand-in for the output choices of the deconvolution library that the Optical deblur plug-in
// calls (no registry serves it): only the one its caller names.
package edu.emory.mathcs.restoretools;

public class Enums {

	/** Pixel type of a deconvolved image: SAME_AS_SOURCE keeps the blurred image's type. */
	public enum OutputType {
		SAME_AS_SOURCE
	}
}
