/*
 * Defines a behavior action that sends an agent to a group of elevators, optionally aiming at a
 * chosen floor rather than each elevator's discharge floor. The property definitions tie the
 * display and property layer to the getters and setters, and those setters fire change events only
 * when the value really changes. An empty elevator set means every elevator in the domain. Each
 * call to getDestination builds a new Destination from the current fields. That Destination splits
 * elevator room doors into entry connectors and target-floor doors for the reachability check, and
 * supplies each enabled elevator's target room as the exit component.
 */
package merlin.data.egress.scripting;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.Floor;
import merlin.data.egress.SimError;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.gui.ObjSources;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.theUtil;

/**
 * Action to have an agent go to a group of {@link Elevator}s.
 */
public class GotoElevators extends NamedMerlinObj implements IBehaviorAction, IDestinationAction, IDirectDependent<MerlinData> {

	static final long serialVersionUID = -7706651152609813492L;

	/**
	 * Inherits the named-object and behavior-action properties but rejects the inherited NAME,
	 * which the custom NAME below replaces.
	 */
	public static final PropertyDefs<GotoElevators> PROP_TYPES = PropertyDefs.defsInheritPropsOnlyMultiple(GotoElevators.class, PropertyDefs.legacy(null), List.of(NamedMerlinObj.PROPS, IBehaviorAction.PROP_TYPES), Filters.reject(NamedMerlinObj.NAME));

	/**
	 * Holds a weak dependency on each elevator in the set; an empty set is shown as "[any]".
	 */
	public static final DisplayProp<Set<Elevator>> PROP_ELEVATORS = DisplayProps.buildGeneric("GotoElevators.ELEVATORS", Set.class, DisplayProps.emptySet(Elevator.class), Intl.intl("Elevators"), "")
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrFormatValue(elevators -> MerlinUtil.formatNamedSet(elevators, Intl.intl("[any]")))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter(GotoElevators::getElevators, Stream.empty())
			.attrSetter(GotoElevators::setElevators, null)
			.attrDependency(prop -> Dependencies.newDependencyInSet(prop, DLink.WEAK, Elevator.class, Predicates.alwaysTrue()))
			.attrComparisonEditor(PropComparisons.factory().multiObj(md -> ObjSources.getElevators(md, Intl.intl("[any]"))))
			.attrFinish();
	
	/**
	 * A null floor is shown as the discharge floor, matching how Destination falls back to each
	 * elevator's discharge floor.
	 */
	public static final DisplayProp<Floor> PROP_FLOOR = DisplayProps.build("GotoOccTarget.PROP_FLOOR", Floor.class, null, Intl.intl("Target Floor"), "")
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrFormatValue(floor -> floor == null ? Intl.intl("Discharge Floor") : floor.getName())
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter(GotoElevators::getTargetDischarge, Stream.empty())
			.attrSetter(GotoElevators::setTargetDischarge, null)
			.attrDependency(prop -> Dependencies.newDependencyAsValue(prop, DLink.WEAK, Floor.class, Predicates.alwaysTrue()))
			.attrComparisonEditor(PropComparisons.factory().singleObj(md -> ObjSources.getFloors(md, Intl.intl("Discharge Floor"))))
			.attrFinish();
	
	/**
	 * A stored name always wins; otherwise the name comes from the elevator count: one elevator
	 * gives "Goto" plus its name, zero gives the "any" label, two or more give a generic label.
	 * Listing PROP_ELEVATORS as a source keeps the derived name in step with the set.
	 */
	public static final DisplayProp<String> NAME = buildCustomNameProp(PROP_TYPES)
			.attrGetter(obj -> {
				String name = obj.getStoredName();
				if (name == null) {
					if (((GotoElevators)obj).d_elevators.size() == 1) {
						name = String.format(Intl.intl("Goto %s"), ((GotoElevators)obj).d_elevators.iterator().next().getName());
					} else if (((GotoElevators)obj).d_elevators.isEmpty()) {
						name = Intl.intl("Goto Any Elevator");
					} else {
						name = String.format(Intl.intl("Goto Elevators"));
					}
				}
				return name;
			}, Stream.of(STORED_NAME, PROP_ELEVATORS))
			.attrFinish();

	/** Set of elevators in the group. */
	private Collection<Elevator> d_elevators;
	
	/**
	 * Optional target floor or <code>null</code> to use each elevator's discharge floor.
	 */
	private Floor d_targetDischarge;

	/**
	 * Creates an instance without a target floor.
	 */
	public GotoElevators(Set<Elevator> elevators) {
		this(elevators, null);
	}

	/**
	 * Constructor
	 * 
	 * @param elevators Set of elevators in the group.
	 * @param targetDischarge Optional target floor or <code>null</code> to use each elevator's
	 * 		discharge floor.
	 */
	public GotoElevators(Set<Elevator> elevators, Floor targetDischarge) {
		super(null);
		d_elevators = elevators;
		d_targetDischarge = targetDischarge;
	}
	
	/**
	 * A deserialized List or IdentityHashSet is rewrapped as a LinkedIdentityHashSet, because
	 * getElevators and Destination.getElevators cast the field to Set and a List would fail that
	 * cast.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// convert deserialized list and identity set to linked identity set
		if (d_elevators instanceof List<?> || d_elevators instanceof IdentityHashSet<?>) {
			d_elevators = new LinkedIdentityHashSet<>(d_elevators);
		}
	}

	/**
	 * Neither last-only nor terminal, so other actions may follow this one in a behavior.
	 */
	@Override
	public boolean mustBeLast() {
		return false;
	}

	@Override
	public boolean isTerminal() {
		return false;
	}
	
	@Override
	public boolean isImmediate() {
		return false;
	}
	
	/**
	 * @param elevators Sets the set of elevators in the group. This may be empty, which is 
	 * 		the "any" group ("Next Dest").
	 */
	public void setElevators(Set<Elevator> elevators) {
		// Compares set contents, so passing an equal set fires no change event and keeps the old
		// instance.
		if (!theUtil.setsEqual(d_elevators, elevators)) {
			d_elevators = elevators;
			changedEvt(PROP_ELEVATORS);
		}
	}
	
	/**
	 * @param floor Target floor or <code>null</code> to use each elevator's discharge floor.
	 */
	public void setTargetDischarge(Floor floor) {
		// Floors are compared by identity; null (meaning the discharge floor) is a valid value.
		if (d_targetDischarge != floor) {
			d_targetDischarge = floor;
			changedEvt(PROP_FLOOR);
		}
	}
	
	/** @return The set of elevators the group, which may be empty, indicating "any elevator group," the
	 * 		"next dest" group. */
	public Set<Elevator> getElevators() {
		// Returns a read-only view, so callers cannot alter the stored collection.
		return Collections.unmodifiableSet((Set<Elevator>) d_elevators);
	}
	
	/** @return Target floor or <code>null</code> to use each elevator's discharge floor. */
	public Floor getTargetDischarge() {
		return d_targetDischarge;
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
		return PROP_TYPES;
	}
	
	@Override
	public IDestination getDestination() {
		return new Destination();
	}

	/**
	 * Inner class: every instance reads the outer action's elevators, target floor and domain.
	 */
	public class Destination implements IDestination {

		/** The set of doors that should be reached from the source. */
		private final Set<IEgressConnector> d_connectors;
		
		private final Set<IEgressConnector> d_dischargeDoors;
		
		public Destination() {
			// An empty group expands to every elevator found deep in the domain's elevator tree.
			Collection<Elevator> elevators = d_elevators.isEmpty() ? getDomain().elevators.getDeepMembers(Elevator.class) : d_elevators;
			Set<IEgressConnector> connectors = new LinkedIdentityHashSet<>();
			Set<IEgressConnector> dischargeDoors = new LinkedIdentityHashSet<>();
			for (Elevator elevator : elevators) {
				for (ElevatorRoom er : elevator.getDeepMembers(ElevatorRoom.class)) {
					// Doors of the room that the elevator maps to the target floor go into
					// dischargeDoors; doors of every other room count as connectors that the agent
					// may use to board.
					if (er == elevator.getFloorLevelMap().get(d_targetDischarge)) {
						dischargeDoors.addAll(er.getDoors());
					} else {
						connectors.addAll(er.getDoors());
					}
				}
			}
			d_connectors = connectors;
			d_dischargeDoors = dischargeDoors;
		}
		
		@Override
		public boolean equals(Object obj) {
			// Two destinations are equal when their owning actions hold equal elevator sets.
			return obj == this || (obj instanceof Destination && ((Destination)obj).getElevators().equals(d_elevators));
		}

		@Override
		public int hashCode() {
			// Derived from the same elevator set that equals compares, so equal destinations get
			// equal hashes.
			return 0xfaee8f ^ d_elevators.hashCode();
		}
		
		protected Set<Elevator> getElevators() {
			return (Set<Elevator>) d_elevators;
		}

		@Override
		public IUnreachable getUnreachable(IEgressComp source) {
			// Returning null means reachable; the source needs a path to only one connector door.
			if (MerlinUtil.isConnected(source, d_connectors)) {
				// agent can reach elevator thru at least one door
				return null;
			}
			return new IUnreachable() {
				@Override public SimError getError(IMerlinObj source) {
					String name = MerlinUtil.getName(source);
					// Failing to reach any elevator is reported at CRITICAL level, naming the
					// source in both the message and the suggested remedy.
					return new SimError(
										SimError.Level.CRITICAL,
										String.format(Intl.intl("\"%s\" cannot reach the next elevator."), name),
										String.format(Intl.intl("Move \"%s\" or change the next destination."), name),
										source);
				}
			};
		}

		@Override
		public Collection<? extends IEgressComp> getExitComponents() {
			Collection<Elevator> elevators = d_elevators.isEmpty() ? getDomain().elevators.getDeepMembers(Elevator.class) : d_elevators;
			List<IEgressComp> exitComps = new ArrayList<>(elevators.size());
			for (Elevator elevator : elevators) {
				// ignore disabled elevator
				PropValue<Boolean> enabled = elevator.getWithDetails(MerlinData.ENABLED);
				// An elevator is skipped only when ENABLED holds an explicit false:
				// Optional.of(false) maps to true and is skipped, while an absent value maps to
				// false and the elevator is kept.
				if (enabled.asOption().map(val -> !val).orElse(false)) {
					continue;
				}
				// Starts from the room on the elevator's own discharge floor, and a set target
				// floor overrides it; one room is added per enabled elevator.
				ElevatorRoom targetExit = (ElevatorRoom)elevator.getFloorLevelMap().get(elevator.getDischargeFloor());
				if (d_targetDischarge != null) {
					targetExit = (ElevatorRoom)elevator.getFloorLevelMap().get(d_targetDischarge);
				}
				exitComps.add(targetExit);
			}
			return exitComps;
		}
		
	}

	private int surrogateHashCode() {
		int hash = 7;
		for (Elevator elevator : getElevators()) {
			hash = 31*hash + theUtil.hashCode(elevator);
		}
		return hash;
	}
}
