package merlin.actions;

import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.IOrientable;
import merlin.data.MerlinData;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;
import merlin.mv.tools.IPointPickListener;

import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Pair;

/**
 * Command that turns the selected occupants to face a point the user clicks in the model view.
 */
public class OrientOnAction extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new OrientOnAction(), Intl.intl("Orient On Point...,-,Turn the selected occupants to face a point picked in the view"));

	public OrientOnAction()
	{
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	@Override
	public void update(Events events)
	{
		setEnabled(!MerlinApp.getAppData().selection.isDeepEmpty(IOrientable.class));
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		// The objects are taken now, so a change of selection while picking does not matter.
		List<IOrientable> objs = List.copyOf(md.selection.flatten(IOrientable.class));
		atPickedPoint(app, Intl.intl("Orient On Point"), (data, p) -> orientOn(data, objs, p));
	}

	/** Runs op (an operation with undo) at the next point the user picks in the model view. */
	static void atPickedPoint(MerlinApp app, String name, BiConsumer<MerlinData, Point3d> op)
	{
		ModelView mv = app.getModelView();
		if (mv == null)
			return;
		mv.startChoosingPoints(new IPointPickListener()
		{
			@Override
			public Pair<SnapMode, IIsectFilter> getSnapInfo(CursorTool tool)
			{
				return new Pair<>(SnapMode.ANY, null);
			}

			@Override
			public void pointPicked(IMerlinGeomSrc source, UnitPoint3D p)
			{
				mv.stopChoosingPoints();
				UIHook.run(null, name, new MerlinOpImpl((app1, data) -> op.accept(data, p.getPoint3dValue(Geometry.LENGTH_UNIT))), 4);
			}

			@Override
			public void stopPicking()
			{
			}
		});
	}

	/** Turns the objects to face the point, with undo. */
	static void orientOn(MerlinData md, Collection<? extends IOrientable> objs, Point3d target)
	{
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			Undo.begin(Intl.intl("Orient On Point"));
			for (IOrientable obj : objs)
			{
				Undo.insertUndoEntry_restore(md, (IMerlinObj)obj);
				obj.setOrientTarget(target);
			}
			Undo.end(md);
		}
	}
}
