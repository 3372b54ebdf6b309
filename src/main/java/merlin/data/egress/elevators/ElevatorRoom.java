package merlin.data.egress.elevators;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import merlin.data.IMerlinObj;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.Floor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.property.PropertyDefs;

import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * The room of an elevator car at one level: a copy of the room the elevator was made from,
 * moved to the level, with the doors that open onto the floor there.
 */
public class ElevatorRoom extends EgressRoom implements IElevatorComp
{
	static final long serialVersionUID = 1L;

	public static final PropertyDefs<ElevatorRoom> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(ElevatorRoom.class, null, EgressRoom.PROP_TYPES,
			Filters.reject(NamedMerlinObj.NAME));

	/** Without a stored name (CreateElevator gives none) a level is named by the floor it serves. */
	public static final DisplayProp<String> NAME = buildCustomNameProp(PROP_TYPES)
			.attrGetter(obj -> {
				String name = obj.getStoredName();
				if (name != null || obj.getDomain() == null) return name;
				Floor floor = ElevatorUtil.getFloor(obj.getDomain(), obj);
				return floor == null ? null : floor.getName();
			}, Stream.of(STORED_NAME))
			.attrFinish();

	private List<ElevatorDoor> d_doors;

	public ElevatorRoom(EgressRoom baseRoom, List<ElevatorDoor> doors)
	{
		super(baseRoom.getName(), baseRoom.getModel().clone(), 0);
		setColor(baseRoom.getColor());
		d_doors = new ArrayList<>(doors);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		if (d_doors == null) d_doors = new ArrayList<>();
	}

	public List<ElevatorDoor> getElevatorDoors()
	{
		return Collections.unmodifiableList(d_doors);
	}

	/** The level's doors are its children. */
	@Override
	public Set<IMerlinObj> getChildren()
	{
		return new LinkedIdentityHashSet<>(d_doors);
	}

	/**
	 * A level holds its doors, so deep member searches (Elevator.getDeepMembers(ElevatorDoor.class),
	 * InfernoUtil.collectEnabledComps) descend into it.
	 */
	@Override
	public boolean isComposite()
	{
		return true;
	}

	/** Moves the level's room (its doors are moved on their own). */
	public void transform(TransformInfo ti)
	{
		if (ti.isIdentity()) return;
		Model model = getModel().clone();
		model.transform(ti.xform, ti.getMatrix());
		setModel(model);
	}

	@Override
	public ElevatorRoom clone()
	{
		ElevatorRoom copy = (ElevatorRoom) super.clone();
		copy.d_doors = new ArrayList<>();
		for (ElevatorDoor door : d_doors)
			copy.d_doors.add(door.clone());
		return copy;
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
}
