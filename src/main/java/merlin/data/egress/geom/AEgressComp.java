/*
 * Keeps the display state of named egress components in plain fields and exposes each field
 * through a DisplayProp whose getter and setter call the accessor methods, so property-sheet edits
 * and direct calls take the same path. Each setter returns early on an unchanged value and
 * otherwise fires changedEvt with the affected properties. The stored visibility is combined with
 * the enabled flag when it is read. Subclasses extend getConnObjectsForEnable and may replace
 * getBoundaryEdgeFilter.
 */
package merlin.data.egress.geom;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import merlin.data.AMerlinObj;
import merlin.data.IMerlinObj;
import merlin.data.IOpacity;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.OccSourceObj;
import merlin.data.Opacity;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.util.Dependencies;
import merlin.util.MerlinDepSnapshot;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;

/**
 * Base of the named egress components (rooms, doors, ramps, stairs): enabled state, visibility,
 * color, opacity and the occupant tags the component gives.
 */
public abstract class AEgressComp extends NamedMerlinObj implements IEgressComp
{
	static final long serialVersionUID = 1L;

	/**
	 * The property set is kept only through serialization, and the typed props below register
	 * against these definitions along with the inherited NamedMerlinObj properties.
	 */
	public static final PropertyDefs<AEgressComp> PROP_TYPES = PropertyDefs.defsInheritPropsOnly(AEgressComp.class,
			PropertyDefs.serializedOnly(obj -> ((AEgressComp) obj).d_props, obj -> ((AEgressComp) obj).d_props = new PropertySet()),
			NamedMerlinObj.PROPS);

	/**
	 * Bound to isEnabled and setEnabled, so an edit through this property fires the same ENABLED
	 * and TOPOLOGY events as a direct call.
	 */
	public static final DisplayProp<Boolean> ENABLED = PROP_TYPES.storeAsPlainOldData(MerlinData.ENABLED)
			.attrGetter(AEgressComp::isEnabled, Stream.empty())
			.attrSetter(AEgressComp::setEnabled, null)
			.attrFinish();

	/** The user's own visibility choice; the component is shown only if it is also enabled. */
	static final TypedProp<Boolean> STORED_VISIBILITY = TypedProps.build("AEgressComp.STORED_VISIBILITY", true)
			.attrAddMarkers(MerlinData.VISIBILITY_MARKER)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter(obj -> obj.d_visible, Stream.empty())
			.attrSetter(AEgressComp::setVisible, null)
			.attrSurrogateEquals(null)
			.attrFinish();

	/**
	 * Reads the combined state and depends on both STORED_VISIBILITY and ENABLED, so it reports a
	 * change when either one changes. Undo restores the stored flag rather than the combined
	 * value, so a disabled component keeps the user's choice.
	 */
	public static final DisplayProp<Boolean> VISIBILITY = PROP_TYPES.storeAsWrapper(MerlinData.VISIBILITY)
			.attrGetter(AEgressComp::isVisible, Stream.of(STORED_VISIBILITY, ENABLED))
			.attrSetter(AEgressComp::setVisible, null)
			.attrUndoPropRestore(false, STORED_VISIBILITY)
			.attrSurrogateEquals(null)
			.attrFinish();

	public static final DisplayProp<Color> COLOR = PROP_TYPES.storeAsPlainOldData(MerlinData.COLOR)
			.attrGetter(AEgressComp::getColor, Stream.empty())
			.attrSetter(AEgressComp::setColor, null)
			.attrFinish();

	/**
	 * Opacity is kept as a float and wrapped in a new Opacity on each read; the setter unwraps it
	 * with getValue.
	 */
	public static final DisplayProp<IOpacity> OPACITY = PROP_TYPES.storeAsPlainOldData(MerlinData.OPACITY)
			.attrGetter(obj -> new Opacity(obj.getOpacity()), Stream.empty())
			.attrSetter((obj, opac) -> obj.setOpacity(opac.getValue()), null)
			.attrFinish();

	private static final DisplayProp<Set<String>> PREDEF_TAGS_PROP = PROP_TYPES.storeAsPlainOldData(IEgressComp.PREDEFINED_OCC_TAGS)
			.attrGetter(AEgressComp::getPredefinedOccTags, Stream.empty())
			.attrSetter(AEgressComp::setPredefinedOccTags, null)
			.attrFinish();

	/**
	 * Custom occupant tags keep a weak dependency link to every Tag in the set, because the
	 * predicate accepts all of them.
	 */
	private static final DisplayProp<Set<Tag>> OCC_TAGS_PROP = PROP_TYPES.storeAsPlainOldData(IEgressComp.CUSTOM_OCC_TAGS)
			.attrGetter(AEgressComp::getCustomOccTags, Stream.empty())
			.attrSetter(AEgressComp::setCustomOccTags, null)
			.attrDependency(prop -> Dependencies.newDependencyInSet(prop, DLink.WEAK, Tag.class, Predicates.alwaysTrue()))
			.attrFinish();

	/** Tags labelling the component itself. */
	public static final DisplayProp<Set<Tag>> TAGS = TagsUtil.newTagsProp(PROP_TYPES);

	private PropertySet d_props = new PropertySet();
	private boolean d_enabled = true;
	private boolean d_visible = true;
	private Color d_color;
	private float d_opacity = 1f;
	/**
	 * Both tag sets start as the shared immutable empty set, and the setters replace them whole
	 * rather than changing them in place.
	 */
	private Set<String> d_predefTags = Collections.emptySet();
	private Set<Tag> d_occTags = Collections.emptySet();

	public AEgressComp(String name)
	{
		super(name);
	}

	@Override
	public boolean isEnabled()
	{
		return d_enabled;
	}

	public void setEnabled(boolean enabled)
	{
		if (enabled == d_enabled) return;
		d_enabled = enabled;
		// Enabling or disabling fires TOPOLOGY as well as ENABLED.
		changedEvt(MerlinData.ENABLED, MerlinData.TOPOLOGY);
	}

	@Override
	public boolean isVisible()
	{
		// Visible only when both flags are true. For example, d_visible true and d_enabled false
		// gives false, while the stored choice stays true.
		return d_visible && d_enabled;
	}

	@Override
	public void setVisible(boolean visible)
	{
		if (visible == d_visible) return;
		d_visible = visible;
		changedEvt(STORED_VISIBILITY, MerlinData.VISIBILITY);
	}

	@Override
	public Color getColor()
	{
		return d_color;
	}

	@Override
	public void setColor(Color color)
	{
		if (Objects.equals(color, d_color)) return;
		d_color = color;
		changedEvt(MerlinData.COLOR);
	}

	public float getOpacity()
	{
		return d_opacity;
	}

	@Override
	public void setOpacity(float opacity)
	{
		if (opacity == d_opacity) return;
		d_opacity = opacity;
		changedEvt(MerlinData.OPACITY);
	}

	@Override
	public Set<String> getPredefinedOccTags()
	{
		return d_predefTags;
	}

	@Override
	public void setPredefinedOccTags(Set<String> tags)
	{
		if (theUtil.setsEqual(tags, d_predefTags)) return;
		d_predefTags = tags;
		changedEvt(IEgressComp.PREDEFINED_OCC_TAGS);
	}

	@Override
	public Set<Tag> getCustomOccTags()
	{
		return d_occTags;
	}

	@Override
	public void setCustomOccTags(Set<Tag> tags)
	{
		if (theUtil.setsEqual(tags, d_occTags)) return;
		d_occTags = tags;
		changedEvt(IEgressComp.CUSTOM_OCC_TAGS);
	}

	/**
	 * The objects whose enabled state follows this component's: the occupant sources placed on
	 * it. Subclasses add what they connect or hold.
	 */
	public Collection<AMerlinObj> getConnObjectsForEnable(MerlinData md, Supplier<MerlinDepSnapshot> deps)
	{
		Collection<AMerlinObj> objs = new ArrayList<>();
		// Gathers every OccSourceObj among this component's ancestors in the dependency snapshot.
		// The list is mutable so that overriding subclasses can append to it.
		objs.addAll(theUtil.filter(deps.get().getAncestors(AMerlinObj.class, this), OccSourceObj.class));
		return objs;
	}

	/** The edges of the component's floor model that are walls: its outline (see RoomUtil). */
	protected Predicate<Edge> getBoundaryEdgeFilter()
	{
		// An edge with exactly one face is a wall unless that face marks it as internal; an edge
		// with any other face count is a wall only if it belongs to group 1.
		return edge -> edge.faces.size() == 1 ? !edge.faces.get(0).isInternalEdge(edge) : edge.partOfGroup(1);
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}

	@Override
	public AEgressComp clone()
	{
		return (AEgressComp) super.clone();
	}
}
