/*
 * Holds imported geometry as a geometry node with its display props, together with the object type
 * from the source file, how model generation treats it, its visibility in the results over time,
 * and enabled and visible flags. Each field backs a property registered in PROP_TYPES. Each
 * single-field setter returns early when the value is unchanged, and otherwise stores it and
 * reports that property through changedEvt. DISPLAY_GEOM wraps the node and props as one value,
 * and GeomUtil defines material, colour and opacity on top of it, so those three are stored only
 * as part of the node and props.
 */
package merlin.data;

import java.awt.Color;
import java.util.Objects;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.geom.GeomUtil;
import merlin.geom.IMerlinGeomSrc;

import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.picking.IPickable;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.value.ConstVariant;
import thunderheadeng.util.value.IVariant;

/**
 * Geometry imported from a CAD or BIM file (or an image): its geometry and the props (colors,
 * materials) of its primitives. It is drawn in the model, serves to draw rooms over and to
 * generate a model from, and may be hidden at set times in the results.
 */
public class ImportedGeom extends NamedMerlinObj implements IMerlinGeomSrc
{
	private static final long serialVersionUID = 1L;

	/**
	 * Definitions start from NamedMerlinObj.PROPS, so the name property carries over. The static
	 * properties below register into PROP_TYPES as they are built, and static fields initialize in
	 * textual order, so this declaration must stay above them or they would see null.
	 */
	public static final PropertyDefs<ImportedGeom> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(ImportedGeom.class, null, NamedMerlinObj.PROPS);

	/**
	 * The second lambda writes the field directly with no change event, unlike setGeom, which goes
	 * through changedEvt.
	 */
	public static final TypedProp<IGeomNode> PROP_GEOM = TypedProps.build("ImportedGeom.GEOM", IGeomNode.class, GeomNodeUtil.EMPTY_NODE)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrGetter(ImportedGeom::getGeom, Stream.empty())
		.attrSetter(ImportedGeom::setGeom, (obj, geom) -> obj.d_geom = geom)
		.attrFinish();

	public static final TypedProp<IPropsSrc> PROP_DISPLAY_PROPS = TypedProps.build("ImportedGeom.DISPLAY_PROPS", IPropsSrc.class, IPickable.DEF_PROPS)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrGetter(ImportedGeom::getDisplayProps, Stream.empty())
		.attrSetter(ImportedGeom::setDisplayProps, (obj, props) -> obj.d_displayProps = props)
		.attrFinish();

	/**
	 * The geometry with its props, which the colour, opacity and material are read from and
	 * written to.
	 */
	private static final TypedProp<DisplayGeom> DISPLAY_GEOM = TypedProps.build("ImportedGeom.DISPLAY_GEOM", DisplayGeom.class, DisplayGeom.EMPTY)
		.attrStoreAsWrapper(PROP_TYPES)
		.attrGetter((ImportedGeom obj) -> obj.getDisplayGeom(), PROP_GEOM, PROP_DISPLAY_PROPS)
		.attrSetter(ImportedGeom::setDisplayGeom)
		.attrUndoPropRestore(false, PROP_GEOM, PROP_DISPLAY_PROPS)
		.attrFinish();

	public static final TypedProp<IMaterial[]> MATERIAL = GeomUtil.defineMaterialProp(PROP_TYPES, DISPLAY_GEOM, MerlinData.MATERIAL);
	public static final TypedProp<Color> COLOR = GeomUtil.defineColorProp(PROP_TYPES, DISPLAY_GEOM, MerlinData.COLOR);
	public static final TypedProp<IOpacity> OPACITY = GeomUtil.defineOpacityProp(PROP_TYPES, DISPLAY_GEOM, MerlinData.OPACITY);

	/**
	 * The type of the object in its source file, e.g. "IfcSlab".
	 */
	public static final DisplayProp<String> PROP_OBJECT_TYPE = DisplayProps.build("ImportedGeom.OBJECT_TYPE", "", Intl.intl("Object Type"),
		Intl.intl("The type of the object in the imported file."))
		.attrComparisonEditor(PropComparisons.factory().string())
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrGetter(obj -> obj.d_objectType, Stream.empty())
		.attrSetter(ImportedGeom::setObjectType, (obj, type) -> obj.d_objectType = type)
		.attrFinish();

	/**
	 * The value is shown as the enum's translated name; isIgnoredInModelGeneration reads the same
	 * field.
	 */
	public static final DisplayProp<ImportType> PROP_IMPORTED_TYPE = DisplayProps.build("ImportedGeom.IMPORTED_TYPE", ImportType.class, ImportType.AUTOMATIC,
		Intl.intl("Model Generation"), Intl.intl("How the geometry is used when a model is generated from it."))
		.attrFormatValue(type -> type.name)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrGetter(obj -> obj.d_importType, Stream.empty())
		.attrSetter(ImportedGeom::setImportType, (obj, type) -> obj.d_importType = type)
		.attrFinish();

	/**
	 * Whether the geometry is shown in the results, over time.
	 */
	public static final DisplayProp<IVariant<Boolean>> PROP_RESULTS_VISIBILITY = DisplayProps.<IVariant<Boolean>>buildGeneric("ImportedGeom.RESULTS_VISIBILITY",
		IVariant.class, new ConstVariant<>(true), Intl.intl("Results Visibility"), Intl.intl("Whether the geometry is shown in the results, over time."))
		.attrAddMarkers(MerlinData.SCENARIO_MARKER)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrGetter(obj -> obj.d_resultsVisibility, Stream.empty())
		.attrSetter(ImportedGeom::setResultsVisibility, (obj, vis) -> obj.d_resultsVisibility = vis)
		.attrFinish();

	/**
	 * ENABLED and VISIBILITY reuse MerlinData's shared property keys with storage in this type, so
	 * a group reading descendant values through CompositePropertyUtil can match them across object
	 * types.
	 */
	public static final DisplayProp<Boolean> ENABLED = PROP_TYPES.storeAsPlainOldData(MerlinData.ENABLED)
		.attrGetter(obj -> obj.d_enabled, Stream.empty())
		.attrSetter(ImportedGeom::setEnabled, (obj, enabled) -> obj.d_enabled = enabled)
		.attrFinish();

	public static final DisplayProp<Boolean> VISIBILITY = PROP_TYPES.storeAsPlainOldData(MerlinData.VISIBILITY)
		.attrGetter(ImportedGeom::isVisible, Stream.empty())
		.attrSetter(ImportedGeom::setVisible, (obj, visible) -> obj.d_visible = visible)
		.attrFinish();

	/**
	 * These initial values equal the defaults given to the properties above; keep the two in step
	 * so that a new object reports its property defaults.
	 */
	private IGeomNode d_geom = GeomNodeUtil.EMPTY_NODE;
	private IPropsSrc d_displayProps = IPickable.DEF_PROPS;
	private String d_objectType = "";
	private ImportType d_importType = ImportType.AUTOMATIC;
	private IVariant<Boolean> d_resultsVisibility = new ConstVariant<>(true);
	private boolean d_enabled = true;
	private boolean d_visible = true;

	public ImportedGeom(String name)
	{
		super(name);
	}

	@Override
	public IGeomNode getGeom()
	{
		return d_geom;
	}

	@Override
	public void setGeom(IGeomNode geom)
	{
		// This is an identity check: an equal but distinct node still counts as a change and fires
		// PROP_GEOM.
		if (d_geom == geom) return;
		d_geom = geom;
		changedEvt(PROP_GEOM);
	}

	public IPropsSrc getDisplayProps()
	{
		return d_displayProps;
	}

	public void setDisplayProps(IPropsSrc props)
	{
		if (d_displayProps == props) return;
		d_displayProps = props;
		changedEvt(PROP_DISPLAY_PROPS);
	}

	/**
	 * Replaces the geometry and its props together.
	 */
	public void setDisplayGeom(DisplayGeom geom)
	{
		// Both setters run while updates are paused, and each one still skips its half when that
		// half is the same object. Passing a DisplayGeom built from the current fields therefore
		// fires nothing.
		try (var pause = openPause())
		{
			setGeom(geom.node);
			setDisplayProps(geom.props);
		}
	}

	/**
	 * The geometry with its props.
	 */
	public DisplayGeom getDisplayGeom()
	{
		// A new wrapper is built on each call. The setters replace the fields rather than altering
		// a wrapper, so one already returned keeps the old node and props.
		return new DisplayGeom(d_geom, d_displayProps);
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		// The props argument is ignored; the result always carries this object's own props.
		return getDisplayGeom();
	}

	public void setObjectType(String type)
	{
		// Objects.equals treats equal strings as unchanged and compares a null type without
		// throwing.
		if (Objects.equals(d_objectType, type)) return;
		d_objectType = type;
		changedEvt(PROP_OBJECT_TYPE);
	}

	public void setImportType(ImportType type)
	{
		if (d_importType == type) return;
		d_importType = type;
		changedEvt(PROP_IMPORTED_TYPE);
	}

	/**
	 * Whether the geometry is left out when a model is generated from imported geometry.
	 */
	public boolean isIgnoredInModelGeneration()
	{
		// Only IGNORED excludes the geometry; AUTOMATIC leaves it to be used by its object type.
		return d_importType == ImportType.IGNORED;
	}

	public void setResultsVisibility(IVariant<Boolean> visibility)
	{
		// Whether an equal but distinct variant counts as unchanged depends on the variant's own
		// equals.
		if (Objects.equals(d_resultsVisibility, visibility)) return;
		d_resultsVisibility = visibility;
		changedEvt(PROP_RESULTS_VISIBILITY);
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

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		// These are the same definitions the static properties above registered into, so set and
		// getWithDetails find all of them locally.
		return PROP_TYPES;
	}
}
