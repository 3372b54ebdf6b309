/*
 * Defines the action in which an occupant waits for an assisted evacuation team. TEAMS limits
 * which teams may help; the empty default means any team may, and the formatter shows it as [any].
 * Like the other wait actions, it also stores IWaitAction.MODE and takes simulation time.
 */
package merlin.data.egress.scripting;

import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import common.data.WaitMode;

import merlin.Intl;
import merlin.data.AssistedEvacTeam;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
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
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertySet;

/**
 * Action: the occupant waits until an assisted evacuation team (any of the given ones, or any
 * team when none is given) comes to help it.
 */
public class WaitForAssistance extends NamedMerlinObj implements IWaitAction, IDirectDependent<MerlinData>
{
	static final long serialVersionUID = 1L;

	public static final PropertyDefs<WaitForAssistance> PROP_TYPES = PropertyDefs.defsInheritPropsOnlyMultiple(WaitForAssistance.class,
			PropertyDefs.serializedOnly(obj -> ((WaitForAssistance) obj).d_props, obj -> ((WaitForAssistance) obj).d_props = new PropertySet()),
			List.of(NamedMerlinObj.PROPS, IBehaviorAction.PROP_TYPES), Filters.reject(NamedMerlinObj.NAME));

	/**
	 * Each team in the set becomes a weak dependency of the action, and the comparison editor
	 * lists the teams found by ObjSources.getEvacTeams.
	 */
	public static final DisplayProp<Set<AssistedEvacTeam>> TEAMS = DisplayProps.<Set<AssistedEvacTeam>>buildGeneric("WaitForAssistance.TEAMS",
			Set.class, DisplayProps.emptySet(AssistedEvacTeam.class), Intl.intl("Teams"), Intl.intl("The teams that may assist the occupant."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrFormatValue(teams -> MerlinUtil.formatNamedSet(teams, Intl.intl("[any]")))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrDependency(prop -> Dependencies.newDependencyInSet(prop, DLink.WEAK, AssistedEvacTeam.class, Predicates.alwaysTrue()))
			.attrComparisonEditor(PropComparisons.factory().multiObj(md -> ObjSources.getEvacTeams(md, null)))
			.attrFinish();

	/**
	 * Stores the shared MODE with this class's properties, which relies on PROP_TYPES being
	 * initialized above it.
	 */
	private static final DisplayProp<WaitMode> MODE_PROP = PROP_TYPES.storeAsPlainOldData(IWaitAction.MODE).attrFinish();

	public static final DisplayProp<String> NAME = buildCustomNameProp(PROP_TYPES)
			.attrGetter(obj -> {
				String name = obj.getStoredName();
				// The default label is fixed and does not mention the teams, so only STORED_NAME
				// is listed as its source.
				return name != null ? name : Intl.intl("Wait for Assistance");
			}, Stream.of(STORED_NAME))
			.attrFinish();

	private PropertySet d_props = new PropertySet();

	/**
	 * The given set is stored as TEAMS; an empty set leaves the occupant open to help from any
	 * team.
	 */
	public WaitForAssistance(Set<AssistedEvacTeam> teams)
	{
		super(null);
		set(TEAMS, teams);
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

	/**
	 * False, because the wait lasts until a team arrives and so takes simulation time.
	 */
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
