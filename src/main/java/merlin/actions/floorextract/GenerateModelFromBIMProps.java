package merlin.actions.floorextract;

import merlin.data.IMerlinObj;
import merlin.data.RestorableProperties;
import merlin.data.property.PropertyDefs;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/**
 * The settings of model generation from imported geometry, kept with the model (in its action
 * properties under KEY; older files held them in a field of their own).
 */
public class GenerateModelFromBIMProps extends RestorableProperties
{
	private static final long serialVersionUID = 1L;

	private static final PropertyDefs<GenerateModelFromBIMProps> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(GenerateModelFromBIMProps.class, null, RestorableProperties.PROP_TYPES);

	/** The key under which the settings are kept in the model's action properties. */
	public static final String KEY = "GenerateModelFromBIMProps";

	/** Things lower than this above a floor obstruct it. */
	public static final TypedProp<UnitDouble> MAX_HEAD_HEIGHT = TypedProps.build("GenerateModelFromBIMProps.MAX_HEAD_HEIGHT", UnitDouble.class, new UnitDouble(2.0, SI.METER))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();

	/** Faces steeper than this are not walked on. */
	public static final TypedProp<UnitDouble> MAX_SLOPE = TypedProps.build("GenerateModelFromBIMProps.MAX_SLOPE", UnitDouble.class, new UnitDouble(45.0, NonSI.DEGREE_ANGLE))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();

	/** Gaps between obstructions narrower than this are closed. */
	public static final TypedProp<UnitDouble> GAP_TOLERANCE = TypedProps.build("GenerateModelFromBIMProps.GAP_TOLERANCE", UnitDouble.class, new UnitDouble(0.1, SI.METER))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
}
