package inferno.data2;

import common.data.SpeedInSmoke;

import inferno.sim.Func1d;

import java.io.Serializable;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

/**
 * How smoke slows an occupant: below the visibility threshold the speed follows the custom
 * function of visibility (a speed, or a fraction of the occupant's speed), or in standard mode
 * falls linearly to a fifth of it at no visibility.
 */
public class SpeedInSmokeSim implements Serializable {
	private static final long serialVersionUID = 1L;

	public final SpeedInSmoke.Mode mode;
	public final double visThreshold;
	public final SpeedInSmoke.FuncType funcType;
	public final Func1d function;

	public SpeedInSmokeSim(SpeedInSmoke.Mode mode, UnitDouble visThreshold, SpeedInSmoke.FuncType funcType, Func1d function) {
		this.mode = mode;
		this.visThreshold = visThreshold != null ? visThreshold.getValue(SI.METER) : 0;
		this.funcType = funcType;
		this.function = function;
	}

	/** The speed in the given visibility (m) of an occupant whose speed is the given one. */
	public double apply(double speed, double visibility) {
		if (mode == SpeedInSmoke.Mode.DISABLED || Double.isNaN(visibility) || visibility >= visThreshold)
			return speed;
		if (mode == SpeedInSmoke.Mode.CUSTOM && function != null) {
			double v = function.eval(visibility);
			return funcType == SpeedInSmoke.FuncType.AS_GIVEN ? Math.min(v, speed) : speed * v;
		}
		double frac = visThreshold > 0 ? Math.max(0, visibility) / visThreshold : 1;
		return speed * (0.2 + 0.8 * frac);
	}
}
