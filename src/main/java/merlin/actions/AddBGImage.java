package merlin.actions;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.vecmath.Matrix4d;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.image.BGImage;
import merlin.data.image.ImageGroup;
import merlin.data.material.MaterialDB;
import merlin.geom.Geometry;
import merlin.gui.MerlinUDF;

import thunderheadeng.image.IImage;
import thunderheadeng.units.UnitDouble;

/**
 * Command that places an image file (a floor plan) on the active floor as a background image, its
 * lower left corner at the origin, scaled to the width the user gives. The image's local
 * coordinates are pixels, y up.
 */
public class AddBGImage extends AMerlinOp
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new AddBGImage(), Intl.intl("Add Background Image...,-,Place an image on the active floor"), EntryPointFactory.backgroundImageIcon);

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new FileNameExtensionFilter(Intl.intl("Images"), "png", "jpg", "jpeg", "gif", "bmp"));
		if (chooser.showOpenDialog(app.getActiveFrame()) != JFileChooser.APPROVE_OPTION)
			return;
		File file = chooser.getSelectedFile();
		IImage image = MaterialDB.loadImage(file.getAbsolutePath());
		if (image.getPixels() == null)
		{
			app.error(Intl.intl("Background Image"), String.format(Intl.intl("The image %s could not be read."), file.getName()));
			return;
		}
		MerlinUDF widthFld = new MerlinUDF(0);
		widthFld.setValue(new UnitDouble(image.getPixels().getWidth() * 0.01, Geometry.LENGTH_UNIT));
		int option = JOptionPane.showConfirmDialog(app.getActiveFrame(), new Object[] { Intl.intl("Width of the image in the model:"), widthFld },
				Intl.intl("Background Image"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (option == JOptionPane.OK_OPTION)
			addImage(md, file.getName(), image.cacheImage(), ((UnitDouble)widthFld.getValue()).getValue(Geometry.LENGTH_UNIT));
	}

	/** Adds the image to the model's image group (made when missing), with undo, and selects it. */
	static BGImage addImage(MerlinData md, String name, IImage image, double width)
	{
		double scale = width / image.getPixels().getWidth();
		Matrix4d xform = new Matrix4d();
		xform.setIdentity();
		xform.setScale(scale);
		xform.m23 = md.activeFloor().getWorkingZ().getValue(Geometry.LENGTH_UNIT);
		BGImage bg = new BGImage(name, image, xform);
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			Undo.begin(Intl.intl("Add Background Image"));
			ImageGroup group = md.sceneGeom.getMembers(ImageGroup.class).stream().findFirst().orElse(null);
			if (group == null)
			{
				group = new ImageGroup();
				AddObject.add(md, md.sceneGeom, 0, group);
			}
			AddObject.add(md, group, java.util.List.of(bg), true);
			Undo.end(md);
		}
		return bg;
	}
}
