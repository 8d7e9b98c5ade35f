/*
 * Builds a Swing window that deblurs an ImageJ image with a Wiener filter and saves the result as
 * a project folder with an HTML report. Load Image opens a file, records its MD5, shows it and
 * makes a preview copy that a new WienerFilter wraps. The reset and selection buttons and the
 * image listener swap the processor that inPreview and tempW share. Each slider change reruns
 * reFocus with 0 as its second argument and replaces outPreview, while Do Iterative passes 100.
 * Save Project writes outPreview and a report from name, md5InFile, raggio, gamma, roi and roiObj,
 * so it reflects the last preview or deblur run.
 */
package gui;

import edu.emory.mathcs.restoretools.iterative.wpl.WPLOptions;

import ij.CompositeImage;
import ij.IJ;
import ij.ImageListener;
import ij.ImagePlus;
import ij.gui.Roi;
import ij.io.DirectoryChooser;
import ij.io.FileInfo;
import ij.io.OpenDialog;
import ij.measure.Calibration;
import ij.process.ImageProcessor;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import utils.Md5_calculator;
import utils.WienerFilter;

/**
 * Receives both ImageJ image events and slider change events; all working state sits in instance
 * fields that the menu and button handlers fill in.
 */
public class GUI_ extends JFrame implements ImageListener, ChangeListener{

	private static final long serialVersionUID = 1L;
	private JPanel contentPane;
	
	/**
	 * The image as opened from disk; the reset, selection and report code all read from it.
	 */
	private ImagePlus in;
	/**
	 * The image handed to the filter, holding a duplicate of the original, the original's own
	 * processor, or a crop of it, depending on the last action.
	 */
	private ImagePlus inPreview;
	/**
	 * Latest filter output; it is closed before each replacement, so only one result window stays
	 * open, and it is what Save Project writes.
	 */
	private ImagePlus outPreview;
	
	/**
	 * Stays null until an image is loaded, and a new filter replaces it on every load.
	 */
	private WienerFilter tempW = null;
	private WPLOptions opts = new WPLOptions();
	
	/**
	 * Starts at the Blur radius control's first value, which a gamma change made first uses.
	 */
	int raggio = 1;
	/**
	 * Starts at the Noise/Signal control's first value, which a radius change made first uses.
	 */
	double gamma = 0.0001;
	int MaxIter;
	
	SliderSpinner raggioSel;
	SliderSpinner gammaSel;
	
	/**
	 * Set from the open dialog; a cancelled dialog keeps the earlier values.
	 */
	String pathOriginalFile = null;
	String directory;
	String name;
	
	/**
	 * Filled at load; if hashing fails it keeps the earlier value, or null, and the report prints
	 * that.
	 */
	String md5InFile = null;
	
	/**
	 * Set by the selection button and cleared by reset and by each load; the report prints the
	 * selection section only while this is true and roiObj is non-null.
	 */
	boolean roi = false;
	Roi roiObj = null;
	
	/**
	 * Create the frame.
	 */
	public GUI_() {
		setMinimumSize(new Dimension(400, 280));
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		// Passing null centres the window on the screen.
		setLocationRelativeTo(null);
		
		// Menu
		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		
		JMenu mnFile = new JMenu("File");
		menuBar.add(mnFile);
		
		// The listener list is static, so events for every ImageJ image arrive here; imageUpdated
		// filters them by identity, and dispose takes the frame off the list.
		ImagePlus.addImageListener(this);
		
		JMenuItem mntmLoadFile = new JMenuItem("Load Image...");
		mntmLoadFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				
				OpenDialog od = new OpenDialog("Open Image to Refocus..." , null);
				// A cancelled dialog keeps the loaded image's directory and name for the report.
				if (od.getFileName() == null) return;
				
				directory = od.getDirectory();
				name = od.getFileName();
				pathOriginalFile = directory + name;
				
				
				//Image setup
				if (name == null) return;
				
				in = IJ.openImage(pathOriginalFile);
				
				if(in==null)
				{
					IJ.error("File not supported");
					return;
				}
				 // Hashing runs before the image is shown, and any failure is reported without
				 // stopping the load.
				 IJ.showStatus("Calculating Md5 file");
				 try {
					md5InFile = Md5_calculator.calculator(pathOriginalFile);
				} catch (NoSuchAlgorithmException e) {
					IJ.error("Calculation of Md5 hash failed: \nYour java vm supports security providers?");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				 
				in.show();
				in.getWindow().setLocation(0,0);
				// The preview starts from a duplicate, so changes to it do not reach the
				// original's pixels.
				inPreview = new ImagePlus("Preview Image", in.getProcessor().duplicate());
				
				inPreview.show();
				
				// A fresh filter per load ties tempW to the new preview and drops the one for any
				// earlier image.
				tempW = new WienerFilter(inPreview);
				// Nor does the new image keep the earlier one's selection or result.
				roi = false;
				roiObj = null;
				if(outPreview != null)
					outPreview.close();
				outPreview = null;
				
			}
		});
		mnFile.add(mntmLoadFile);
		
		JMenuItem mntmSaveReport = new JMenuItem("Save Project");
		mntmSaveReport.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				
				String path = null;
				
				if (in ==null) {
					IJ.error("Load an image from plugin menu");
					return;
				}
				
				DirectoryChooser cd = new DirectoryChooser("Select a directory");
				
				String directoryProj = cd.getDirectory();
				
				// A null directory means the chooser was cancelled, and nothing is written.
				if (directoryProj == null) return;
				
				boolean success = false;
				int i = 0;
				
				// try numbered project folders until one can be created
				while(!success && i < 100){
					
					// path keeps a trailing slash so the image and report file names can be
					// appended directly.
					path = directoryProj+name +"-"+i+"/";
					success  = (new File(directoryProj +name +"-" + i)).mkdir();
					i++;
				}
				
				if(!success){
					IJ.error("Non possibile salvare in questa directory");
					return;
				}
				
				// IJ.save picks TIFF from the extension and writes whatever outPreview currently
				// holds.
				IJ.save(outPreview, path+"imageDeblurred.tif");
				
					
				
				File report = new File(path+ "Report.htm");
				
				
				
				try (BufferedWriter bw = new BufferedWriter(new FileWriter(report))) {
					bw.write("<html>");
					bw.write("<body>");
					
					bw.write("<h1>Report "+name+"</h1>");
					
					//authoring
					bw.write("<h2>Author "+System.getProperty("user.name")+"</h2>");
					
					//time
					Date date = new Date();
					// Pattern is day.month.year, the literal "at", then a 12-hour clock without
					// am/pm, and the time zone, in the window's locale.
					SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy  'at' hh:mm:ss z", getLocale());
					String time = formatter.format(date);
					bw.write("<h2>Time: "+time+"</h2>");
					
					//original image
					bw.write("<h2>Original Image: </h2>");
					bw.write("<p>");
					bw.write("Name= ");
					bw.write(pathOriginalFile+"<br />");
					// Appends the image property summary built by getDescriptionString from the
					// original's file info and calibration.
					bw.write(" "+getDescriptionString(in.getFileInfo(), in)+"<br />");
					bw.write("Md5 sum ="+md5InFile);
					
					bw.write("</p>");
					
					//roi
					if(roi && roiObj != null){
						
						// Bounds are in pixel coordinates of the original image, with the origin
						// at its upper left corner.
						Rectangle rec = roiObj.getBounds();
						
						bw.write("<p>");
						bw.write("<h3>	Deblurred rectangular selection: </h3> <br />");
						bw.write("Legend: Start point (0,0) is the upper left of the image <br />");
						bw.write("x=" + rec.x +" y="+ rec.y +" width="+rec.width+" height="+rec.height);
						bw.write("</p>");
					}
					
					//deblurred image
					bw.write("<h2>Deblurred Image: </h2>");
					bw.write("<p>");
					bw.write("Name: ");
					bw.write(path+"imageDeblurred.tif");
					bw.write("</p>");
					
					//psf size estimation
					bw.write("<h2>Radius of estimated blur: </h2>");
					bw.write("<p>");
					// Radius and gamma are the last values the sliders set, not necessarily those
					// used for outPreview if Do Iterative ran earlier.
					bw.write("Radius="+raggio+"<br />");
					bw.write("</p>");
					//wiener filter parameters
					bw.write("<h2>Wiener Filter Parameters: </h2>");
					bw.write("<p>");
					bw.write("Noise/Signal="+gamma+"<br />");
					bw.write("</p>");
					//algorithm used
					bw.write("<h2>Algorithm used: </h2>");
					bw.write("<p>");
					bw.write("The algorithm used is a Wiener Filter Preconditioned Landweber, a nonnegatively constrained iterative algorithm. \n<br /> This plugin uses part of the package ");
					bw.write("<a href=\"http://deconvolution.example/software/deconvolution/paralleliterativedeconvolution\">Parallel Iterative Deconvolution</a>");
					bw.write(", in particular it uses the wpl  method, ");
					bw.write(" <br />that is the parallel (multi-thread) version of an other project: ");
					bw.write("<a href=\"http://www.optinav.com/Iterative-Deconvolve-3D.htm\">Iterative Deconvolve</a> ");
					
					
					bw.write("</p>");
					
					
					bw.write("</body>");
					bw.write("</html>");
					
					bw.flush();
					
				} catch (IOException e) {
					e.printStackTrace();
					IJ.error("Report not written: "+e.getMessage());
				} 
				
			}
		});
		mnFile.add(mntmSaveReport);
		
		JMenu mnAbout = new JMenu("About");
		menuBar.add(mnAbout);
		
		JMenuItem mntmHelp = new JMenuItem("About Optical Deblur");
		mntmHelp.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				
				IJ.showMessage("About Optical Deblur ...","Interface to Wiener Filter Preconditioned Landweber method\n" +
						"using a circular mask to defocus blur, with option to save" +
						"\nproject including output image and a report file.\n\n\nAuthor: author@mail.example" +
						"\nParallel Iterative Deconvolution package:\n" +
						"http://deconvolution.example/software/deconvolution/paralleliterativedeconvolution" +
						"\nIterative Deconvolve:\n" +
						"http://www.optinav.com/Iterative-Deconvolve-3D.htm\n");
				
				
			}
		});
		
		mnAbout.add(mntmHelp);
		
		
		//GUI content
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		GridBagLayout gbl_contentPane = new GridBagLayout();
		contentPane.setLayout(gbl_contentPane);
		
		JLabel text = new JLabel("Wiener Filter parameters");
		GridBagConstraints gbc_text = new GridBagConstraints();
		gbc_text.insets = new Insets(0, 0, 5, 0);
		gbc_text.gridx = 0;
		gbc_text.gridy = 0;
		contentPane.add(text, gbc_text);
		
		JPanel optionsPanel = new JPanel();
		GridBagConstraints gbc_optionsPanel = new GridBagConstraints();
		gbc_optionsPanel.insets = new Insets(0, 0, 5, 0);
		gbc_optionsPanel.gridx = 0;
		gbc_optionsPanel.gridy = 1;
		contentPane.add(optionsPanel, gbc_optionsPanel);
		optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.PAGE_AXIS));
		
		// Integer arguments matter because stateChanged casts this selector's value to Integer;
		// gammaSel uses Double for the matching cast.
		raggioSel = new SliderSpinner("Blur radius",new Integer(1), new Integer(1), new Integer(100), new Integer(1));
		FlowLayout flowLayout = (FlowLayout) raggioSel.getLayout();
		flowLayout.setAlignment(FlowLayout.LEFT);
		optionsPanel.add(raggioSel);
		
		raggioSel.addListener(this);
		
		gammaSel = new SliderSpinner("Noise/Signal",new Double(0.0001), new Double(0.0001), new Double(1.0), new Double(10.0));
		GridBagConstraints gbc_gammaSel = new GridBagConstraints();
		gbc_gammaSel.insets = new Insets(0, 0, 5, 0);
		gbc_gammaSel.gridx = 0;
		gbc_gammaSel.gridy = 2;
		contentPane.add(gammaSel, gbc_gammaSel);
		FlowLayout flowLayout_1 = (FlowLayout) gammaSel.getLayout();
		flowLayout_1.setAlignment(FlowLayout.LEFT);
		
		gammaSel.addListener(this);
		
		JButton btnResetRoi = new JButton("Reset Image Preview");
		GridBagConstraints gbc_btnResetRoi = new GridBagConstraints();
		gbc_btnResetRoi.insets = new Insets(0, 0, 5, 0);
		gbc_btnResetRoi.gridx = 0;
		gbc_btnResetRoi.gridy = 3;
		contentPane.add(btnResetRoi, gbc_btnResetRoi);
		btnResetRoi.setHorizontalTextPosition(SwingConstants.CENTER);
		
		btnResetRoi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				if (in ==null) {
					IJ.error("Load an image from plugin menu");
					return;
				}
				// Returns the original's own processor, not a duplicate as at load, and clears the
				// selection state, so the report then omits the selection.
				inPreview.setProcessor(ResetImage());
				
				tempW.setProcessor(inPreview.getProcessor());
				inPreview.show();
			}
		});
		
		JButton btnGetroi = new JButton("Get Rectangular selection");
		GridBagConstraints gbc_btnGetroi = new GridBagConstraints();
		gbc_btnGetroi.insets = new Insets(0, 0, 5, 0);
		gbc_btnGetroi.gridx = 0;
		gbc_btnGetroi.gridy = 4;
		contentPane.add(btnGetroi, gbc_btnGetroi);
		btnGetroi.setHorizontalTextPosition(SwingConstants.CENTER);
		
		
		JButton btnDoIterativeDeblur = new JButton("Do Iterative");
		GridBagConstraints gbc_btnDoIterativeDeblur = new GridBagConstraints();
		gbc_btnDoIterativeDeblur.gridx = 0;
		gbc_btnDoIterativeDeblur.gridy = 5;
		contentPane.add(btnDoIterativeDeblur, gbc_btnDoIterativeDeblur);
		btnDoIterativeDeblur.setHorizontalTextPosition(SwingConstants.CENTER);
		
		btnDoIterativeDeblur.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				
				doDeblur();
			}
		});
		
		btnGetroi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				if (in ==null) {
					IJ.error("Load an image from plugin menu");
					return;
				}
				// Crops the original to its current selection; roiObj keeps that selection for the
				// report's bounds section.
				inPreview.setProcessor(getRoi());
				tempW.setProcessor(inPreview.getProcessor());
				inPreview.show();
			}
		});
	}



	public void stateChanged(ChangeEvent e) {
		// Only SliderSpinner sources are handled, and they are told apart by identity with the two
		// fields.
		if(e.getSource() instanceof SliderSpinner){
			
			SliderSpinner temp = (SliderSpinner)e.getSource();
			
			if (temp == raggioSel)
				raggio = (Integer)temp.getValue();
			if(temp == gammaSel)
				gamma = (Double)temp.getValue();
			
			// Gamma is pushed into opts on every event, including radius changes, so opts always
			// holds the last gamma value.
			opts.setGamma(gamma);
			
			
			if (inPreview ==null) {
				IJ.error("Load an image from plugin menu");
				return;
			}
			
			
			// Closing before reassigning keeps the previous preview from staying open behind the
			// new one.
			if(outPreview != null)
				outPreview.close();
			
			// Second argument 0 is used for these live previews; doDeblur passes 100 for the full
			// run.
			outPreview = tempW.reFocus(opts , 0, raggio);
			outPreview.setTitle("Refocus Preview (1 iteration) ");
			outPreview.show();
		}
	}
	
	private void doDeblur()
	{
		if (inPreview ==null) {
			IJ.error("Load an image from plugin menu");
			return;
		}

		if(outPreview!=null) outPreview.close();
		
		// Uses the same opts and raggio as the last slider change, so the full run matches the
		// current preview settings.
		outPreview = tempW.reFocus(opts , 100, raggio);
		outPreview.show();
		
	}
	
	
	private ImageProcessor ResetImage(){
		roi = false;
		roiObj = null;
		// Hands back the original's live processor, which inPreview and the filter then share.
		return in.getProcessor(); 
		
	}
	
	private ImageProcessor getRoi(){
		roi = true;
		// Whatever selection the original has is stored; with none, roiObj is null and the report
		// omits the selection section even though roi is true.
		roiObj = in.getRoi();
		return in.getProcessor().crop();
	}
	
	
	
	
	public void imageOpened(ImagePlus imp) {
		
	}



	public void imageClosed(ImagePlus imp) {
		
	}



	public void dispose() {
		ImagePlus.removeImageListener(this);
		super.dispose();
	}
	
	
	
	public void imageUpdated(ImagePlus imp) {
		// Reacts only to the loaded original; on a change the preview and filter take its
		// processor directly, which discards any crop and so the selection state too.
		if(imp == in){
			inPreview.setProcessor(ResetImage());
			inPreview.show();
			tempW.setProcessor(in.getProcessor());
			
			
		}
		
	}
	
	
	/**
	 * Builds the image property lines for the report, each line ending with an HTML line break,
	 * and writes a property only when it differs from its usual value.
	 */
	public String getDescriptionString(FileInfo fi, ImagePlus impScan) {
        Calibration cal = impScan.getCalibration();
        StringBuffer sb = new StringBuffer(100);
        String br = "<br />";
        sb.append("Software ImageJ=1.44i"+br);
        // A stack of more than one image records its count, except for 48-bit RGB files.
        if (fi.nImages>1 && fi.fileType!=FileInfo.RGB48)
            sb.append("images="+fi.nImages+br);
        int channels = impScan.getNChannels();
        if (channels>1)
            sb.append("channels="+channels+br);
        int slices = impScan.getNSlices();
        if (slices>1)
            sb.append("slices="+slices+br);
        int frames = impScan.getNFrames();
        if (frames>1)
            sb.append("frames="+frames+br);
        if (impScan.isHyperStack())
            sb.append("hyperstack=true"+br);
        if (impScan.isComposite()) {
            String mode = ((CompositeImage)impScan).getModeAsString();
            sb.append("mode="+mode+br);
        }
        if (fi.unit!=null)
            sb.append("unit="+(fi.unit.equals("\u00B5m")?"um":fi.unit)+br);
        if (fi.valueUnit!=null && fi.calibrationFunction!=Calibration.CUSTOM) {
            sb.append("cf="+fi.calibrationFunction+br);
            if (fi.coefficients!=null) {
                for (int i=0; i<fi.coefficients.length; i++)
                    sb.append("c"+i+"="+fi.coefficients[i]+br);
            }
            sb.append("vunit="+fi.valueUnit+br);
            if (cal.zeroClip())
                sb.append("zeroclip=true"+br);
        }
        if (cal.frameInterval!=0.0) {
            // Whole intervals print without decimals: 2.0 gives "finterval=2", while 0.5 gives
            // "finterval=0.5".
            if ((int)cal.frameInterval==cal.frameInterval)
                sb.append("finterval="+(int)cal.frameInterval+br);
            else
                sb.append("finterval="+cal.frameInterval+br);
        }
        if (!cal.getTimeUnit().equals("sec"))
            sb.append("tunit="+cal.getTimeUnit()+br);
        if (fi.nImages>1) {
            if (fi.pixelDepth!=0.0 && fi.pixelDepth!=1.0)
                sb.append("spacing="+fi.pixelDepth+br);
            if (cal.fps!=0.0) {
                if ((int)cal.fps==cal.fps)
                    sb.append("fps="+(int)cal.fps+br);
                else
                    sb.append("fps="+cal.fps+br);
            }
            sb.append("loop="+(cal.loop?"true":"false")+br);
        }
        
        ImageProcessor ip = impScan.getProcessor();
        double min = ip.getMin();
        double max = ip.getMax();
        int type = impScan.getType();
        // An 8-bit or indexed image with display range 10 to 200 counts as enhanced and records
        // min and max; 16- and 32-bit images always record them.
        boolean enhancedLut = (type== ImagePlus.GRAY8 || type==ImagePlus.COLOR_256) && (min!=0.0 || max!=255.0);
        if (enhancedLut || type==ImagePlus.GRAY16 || type==ImagePlus.GRAY32) {
            sb.append("min="+min+br);
            sb.append("max="+max+br);
        }
        if (cal.xOrigin!=0.0)
            sb.append("xorigin="+cal.xOrigin+br);
        if (cal.yOrigin!=0.0)
            sb.append("yorigin="+cal.yOrigin+br);
        if (cal.zOrigin!=0.0)
            sb.append("zorigin="+cal.zOrigin+br);
        // Info is included only when it is at most 64 characters and has no '=' or newline.
        if (cal.info!=null && cal.info.length()<=64 && cal.info.indexOf('=')==-1 && cal.info.indexOf('\n')==-1)
            sb.append("info="+cal.info+br);
        String st = "type=";
        // Types outside the four listed, such as indexed colour, leave just "type=" on the line.
        switch (type) {
            case ImagePlus.GRAY8:
                st += "Gray 8bit"; break;
            case ImagePlus.GRAY16:
                st+= "Gray 16bit"; break;
            case ImagePlus.GRAY32:
                st += "Gray 32bit"; break;
            case ImagePlus.COLOR_RGB:
            	st += "RGB Color 32bit"; break;
        }
        st += br;
        sb.append(st);
        
        int w = ip.getWidth();
        int h = ip.getHeight();
        sb.append("imageWidth="+w+br);
        sb.append("imageHeight="+h+br);
        
        return new String(sb);
    }

}
