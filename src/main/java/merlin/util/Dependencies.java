package merlin.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import merlin.actions.Undo;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.scenario.Scenario;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.DepSnapshot;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.InfiniteUrn;
import thunderheadeng.util.stat.Urn;

public class Dependencies {

	/**
	 * Enumerates all references from an object tree to IMerlinObjs.
	 */
	public static void getObjReferences(MerlinData md, Predicate<? super Scenario> scenarios, Predicate<? super IMerlinObj> referencedTest, DepSnapshot.RefConsumer<? super IMerlinObj,? super IMerlinObj> references) {
		// An always-true class predicate reduces the type check in toPredicate to an instanceof
		// test.
		getObjReferences(md, scenarios, Predicates.alwaysTrue(), referencedTest, references);
	}

	/**
	 * Builds a set of references to IMerlinObjs from an object tree.
	 */
	public static <T extends IMerlinObj> LinkedIdentityHashSet<T> getObjReferences(MerlinData md, Predicate<? super Scenario> scenarios, Class<T> type, Predicate<? super T> referencedTest){
		LinkedIdentityHashSet<T> result = new LinkedIdentityHashSet<>();
		// The class filter admits only subclasses of T, which the casts to T depend on.
		getObjReferences(md, scenarios, t -> type.isAssignableFrom(t), o -> referencedTest.test((T) o), (src, link, target) -> result.add((T) target));
		return result;
	}

	/**
	 * Enumerates all references to objects of type <T> in a MerlinData.
	 */
	public static <T> void getObjReferences(MerlinData md, Predicate<? super Scenario> scenarios, Class<T> type, Predicate<? super T> referencedTest, DepSnapshot.RefConsumer<? super IMerlinObj, ? super T> references) {
		getObjReferences(md, scenarios, t -> type.isAssignableFrom(t), o -> referencedTest.test((T) o), (src, link, target) -> references.accept(src, link, (T) target));
	}

	/**
	 * Converts a pair of predicates over Classes and instances to a predicate over Objects.
	 * @param types A predicate over IMerlinObj classes.
	 * @param referencedTest A predicate over IMerlinObj instances.
	 * @return A predicate over Objects. Only IMerlinObjs satisfying both predicates will be used.
	 */
	private static Predicate<Object> toPredicate(Predicate<Class<? extends IMerlinObj>> types, Predicate<? super IMerlinObj> referencedTest) {
		// Known-constant predicates are collapsed so that no per-object class lookup is done for
		// them.
		Predicate<Object> typeTest = Predicates.alwaysTrue(types) ? o -> o instanceof IMerlinObj :
				Predicates.alwaysFalse(types) ? Predicates.alwaysFalse() :
						o -> o instanceof IMerlinObj && types.test(((IMerlinObj)o).getClass());
		Predicate<Object> objTest = Predicates.alwaysTrue(referencedTest) ? Predicates.alwaysTrue() :
			Predicates.alwaysFalse(referencedTest) ? Predicates.alwaysFalse() :
				o -> referencedTest.test((IMerlinObj)o);
		return Predicates.and(typeTest, objTest);
	}

	/**
	 *
	 * Enumerates all references from an object tree to IMerlinObjs.
	 * @param md A MerlinDat
	 * @param scenarios A predicate over scenarios. Scenarios satisfying this predicate will be evaluated.
	 * @param types A predicate over Classes. The classes must be Objs. Only instaces of the classes satisfying this predicate will be used.
	 * @param referencedTest A predicate over IMerlinObjs. Only instances satisfying this predicate will be used.
	 * @param references A RefConsumer that receives each reference found.
	 */
	public static void getObjReferences(MerlinData md, Predicate<? super Scenario> scenarios, Predicate<Class<? extends IMerlinObj>> types,
			Predicate<? super IMerlinObj> referencedTest, DepSnapshot.RefConsumer<? super IMerlinObj, ? super IMerlinObj> references) {
		Predicate<Object> test = toPredicate(types, referencedTest);
		MerlinDepSnapshot deps = new MerlinDepSnapshot(md, scenarios, test);
		// Every child of md is a root here, whereas the sourceObjs overload snapshots only what is
		// reachable from the given objects.
		deps.start(md, md.getChildren());
		// The same combined test is passed both to the snapshot and to the query, so only objects
		// it accepts are reported.
		deps.getObjReferences(IMerlinObj.class, IMerlinObj.class, test, references);
	}

	/**
	 * Enumerates all references to objects of type <T> reachable from a given collection of objects.
	 * @param md A MerlinData.
	 * @param scenarios A predicate over scenarios. Scenarios satisfying this predicate will be evaluated.
	 * @param sourceObjs A collection of IMerlinObjs. Only objects reachable from this collection will be used.
	 * @param type A Class. The class must be an IMerlinObj. Only instaces of the class satisfying this predicate will be used.
	 * @param referencedTest A predicate over IMERLinObjs. Only instances satisfying this predicate will be used.
	 * @param references A RefConsumer that receives each reference found.
	 */
	public static <T extends IMerlinObj> void getObjReferences(MerlinData md, Predicate<? super Scenario> scenarios,
			Collection<? extends IMerlinObj> sourceObjs, Class<T> type, Predicate<? super T> referencedTest, DepSnapshot.RefConsumer<? super IMerlinObj, ? super T> references) {
		getObjReferences(md, scenarios, sourceObjs, t -> type.isAssignableFrom(t), o -> referencedTest.test((T) o), (src, link, target) -> references.accept(src, link, (T) target));
	}

	/**
	 * Enumerates all objects and values reachable from a given collection of objects.
	 *
	 * @param md A MerlinData.
	 * @param scenarios A predicate over scenarios. Scenarios satisfying this predicate will be evaluated.
	 * @param sourceObjs A collection of IMerlinObjs. Only objects reachable from this collection will be used.
	 * @param types A predicate over Classes. The classes must be IMerlinObjs. Only instaces of the classes satisfying this predicate will be used.
	 * @param referencedTest A predicate over IMerlinObjs. Only instances satisfying this predicate will be used.
	 * @param references A RefConsumer that receives each reference found.
	 */
	public static void getObjReferences(MerlinData md, Predicate<? super Scenario> scenarios,
			Collection<? extends IMerlinObj> sourceObjs, Predicate<Class<? extends IMerlinObj>> types,
			Predicate<? super IMerlinObj> referencedTest, DepSnapshot.RefConsumer<? super IMerlinObj, ? super IMerlinObj> references) {
		Predicate<Object> test = toPredicate(types, referencedTest);
		MerlinDepSnapshot deps = new MerlinDepSnapshot(md, scenarios, test);
		// Only objects reachable from sourceObjs are traversed. An empty collection yields no
		// references.
		deps.takeSnapshot(sourceObjs);
		deps.getObjReferences(IMerlinObj.class, IMerlinObj.class, test, references);
	}

	/**
	 * Constructs a new {@link DepCallback} that uses a specified property as a dependency.
	 * @param prop The property to use as a dependency.
	 * @param link The strength of the dependency.
	 * @param refType The static type of the (possible) value of the dependency.
	 * @param streamRefs A StreamRefs that returns the extant value of the dependency.
	 * @param replFilter A Predicate that filters potential replacements based on the extant value of the dependency.
	 * @param replaceRef A ReplaceDependencyVal that computes the replaced value of the dependency.
	 * @return A DepCallback.
	 */
	public static <SrcT extends IMerlinObj,ValT, RefT> DepCallback<MerlinData, SrcT, ValT, RefT> newDependency(TypedProp<ValT> prop,
			DLink link, Class<RefT> refType,
			DepCallback.StreamRefs<MerlinData,SrcT,ValT, RefT> streamRefs, Predicate<? super RefT> replFilter,
			DepCallback.ReplaceDependencyVal<MerlinData,SrcT,ValT, RefT> replaceRef){
		// The fixed filter is wrapped so that it ignores md and src. A null filter stays null,
		// meaning no filter is supplied.
		return newDependency(prop, link, refType, streamRefs,
				replFilter != null ? (MerlinData md, SrcT o) -> replFilter : null,
						replaceRef);
	}

	/**
	 * Accepts a raw Class, so refType need not be typed as Class<RefT>. The _extant argument is
	 * not read here.
	 */
	public static <SrcT extends IMerlinObj,ValT, RefT> DepCallback<MerlinData, SrcT, ValT, RefT> newDependencyGeneric(TypedProp<ValT> prop,
			DLink link, Class refType, RefT _extant,
			DepCallback.StreamRefs<MerlinData,SrcT,ValT, RefT> streamRefs, DepCallback.GetReplacementFilter<MerlinData,SrcT,RefT> getReplFilter,
			DepCallback.ReplaceDependencyVal<MerlinData,SrcT,ValT, RefT> replaceRef){
		return newDependency(prop, link, refType, streamRefs,
				getReplFilter,
						replaceRef);
	}

	/**
	 * Constructs a new {@link DepCallback} that uses a specified property as a dependency.
	 * @param prop The property to use as a dependency.
	 * @param link The strength of the dependency.
	 * @param refType The static type of the (possible) value of the dependency.
	 * @param streamRefs A StreamRefs that returns the extant value of the dependency.
	 * @param getReplFilter A GetReplacementFilter that constructs a Predicate that filters potential replacements based on the extant value of the dependency and the source of the dependency.
	 * @param replaceRef A ReplaceDependencyVal that computes the replaced value of the dependency.
	 * @return A DepCallback.
	 */
	public static <SrcT extends IMerlinObj,ValT, RefT> DepCallback<MerlinData, SrcT, ValT, RefT> newDependency(TypedProp<ValT> prop,
			DLink link, Class<RefT> refType,
			DepCallback.StreamRefs<MerlinData,SrcT,ValT, RefT> streamRefs, DepCallback.GetReplacementFilter<MerlinData,SrcT,RefT> getReplFilter,
			DepCallback.ReplaceDependencyVal<MerlinData,SrcT,ValT, RefT> replaceRef){

		assert prop != null;
		return new DepCallback<>(link, refType, streamRefs,
				getReplFilter, new DepCallback.ReplaceDep<>(
						(MerlinData md, SrcT src) -> {//get orig val
							// The getter assumes the property is present on src. With assertions
							// disabled, an absent value yields null.
							PropValue<ValT> oval =  src.getWithDetails(prop);
							assert oval.isPresent();/*we should not have a dependency this is not applicable to*/
							return oval.orElse(null);
						},
						(MerlinData md, SrcT src, ValT oval) -> defaultUndoPropRestore(md, src, prop),
						(MerlinData md, SrcT src, ValT nval) -> src.set(prop, nval),
						replaceRef));
	}

	public static <T> void defaultUndoPropRestore(MerlinData md, IMerlinObj src, TypedProp<T> prop) {
		Undo.insertUndoEntry_propRestore(md, src, prop);
	}

	/**
	 * Constructs a new {@link DepCallback} that uses a specified property of type RefT as a dependency.
	 * @param prop The property to use as a dependency.
	 * @param link The strength of the dependency.
	 * @param refType The type of the (possible) value of the dependency.
	 * @param replacementFilter A Predicate that filters potential replacements from the extant value of the dependency.
	 * @return A DepCallback.
	 */
	public static <SrcT extends IMerlinObj, RefT> DepCallback<MerlinData,SrcT,RefT,RefT> newDependencyAsValue(TypedProp<RefT> prop,
			DLink link, Class<RefT> refType, Predicate<? super RefT> replacementFilter){
		return newDependency(prop, link, refType,
				(MerlinData md, SrcT src, RefT val) -> Stream.of(val),
				replacementFilter,
				(MerlinData md, SrcT src, RefT val, RefT old, RefT replacement) -> {
					// The whole property value is the single reference, so the value being
					// replaced must be old itself.
					assert val == old;
					return replacement;
				});
	}

	/**
	 * Constructs a new {@link DepCallback} that uses a property that is a set of objects of type RefT as dependencies.
	 * @param prop The property to use as a dependency.
	 * @param link The strength of the dependency.
	 * @param refType The type of the (possible) elements of value of the dependency.
	 * @param replacementFilter A Predicate that filters potential replacements from all extant elements of value of the dependency.
	 * @return A DepCallback.
	 */
	public static <SrcT extends IMerlinObj, RefT> DepCallback<MerlinData,SrcT,Set<RefT>,RefT> newDependencyInSet(TypedProp<Set<RefT>> prop, DLink link,
			Class<RefT> refType, Predicate<? super RefT> replacementFilter){

		return newDependency(prop, link, refType,
				(MerlinData md, SrcT src, Set<RefT> val) -> val.stream(),
				replacementFilter,
				(MerlinData md, SrcT src, Set<RefT> val, RefT old, RefT replacement) -> replaceSetValue(val, old, replacement));

	}

	/** Replaces the value old in a set property with the value replacement.
	 * If replacement is null then old is removed from the set.
	 * If the new value is empty Collections.emptySet() is used.
	 * @param prop The property to modify.
	 * @param src The IMerlinObj the property belongs to.
	 * @param old The value to be replaced.
	 * @param replacement The replacement value.
	 */
	public static <T> boolean replaceSetValue(TypedProp<Set<T>> prop, IMerlinObj src, T old, T replacement) {
		PropValue<Set<T>> val = src.getWithDetails(prop);
		// Returns false without touching the property when it is absent, null, or does not contain
		// old. A null replacement then removes old.
		if (val.isPresentAndNonNull() && val.get().contains(old)) {
			Set<T> objs = replaceSetValue(src.getWithDetails(prop).asOption().orElse(Collections.emptySet()), old, replacement);
			src.set(prop, objs);
			return true;
		}

		return false;
	}

	public static <T> Set<T> replaceSetValue(Set<T> val, T old, T replacement) {
		// The copy compares by identity, so old is removed only if that exact instance is in the
		// set.
		Set<T> objs = new LinkedIdentityHashSet<>(val);
		// nothing removed and nothing to add: the original set is unchanged
		if(!objs.remove(old) && replacement == null){
			return val;
		}

		// If old was absent, a non-null replacement is still added, so the result can grow without
		// anything being replaced.
		if (replacement != null) {
			objs.add(replacement);
		}

		// Empty and single-element results are normalized to the immutable Collections forms.
		// Larger results stay as the mutable identity set.
		if (objs.isEmpty()) {
			objs = Collections.emptySet();
		} else if (objs.size() == 1) {
			objs = Collections.singleton(objs.iterator().next());
		}
		return objs;
	}

	/**
	 * Constructs a new {@link DepCallback} that uses a property that is an {@link IUrn} of objects of type RefT as dependencies.
	 * @param prop The property to use as a dependency.
	 * @param link The strength of the dependency.
	 * @param refType The type of the (possible) elements of object of the IUrn returned from the property.
	 * @param replacementFilter A Predicate that filters potential replacements from all extant elements of the object of the IUrn returned from the dependency.
	 * @return A DepCallback.
	 */
	public static <SrcT extends IMerlinObj, RefT> DepCallback<MerlinData,SrcT,IUrn<RefT>,RefT> newDependencyInUrn(TypedProp<IUrn<RefT>> prop, DLink link,
			Class<RefT> refType, Predicate<? super RefT> replacementFilter){

		return newDependency(prop, link, refType,
				(MerlinData md, SrcT src, IUrn<RefT> urn) -> urn.stream(),
				replacementFilter,
				(MerlinData md, SrcT src, IUrn<RefT> val, RefT old, RefT replacement) -> replaceUrnValue(val, old, replacement));

	}

	/**
	 * Replaces an value old in an IUrn dependency with a value replacement.
	 * @param prop The property to use containing the IUrn with old.
	 * @param src The IMerlinObj to which the property belongs.
	 * @param old The value to be replaced.
	 * @param repl The replacement value.
	 * @return True if old was in the IUrn and was replaced.
	 */
	public static <T> boolean replaceUrnValue(TypedProp<IUrn<T>> prop, IMerlinObj src, T old, T repl) {
		IUrn<T> prev = src.get(prop);
		IUrn<T> result = replaceUrnValue(prev, old, repl);
		// The identity comparison works because replaceUrnValue returns the argument itself only
		// when old was absent.
		if (result == prev) {
			return false;
		}
		src.set(prop, result);
		return true;
	}

	public static <T> IUrn<T> replaceUrnValue(IUrn<T> urn, final T old, final T repl) {
		// Returns the same instance when old is not a key, which the property overload relies on
		// to report "no change".
		Map<T, Double> oldDists = urn.getWeights();
		if (!oldDists.containsKey(old)) {
			return urn;
		}

		Map<T, Double> dists = new LinkedIdentityHashMap<>(oldDists.size());
		Double toDistribute = null;

		// Only a repl that already holds nonzero weight counts as present, so a zero-weight repl
		// is treated as new and simply takes over old's weight.
		boolean containsRepl = repl != null && oldDists.containsKey(repl) && oldDists.get(repl) != 0.0;

		for (Map.Entry<T, Double> entry : oldDists.entrySet()) {
			// Zero-weight entries are dropped from the result, so even an untouched entry set
			// comes back as a new urn whenever old itself was present.
			if (entry.getValue() == 0) {
				continue;
			}
			// Keys are matched by identity, consistent with the LinkedIdentityHashMap built for
			// the result.
			if (entry.getKey() == old) {
				// A fresh repl inherits old's weight in place. Otherwise, when repl is null or
				// already weighted, old's weight is held back to be given away after the loop.
				if (repl != null && !containsRepl) {
					dists.put(repl, entry.getValue());
				} else{
					toDistribute = entry.getValue();
				}
				continue;
			}
			dists.put(entry.getKey(), entry.getValue());
		}

		// This happens when old held all the nonzero weight and nothing took it over, e.g.
		// removing the only weighted choice with a null repl.
		if (dists.isEmpty()) {
			return new Urn<>(); // zero allowable choices, return empty urn
		}

		// The held-back weight goes to the existing repl. For example, replacing a with b in
		// {a:0.5, b:0.3, c:0.2} gives {b:0.8, c:0.2}.
		if (containsRepl && toDistribute != null) {
			dists.merge(repl, toDistribute, Double::sum);
		} else if(toDistribute != null){
			//distribute toDistribute among remaining items
			double toDist = toDistribute / dists.size();
			dists.replaceAll((v,d) -> d + toDist);
		}

		return new InfiniteUrn<>(dists);
	}


	/**
	 * Constructs a new {@link DepCallback} that uses an array property of objects of type RefT as dependencies.
	 * @param prop The property to use as a dependency.
	 * @param link The strength of the dependency.
	 * @param refType The type of the (possible) elements of the array returned from the property.
	 * @param replacementFilter A Predicate that filters potential replacements from all extant elements of the array returned from the dependency.
	 * @param compress If true and after a replacement all elements of the array are identical, the array is reduced to length 1.
	 * @return A DepCallback.
	 */
	public static <SrcT extends IMerlinObj, RefT> DepCallback<MerlinData,SrcT,RefT[],RefT> newDependencyInArray(TypedProp<RefT[]> prop, DLink link,
			Class<RefT> refType, Predicate<? super RefT> replacementFilter, boolean compress){

		return newDependency(prop, link, refType,
				(MerlinData md, SrcT src, RefT[] val) -> Stream.of(val),
				replacementFilter,
				(MerlinData md, SrcT src, RefT[] val, RefT old, RefT replacement) -> replaceArrayValue(val, old, replacement, compress));

	}

	/**
	 * Replaces an value old in an Array property with a value replacement.
	 * @param arr The array containing old.
	 * @param old The value to be replaced.
	 * @param repl The replacement value.
	 * @param compress If true, if all values of the array are uniform (== comparison) the new array will be sized 1.
	 * @return The new array.
	 */
	public static <T> T[] replaceArrayValue(T[] arr, final T old, final T repl, boolean compress) {
		// The copy keeps the caller's array unchanged. The list view from Arrays.asList writes
		// through to newArr.
		final T[] newArr = Arrays.copyOf(arr, arr.length);
		// Elements are matched by identity, and a null repl leaves null slots in place of old.
		Arrays.asList(newArr).replaceAll(m -> m == old ? repl : m);
		// For example, replacing b with a in [a, b] gives [a, a], which compresses to [a]. A
		// length-1 result is never compressed further.
		if (compress && newArr.length > 1 && MerlinUtil.isUniform(newArr, (m1, m2) -> m1 == m2)) {
			return	Arrays.copyOf(newArr, 1);
		}
		return newArr;
	}

	/**
	 * A DepCallback that returns the extant value of a generated "Contained-By" dependency.
	 */
	public static final <SrcT, RefT> DepCallback<MerlinData, SrcT, RefT, RefT> newDependencyContainedBy(Class<RefT> refType){
		// The null filter and null replacer make this link reportable but not replaceable. The
		// cast selects the Predicate overload of the constructor.
		return new DepCallback<>(DLink.CONTAINED_BY, refType,
				(MerlinData md, SrcT src, RefT val) -> Stream.of(val),
				(Predicate<RefT>) null, null);
	}

	/**
	 * A DepCallback that returns the extant value of a strong dependency which cannot be replaced.
	 */
	public static final <SrcT, RefT> DepCallback<MerlinData, SrcT, RefT, RefT> newDependencyNoReplace(Class<RefT> refType){
		// STRONG with no filter or replacer, so the reference can be enumerated but never
		// substituted.
		return new DepCallback<>(DLink.STRONG, refType,
				(MerlinData md, SrcT src, RefT val) -> Stream.of(val),
				(Predicate<RefT>) null, null);
	}
}
