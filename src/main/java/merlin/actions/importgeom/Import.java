package merlin.actions.importgeom;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javafx.stage.FileChooser;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.AMerlinOp;
import merlin.actions.AddObject;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.ImportedGeom;
import merlin.gui.guiUtil;

import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.guiJFXFileChooser;

/**
 * File, Import: reads the faces of a Wavefront OBJ file (as ExportObj writes it: meters, z up)
 * into the model's imported geometry, one object per OBJ object or group, all in a new group named
 * after the file. Faces with more than three corners are split into triangles.
 */
public class Import extends AMerlinOp
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new Import(), Intl.intl("&Import...,ctrl I,Import geometry from a file"), UIHook.loadIcon("merlin/icons/import16.png"));

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		guiJFXFileChooser chooser = new guiJFXFileChooser(null, MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF), app.getActiveFrame(), false, true, false,
				new FileChooser.ExtensionFilter[] { new FileChooser.ExtensionFilter(Intl.intl("Wavefront OBJ Files"), "*.obj") });
		List<File> files = chooser.showOpenMultipleDialog();
		if (files == null || files.isEmpty())
			return;
		File f = files.get(0);
		MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, f.getAbsoluteFile().getParent());
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			importObj(md, f);
		}
		catch (IOException | RuntimeException e)
		{
			guiUtil.showError(app, Intl.intl("Import Error"), String.format(Intl.intl("Could not import file: %s"), f), e);
		}
	}

	/** Adds the file's objects to the imported geometry in a new group (one undo entry), and selects it. */
	public static Composite<?> importObj(MerlinData md, File f) throws IOException
	{
		List<Point3d> verts = new ArrayList<>();
		List<ImportedGeom> objs = new ArrayList<>();
		String name = f.getName().replaceFirst("\\.[^.]*$", "");
		List<Integer> tris = new ArrayList<>();
		try (BufferedReader in = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8))
		{
			for (String line = in.readLine(); line != null; line = in.readLine())
			{
				String[] tok = line.trim().split("\\s+");
				switch (tok[0])
				{
					case "v" -> verts.add(new Point3d(Double.parseDouble(tok[1]), Double.parseDouble(tok[2]), Double.parseDouble(tok[3])));
					case "o", "g" -> {
						addObj(objs, name, verts, tris);
						name = line.trim().substring(1).trim();
					}
					case "f" -> {
						int first = vertex(tok[1], verts.size());
						for (int i = 2; i + 1 < tok.length; i++)
							tris.addAll(List.of(first, vertex(tok[i], verts.size()), vertex(tok[i + 1], verts.size())));
					}
					default -> { }
				}
			}
		}
		addObj(objs, name, verts, tris);
		if (objs.isEmpty())
			throw new IOException(Intl.intl("The file holds no faces."));
		Composite<?> group = md.sceneGeom.newGroup(f.getName());
		group.addAll(objs);
		try (var undo = Undo.begin(md, Intl.intl("Import")))
		{
			AddObject.add(md, md.sceneGeom, List.of(group), true);
		}
		return group;
	}

	/** The 0-based index of an OBJ vertex reference ("7", "7/2/3", or "-1" counting back from the last). */
	private static int vertex(String ref, int count)
	{
		int ix = Integer.parseInt(ref.split("/")[0]);
		return (ix < 0) ? count + ix : ix - 1;
	}

	/** Makes an object of the triangles read so far (over all vertices read so far), if any. */
	private static void addObj(List<ImportedGeom> objs, String name, List<Point3d> verts, List<Integer> tris)
	{
		if (tris.isEmpty())
			return;
		ImportedGeom obj = new ImportedGeom(name.isEmpty() ? Intl.intl("Object") : name);
		obj.setGeom(GeomNodeUtil.newNode(new Mesh(verts.toArray(new Point3d[0]), tris.stream().mapToInt(Integer::intValue).toArray(), (byte)2)));
		objs.add(obj);
		tris.clear();
	}
}
