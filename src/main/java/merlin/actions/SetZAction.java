package merlin.actions;

import java.util.Collection;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.geom.Geometry;
import merlin.gui.MerlinUDF;

import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Command that moves the selected model objects (rooms, doors, stairs, occupants, targets) up or
 * down so that their bottom lies at the elevation the user gives.
 */
public class SetZAction extends AMerlinOp implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UIHook UI_HOOK = new UIHook(new SetZAction(), Intl.intl("Set Z...,-,Move the selected objects to an elevation"));

	public SetZAction()
	{
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	@Override
	public void update(Events events)
	{
		setEnabled(!getObjs(MerlinApp.getAppData()).isEmpty());
	}

	/** Obstructions keep their own shape rules and are not moved. */
	private static Collection<IEgressObj> getObjs(MerlinData md)
	{
		return md.selection.flatten(IEgressObj.class, obj -> !(obj instanceof EgressBlockage));
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		Collection<IEgressObj> objs = getObjs(md);
		MerlinUDF zFld = new MerlinUDF(0);
		zFld.setValue(new UnitDouble(getZ(objs.iterator().next()), Geometry.LENGTH_UNIT));
		int option = JOptionPane.showConfirmDialog(app.getActiveFrame(), new Object[] { Intl.intl("Z:"), zFld },
				Intl.intl("Set Z"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (option == JOptionPane.OK_OPTION)
			setZ(md, objs, ((UnitDouble)zFld.getValue()).getValue(Geometry.LENGTH_UNIT));
	}

	/** Where an object stands: an occupant at its location (its bounds reach its radius lower), others at their bottom. */
	private static double getZ(IEgressObj obj)
	{
		return obj instanceof EgressAgent occ ? occ.getLocPoint().z : obj.getBounds().getMinZ();
	}

	/** Moves each object vertically so that its bottom is at z, with undo. */
	static void setZ(MerlinData md, Collection<? extends IEgressObj> objs, double z)
	{
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			Undo.begin(Intl.intl("Set Z"));
			for (IEgressObj obj : objs)
			{
				double dz = z - getZ(obj);
				if (Math.abs(dz) < 1e-9)
					continue;
				Undo.insertUndoEntry_restore(md, obj);
				obj.setGeom(obj.getGeom().transform(new TransformInfo(TransformUtil.translate(0, 0, dz))));
			}
			Undo.end(md);
		}
	}
}
