/*
 * Replacement for the maker's library, written from the project's calls: undo and redo stacks.
 * Operations inserted between begin and end form one entry. Undoing an entry performs its
 * operations in reverse order; each returns the operation that reverses it, and those form the
 * redo entry (and the other way round). Each change of the stacks is reported to the event hub
 * as a change of the UndoStatus.
 */
package thunderheadeng.gui.framework;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.function.BiFunction;

import thunderheadeng.util.Events;
import thunderheadeng.util.TypedProp;

public class UndoFramework
{
	/** A step that can be performed and returns the step that reverses it. */
	public interface UndoOp
	{
		UndoOp perform();

		/** Whether the step changes the model itself, rather than only the view of it. */
		default boolean isMajor()
		{
			return false;
		}
	}

	/** A step given as the two actions that undo and redo it. */
	public static class CustomOp implements UndoOp
	{
		private final Runnable d_perform, d_reverse;

		public CustomOp(Runnable perform, Runnable reverse)
		{
			d_perform = perform;
			d_reverse = reverse;
		}

		@Override
		public UndoOp perform()
		{
			d_perform.run();
			return new CustomOp(d_reverse, d_perform);
		}

		@Override
		public boolean isMajor()
		{
			return true;
		}
	}

	/** The source of the events that report changes of the stacks. */
	public static class UndoStatus
	{
	}

	/** An open entry, ended when closed. */
	public class UndoSession implements AutoCloseable
	{
		private boolean d_open = true;

		/** Adds the step that restores the given properties of the object to their present values. */
		public void insertUndoEntry_propRestore(Object obj, Collection<? extends TypedProp<?>> props)
		{
			insert(d_propRestore.apply(obj, props));
		}

		@Override
		public void close()
		{
			if (d_open)
				end();
			d_open = false;
		}
	}

	private record Entry(String name, List<UndoOp> ops)
	{
		boolean isMajor()
		{
			return ops.stream().anyMatch(UndoOp::isMajor);
		}
	}

	private final Events d_events;
	private final BiFunction<Object, Collection<? extends TypedProp<?>>, UndoOp> d_propRestore;
	private final UndoStatus d_status = new UndoStatus();
	private final Deque<Entry> d_undo = new ArrayDeque<>();
	private final Deque<Entry> d_redo = new ArrayDeque<>();
	private Entry d_open;
	private int d_depth;
	private boolean d_performing;
	private int d_maxSize = 50;

	/**
	 * Stacks that report to the event hub; propRestore makes the step that restores properties of
	 * an object to their present values.
	 */
	public UndoFramework(Events events, BiFunction<Object, Collection<? extends TypedProp<?>>, UndoOp> propRestore)
	{
		d_events = events;
		d_propRestore = propRestore;
	}

	/** Opens an entry; nested sessions add to the outermost one. */
	public UndoSession begin(String name)
	{
		if (d_depth++ == 0)
			d_open = new Entry(name, new ArrayList<>());
		return new UndoSession();
	}

	/** Ends the latest session; the outermost puts its entry on the undo stack if it holds any step. */
	public void end()
	{
		if (d_depth == 0 || --d_depth > 0)
			return;
		Entry entry = d_open;
		d_open = null;
		if (!entry.ops().isEmpty())
		{
			push(d_undo, entry);
			d_redo.clear();
			fireStatus();
		}
	}

	/**
	 * Ends the latest session as end() does; with commit false, the outermost entry is not kept:
	 * its steps are performed latest first, reversing what they recorded, and dropped.
	 */
	public void end(boolean commit)
	{
		if (commit || d_depth != 1)
		{
			end();
			return;
		}
		d_depth = 0;
		Entry entry = d_open;
		d_open = null;
		d_events.pause();
		try
		{
			perform(entry, new ArrayList<>());
		}
		finally
		{
			d_events.resume();
		}
	}

	/** Adds a step to the open entry, or makes it an entry of its own. Steps made while undoing or redoing are ignored. */
	public void insert(UndoOp op)
	{
		if (d_performing)
			return;
		if (d_open != null)
			d_open.ops().add(op);
		else
		{
			push(d_undo, new Entry("", new ArrayList<>(List.of(op))));
			d_redo.clear();
			fireStatus();
		}
	}

	public boolean canUndo()
	{
		return !d_undo.isEmpty();
	}

	public boolean canRedo()
	{
		return !d_redo.isEmpty();
	}

	/** Undoes the latest entry; returns whether it changed the model itself. */
	public boolean undo()
	{
		return move(d_undo, d_redo);
	}

	/** Redoes the latest undone entry; returns whether it changed the model itself. */
	public boolean redo()
	{
		return move(d_redo, d_undo);
	}

	/** The names of the entries that can be undone, latest first. */
	public List<String> getUndoNames()
	{
		return d_undo.stream().map(Entry::name).toList();
	}

	/** The names of the entries that can be redone, latest first. */
	public List<String> getRedoNames()
	{
		return d_redo.stream().map(Entry::name).toList();
	}

	/** Limits the number of entries kept for undo. */
	public void setMaxSize(int maxSize)
	{
		d_maxSize = Math.max(maxSize, 1);
		while (d_undo.size() > d_maxSize)
			d_undo.removeLast();
		fireStatus();
	}

	public void clear()
	{
		d_undo.clear();
		d_redo.clear();
		fireStatus();
	}

	private boolean move(Deque<Entry> from, Deque<Entry> to)
	{
		if (from.isEmpty())
			return false;
		Entry entry = from.pop();
		List<UndoOp> reverse = new ArrayList<>();
		d_events.pause();
		try
		{
			perform(entry, reverse);
		}
		finally
		{
			push(to, new Entry(entry.name(), reverse));
			fireStatus();
			d_events.resume();
		}
		return entry.isMajor();
	}

	/** Performs the steps of the entry, latest first, adding the steps that reverse them; steps inserted meanwhile are ignored. */
	private void perform(Entry entry, List<UndoOp> reverse)
	{
		d_performing = true;
		try
		{
			for (int i = entry.ops().size() - 1; i >= 0; i--)
			{
				UndoOp inverse = entry.ops().get(i).perform();
				if (inverse != null)
					reverse.add(inverse);
			}
		}
		finally
		{
			d_performing = false;
		}
	}

	private void push(Deque<Entry> stack, Entry entry)
	{
		stack.push(entry);
		while (stack.size() > d_maxSize)
			stack.removeLast();
	}

	private void fireStatus()
	{
		d_events.changed(d_status, Events.EVT_GENERAL);
	}
}
