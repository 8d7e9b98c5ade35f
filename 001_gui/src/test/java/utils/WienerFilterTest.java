/*
 * Checks the disk kernel that WienerFilter builds, and that refocusing with it sharpens grey and
 * colour scenes blurred by the same disk.
 */
package utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.emory.mathcs.restoretools.iterative.wpl.WPLOptions;

import ij.ImagePlus;
import ij.process.FloatProcessor;

import org.junit.Test;

public class WienerFilterTest {

	@Test
	public void makeKernelGivesTheDiskRowHalfWidthsThatGetMaskDraws() {
		WienerFilter filter = new WienerFilter(TestImages.sharp(false));
		filter.makeKernel(3);
		assertEquals(3, filter.kRadius);
		// These are the half-widths of the 7 rows of a radius-3 disk. kNPoints counts its pixels:
		// 3+5+7+7+7+5+3 = 37.
		assertArrayEquals(new int[] { 1, 2, 3, 3, 3, 2, 1 }, filter.lineRadius);
		assertEquals(37, filter.kNPoints);
		// 1.5 is raised to 1.75, which reaches two pixels
		FloatProcessor mask = filter.getMask(256, 256, 1.5);
		// Half-widths 0,1,2,1,0 give 1+3+5+3+1 = 13 points. The mask sums to 13, so each point
		// holds 1 in a 256×256 mask centred at (128, 128).
		assertArrayEquals(new int[] { 0, 1, 2, 1, 0 }, filter.lineRadius);
		assertEquals(13, filter.kNPoints);
		double sum = 0;
		for (float v : (float[]) mask.getPixels())
			sum += v;
		assertEquals(13, sum, 0);
		// (128,126) is the single pixel of the top row and (130,128) the right end of the middle
		// row; (129,126) lies just outside the disk.
		assertEquals(1, mask.getf(128, 126), 0);
		assertEquals(1, mask.getf(130, 128), 0);
		assertEquals(0, mask.getf(129, 126), 0);
	}

	@Test
	public void reFocusSharpensGreyAndColourImagesBlurredWithTheDisk() {
		WPLOptions opts = new WPLOptions();
		opts.setGamma(0.001);
		for (boolean colour : new boolean[] { false, true }) {
			ImagePlus sharp = TestImages.sharp(colour), blurred = TestImages.blurred(sharp, 3);
			ImagePlus out = new WienerFilter(blurred).reFocus(opts, 0, 3);
			assertEquals(sharp.getType(), out.getType());
			assertTrue(TestImages.error(out, sharp) < TestImages.error(blurred, sharp) / 2);
		}
	}
}
