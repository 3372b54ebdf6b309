package merlin.actions;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.stage.FileChooser;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.guiUtil;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.gui.guiJFXFileChooser;

/**
 * File, Export OBJ (development): writes the faces of the model's geometry (imported geometry,
 * rooms, stairs and the other objects of the floors) to a Wavefront OBJ file, one object per model
 * object, as triangles in the model's coordinates (meters, z up).
 */
public class ExportObj extends AMerlinOp
{
	private static final long serialVersionUID = 1L;

	static final FileChooser.ExtensionFilter OBJ_FILTER = new FileChooser.ExtensionFilter(Intl.intl("Wavefront OBJ Files"), "*.obj");

	/** Largest distance of the written triangles from curved faces (m). */
	private static final double FACE_ERROR = 0.01;

	public static final UIHook UI_HOOK = new UIHook(new ExportObj(), Intl.intl("Export OBJ...,-,Write the model's geometry to a Wavefront OBJ file"));

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		guiJFXFileChooser chooser = new guiJFXFileChooser(md.getNewFilePath(".obj").getFileName().toString(), MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF),
				app.getActiveFrame(), false, false, false, new FileChooser.ExtensionFilter[] { OBJ_FILTER });
		File f = chooser.showSaveDialog();
		if (f == null)
			return;
		MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, f.getParent());
		try (MerlinData.ReadLock lock = md.lockRead())
		{
			writeObj(md, f);
		}
		catch (IOException e)
		{
			guiUtil.showError(app, Intl.intl("File Error"), String.format(Intl.intl("Could not write file: %s"), f), e);
		}
	}

	/** Writes the geometry of the model's imported geometry and floors to the file. */
	public static void writeObj(MerlinData md, File f) throws IOException
	{
		List<IMerlinGeomSrc> srcs = new ArrayList<>(md.sceneGeom.flatten(IMerlinGeomSrc.class));
		srcs.addAll(md.floors.flatten(IMerlinGeomSrc.class));
		try (PrintWriter out = new PrintWriter(f, StandardCharsets.UTF_8))
		{
			out.println("# Model geometry: meters, z up");
			int base = 1;
			for (IMerlinGeomSrc src : srcs)
			{
				List<Triangle> tris = GeomUtil.convertToTriangles(FACE_ERROR, src.getGeom().flatten().getLocalGeom());
				if (tris.isEmpty())
					continue;
				out.println("o " + ((src instanceof IMerlinObj obj) ? obj.getName() : src.getClass().getSimpleName()).replace('\n', ' '));
				Map<Point3d, Integer> index = new HashMap<>();
				StringBuilder faces = new StringBuilder();
				for (Triangle t : tris)
				{
					faces.append('f');
					for (Point3d p : new Point3d[] { t.p1, t.p2, t.p3 })
					{
						Integer ix = index.get(p);
						if (ix == null)
						{
							index.put(p, ix = base + index.size());
							out.println("v " + p.x + " " + p.y + " " + p.z);
						}
						faces.append(' ').append(ix);
					}
					faces.append('\n');
				}
				out.print(faces);
				base += index.size();
			}
			if (out.checkError())
				throw new IOException("Could not write file: " + f);
		}
	}
}
