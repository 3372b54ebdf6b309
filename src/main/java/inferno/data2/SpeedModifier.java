package inferno.data2;

import java.io.Serializable;

/** A change of the speed of occupants on a component: a factor of their speed, or a set speed (m/s). */
public class SpeedModifier implements Serializable {
	private static final long serialVersionUID = 1L;

	public static enum Type { FACTOR, CONSTANT }

	/** Leaves speeds unchanged. */
	public static final SpeedModifier IDENTITY = new SpeedModifier(Type.FACTOR, 1.0);

	public final Type type;
	public final double value;

	public SpeedModifier(Type type, double value) {
		this.type = type;
		this.value = value;
	}

	/** Whether the modifier changes speeds at all. */
	public boolean isImpeding() {
		return !equals(IDENTITY);
	}

	/** The speed of an occupant whose own speed is the given one. */
	public double apply(double speed) {
		return type == Type.FACTOR ? speed * value : value;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof SpeedModifier m && m.type == type && m.value == value;
	}

	@Override
	public int hashCode() {
		return type.hashCode() * 31 + Double.hashCode(value);
	}
}
