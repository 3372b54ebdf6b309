package merlin.data;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import merlin.data.property.PropertyDefs;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.SetMetrics;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;

/**
 * This is very similar to a vector of Object, but it supports hierarchy
 * as well.  Selected objects and hierarchical children objects can be
 * defined and queried.
 */
public class MerlinSelectionModel extends AMerlinObj implements Serializable
{
public static final long	serialVersionUID	= 1L;

public static final PropertyDefs<MerlinSelectionModel> PROP_TYPES
	= PropertyDefs.defsRoot(MerlinSelectionModel.class, 
		PropertyDefs.legacy(MerlinSelectionModel::initData));

/**
 * Setter used when the selection is replaced through the property. The diff is taken before the
 * swap because the old set is gone afterwards.
 */
static final TypedProp<SetMetrics> SELECTION = 
	TypedProps.build("SelectionModel.SELECTION", SetMetrics.class)
		.attrStoreAsMutable(PROP_TYPES)
		.attrCloneAndRestoreValue((obj, sel) -> sel.clone())
		.attrSetter(
			(obj, sel) ->
		{
		// With no domain there are no events or hierarchy to notify, so the set is swapped
		// silently.
		if (obj.getDomain() == null)
			{
			obj.d_selectionSet = sel;
			}
		else
			{
			// get the objects whose selection state differs between the old and new selection
			Set<Object> diff = obj.d_selectionSet.difference(sel);
			
			// make the old selection the new selection
			obj.d_selectionSet = sel;
			
			// notify listeners of objects that have been changed
			// from selected to unselected or visa-versa.
			// Hierarchical objects also trigger the selection changed
			// event, and all of the changed objects are sent.
			obj.pauseUpdates();
			// Events are fired between pause and resume so listeners receive one batch. Children
			// of each changed object are notified too.
			for (Object changedObj : diff)
				obj.fireHierarchySelEvt(changedObj);
			obj.resumeUpdates();
			}
		}, 
		(obj, sel) -> obj.d_selectionSet = sel)
	.attrGetter(obj -> obj.d_selectionSet, Stream.empty())
	.attrFinish();

// Dependency initialization is turned off on this object.
@SkipDep
private SetMetrics d_selectionSet;

/**
 * initData is also the legacy initializer in PROP_TYPES, so both paths start from an empty
 * selection.
 */
public MerlinSelectionModel()
	{
	initData();
	}
	
private void initData()
	{
	d_selectionSet = new SetMetrics();
	}
	
/**
 * Calling this trips the assertion when assertions are enabled. Otherwise it returns the simple
 * class name.
 */
public String getName()
	{
	assert(false);
	return MerlinSelectionModel.class.getSimpleName();
	}

public void setName(String name)
	{
	assert(false);
	}

/**
 * Returns false.
 */
public boolean isSetNameSupported()
	{
	assert(false);
	return false;
	}
	
public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
	return PROP_TYPES;
	}
	
/**
 * This is only designed for loading over the top of a freshly
 * created scenario model.
 */
public void loadFrom(MerlinSelectionModel model)
	{
	// Meant for a freshly created model. The restore and the results id change go out as one
	// update batch.
	pauseUpdates();
	restoreFrom(model.getRestoreObj());
	setResultsId(model.getResultsId());
	resumeUpdates();
	}
	
/**
 * Deselects all existing objects and sets the current selection to be
 * the complete array of given <code>objs</code>.
 *
 * <p>Fires a {@link MerlinData#SELECTION_CHANGED} event on every selected or deselected
 * object (plus each of its children).
 *
 * @param objs objects to select
 * @see #set(Collection) 
 */
public void set(Object... objs)
	{
	this.set(Arrays.asList(objs));
	}
	
/**
 * Deselects all existing objects and sets the current selection to be
 * the complete array of given <code>objs</code>.
 *
 * <p>Fires a {@link MerlinData#SELECTION_CHANGED} event on every selected or deselected
 * object (plus each of its children).
 *
 * @param objs objects to select
 * @see #set(Object[]) 
 */
public void set(Collection<?> objs)
	{
	// Clearing and reselecting inside one pause means listeners never see the empty state in
	// between. An object that is both deselected and reselected gets two events.
	pauseUpdates();
	clear();
	selectAll(objs);
	resumeUpdates();
	}
	
/**
 * Sends a {@link MerlinData#SELECTION_CHANGED} event on the specified <code>obj</code>, and
 * on each of its children.  This will occur recursively.
 */
private <T> void fireHierarchySelEvt(T obj)
	{
	// A domain object reports to its own domain, anything else to this model's domain. The
	// recursion relies on the hierarchy being acyclic. A Proxy also notifies the object it wraps.
	MerlinData md;

	if (obj instanceof IDomainObject dmnObj)
		md = (MerlinData)dmnObj.getDomain();
	else
		md = (MerlinData)getDomain();
	if (md != null)
		{
		md.getEvents().changed(obj, MerlinData.SELECTION_CHANGED);
		for (Object child : md.hierarchy.getChildren(obj))
			fireHierarchySelEvt(child);
		}

	if (obj instanceof Proxy proxy)
		fireHierarchySelEvt(proxy.getObj());
	}

/**
 * Deselects each of <code>obj</code>'s children and their children
 * recursively.
 */
private <T> void deselectChildren(T obj)
	{
	// Requires a domain. Children are removed silently because the caller fires a hierarchy event
	// on the parent, and that event covers them. Without a domain there are no children.
	if (getDomain() == null)
		return;
	for (Object child : ((MerlinData)getDomain()).hierarchy.getChildren(obj))
		{
		d_selectionSet.remove(child);
		deselectChildren(child);
		}
	}

public <T> void select(T obj)
	{
	pauseUpdates();
	// isSelected also counts a selected ancestor, so selecting a child of a selected parent does
	// nothing. Once the parent is added, its directly selected descendants are dropped as
	// redundant. Example: with child C selected, select(P) leaves the set {P} and fires events on
	// P and C.
	if (!isSelected(obj)) // if not already in a group selected
		if (d_selectionSet.add(obj))
			{
			deselectChildren(obj);
			fireHierarchySelEvt(obj); // send an event on obj and on all the children
			}
	resumeUpdates();
	}

public <T> void select(T... objs)
	{
	selectAll(Arrays.asList(objs));
	}
	
public <T> void selectAll(Collection<? extends T> objs)
	{
	pauseUpdates();
	for (Object o : objs)
		select(o);
	resumeUpdates();
	}

public <T> void deselect(T obj)
	{
	pauseUpdates();
	// Only a direct selection is removed. An object still implied by a selected ancestor stays
	// selected.
	if (d_selectionSet.remove(obj))
		fireHierarchySelEvt(obj); // send an event on obj and on all the children
	resumeUpdates();
	}

public <T> void deselect(T... objs)
	{
	deselectAll(Arrays.asList(objs));
	}
	
public <T> void deselectAll(Collection<? extends T> objs)
	{	
	pauseUpdates();
	for (Object o : objs)
    		deselect(o);
	resumeUpdates();
	}

/**
 * Counts directly selected objects of any type. Children implied by a selected parent are not
 * counted.
 */
public int getSelectionCount()
	{
	return getSelectionCount(Object.class);
	}
	
public int getSelectionCount(Class<?>... types)
	{
	return d_selectionSet.getNum(types);
	}
	
//==========================
// Atomic selection methods:
//==========================
	
/**
 * Deselect all the selected objects.
 */
public void clear()
	{	
	// Every directly selected object is deselected inside deselectAll's pause, so one update batch
	// results.
	Collection<Object> objs = d_selectionSet.filter(Object.class);
	this.deselectAll(objs);
	}

/**
 * Clears any current selection and regenerates the results IDs.
 */
public void reset()
	{
	pauseUpdates();
	clear();
	generateResultsIds();
	resumeUpdates();
	}

/**
 * Returns true if the hierarchical parent of <code>o</code> is selected.
 */
private boolean isHierarchySelected(Object o)
	{
	// isSelected recurses upward, so any selected ancestor counts. Without a domain this is false.
	MerlinData md = (MerlinData) getDomain();
	if (md == null)
		return false;
	Object parent = md.hierarchy.getParent(o);
	return (parent != null) ? isSelected(parent) : false;
	}

/**
 * Returns true if a Proxy for the given object is selected.
 **/
public boolean isProxySelected(Object o)
	{
      // Only IMerlinObj instances can have proxies. A proxy counts if it is selected directly or
      // through an ancestor.
      if (!(o instanceof IMerlinObj))
	  return false;
	  
	MerlinData md = (MerlinData) getDomain();
	if (md == null)
		return false;
	  
	// find any selected proxies to this object
	Proxy p = (Proxy) md.proxies.findFirstProxy((IMerlinObj)o, this::isSelected);
	return (p != null);
	}


/**
 * Returns true if o is currently selected.  If o is null, this method
 * returns true if and only if no selections have been made.
 */
public boolean isSelected(Object o)
	{
	// null is a special case: it is considered to be selected
	// if and only if there are no selections.
	if (o == null)
		return this.isEmpty();
	// True when the object is in the set directly or under a selected ancestor.
	return (d_selectionSet.contains(o)) || isHierarchySelected(o) ;
	}

/**
 * Returns true if and only if <code>o</code> is specifically in the set
 * of selected objects, ignoring whether a selected hierarchical parent
 * object exists.
 */
public boolean isDirectlySelected(Object o)
	{
	// null is a special case: it is considered to be selected
	// if and only if there are no selections.
	if (o == null)
		return this.isEmpty();

	// return true only if o is specifically present in the selection set
	return d_selectionSet.contains(o);
	}
	
/**
 * Adds <code>obj</code> to <code>coll</code>, and then adds any of
 * <code>obj</code>'s children recursively.
 */
private <T> void collectChildren(Collection<T> coll, T obj, Class<T> type)
	{
	// The object is added before its children. A child not of the given type is skipped together
	// with its whole subtree. Requires a domain.
	coll.add(obj);
	for (Object child : ((MerlinData)getDomain()).hierarchy.getChildren(obj))
		if (type.isInstance(child))
			{
			T childObj = type.cast(child);
			collectChildren(coll, childObj, type);
			}
	}

/**
 * Returns the selected objects of the specified class, plus all of
 * those objects' hierarchical children of that class.
 */ 
public <T> Set<T> getSelectedWithChildren(Class<T> clazz)
	{
	// OPT: do this in place and avoid allocating new collections?
	Set<T> selObjs = d_selectionSet.filter(clazz);
	Set<T> newSel = new LinkedIdentityHashSet();
	for (T obj : selObjs)
		collectChildren(newSel, obj, clazz);
	return newSel;
	}
	
/**
 * Returns the set of selected objects of the given <code>clazzes</code>.
 */
public <T> Set<T> getSelected(Class<? extends T>... clazzes)
	{
	return d_selectionSet.filter(clazzes);
	}
	
public <T> Set<T> getSelected(SetMetrics.IFilter<T> c)
	{
	return d_selectionSet.filter(c);
	}

public <T> IFilteredCollection<T> get(Class<T> clazz, Predicate<? super T> filter)
	{
	return theUtil.filter(d_selectionSet.flatten(), clazz, filter);
	}
	
/**
 * Returns the objects currently selected.  Membership groups are
 * examined for members.
 * 
 * @param clazzes what kind of classes are you interested in?
 * @return set of selected objects of the specified class (or subclass)
 */
public <T> Set<T> getDeepSelected(Class<? extends T>... clazzes)
	{
	// Composites matching the given classes are returned themselves as well as their deep members
	// of those classes.
	Set<T> objs = getSelected(clazzes);
	
	// Any selected group objects?
	Set<Composite> groups = getSelected(Composite.class);
	for (Composite<?> comp : groups)
		{
		for (Class<? extends T> clazz : clazzes)
			{
			// for every group, extract the members of the appropriate types
			objs.addAll(comp.getDeepMembers(clazz));
			}
		}

	return objs;
	}
	
/**
 * Returns true if the flattened selection contains no objects of the
 * given class.  See {@link #flatten(Class)}.
 *
 * @param clazz what kind of objects are we looking for?
 */
public boolean isDeepEmpty(Class<?> clazz)
	{
	return flatten(clazz).isEmpty();
	}
	
/**
 * Returns the set of objects belonging to this selection, as returned by
 * {@link #flatten(Class, Predicate)} with {@code Predicates.alwaysTrue()}.
 * 
 * @param type what kind of objects are we looking for?
 * @return the set of objects (with no duplicates), filtered by class
 */
public <T> IFilteredCollection<T> flatten(Class<T> type)
	{
	return flatten(type, Predicates.alwaysTrue());
	}

/**
 * Returns the set of objects belonging to this selection as represented by
 * {@link thunderheadeng.util.SetMetrics#flatten()}.
 *
 * @param type   What kind of objects is this selection interested in?
 * @param filter Additional attributes used to filter the selection to just
 *               the class and objects we're interested in
 * @return the set of objects (with no duplicates), filtered by the parameters
 */
public <T> IFilteredCollection<T> flatten(Class<T> type, Predicate<? super T> filter)
	{
	// Only IMerlinObj entries survive before flattening, so other selected objects never appear in
	// the result.
	Collection flat = MerlinUtil.flatten(theUtil.filter((Collection) d_selectionSet.flatten(), IMerlinObj.class), Object.class);
	return theUtil.filter(flat, type, filter);
	}	

/**
 * Return true if only objects of the given {@code clazzes}' types are
 * contained in the selection.
 */
public boolean isExclusive(Class<?>... clazzes)
	{
	return d_selectionSet.isExclusive(clazzes);
	}

public boolean isSingleExclusive(Class<?>... clazzes)
	{
	// An empty selection gives size 0, so this is false.
	return isExclusive(clazzes) 
		&& getSelected(clazzes).size() == 1;
	}

/**
 * Return true if no selection exists.
 * 
 * @return true iff there is no selection.
 */
public boolean isEmpty()
	{
	return d_selectionSet.isEmpty();
	}

public <T> boolean isEmpty(SetMetrics.IFilter<T> c)
	{
	return d_selectionSet.isEmpty(c);
	}

public boolean isEmpty(Class<?> clazz)
	{
	return d_selectionSet.isEmpty(new SetMetrics.DefFilter(clazz));
	}

/**
 * Returns true if the selection contains any elements of the specified classes.
 *
 * @param clazzes list  of classes to test
 * @return true if at least one instance of one of the specified classes is selected
 */
public boolean contains(Class<?> ... clazzes)
	{
	// No classes given means false.
	for (Class<?> clazz : clazzes)
		if (d_selectionSet.containsAny(clazz, Predicates.alwaysTrue()))
			return true;
	return false;
	}

public String toString()
	{
	return String.format("MerlinSelectionModel[d_selectionSet=%s]",
			d_selectionSet.toString());
	}
}
