/*
 * For each selected raster image whose pixels can be read, builds imported geometry: a quad over
 * the image's transformed corners, with a new material made from the image. All the materials and
 * quads are then added in one undoable change that selects the quads. Selection events keep the
 * command enabled only while the selection holds a raster image.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.image.RasterImage;
import merlin.data.material.Material;
import merlin.geom.Geometry;
import merlin.geom.GeomUtil;

import thunderheadeng.geometry.objs.Quad;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Command that adds, for each selected background image, imported geometry: a rectangle covering
 * the image, textured with it (so that the plan also shows where only geometry is shown, as in the
 * results).
 */
public class AddBackgroundQuad extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new AddBackgroundQuad(), Intl.intl("Add Background Geometry,-,Add a rectangle of geometry textured with the selected images"));

	/**
	 * Registers for selection changes, then calls update once so the enabled state is right before
	 * the first change arrives.
	 */
	public AddBackgroundQuad()
	{
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	@Override
	public void update(Events events)
	{
		setEnabled(!MerlinApp.getAppData().selection.isDeepEmpty(RasterImage.class));
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			List<ImportedGeom> quads = new ArrayList<>();
			List<Material> materials = new ArrayList<>();
			for (RasterImage image : md.selection.flatten(RasterImage.class))
			{
				// An image without readable pixels is skipped instead of stopping the whole
				// command.
				if (image.getImage() == null || image.getImage().getPixels() == null)
					continue;
				int w = image.getImage().getPixels().getWidth(), h = image.getImage().getPixels().getHeight();
				Matrix4d xform = image.getLWXform();
				// The corners start in the image's pixel space, (0,0) to (w,h), and the image's
				// transform maps them into the model. For example, a 1000 by 500 pixel image
				// placed at scale 0.01 gives a 10 by 5 quad.
				Point3d[] corners = { new Point3d(0, 0, 0), new Point3d(w, 0, 0), new Point3d(w, h, 0), new Point3d(0, h, 0) };
				for (Point3d c : corners)
					xform.transform(c);
				Material mat = new Material(image.getName(), new MatAttrs(Texture.repeated(image.getImage(), "uvset")));
				// Width and height are measured between the transformed corners 0 to 1 and 1 to 2,
				// so they include the transform's scale.
				mat.setSize(new UnitDouble(corners[0].distance(corners[1]), Geometry.LENGTH_UNIT),
						new UnitDouble(corners[1].distance(corners[2]), Geometry.LENGTH_UNIT));
				IGeomNode node = GeomUtil.finalizeTexCoords(GeomNodeUtil.newNode(new Quad(corners[0], corners[1], corners[2], corners[3])), mat);
				ImportedGeom quad = new ImportedGeom(image.getName());
				quad.setDisplayGeom(new DisplayGeom(node, PropsBuilder.uniform(IPrimProps.DEF.setMaterial(mat))));
				quads.add(quad);
				materials.add(mat);
			}
			// Materials are appended after the existing ones, then the quads, all within the one
			// undo step.
			Undo.begin(Intl.intl("Add Background Geometry"));
			AddObject.add(md, md.materials, md.materials.getChildren().size(), materials);
			AddObject.add(md, md.sceneGeom, quads, true);
			Undo.end(md);
		}
	}
}
