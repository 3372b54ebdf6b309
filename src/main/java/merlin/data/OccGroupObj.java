/*
 * Models a movement group: a composite whose members are proxies to egress agents, with its
 * scenario settings kept in a property set. The static filter admits only proxies that wrap an
 * EgressAgent, and nesting another group inside it is refused. Callers build a group with
 * newGroup, which wraps each agent in a new Proxy and assigns colors. loadTemplate then copies a
 * group type's distance, slowdown, social-distancing and leader settings and picks a leader from
 * the members. Deserialization moves a name stored in the property set onto the object's own name,
 * and the nested OccGroupComp groups movement groups together.
 */
package merlin.data;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.gui.ObjSources;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.framework.property.CompositeProp;
import thunderheadeng.gui.framework.property.CompositeProps;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.APredicate;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/**
 * A group object containing an occupant group, which represents
 * a group of occupants that stay close to their neighbors in
 * distance during egress. There can be a leader who requires other
 * group members to follow it.
 * 
 */
public class OccGroupObj extends GeomComposite<Proxy<EgressAgent>>
	implements Serializable, IDirectDependent<MerlinData>
{
static final long serialVersionUID = 1L;

/**
 * Inherits GeomComposite's definitions, and adds d_props as serialized-only storage; when that
 * storage has to be rebuilt, it gets a new empty PropertySet.
 */
public static final PropertyDefs<OccGroupObj> PROP_TYPES
	= PropertyDefs.defsInheritPropsOnly(OccGroupObj.class, 
		PropertyDefs.serializedOnly(obj -> obj.d_props, (obj -> obj.d_props = new PropertySet())),
		GeomComposite.PROP_TYPES);

protected static final TypedProp<Set<IMerlinObj>> CHILDREN
	= Composite.CHILDREN;

protected static final TypedProp<Boolean> STORED_VISIBILITY
	= GeomComposite.STORED_VISIBILITY;

public static final DisplayProp<String> PROP_DESC
	= DisplayProps.build("OccGroupObj.DESC", "", Intl.intl("Description"), "")
		.attrAddMarkers(MerlinData.SCENARIO_MARKER)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrFinish();

/* The movement group leader attributes */
public static final DisplayProp<Boolean> PROP_REQUIRES_GROUP_LEADER = 
	DisplayProps.build("OccGroupObj.REQUIRES_GROUP_LEADER", false, Intl.intl("Follow Leader"), 
		Intl.intl("Whether the group should follow a leader."))
		.attrAddMarkers(MerlinData.SCENARIO_MARKER)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrComparisonEditor(PropComparisons.factory().booleanTrueFalse())
		.attrFinish();

/**
 * The weak dependency looks up the chosen agent's proxies whose parent is this group. When such a
 * proxy is replaced, the leader becomes the replacement proxy's wrapped agent, or null if there is
 * no replacement.
 */
public static final DisplayProp<EgressAgent> PROP_GROUP_LEADER = 
	DisplayProps.build("OccGroupObj.GROUP_LEADER", EgressAgent.class, null, Intl.intl("Leader"), "")
		.attrAddMarkers(MerlinData.SCENARIO_MARKER)
		.attrFormatValue(v -> (v != null) ? v.getName() : Intl.intl("[none]"))
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrDependency(prop -> 
			Dependencies.newDependencyGeneric(
				prop, DLink.WEAK, Proxy.class, 
				null,
				(md, src, agent) -> md.proxies.getProxies(agent).stream().filter((proxy) -> (proxy.getParent() == ((OccGroupObj)src))).map((p) -> p),
				(md, src) -> proxy -> (proxy.getParent() == ((OccGroupObj)src)),
				(md, src, val, old, repl) -> 
					(repl != null) ?  (EgressAgent) ((Proxy)repl).getObj() : null))
		.attrComparisonEditor(PropComparisons.factory().singleObj(
			md -> ObjSources.getEgressAgents(md, Intl.intl("[none]"))
		))
		.attrFinish();

public static final DisplayProp<UnitDouble> PROP_MAX_DISTANCE = DisplayProps.build(
	"OccGroupObj.MAX_DISTANCE", new UnitDouble(2.0, SI.METER),
	Intl.intl("Maximum Distance"), 
	"<html>" + Intl.intl("Maximum distance from any group member to the closest other group member.<br>Enforcing social distancing in the group will cause this value to be <br>expanded by the maximum social distance of the group members."), 0)
	.attrAddMarkers(MerlinData.SCENARIO_MARKER)
	.attrStoreAsPlainOldData(PROP_TYPES)
	.attrComparisonEditor(PropComparisons.factory().unitdouble(0))
	.attrFinish();

public static final DisplayProp<UnitDouble> PROP_SLOWDOWN_TIME = DisplayProps.build(
	"OccGroupObj.SLOWDOWN_TIME", new UnitDouble(3.0, SI.SECOND),
	Intl.intl("Slowdown Time"), 
	Intl.intl("Time interval during which the group will keep slowing down after it is disconnected."), 1)
	.attrAddMarkers(MerlinData.SCENARIO_MARKER)
	.attrStoreAsPlainOldData(PROP_TYPES)
	.attrComparisonEditor(PropComparisons.factory().unitdouble(1))
	.attrFinish();

public static final DisplayProp<Boolean> PROP_SOCIAL_DIST_IN_GROUP = DisplayProps.build(
	"OccGroupObj.SOCIAL_DIST_IN_GROUP", false, 
	Intl.intl("Enforce social distancing between group members"),
	"<html>" + Intl.intl("Whether an occupant in the group should try to separate with other<br>group members if the <b>Social Distance</b> property is enabled<br>in the occupant's profile. Enabling this option expands the group's<br><b>Maximum Distance</b> to include the maximum social distance of<br>the group members."))
	.attrAddMarkers(MerlinData.SCENARIO_MARKER)
	.attrStoreAsPlainOldData(PROP_TYPES)
	.attrComparisonEditor(PropComparisons.factory().booleanTrueFalse())
	.attrFinish();

public static final DisplayProp<Color> PROP_COLOR = DisplayProps.build(
	"OccGroupObj.COLOR", Color.class, Color.BLUE, Intl.intl("Movement Group Color"), "")
	.attrAddMarkers(MerlinData.SCENARIO_MARKER)
	.attrStoreAsPlainOldData(PROP_TYPES)
	.attrFinish();

/**
 * Read-only view of the search color: its getter returns this group's PROP_COLOR value.
 */
public static final DisplayProp<Color> SEARCH_COLOR = PROP_TYPES.storeAsReadOnly(MerlinData.SEARCH_COLOR)
	.attrGetter(group -> group.get(PROP_COLOR), PROP_COLOR)
	.attrFinish();

/** Template color refers to an equivalent movement group type's property that should be matched */
public static final DisplayProp<Color> PROP_TEMPLATE_COLOR = DisplayProps.build(
	"OccGroupObj.TEMPLATE_COLOR", Color.class, Color.BLUE, Intl.intl("Color"), "")
	.attrStoreAsPlainOldData(PROP_TYPES)
	.attrComparisonEditor(null)
	.attrFinish();

/**
 * Bundles the follow-leader flag and the leader choice into a single composite property.
 */
static final CompositeProp LEADER_PROPS = 
	CompositeProps.build(PROP_REQUIRES_GROUP_LEADER, PROP_GROUP_LEADER)
		.attrAddMarkers(MerlinData.SCENARIO_MARKER)
		.attrStoreAsComposite(PROP_TYPES)
		.attrFinish();

public static final DisplayProp<Set<Tag>> PROP_TAGS= TagsUtil.newTagsProp(PROP_TYPES);

/**
 * Serialized-only storage registered in PROP_TYPES; readObject also reads a legacy name out of it.
 */
private PropertySet d_props = new PropertySet();

public OccGroupObj()
	{
	super(/*default name*/"OccGroupObj");
	}

private void readObject(ObjectInputStream in)
	throws ClassNotFoundException, IOException
	{
	// Must run first, because the name migration below reads d_props, which only holds data after
	// the default read.
	in.defaultReadObject();
	
	// If a name prop is found, migrate it to AMerlinObj
	TypedProp<String> PROP_NAME = TypedProps.build("OccGroupObj.NAME", "").attrToProp();
	// The key is rebuilt here only to look it up. The name is moved to setName and then removed,
	// so it is not stored in two places.
	if (d_props.isDefined(PROP_NAME))
		{
		setName(d_props.get(PROP_NAME));
		d_props.remove(PROP_NAME);
		}
	}

public void setRandomColor() 
	{
	set(PROP_COLOR, MerlinUtil.newRandomOccColor());
	}

/**
 * A null color means "pick one": setRandomColor assigns a new random occupant color instead.
 */
public void setColor(Color color)
	{
	if (color != null)
		set(PROP_COLOR, color);
	else
		setRandomColor();
	}

public void setTemplateColor(Color color)
	{
	set(PROP_TEMPLATE_COLOR, color);
	}

public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
	return PROP_TYPES;
	}

public boolean canAddGroup()
	{
	// Don't allow nesting of movement-groups.
	return false;
	}

public Predicate<IMerlinObj> getFilter()
	{
	// Only occupant proxies are accepted by this group
	return s_filter;
	}

/**
 * Rejects anything that is not a Proxy, including null, since instanceof is false for null. It
 * also rejects proxies whose wrapped object is not an EgressAgent.
 */
private static final Predicate<IMerlinObj> s_filter= new APredicate<IMerlinObj>()
	{
	private static final long serialVersionUID= 7382663705197223905L;

	public boolean test(IMerlinObj t)
		{
		// It has to be an occ proxy
		if (!(t instanceof Proxy))
			return false;
		Proxy p= (Proxy) t;

		// The proxied object has to be an egress agent
		IMerlinObj obj= p.getObj();
		return (obj instanceof EgressAgent);
		}
	};

/**
 * The agents are added as new Proxy wrappers before any color is set. A null color leads to a
 * random one, while templateColor is stored as given, even when it is null.
 */
public static OccGroupObj newGroup(String name, Collection<EgressAgent> agents, Color templateColor, Color color)
	{
	OccGroupObj newGroup = new OccGroupObj();
	newGroup.setName(name);
		
	// Proxy each agent in the group
	for (EgressAgent a : agents)
		newGroup.add(new Proxy(a));
		
	newGroup.setColor(color);
	newGroup.setTemplateColor(templateColor);
		
	return newGroup;
	}

/**
 * The template's values are read using this class's own property keys. The leader choice below
 * needs the follow-leader flag to be true; when it is false, the current leader is left unchanged.
 */
public void loadTemplate(OccGroupTypeObj groupTemplate, List<EgressAgent> members)
	{
	set(PROP_MAX_DISTANCE, groupTemplate.get(PROP_MAX_DISTANCE));
	set(PROP_SLOWDOWN_TIME, groupTemplate.get(PROP_SLOWDOWN_TIME));
	set(PROP_SOCIAL_DIST_IN_GROUP, groupTemplate.get(PROP_SOCIAL_DIST_IN_GROUP));
	
	boolean requiresLeader = groupTemplate.get(PROP_REQUIRES_GROUP_LEADER);
	set(PROP_REQUIRES_GROUP_LEADER, requiresLeader);
	
	if (requiresLeader)
		{
		// The leader profile may be unset; in that case the first member becomes the leader.
		OccProfile leaderProfile = groupTemplate.get(OccGroupTypeObj.PROP_LEADER_PROFILE);
		
		// There may not be a leader profile defined
		if (leaderProfile != null)
			{
			// Now find a group member that has that profile, and assign him/her to it
			for (EgressAgent a : members)
				{
				// Compares by identity each member's profile parent with the template's leader
				// profile. For example, with members [a, b, c] where only b's profile parent is
				// the leader profile, b becomes the leader.
				if (a.getProfile().getProfParent() == leaderProfile)
					{
					set(PROP_GROUP_LEADER, a);
					// The first matching member wins, and any later matches are ignored.
					break;
					}
				}
			}
		else
			set(PROP_GROUP_LEADER, members.get(0));

		// Only checked when assertions are enabled. It fires if no member matched the leader
		// profile and no leader was already set.
		assert get(PROP_GROUP_LEADER) != null
			: "Failed to assign a group leader";
		}
	}


/**
 * A class for grouping movement groups with other movement groups.
 */
public static class OccGroupComp extends Composite<OccGroupObj>
	implements Serializable
{
static final long serialVersionUID= 3553758720985786240L;

/**
 * Uses the localized "Movement Groups" as the default name.
 */
public OccGroupComp()
	{
	this(Intl.intl("Movement Groups"));
	}

public OccGroupComp(String name)
	{
	super(name);
	}

/**
 * A type filter over OccGroupObj and OccGroupComp, so this composite holds movement groups and
 * other groups of them.
 */
private static final Predicate<IMerlinObj> s_filter= new TypeFilter(OccGroupObj.class, OccGroupComp.class);

public Predicate<IMerlinObj> getFilter()
	{
	return s_filter;
	}

/**
 * Creates a sub-group of the same kind, so groups of movement groups can nest.
 */
public Composite<?> newGroup(String name)
	{
	return new OccGroupComp(name);
	}

public String getNewGroupName()
	{
	return Intl.intl("Movement Group Group");
	}
}
}
