package common.data;

import inferno.sim.Func1d;

import java.io.Serializable;

import merlin.Intl;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

/** Settings shared by the model and the simulator for how smoke slows occupants down. */
public class SpeedInSmoke {

	public static enum Mode {
		DISABLED(Intl.intl("Disabled")),
		STANDARD(Intl.intl("Standard")),
		CUSTOM(Intl.intl("Custom"));

		public final String name;

		private Mode(String name) {
			this.name = name;
		}
	}

	/** How the custom function's values are read: as a speed, or as a fraction of the occupant's speed. */
	public static enum FuncType {
		AS_GIVEN(Intl.intl("Speed")),
		FRACTION(Intl.intl("Fraction of Speed"));

		public final String name;

		private FuncType(String name) {
			this.name = name;
		}
	}

	/** The settings as plain values (speed as a function of visibility). */
	public static class Data implements Serializable {
		private static final long serialVersionUID = 1L;

		/** Standard mode: occupants slow down below a visibility of 3 m. */
		public static final Data DEFAULT = new Data(Mode.STANDARD, new UnitDouble(3.0, SI.METER), FuncType.FRACTION, null);
		/** Models of older versions slowed occupants only through the smoke data switch. */
		public static final Data LEGACY_DEFAULT = new Data(Mode.STANDARD, new UnitDouble(3.0, SI.METER), FuncType.FRACTION, null);
		public static final Data DISABLED = new Data(Mode.DISABLED, new UnitDouble(3.0, SI.METER), FuncType.FRACTION, null);

		public final Mode mode;
		public final UnitDouble customFuncVisThreshold;
		public final FuncType customFuncVisType;
		public final Func1d customFuncVis;

		public Data(Mode mode, UnitDouble customFuncVisThreshold, FuncType customFuncVisType, Func1d customFuncVis) {
			this.mode = mode;
			this.customFuncVisThreshold = customFuncVisThreshold;
			this.customFuncVisType = customFuncVisType;
			this.customFuncVis = customFuncVis;
		}
	}
}
