/*
 * Tests property events and undo. Obj keeps its properties in a PropertySet reached through DEFS,
 * and SIZE is an integer property stored there with default 1. Each change made through DEFS to an
 * object with a Mediator domain is delivered to the mediator's observers as its own batch. While
 * events are paused, changes and additions collect into one batch that resume delivers.
 * UndoFramework captures restore operations in a session and runs them for undo and redo, each run
 * yielding the operation for the opposite direction.
 */
package thunderheadeng.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import thunderheadeng.gui.ADomainObject;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.framework.property.PropertyDefsFramework;

class EventsTest
{
	static class Obj extends ADomainObject<Mediator>
	{
		final PropertySet d_props = new PropertySet();
	}

	static final PropertyDefsFramework<Mediator, Obj> DEFS = new PropertyDefsFramework<>(
		new PropertyDefsFramework.ICallback<Mediator, Obj>()
		{
			public UndoFramework.UndoOp getUndoRestoreProp(Mediator md, Obj obj, Collection<? extends TypedProp<?>> props) { return null; }
			public UndoFramework.UndoOp getUndoRestoreAll(Mediator md, Obj obj) { return null; }
			public <T> T getObjValue(Obj obj, TypedProp<T> prop) { return DEFS.get(obj, prop).get(); }
			public <T> void setObjValue(Obj obj, TypedProp<T> prop, T value) { DEFS.set(obj, prop, value); }
			public void propAdded(PropertyDefsFramework<Mediator, ? extends Obj> props, TypedProp<?> prop) {}
		}, Obj.class, PropertyDefsFramework.serializedOnly(o -> o.d_props, null));

	static final TypedProp<Integer> SIZE = TypedProps.build("Obj.SIZE", 1).attrStoreAsPlainOldData(DEFS).attrFinish();

	@Test
	void propertyChangesReachObserversInBatches()
	{
		Mediator md = new Mediator();
		Obj a = new Obj(), b = new Obj(), c = new Obj();
		// c gets no domain; it enters the events only through the explicit added call below.
		a.setDomain(md);
		b.setDomain(md);
		List<IEventRecord<Obj>> seen = new ArrayList<>();
		List<Boolean> bChanged = new ArrayList<>(); // asked of each delivered batch, recording nothing
		md.getEvents().addObserver(events -> {
			seen.add(events.getEvents(Obj.class));
			bChanged.add(events.changed(b, SIZE));
		});

		assertTrue(DEFS.set(a, SIZE, 2));
		assertEquals(1, seen.size());
		assertEquals(Set.of(a), seen.get(0).getChangedObjs(SIZE));
		assertEquals(2, DEFS.get(a, SIZE).get());
		DEFS.set(a, SIZE, 2); // no change, no event
		assertEquals(1, seen.size());

		// While paused, the two sets and the addition of c deliver nothing. resume returns true
		// and hands them over as a single batch.
		md.getEvents().pause();
		DEFS.set(a, SIZE, 3);
		DEFS.set(b, SIZE, 4);
		md.getEvents().added(c);
		assertEquals(1, seen.size());
		assertTrue(md.getEvents().resume());
		assertEquals(2, seen.size());
		IEventRecord<Obj> batch = seen.get(1);
		assertEquals(Set.of(a, b), batch.getChangedObjs(SIZE));
		assertEquals(Set.of(c), batch.getAddedObjs());
		// The batch holds an addition as well as changes; filtering it down to a leaves a change
		// only.
		assertFalse(batch.areChangesOnly());
		assertTrue(batch.filter(o -> o == a).areChangesOnly());
		assertEquals(List.of(false, true), bChanged);
	}

	@Test
	void undoAndRedoRestoreAPropertyChange()
	{
		Mediator md = new Mediator();
		Obj a = new Obj();
		a.setDomain(md);
		UndoFramework undo = new UndoFramework(md.getEvents(), (obj, props) -> restoreOp((Obj)obj));
		// Closing the session commits one undo step named Resize. The restore entry goes in before
		// the set, so it captures SIZE at 1.
		try (UndoFramework.UndoSession s = undo.begin("Resize"))
		{
			s.insertUndoEntry_propRestore(a, List.of(SIZE));
			DEFS.set(a, SIZE, 5);
		}
		assertEquals(List.of("Resize"), undo.getUndoNames());
		// Undo runs the op captured at 1. The op it returns, captured at 5 just before it set 1,
		// becomes the redo step.
		undo.undo();
		assertEquals(1, DEFS.get(a, SIZE).get());
		assertEquals(List.of("Resize"), undo.getRedoNames());
		undo.redo();
		assertEquals(5, DEFS.get(a, SIZE).get());
		assertTrue(undo.canUndo() && !undo.canRedo());
		// begin and end can also be called directly; this entry captures SIZE at 5 before the set
		// to 7.
		undo.begin("Failed").insertUndoEntry_propRestore(a, List.of(SIZE));
		DEFS.set(a, SIZE, 7);
		undo.end(false); // not committed: reversed and dropped
		assertEquals(5, DEFS.get(a, SIZE).get());
		assertEquals(List.of("Resize"), undo.getUndoNames());
	}

	/** Restores SIZE to its present value; performing it returns the step back. */
	private static UndoFramework.UndoOp restoreOp(Obj obj)
	{
		// val is read when restoreOp is called, not when the op runs. Running the op first builds
		// the op for the value present at that moment, so undoing from 5 captures 5 before setting
		// 1.
		int val = DEFS.get(obj, SIZE).get();
		return () -> {
			UndoFramework.UndoOp back = restoreOp(obj);
			DEFS.set(obj, SIZE, val);
			return back;
		};
	}
}
