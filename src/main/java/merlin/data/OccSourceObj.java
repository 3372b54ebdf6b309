/*
 * Describes an occupant source that emits occupants either in its own geometry or in an attached
 * room or door, as chosen by d_type. Flow rate, emission flags and the profile, behavior and
 * group-template distributions are scenario-marked properties, and the distributions and the
 * component are weak dependencies. Bounds and display resolve the region through getGeom: the
 * component's geometry when the type is EGRESS_COMPONENT and a component is set, otherwise the
 * source's own node. Per-occupant profile overrides sit in a separate PropertySet, and each source
 * carries its own random seed.
 */
package merlin.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.actions.OccGenerator;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.property.DisplayProps;
import merlin.data.property.Function1dProp;
import merlin.data.property.PropertyDefs;
import merlin.data.value.ConstFunction1d;
import merlin.data.value.ImpulseFunction1d;
import merlin.data.value.PiecewiseFunction1d;
import merlin.data.value.RandomizedImpulseFunction1d;
import merlin.geom.GeomUtil;
import merlin.geom.IMerlinGeomSrc;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.unitsystem.SIUS;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.picking.IPickable;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.InfiniteUrn;

/**
 * An occupant source: a region (or a room or door it is attached to) that emits occupants
 * during the simulation at a flow rate, drawing their profiles, behaviors and movement groups
 * from distributions. Its random draws use its own seed.
 */
public class OccSourceObj extends NamedMerlinObj implements IMerlinGeomSrc, IDirectDependent<MerlinData>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Where the occupants appear: in the source's own geometry, or in the room or door it is
	 * attached to.
	 */
	public enum OccSourceType
	{
		/**
		 * For this type, getGeom returns the source's own node.
		 */
		GEOMETRY,
		/**
		 * For this type, getGeom uses the component's geometry, falling back to d_geom if no
		 * component is set.
		 */
		EGRESS_COMPONENT
	}

	/**
	 * The source's region as a face model, and whether it encloses a volume.
	 */
	public record ModelRep(Model rep, boolean isSolid) {}

	/**
	 * Inherits properties only, not storage. Profile overrides are kept in d_props, which the
	 * second lambda replaces with an empty PropertySet.
	 */
	public static final PropertyDefs<OccSourceObj> PROP_TYPES = PropertyDefs.defsInheritPropsOnly(OccSourceObj.class,
		PropertyDefs.serializedOnly(obj -> obj.d_props, obj -> obj.d_props = new PropertySet()), NamedMerlinObj.PROPS);

	/**
	 * Occupants per second over time.
	 */
	public static final Function1dProp PROP_FLOW_RATE = PROP_TYPES.storeAsPlainOldData(new Function1dProp("OccSourceObj.FLOW_RATE", "",
		new ConstFunction1d(SIUS.newud(1.0, 13)), Intl.intl("Flow Rate"), Intl.intl("The number of occupants emitted per unit of time."),
		Intl.intl("Flow Rate"), null,
		new Function1dProp.Var(Intl.intl("Time"), 1, UnitDoubleVR.above(0.0, SI.SECOND, true)),
		new Function1dProp.Var(Intl.intl("Flow Rate"), 13, UnitDoubleVR.above(SIUS.newud(0.0, 13), true)),
		new UnitDouble[]{new UnitDouble(0.0, SI.SECOND), SIUS.newud(0.0, 13), null, null},
		List.of(ConstFunction1d.class, PiecewiseFunction1d.class, ImpulseFunction1d.class, RandomizedImpulseFunction1d.class),
		Set.of(MerlinData.SCENARIO_MARKER), new Function1dProp.PredefFunction[0]))
		.attrFinish();

	/**
	 * The value is an urn shown as yes or no rather than a plain flag, and it defaults to an
	 * InfiniteUrn of true.
	 */
	public static final DisplayProp<IUrn<Boolean>> PROP_ENFORCE_FLOWRATE = DisplayProps.<IUrn<Boolean>>buildGeneric("OccSourceObj.ENFORCE_FLOWRATE",
		IUrn.class, new InfiniteUrn<>(true), Intl.intl("Enforce Flow Rate"),
		Intl.intl("Whether occupants are emitted at the flow rate even when they overlap others."))
		.attrAddMarkers(MerlinData.SCENARIO_MARKER)
		.attrFormatValue(DisplayProps.formatUrnYesNo())
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrFinish();

	/**
	 * Has the same urn form as ENFORCE_FLOWRATE, defaulting to false.
	 */
	public static final DisplayProp<IUrn<Boolean>> PROP_EMIT_AT_MAX_VEL = DisplayProps.<IUrn<Boolean>>buildGeneric("OccSourceObj.EMIT_AT_MAX_VEL",
		IUrn.class, new InfiniteUrn<>(false), Intl.intl("Emit at Max Speed"),
		Intl.intl("Whether occupants start moving at their maximum speed."))
		.attrAddMarkers(MerlinData.SCENARIO_MARKER)
		.attrFormatValue(DisplayProps.formatUrnYesNo())
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrFinish();

	/**
	 * The profiles in the urn are weak dependencies. The default urn has no weights, and for such
	 * an urn getMaxWidth reports zero width.
	 */
	public static final DisplayProp<IUrn<OccProfile>> PROP_PROFILE_DIST = DisplayProps.<IUrn<OccProfile>>buildGeneric("OccSourceObj.PROFILE_DIST",
		IUrn.class, new InfiniteUrn<>(Map.of()), Intl.intl("Profiles"), Intl.intl("The profiles of the emitted occupants."))
		.attrAddMarkers(MerlinData.SCENARIO_MARKER)
		.attrFormatValue(urn -> urn.format2(OccProfile::getName))
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrDependency(prop -> Dependencies.newDependencyInUrn(prop, DLink.WEAK, OccProfile.class, null))
		.attrFinish();

	/**
	 * Behaviors are tracked like profiles. getAllBehaviors copies this urn's weight keys, so an
	 * urn with no weights gives an empty list.
	 */
	public static final DisplayProp<IUrn<Behavior>> PROP_BEHAVIOR_DIST = DisplayProps.<IUrn<Behavior>>buildGeneric("OccSourceObj.BEHAVIOR_DIST",
		IUrn.class, new InfiniteUrn<>(Map.of()), Intl.intl("Behaviors"), Intl.intl("The behaviors of the emitted occupants."))
		.attrAddMarkers(MerlinData.SCENARIO_MARKER)
		.attrFormatValue(urn -> urn.format2(Behavior::getName))
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrDependency(prop -> Dependencies.newDependencyInUrn(prop, DLink.WEAK, Behavior.class, null))
		.attrFinish();

	/**
	 * isGrouped is true only if some template in this urn is not the model's NO_GROUP_TYPE; the
	 * empty default urn gives false.
	 */
	public static final DisplayProp<IUrn<OccGroupTypeObj>> PROP_GROUP_TEMPLATE_DIST = DisplayProps.<IUrn<OccGroupTypeObj>>buildGeneric(
		"OccSourceObj.GROUP_TEMPLATE_DIST", IUrn.class, new InfiniteUrn<>(Map.of()), Intl.intl("Movement Group Templates"),
		Intl.intl("The movement groups the emitted occupants form."))
		.attrAddMarkers(MerlinData.SCENARIO_MARKER)
		.attrFormatValue(urn -> urn.format2(OccGroupTypeObj::getName))
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrDependency(prop -> Dependencies.newDependencyInUrn(prop, DLink.WEAK, OccGroupTypeObj.class, null))
		.attrFinish();

	/**
	 * The room or door the source is attached to (type EGRESS_COMPONENT).
	 */
	public static final TypedProp<IEgressComp> PROP_COMPONENT = TypedProps.build("OccSourceObj.COMPONENT", IEgressComp.class, (IEgressComp)null)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrDependency(prop -> Dependencies.newDependencyAsValue(prop, DLink.WEAK, IEgressComp.class, null))
		.attrFinish();

	/**
	 * Points where occupants appear first, if any.
	 */
	public static final TypedProp<List<Point3d>> PROP_SPAWN_LOCS = TypedProps.<List<Point3d>>buildGeneric("OccSourceObj.SPAWN_LOCS", List.class, List.of())
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrFinish();

	/**
	 * Shares the model-wide ENABLED definition; the direct lambda sets the field without firing an
	 * event, unlike setEnabled.
	 */
	public static final DisplayProp<Boolean> ENABLED = PROP_TYPES.storeAsPlainOldData(MerlinData.ENABLED)
		.attrGetter(OccSourceObj::isEnabled, Stream.empty())
		.attrSetter(OccSourceObj::setEnabled, (obj, enabled) -> obj.d_enabled = enabled)
		.attrFinish();

	public static final DisplayProp<Boolean> VISIBILITY = PROP_TYPES.storeAsPlainOldData(MerlinData.VISIBILITY)
		.attrGetter(OccSourceObj::isVisible, Stream.empty())
		.attrSetter(OccSourceObj::setVisible, (obj, visible) -> obj.d_visible = visible)
		.attrFinish();

	/**
	 * Holds profile values this source sets for its occupants in place of their profile's;
	 * isOccProfilePropOverridden, getProfileValue and removeLegacyValue read it.
	 */
	private PropertySet d_props = new PropertySet();
	/**
	 * Used by getGeom only when the type is GEOMETRY or no component is set.
	 */
	private IGeomNode d_geom;
	/**
	 * The constructor sets EGRESS_COMPONENT, and the class has no setter for it.
	 */
	private OccSourceType d_type;
	/**
	 * Each new source draws a fresh seed; readObject replaces it for files older than VER_0155.
	 */
	private long d_seed = MerlinUtil.newSeed();
	private boolean d_enabled = true;
	private boolean d_visible = true;

	/**
	 * A source emitting in a room or door of the model; its occupants take the model's default
	 * profile and behavior, as a new occupant does.
	 */
	public OccSourceObj(String name, IEgressComp component)
	{
		super(name);
		// The empty node is what getGeom returns if getComponent later yields null.
		d_geom = GeomNodeUtil.EMPTY_NODE;
		d_type = OccSourceType.EGRESS_COMPONENT;
		set(PROP_COMPONENT, component);
		// The component must be non-null and belong to a model. The model's first profile and
		// first behavior become single-choice urns, so both collections must be non-empty or
		// next() throws NoSuchElementException.
		MerlinData md = component.getDomain();
		set(PROP_PROFILE_DIST, new InfiniteUrn<>(md.profiles.getMembers().iterator().next()));
		set(PROP_BEHAVIOR_DIST, new InfiniteUrn<>(md.behaviors.getMembers().iterator().next()));
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// The default fields must be read first, so that the d_seed from the stream exists before
		// it is replaced.
		in.defaultReadObject();
		// Files of versions without seeds of their own get reproducible ones.
		if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0155)) d_seed = MerlinOIS.nextPre155OccSourceSeed(in);
	}

	public long getSeed()
	{
		return d_seed;
	}

	public void setSeed(long seed)
	{
		// No change event is fired for a new seed.
		d_seed = seed;
	}

	public OccSourceType getType()
	{
		return d_type;
	}

	public IEgressComp getComponent()
	{
		return get(PROP_COMPONENT);
	}

	public boolean isEnabled()
	{
		return d_enabled;
	}

	public void setEnabled(boolean enabled)
	{
		if (d_enabled == enabled) return;
		d_enabled = enabled;
		changedEvt(MerlinData.ENABLED);
	}

	@Override
	public boolean isVisible()
	{
		return d_visible;
	}

	@Override
	public void setVisible(boolean visible)
	{
		if (d_visible == visible) return;
		d_visible = visible;
		changedEvt(MerlinData.VISIBILITY);
	}

	/**
	 * The region the occupants appear in: the source's geometry, or its component's.
	 */
	@Override
	public IGeomNode getGeom()
	{
		// A null component makes getGeom fall back to d_geom even when the type is
		// EGRESS_COMPONENT.
		IEgressComp comp = d_type == OccSourceType.EGRESS_COMPONENT ? getComponent() : null;
		return comp != null ? comp.getGeom() : d_geom;
	}

	@Override
	public void setGeom(IGeomNode geom)
	{
		d_geom = geom;
		// Reported under MerlinData.TOPOLOGY, although getGeom ignores d_geom while a component is
		// attached.
		changedEvt(MerlinData.TOPOLOGY);
	}

	@Override
	public AABox getBounds()
	{
		// Takes the box of the resolved region, so an attached component's bounds are returned.
		return getGeom().getBoundingBox(new AABox());
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		return new DisplayGeom(getGeom(), IPickable.DEF_PROPS);
	}

	/**
	 * The region as a face model; null when it has no geometry.
	 */
	public ModelRep getModel()
	{
		IEgressComp comp = d_type == OccSourceType.EGRESS_COMPONENT ? getComponent() : null;
		// A room that is IEgressOccupiable supplies its own model; any other component, or the
		// source's own geometry, is converted from getGeom.
		Model model = comp instanceof IEgressOccupiable room ? room.getModel() : GeomUtil.toNmtModel(getDomain(), getGeom(), 0);
		// A model with neither faces nor edges counts as no geometry, so callers get null.
		if (model == null || (model.getFaces().isEmpty() && model.getEdges().isEmpty())) return null;
		// Solid means at least one face, with every edge shared by exactly two faces. A closed
		// cube passes, while an open box fails because its border edges each touch one face.
		boolean solid = !model.getFaces().isEmpty();
		for (Edge edge : model.getEdges())
		{
			if (edge.faces.size() != 2) solid = false;
		}
		return new ModelRep(model, solid);
	}

	/**
	 * The behaviors the emitted occupants may have.
	 */
	public Collection<Behavior> getAllBehaviors()
	{
		// Copies the keys into a new list, so changing the result leaves the urn untouched.
		return new ArrayList<>(get(PROP_BEHAVIOR_DIST).getWeights().keySet());
	}

	/**
	 * The widest shoulder width of the profiles the emitted occupants may have.
	 */
	public UnitDouble getMaxWidth()
	{
		Collection<OccProfile> profiles = get(PROP_PROFILE_DIST).getWeights().keySet();
		// An empty profile set gives zero metres without calling OccGenerator.getMaxDiam.
		return profiles.isEmpty() ? new UnitDouble(0.0, SI.METER) : OccGenerator.getMaxDiam(profiles);
	}

	/**
	 * Whether the emitted occupants may form movement groups.
	 */
	public boolean isGrouped(MerlinData md)
	{
		// Compared by identity with the model's NO_GROUP_TYPE, so an urn holding only that type
		// counts as not grouped.
		Predicate<OccGroupTypeObj> grouped = type -> type != md.occGroupTypes.NO_GROUP_TYPE;
		return get(PROP_GROUP_TEMPLATE_DIST).getWeights().keySet().stream().anyMatch(grouped);
	}

	/**
	 * Whether the source sets the profile property of its occupants (e.g. their initial
	 * orientation) instead of their profile.
	 */
	public boolean isOccProfilePropOverridden(TypedProp<?> prop)
	{
		// True only when d_props has its own value for prop.
		return d_props.isDefined(prop);
	}

	public <T> T getProfileValue(TypedProp<T> prop)
	{
		return d_props.get(prop);
	}

	/**
	 * Takes a value stored by an older version off the source.
	 */
	public <T> T removeLegacyValue(TypedProp<T> prop)
	{
		// Reads before removing, so the old value is still returned.
		T val = d_props.get(prop);
		d_props.remove(prop);
		return val;
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}

	/**
	 * The occupant sources of a model, in groups.
	 */
	public static class OccSourceComp extends GeomComposite<IMerlinObj>
	{
		private static final long serialVersionUID = 1L;

		public static final PropertyDefs<OccSourceComp> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(OccSourceComp.class, null, GeomComposite.PROP_TYPES);

		/**
		 * One static filter, a TypeFilter over OccSourceObj and OccSourceComp, serves every group.
		 */
		private static final Predicate<IMerlinObj> s_filter = new TypeFilter(OccSourceObj.class, OccSourceComp.class);

		public OccSourceComp()
		{
			// The no-argument constructor names the top group with the translated default.
			this(Intl.intl("Occupant Sources"));
		}

		public OccSourceComp(String name)
		{
			super(name);
		}

		@Override
		public Predicate<IMerlinObj> getFilter()
		{
			return s_filter;
		}

		@Override
		public Composite<?> newGroup(String name)
		{
			// Subgroups are of the same type, so they use the same filter.
			return new OccSourceComp(name);
		}

		@Override
		public String getNewGroupName()
		{
			// This name is offered for new subgroups and is separate from the top group's default
			// name.
			return Intl.intl("Occupant Source Group");
		}

		@Override
		public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
		{
			return PROP_TYPES;
		}
	}
}
