/*
 * Replacement of the maker's library class, written from the project's calls.
 */
package thunderheadeng.util.value;

import java.util.List;
import java.util.stream.Collectors;

import org.jscience.physics.units.SI;

import thunderheadeng.Intl;
import thunderheadeng.util.Global;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;

/** Helpers for variants. */
public final class VariantUtil
{
	private VariantUtil() {}

	public static <T> List<DiscreteVariant.Entry<T>> getDiscreteValues(IVariant<T> variant, boolean includeInitial)
	{
		return variant.getDiscreteValues(includeInitial);
	}

	/** A variant stepping through the entries; a constant one when they hold a single value. */
	public static <T> IVariant<T> newVariant(List<DiscreteVariant.Entry<T>> entries)
	{
		DiscreteVariant<T> variant = new DiscreteVariant<>(entries);
		return variant.isAlways(variant.getInitialValue()) ? new ConstVariant<>(variant.getInitialValue()) : variant;
	}

	/** The value in the unit the source gives, or each step "value at time", e.g. "100 % at 0 s, 50 % at 30 s". */
	public static String describeUDVariant(IVariant<UnitDouble> variant, IUnitSrc unit)
	{
		if (variant instanceof ConstVariant) return Global.format(variant.getInitialValue(), unit.getUnit());
		return variant.getDiscreteValues(true).stream()
		              .map(e -> String.format(Intl.intl("%1$s at %2$s"), Global.format(e.val, unit.getUnit()), Global.format(e.t, SI.SECOND)))
		              .collect(Collectors.joining(", "));
	}
}
