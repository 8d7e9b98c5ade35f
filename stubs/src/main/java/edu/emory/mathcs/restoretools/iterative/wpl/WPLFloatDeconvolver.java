// Stand-in for the Wiener filter preconditioned Landweber (WPL) deconvolution of the library that
// the Optical deblur plug-in calls (no registry serves it), written from the method's definition,
// with the FFTs of commons-math3. Its 2D and 3D deconvolvers share this class.
package edu.emory.mathcs.restoretools.iterative.wpl;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;

import java.util.Arrays;

import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

/**
 * Deconvolves every slice of the blurred image with the first slice of the PSF, normalised to sum
 * 1 and centred on the origin from its middle pixel. Each slice is padded by reflection to powers
 * of two covering the slice and the PSF's reach around its middle. With H the PSF's transform and
 * P = conj(H) / (|H|^2 + gamma), the start is the Wiener estimate x = P B, and each iteration sets
 * x = max(0, x + P (B - H x)). The result is cropped back and stored in the slice's own pixel type,
 * rounded and clamped to its range. Showing the iterations is not done: the plug-in never asks.
 */
abstract class WPLFloatDeconvolver {

	private final ImagePlus blurred;
	private final ImagePlus psf;
	private final int maxIters;
	private final double gamma;

	WPLFloatDeconvolver(ImagePlus blurred, ImagePlus psf, int maxIters, WPLOptions options) {
		this.blurred = blurred;
		this.psf = psf;
		this.maxIters = maxIters;
		this.gamma = options.getGamma();
	}

	public ImagePlus deconvolve() {
		ImageStack in = blurred.getStack();
		int w = in.getWidth(), h = in.getHeight();
		ImageProcessor kernel = psf.getProcessor();
		int kw = kernel.getWidth(), kh = kernel.getHeight();
		double sum = 0;
		int reachX = 0, reachY = 0;
		for (int y = 0; y < kh; y++) {
			for (int x = 0; x < kw; x++) {
				double v = kernel.getPixelValue(x, y);
				if (v != 0) {
					sum += v;
					reachX = Math.max(reachX, Math.abs(x - kw / 2));
					reachY = Math.max(reachY, Math.abs(y - kh / 2));
				}
			}
		}
		int n = powerOfTwo(w + 2 * reachX), m = powerOfTwo(h + 2 * reachY);
		int offX = (n - w) / 2, offY = (m - h) / 2;

		// H: the PSF moved so that its middle pixel sits at (0,0), wrapping around the edges
		double[][] H = new double[2][n * m];
		for (int y = 0; y < kh; y++) {
			for (int x = 0; x < kw; x++) {
				double v = kernel.getPixelValue(x, y);
				if (v != 0)
					H[0][Math.floorMod(y - kh / 2, m) * n + Math.floorMod(x - kw / 2, n)] += v / sum;
			}
		}
		fft(H, n, m, TransformType.FORWARD);
		// P H = |H|^2 / (|H|^2 + gamma) is real, so x + P (B - H x) = P B + Q x with Q = 1 - P H
		double[][] P = new double[2][n * m];
		double[] Q = new double[n * m];
		for (int i = 0; i < n * m; i++) {
			double h2 = H[0][i] * H[0][i] + H[1][i] * H[1][i];
			double d = h2 + gamma;
			if (d != 0) {
				P[0][i] = H[0][i] / d;
				P[1][i] = -H[1][i] / d;
			}
			Q[i] = d != 0 ? gamma / d : 1;
		}

		ImageStack out = new ImageStack(w, h);
		for (int s = 1; s <= in.getSize(); s++) {
			ImageProcessor slice = in.getProcessor(s);
			double[][] x = new double[2][n * m];
			for (int y = 0; y < m; y++)
				for (int i = 0; i < n; i++)
					x[0][y * n + i] = slice.getPixelValue(reflect(i - offX, w), reflect(y - offY, h));
			fft(x, n, m, TransformType.FORWARD);
			double[][] PB = new double[2][n * m];
			for (int i = 0; i < n * m; i++) {
				PB[0][i] = P[0][i] * x[0][i] - P[1][i] * x[1][i];
				PB[1][i] = P[0][i] * x[1][i] + P[1][i] * x[0][i];
			}
			x = new double[][] { PB[0].clone(), PB[1].clone() };
			fft(x, n, m, TransformType.INVERSE);
			for (int k = 0; k < maxIters; k++) {
				Arrays.fill(x[1], 0);
				fft(x, n, m, TransformType.FORWARD);
				for (int i = 0; i < n * m; i++) {
					x[0][i] = PB[0][i] + Q[i] * x[0][i];
					x[1][i] = PB[1][i] + Q[i] * x[1][i];
				}
				fft(x, n, m, TransformType.INVERSE);
				for (int i = 0; i < n * m; i++)
					x[0][i] = Math.max(0, x[0][i]);
			}
			ImageProcessor result = slice.createProcessor(w, h);
			for (int y = 0; y < h; y++)
				for (int i = 0; i < w; i++)
					result.putPixelValue(i, y, x[0][(y + offY) * n + i + offX]);
			out.addSlice(in.getSliceLabel(s), result);
		}
		return new ImagePlus(blurred.getTitle(), out);
	}

	private static int powerOfTwo(int size) {
		int p = 1;
		while (p < size)
			p *= 2;
		return p;
	}

	/** Index into 0..size-1 of the mirrored, repeated image: -1 gives 0, size gives size-1. */
	private static int reflect(int i, int size) {
		i = Math.floorMod(i, 2 * size);
		return i < size ? i : 2 * size - 1 - i;
	}

	/** 2D transform of the n-wide, m-high complex array {re, im}: rows, then columns. */
	private static void fft(double[][] data, int n, int m, TransformType type) {
		double[][] row = new double[2][n];
		for (int y = 0; y < m; y++) {
			for (int c = 0; c < 2; c++)
				System.arraycopy(data[c], y * n, row[c], 0, n);
			FastFourierTransformer.transformInPlace(row, DftNormalization.STANDARD, type);
			for (int c = 0; c < 2; c++)
				System.arraycopy(row[c], 0, data[c], y * n, n);
		}
		double[][] column = new double[2][m];
		for (int x = 0; x < n; x++) {
			for (int c = 0; c < 2; c++)
				for (int y = 0; y < m; y++)
					column[c][y] = data[c][y * n + x];
			FastFourierTransformer.transformInPlace(column, DftNormalization.STANDARD, type);
			for (int c = 0; c < 2; c++)
				for (int y = 0; y < m; y++)
					data[c][y * n + x] = column[c][y];
		}
	}
}
