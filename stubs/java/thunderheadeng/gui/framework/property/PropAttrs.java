/*
 * Replacement for the maker's library, written from the project's calls: the attributes given to
 * a property by its builder, either on the property itself or on its definition in a set of
 * property definitions. Values are held untyped; the typed builders and accessors check them.
 */
package thunderheadeng.gui.framework.property;

import java.util.Collections;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.TypedProp;

final class PropAttrs
{
	/** How a definition stores the value. */
	enum Storage { PLAIN_OLD_DATA, MUTABLE, READ_ONLY, WRAPPER, DIRECT_WRAPPER, COMPOSITE, TOPOLOGY_DIRECT, TOPOLOGY_INDIRECT }

	/** The attributes given to properties themselves (before any definition), by property. */
	private static final Map<TypedProp<?>, PropAttrs> s_propAttrs = Collections.synchronizedMap(new IdentityHashMap<>());

	Storage storage;
	Predicate<Object> markersOverride;
	IPropComparisonEditorSupplier<?, ?, ?> comparisonEditor;
	final Map<PropertyDefsFramework.Attribute<?>, Object> custom = new LinkedHashMap<>();
	IDisplayProp.ValEditorSupplier<?> valEditor;
	Function<Object, String> defaultValEditor;
	EnumSet<PropertyDefsFramework.Options> options;
	BiFunction<Object, Object, Object> getter;
	TriConsumer<Object, Object, Object> setter;
	TriConsumer<Object, Object, Object> rawSetter;
	PropertyDefsFramework.ICloneValue<Object, Object> cloneValue;
	PropertyDefsFramework.ICloneValue<Object, Object> restoreValue;
	boolean surrogateSet;
	PropertyDefsFramework.ISurrogateEquals<Object, Object> surrogateEquals;
	Function<Object, DepCallback<?, ?, ?, ?>> dependency;
	Function<Object, Function<Object, Stream<DepCallback<?, ?, ?, ?>>>> dependencyStream;
	boolean undoAll;
	boolean undoSelf = true;
	List<TypedProp<?>> undoProps = List.of();
	BiConsumer<Object, Object> fireEvents;
	TypedProp<?> wrapped;
	/** The definitions the property was defined in, whose storage keeps its value. */
	PropertyDefsFramework<?, ?> owner;
	List<TypedProp<?>> parts = List.of();

	static PropAttrs of(TypedProp<?> prop)
	{
		return s_propAttrs.get(prop);
	}

	/** Gives the property its own attributes. */
	static void register(TypedProp<?> prop, PropAttrs attrs)
	{
		s_propAttrs.put(prop, attrs);
	}

	/** The props whose values a wrapping definition stands for. */
	List<TypedProp<?>> wrappedProps()
	{
		return switch (storage)
		{
			case DIRECT_WRAPPER -> List.of(wrapped);
			case COMPOSITE -> parts;
			case WRAPPER -> undoProps;
			default -> List.of();
		};
	}

	boolean isWrapping()
	{
		return storage == Storage.WRAPPER || storage == Storage.DIRECT_WRAPPER || storage == Storage.COMPOSITE;
	}
}
