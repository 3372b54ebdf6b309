package merlin.data.egress;

import org.jscience.physics.units.SI;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.IMerlinObj;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;

import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.PropertySet;

/**
 * The model's options for sorting new components into floors: whether a new component is put on
 * the floor it lies on, and whether a floor is created for components that lie on none.
 */
public class FloorSort extends AMerlinObj
{
	static final long serialVersionUID = 1L;

	public static final PropertyDefs<FloorSort> PROP_TYPES = PropertyDefs.defsRoot(FloorSort.class,
			PropertyDefs.serializedOnly(obj -> obj.d_props, obj -> obj.d_props = new PropertySet()));

	public static final DisplayProp<Boolean> AUTO_SELECT_FLOOR = DisplayProps.build("FloorSort.AUTO_SELECT_FLOOR", true,
			Intl.intl("Sort components into floors"), Intl.intl("New components are added to the floor they lie on."))
			.attrComparisonEditor(PropComparisons.factory().booleanTrueFalse())
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();

	public static final DisplayProp<Boolean> AUTO_CREATE_FLOOR = DisplayProps.build("FloorSort.AUTO_CREATE_FLOOR", true,
			Intl.intl("Create floors"), Intl.intl("A floor is created for new components that lie on no floor."))
			.attrComparisonEditor(PropComparisons.factory().booleanTrueFalse())
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();

	/** The smallest distance between floors; also the height of the top floor. */
	public static final DisplayProp<UnitDouble> MIN_AUTO_FLOOR_DIST = DisplayProps.build("FloorSort.MIN_AUTO_FLOOR_DIST",
			new UnitDouble(2.0, SI.METER), Intl.intl("Min. floor distance"), Intl.intl("The minimum vertical distance between floors."), 0)
			.attrComparisonEditor(PropComparisons.factory().unitdouble(0))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();

	private PropertySet d_props = new PropertySet();

	public FloorSort()
	{
	}

	/** Puts every option back to its default. */
	public void reset()
	{
		restoreFrom(new FloorSort());
	}

	/** Copies the options of another (loaded) model. */
	public void loadFrom(FloorSort other)
	{
		restoreFrom(other.getRestoreObj());
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}

	@Override
	public String getName()
	{
		return Intl.intl("Floor Options");
	}

	@Override
	public void setName(String name)
	{
		// the name is fixed
	}

	@Override
	public boolean isSetNameSupported()
	{
		return false;
	}
}
