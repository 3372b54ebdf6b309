/*
 * Defines the behavior action that puts an occupant into a movement group, either as a member or
 * as its leader, as chosen by Type. The chosen group lives in the object's property set under
 * PROP_GROUP, while the type is a final field fixed at construction. The action takes no
 * simulation time, does not end the behavior and may be followed by other actions.
 */
package merlin.data.egress.scripting;

import java.util.List;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.OccGroupObj;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertySet;

/**
 * Action: the occupant joins a movement group, as a member or as its leader.
 */
public class JoinOccGroup extends NamedMerlinObj implements IBehaviorAction, IDirectDependent<MerlinData>
{
	static final long serialVersionUID = 1L;

	/**
	 * A Type's name is both its toString and the first part of the derived NAME.
	 */
	public enum Type
	{
		JOIN_GROUP(Intl.intl("Join Group")),
		LEAD_GROUP(Intl.intl("Lead Group"));

		public final String name;

		private Type(String name) { this.name = name; }
		@Override public String toString() { return name; }
	}

	/**
	 * Static fields initialize in textual order, so PROP_TYPES must stay above PROP_GROUP and
	 * NAME, which pass it to their builders. NamedMerlinObj.NAME is filtered out because this
	 * class's own NAME, built from these defs, takes its place.
	 */
	public static final PropertyDefs<JoinOccGroup> PROP_TYPES = PropertyDefs.defsInheritPropsOnlyMultiple(JoinOccGroup.class,
			PropertyDefs.serializedOnly(obj -> ((JoinOccGroup) obj).d_props, obj -> ((JoinOccGroup) obj).d_props = new PropertySet()),
			List.of(NamedMerlinObj.PROPS, IBehaviorAction.PROP_TYPES), Filters.reject(NamedMerlinObj.NAME));

	/**
	 * The default is null, and the chosen group is registered as a weak (DLink.WEAK) dependency of
	 * the action.
	 */
	public static final DisplayProp<OccGroupObj> PROP_GROUP = DisplayProps.build("JoinOccGroup.GROUP", OccGroupObj.class, null,
			Intl.intl("Group"), Intl.intl("The group that the occupant will join."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrFormatValue(group -> MerlinUtil.getName(group))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrDependency(prop -> Dependencies.newDependencyAsValue(prop, DLink.WEAK, OccGroupObj.class, Predicates.alwaysTrue()))
			.attrFinish();

	public static final DisplayProp<String> NAME = buildCustomNameProp(PROP_TYPES)
			.attrGetter(obj -> {
				String name = obj.getStoredName();
				// Without a stored name, the label is the type's name followed by the group's name
				// in angle brackets; for example, a leader of a group named G1 gets Lead Group
				// <G1>.
				return name != null ? name : String.format("%1$s <%2$s>", obj.type.name, MerlinUtil.getName(obj.getGroup()));
			}, Stream.of(STORED_NAME, PROP_GROUP))
			.attrFinish();

	/** Whether the occupant joins as a member or as the leader. */
	public final Type type;

	private PropertySet d_props = new PropertySet();

	public JoinOccGroup(Type type, OccGroupObj group)
	{
		super(null);
		this.type = type;
		set(PROP_GROUP, group);
	}

	public OccGroupObj getGroup()
	{
		return get(PROP_GROUP);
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
		return true;
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
}
