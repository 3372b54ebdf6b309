/*
 * Defines a behavior action that puts an occupant in an assisted evacuation team, with four stored
 * settings: the team, which waiting occupants it knows of, the rooms they wait in and how far it
 * sees. All are kept in the per-instance d_props set reached through PROP_TYPES. NAME derives a
 * label from the team when no name is stored. The constructor fills in the team, and unlike
 * AbandonOccTargets the action is not immediate.
 */
package merlin.data.egress.scripting;

import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.jscience.physics.units.SI;

import common.data.ClientAwareness;

import merlin.Intl;
import merlin.data.AssistedEvacTeam;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.gui.ObjSources;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Global;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertySet;

/**
 * Action: the occupant joins an assisted evacuation team and helps the occupants waiting for it.
 */
public class AssistOccupants extends NamedMerlinObj implements IBehaviorAction, IDirectDependent<MerlinData>
{
	static final long serialVersionUID = 1L;

	/** Shown for an infinite awareness radius. */
	public static final String AWARENESS_RADIUS_DISABLED_STR = Intl.intl("<unlimited>");

	public static final PropertyDefs<AssistOccupants> PROP_TYPES = PropertyDefs.defsInheritPropsOnlyMultiple(AssistOccupants.class,
			PropertyDefs.serializedOnly(obj -> ((AssistOccupants) obj).d_props, obj -> ((AssistOccupants) obj).d_props = new PropertySet()),
			List.of(NamedMerlinObj.PROPS, IBehaviorAction.PROP_TYPES), Filters.reject(NamedMerlinObj.NAME));

	/**
	 * Defaults to null and holds a strong dependency on the chosen team; the editor picks one team
	 * from ObjSources.getEvacTeams.
	 */
	public static final DisplayProp<AssistedEvacTeam> TEAM = DisplayProps.build("AssistOccupants.TEAM", AssistedEvacTeam.class, null,
			Intl.intl("Team"), Intl.intl("The team the occupant helps in."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrFormatValue(team -> MerlinUtil.getName(team))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrDependency(prop -> Dependencies.newDependencyAsValue(prop, DLink.STRONG, AssistedEvacTeam.class, Predicates.alwaysTrue()))
			.attrComparisonEditor(PropComparisons.factory().singleObj(md -> ObjSources.getEvacTeams(md, null)))
			.attrFinish();

	public static final DisplayProp<ClientAwareness> CLIENT_AWARENESS = DisplayProps.build("AssistOccupants.CLIENT_AWARENESS", ClientAwareness.class,
			ClientAwareness.ALL, Intl.intl("Client Awareness"), Intl.intl("Which waiting occupants the team knows of."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrFormatValue(a -> a.name)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory().options(ClientAwareness.values()))
			.attrFinish();

	/**
	 * Set.class is passed raw because a class literal cannot carry the element type; the default
	 * is an empty set, and each listed room gets a weak dependency, where TEAM's is strong.
	 */
	public static final DisplayProp<Set<IEgressOccupiable>> ROOMS = DisplayProps.<Set<IEgressOccupiable>>buildGeneric("AssistOccupants.ROOMS", Set.class,
			DisplayProps.emptySet(IEgressOccupiable.class), Intl.intl("Rooms"), Intl.intl("The rooms whose waiting occupants the team knows of."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrFormatValue(rooms -> MerlinUtil.formatNamedSet(rooms, Intl.intl("[none]")))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrDependency(prop -> Dependencies.newDependencyInSet(prop, DLink.WEAK, IEgressOccupiable.class, Predicates.alwaysTrue()))
			.attrComparisonEditor(PropComparisons.factory().multiObj(md -> ObjSources.getRooms(md, null)))
			.attrFinish();

	/**
	 * The default of positive infinity meters means no limit: the formatter shows
	 * AWARENESS_RADIUS_DISABLED_STR for it, while a finite radius such as 5 m goes through
	 * Global.format.
	 */
	public static final DisplayProp<UnitDouble> AWARENESS_RADIUS = DisplayProps.build("AssistOccupants.AWARENESS_RADIUS",
			new UnitDouble(Double.POSITIVE_INFINITY, SI.METER), Intl.intl("Awareness Radius"),
			Intl.intl("How far the team sees waiting occupants."), 0)
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrFormatValue(r -> Double.isInfinite(r.getValueNoUnit()) ? AWARENESS_RADIUS_DISABLED_STR : Global.format(r))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory().unitdouble(0))
			.attrFinish();

	/**
	 * TEAM is listed as a source because the fallback text embeds the team's name: with no stored
	 * name and a team named Red, the name reads Assist Occupants <Red>.
	 */
	public static final DisplayProp<String> NAME = buildCustomNameProp(PROP_TYPES)
			.attrGetter(obj -> {
				String name = obj.getStoredName();
				return name != null ? name : String.format(Intl.intl("Assist Occupants <%s>"), MerlinUtil.getName(obj.get(TEAM)));
			}, Stream.of(STORED_NAME, TEAM))
			.attrFinish();

	private PropertySet d_props = new PropertySet();

	public AssistOccupants(AssistedEvacTeam team)
	{
		// A null stored name leaves NAME on its team-based fallback; field initializers run after
		// this call, so d_props exists when TEAM is set below.
		super(null);
		set(TEAM, team);
	}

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
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
}
