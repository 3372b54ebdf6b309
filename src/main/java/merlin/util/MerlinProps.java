package merlin.util;

import java.lang.ref.WeakReference;
import java.util.LinkedHashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * A bag of settings of a tool or panel (e.g. the occupant being placed) that tells its observers
 * which of its settings changed. Changes made while paused are sent together on resume; lock()
 * keeps a change from re-entering while observers react to another one.
 */
public class MerlinProps extends Observable
{
	private int d_pauseCount = 0;
	private boolean d_locked = false;
	private final Set<Object> d_pendingChanges = new LinkedHashSet<>();
	/**
	 * The changes being sent to the observers (empty outside a notification).
	 */
	private Set<Object> d_firedChanges = Set.of();

	/**
	 * Takes the lock; returns false, leaving it held by its owner, if it is already held.
	 */
	public boolean lock()
	{
		if (d_locked) return false;
		d_locked = true;
		return true;
	}

	public void release()
	{
		d_locked = false;
	}

	public void pause()
	{
		++d_pauseCount;
	}

	public void resume()
	{
		if (d_pauseCount > 0 && --d_pauseCount == 0) fire();
	}

	/**
	 * Records the change and, unless paused, tells the observers.
	 */
	protected void firePropChanged(Object change)
	{
		d_pendingChanges.add(change);
		if (d_pauseCount == 0) fire();
	}

	private void fire()
	{
		if (d_pendingChanges.isEmpty()) return;
		Set<Object> changes = new LinkedHashSet<>(d_pendingChanges);
		d_pendingChanges.clear();
		Set<Object> outer = d_firedChanges;
		d_firedChanges = changes;
		try
		{
			setChanged();
			notifyObservers(changes.toArray());
		}
		finally
		{
			d_firedChanges = outer;
		}
	}

	/**
	 * Whether one of the given changes is among those being sent to the observers.
	 */
	public boolean aPropChanged(Object... changes)
	{
		for (Object change : changes)
		{
			if (d_firedChanges.contains(change)) return true;
		}
		return false;
	}

	/**
	 * Observes a props object for an observer that it does not keep alive: once the observer is
	 * collected, it stops observing.
	 */
	public static class WeakRef<T extends MerlinProps> implements Observer
	{
		private final WeakReference<Observer> d_observer;
		private T d_props;

		public WeakRef(Observer observer)
		{
			d_observer = new WeakReference<>(observer);
		}

		public void set(T props)
		{
			if (d_props != null) d_props.deleteObserver(this);
			d_props = props;
			if (d_props != null) d_props.addObserver(this);
		}

		public boolean isNull()
		{
			return d_props == null;
		}

		public T val()
		{
			return d_props;
		}

		@Override
		public void update(Observable o, Object arg)
		{
			Observer observer = d_observer.get();
			if (observer == null) o.deleteObserver(this);
			else observer.update(o, arg);
		}
	}
}
