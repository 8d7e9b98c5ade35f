/*
 * ImageJ plugin entry point that opens the deblur window and, when the argument is "about", also
 * shows a message after it.
 */
import gui.GUI_;

import ij.IJ;
import ij.plugin.PlugIn;

public class Optical_deblur implements PlugIn {
	
	public void run(String arg) {
		
		
		try {
			GUI_ frame = new GUI_();
			frame.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		if (arg.equalsIgnoreCase("about")) {
			showAbout();
			return;
		}
		
	}
	
	
	public static void showAbout() {
		IJ.showMessage("About Optical Deblur ...","Iterative Wiener Filter using a circular mask\nto defocus blur");
	}
}
