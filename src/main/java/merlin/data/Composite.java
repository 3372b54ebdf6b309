/*
 * Keeps an ordered set of child objects as a group node and exposes them as a property, with
 * list-style positional edits, deep searches through nested groups, and custom serialization.
 * Every edit to the child set follows the same sequence: change d_children, call the doModify
 * hook, clear the cached property values and property types here and in every Composite ancestor,
 * then report the added or removed children to the superclass. Bulk operations run between
 * pauseUpdates and resumeUpdates, or inside openPause, so notifications are batched. Property
 * lookups that are not supported locally are cached per group until the next change clears them.
 */
package merlin.data;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.property.PropertyDefs;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;

/**
 * DataT only types the casts in getMembers, reorder and the array insert; d_children itself
 * accepts any IMerlinObj.
 */
public class Composite<DataT extends IMerlinObj> extends NamedMerlinObj
{
	static final long serialVersionUID = 1;
	
	
	/**
	 * Composite::initStorage is passed as the storage initializer, so the same transient fields
	 * the constructor sets up are also created through the property definitions.
	 */
	public static final PropertyDefs<Composite<? extends IMerlinObj>> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(
		theUtil.makeGeneric(Composite.class), Composite::initStorage, NamedMerlinObj.PROPS);
	
	/**
	 * The public setter turns an assignment into a diff. It removes children missing from val and
	 * adds members of val not yet present, and the pause merges both into one batch of updates.
	 * The second lambda assigns the set directly without events. The clone value is a new empty
	 * set that ignores the source, so a clone starts with no children; a restore copies the given
	 * set.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	protected static final TypedProp<Set<IMerlinObj>> CHILDREN = 
			TypedProps.<Set<IMerlinObj>>build("Composite.CHILDREN", theUtil.makeGeneric(Set.class), Set.of())
			.attrStoreAsMutable(PROP_TYPES)
			.attrGetter(Composite::getChildren, Stream.empty())
			.attrSetter((obj, val) -> {
				//  like addAll, but removes items themselves
				try (var b = obj.openPause()) 
				{
					// The diff is collected into separate lists first because removeAll and addAll
					// change d_children while it is being iterated.
					List<IMerlinObj> toRemove = new ArrayList<>();
					List<IMerlinObj> toAdd = new ArrayList<>();
					
					for (IMerlinObj o : obj.d_children) if (!val.contains(o)) toRemove.add(o);
					for (IMerlinObj o : val) if (!obj.d_children.contains(o)) toAdd.add(o);
					
					obj.removeAll(toRemove);
					obj.addAll(toAdd);
				}
			}
			, (obj, val) -> {
				// Stores the given set itself as the child set, with no copy and no events.
				obj.d_children = val;
			})
			.attrSurrogateEquals(null)
			.attrCloneValue((o, x) -> new LinkedIdentityHashSet<>())
			.attrRestoreValue((o, x) -> new LinkedIdentityHashSet<IMerlinObj>(x))
			.attrFinish();

	/**
	 * Only used when reading streams older than VER_0149, which held the children in this field;
	 * readObject moves them into d_children and then sets this to null.
	 */
	@Deprecated
	@SkipDep
	private Set<IMerlinObj> d_members;
	/**
	 * Transient because writeObject and readObject write and read it by hand; its iteration order
	 * is what indexOf, insert and reorder treat as child positions.
	 */
	@SkipDep
	private transient Set<IMerlinObj> d_children;
	
	/**
	 * Null means the cache must be rebuilt; getCachedProps creates it lazily on the next lookup.
	 */
	@SkipDep
	private transient Map<Object, PropValue<?>> d_cachedProps = null;
	/**
	 * Holds the result of getSupportedProps for each mode except LOCAL_ONLY, and is cleared
	 * whenever the child set changes here or in a descendant.
	 */
	@SkipDep
	private transient Map<SupportMode, Set<TypedProp<?>>> d_cachedPropTypes;
	
	
	public Composite(String name)
	{
		super(name);
		
		initStorage();
	}
	
	/**
	 * Shared by the constructor and the property definitions, so a fresh object always starts with
	 * an empty child set and empty caches.
	 */
	private void initStorage()
	{
		d_children = new LinkedIdentityHashSet<>();
		d_cachedPropTypes = new HashMap<SupportMode, Set<TypedProp<?>>>(4);
		d_cachedProps = null;
	}
	
	/**
	 * Subclasses that return false leave the child set out of the stream, and readObject then
	 * starts them with an empty set.
	 */
	protected boolean getSerializeMembersEnabled()
	{
		return true;
	}
	
	/**
	 * Must read in the same order writeObject writes: first the default fields, then the child set
	 * only if members are serialized.
	 */
	@SuppressWarnings("unchecked")
	private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();

        
        if (getSerializeMembersEnabled())
        {
        	// Streams at VER_0149 or later carry the child set as a separate object after the
        	// default fields; older ones carry it in d_members.
        	if (MerlinOIS.isSameOrLater(in, MerlinIO.Version.VER_0149))
        	{
        		d_children = (Set<IMerlinObj>)in.readObject();
        	}
        	else
        	{
        		d_children = d_members;
        		d_members = null;
        	}
        }
        else
        {
        	d_members = null;
        	d_children = new LinkedIdentityHashSet<>();
        }
        
        // Transient fields are null after deserialization because the constructor does not run;
        // d_cachedProps may stay null since it is built lazily.
        if (d_cachedPropTypes == null) d_cachedPropTypes = new HashMap<SupportMode, Set<TypedProp<?>>>();

	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
        out.defaultWriteObject();
        
        // The condition must match the one in readObject, or the stream would be misread.
        if (getSerializeMembersEnabled()) out.writeObject(d_children);
	}
	
	/**
	 * Empties the group and regenerates result ids within one update pause.
	 */
	public void reset()
	{
		pauseUpdates();
		clear();
		generateResultsIds();
		resumeUpdates();
	}
	
	/**
	 * Walks up through every Composite ancestor, so no ancestor keeps a value it cached before
	 * this group changed.
	 */
	protected void markPropsCacheDirty()
	{
		d_cachedProps = null;
		
		Object parent = getParent();
		
		if (parent instanceof Composite<?>) 
			((Composite<?>)parent).markPropsCacheDirty();
	}
	
	/**
	 * Propagates upward the same way as markPropsCacheDirty, clearing each ancestor's per-mode
	 * type sets.
	 */
	private void markTypesCacheDirty()
	{
		d_cachedPropTypes.clear();
		
		Object parent = getParent();
		
		if (parent instanceof Composite<?>) 
			((Composite<?>)parent).markTypesCacheDirty();
	}
	
	private Map<Object, PropValue<?>> getCachedProps()
	{
		if (d_cachedProps == null) d_cachedProps = new HashMap<>();
		return d_cachedProps;
	}
	
	/**
	 * Hook that lets subclasses exclude a property from the cache in getWithDetails; the base
	 * class caches every eligible property.
	 */
	protected boolean getCachingAllowed(TypedProp<?> p)
	{
		return true;
	}
	
	public Composite<?> newGroup(String name)
	{
		return new Composite<>(name);
	}
	
	/**
	 * True only when newGroup yields an object; this base class always creates one, so subclasses
	 * disable grouping by returning null from newGroup.
	 */
	public boolean canAddGroup()
	{
		return newGroup("") != null;
	}
	
	public String getNewGroupName()
	{
		return Intl.intl("Group Node");
	}
	
	protected void restoreFromLoad(Composite<DataT> restoreObj)
	{
		restoreFrom(restoreObj);	
	}
	
	@Override
	public Composite<DataT> getRestoreObj()
	{
		return (Composite<DataT>) super.getRestoreObj();
	}
	
	/**
	 * Takes the state from obj's restore object rather than from obj directly, then copies its
	 * results id, all inside one update pause.
	 */
	public void loadFrom(Composite<DataT> obj)
	{
		pauseUpdates();
		restoreFromLoad(obj.getRestoreObj());
		setResultsId(obj.getResultsId());
		resumeUpdates();
	}
	
	@Override
	public Composite<DataT> clone()
	{
		return (Composite<DataT>) super.clone();
	}
	
	public Predicate<IMerlinObj> getFilter()
    {
        return Filters.acceptAll();
    }

    /**
     * Rewrites the order in place and fires CHILDREN_CHANGED. Because newOrder must hold exactly
     * the current children, it does not clear caches or report added or removed children.
     */
    public void reorder(Collection<? extends DataT> newOrder)
    {
        assert d_children.containsAll(newOrder) && (d_children.size() == newOrder.size());

        // The set is cleared and refilled because its iteration order is insertion order; there is
        // no positional move.
        d_children.clear();
        d_children.addAll(newOrder);
        changedEvt(MerlinData.CHILDREN_CHANGED);
    }
    
    public boolean containsAny(Collection<? extends IMerlinObj> objs)
    {
        for (IMerlinObj obj : objs)
        {
            if (d_children.contains(obj))
                return true;
        }
        return false;
    }

    /**
     * Inserts objs as a block at insertPos; for example, children [A,B,C] with [X,Y] at 1 become
     * [A,X,Y,B,C]. A position beyond the size throws IndexOutOfBoundsException from
     * ArrayList.addAll.
     */
    public void insert(Collection<? extends IMerlinObj> objs, int insertPos)
    {
        if (objs.isEmpty())
            return;
        assert !containsAny(objs);

        // Appending at the end goes through addAll, so each object passes the getFilter warning
        // check in add. The positional path below skips that check.
        if (insertPos == d_children.size())
        {
            addAll(objs);
            return;
        }

        // Builds the new order in a list and then rebuilds the set in that order.
        List<IMerlinObj> newList = new ArrayList<>(d_children);
        newList.addAll(insertPos, objs);

        d_children.clear();

        d_children.addAll(newList);

        
        doModify();
        markPropsCacheDirty();
        markTypesCacheDirty();
        
        super.addChildren(objs);
    }
    
    
    /**
     * Each position indexes the list as it stands after the earlier insertions. For example, [A,B]
     * with objs [X,Y] at [0,2] becomes [X,A,B] and then [X,A,Y,B]. Positions beyond objs.length
     * are ignored.
     */
    public void insert(DataT[] objs, int[] insertPositions)
    {
    	if (objs.length == 0) return;
        assert !containsAny(Arrays.asList(objs));
        assert objs.length <= insertPositions.length;

        // create new list from existing items based on insert position indexes
        List<IMerlinObj> newList = new ArrayList<IMerlinObj>(d_children);
        for (int m = 0; m < objs.length; ++m)
        {
            newList.add(insertPositions[m], objs[m]);
        }

        d_children.clear();
        d_children.addAll(newList);
            
        doModify();
        markPropsCacheDirty();
        markTypesCacheDirty();
        
        super.addChildren(objs);
    }

    /**
     * Matches by reference (==), not equals, and returns -1 when obj is not a direct child.
     */
    public int indexOf(IMerlinObj obj)
    {
        Pair<IMerlinObj, Integer> result = indexOf(o -> o == obj);
        if (result == null)
            return -1;
        return result.v2;
    }

    /**
     * Tests only the children that are instances of type and casts each one before test sees it;
     * the returned pair is unchecked-cast to the narrower type.
     */
    public <T extends IMerlinObj> Pair<T, Integer> indexOf(Class<T> type, Predicate<? super T> test)
    {
    	return (Pair<T, Integer>)(Pair<?,?>)indexOf(o -> type.isInstance(o) && test.test(type.cast(o)));
    }
    
    /**
     * Returns the first matching child in iteration order with its zero-based position, or null
     * when none match.
     */
    public Pair<IMerlinObj, Integer> indexOf(Predicate<? super IMerlinObj> test)
    {
    	int ix = 0;
    	for (IMerlinObj child : d_children)
    	{
    		if (test.test(child)) return new Pair<IMerlinObj, Integer>(child, ix);
    		++ix;
    	}
    	
        return null;
    }
    

	/**
	 * Any property change may alter values derived for this group, so the value cache here and in
	 * every ancestor is cleared.
	 */
	@Override
	public <T> void set(TypedProp<T> prop, T val)
	{
		try (var b = openPause())
		{
			super.set(prop, val);
			markPropsCacheDirty();
			
			// Properties this group never supports locally get an explicit change event here.
			if (!isSupportedLocallyEver(prop)) changedEvt(prop);
		}
	}
	
	/**
	 * Values for properties not currently supported locally are computed once through the
	 * superclass and then served from the cache until markPropsCacheDirty clears it.
	 */
	@Override
	public <T> PropValue<T> getWithDetails(TypedProp<T> prop)
	{
		if (getCachingAllowed(prop) && !isSupportedLocallyCurrently(prop)) return (PropValue<T>)getCachedProps().computeIfAbsent(prop, p -> super.getWithDetails(prop));
		return super.getWithDetails(prop);
	}
	
	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
	
	/**
	 * LOCAL_ONLY results bypass the cache; every other mode is computed once and reused until the
	 * child set changes.
	 */
	@Override
	public Set<TypedProp<?>> getSupportedProps(SupportMode mode)
	{
		switch (mode)
		{
		case LOCAL_ONLY: return super.getSupportedProps(mode);
		default: return d_cachedPropTypes.computeIfAbsent(mode, m -> super.getSupportedProps(m));
		}
	}
	

	public boolean contains(IMerlinObj obj)
	{
		return d_children.contains(obj);
	}
	
	/**
	 * Depth-first search: direct children first, then each nested Composite member recursively.
	 */
	public boolean containsDeep(IMerlinObj obj)
	{
		if (d_children.contains(obj)) return true;
		
		for (Composite<?> comp : getComposites())
		{
			if (comp.containsDeep(obj)) return true;
		}
		
		return false;
	}
	
	/**
	 * Returns the live child set under an unchecked cast, not a copy, so changes to the group show
	 * through it.
	 */
	@SuppressWarnings("unchecked")
	public Collection<DataT> getMembers()
	{
		return (Collection<DataT>)(Collection<?>)d_children;
	}
	
	public <T> Collection<T> getMembers(Class<T> type)
	{
		return theUtil.filter(d_children, type);
	}
	
	/**
	 * A copy, so callers can add or remove members while they iterate over it.
	 */
	public Collection<Composite<DataT>> getComposites()
	{
		return new ArrayList<Composite<DataT>>((Collection)getMembers(Composite.class));
	}
	
	public Collection<IMerlinObj> getDeepMembers()
	{
		return flatten();
	}
	
	public Collection<IMerlinObj> flatten()
	{
		return getDeepMembers(IMerlinObj.class);
	}
	
	/**
	 * Alias of flatten(type); both collect matching objects from the whole nested tree through
	 * MerlinUtil.flatten.
	 */
	public <T> Collection<T> getDeepMembers(Class<T> type) {return flatten(type);}
	public <T> Collection<T> flatten(Class<T> type)
	{
		return MerlinUtil.flatten(d_children, type);
	}

	public <T> Collection<T> flatten(Class<T> type, Predicate<? super T> filter)
	{
		return MerlinUtil.<T>flatten(d_children, type, filter);
	}

	public Collection<Composite> getDeepNodes()
	{
		return getDeepMembers(Composite.class);
	}

	
	/**
	 * Returns the domain of the first object in iteration order, or null for a null or empty
	 * collection; the result is cast to MerlinData.
	 */
	public static MerlinData getDomain(Collection<? extends IMerlinObj> objs)
	{
		if (objs == null) return null;
		for (IMerlinObj ce : objs) return (MerlinData)ce.getDomain();

		return null;
	}
	
	/**
	 * Members are copied before clearing so removeChildren still receives every removed object.
	 */
	public void clear()
	{
		pauseUpdates();
		
		Collection<IMerlinObj> members = new ArrayList<>(d_children);
		d_children.clear();
		doModify();
		super.removeChildren(members);

		markPropsCacheDirty();
		markTypesCacheDirty();
		
		resumeUpdates();
	}
	
	public boolean isEmpty()
	{
		return d_children.isEmpty();
	}
	
	/**
	 * Removes every nested group that is empty after its own pruning, working bottom-up. A group
	 * whose only members were empty groups therefore becomes empty and is removed as well.
	 */
	public void prune()
	{
		pauseUpdates();
		// Iterates over a copy because remove changes d_children during the loop.
		for (Composite<?> member : new ArrayList<>(getMembers(Composite.class)))
		{
			member.prune();
			if (member.isEmpty()) remove(member);
		}
		resumeUpdates();
	}
	
	@Override
	public boolean isComposite()
	{
		return true;
	}
	
	@Override
	public Set<IMerlinObj> getChildren()
	{
		return d_children;
	}
	
	public void add(IMerlinObj obj)
	{
		add(obj, true);
	}
	
	/**
	 * A failed filter test only prints a warning; the object is added regardless.
	 */
	protected void add(IMerlinObj obj, boolean testFilter)
	{
		if (testFilter && !getFilter().test(obj)) System.err.println("Adding non-accepted object to group: [group=" + getName() + "], [object=" + MerlinUtil.getName(obj) + "]");
		
        d_children.add(obj);
        doModify();
		markPropsCacheDirty();
		markTypesCacheDirty();

		super.addChildren(obj);
	}
	
	/**
	 * The pause merges the per-object updates from add into one batch.
	 */
	public void addAll(Collection<? extends IMerlinObj> objs)
	{
		pauseUpdates();
		for (IMerlinObj obj : objs) add(obj);
		resumeUpdates();
	}
	
	public boolean canRemove(IMerlinObj obj)
	{
		return true;
	}
	
	/**
	 * Returns true only when obj was a direct child; removeChild and the cache clearing run only
	 * in that case, while doModify runs either way.
	 */
	public boolean remove(IMerlinObj obj)
	{
		assert canRemove(obj);
		
		boolean result = d_children.remove(obj);
		doModify();
		if (result)
		{
			super.removeChild(obj);
			markPropsCacheDirty();
			markTypesCacheDirty();
		}
		
		return result;
	}
	
	/**
	 * The non-short-circuit |= makes sure remove is attempted for every object; the result is true
	 * if at least one was removed.
	 */
	public boolean removeAll(Collection<? extends IMerlinObj> objs)
	{
		boolean removed = false;
		pauseUpdates();
		
		for (IMerlinObj obj : objs) removed |= remove(obj);
		
		resumeUpdates();
		
		return removed;
	}
	
	/**
	 * Removes the first occurrence found, searching this group and then nested groups depth-first.
	 * Unlike remove, it only changes the set itself, with no doModify, removeChild or cache
	 * clearing.
	 */
	public boolean removeDeep(IMerlinObj obj)
	{
		if (d_children.remove(obj)) return true;
		
		for (Composite<?> c : getComposites())
		{
			if (c.removeDeep(obj)) return true;
		}
		
		return false;
	}
	
	/**
	 * Breadth-first search, since children are appended to the back of the deque while the front
	 * is polled; search itself is checked first. Returns the group that directly contains
	 * searchFor, or null.
	 */
	public static <T extends IMerlinObj> Composite<T> findParent(Composite<T> search, T searchFor)
	{
		Deque<Composite<T>> s = new ArrayDeque<>();
		
		s.addFirst(search);
		while (!s.isEmpty())
		{
			Composite<T> container = s.removeFirst();
			if (container.contains(searchFor)) return container;
			
			s.addAll(container.getComposites());
		}

		return null;
	}
	
	
	/**
	 * Empty hook that subclasses override; it is called after each change to the child set.
	 */
	protected void doModify(){}

	
}
