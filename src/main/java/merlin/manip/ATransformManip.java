package merlin.manip;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;

import merlin.actions.AddObject;
import merlin.actions.MerlinOpImpl;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.actions.copypaste.Paste;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.util.MerlinProps;
import merlin.util.MerlinUtil;

import thunderheadeng.geometry.IMutableGeomSrc;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/**
 * The settings of a tool that transforms the selection (moves, rotates, mirrors it): the points
 * that give the transform (clicked in the view or typed), whether it transforms copies and how
 * many, and whether copies get new random values. The tool tells when its transform changes, is
 * applied or is cancelled.
 */
public abstract class ATransformManip extends MerlinProps
{
	public static final Object COPY_MODE_CHANGED = "ATransformManip.COPY_MODE_CHANGED";
	public static final Object RANDOMIZE_COPIES = "ATransformManip.RANDOMIZE_COPIES";
	public static final Object TRANSFORM_CHANGED = "ATransformManip.TRANSFORM_CHANGED";
	public static final Object OBJS_TRANSFORMED = "ATransformManip.OBJS_TRANSFORMED";
	public static final Object CANCELLED = "ATransformManip.CANCELLED";

	private final MerlinData d_md;
	private final String d_name;
	private final Point3d[] d_points;
	private int d_clicks = 0;
	private int d_numCopies = 1;
	private boolean d_copyMode = false;
	private boolean d_randomizeCopies = false;

	/**
	 * @param name the name of the change in the undo history
	 * @param numPoints the points that give the transform
	 */
	protected ATransformManip(MerlinData md, String name, int numPoints)
	{
		d_md = md;
		d_name = name;
		d_points = new Point3d[numPoints];
		Arrays.setAll(d_points, m -> new Point3d());
	}

	/**
	 * The transform the settings give, or null when they give none (or one that changes nothing).
	 */
	protected abstract ITransform getTransform();

	/**
	 * The objects the tool transforms: the selected objects with geometry, groups replaced by
	 * their members (an elevator by its levels and their doors).
	 */
	public Collection<IMerlinObj> getSelection()
	{
		return MerlinUtil.flatten(d_md.selection.getSelected(IMerlinObj.class), IMerlinObj.class,
				obj -> obj instanceof IMutableGeomSrc && (!obj.isComposite() || obj instanceof ElevatorRoom));
	}

	/**
	 * Whether the tool has a transform it can apply.
	 */
	public boolean isTransformValid()
	{
		return getTransform() != null;
	}

	public Point3d getPoint(int index)
	{
		return d_points[index];
	}

	public void setPoint(int index, Point3d p)
	{
		d_points[index] = new Point3d(p);
		firePropChanged(TRANSFORM_CHANGED);
	}

	/** The clicks in the view that give a transform. */
	protected int getNumClicks()
	{
		return d_points.length;
	}

	/**
	 * Takes the index-th click of a transform; the first one starts a new transform, all its
	 * points there.
	 */
	protected void click(int index, Point3d p)
	{
		for (int m = 0; m < d_points.length; m++)
			if (m == index || index == 0)
				setPoint(m, p);
	}

	/**
	 * Takes the next point clicked in the view; the last click of a transform applies it.
	 */
	public void addClick(Component src, Point3d p)
	{
		click(d_clicks++, p);
		if (d_clicks == getNumClicks())
		{
			d_clicks = 0;
			transform(src, () -> {});
		}
	}

	/**
	 * Applies the transform to the selection as one undoable change; in copy mode, adds copies
	 * of the selection instead, the k-th transformed k times (copies of occupants and occupant
	 * sources get new random seeds when asked).
	 */
	protected void applyTransform(Component src)
	{
		TransformInfo ti = getTransform().getInfo();
		Collection<IMerlinObj> objs = getSelection();
		UIHook.run(src, d_name, new MerlinOpImpl((app, md) -> {
			try (MerlinData.WriteLock lock = md.lockWrite())
			{
				Undo.begin(md, d_name);
				List<IMerlinObj> changed = new ArrayList<>();
				for (IMerlinObj obj : d_copyMode ? List.<IMerlinObj>of() : objs)
				{
					Undo.insertUndoEntry_restore(md, obj);
					transform(obj, ti, 1);
					changed.add(obj);
				}
				for (int k = 1; d_copyMode && k <= d_numCopies; k++)
				{
					for (IMerlinObj obj : objs)
					{
						if (!(md.hierarchy.getParent(obj) instanceof Composite<?> parent))
							continue;
						IMerlinObj copy = (IMerlinObj)obj.clone();
						Paste.name(md, copy);
						transform(copy, ti, k);
						if (d_randomizeCopies && copy instanceof EgressAgent occ)
						{
							occ.setProfileSeed(MerlinUtil.newSeed());
							occ.setOrientSeed(MerlinUtil.newSeed());
						}
						else if (d_randomizeCopies && copy instanceof OccSourceObj source)
							source.setSeed(MerlinUtil.newSeed());
						AddObject.add(md, parent, parent.getChildren().size(), copy);
						changed.add(copy);
					}
				}
				// a mirrored room's floor faces down until cleaned up
				EgressRoom.cleanup(md, MerlinUtil.flatten(changed, EgressRoom.class));
				Undo.end(md);
			}
		}), 4);
	}

	/** Transforms the object times times, through the model's own transforms. */
	private static void transform(IMerlinObj obj, TransformInfo ti, int times)
	{
		for (int m = 0; m < times; m++)
		{
			if (obj instanceof EgressDoor door)
				door.transform(ti);
			else if (obj instanceof ElevatorRoom level)
				level.transform(ti);
			else
				((IMutableGeomSrc)obj).setGeom(((IMutableGeomSrc)obj).getGeom().transform(ti));
		}
	}

	/**
	 * Applies the transform (when valid), tells the observers, then runs after.
	 */
	public void transform(Component src, Runnable after)
	{
		if (!isTransformValid()) return;
		applyTransform(src);
		firePropChanged(OBJS_TRANSFORMED);
		after.run();
	}

	/** Drops the clicks of a transform not yet applied. */
	public void cancel()
	{
		d_clicks = 0;
		firePropChanged(CANCELLED);
	}

	public int getNumCopies()
	{
		return d_numCopies;
	}

	public void setNumCopies(int numCopies)
	{
		if (d_numCopies == numCopies) return;
		d_numCopies = numCopies;
		firePropChanged(COPY_MODE_CHANGED);
	}

	public boolean getCopyMode()
	{
		return d_copyMode;
	}

	public void setCopyMode(boolean copyMode)
	{
		if (d_copyMode == copyMode) return;
		d_copyMode = copyMode;
		firePropChanged(COPY_MODE_CHANGED);
	}

	public boolean getRandomizeCopies()
	{
		return d_randomizeCopies;
	}

	public void setRandomizeCopies(boolean randomize)
	{
		if (d_randomizeCopies == randomize) return;
		d_randomizeCopies = randomize;
		firePropChanged(RANDOMIZE_COPIES);
	}
}
