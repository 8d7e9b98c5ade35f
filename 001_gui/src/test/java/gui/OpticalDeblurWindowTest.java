/*
 * Runs the deblur plug-in inside a real ImageJ and checks what its window produces: originals and
 * previews on loading, refocused previews as the radius and Noise/Signal controls change, the
 * iterative result, cropping to a selection, and saved projects. Tests find controls by their text
 * with control(), click them on the event thread through edt(), and then poll with awaitImage() or
 * closeDialog() until the expected window appears, since results may show after the click returns.
 * After each test, the images and dialogs left open are closed, so the next test starts from an
 * empty desktop.
 */
package gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static utils.TestImages.error;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.Macro;
import ij.WindowManager;
import ij.gui.Roi;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import utils.TestImages;

/**
 * Drives the plug-in as ImageJ (started once, with a plugins folder holding a jar of the plug-in's
 * plugins.config) runs it: its window's menu items, buttons and controls. File dialogs are
 * answered through ImageJ's macro options, and message dialogs are waited for and closed.
 */
public class OpticalDeblurWindowTest {

	/**
	 * awaitImage matches titles by prefix, so this finds any image whose title begins with it.
	 */
	static final String PREVIEW = "Refocus Preview (1 iteration)";
	/**
	 * This folder is ImageJ's plugins.dir and also holds the saved test images, so file dialogs
	 * are answered with paths inside it.
	 */
	static File work;
	/**
	 * The sharp scenes are the references that error() measures results against; the blurred ones
	 * are the images written to grey.tif and colour.tif.
	 */
	static ImagePlus sharpGrey, sharpColour, blurredGrey, blurredColour;
	/**
	 * The window under test is set by each test, and control() searches only this window.
	 */
	GUI_ frame;

	/**
	 * ImageJ starts once for the class. plugins.dir must be set before new ImageJ(), so that the
	 * new instance reads the folder holding the jar.
	 */
	@BeforeClass
	public static void startImageJ() throws Exception {
		work = Files.createTempDirectory("deblur").toFile();
		File plugins = new File(work, "plugins");
		plugins.mkdir();
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(plugins, "Optical_deblur.jar")))) {
			jar.putNextEntry(new JarEntry("plugins.config"));
			Files.copy(Paths.get(OpticalDeblurWindowTest.class.getResource("/plugins.config").toURI()), jar);
		}
		System.setProperty("plugins.dir", work.getPath());
		new ImageJ();
		sharpGrey = TestImages.sharp(false);
		sharpColour = TestImages.sharp(true);
		// These are blurred with radius 3, the radius the tests later refocus with.
		blurredGrey = save(TestImages.blurred(sharpGrey, 3), "grey.tif");
		blurredColour = save(TestImages.blurred(sharpColour, 3), "colour.tif");
	}

	/**
	 * It returns the same image, so the copy kept in memory has the pixels written to the file.
	 */
	static ImagePlus save(ImagePlus imp, String name) {
		IJ.save(imp, new File(work, name).getPath());
		return imp;
	}

	@After
	public void closeWindows() throws Exception {
		// Disposes every plug-in window, and any visible dialog a test left behind, on the event
		// thread.
		for (Window w : Window.getWindows())
			if (w instanceof GUI_ || w instanceof Dialog && w.isVisible())
				edt(w::dispose);
		// getIDList gives null when no image is open, and the empty array then skips the loop.
		for (int id : WindowManager.getIDList() == null ? new int[0] : WindowManager.getIDList()) {
			ImagePlus imp = WindowManager.getImage(id);
			// Clearing changes lets close() go ahead without ImageJ's prompt to save a changed
			// image.
			imp.changes = false;
			imp.close();
		}
	}

	@Test
	public void pluginsMenuOpensTheWindowAndItsAboutEntryAlsoTheMessage() throws Exception {
		// Each command opens a window that did not exist before. The second command also brings up
		// the About dialog, which closeDialog waits for.
		frame = start("Optical deblur");
		assertTrue(frame.isShowing());
		GUI_ second = start("Optical deblur...");
		assertTrue(second != frame && second.isShowing());
		closeDialog("About Optical Deblur ...");
	}

	/**
	 * For each file, loading shows the original under the file's name and a Preview Image of the
	 * same type with identical pixels (error 0). md5InFile must hold the digest that md5()
	 * computes from the file itself.
	 */
	@Test
	public void loadImageShowsOriginalAndPreviewOfGreyAndColourFiles() throws Exception {
		frame = start("Optical deblur");
		for (String name : new String[] { "grey.tif", "colour.tif" }) {
			load(name);
			ImagePlus original = awaitImage(name, null), preview = awaitImage("Preview Image", null);
			assertEquals(md5(name), frame.md5InFile);
			assertEquals(original.getType(), preview.getType());
			assertEquals(0, error(preview, original), 0);
		}
	}

	@Test
	public void settledControlChangesRefocusThePreview() throws Exception {
		frame = start("Optical deblur");
		// Changing the radius with no image loaded raises ImageJ's error dialog. invokeLater keeps
		// the test thread free to find and close that dialog.
		SwingUtilities.invokeLater(() -> frame.raggioSel.spinner.setValue(2));
		closeDialog("ImageJ");
		assertEquals("Load an image from plugin menu", IJ.getErrorMessage());
		load("grey.tif");
		// radius first, with the Noise/Signal the window shows
		edt(() -> frame.raggioSel.slider.setValue(3));
		ImagePlus preview = awaitImage(PREVIEW, null);
		assertEquals(3, frame.raggio);
		// The refocused preview must have less than half of the blurred image's error against the
		// sharp scene.
		assertTrue(error(preview, sharpGrey) < error(blurredGrey, sharpGrey) / 2);
		// One spinner step from the starting Noise/Signal of 1.0E-4 multiplies it by 10, giving
		// 0.001.
		edt(() -> frame.gammaSel.spinner.setValue(frame.gammaSel.spinner.getNextValue()));
		// Passing the previous preview makes awaitImage wait for a newer one instead of returning
		// the old image.
		preview = awaitImage(PREVIEW, preview);
		assertEquals(0.001, frame.gamma, 1e-12);
		// Fine tuning changes the step, so the next value after 0.001 is 0.0011 rather than 0.01.
		edt(frame.gammaSel.fineTuning::doClick);
		edt(() -> frame.gammaSel.spinner.setValue(frame.gammaSel.spinner.getNextValue()));
		preview = awaitImage(PREVIEW, preview);
		assertEquals(0.0011, frame.gamma, 1e-12);
		assertTrue(error(preview, sharpGrey) < error(blurredGrey, sharpGrey) / 2);
	}

	@Test
	public void doIterativeShowsTheDeblurredImage() throws Exception {
		frame = start("Optical deblur");
		load("colour.tif");
		edt(() -> frame.raggioSel.spinner.setValue(3));
		edt(() -> frame.gammaSel.spinner.setValue(0.001));
		// With the radius and Noise/Signal the images were blurred for, the iterative result must
		// stay RGB for a colour file and lie closer to the sharp scene.
		edt(control("Do Iterative")::doClick);
		ImagePlus deblurred = awaitImage("Deblurred", null);
		assertEquals(ImagePlus.COLOR_RGB, deblurred.getType());
		assertTrue(error(deblurred, sharpColour) < error(blurredColour, sharpColour) / 2);
	}

	@Test
	public void selectionCropsThePreviewAndResetBringsBackTheWholeImage() throws Exception {
		frame = start("Optical deblur");
		load("grey.tif");
		ImagePlus original = select("grey.tif");
		ImagePlus preview = awaitImage("Preview Image", null);
		// The 20×16 rectangle drawn by select() becomes the preview, pixel for pixel the crop of
		// the original.
		assertArrayEquals(new int[] { 20, 16 }, new int[] { preview.getWidth(), preview.getHeight() });
		assertEquals(0, error(preview, new ImagePlus("crop", original.getProcessor().crop())), 0);
		edt(() -> frame.raggioSel.spinner.setValue(3));
		ImagePlus refocused = awaitImage(PREVIEW, null);
		assertEquals(20, refocused.getWidth());
		// Reset puts the whole image back into the same preview image, so the earlier preview
		// object now matches the original.
		edt(control("Reset Image Preview")::doClick);
		assertEquals(0, error(preview, original), 0);
		edt(() -> frame.raggioSel.spinner.setValue(4));
		// The next refocus works on the whole 64-pixel-wide image again.
		assertEquals(64, awaitImage(PREVIEW, refocused).getWidth());
	}

	@Test
	public void saveProjectWritesNumberedFoldersWithImageAndReportOfTheLoadedImage() throws Exception {
		frame = start("Optical deblur");
		load("grey.tif");
		select("grey.tif");
		edt(() -> frame.raggioSel.spinner.setValue(3));
		awaitImage(PREVIEW, null);
		// A fresh folder, so project numbering starts at 0.
		File projects = Files.createTempDirectory(work.toPath(), "projects").toFile();
		for (int i = 0; i < 2; i++) {
			// The select option answers the folder dialog. Each save into the same folder takes
			// the next number: grey.tif-0, then grey.tif-1.
			clickAnswering("select=[" + projects + File.separator + "]", control("Save Project"));
			File project = new File(projects, "grey.tif-" + i);
			ImagePlus saved = IJ.openImage(new File(project, "imageDeblurred.tif").getPath());
			assertArrayEquals(new int[] { 20, 16 }, new int[] { saved.getWidth(), saved.getHeight() });
			String report = new String(Files.readAllBytes(new File(project, "Report.htm").toPath()), "UTF-8");
			// The report gives the full path and MD5 of the loaded file, the rectangle, and the
			// radius and Noise/Signal in use. Noise/Signal was never changed, so it is still
			// 1.0E-4.
			for (String part : new String[] { "<h1>Report grey.tif</h1>", "Name= " + new File(work, "grey.tif"),
					"Md5 sum =" + md5("grey.tif"), "x=8 y=12 width=20 height=16", "Radius=3<br />",
					"Noise/Signal=1.0E-4<br />" })
				assertTrue(part + " in " + report, report.contains(part));
		}

		// a second load keeps nothing of the first image
		ImagePlus first = awaitImage("Preview Image", null);
		load("colour.tif");
		// Waiting for a preview other than the grey one makes sure the colour preview is shown
		// before saving.
		ImagePlus preview = awaitImage("Preview Image", first);
		// the user brings the new preview to the front and saves, with no window event in between
		edt(() -> {
			// Switching the current window and saving happen in one event-thread task. answering
			// is called directly because the code already runs on that thread.
			WindowManager.setCurrentWindow(preview.getWindow());
			answering("select=[" + projects + File.separator + "]", control("Save Project"));
		});
		File project = new File(projects, "colour.tif-0");
		ImagePlus saved = IJ.openImage(new File(project, "imageDeblurred.tif").getPath());
		// No selection was taken for the colour image, so the whole image is saved and the report
		// has no selection part.
		assertArrayEquals(new int[] { sharpColour.getWidth(), sharpColour.getHeight() },
				new int[] { saved.getWidth(), saved.getHeight() });
		String report = new String(Files.readAllBytes(new File(project, "Report.htm").toPath()), "UTF-8");
		assertFalse(report, report.contains("selection"));
	}

	@Test
	public void aboutMenuShowsTheMessage() throws Exception {
		frame = start("Optical deblur");
		// invokeLater keeps the test thread free to close the dialog that the click brings up.
		SwingUtilities.invokeLater(control("About Optical Deblur")::doClick);
		closeDialog("About Optical Deblur ...");
	}

	/** Runs a Plugins menu command as ImageJ does, on its own thread, and waits for a new window. */
	static GUI_ start(String command) throws Exception {
		// Windows open before the command are excluded, so an earlier window is never taken for
		// the new one.
		List<Window> before = Arrays.asList(Window.getWindows());
		IJ.doCommand(command);
		return await(command, () -> {
			for (Window w : Window.getWindows())
				if (w instanceof GUI_ && w.isShowing() && !before.contains(w))
					return (GUI_) w;
			return null;
		});
	}

	void load(String name) throws Exception {
		// The open option answers the plug-in's file dialog with the full path of the saved test
		// image.
		clickAnswering("open=[" + new File(work, name) + "]", control("Load Image..."));
	}

	/** Draws a rectangle on the original and takes it with Get Rectangular selection. */
	ImagePlus select(String original) throws Exception {
		ImagePlus imp = awaitImage(original, null);
		// This is the rectangle that the crop, save and report checks expect: x=8, y=12, 20 wide
		// and 16 high.
		imp.setRoi(new Roi(8, 12, 20, 16));
		edt(control("Get Rectangular selection")::doClick);
		return imp;
	}

	/**
	 * Clicks on the event thread as a user does, the thread named for that moment as ImageJ names
	 * the threads whose macro options its file dialogs read.
	 */
	static void clickAnswering(String options, AbstractButton item) throws Exception {
		edt(() -> answering(options, item));
	}

	/**
	 * Must already run on the event thread. The finally clears the options and restores the
	 * thread's name, so later events on that thread get no stale options.
	 */
	static void answering(String options, AbstractButton item) {
		Thread thread = Thread.currentThread();
		String name = thread.getName();
		thread.setName("Run$_" + name);
		Macro.setOptions(options);
		try {
			item.doClick();
		} finally {
			Macro.setOptions(null);
			thread.setName(name);
		}
	}

	AbstractButton control(String text) {
		// Buttons sit in the content pane and menu items in the menu bar; both are AbstractButtons
		// matched by exact text.
		AbstractButton found = find(frame.getContentPane(), text);
		return found != null ? found : find(frame.getJMenuBar(), text);
	}

	/**
	 * Searches depth-first, and the first match in component order wins.
	 */
	static AbstractButton find(Container container, String text) {
		// A JMenu keeps its items in its popup, which getMenuComponents reaches and getComponents
		// does not.
		Component[] children = container instanceof JMenu ? ((JMenu) container).getMenuComponents() : container.getComponents();
		for (Component c : children) {
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
				return (AbstractButton) c;
			AbstractButton found = c instanceof Container ? find((Container) c, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/** Waits for the newest image whose title starts with the given one, other than previous. */
	static ImagePlus awaitImage(String title, ImagePlus previous) throws Exception {
		return await(title, () -> {
			int[] ids = WindowManager.getIDList();
			// Scans from the newest image back, and the first visible match decides. If that match
			// is previous, the lambda returns null and polling goes on rather than falling back to
			// an older image. With ids null, the loop is skipped.
			for (int i = ids == null ? -1 : ids.length - 1; i >= 0; i--) {
				ImagePlus imp = WindowManager.getImage(ids[i]);
				if (imp != null && imp.getTitle().startsWith(title) && imp.isVisible())
					return imp != previous ? imp : null;
			}
			return null;
		});
	}

	/**
	 * Matches a showing dialog by its exact title and disposes it on the event thread.
	 */
	static void closeDialog(String title) throws Exception {
		Dialog dialog = await(title, () -> {
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle()))
					return (Dialog) w;
			return null;
		});
		edt(dialog::dispose);
	}

	static <T> T await(String what, Callable<T> found) throws Exception {
		// Polls every 20 ms for up to 30 s, calling found on the test thread.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			T value = found.call();
			if (value != null)
				return value;
		}
		// fail throws an AssertionError, so the null return is never reached.
		fail("no " + what);
		return null;
	}

	static void edt(Runnable action) throws Exception {
		// Waits until the action has finished on the event thread. An exception thrown by the
		// action arrives wrapped in InvocationTargetException.
		SwingUtilities.invokeAndWait(action);
	}

	static String md5(String name) throws Exception {
		// Two lower-case hex digits per byte, the form md5InFile is compared in.
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(new File(work, name).toPath())))
			hex.append(String.format("%02x", b));
		return hex.toString();
	}
}
