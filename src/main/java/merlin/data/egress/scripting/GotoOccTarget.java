/*
 * Defines a behavior action that sends the occupant to one of a set of occupant targets, chosen by
 * distance and priority preferences, and that also acts as a destination action. getDestination
 * wraps the target set in an IDestination. Its exit components are the rooms of those targets, or
 * of every enabled target in the model when the set is empty. getUnreachable checks the source
 * against those same rooms. When they are not connected, it returns a factory for a critical
 * SimError that names whatever object is passed to it.
 */
package merlin.data.egress.scripting;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.gui.ObjSources;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.ILabeled;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertySet;

/**
 * Action: the occupant goes to one of the given occupant targets and holds it.
 */
public class GotoOccTarget extends NamedMerlinObj implements IBehaviorAction, IDestinationAction, IDirectDependent<MerlinData>
{
	static final long serialVersionUID = 1L;

	/** Which free target is chosen (same order as the simulator's choice). */
	public enum DistancePref implements ILabeled
	{
		RANDOM(Intl.intl("Random"), Intl.intl("A random free target.")),
		NEAREST(Intl.intl("Nearest"), Intl.intl("The nearest free target."));

		public final String name;
		public final String desc;

		private DistancePref(String name, String desc) { this.name = name; this.desc = desc; }
		@Override public String getName() { return name; }
		@Override public String getDescription() { return desc; }
		@Override public String toString() { return name; }
	}

	/** Whether target priorities matter (same order as the simulator's choice). */
	public enum PriorityPref implements ILabeled
	{
		NONE(Intl.intl("Ignore"), Intl.intl("Target priorities are ignored.")),
		LOWER(Intl.intl("Lower"), Intl.intl("Targets of lower priority are preferred.")),
		HIGHER(Intl.intl("Higher"), Intl.intl("Targets of higher priority are preferred."));

		public final String name;
		public final String desc;

		private PriorityPref(String name, String desc) { this.name = name; this.desc = desc; }
		@Override public String getName() { return name; }
		@Override public String getDescription() { return desc; }
		@Override public String toString() { return name; }
	}

	public static final PropertyDefs<GotoOccTarget> PROP_TYPES = PropertyDefs.defsInheritPropsOnlyMultiple(GotoOccTarget.class,
			PropertyDefs.serializedOnly(obj -> ((GotoOccTarget) obj).d_props, obj -> ((GotoOccTarget) obj).d_props = new PropertySet()),
			List.of(NamedMerlinObj.PROPS, IBehaviorAction.PROP_TYPES), Filters.reject(NamedMerlinObj.NAME));

	/**
	 * Holds a weak dependency link on each OccTarget, and the editor offers the model's targets
	 * from ObjSources. An empty set is allowed and stands for every enabled target, as
	 * getExitComponents shows.
	 */
	public static final DisplayProp<Set<OccTarget>> PROP_TARGETS = DisplayProps.<Set<OccTarget>>buildGeneric("GotoOccTarget.TARGETS", Set.class,
			DisplayProps.emptySet(OccTarget.class), Intl.intl("Targets"), Intl.intl("The occupant targets to choose from."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrFormatValue(targets -> MerlinUtil.formatNamedSet(targets, Intl.intl("[none]")))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrDependency(prop -> Dependencies.newDependencyInSet(prop, DLink.WEAK, OccTarget.class, Predicates.alwaysTrue()))
			.attrComparisonEditor(PropComparisons.factory().multiObj(md -> ObjSources.getOccTargets(md, null)))
			.attrFinish();

	/**
	 * Defaults to NEAREST.
	 */
	public static final DisplayProp<DistancePref> PROP_DIST_PREF = DisplayProps.build("GotoOccTarget.DIST_PREF", DistancePref.class, DistancePref.NEAREST,
			Intl.intl("Choose"), Intl.intl("Which free target to go to."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory().options(DistancePref.values()))
			.attrFinish();

	/**
	 * Defaults to NONE, so target priorities are ignored unless this is changed.
	 */
	public static final DisplayProp<PriorityPref> PROP_PRIORITY_PREF = DisplayProps.build("GotoOccTarget.PRIORITY_PREF", PriorityPref.class, PriorityPref.NONE,
			Intl.intl("Priority"), Intl.intl("How target priorities are used."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory().options(PriorityPref.values()))
			.attrFinish();

	public static final DisplayProp<String> NAME = buildCustomNameProp(PROP_TYPES)
			.attrGetter(obj -> {
				String name = obj.getStoredName();
				// Falls back to "Goto Occupant Targets <…>", with the target names formatted by
				// formatNamedSet, which is also given "[none]".
				return name != null ? name : String.format(Intl.intl("Goto Occupant Targets <%s>"),
						MerlinUtil.formatNamedSet(obj.get(PROP_TARGETS), Intl.intl("[none]")));
			}, Stream.of(STORED_NAME, PROP_TARGETS))
			.attrFinish();

	private PropertySet d_props = new PropertySet();

	@Override
	public boolean mustBeLast()
	{
		return false;
	}

	@Override
	public boolean isTerminal()
	{
		return false;
	}

	@Override
	public boolean isImmediate()
	{
		return false;
	}

	@Override
	public IDestination getDestination()
	{
		// Read once here. The returned destination keeps this set and does not read PROP_TARGETS
		// again later.
		final Set<OccTarget> targets = get(PROP_TARGETS);
		return new IDestination() {
			/** Unreachable (as a waypoint is) unless the source is connected to the room of one of the targets. */
			@Override
			public IUnreachable getUnreachable(IEgressComp source)
			{
				// Returns null when connected. Otherwise it returns a lambda that builds the error
				// for whichever object it is handed, so both message lines name that object. The
				// rooms are recomputed through getExitComponents on each call.
				return MerlinUtil.isConnected(source, getExitComponents()) ? null : obj -> new SimError(SimError.Level.CRITICAL,
						String.format(Intl.intl("\"%s\" cannot reach any occupant targets."), MerlinUtil.getName(obj)),
						String.format(Intl.intl("Add occupant targets, or connect \"%s\" to their rooms."), MerlinUtil.getName(obj)), obj);
			}

			@Override
			public Collection<? extends IEgressComp> getExitComponents()
			{
				// none given: any of the model's targets, as the simulator takes them
				Collection<OccTarget> all = targets.isEmpty() ? getDomain().occTargets.flatten(OccTarget.class, OccTarget::isEnabled) : targets;
				// The LinkedHashSet drops repeated rooms and keeps first-seen order, so targets in
				// rooms R1, R2, R1 give [R1, R2]. Targets with no room are skipped, which means
				// targets that all lack a room give an empty collection.
				Set<IEgressComp> rooms = new LinkedHashSet<>();
				for (OccTarget target : all)
					if (target.getRoom() != null) rooms.add(target.getRoom());
				return rooms;
			}
		};
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
}
