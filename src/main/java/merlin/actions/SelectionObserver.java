/*
 * Forwards model events to observers registered for object types. An observer is called only when
 * a channel of a matching type reports a selection change or added or removed objects. A single
 * shared instance subscribes itself to the application's event source when the class initializes,
 * so the app must exist before the class is first used. add files observers by type in that
 * instance, and update calls each matching observer once per event batch.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import merlin.MerlinApp;
import merlin.data.MerlinData;

import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

public class SelectionObserver implements IEventObserver
{
	private Map<Class<?>, List<IEventObserver>> d_observers = new LinkedHashMap<>();

	private static final SelectionObserver s_instance = new SelectionObserver();
	public static boolean isSelectionEvent(Events events)
	{
		IEventRecord<Object> evts = events.getEvents(Object.class);
		return evts.hasRemovedObjs()
				|| evts.hasAddedObjs()
				|| evts.containsChange(MerlinData.SELECTION_CHANGED)
				|| evts.containsChange(MerlinData.MODEL_RESET)
				|| evts.containsChange(MerlinData.MODEL_LOADED)
		;
	}
	/**
	 * Each call appends to each type's list, so an observer added twice or for several types
	 * appears more than once; update removes these duplicates before calling.
	 */
	public static void add(IEventObserver observer, Class<?>... types)
	{
		for (Class<?> type : types)
		{
			List<IEventObserver> observers = s_instance.d_observers.get(type);
			if (observers == null)
			{
				s_instance.d_observers.put(type, observers = new ArrayList<>());
			}
			observers.add(observer);
		}
	}

	public SelectionObserver()
	{
		MerlinApp.getApp().getData().getEvents().addObserver(this);
	}

	@Override
	public void update(Events events)
	{
		// An identity set, so an observer matched through several channels runs only once, in
		// order of first match.
		Set<IEventObserver> affectedObservers = new LinkedIdentityHashSet<>();
		for (EventChannel<?> channel : events.getAffectedChannels(Object.class))
		{
			if (!channel.containsChange(MerlinData.SELECTION_CHANGED)
					&& !(channel.hasRemovedObjs() || channel.hasAddedObjs()))
			{
				continue;
			}
			// Collects the observer lists that findObjectsForClass finds in the map for this
			// channel's object type.
			theUtil.findObjectsForClass(d_observers, channel.getObjectType(), (observers) ->
			{
				affectedObservers.addAll(observers);
			});
		}

		for (IEventObserver observer : affectedObservers)
		{
			observer.update(events);
		}
	}

}
