/*
 * Replacement for the maker's library, written from the project's calls: the event hub of a model.
 * Changes, additions and removals of objects are gathered into a batch, which is handed to the
 * observers at once when no pause is open. While observers run, the batch being delivered is the
 * one the query methods read; changes made meanwhile form the next batch. The observers are handed
 * the batch as its own Events, on which changed(src, what) asks whether the batch holds that change.
 */
package thunderheadeng.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import thunderheadeng.gui.IDomainObject;

public class Events
{
	/** The change sent when an object changed in a way that no more specific change names. */
	public static final Object EVT_GENERAL = EventChannel.EVT_GENERAL;

	private static final Batch EMPTY = new Batch();

	private final List<IEventObserver> d_observers = new ArrayList<>();
	private final List<DomainObserver> d_domainObservers = new ArrayList<>();
	private final Deque<Boolean> d_pauses = new ArrayDeque<>();
	private Batch d_pending = new Batch();
	private volatile Batch d_current = EMPTY;
	private boolean d_firing;

//----------------------------------------
// Recording

	/**
	 * Records that the object changed in the given way and notifies the observers unless paused.
	 * Returns whether the change was new to the batch being gathered.
	 */
	public boolean changed(Object src, Object what)
	{
		boolean isNew;
		synchronized (this)
		{
			isNew = d_pending.changed(src, what);
		}
		flush();
		return isNew;
	}

	/** Records that the object was added to the model. */
	public void added(Object obj)
	{
		synchronized (this)
		{
			d_pending.added(obj);
		}
		flush();
	}

	/** Records that the object was removed from the model. */
	public void removed(Object obj)
	{
		synchronized (this)
		{
			d_pending.removed(obj);
		}
		flush();
	}

//----------------------------------------
// Pausing

	/** Holds notifications back until the matching resume. */
	public void pause()
	{
		pauseUpdates(false);
	}

	/** Holds notifications back until the matching resume; with discard, the changes gathered until then are dropped. */
	public synchronized void pauseUpdates(boolean discard)
	{
		d_pauses.push(discard);
	}

	/** Ends the latest pause; returns whether it was the last one, after which the gathered changes are sent. */
	public boolean resume()
	{
		synchronized (this)
		{
			if (d_pauses.isEmpty())
				return true;
			if (d_pauses.pop())
				d_pending = new Batch();
			if (!d_pauses.isEmpty())
				return false;
		}
		flush();
		return true;
	}

	/** Pauses, until the returned pause is closed. */
	public EventPause openPause(boolean discard)
	{
		pauseUpdates(discard);
		return new EventPause(this);
	}

	private void flush()
	{
		synchronized (this)
		{
			if (d_firing || !d_pauses.isEmpty() || d_pending.isEmpty())
				return;
			d_firing = true;
		}
		try
		{
			while (true)
			{
				synchronized (this)
				{
					if (d_pending.isEmpty() || !d_pauses.isEmpty())
						break;
					d_current = d_pending;
					d_pending = new Batch();
				}
				fireNotification();
			}
		}
		finally
		{
			synchronized (this)
			{
				d_current = EMPTY;
				d_firing = false;
			}
		}
	}

	/** Hands the current batch to the observers. */
	protected void fireNotification()
	{
		List<IEventObserver> observers;
		List<DomainObserver> domainObservers;
		synchronized (this)
		{
			observers = new ArrayList<>(d_observers);
			domainObservers = new ArrayList<>(d_domainObservers);
		}
		Events batch = new Delivered(d_current);
		for (IEventObserver obs : observers)
			if (isObserving(obs))
				obs.update(batch);
		Set<IEventObserver> notified = new LinkedIdentityHashSet<>();
		for (DomainObserver dobs : domainObservers)
			if (!notified.contains(dobs.observer) && dobs.isInterested(d_current) && isObserving(dobs.observer))
			{
				notified.add(dobs.observer);
				dobs.observer.update(batch);
			}
	}

	private synchronized boolean isObserving(IEventObserver obs)
	{
		return d_observers.contains(obs) || d_domainObservers.stream().anyMatch(d -> d.observer == obs);
	}

//----------------------------------------
// Observers

	public synchronized void addObserver(IEventObserver obs)
	{
		d_observers.add(obs);
	}

	public synchronized void removeObserver(IEventObserver obs)
	{
		d_observers.remove(obs);
	}

	/**
	 * Notifies the observer of batches in which an object of the type was added (if onAdded),
	 * removed (if onRemoved), or changed in one of the given ways (in any way when none is given).
	 */
	public synchronized void addObserverInDomain(IEventObserver obs, Class<?> type, boolean onAdded, boolean onRemoved, Object... changes)
	{
		d_domainObservers.add(new DomainObserver(obs, type, onAdded, onRemoved, changes));
	}

	/** Removes every registration of the observer made with addObserverInDomain. */
	public synchronized void removeObserverInDomain(IEventObserver obs)
	{
		d_domainObservers.removeIf(d -> d.observer == obs);
	}

//----------------------------------------
// Queries on the batch being delivered

	/** The changes to objects of the type, leaving out objects of the excluded types. */
	public <T> IEventRecord<T> getEvents(Class<T> type, Class<?>... excluded)
	{
		return new Record<>(d_current, type, excluded, null, null);
	}

	/** The channels of the classes that are the type or its subtypes. */
	@SuppressWarnings("unchecked")
	public <T> Iterable<EventChannel<? extends T>> getAffectedChannels(Class<T> type)
	{
		List<EventChannel<? extends T>> result = new ArrayList<>();
		for (EventChannel<?> ch : d_current.d_channels.values())
			if (type.isAssignableFrom(ch.getObjectType()))
				result.add((EventChannel<? extends T>)ch);
		return result;
	}

	/** The channels of the batch, one for each class of object concerned. */
	public Iterable<EventChannel<?>> getChannels()
	{
		return List.copyOf(d_current.d_channels.values());
	}

	/** Whether an object of the type was added, removed or changed. */
	public boolean isAffected(Class<?> type)
	{
		return getAffectedChannels(type).iterator().hasNext();
	}

	/** Whether the object changed in any way. */
	public boolean isChanged(Object obj)
	{
		EventChannel<?> ch = obj == null ? null : d_current.d_channels.get(obj.getClass());
		return ch != null && ch.d_changes.containsKey(obj);
	}

	/** Whether the object changed in the given way. */
	public boolean isChanged(Object obj, Object what)
	{
		EventChannel<?> ch = obj == null ? null : d_current.d_channels.get(obj.getClass());
		Set<Object> changes = ch == null ? null : ch.d_changes.get(obj);
		return changes != null && changes.contains(what);
	}

//----------------------------------------

	/** An open pause, which resumes the events once when closed. */
	public static class EventPause implements IDomainObject.EventPause
	{
		private Events d_events;

		EventPause(Events events)
		{
			d_events = events;
		}

		@Override
		public void close()
		{
			if (d_events != null)
				d_events.resume();
			d_events = null;
		}
	}

	/** A batch as handed to the observers: changed(src, what) is a query on it, recording nothing. */
	private static class Delivered extends Events
	{
		Delivered(Batch batch)
		{
			((Events)this).d_current = batch;
		}

		@Override
		public boolean changed(Object src, Object what)
		{
			return isChanged(src, what);
		}
	}

	private static class DomainObserver
	{
		final IEventObserver observer;
		final Class<?> type;
		final boolean onAdded, onRemoved;
		final Object[] changes;

		DomainObserver(IEventObserver observer, Class<?> type, boolean onAdded, boolean onRemoved, Object[] changes)
		{
			this.observer = observer;
			this.type = type;
			this.onAdded = onAdded;
			this.onRemoved = onRemoved;
			this.changes = changes;
		}

		boolean isInterested(Batch batch)
		{
			IEventRecord<?> rec = new Record<>(batch, type, new Class<?>[0], null, null);
			return onAdded && rec.hasAddedObjs() || onRemoved && rec.hasRemovedObjs() || rec.hasChangedObjs(changes);
		}
	}

	/** The changes gathered in one batch, by the class of the objects. */
	private static class Batch
	{
		final Map<Class<?>, EventChannel<?>> d_channels = new LinkedHashMap<>();

		@SuppressWarnings("unchecked")
		private <T> EventChannel<T> channel(T obj)
		{
			return (EventChannel<T>)d_channels.computeIfAbsent(obj.getClass(), EventChannel::new);
		}

		/** An object added in the batch is new to the observers as it is: its changes are not listed. */
		boolean changed(Object src, Object what)
		{
			EventChannel<Object> ch = channel(src);
			return !ch.d_added.contains(src) && ch.d_changes.computeIfAbsent(src, k -> new LinkedHashSet<>()).add(what);
		}

		void added(Object obj)
		{
			EventChannel<Object> ch = channel(obj);
			if (!ch.d_removed.remove(obj))
				ch.d_added.add(obj);
		}

		void removed(Object obj)
		{
			EventChannel<Object> ch = channel(obj);
			ch.d_changes.remove(obj);
			if (!ch.d_added.remove(obj))
				ch.d_removed.add(obj);
		}

		boolean isEmpty()
		{
			return d_channels.values().stream().allMatch(EventChannel::isEmpty);
		}
	}

	/** A view of a batch, limited to objects of a type and to accepted objects and changes. */
	private static class Record<T> implements IEventRecord<T>
	{
		private final Batch d_batch;
		private final Class<T> d_type;
		private final Class<?>[] d_excluded;
		private final Predicate<? super T> d_objFilter;
		private final Predicate<Object> d_changeFilter;

		Record(Batch batch, Class<T> type, Class<?>[] excluded, Predicate<? super T> objFilter, Predicate<Object> changeFilter)
		{
			d_batch = batch;
			d_type = type;
			d_excluded = excluded;
			d_objFilter = objFilter;
			d_changeFilter = changeFilter;
		}

		@SuppressWarnings("unchecked")
		private List<EventChannel<T>> channels()
		{
			List<EventChannel<T>> result = new ArrayList<>();
			for (EventChannel<?> ch : d_batch.d_channels.values())
			{
				Class<?> c = ch.getObjectType();
				if (d_type.isAssignableFrom(c) && Arrays.stream(d_excluded).noneMatch(x -> x.isAssignableFrom(c)))
					result.add((EventChannel<T>)ch);
			}
			return result;
		}

		private boolean accept(T obj)
		{
			return d_objFilter == null || d_objFilter.test(obj);
		}

		private Set<Object> changesOf(EventChannel<T> ch, T obj)
		{
			Set<Object> changes = ch.d_changes.get(obj);
			if (d_changeFilter == null || changes == null)
				return changes;
			Set<Object> result = new LinkedHashSet<>();
			for (Object c : changes)
				if (d_changeFilter.test(c))
					result.add(c);
			return result;
		}

		@Override
		public Set<T> getAddedObjs()
		{
			Set<T> result = new LinkedIdentityHashSet<>();
			for (EventChannel<T> ch : channels())
				for (T obj : ch.d_added)
					if (accept(obj))
						result.add(obj);
			return result;
		}

		@Override
		public Set<T> getRemovedObjs()
		{
			Set<T> result = new LinkedIdentityHashSet<>();
			for (EventChannel<T> ch : channels())
				for (T obj : ch.d_removed)
					if (accept(obj))
						result.add(obj);
			return result;
		}

		private Set<T> changed(Predicate<Set<Object>> test)
		{
			Set<T> result = new LinkedIdentityHashSet<>();
			for (EventChannel<T> ch : channels())
				for (T obj : ch.d_changes.keySet())
				{
					Set<Object> changes = changesOf(ch, obj);
					if (!changes.isEmpty() && accept(obj) && test.test(changes))
						result.add(obj);
				}
			return result;
		}

		@Override
		public Set<T> getChangedObjs(Object... changes)
		{
			return changed(c -> changes.length == 0 || Arrays.stream(changes).anyMatch(c::contains));
		}

		@Override
		public Set<T> getChangedNotOfType(Object... changes)
		{
			List<Object> known = Arrays.asList(changes);
			return changed(c -> !known.containsAll(c));
		}

		@Override
		public boolean hasAddedObjs()
		{
			return !getAddedObjs().isEmpty();
		}

		@Override
		public boolean hasRemovedObjs()
		{
			return !getRemovedObjs().isEmpty();
		}

		@Override
		public boolean hasChangedObjs(Object... changes)
		{
			return !getChangedObjs(changes).isEmpty();
		}

		@Override
		public boolean containsChange(Object change)
		{
			return hasChangedObjs(change);
		}

		@Override
		public boolean areChangesExclusiveTo(Object... changes)
		{
			return getChangedNotOfType(changes).isEmpty();
		}

		@Override
		public IEventRecord<T> filterChanges(Predicate<Object> test)
		{
			Predicate<Object> both = d_changeFilter == null ? test : d_changeFilter.and(test);
			return new Record<>(d_batch, d_type, d_excluded, d_objFilter, both);
		}

		@Override
		@SuppressWarnings("unchecked")
		public IEventRecord<T> filter(Predicate<? super T> test)
		{
			Predicate<? super T> both = d_objFilter == null ? test : t -> d_objFilter.test(t) && test.test(t);
			return new Record<>(d_batch, d_type, d_excluded, both, d_changeFilter);
		}

		@Override
		public boolean areChangesOnly()
		{
			return !hasAddedObjs() && !hasRemovedObjs();
		}

		@Override
		public boolean isEmpty()
		{
			return !hasAddedObjs() && !hasRemovedObjs() && !hasChangedObjs();
		}

		@Override
		public boolean isModified()
		{
			return !isEmpty();
		}
	}
}
