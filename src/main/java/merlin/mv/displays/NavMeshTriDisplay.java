/*
 * Draws the edges of the navigation mesh as line segments. regenerateDisplay clears the actor's
 * data and builds the meshes from the model under a read lock. It adds three lines for each
 * triangle and then finalizes the data.
 */
package merlin.mv.displays;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import merlin.actions.InfernoGeomBuilder;
import merlin.actions.InfernoUtil;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;

import thunderheadeng.scene3d.nativebuffered.GenericActor;
import thunderheadeng.scene3d.nativebuffered.INativeDisplayProps;
import thunderheadeng.scene3d.nativebuffered.ISceneObject;
import thunderheadeng.util.EmptyTaskProgress;

/**
 * The edges of the navigation mesh the simulation would build from the model, as lines.
 */
public class NavMeshTriDisplay extends GenericActor implements ISceneObject
{
	private static final long serialVersionUID = 1L;

	private boolean d_visible = true;

	public NavMeshTriDisplay(INativeDisplayProps dispProps)
	{
	}

	public void setVisible(boolean visible)
	{
		d_visible = visible;
	}

	/** Rebuilds the lines from the triangles of the model's navigation mesh. */
	public void regenerateDisplay(MerlinData md)
	{
		// Starting from empty data makes each call show only the meshes built by this call.
		resetData();
		List<SimError> errors = new ArrayList<>();
		// The read lock is held over collecting and meshing, so the model is read as one state.
		// Try-with-resources releases the lock even when meshing throws.
		try (MerlinData.ReadLock lock = md.lockRead())
		{
			InfernoUtil.InfernoGeomInfo info = InfernoUtil.collectInfernoGeom(EmptyTaskProgress.INSTANCE, md);
			for (InfernoGeomBuilder mesh : InfernoUtil.constructMeshes(EmptyTaskProgress.INSTANCE, md, info.igeoms, errors))
			{
				List<Point3d> pts = mesh.getPoints();
				// Each triangle holds three indices into pts, and the three lines close the loop
				// i1-i2, i2-i3, i3-i1. An edge shared by two triangles is therefore added once for
				// each of them.
				for (InfernoGeomBuilder.NavTriangle tri : mesh.getTriangles())
				{
					addLine(pts.get(tri.i1), pts.get(tri.i2));
					addLine(pts.get(tri.i2), pts.get(tri.i3));
					addLine(pts.get(tri.i3), pts.get(tri.i1));
				}
			}
		}
		// Runs after the lock is released, once every mesh's lines have been added.
		finalizeData();
	}
}
