/*
 * Extends the corridor with a step rise and run, each kept in a field and exposed as a scenario
 * property through the getters and setters below. Setters fire a change event only when the value
 * actually changes. Up or down orientation comes from projecting the one-way travel direction onto
 * the corridor's up direction in plan view. Escalator status is delegated to the moving-walkway
 * check.
 */
package merlin.data.egress.geom;

import java.util.stream.Stream;

import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.units.UnitDouble;

/**
 * A stair (or an escalator, when its speed modifier carries occupants): a ramp whose steps have a
 * tread rise and run, which set the occupants' speed on it.
 */
public class EgressStair extends EgressCorridor
{
	static final long serialVersionUID = 1L;

	/**
	 * Must stay above TREAD_RISE and TREAD_RUN: their builders pass PROP_TYPES, which would still
	 * be null if it were declared later in static initialization order.
	 */
	public static final PropertyDefs<EgressStair> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(EgressStair.class, null, EgressCorridor.PROP_TYPES);

	public static final DisplayProp<UnitDouble> TREAD_RISE = DisplayProps.build("EgressStair.TREAD_RISE", new UnitDouble(0.1778, SI.METER),
			Intl.intl("Step Rise"), Intl.intl("The height of each step."), 6)
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter(EgressStair::getTreadRise, Stream.empty())
			.attrSetter(EgressStair::setTreadRise, null)
			.attrComparisonEditor(PropComparisons.factory().unitdouble(6))
			.attrFinish();

	public static final DisplayProp<UnitDouble> TREAD_RUN = DisplayProps.build("EgressStair.TREAD_RUN", new UnitDouble(0.2794, SI.METER),
			Intl.intl("Step Run"), Intl.intl("The depth of each step."), 6)
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter(EgressStair::getTreadRun, Stream.empty())
			.attrSetter(EgressStair::setTreadRun, null)
			.attrComparisonEditor(PropComparisons.factory().unitdouble(6))
			.attrFinish();

	/**
	 * Fields start at the property defaults, so a stair whose steps were never set reports the
	 * same values the properties show as default.
	 */
	private UnitDouble d_treadRise = TREAD_RISE.defVal;
	private UnitDouble d_treadRun = TREAD_RUN.defVal;

	public EgressStair(String name, LineSeg3D bottom, LineSeg3D top)
	{
		super(name, bottom, top);
	}

	public CorridorGeom getStairGeom()
	{
		return getCorridorGeom();
	}

	public UnitDouble getTreadRise()
	{
		return d_treadRise;
	}

	public void setTreadRise(UnitDouble rise)
	{
		// The rise must not be null, since equals is called on it; an equal value returns early so
		// no change event is fired.
		if (rise.equals(d_treadRise)) return;
		d_treadRise = rise;
		changedEvt(TREAD_RISE);
	}

	public UnitDouble getTreadRun()
	{
		return d_treadRun;
	}

	public void setTreadRun(UnitDouble run)
	{
		if (run.equals(d_treadRun)) return;
		d_treadRun = run;
		changedEvt(TREAD_RUN);
	}

	/** A stair whose speed modifier carries occupants. */
	public boolean isEscalator()
	{
		return isMovingWalkway();
	}

	/** One-way upwards: the travel direction points from the bottom towards the top. */
	public boolean isOrientedUp()
	{
		// The small threshold treats a travel direction perpendicular to the slope as neither up
		// nor down: with an up direction of (0,1,z), NORTH gives a dot of 1 and is up, while EAST
		// gives 0 and is neither.
		return travelDot() > 1e-9;
	}

	/** One-way downwards. */
	public boolean isOrientedDown()
	{
		return travelDot() < -1e-9;
	}

	private double travelDot()
	{
		EgressDoorDir dir = getTravelDir();
		// A null travel direction, NONE or ALL yields 0, so the stair counts as neither up nor
		// down.
		if (dir == null || !dir.isOneWay()) return 0;
		Vector3d up = getCorridorGeom().getUpDir();
		// Only x and y are used, because the door directions lie in the plan.
		return up.x * dir.dir.x + up.y * dir.dir.y;
	}

	@Override
	public EgressStair clone()
	{
		return (EgressStair) super.clone();
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
}
