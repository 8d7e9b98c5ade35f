/*
 * Deblurs one ImageJ image by iterative WPL deconvolution from restoretools, using a filled disk
 * as the point spread function. The constructor or setProcessor copies the input and loadImage
 * turns it into a stack: three byte slices for a colour image, or one copied slice otherwise.
 * reFocus then draws the disk on a 256×256 float mask through getMask and makeKernel, runs the 3D
 * deconvolver on a colour stack or the 2D one on a single slice, and writes the result into a copy
 * of the input wrapped in a new image. kRadius and lineRadius are shared between makeKernel and
 * getMask.
 */
package utils;

import edu.emory.mathcs.restoretools.Enums;
import edu.emory.mathcs.restoretools.iterative.IterativeEnums;
import edu.emory.mathcs.restoretools.iterative.wpl.WPLFloatIterativeDeconvolver2D;
import edu.emory.mathcs.restoretools.iterative.wpl.WPLFloatIterativeDeconvolver3D;
import edu.emory.mathcs.restoretools.iterative.wpl.WPLOptions;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.NewImage;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

public class WienerFilter {

   ImageProcessor ipY, ipA, brightPSF;
   ImageStack rgbStack;
   ImagePlus impIn;
   boolean rgb = false;
   byte[][] rgbPixs = null;
   int w, h, Nchannels;
   protected int kRadius;			// kernel radius
   protected int kNPoints;			// kernel total points
   protected int[] lineRadius;		// x weight of the kernel at line y

   public WienerFilter(ImagePlus impIn) {
      ipY = impIn.getProcessor().duplicate();
      loadImage(ipY);

   }

   public void setProcessor(ImageProcessor in) {
      ipY = in.duplicate();
      loadImage(ipY);
   }

   private void loadImage(ImageProcessor in) {


      IJ.showStatus("Preparing filter...");

      // loadImage reads the ipY field, so callers assign it before calling; ImageJ reports three
      // channels for a ColorProcessor, which is what lets the loop below fill one slice per colour
      // array.
      rgbPixs = new byte[3][ipY.getWidth()*ipY.getHeight()];
      w = ipY.getWidth();
      h = ipY.getHeight();
      Nchannels = ipY.getNChannels();
      rgbStack = new ImageStack(w, h);
      rgbStack = new ImageStack(w, h);
      if (ipY instanceof ColorProcessor) {
         rgb = true;
         IJ.showStatus("Extracting Channels");
         ((ColorProcessor)ipY).getRGB(rgbPixs[0], rgbPixs[1], rgbPixs[2]);
         for (int i=0; i<Nchannels; i++) {rgbStack.addSlice(null, new ByteProcessor(w, h, rgbPixs[i], null));}
      }
      else {
         rgb = false;
         rgbStack.addSlice(null, ipY.duplicate());
      }
      impIn = new ImagePlus(null, rgbStack);

   }

   public ImagePlus reFocus(WPLOptions opts, int maxIter, int raggio) {
      if (ipY.getSliceNumber()>1){
         IJ.showMessage("Stack non supportati");
         return null;
      }
      // The mask size is fixed, so kRadius must stay below 128 or the disk rows in getMask index
      // outside the pixel array.
      FloatProcessor fcirc = getMask(256, 256, raggio);
      ImagePlus impCirc = new ImagePlus("Circular",fcirc);
      boolean viewIter = false;
      ImagePlus out;
      if (rgb) {
         // SAME_AS_SOURCE keeps the output slices as bytes here, which the byte[] casts below
         // depend on.
         WPLFloatIterativeDeconvolver3D wpf = new WPLFloatIterativeDeconvolver3D(impIn, impCirc, IterativeEnums.BoundaryType.REFLEXIVE, IterativeEnums.ResizingType.AUTO, Enums.OutputType.SAME_AS_SOURCE, maxIter, viewIter, opts);
         out = wpf.deconvolve();
      } else {
         WPLFloatIterativeDeconvolver2D wpf = new WPLFloatIterativeDeconvolver2D(impIn, impCirc, IterativeEnums.BoundaryType.REFLEXIVE, IterativeEnums.ResizingType.AUTO, Enums.OutputType.SAME_AS_SOURCE, maxIter, viewIter, opts);
         out = wpf.deconvolve();
      }

      ImagePlus impOut = NewImage.createRGBImage("Deblurred", w, h, 1, 1);
      if (maxIter==1) {
         impOut.setTitle(impOut.getTitle() + " preview (1 iteration)");
      }

      ImageProcessor copy = ipY.duplicate();
      if(ipY instanceof ColorProcessor ) {
         ((ColorProcessor)copy).setRGB((byte[])out.getStack().getProcessor(1).getPixels(),
            (byte[])out.getStack().getProcessor(2).getPixels(),
            (byte[])out.getStack().getProcessor(3).getPixels());
      } else {
         // For a single-slice input the output pixel array has the same type as ipY, so it can be
         // placed directly into the copy.
         copy.setPixels(out.getStack().getProcessor(1).getPixels());
      }
      impOut.setProcessor(copy);

      return impOut;
   }
   FloatProcessor getMask(int width, int height, double radius) {

      //ti creo la maschera con un immagine float 
      int w = width;
      int h = height;
      // The int array is all zeros, so only the disk drawn below becomes 1 and the rest of the
      // mask stays 0.
      ImageProcessor ip = new FloatProcessor(w, h, new int[w*h]);
      float[] pixels = (float[])ip.getPixels();
      
      // costruisco il kernel circolare
      makeKernel(radius);
      //disegno il cerchio
      for (int i=0, y=h/2-kRadius; i<2*kRadius+1; i++, y++) {
         for (int x=w/2-lineRadius[i], p=x+y*w; x<=w/2+lineRadius[i]; x++, p++) {
            pixels[p]=1;
         }
      }
      
      return (FloatProcessor)ip;
      
   }
   
   public synchronized void makeKernel(double radius) {
      
      // Radius 1.5 would give kRadius 1 (2.25 → 3 → 1); raising it to 1.75 gives 3.0625 → 4 → 2, a
      // larger kernel.
      if (radius >=1.5 && radius < 1.75)
         radius = 1.75;
      else if (radius >= 2.5 && radius < 2.85)
         radius = 2.85;
      // For radius 3, kRadius2 is 10 and kRadius is 3; the 1e-10 keeps an exact square root from
      // rounding below its integer.
      int kRadius2 = (int)(radius*radius)+1;
      kRadius = (int)Math.sqrt(kRadius2 + 1e-10);
      
      lineRadius = new int[2*kRadius+1];
     
      lineRadius[kRadius] = kRadius;

      kNPoints = 2*kRadius+1;
      // For radius 3 the half-widths are 3, 2, 1 for y = 1..3, giving row widths 3,5,7,7,7,5,3,
      // and kNPoints goes 7, 21, 31, 37, matching that pixel total.
      for (int y=1; y<=kRadius; y++) {  // just quadrant, since symmetrical
         int dx = (int)Math.sqrt(kRadius2-y*y+1e-10);
         lineRadius[kRadius+y] = dx;
         lineRadius[kRadius-y] = dx;
         kNPoints += 4*dx + 2;
      }

   }  // makeKernel

}
