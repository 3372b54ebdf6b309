/*
 * Builds a small tree of Holder dependents that point at Target objects and takes a DepSnapshot
 * from its root. Each Holder reports its single reference through the shared callback CB. The test
 * expects the snapshot to list both depended-on targets and to find both children as dependents of
 * doomed. Replacing doomed through each of its dependencies then rewrites every holder that
 * pointed at it.
 */
package thunderheadeng.dependencies;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class DepSnapshotTest
{
	static class Target {}

	static class Holder implements IDirectDependent<Object>
	{
		Target d_ref;
		List<Holder> d_children = List.of();

		Holder(Target ref)
		{
			d_ref = ref;
		}

		@Override
		public void takeDepSnapshot(DepList<Object> deps)
		{
			deps.add(this, d_ref, CB);
		}
	}

	/**
	 * The getter reads d_ref and the setter writes it. The merge step keeps the current value
	 * unless it equals the one being replaced (val == old), in which case it yields the
	 * replacement.
	 */
	static final DepCallback<Object, Holder, Target, Target> CB = new DepCallback<>(DLink.WEAK, Target.class,
		(md, src, val) -> Stream.of(val), (Predicate<Target>)null,
		new DepCallback.ReplaceDep<>((md, src) -> src.d_ref, (md, src, val) -> {}, (md, src, val) -> src.d_ref = val,
			(md, src, val, old, repl) -> val == old ? repl : val));

	@Test
	void replacesADeletedReferentInEveryDependent()
	{
		Target doomed = new Target(), kept = new Target(), replacement = new Target();
		Holder root = new Holder(kept);
		Holder child1 = new Holder(doomed), child2 = new Holder(doomed);
		root.d_children = List.of(child1, child2);

		// The empty anonymous subclass is needed to instantiate DepSnapshot here; the predicate
		// passed returns true for every object.
		DepSnapshot<Object> snap = new DepSnapshot<>(null, o -> true) {};
		snap.takeSnapshot(List.of(root));
		assertEquals(Set.of(kept, doomed), snap.getAllDirectDependedOn());
		assertEquals(Set.of(child1, child2), snap.getAncestors(Holder.class, doomed));

		for (Dependency<Object, ?, Object, Object> dep : snap.getDependents(doomed))
		{
			assertTrue(dep.supportsNullReplacement());
			// Each dependency swaps its holder's d_ref from doomed to replacement. root is not
			// among doomed's dependents, so it keeps kept.
			dep.replaceDependency(null, doomed, replacement);
		}
		assertSame(replacement, child1.d_ref);
		assertSame(replacement, child2.d_ref);
		assertSame(kept, root.d_ref);
	}
}
