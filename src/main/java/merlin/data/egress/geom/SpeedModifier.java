package merlin.data.egress.geom;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;
import thunderheadeng.util.value.ConstVariant;
import thunderheadeng.util.value.IVariant;

/**
 * Changes the speed of occupants in a room, ramp or obstacle over time: either a factor applied
 * to their speed or a constant speed (escalators and moving walkways).
 */
public class SpeedModifier implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** A value shown under another name in editors (e.g. a factor of 0 means blocked). */
	public static final class ValueAlias
	{
		public final UnitDouble value;
		public final String alias;
		public final String description;

		public ValueAlias(UnitDouble value, String alias, String description)
		{
			this.value = value;
			this.alias = alias;
			this.description = description;
		}
	}

	public enum Type
	{
		FACTOR(Intl.intl("Speed Factor"), Intl.intl("Multiplies the speed of occupants by the given factor."), 11, 1.0,
				inferno.data2.SpeedModifier.Type.FACTOR,
				List.of(new ValueAlias(SIUS.newud(0.0, 11), Intl.intl("<blocked>"), Intl.intl("A factor of 0 stops occupants.")))),
		CONSTANT(Intl.intl("Constant Speed"), Intl.intl("Occupants move at the given speed (escalators and moving walkways)."), 5, 0.5,
				inferno.data2.SpeedModifier.Type.CONSTANT, List.of());

		public final String name;
		public final String shortDesc;
		/** The unit type of the modifier's value (see SIUS.unit). */
		public final int valueUnitType;
		/** The matching simulator type. */
		public final inferno.data2.SpeedModifier.Type itype;
		public final List<ValueAlias> valueAliases;
		private final double d_defVal;

		private Type(String name, String shortDesc, int valueUnitType, double defVal, inferno.data2.SpeedModifier.Type itype,
				List<ValueAlias> valueAliases)
		{
			this.name = name;
			this.shortDesc = shortDesc;
			this.valueUnitType = valueUnitType;
			this.d_defVal = defVal;
			this.itype = itype;
			this.valueAliases = valueAliases;
		}

		@Override
		public String toString()
		{
			return name;
		}
	}

	/** Leaves the speed unchanged: a constant factor of 1. */
	public static final SpeedModifier DEFAULT = new SpeedModifier(Type.FACTOR, newValForType(Type.FACTOR));

	/** The modifier types an object accepts (read-only property of rooms and obstacles). */
	public static final TypedProp<Predicate<SpeedModifier.Type>> PROP_TYPE_FILTER =
			TypedProps.newProp("SpeedModifier.TYPE_FILTER", theUtil.makeGeneric(Predicate.class), Filters.acceptAll());

	public final Type type;
	/** The value over time, in the unit of the type. */
	public final IVariant<UnitDouble> value;

	public SpeedModifier(Type type, IVariant<UnitDouble> value)
	{
		this.type = type;
		this.value = value;
	}

	/** The default value of a new modifier of the given type. */
	public static IVariant<UnitDouble> newValForType(Type type)
	{
		return new ConstVariant<>(SIUS.newud(type.d_defVal, type.valueUnitType));
	}

	/** A constant-speed modifier carries occupants like a moving walkway or escalator. */
	public boolean isMovingWalkway()
	{
		return type == Type.CONSTANT;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this) return true;
		if (!(obj instanceof SpeedModifier)) return false;
		SpeedModifier m = (SpeedModifier) obj;
		return type == m.type && Objects.equals(value, m.value);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(type, value);
	}

	@Override
	public String toString()
	{
		return type.name + ": " + value;
	}
}
