package merlin.data.egress.blockages;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.IOpacity;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.Opacity;
import merlin.data.SimParams;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.EgressModelGeom;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.SpeedModifier;
import merlin.data.material.Material;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;
import merlin.unitsystem.MerlinUnitType;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.Unit;

import thunderheadeng.delaunay.Mesh;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.ExtrudedPoly;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.node.AGeomNode;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.MirrorXform;
import thunderheadeng.geometry.objs.transform.RotateXform;
import thunderheadeng.geometry.objs.transform.ScaleXform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.geometry.objs.transform.TranslateXform;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.gui.ILabeled;
import thunderheadeng.gui.framework.property.CompositeProp;
import thunderheadeng.gui.framework.property.CompositeProps;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickable;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.CachedValue;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Global;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.SoftCachedValue;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;
import thunderheadeng.util.value.ConstVariant;
import thunderheadeng.util.value.DiscreteVariant;
import thunderheadeng.util.value.IVariant;
import thunderheadeng.util.value.VariantUtil;

/**
 * Occupant modifying obstacle in the model.
 */

public class EgressBlockage extends NamedMerlinObj implements Serializable, IEgressObj, IDirectDependent<MerlinData>
{
	static final long serialVersionUID = 1L;

	private static final Logger LOGGER = Logger.getLogger(EgressBlockage.class.getSimpleName());

	// Property definitions
	/*
	 * IMPORTANT NOTE: anything added to PROPS.storeXXX _MUST_ be persisted in the undo/redo
	 * stack. So if it needs topo updates, it needs to be an IDirectDependent, have a
	 * dependency, or be passed in as a durable listener in IEgressObj.create.
	 */
	public static final PropertyDefs<EgressBlockage> PROPS =
			PropertyDefs.defsInheritPropsOnly(EgressBlockage.class,
					PropertyDefs.serializedOnly(
							obj -> obj.d_props,
							obj -> {
								obj.d_props = new PropertySet();
								obj.initCache();
							}),
					NamedMerlinObj.PROPS);

	/** Speed modifier */
	public static final DisplayProp<SpeedModifier> SPEED_MODIFIER = PROPS.storeAsPlainOldData(IEgressOccupiable.SPEED_MODIFIER)
		.attrFinish();

	/** Whether the obstacle should prevent new occupants from being created in it. */
	public static final DisplayProp<Boolean> PREVENT_OCC_PLACEMENT =
			DisplayProps.build("EgressBlockage.PREVENT_OCC_PLACEMENT", true,
					Intl.intl("Prevent Occupant Placement"),
					Intl.intl("Whether the obstacle should prevent new occupants from being created inside of it."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrStoreAsPlainOldData(PROPS)
			.attrComparisonEditor(PropComparisons.factory().booleanTrueFalse())
			.attrFinish();

	// The last read/set CAD geometry (not synchronized w/ the manipulated CAD geometry)
	static final TypedProp<DisplayGeom> STORED_CAD_GEOM =
			TypedProps.build("EgressBlockage.STORED_CAD_GEOM", DisplayGeom.class, DisplayGeom.EMPTY)
				.attrStoreAsPlainOldData(PROPS)
				.attrFinish();

	/** CAD geometry imported from geometry file (synchronized w/ the manipulated CAD geometry) */
	public static final DisplayProp<DisplayGeom> CAD_GEOM =
			DisplayProps.build("EgressBlockage.CAD_GEOM", DisplayGeom.class, DisplayGeom.EMPTY,
					Intl.intl("Imported geometry"), "")
				.attrFormatValue(dg -> Intl.intl("Imported Geometry"))
				.attrAddMarkers(MerlinData.SCENARIO_MARKER)
				.attrStoreAsWrapper(PROPS)
				.attrGetter(obj -> obj.get(STORED_CAD_GEOM), STORED_CAD_GEOM)
				.attrSetter((prop, obj, val) -> {
					EgressBlockage blkg = (EgressBlockage)obj;
					DisplayGeom newVal = (DisplayGeom)val;
					DisplayGeom prevVal = blkg.get(STORED_CAD_GEOM);
					if(!Objects.equals(prevVal, newVal)) {
						blkg.set(STORED_CAD_GEOM, newVal);
						// Only a derived search shape depends on the CAD geometry, so the search
						// model and topology are rebuilt only then. The linked cache is always
						// cleared, which is cheap when it is unused.
						boolean searchGeomDirty = blkg.isSearchGeomCalculated();
						blkg.changedEvt(true, searchGeomDirty, searchGeomDirty, true);
					}
				}, null)
				.attrUndoPropRestoreAll()
				.attrFinish();

	// Whether the search geom should be derived from the cad geom
	static final TypedProp<Boolean> STORED_LINK_CAD_GEOM_TO_SEARCH =
			TypedProps.build("EgressBlockage.STORED_LINK_CAD_GEOM_TO_SEARCH", Boolean.class, true)
				.attrStoreAsPlainOldData(PROPS)
				.attrFinish();

	/** Whether the search geometry should be derived from the CAD geometry */
	public static final DisplayProp<Boolean> LINK_CAD_GEOM_TO_SEARCH =
			DisplayProps.build("EgressBlockage.LINK_CAD_GEOM_TO_SEARCH",
					Boolean.class, true,
					Intl.intl("Link shape to CAD geometry"),
					"<html>" + Intl.intl("If checked, the shape of the obstacle is defined by the CAD geometry.<br>If unchecked, the shape of the obstacle must be defined explicitly."))
				.attrFormatValue(b -> b ? Intl.intl("Yes") : Intl.intl("No"))
				.attrAddMarkers(MerlinData.SCENARIO_MARKER)
				.attrStoreAsWrapper(PROPS)
				.attrGetter(obj -> obj.get(STORED_LINK_CAD_GEOM_TO_SEARCH), STORED_LINK_CAD_GEOM_TO_SEARCH)
				.attrSetter((prop, obj, val) -> {
					EgressBlockage blkg = (EgressBlockage)obj;
					Boolean newVal = (Boolean)val;
					Boolean prevVal = blkg.get(STORED_LINK_CAD_GEOM_TO_SEARCH);
					if(!Objects.equals(prevVal, newVal)) {
						if(blkg.getDisplayType() == DisplayType.CAD_GEOM) {
							// This must run before STORED_LINK_CAD_GEOM_TO_SEARCH changes, because
							// getLinkedSearchGeom still uses the old link value here. Unlinking
							// this way seeds the user-settable shape from the derived one. If the
							// old value was unlinked, the derived geometry is EMPTY_NODE, and the
							// STORED_SET_SEARCH_GEOM setter ignores it because it is the same
							// instance.
							blkg.ensureValidSetSearchGeom();
						}
						// Changing the link drops the cached derived shape, so a later get
						// recomputes it under the new link value and does not return a stale one.
						blkg.d_linkedSearchGeom.clear();
						blkg.set(STORED_LINK_CAD_GEOM_TO_SEARCH, newVal);
						if(blkg.getDisplayType() == DisplayType.CAD_GEOM) {
							blkg.changedEvt(true, true, true, false);
						}
					}
				}, null)
				.attrUndoPropRestoreAll()
				.attrComparisonEditor(PropComparisons.factory().booleanTrueFalse())
				.attrFinish();

	static final TypedProp<UnitDouble> STORED_CAD_HEAD_HEIGHT =
			TypedProps.build("EgressBlockage.STORED_CAD_HEAD_HEIGHT", UnitDouble.class,
					new UnitDouble(6.0, NonSI.FOOT))
			.attrStoreAsPlainOldData(PROPS)
			.attrFinish();

	/** The vertical height of the extruded polygon forming the blockage's search volume, when
	 * the cad geometry is linked to it. */
	public static final DisplayProp<UnitDouble> CAD_HEAD_HEIGHT =
			DisplayProps.build("EgressBlockage.CAD_HEAD_HEIGHT", UnitDouble.class, new UnitDouble(6.0, NonSI.FOOT), "", "")
				.attrFormatValue(h -> Global.format(h, new MerlinUnitType(0).getUnit()))
				.attrStoreAsWrapper(PROPS)
				.attrGetter(obj -> obj.get(STORED_CAD_HEAD_HEIGHT), STORED_CAD_HEAD_HEIGHT)
				.attrSetter((prop, obj, val) -> {
					EgressBlockage blkg = (EgressBlockage)obj;
					UnitDouble newVal = (UnitDouble)val;
					UnitDouble prevVal = blkg.get(STORED_CAD_HEAD_HEIGHT);
					if(!Objects.equals(prevVal, newVal)) {
						blkg.set(STORED_CAD_HEAD_HEIGHT, newVal);
						// The head height only affects the derived extrusion, so topology and the
						// search model are rebuilt only when the shape is calculated from the CAD
						// geometry.
						boolean searchGeomDirty = blkg.isSearchGeomCalculated();
						blkg.changedEvt(true, searchGeomDirty, searchGeomDirty, true);
					}
				}, null)
				.attrUndoPropRestoreAll()
				.attrFinish();

	/**
	 * Blockages may use any speed modifier type except CONSTANT.
	 */
	public static final Predicate<SpeedModifier.Type> ALLOWED_SPEED_MOD_TYPES =
			Filters.reject(SpeedModifier.Type.CONSTANT);
	public static final TypedProp<Predicate<SpeedModifier.Type>> SPEED_MOD_FILTER =
			PROPS.storeAsReadOnly(SpeedModifier.PROP_TYPE_FILTER)
				.attrGetter(obj -> ALLOWED_SPEED_MOD_TYPES, Stream.empty())
				.attrFinish();

	/** Tags of the obstacle */
	public static final DisplayProp<Set<Tag>> TAGS = TagsUtil.newTagsProp(PROPS);

	/** Whether the obstacle is visible in the environment state */
	public static final DisplayProp<Boolean> VISIBILITY = PROPS.storeAsPlainOldData(MerlinData.VISIBILITY)
			.attrSurrogateEquals(null)
			.attrGetter(EgressBlockage::isVisible, Stream.empty())
			.attrSetter(EgressBlockage::setVisible, null)
		.attrFinish();

	static final TypedProp<Color> SIMPLE_COLOR =
			TypedProps.build("EgressBlockage.SIMPLE_COLOR", Color.class, null)
				.attrStoreAsPlainOldData(PROPS)
				.attrFinish();
	static final TypedProp<IOpacity> SIMPLE_OPACITY =
			TypedProps.build("EgressBlockage.SIMPLE_OPACITY", IOpacity.class, new Opacity(0.5f))
				.attrStoreAsPlainOldData(PROPS)
				.attrFinish();
	static final TypedProp<IMaterial[]> SIMPLE_MATERIAL =
			TypedProps.build("EgressBlockage.SIMPLE_MATERIAL", IMaterial[].class, null)
				.attrStoreAsPlainOldData(PROPS)
				.attrDependency(prop -> GeomUtil.newMatDependency(prop))
				.attrFinish();

	static final TypedProp<Color> CAD_COLOR =
			GeomUtil.defineColorProp(PROPS, CAD_GEOM, TypedProps.build("EgressBlockage.CAD_COLOR", Color.class, Color.WHITE)
					.attrToProp());
	static final TypedProp<IOpacity> CAD_OPACITY =
			GeomUtil.defineOpacityProp(PROPS, CAD_GEOM, TypedProps.build("EgressBlockage.CAD_OPACITY", IOpacity.class, new Opacity(1.0f))
					.attrToProp());
	static final TypedProp<IMaterial[]> CAD_MATERIAL =
			GeomUtil.defineMaterialProp(PROPS, CAD_GEOM,
					TypedProps.build("EgressBlockage.CAD_MATERIAL", IMaterial[].class, null)
					.attrToProp());


	static final TypedProp<DisplayType> STORED_DISPLAY_TYPE =
			TypedProps.build("EgressBlockage.STORED_DISPLAY_TYPE", DisplayType.class, DisplayType.SIMPLE)
				.attrStoreAsPlainOldData(PROPS)
				.attrSetter((prop, obj, val) -> {
					EgressBlockage blkg = (EgressBlockage)obj;
					DisplayType newVal = (DisplayType)val;
					if(blkg.setToPropertySet(prop, newVal)) {
						// Update the supported properties in memory (regardless of whether
						// un/do-ing or genuine edit).
						blkg.changedEvt(MerlinData.SUPPORTED_PROPS_CHANGED);
					}
				}, (prop, obj, val) -> {
					((EgressBlockage)obj).setToPropertySet(prop, (DisplayType)val);
				})
				.attrFinish();

	/** The display type of the obstacle in the results environment */
	public static final DisplayProp<DisplayType> DISPLAY_TYPE =
			DisplayProps.build("EgressBlockage.DISPLAY_TYPE", DisplayType.class,
					DisplayType.SIMPLE,
					Intl.intl("Results display"),
					Intl.intl("Controls the appearance of the obstacle in Results."))
					.attrFormatValue((Function<EgressBlockage.DisplayType, String>)type -> type.name)
					.attrAddMarkers(MerlinData.SCENARIO_MARKER)
					.attrStoreAsWrapper(PROPS)
					.attrGetter(obj -> obj.get(STORED_DISPLAY_TYPE), STORED_DISPLAY_TYPE)
					.attrSetter((prop, obj, val) -> {
						EgressBlockage blkg = (EgressBlockage)obj;
						DisplayType newVal = (DisplayType)val;
						DisplayType oldVal = blkg.get(STORED_DISPLAY_TYPE);
						if(!Objects.equals(oldVal, newVal)) {
							// When switching away from CAD_GEOM, keep the search shape and reset
							// the CAD geometry.  When switching away from SIMPLE, reset its display values.
							if(newVal != DisplayType.CAD_GEOM) {
								// Seeding has to happen while STORED_DISPLAY_TYPE still reads
								// CAD_GEOM, because ensureValidSetSearchGeom does nothing for
								// other display types. The order is: keep the shape, then reset
								// the CAD geometry, then switch the type.
								blkg.ensureValidSetSearchGeom();
								blkg.set(CAD_GEOM, CAD_GEOM.defVal);
								blkg.d_linkedSearchGeom.clear();
							}
							if(newVal != DisplayType.SIMPLE) {
								// The reset value is a one-element array holding null, not the
								// null default, because getSimpleDisplayMaterial and
								// getRoomFaceProps index element 0. A null array would fail there.
								blkg.set(SIMPLE_MATERIAL, new IMaterial[] { null });
								blkg.set(SIMPLE_COLOR, SIMPLE_COLOR.defVal);
								blkg.set(SIMPLE_OPACITY, SIMPLE_OPACITY.defVal);
							}

							blkg.set(STORED_DISPLAY_TYPE, newVal);
							// Only a linked blockage whose CAD display is being entered or left
							// changes the source of its search shape. Only that case needs new
							// search and topology data.
							if(blkg.getLinkCadGeomToSearch() && (newVal == DisplayType.CAD_GEOM || oldVal == DisplayType.CAD_GEOM)) {
								blkg.changedEvt(true, true, true, false);
							}
						}
					}, null)
					.attrUndoPropRestoreAll()
					.attrComparisonEditor(PropComparisons.factory().options(DisplayType.values()))
					.attrFinish();

	// Modified default definitions
	private static final <T> DisplayProp<T> defineDisplayProp(DisplayProp<T> resultProp, TypedProp<T> simple, TypedProp<T> cad)
	{
		return PROPS.storeAsWrapper(resultProp)
				.attrGetter((prop, obj) -> {
					// The getter declares DISPLAY_TYPE as a dependency, so switching the display
					// type refreshes COLOR, OPACITY and MATERIAL readers.
					return obj.getDisplayType() == DisplayType.CAD_GEOM ? obj.get(cad) : obj.get(simple);
				}, Stream.of(DISPLAY_TYPE, simple, cad))
				.attrSetter((prop, obj, val) -> {
					EgressBlockage blkg = (EgressBlockage)obj;
					// Writes go to whichever backing property the current display type reads. With
					// NONE, that is the simple property.
					TypedProp<T> dispProp = blkg.getDisplayType() == DisplayType.CAD_GEOM ? cad : simple;
					blkg.set(dispProp, val);
				}, null)
			.attrFinish();
	}

	private boolean getLinkCadGeomToSearch()
	{
		return get(LINK_CAD_GEOM_TO_SEARCH);
	}

	/** Display color in results, for simple display type */
	public static final DisplayProp<Color> COLOR = defineDisplayProp(MerlinData.COLOR, SIMPLE_COLOR, CAD_COLOR);
	/** Dummy property for search color */
	public static final DisplayProp<Color> SEARCH_COLOR=
			PROPS.storeAsReadOnly(MerlinData.SEARCH_COLOR)
				.attrGetter(blkg -> blkg.get(COLOR), COLOR)
				.attrFinish();
	/**
	 * Display opacity in results, for simple display type */
	public static final DisplayProp<IOpacity> OPACITY = defineDisplayProp(MerlinData.OPACITY, SIMPLE_OPACITY, CAD_OPACITY);

	/**
	 * Display material in results, for simple display type
	 */
	public static final DisplayProp<IMaterial[]> MATERIAL = defineDisplayProp(MerlinData.MATERIAL, SIMPLE_MATERIAL, CAD_MATERIAL);


	static final TypedProp<Map<EgressRoom, Pair<IGeom, IGeom>>> ROOM_GEOM =
			TypedProps.build("EgressBlockage.ROOM_GEOM", theUtil.<Map<EgressRoom, Pair<IGeom, IGeom>>>makeGeneric(Map.class), Map.of())
				.attrStoreAsTopologyIndirect(PROPS, obj -> new LinkedIdentityHashMap<EgressRoom, Pair<IGeom, IGeom>>())
				.attrGetter(obj -> ((EgressBlockage)obj).d_roomGeom, Stream.empty())
				.attrSetter((prop, obj, val) -> {
					EgressBlockage blkg = (EgressBlockage)obj;
					Map<EgressRoom, Pair<IGeom, IGeom>> roomGeom = (Map)val;
					if(!blkg.d_roomGeom.equals(roomGeom)) {
						blkg.d_roomGeom = roomGeom;
						blkg.changedEvt(prop);
					}
				}, (prop, obj, val) -> {
					((EgressBlockage)obj).d_roomGeom = (Map)val;
				})
				.attrSurrogateEquals(null)
				.attrFinish();

	static final TypedProp<IGeomNode> STORED_SET_SEARCH_GEOM =
			TypedProps.build("EgressBlockage.STORED_SET_SEARCH_GEOM", IGeomNode.class, GeomNodeUtil.EMPTY_NODE)
				.attrStoreAsPlainOldData(PROPS)
				.attrGetter(obj -> ((EgressBlockage)obj).d_setSearchGeom, Stream.empty())
				.attrSetter((prop, obj, val) -> {
					EgressBlockage blkg = (EgressBlockage)obj;
					IGeomNode geom = (IGeomNode)val;
					// Only a different instance whose getNumPrims(6) is 0 is accepted. Anything
					// else is ignored without an event. An accepted value fires a full
					// regeneration, including the linked search geometry.
					if(geom != blkg.d_setSearchGeom && geom.getNumPrims(6) == 0) {
						blkg.d_setSearchGeom = geom;
						blkg.changedEvt(prop);
						blkg.changedEvt(true, true, true, false);
					}
				}, (prop, obj, val) -> {
					((EgressBlockage) obj).d_setSearchGeom = (IGeomNode)val;
				})
				.attrSurrogateEquals(null)
				.attrFinish();

	/**
	 * Composite display property (also used for undo/redo of batched changes)
	 */
	public static final CompositeProp COMP_DISPLAY_PROP =
			CompositeProps.build(DISPLAY_TYPE, CAD_GEOM, LINK_CAD_GEOM_TO_SEARCH, COLOR, MATERIAL, OPACITY)
				.attrAddMarkers(MerlinData.SCENARIO_MARKER)
				.attrStoreAsComposite(PROPS)
				.attrFinish();

	private static final Set<TypedProp<?>> SHARED_PROPS = Sets.<TypedProp<?>>fromArrayLHS(
			NAME, TAGS, VISIBILITY, DISPLAY_TYPE, SPEED_MODIFIER, PREVENT_OCC_PLACEMENT, SPEED_MOD_FILTER,
			CAD_GEOM, LINK_CAD_GEOM_TO_SEARCH, CAD_HEAD_HEIGHT);
	/** Properties supported when display type is SIMPLE */
	public static final Set<TypedProp<?>> SIMPLE_GEOM_PROPS =
			Sets.<TypedProp<?>>appendLHS(SHARED_PROPS, COLOR, MATERIAL, OPACITY);

	/** Properties supported when display type is NONE */
	public static final Set<TypedProp<?>> NO_GEOM_PROPS = new LinkedHashSet<>(SHARED_PROPS);

	/** Properties supported when display type is CAD_GEOM */
	public static final Set<TypedProp<?>> CAD_GEOM_PROPS = Stream.concat(SHARED_PROPS.stream(),
			GeomUtil.CAD_GEOM_PROPS.stream())
			.collect(Collectors.toSet());

	/**
	 * The getter bundles the live cache objects. Restoring clones each of them, so an undo
	 * snapshot never shares mutable caches with the current object.
	 */
	static final TypedProp<Cache> CACHE =
			TypedProps.build("EgressBlockage.CACHE", Cache.class, null)
				.attrStoreAsMutable(PROPS)
				.attrCloneAndRestoreValue((obj, val) -> ((Cache)val).clone())
				.attrGetter(obj -> new Cache(((EgressBlockage)obj).d_linkedSearchGeom,
						((EgressBlockage)obj).d_cachedGeom,
						((EgressBlockage)obj).d_searchModel), Stream.empty())
				.attrSetter(EgressBlockage::setCache, EgressBlockage::setCache)
				.attrFinish();



	/**
	 * This is a FACTOR modifier whose value is always 0.
	 */
	public static final SpeedModifier DEFAULT_SPEED_MOD = new SpeedModifier(SpeedModifier.Type.FACTOR, new ConstVariant<>(new UnitDouble(0.0, Unit.ONE)));

	private PropertySet d_props;
	// Manually created search geom (if searchGeomCalculated is false)
	private IGeomNode d_setSearchGeom = GeomNodeUtil.EMPTY_NODE;
	private CachedValue<IGeomNode> d_linkedSearchGeom;

	/**
	 * Not written by default serialization. The map is saved and restored through writeTopology
	 * and readTopology.
	 */
	@SkipDep
	private transient Map<EgressRoom, Pair<IGeom, IGeom>> d_roomGeom = new LinkedIdentityHashMap<>();

	private CachedValue<BlockageGeom> d_cachedGeom;
	private SoftCachedValue<Model> d_searchModel;
	private boolean d_visible = true;

	/**
	 * Accepts the transforms under which a transformed linked search volume still equals the one
	 * rebuilt from the transformed CAD geometry: identity, any translation, rotation about z,
	 * scaling in x/y with z scale 1, and mirroring in a plane whose normal has no z component. The
	 * transform chain is tested first, then the combined matrix.
	 */
	private static final IDOF LINKED_SEARCH_GEOM_IDOF = new IDOF() {
		@Override
		public boolean accept(TransformInfo ti)
		{
			if(ti.isIdentity()) {
				return true;
			}

			Predicate<TranslateXform> ttest = Predicates.alwaysTrue();
			Predicate<RotateXform> rtest = r -> thunderheadeng.geometry.objs.GeomUtil.isZRotation(r, 1e-9);
			// A zero x or y scale would flatten the footprint, so it is rejected. The z scale must
			// stay 1 because the extrusion depth comes from CAD_HEAD_HEIGHT, not from the
			// geometry.
			Predicate<ScaleXform> stest = s -> !theUtil.eq0(s.x, 1e-6) && !theUtil.eq0(s.y, 1e-6) && theUtil.eq(s.z, 1.0, 1e-9);
			Predicate<MirrorXform> mtest = mir -> theUtil.eq0(mir.plane.z, 1e-9);
			return thunderheadeng.geometry.objs.GeomUtil.testTransforms(ti.xform, ttest, mtest, rtest, stest, o -> o.isIdentity())
					|| thunderheadeng.geometry.objs.GeomUtil.testTransforms(ti.getMatrix(), ttest, rtest, stest);
		}

        public void describeRules(Set<String> rules) {}

		@Override
		public String toString() { return "EgressBlock.LINKED_SEARCH_GEOM_IDOF"; }
	};

	/**
	 * The cache objects are replaced as a group, so all three always belong to the same restored
	 * state.
	 */
	private void setCache(Cache val)
	{
		// don't add to the undo/redo stack
		d_linkedSearchGeom = val.linkedSearchGeom;
		d_cachedGeom = val.cachedGeom;
		d_searchModel = val.searchModel;
		changedEvt(CACHE);
	}

	public EgressBlockage(String name)
	{
		super(name);
		initCache();

		// Initialize defaults for properties
		// important to do this before the caller adds this to the undo/redo stack
		d_props = new PropertySet();

		set(SPEED_MODIFIER, DEFAULT_SPEED_MOD);

		// Initialize to a valid value
		set(SIMPLE_MATERIAL, new IMaterial[] { null });
	}

	private void initCache()
	{
		d_linkedSearchGeom = new CachedValue<>();

		// Initialize cached members
		d_cachedGeom = new CachedValue<>();
		d_searchModel = new SoftCachedValue<>();
	}

	/**
	 * Field initializers do not run during deserialization, so these defaults are set first. Any
	 * field absent from the stream keeps them. d_roomGeom is transient and is only filled by
	 * readTopology or updateTopo.
	 */
	private void readObject(java.io.ObjectInputStream in)
		      throws IOException, ClassNotFoundException
	{
		initCache();
		d_roomGeom = new LinkedIdentityHashMap<>();
		d_setSearchGeom = GeomNodeUtil.EMPTY_NODE;
		in.defaultReadObject();

		// Older files stored these values under the public property keys. They are moved to the
		// stored keys that the wrapper properties now read.
		if(MerlinOIS.isPrior(in, MerlinIO.Version.VER_0177)) {
			// a file saved before these were moved around
			migratePre177Property(MerlinData.COLOR, SIMPLE_COLOR);
			migratePre177Property(MerlinData.OPACITY, SIMPLE_OPACITY);
			migratePre177Property(MerlinData.MATERIAL, SIMPLE_MATERIAL);

			migratePre177Property(CAD_HEAD_HEIGHT, STORED_CAD_HEAD_HEIGHT);
			migratePre177Property(CAD_GEOM, STORED_CAD_GEOM);
			migratePre177Property(LINK_CAD_GEOM_TO_SEARCH, STORED_LINK_CAD_GEOM_TO_SEARCH);

			migratePre177Property(DISPLAY_TYPE, STORED_DISPLAY_TYPE);
		}
	}

	private <T> void migratePre177Property(TypedProp<T> prevKey, TypedProp<T> newKey)
	{
		// If both keys were equal, the remove below would delete the value just migrated.
		assert !prevKey.key.equals(newKey.key);
		// An undefined old key leaves the new key at its default. setIfNotDefault does not write a
		// default value.
		if(d_props.isDefined(prevKey)) {
			d_props.setIfNotDefault(newKey, d_props.get(prevKey));
			d_props.remove(prevKey);
		}
	}

	/**
	 * Convert a legacy processed state (with speed factors for blocking/not blocking)
	 * to a speed modifer using performance state variable.
	 *
	 * @param speedFactor the speed factor applied while blocking, between 0 and 1 inclusive.
	 * @param state the state with blocking/not blocking values
	 * @return the resulting speed modifer
	 */
	public static SpeedModifier convertLegacyFactor(double speedFactor, IVariant<Boolean> state)
	{
		List<DiscreteVariant.Entry<UnitDouble>> speedFactors = new ArrayList<>();
		// Each discrete state entry becomes a factor entry: blocking entries take speedFactor and
		// the others take 1.0. For example, entries (t0, false) and (t1, true) with a speedFactor
		// of 0.2 give (t0, 1.0) and (t1, 0.2).
		for(DiscreteVariant.Entry<Boolean> bEntry : VariantUtil.getDiscreteValues(state, true)) {
			boolean blocking = bEntry.val;
			speedFactors.add(new DiscreteVariant.Entry<>(bEntry.t,
					new UnitDouble(blocking ? speedFactor : 1.0, Unit.ONE)));
		}

		// A state with no discrete entries falls back to DEFAULT_SPEED_MOD, a constant factor of
		// 0.
		return speedFactors.isEmpty() ? DEFAULT_SPEED_MOD
				: new SpeedModifier(SpeedModifier.Type.FACTOR, VariantUtil.newVariant(speedFactors));
	}

	@Override
	public EgressBlockage clone()
	{
		return (EgressBlockage)super.clone();
	}

	/**
	 * Returns the current display type of the obstacle.
	 *
	 * @return the display type
	 */
	public DisplayType getDisplayType() { return get(DISPLAY_TYPE); }

	@Override
	public boolean isVisible() { return d_visible; }

	@Override
	public void setVisible(boolean visible)
	{
		if(d_visible == visible) { return; }
		d_visible = visible;
		changedEvt(VISIBILITY);
	}

	/**
	 * Set the speed modifier.
	 *
	 * @param smod the speed modifer
	 * @see SpeedModifier
	 */
	public void setSpeedModifier(SpeedModifier smod) { set(EgressBlockage.SPEED_MODIFIER, smod); }

	/**
	 * Get the speed modifier.
	 * @return the speed modifier
	 * @see SpeedModifier
	 */
	public SpeedModifier getSpeedModifier() { return get(EgressBlockage.SPEED_MODIFIER); }

	/**
	 * @return whether the obstacle should prevent new occupants from being created inside of it
	 */
	public boolean getPreventOccPlacement() { return get(PREVENT_OCC_PLACEMENT); }

	/**
	 * Get the material used in the simple display, or null if the display
	 * type isn't simple or if a material was not specified.
	 *
	 * @return the material used in the simple display type, could be null
	 */
	public Material getSimpleDisplayMaterial()
	{
		if(getDisplayType() == DisplayType.SIMPLE) {
			// just take the first material for now, if it exists
			IMaterial[] mats = get(SIMPLE_MATERIAL);
			// Element 0 may be null, in which case null is returned.
			return (Material)mats[0];
		}
		return null;
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() { return PROPS; }

	@Override
	public Set<TypedProp<?>> getSupportedProps(SupportMode mode)
	{
		Set<TypedProp<?>> set;
		// All three enum values are handled. The default branch is reached only if a new value is
		// added without a property set.
		switch((DisplayType)get(EgressBlockage.DISPLAY_TYPE)) {
			case NONE:
				set = NO_GEOM_PROPS;
				break;
			case CAD_GEOM:
				set = CAD_GEOM_PROPS;
				break;
			case SIMPLE:
				set = SIMPLE_GEOM_PROPS;
				break;
			default:
				assert false;
				set = Set.of();
				break;
		}
		return set;
	}

	/**
	 * If the display type is CAD geometry and no search geometry was set, initialize it
	 * from the search geometry derived from the CAD geometry.
	 */
	private void ensureValidSetSearchGeom()
	{
		// An identity comparison with EMPTY_NODE means an existing user shape is never
		// overwritten.
		if(d_setSearchGeom == GeomNodeUtil.EMPTY_NODE && getDisplayType() == DisplayType.CAD_GEOM) {
			// Initialize the search geometry to be equivalent to the CAD geometry
			// -- so the shape isn't lost if user toggles back to search geometry.
			set(STORED_SET_SEARCH_GEOM, getLinkedSearchGeom());
		}
	}

	private static int getNumFaces(IGeomNode node) { return node.getNumPrims(1); }
	private static int getNumEdges(IGeomNode node) { return node.getNumPrims(2); }

	@Override
	public DisplayGeom getPickGeom(IDisplayProps dispProps, Runnable validateProgress)
	{
		boolean isWireframe = dispProps.isWireframe(this);
		if(dispProps instanceof IMerlinDispProps) {
			BlockageGeom bgeom = getDisplayBaseGeom((IMerlinDispProps)dispProps, true, validateProgress);
			return new DisplayGeom(bgeom, IPickable.DEF_PROPS);
		}
		return new DisplayGeom(getGeom().getPickable(validateProgress, isWireframe), IPickable.DEF_PROPS);
	}

	private BlockageGeom getDisplayBaseGeom(IMerlinDispProps mprops, boolean pickable, Runnable validateProgress)
	{
		// Don't show the search geom if other props are being displayed
		BlockageGeom bgeom = getGeom();
		// A calculated search volume is hidden unless SHOW_CAD_SEARCH is requested. It is replaced
		// by the empty node, so there are still three children and no search handles are
		// generated.
		if(isSearchGeomCalculated() && !mprops.getBlockageOptions().contains(IMerlinDispProps.BlockageOptions.SHOW_CAD_SEARCH)) {
			bgeom = new BlockageGeom(bgeom.room, GeomNodeUtil.EMPTY_NODE, bgeom.cad, false);
		}
		// TODO: create immutable version of pickable, which caches geom
		if(pickable) {
			boolean wireframe = mprops.isWireframe(this);
			bgeom = new BlockageGeom(
					bgeom.room.getPickable(validateProgress, wireframe),
					bgeom.search.getPickable(validateProgress, wireframe),
					bgeom.cad.getPickable(validateProgress, wireframe),
					bgeom.searchGeomManipulatable);
		}
		return bgeom;
	}

	@Override
    public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
    	if(!(props instanceof IMerlinDispProps)) {
    		return DisplayGeom.EMPTY;
    	}

		IMerlinDispProps mprops = (IMerlinDispProps)props;
		DisplayType dtype = getDisplayType();

		BlockageGeom bgeom = getDisplayBaseGeom(mprops, false, () -> {});

		// Add props for children, using the same order used by BlockageGeom
		PropsBuilder dprops = new PropsBuilder();

		// Face and edge geom for the area NOT being obstructed
		int numFaces = getNumFaces(bgeom.room);
		int numEdges = getNumEdges(bgeom.room);
		// Props are added in the order of the BlockageGeom children (room faces, room edges,
		// search faces, CAD primitives), and each count must match its child's primitives.
		dprops.add(getRoomFaceProps(mprops), numFaces);
		dprops.add(mprops.getEdgeProps(this, IMerlinDispProps.EgressType.BLOCKAGE, null, 1.0f),
				numEdges);

		int numSearchFaces = getNumFaces(bgeom.search);
		// Search props are added only when the search geometry has faces, which keeps the counts
		// aligned. The color is only set for SIMPLE; the other types get the default.
		if(numSearchFaces != 0) {
			final float searchOpacity = 0.3f;
			Color searchColor = null;
			if(dtype == DisplayType.SIMPLE) {
				searchColor = get(SIMPLE_COLOR);
			}
			dprops.add(mprops.getFaceProps(this, IMerlinDispProps.EgressType.BLOCKAGE_SEARCH, null, searchColor,
					searchOpacity),
					numSearchFaces);
		}

		if(dtype == DisplayType.CAD_GEOM) {
			DisplayGeom dg = get(CAD_GEOM);
			dprops.add(dg.props, dg.node.getNumPrims(7));
		}

		// add texture coordinates where necessary
        IPropsSrc finalProps = dprops.finalizeProps();
        IGeomNode geom = GeomUtil.finalizeTexCoords(bgeom, finalProps);

		return new DisplayGeom(geom, finalProps);
	}

	/** Get the display properties of the 'room' portion of the geometry */
	public IPrimProps getRoomFaceProps(IMerlinDispProps mprops)
	{
		Material mat = null;
		Color color = null;
		float opacity = 1.0f;

		// Only SIMPLE uses the stored material, color and opacity. Other types use the null
		// material and color and full opacity.
		if(getDisplayType() == DisplayType.SIMPLE) {
			mat = (Material)get(SIMPLE_MATERIAL)[0];
			color = get(SIMPLE_COLOR);
			opacity = get(SIMPLE_OPACITY).getValue();
		}

		return mprops.getFaceProps(this, IMerlinDispProps.EgressType.BLOCKAGE, mat, color, opacity);
	}

	/** @return true if setSearchGeom should be used to get/set the obstacle shape */
	public boolean isSearchGeomSettable()
	{
		return !isSearchGeomCalculated();
	}

	/** @return true if the CAD geometry should be converted to generate the obstacle's
	 * search volume */
	public boolean isSearchGeomCalculated()
	{
		// Derived only when CAD geometry is displayed and linking is on. In every other case the
		// user-set shape applies.
		return getDisplayType() == DisplayType.CAD_GEOM && get(LINK_CAD_GEOM_TO_SEARCH);
	}

	// Build an extruded polygon to define the blockage shape instead using the CAD geometry.
	private IGeomNode getLinkedSearchGeom()
	{
		// Computed lazily and kept until changedEvt(..., true) or setCache replaces the cache.
		// With the link off or without CAD display, the result is the empty node.
		return d_linkedSearchGeom.get(() -> {
			// only build CAD search geometry if requested
			if(!isSearchGeomCalculated()) {
				return GeomNodeUtil.EMPTY_NODE;
			}

			Mesh dmesh = new Mesh();
			IGeomNode cad = get(CAD_GEOM).node.flatten();

			// The range starts inverted, so the first point sets both the minimum and the maximum.
			double zrange[] = new double[] { Double.MAX_VALUE, -Double.MAX_VALUE };

			// Collect the 2D footprint of all faces, edges and points, tracking the z range.

			// NOTE: duplicate points have to be filtered before inserting into dmesh,
			// after rounding to 3 decimal places.
			Set<Point2d> closedPoints = new HashSet<>();
			// The z range uses the unrounded coordinates. Only the xy footprint is rounded. For
			// example, (1.0004, 2.0) and (1.0001, 2.0) both become (1.0, 2.0) and are inserted
			// into the mesh once.
			Consumer<Point3d> addPoint = p -> {
				zrange[0] = Math.min(zrange[0], p.z);
				zrange[1] = Math.max(zrange[1], p.z);
				Point2d p2d = Util2D.round(new Point2d(p.x, p.y), 3);
				if(closedPoints.add(p2d)) { dmesh.addPoint(p2d.x, p2d.y); }
			};

			// Without a domain, a fixed 1e-6 tolerance is used for both faces and edges.
			double faceTol = getDomain() != null ? ((MerlinData)getDomain()).simParams.get(SimParams.FACE_ERROR) : 1e-6;
			double edgeTol = getDomain() != null ? ((MerlinData)getDomain()).simParams.get(SimParams.EDGE_ERROR) : 1e-6;

			List<Triangle> tris = thunderheadeng.geometry.objs.GeomUtil.convertToTriangles(faceTol, cad.getLocalGeom());
			for(Triangle tri : tris) {
				for(int m=0; m<3; ++m) { addPoint.accept(tri.getPoint(m)); }
			}

			List<LineSeg> lineSegs = thunderheadeng.geometry.objs.GeomUtil.convertToLineSegs(edgeTol, cad.getLocalGeom());
			for(LineSeg ls : lineSegs) { addPoint.accept(ls.p1); addPoint.accept(ls.p2); }

			// explicit points count too (e.g. blockage made entirely of points)
			List<Point> points = thunderheadeng.geometry.objs.GeomUtil.explode(cad.getLocalGeom(), Point.class);
			points.stream().forEach(p -> addPoint.accept(p.loc));

			// check whether 0-parameter geom or all points equal the same value
			if(closedPoints.isEmpty()) {
				return GeomNodeUtil.EMPTY_NODE;
			}

			// compute the convex hull & build the extruded polygon
			if(!dmesh.triangulateConvexHull(0)) {
				return GeomNodeUtil.EMPTY_NODE;
			}

			List<Point2d> chull = dmesh.getConvexHull();
			// A polygon base needs at least three hull points.
			if(chull.size() < 3) {
				return GeomNodeUtil.EMPTY_NODE;
			}

			Point3d[] basePoints = new Point3d[chull.size()];
			for(int m=0; m<chull.size(); ++m) {
				Point2d p2d = chull.get(m);
				basePoints[m] = new Point3d(p2d.x, p2d.y, zrange[1]);
			}

			IPolygon base = PolyUtil.newPoly(basePoints);
			// The volume runs from the top of the CAD geometry down past its bottom by the head
			// height. For example, CAD geometry spanning z = 0 to 2 m with a head height of 6 ft
			// (about 1.83 m) gives a base at z = 2 and an extrusion of -3.83, so the volume ends
			// at about -1.83.
			Vector3d extrusion = new Vector3d(0, 0, zrange[0] - zrange[1] - get(CAD_HEAD_HEIGHT).get(Geometry.LENGTH_UNIT));
			ExtrudedPoly epoly = new ExtrudedPoly(base, extrusion);
			return GeomNodeUtil.newNode(epoly);
		});
	}

	/**
	 * Set the user defined shape of the obstacle.
	 *
	 * @param geom the user defined obstacle shape
	 */
	public void setSearchGeom(IGeomNode geom)
	{
		// When the shape is derived from CAD geometry, the call is ignored.
		if(!isSearchGeomSettable()) { return; }
		set(STORED_SET_SEARCH_GEOM, geom);
	}

	@Override
    public void setGeom(IGeomNode geom)
	{
		// Only a full BlockageGeom carries the transform and the search and CAD children needed
		// here.
		if(!(geom instanceof BlockageGeom)) {
			assert false : "You probably wanted to use setSearchGeom instead";
			return;
		}

		// Updates are paused so the CAD and search changes below reach listeners as one batch.
		pauseUpdates();

		BlockageGeom bgeom = (BlockageGeom)geom;

		DisplayType dt = getDisplayType();
		TransformInfo xformInfo = bgeom.getLocalTransform().getInfo();


		if(isSearchGeomSettable()) {
			setSearchGeom(bgeom.search.transform(xformInfo));
		}

		if(dt == DisplayType.CAD_GEOM) {
			DisplayGeom existingCad = get(CAD_GEOM);
			assert(existingCad != null);

			if(existingCad != null) {
				// The transform is only applied when the manipulated CAD geometry has the same
				// primitive count as the stored one.
				boolean primCountMatch = existingCad.node.getNumPrims(7) == bgeom.cad.getNumPrims(7);
				assert(primCountMatch);

				if(primCountMatch) {
					// apply the transform to the stored geometry
					set(CAD_GEOM, new DisplayGeom(bgeom.cad.quickTransform(xformInfo), existingCad.props));

					// if the CAD geom is linked, the transformed search geom can be reused
					// if the transform only translates, rotates around the z axis, scales in xy,
					// or mirrors in a vertical plane; otherwise it is regenerated.
					if(isSearchGeomCalculated()) {
						// Setting CAD_GEOM above already cleared the linked cache through its
						// setter. The transformed search geometry is stored afterwards so it can
						// be reused. If LINKED_SEARCH_GEOM_IDOF rejects the transform, changedEvt
						// clears it again and the hull is rebuilt from the moved CAD geometry.
						d_linkedSearchGeom.set(bgeom.search.transform(xformInfo));
						boolean regenLinkedSearch = !LINKED_SEARCH_GEOM_IDOF.accept(xformInfo);
						changedEvt(true, true, true, regenLinkedSearch);
					}
				}
			}
		}

		resumeUpdates();
	}

	public boolean changedEvt(boolean geomChanged, boolean regenTopo, boolean regenSearchModel, boolean regenLinkedSearchGeom)
	{
		// The flags cascade: regenerating the linked search geometry forces a new search model,
		// and a new search model forces a topology update. For example, changedEvt(false, false,
		// false, true) clears the linked search geometry and the search model and marks topology
		// dirty, but keeps d_cachedGeom. Display geometry is cleared only when geomChanged is
		// true.
		regenSearchModel |= regenLinkedSearchGeom;
		regenTopo |= regenSearchModel;

		if(regenLinkedSearchGeom) { d_linkedSearchGeom.clear(); }
		if(regenSearchModel) { d_searchModel.clear(); }
		if(geomChanged) { d_cachedGeom.clear(); }
		if(regenTopo) { markTopoDirty(); }
		return super.changedEvt();
	}

	protected void markTopoDirty()
	{
		changedEvt(MerlinData.TOPOLOGY);
	}

	@Override
	public BlockageGeom getGeom()
	{
		return d_cachedGeom.get(() -> {
			DisplayType dt = getDisplayType();

			List<IGeom> faces = new ArrayList<>();
			List<IGeom> edges = new ArrayList<>();


			// All face groups are added before all edge groups, matching the room face props and
			// then edge props added in getDisplayGeom.
			for(Pair<IGeom, IGeom> entry : d_roomGeom.values()) {
				// Even if geometry is empty, include it so count is right.
				faces.add(entry.v1); edges.add(entry.v2);
			}

			List<IGeom> allRoomGeoms = new ArrayList<>(faces.size() + edges.size());
			allRoomGeoms.addAll(faces);
			allRoomGeoms.addAll(edges);

			IGeom roomGeom = thunderheadeng.geometry.objs.GeomUtil.group(allRoomGeoms);
			IGeomNode roomNode = GeomNodeUtil.newNode(roomGeom);

			IGeomNode searchGeom = getSearchGeom();
			IGeomNode cadNode = dt == DisplayType.CAD_GEOM ? ((DisplayGeom)get(CAD_GEOM)).node : GeomNodeUtil.EMPTY_NODE;

			// The search geometry can only be manipulated when it is user-set rather than derived.
			return new BlockageGeom(roomNode, searchGeom, cadNode, isSearchGeomSettable());
		});
	}


	/**
	 * Get the shape of the obstacle: the user defined one if it is settable, otherwise
	 * the one derived from the CAD geometry.
	 *
	 * @return the shape of the obstacle
	 */
	public IGeomNode getSearchGeom()
	{
		return isSearchGeomSettable() ? d_setSearchGeom :
			getLinkedSearchGeom();
	}

	/**
	 * Get the geometry that was set by the user, even if the shape is linked to
	 * the CAD geometry.
	 *
	 * @return the geometry
	 */
	public IGeomNode getSetSearchGeom()
	{
		return d_setSearchGeom;
	}

	/**
	 * Returns the search model generated from the obstacle shape.
	 * @return the model.
	 */
	public Model getSearchModel()
	{
		return d_searchModel.get(() -> GeomUtil.toNmtModel((MerlinData)getDomain(), getSearchGeom(), 0));
	}

	// IEgressObj methods
	@Override // IEgressObj
	public Class<? extends IEgressObj>[] getTopoTypes()
	{
		return new Class[] {EgressRoom.class};
	}

	@Override
	public Collection<? extends IEgressObj> getConnections()
	{
		return d_roomGeom.keySet();
	}

	@Override
	public boolean hasOpenSpots(Class<? extends IEgressObj> type)
	{
		// There is no limit on how many rooms a blockage can touch.
		return true;
	}

	@Override // IEgressObj
	public void disconnectFrom(IEgressObj conn)
	{
		// An event fires only if the room was actually connected.
		if(d_roomGeom.remove(conn) != null) {
			changedEvt(true, false, false, false);
		}
	}

	@Override // IEgressObj
	public void connectTo(IEgressObj conn)
	{
		// Connections are only created by updateTopo, so this only checks that one already exists.
		assert d_roomGeom.containsKey(conn);
	}

	@Override // IEgressObj
	public void writeTopology(ObjectOutputStream oos) throws IOException
	{
		oos.writeObject(d_roomGeom);
	}

	@SuppressWarnings("unchecked")
	@Override // IEgressObj
	public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		d_roomGeom = (Map<EgressRoom, Pair<IGeom, IGeom>>)ois.readObject();
	}

	@Override // IEgressObj
	public boolean updateTopo()
	{
		MerlinData md = (MerlinData)getDomain();
		// Without a domain there are no rooms to intersect; the method reports success and leaves
		// d_roomGeom unchanged.
		if(md == null) { return true; }

		// Compute the obstacle's geometry when used with each room it is attached to.
		d_roomGeom.clear();

		// The room list is rebuilt from scratch. Rooms are candidates if their bounds overlap the
		// search bounds within 1e-6 and they allow modifications.
		AABox bounds = getSearchGeom().getBoundingBox(new AABox());
		Collection<EgressRoom> nearRooms = md.geomLocation.getLocator().find(
				(ITest)new AABoxTest(bounds, 1e-6), EgressRoom.class, room -> room.getModificationsAllowed(), 1);

		int modelOptions = 0;
		for(EgressRoom room : nearRooms) {
			EgressRoom.RoomBlockageInfo blkgInfo = room.intersectBlockages(Collections.singletonList(this));
			EgressModelGeom geom = getModelGeom(room, blkgInfo, 0);
			// Rooms in which the blockage produced no face are left out of d_roomGeom.
			if(geom == null) { continue; }

			List<IGeom> faces = new ArrayList<>(); List<IGeom> edges = new ArrayList<>();
			geom.getFaceGeom(faces::add);
			geom.getEdgeGeom(edges::add);

			d_roomGeom.put(room, new Pair<>(thunderheadeng.geometry.objs.GeomUtil.group(faces),
					thunderheadeng.geometry.objs.GeomUtil.group(edges)));
		}
		changedEvt(true, false, false, false);
		return true;
	}

	public void getInfernoGeom(Consumer<InfernoGeom> geoms, IMerlinDispProps dprops, EgressRoom room,
			EgressRoom.RoomBlockageInfo blkgInfo)
	{
		EgressModelGeom geom = getModelGeom(room, blkgInfo, 1);
		if(geom == null) { return; }
	    geoms.accept(new InfernoGeom(this, InfernoType.REMOVABLE, geom, getRoomFaceProps(dprops)));
	}

	protected EgressModelGeom getModelGeom(EgressRoom room, EgressRoom.RoomBlockageInfo blkgInfo, int modelOptions)
	{
		// pull out room and non-room geometry
		int faceId = blkgInfo.getFaceId(this);
		// A face id of -1 means the blockage has no faces in this room's model.
		if(faceId == -1) { return null; }

		Model model = blkgInfo.model;

		// faces belonging to this obstacle
		Predicate<Face> faceFilter = new Predicate<Face>() {
			@Override
			public boolean test(Face o) { return o.partOfGroup(faceId); }
		};
		// outline edges of this obstacle, excluding those in group 1
		Predicate<Edge> edgeFilter = new Predicate<Edge>() {
			@Override
			public boolean test(Edge o) {
				if(o.partOfGroup(1)) { return false; }

				// An edge is kept only when exactly one adjacent face belongs to this blockage, so
				// edges between two of its own faces are dropped.
				int fCount = 0;
				for(Face face : o.faces) {
					if(face.partOfGroup(faceId)) { fCount++; }
				}
				return fCount == 1;
			}
		};
		return new EgressModelGeom(model, room.getInUseEdgeFilter(), faceFilter, edgeFilter, modelOptions);
	}

	@SuppressWarnings("unchecked")
	@Override // IEgressObj
	public Point3d astarProject(IEgressObj obj, Point3d p)
	{
		// Returns the nearest projection onto any face of any connected room, or null when there
		// are none.
		double closestDistSq = Double.MAX_VALUE;
		Point3d closestPoint = null;
		for(Pair<IGeom, IGeom> roomGeom : d_roomGeom.values()) {
			for(IFace face : (List<IFace>)(List)thunderheadeng.geometry.objs.GeomUtil.explode(roomGeom.v1, IFace.class)) {
				Point3d proj = face.project(p);
				double distSq = proj.distanceSquared(p);
				if(distSq < closestDistSq) {
					closestDistSq = distSq;
					closestPoint = proj;
				}
			}
		}
		return closestPoint;
	}

	@SuppressWarnings("unchecked")
	@Override // IEgressObj
	public Point3d astarGetSharedPt(IEgressObj adj)
	{
		Pair<IGeom, IGeom> roomGeom = d_roomGeom.get(adj);
		assert roomGeom != null;
		if(roomGeom == null) { return new Point3d(); }

		// Returns the first vertex of the first usable face. If no face yields a vertex, the
		// origin is returned.
		for(IFace face : (List<IFace>)(List)thunderheadeng.geometry.objs.GeomUtil.explode(roomGeom.v1, IFace.class)) {
			if(face instanceof IPolygon) {
				IPolygon poly = (IPolygon)face;
				return poly.getPoint(0, 0);
			}
			thunderheadeng.geometry.objs.Mesh m = face.triangulate(1e-6);
			if(m.vertices.length > 0) {
				return m.vertices[0];
			}
		}
		assert false;
		return new Point3d();
	}

	/**
	 * Used when displaying the obstacle in the results environment.
	 */
	public enum DisplayType implements ILabeled
	{
		/** The obstacle will be invisible in results */
		NONE(Intl.intl("None"), Intl.intl("The obstacle will not be displayed in Results.")),
		/** The obstacle will be displayed in results as a mostly flat polygon, extruded up the
		 * vertical dimension */
		SIMPLE(Intl.intl("Simple"), Intl.intl("The obstacle will be displayed in Results as a polygon extruded up from the nav mesh.")),
		/** The obstacle will display its imported CAD geometry in results */
		CAD_GEOM(Intl.intl("Imported"), Intl.intl("The obstacle will display imported CAD geometry in Results."));

		/** The label to use in GUI menus, etc */
		public final String name;
		/** The description to display in tooltips, etc */
		public final String desc;

		private DisplayType(String name, String desc)
		{
			this.name = name;
			this.desc = desc;
		}

		public String getName() { return name; }

		public String getDescription() { return desc; }
	}

	/**
	 * Geometry defining an obstacle in the model
	 */
	public static class BlockageGeom extends AGeomNode
	{
		private static final long serialVersionUID = 1L;

		/** Geometry to be used for the polygon representing the non-obstructed region of the room */
		public final IGeomNode room;
		/** Geometry of the search volume */
		public final IGeomNode search;
		/** Geometry of the imported CAD geometry (if DisplayType is CAD_GEOM, otherwise an
		 * empty geom) */
		public final IGeomNode cad;
		/** Whether this represents free-form search geometry that can be manipulated outside of
		 * it being linked to the CAD geometry -- must be used when manipulating the geometry,
		 * and the EgressBlockage must be then updated (i.e. can't just update it in ChangeGeom). */
		public final boolean searchGeomManipulatable;

		public BlockageGeom()
		{
			this(GeomNodeUtil.EMPTY_NODE, GeomNodeUtil.EMPTY_NODE, GeomNodeUtil.EMPTY_NODE, false);
		}

		public BlockageGeom(IGeomNode roomGeom, IGeomNode searchGeom, IGeomNode cadGeom, boolean searchGeomManipulatable)
		{
			this(TransformUtil.IDENTITY, roomGeom, searchGeom, cadGeom, searchGeomManipulatable);
		}

		public BlockageGeom(ITransform xform, IGeomNode roomGeom, IGeomNode searchGeom, IGeomNode cadGeom, boolean searchGeomManipulatable)
		{
			// The node has no geometry of its own. All content is in its three children.
			super(xform, EmptyGeom.INSTANCE, Elements.newElements());
			this.room = roomGeom;
			this.search = searchGeom;
			this.cad = cadGeom;
			this.searchGeomManipulatable = searchGeomManipulatable;
		}

		public IGeomNode newNode(ITransform xform, IGeom geom, IPropertySet elements,
				Collection<? extends IGeomNode> children)
		{
			assert geom.getNumPrims(7) == 0;
			// Children arrive in the order getChildren returns them (room, search, CAD), and the
			// manipulation flag is carried over.
			assert children.size() == 3;

			Iterator<? extends IGeomNode> childIt = children.iterator();
			return new BlockageGeom(xform, childIt.next(), childIt.next(), childIt.next(), searchGeomManipulatable);
		}

		@Override
		public Collection<? extends IGeomNode> getChildren()
		{
			return Arrays.asList(room, search, cad);
		}

		public void generateManipHandles(Consumer<? super IHandle> handles)
		{
			// Only allow manipulating the original search geom
			if(!searchGeomManipulatable) { return; }
			IGeomNode.generateLocalHandles(search, handle -> {
				if(handle instanceof IGeomNode.Handle) {
					handles.accept(new SearchGeomHandle((IGeomNode.Handle)handle));
				}
			});
		}

		/**
		 * Wraps the handles produced by the 'search' geomnode, so that only it can be modified
		 * (not the rest of the blockage's geometry.  This is possible because IHandles are
		 * implemented so their positions are in local coordinates (of the search geometry).
		 */
		public class SearchGeomHandle implements IHandle
		{
			public final IGeomNode.Handle base;
			public SearchGeomHandle(IGeomNode.Handle base) { this.base = base; }

			@Override
			public boolean equals(Object obj)
			{
				if(obj == this) { return true; }
				// Handles compare equal by their wrapped base handle, and only to other
				// SearchGeomHandles.
				if(obj == null || !obj.getClass().equals(getClass())) { return false; }
				return ((SearchGeomHandle)obj).base.equals(base);
			}

			public IGeomNode getGeom() { return base.getGeom(); }

			public Pair<SnapMode, IIsectFilter> getPickFilter() { return base.getPickFilter(); }

			public ISnapConstraint getConstraint(Point3d handleLoc)
			{
				return base.getConstraint(handleLoc);
			}

			public void begin(Point3d handleLoc, ISnapConstraint constraint) { base.begin(handleLoc, constraint); }

			@Override
			public Object modify(IsectInfo t, Point3d newLoc) throws ManipException
			{
				return modifySearch(base.modify(t, newLoc));
			}

			@Override
			public Object end() { return modifySearch(base.end()); }

			private BlockageGeom modifySearch(IGeomNode newSearch)
			{
				// Only the search child is replaced. The transform, room and CAD children are
				// kept, so the result can be passed to setGeom.
				return new BlockageGeom(getLocalTransform(), room, newSearch, cad, searchGeomManipulatable);
			}
		}
	}

	record Cache(CachedValue<IGeomNode> linkedSearchGeom,
			CachedValue<BlockageGeom> cachedGeom,
			SoftCachedValue<Model> searchModel) implements Cloneable
	{
		@Override
		public Cache clone()
		{
			// Each cached value is cloned, so the copy shares no cache object with the original.
			return new Cache(linkedSearchGeom.clone(), cachedGeom.clone(), searchModel.clone());
		}
	}
}
