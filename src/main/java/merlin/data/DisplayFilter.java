/*
 * Decides per object class whether objects are hidden from display. Each class maps to a predicate
 * that accepts the objects to show, and registering a second, different predicate for the same
 * class wraps both into a filter that accepts only what every member accepts. Lookups resolve the
 * predicate for an object's runtime class through its superclass chain and then its interfaces,
 * and cache the result per class. Every change clears that cache and fires a change event.
 */
package merlin.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import thunderheadeng.gui.ADomainObject;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Predicates;

public class DisplayFilter extends ADomainObject<MerlinData>
{
	/**
	 * Rejects every object, so registering it for a class hides all objects of that class.
	 */
	public static final Predicate<?> FILTER_ALL = Filters.alwaysFalse();
	
	/**
	 * Holds only the explicit registrations, keyed by exact class.
	 */
	private final Map<Class<?>, Predicate<?>> d_filters;
	/**
	 * Holds the resolved predicate for every class looked up so far, including null results, so
	 * inherited lookups are not repeated.
	 */
	private final Map<Class<?>, Predicate<?>> d_cachedFilters;

	
	public DisplayFilter(MerlinData md)
	{
		super();

		d_filters = new HashMap<Class<?>, Predicate<?>>();
		d_cachedFilters = new HashMap<Class<?>, Predicate<?>>();
		
		setDomain(md);
	}

	/**
	 * The cache is cleared on any change because a registration on one class can affect the
	 * resolved filter of all its subclasses and implementors.
	 */
	protected void changed(Class<?> type)
	{
		d_cachedFilters.clear();
		
		changedEvt(type);
	}
	
	/**
	 * Registering FILTER_ALL replaces whatever the class had, even a combined filter, instead of
	 * combining with it.
	 */
	public <T> void registerFilter(Class<T> clazz, Predicate<? extends T> filter)
	{
		assert filter != null : "Filter must not be null. To remove a filter, use the method, removeFilter.";
		
		//just replace anything that had been set with the never filter
		if (filter.equals(FILTER_ALL) && !filter.equals(d_filters.put(clazz, filter)))
		{
			changed(clazz);
			return;
		}
		
		// A predicate equal to the existing single one falls through to the final branch, which
		// stores it again.
		Predicate<?> oldFilter = d_filters.get(clazz);
		if (oldFilter instanceof CompositeFilter)
		{
			//an object passes the composite only if every filter accepts it
			if (((CompositeFilter<T>)oldFilter).add((Predicate<T>)filter)) changed(clazz);
		}
		else if (oldFilter != null && !filter.equals(oldFilter))
		{
			//combine the existing and the new filter
			CompositeFilter<T> newFilter = new CompositeFilter<T>((Predicate<T>)oldFilter, (Predicate<T>)filter);
			d_filters.put(clazz, newFilter);
			changed(clazz);
		}
		else
		{
			d_filters.put(clazz, filter);
			changed(clazz);
		}
	}
	
	public <T> boolean isRegisteredFilter(Class<T> clazz, Predicate<? extends T> filter)
	{
		Predicate<T> existing = (Predicate<T>)d_filters.get(clazz);
		if (existing instanceof DisplayFilter.CompositeFilter<?>)
		{
			return ((CompositeFilter<T>)existing).contains(filter);
		}
		else
		{
			return filter.equals(existing);
		}
	}
	
	public <T> void filterAllOfType(Class<T> type)
	{
		registerFilter(type, (Predicate<T>)Filters.alwaysFalse());
	}
	
	public <T> void removeFilter(Class<T> clazz, Predicate<T> filter)
	{
		Predicate<T> existing = (Predicate<T>)d_filters.get(clazz);
		if (existing instanceof DisplayFilter.CompositeFilter<T> cf)
		{
			if (cf.remove(filter))
			{
				// When removal leaves one predicate, the wrapper is replaced by that predicate, so
				// later registrations combine with it normally.
				if (cf.d_filters.size() == 1)
				{
					//just place the lone filter in the filters
					d_filters.put(clazz, cf.d_filters.get(0));
				}
				
				changed(clazz);
			}
		}
		else if (filter.equals(existing))
		{
			d_filters.remove(clazz);
			changed(clazz);
		}
	}
	
	
	/**
	 * Removes every predicate registered for clazz at once and fires an event only if one was
	 * present.
	 */
	public <T> void filterNoneOfType(Class<T> clazz)
	{
		Predicate<?> existing = d_filters.remove(clazz);
		if (existing != null) changed(clazz);
	}
	
	public boolean isFilteringAllOf(Class<?> type)
	{
		return Predicates.alwaysFalse(getFilter(type));
	}
	
	/**
	 * Returns true when obj should be hidden: a predicate applies and rejects it. Objects whose
	 * class resolves to no predicate are shown.
	 */
	public boolean filter(Object obj)
	{
		Predicate filter = getFilter(obj.getClass());
		
		if (filter == null) return false;
		else return !filter.test(obj); //filtered out when the predicate rejects it
	}

	/**
	 * Synchronized on the cache, so concurrent lookups do not resolve and store the same class
	 * twice.
	 */
	private Predicate<?> getFilter(Class<?> clazz)
	{	
		synchronized (d_cachedFilters)
		{
			if (d_cachedFilters.containsKey(clazz)) return d_cachedFilters.get(clazz);
			
			Predicate<?> filter = calculateFilter(clazz);
			d_cachedFilters.put(clazz, filter);
			return filter;
		}
	}
	
	private Predicate<?> calculateFilter(Class<?> clazz)
	{
		Predicate<?> filter = d_filters.get(clazz);
		if (filter != null) return filter;
		
		{
			Class<?> superClass = clazz.getSuperclass();
			if (superClass != null)
			{
				filter = calculateFilter(superClass);
				if (filter != null) return filter;
			}
		}
		
		for (Class<?> iface : clazz.getInterfaces())
		{
			filter = calculateFilter(iface);
			if (filter != null) return filter;
		}
			
		return null;
	}

	public void reset()
	{
		d_filters.clear();
		d_cachedFilters.clear();
		
		changedEvt();
	}

	/**
	 * Accepts an object only if every contained predicate accepts it; with an empty list it
	 * accepts everything.
	 */
	private static class CompositeFilter<T> implements Predicate<T>
	{
		private final List<Predicate<T>> d_filters;

		public CompositeFilter(Predicate<T>... filters)
		{
			d_filters = new ArrayList<Predicate<T>>(Arrays.asList(filters));
		}
		
		/**
		 * Returns false and leaves the list unchanged when an equal predicate is already present,
		 * so the caller fires no event.
		 */
		public boolean add(Predicate<T> filter)
		{
			int ix = d_filters.indexOf(filter);
			if (ix < 0)
			{
				d_filters.add(filter);
				return true;
			}
			
			return false;
		}
		
		public boolean contains(Predicate<? extends T> filter)
		{
			return d_filters.contains(filter);
		}
		
		public boolean remove(Predicate<T> filter)
		{
			return d_filters.remove(filter);
		}

		@Override
		public boolean test(T o)
		{
			for (Predicate<T> filter : d_filters)
			{
				if (!filter.test(o)) return false;
			}
			return true;
		}
		
	}

}
