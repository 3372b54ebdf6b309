/*
 * Generates rooms from imported geometry: either the whole scene or only the selection, with
 * ignored geometry left out. `run` asks for the head height, slope and gap tolerance, then stores
 * them in the model's action properties as one undoable step. It then calls `generate` as a second
 * undoable step. `generate` builds a face model of each geometry and groups connected walkable
 * faces into regions. For each region it runs `FloorExtractor3D` once, from a point inside one
 * face, and selects all the resulting rooms.
 */
package merlin.actions.floorextract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.SelectionObserver;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.builders.FloorExtractor3D;
import merlin.data.IMerlinObj;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.gui.MerlinUDF;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Commands that generate rooms from imported geometry (of the whole model, or the selected
 * geometry; geometry marked as ignored is left out): every walkable region of the geometry (faces
 * joined by edges, no steeper than the maximum slope) is extracted into rooms as the Extract tool
 * does from a picked point.
 */
public class GenerateModelFromBIM extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK_GLOBAL = new UIHook(new GenerateModelFromBIM(false), Intl.intl("Generate Model from Imported Geometry...,-,Create rooms on the walkable surfaces of the imported geometry"));
	public static final UIHook UI_HOOK_CONTEXT = new UIHook(new GenerateModelFromBIM(true), Intl.intl("Generate Model from Selected Geometry...,-,Create rooms on the walkable surfaces of the selected imported geometry"));

	/**
	 * True for the selection-based command, which watches the selection. False for the whole-scene
	 * command, which watches all model events.
	 */
	private final boolean d_context;

	public GenerateModelFromBIM(boolean context)
	{
		d_context = context;
		if (d_context)
			SelectionObserver.add(this, IMerlinObj.class);
		else
			MerlinApp.getAppData().getEvents().addObserver(this);
		update(null);
	}

	@Override
	public void update(Events events)
	{
		// The whole-scene command recomputes only on its first call or when imported geometry
		// changed. The selection command recomputes on every selection event.
		if (events == null || d_context || events.isAffected(ImportedGeom.class))
			setEnabled(!getGeoms(MerlinApp.getAppData()).isEmpty());
	}

	private Collection<ImportedGeom> getGeoms(MerlinData md)
	{
		Collection<?> roots = d_context ? md.selection.getSelected(IMerlinObj.class) : List.of(md.sceneGeom);
		return merlin.util.MerlinUtil.flatten(roots, ImportedGeom.class, geom -> !geom.isIgnoredInModelGeneration());
	}

	/** The settings kept with the model; new ones are made (not yet kept) when there are none. */
	static GenerateModelFromBIMProps getProps(MerlinData md)
	{
		GenerateModelFromBIMProps props = md.actionProperties.getActionProps(GenerateModelFromBIMProps.KEY);
		// A fresh default settings object is not attached to the model; `run` attaches it at the
		// point marked below.
		return props != null ? props : new GenerateModelFromBIMProps();
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		GenerateModelFromBIMProps props = getProps(md);
		MerlinUDF headFld = new MerlinUDF(0), slopeFld = new MerlinUDF(NonSI.DEGREE_ANGLE), gapFld = new MerlinUDF(0);
		headFld.setValue(props.get(GenerateModelFromBIMProps.MAX_HEAD_HEIGHT));
		slopeFld.setValue(props.get(GenerateModelFromBIMProps.MAX_SLOPE));
		gapFld.setValue(props.get(GenerateModelFromBIMProps.GAP_TOLERANCE));
		int option = JOptionPane.showConfirmDialog(app.getActiveFrame(),
				new Object[] { Intl.intl("Maximum head height:"), headFld, Intl.intl("Maximum slope:"), slopeFld, Intl.intl("Gap tolerance:"), gapFld },
				Intl.intl("Generate Model"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (option != JOptionPane.OK_OPTION)
			return;
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			Undo.begin(Intl.intl("Generate Model"));
			// The restore entry is recorded before the values change, so undo brings back the
			// earlier settings.
			Undo.insertUndoEntry_restore(md, props);
			props.set(GenerateModelFromBIMProps.MAX_HEAD_HEIGHT, (UnitDouble)headFld.getValue());
			props.set(GenerateModelFromBIMProps.MAX_SLOPE, (UnitDouble)slopeFld.getValue());
			props.set(GenerateModelFromBIMProps.GAP_TOLERANCE, (UnitDouble)gapFld.getValue());
			// This is an identity check, so it stores the object only when `getProps` created a
			// new one.
			if (md.actionProperties.getActionProps(GenerateModelFromBIMProps.KEY) != props)
				md.actionProperties.setActionProps(GenerateModelFromBIMProps.KEY, props);
			Undo.end(md);
		}
		// The generation runs after the settings lock is released, under a lock and undo step of
		// its own.
		List<EgressRoom> rooms = generate(md, getGeoms(md), props);
		if (rooms.isEmpty())
			JOptionPane.showMessageDialog(app.getActiveFrame(), Intl.intl("No walkable surfaces were found."), Intl.intl("Generate Model"),
					JOptionPane.INFORMATION_MESSAGE);
	}

	/** Extracts the rooms of every walkable region of the geometry as one undoable change; returns them. */
	public static List<EgressRoom> generate(MerlinData md, Collection<ImportedGeom> geoms, GenerateModelFromBIMProps props)
	{
		FloorExtractor3D extractor = new FloorExtractor3D();
		extractor.setMaxHeadHeight(props.get(GenerateModelFromBIMProps.MAX_HEAD_HEIGHT));
		extractor.setMaxSlope(props.get(GenerateModelFromBIMProps.MAX_SLOPE));
		extractor.setGapTolerance(props.get(GenerateModelFromBIMProps.GAP_TOLERANCE));
		// The minimum vertical share of a face normal. With the default 45°, `minNz` is cos 45° ≈
		// 0.7071, so a face tilted 30° (0.866) passes and one tilted 60° (0.5) does not.
		double minNz = Math.cos(props.get(GenerateModelFromBIMProps.MAX_SLOPE).getValue(SI.RADIAN));
		List<EgressRoom> rooms = new ArrayList<>();
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			Undo.begin(Intl.intl("Generate Model"));
			for (ImportedGeom geom : new ArrayList<>(geoms))
			{
				Model model = GeomUtil.toNmtModel(md, geom.getGeom(), 0);
				// This identity set holds every face of the regions already handled, so each
				// connected walkable region is extracted only once.
				Set<Face> done = new LinkedIdentityHashSet<>();
				for (Face face : model.getFaces())
				{
					if (done.contains(face) || !isWalkable(face, minNz))
						continue;
					// Adds to `done` the faces reached from this one, with non-walkable faces
					// acting as the boundary.
					done.addAll(GeomUtil.findTouchingFaces(face, e -> false, f -> !isWalkable(f, minNz)));
					Point3d p = model.findPointInFace(face);
					// If no point can be found inside the first face, the rest of its region has
					// already been marked done, so that region yields no rooms.
					if (p == null)
						continue;
					// The point is in the face model's coordinates and is tagged with the model's
					// length unit. Passing `geom` ties the pick to this geometry.
					extractor.setPickPoint(new UnitPoint3D(p, Geometry.LENGTH_UNIT), geom);
					rooms.addAll(extractor.extract(md));
				}
			}
			// The previous selection is recorded first, so undo restores it along with removing
			// the rooms.
			Undo.insertUndoEntry_restoreSelection(md);
			md.selection.set(rooms);
			Undo.end(md);
		}
		return rooms;
	}

	/** As the Extract tool judges faces: the normal no further from vertical than the slope allows. */
	private static boolean isWalkable(Face f, double minNz)
	{
		// A face without a plane is treated as not walkable.
		if (f.plane == null)
			return false;
		// The plane normal need not have unit length, so it is normalised first. For (0, 0, 2),
		// `n` is 2 and `|z|/n` is 1. A zero normal is rejected, and the 1e-6 tolerance lets a face
		// exactly at the maximum slope pass despite rounding.
		double n = Math.sqrt(f.plane.x * f.plane.x + f.plane.y * f.plane.y + f.plane.z * f.plane.z);
		return n > 0 && Math.abs(f.plane.z) / n >= minNz - 1e-6;
	}
}
