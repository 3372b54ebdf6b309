package merlin.data;

import java.util.stream.Stream;

import merlin.data.property.PropertyDefs;

import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;

/**
 * A group of objects shown in the model view, which can be hidden as a whole: it has a
 * visibility of its own.
 */
public class GeomComposite<T extends IMerlinObj> extends Composite<T>
{
	private static final long serialVersionUID = 1L;

	public static final PropertyDefs<GeomComposite<? extends IMerlinObj>> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(
		theUtil.makeGeneric(GeomComposite.class), null, Composite.PROP_TYPES);

	/**
	 * The group's own visibility flag.
	 */
	protected static final TypedProp<Boolean> STORED_VISIBILITY = TypedProps.build("GeomComposite.STORED_VISIBILITY", true)
		.attrAddMarkers(MerlinData.VISIBILITY_MARKER)
		.attrToProp();

	public static final DisplayProp<Boolean> VISIBILITY = defineVisibilityLocally(PROP_TYPES, true);

	private boolean d_visible = true;

	public GeomComposite(String name)
	{
		super(name);
	}

	/**
	 * Defines, in the given definitions, the group's own visibility: STORED_VISIBILITY and
	 * VISIBILITY over it. Without scenarios, VISIBILITY loses its scenario marker, so scenarios
	 * do not override it.
	 */
	public static <ObjT extends GeomComposite<?>> DisplayProp<Boolean> defineVisibilityLocally(PropertyDefs<ObjT> defs, boolean scenarios)
	{
		defs.storeAsPlainOldData(STORED_VISIBILITY)
			.attrGetter(GeomComposite::isVisible, Stream.empty())
			.attrSetter(GeomComposite::setVisible, (obj, vis) -> ((GeomComposite<?>)obj).d_visible = vis)
			.attrSurrogateEquals(null)
			.attrFinish();
		return defs.storeAsWrapper(MerlinData.VISIBILITY)
			.attrGetter(GeomComposite::isVisible, Stream.of(STORED_VISIBILITY))
			.attrSetter(GeomComposite::setVisible)
			.attrUndoPropRestore(false, STORED_VISIBILITY)
			.attrMarkersOverride(marker -> scenarios || marker != MerlinData.SCENARIO_MARKER)
			.attrFinish();
	}

	public boolean isVisible()
	{
		return d_visible;
	}

	public void setVisible(boolean visible)
	{
		if (d_visible == visible) return;
		d_visible = visible;
		changedEvt(STORED_VISIBILITY, MerlinData.VISIBILITY);
	}

	@Override
	public Composite<?> newGroup(String name)
	{
		return new GeomComposite<>(name);
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
}
