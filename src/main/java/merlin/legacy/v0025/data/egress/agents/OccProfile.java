package merlin.legacy.v0025.data.egress.agents;

import java.io.Serializable;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;

/**
 * Profile of model files before version 0026. Those profiles held the occupant's initial delay,
 * which MerlinOIS moves into behaviors; PROP_INI_DELAY reads it under its stored key.
 */
public class OccProfile implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final TypedProp<ICurve> PROP_INI_DELAY =
			TypedProps.newProp("OccProfile.INI_DELAY", ICurve.class, new ConstantCurve<>(new UnitDouble(0.0, SI.SECOND)));

	public static class Custom implements Serializable {
		private static final long serialVersionUID = 1L;
	}
}
