package utils;

import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

/** Small sharp test scenes, their blur with the filter's own disk, and the distance between images. */
public class TestImages {

	/** 64×64 bars and squares on a dark ground; in colour each channel has its own. */
	public static ImagePlus sharp(boolean colour) {
		ImageProcessor ip = colour ? new ColorProcessor(64, 64) : new ByteProcessor(64, 64);
		ip.setColor(colour ? 0x282828 : 0x28);
		ip.fill();
		int[] colours = colour ? new int[] { 0xf03c50, 0x3cdc46, 0x5a46e6 } : new int[] { 0xf0, 0xc8, 0xdc };
		for (int i = 0; i < 3; i++) {
			ip.setColor(colours[i]);
			ip.setRoi(6 + 18 * i, 6 + 5 * i, 4 + 3 * i, 40 - 8 * i);
			ip.fill();
		}
		ip.setRoi(10, 50, 44, 3);
		ip.fill();
		ip.resetRoi();
		return new ImagePlus(colour ? "colour" : "grey", ip);
	}

	/** The image convolved with the filled disk that WienerFilter draws for that radius. */
	public static ImagePlus blurred(ImagePlus sharp, int radius) {
		FloatProcessor mask = new WienerFilter(sharp).getMask(256, 256, radius);
		int size = 2 * radius + 1;
		mask.setRoi(128 - radius, 128 - radius, size, size);
		ImageProcessor ip = sharp.getProcessor().duplicate();
		ip.convolve((float[]) mask.crop().getPixels(), size, size);
		return new ImagePlus(sharp.getTitle(), ip);
	}

	/** Root mean square difference over all pixels and colour channels. */
	public static double error(ImagePlus a, ImagePlus b) {
		ImageProcessor pa = a.getProcessor(), pb = b.getProcessor();
		double sum = 0;
		int count = 0;
		for (int y = 0; y < pa.getHeight(); y++) {
			for (int x = 0; x < pa.getWidth(); x++) {
				int[] va = pa.getPixel(x, y, null), vb = pb.getPixel(x, y, null);
				for (int c = 0; c < va.length; c++, count++)
					sum += (va[c] - vb[c]) * (va[c] - vb[c]);
			}
		}
		return Math.sqrt(sum / count);
	}
}
