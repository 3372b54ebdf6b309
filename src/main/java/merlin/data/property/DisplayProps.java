package merlin.data.property;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import merlin.Intl;
import merlin.unitsystem.MerlinUnitType;

import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.gui.framework.property.IFormatValue;
import thunderheadeng.gui.framework.property.TeciDisplayProps;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;
import thunderheadeng.util.stat.IUrn;

/**
 * Contains various methods for constructing commonly used display property
 * builders.
 */
public class DisplayProps extends TeciDisplayProps
{
    /**
     * Basic property builder for the various derived unit class types.
     * <p>
     * Values are formatted in the unit supplied by the given {@link IUnitSrc}.
     *
     * @param key Property key
     * @param defVal Property default value
     * @param name Property display name
     * @param desc Property description
     * @param usrc Property units source
     * @return A scoped builder with default UnitDouble display property attributes applied
     */
    public static Builder<UnitDouble> build(Object key, UnitDouble defVal, String name, String desc, IUnitSrc usrc)
    {
        // The Merlin value formatting is applied on top of the framework builder, so callers get a
        // builder that is already set to format in the units of usrc.
        return defaults(build(key, UnitDouble.class, defVal, name, desc), usrc);
    }

    /**
     * Helper that takes a raw unit type instead of a MerlinUnitType.
     */
    public static Builder<UnitDouble> build(Object key, UnitDouble defVal, String name, String desc, int unitType)
    {
        // The raw unit type is wrapped in a MerlinUnitType, which then serves as the unit source
        // for formatting.
        return build(key, defVal, name, desc, new MerlinUnitType(unitType));
    }

    /**
     * Inline helper for applying common Merlin properties for value formatting.
     */
    public static <PropT extends DisplayProp<UnitDouble>, BuilderT extends TBuilder<UnitDouble, PropT, BuilderT>>
    BuilderT defaults(BuilderT udBuilder, IUnitSrc usrc)
    {
        // The unit is read from usrc each time a value is formatted, so a change of unit after the
        // builder is made still shows up in the display.
        return udBuilder.attrFormatValue((src, val) -> Global.format(val, usrc.getUnit()));
    }

//----------------------------------------
// Display formatting specializations

    public static IFormatValue<Object, IUrn<Boolean>> formatUrnYesNo()
    {
        // A null urn shows as UNDEFINED instead of failing, and each boolean outcome is shown as a
        // localized Yes or No.
        return (src, urn) -> urn == null ? UNDEFINED : urn.format2(v -> v ? Intl.intl("Yes") : Intl.intl("No"));
    }

    public static <T> Function<IUrn<T>, String> urnFormatter(Function<T, String> valFormat)
    {
        // Null is handled the same way as in formatUrnYesNo, and non-null urns are formatted with
        // valFormat.
        return urn -> urn == null ? UNDEFINED : urn.format2(valFormat);
    }

//----------------------------------------
// Empty object helpers

    public static <T> Set<T> emptySet(T unused)
    {
        // The argument only fixes the type parameter and is never read; the set returned is the
        // shared immutable empty set.
        return Collections.emptySet();
    }

    public static <T> Set<T> emptySet(Class<T> unused)
    {
        return Collections.emptySet();
    }

    public static <K, V> Map<K, V> emptyMap(K unusedKey, V unusedVal)
    {
        return Collections.emptyMap();
    }

    public static <K, V> Map<K, V> emptyMap(Class<K> unusedKeyType, Class<V> unusedValType)
    {
        return Collections.emptyMap();
    }

    public static <T> List<T> emptyList(T unused)
    {
        return Collections.emptyList();
    }

    public static <T> List<T> emptyList(Class<T> unused)
    {
        return Collections.emptyList();
    }
}
