/*
 * Saves a picture of the main model view panel. run checks that a view with a positive size
 * exists. It then offers a file chooser seeded from the last screenshot path, or from the open
 * directory with screenshot.png. It stores the chosen path as the new last one and calls
 * writeImage. writeImage prints the component into an RGB image of its current size and writes it
 * as JPEG or PNG by the file extension. Write failures are shown in an error dialog.
 */
package merlin.actions;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javafx.stage.FileChooser;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.gui.guiUtil;

import thunderheadeng.gui.guiJFXFileChooser;

/**
 * File, Screenshot: saves a picture of the model view, as it is painted on screen, to a PNG or
 * JPEG file.
 */
public class Screenshot extends AMerlinOp
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new Screenshot(), Intl.intl("Save Screens&hot...,-,Save a picture of the model view"));

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		Component view = (app.getModelView() != null) ? app.getModelView().getMainPanel() : null;
		// A zero-size panel would make the BufferedImage constructor throw, so that case is
		// reported to the user instead.
		if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0)
		{
			JOptionPane.showMessageDialog(app.getActiveFrame(), Intl.intl("There is no model view to take a picture of."), Intl.intl("Screenshot"),
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		String last = MerlinPrefs.get(MerlinPrefs.LastScreenShotAbsoluteProp);
		File lastFile = last.isEmpty() ? null : new File(last);
		guiJFXFileChooser chooser = new guiJFXFileChooser((lastFile != null) ? lastFile.getName() : "screenshot.png",
				(lastFile != null) ? lastFile.getParent() : MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF), app.getActiveFrame(), false, false, false,
				new FileChooser.ExtensionFilter[] { new FileChooser.ExtensionFilter(Intl.intl("PNG Images"), "*.png"),
						new FileChooser.ExtensionFilter(Intl.intl("JPEG Images"), "*.jpg") });
		File f = chooser.showSaveDialog();
		if (f == null)
			return;
		// Stored before writing, so even a failed write becomes the next suggested file.
		MerlinPrefs.set(MerlinPrefs.LastScreenShotAbsoluteProp, f.getAbsolutePath());
		try
		{
			writeImage(view, f);
		}
		catch (IOException e)
		{
			guiUtil.showError(app, Intl.intl("File Error"), String.format(Intl.intl("Could not write file: %s"), f), e);
		}
	}

	/** Paints the component into an image of its size and writes it in the format of the file's extension. */
	private static void writeImage(Component view, File f) throws IOException
	{
		// RGB without alpha, so the same image can be written as JPEG as well as PNG.
		BufferedImage img = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		try
		{
			view.printAll(g);
		}
		finally
		{
			g.dispose();
		}
		String name = f.getName().toLowerCase();
		// Any other extension, or none, is written as PNG: shot.JPEG gives jpg, while shot.bmp
		// gets PNG data under that name.
		String format = (name.endsWith(".jpg") || name.endsWith(".jpeg")) ? "jpg" : "png";
		// ImageIO.write returns false when no writer fits; that is turned into an IOException so
		// run reports it.
		if (!ImageIO.write(img, format, f))
			throw new IOException(String.format(Intl.intl("No writer for %s images"), format));
	}
}
