package merlin.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;

import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.property.PropertyDefs;
import merlin.events.NonModifyingEvent;
import merlin.geom.IMerlinGeomSrc;
import merlin.io.MerlinOIS;

import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.gui.ADomainObject;
import thunderheadeng.gui.framework.property.PropertyDefsFramework;
import thunderheadeng.util.Events;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.ResultsIdGen;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.UnorderedPair;

/**
 * The base of the model's objects. It keeps the object's place in its model (the model, the
 * parent, the tree and the model's events) and its results id, and reads and writes its
 * properties through the PropertyDefs of its type. A group without a property of its own reads
 * its descendants' values (mixed when they differ) and writes to them. Clones and restore
 * objects (undo) copy every property the definitions can set.
 */
public abstract class AMerlinObj extends ADomainObject<MerlinData> implements IMerlinObj, Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;

	private long d_resultsId;

	private transient IMerlinObj d_parent;
	/**
	 * The event hubs paused by pauseUpdates, resumed in turn by resumeUpdates (the domain may
	 * change in between).
	 */
	private transient Deque<Events> d_pausedEvents;

	protected AMerlinObj()
	{
		generateResultsIds();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// Copies (not files of this program) get ids of their own.
		if (MerlinOIS.getResetResultsId(in)) generateResultsIds();
	}

//----------------------------------------
// Results ids

	@Override
	public long getResultsId()
	{
		return d_resultsId;
	}

	public void setResultsId(long id)
	{
		d_resultsId = id;
	}

	/**
	 * Gives the object a new random id.
	 */
	public void generateResultsIds()
	{
		d_resultsId = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
	}

	/**
	 * Gives the object the next id of the generator.
	 */
	public void generateResultsIds(ResultsIdGen ids)
	{
		d_resultsId = ids.next();
	}

//----------------------------------------
// Model membership

	public IMerlinObj getParent()
	{
		return d_parent;
	}

	@Override
	public void setDomain(MerlinData owner)
	{
		setDomain(owner, d_parent);
	}

	@Override
	public void setDomain(MerlinData owner, IMerlinObj parent)
	{
		MerlinData old = getDomain();
		IMerlinObj oldParent = d_parent;
		if (old != null && (old != owner || oldParent != parent)) removeFromDomain(old, oldParent);
		d_parent = parent;
		super.setDomain(owner);
		if (owner != null && (old != owner || oldParent != parent)) addToDomain(owner, parent);
		for (IMerlinObj child : List.copyOf(getChildren()))
		{
			child.setDomain(owner, this);
		}
	}

	/**
	 * Called when the object joins a model (or moves to another parent in it): enters the tree and
	 * announces itself.
	 */
	protected void addToDomain(MerlinData domain, IMerlinObj parent)
	{
		if (parent != null && domain.hierarchy != null) domain.hierarchy.add(parent, this);
		// The model's services: the egress topology links objects (doors find their rooms through
		// the geometry locator); agents live in the overlap detector (EgressAgent.addToDomain).
		if (this instanceof IEgressObj obj && domain.topology != null) domain.topology.add(obj);
		if (this instanceof IMerlinGeomSrc geom && !(this instanceof EgressAgent) && domain.geomLocation != null) domain.geomLocation.add(geom);
		domain.getEvents().added(this);
	}

	/**
	 * Called when the object leaves a model (or its parent there).
	 */
	protected void removeFromDomain(MerlinData domain, IMerlinObj parent)
	{
		if (domain.hierarchy != null) domain.hierarchy.remove(this);
		if (this instanceof IEgressObj obj && domain.topology != null) domain.topology.remove(obj);
		if (this instanceof IMerlinGeomSrc geom && !(this instanceof EgressAgent) && domain.geomLocation != null) domain.geomLocation.remove(geom);
		domain.getEvents().removed(this);
	}

	protected void addChild(IMerlinObj child)
	{
		addChildren(List.of(child));
	}

	protected void addChildren(IMerlinObj... children)
	{
		addChildren(Arrays.asList(children));
	}

	/**
	 * Attaches new children to this object's model under this object.
	 */
	protected void addChildren(Collection<? extends IMerlinObj> children)
	{
		if (children.isEmpty()) return;
		try (var pause = openPause())
		{
			for (IMerlinObj child : children)
			{
				child.setDomain(getDomain(), this);
			}
			changedEvt(MerlinData.CHILD_ADDED, MerlinData.CHILDREN_CHANGED);
		}
	}

	protected void removeChild(IMerlinObj child)
	{
		removeChildren(List.of(child));
	}

	/**
	 * Detaches removed children (those still under this object) from the model.
	 */
	protected void removeChildren(Collection<? extends IMerlinObj> children)
	{
		if (children.isEmpty()) return;
		try (var pause = openPause())
		{
			for (IMerlinObj child : children)
			{
				if (!(child instanceof AMerlinObj aobj) || aobj.d_parent == this) child.setDomain(null, null);
			}
			changedEvt(MerlinData.CHILD_REMOVED, MerlinData.CHILDREN_CHANGED);
		}
	}

	@Override
	public boolean isComposite()
	{
		return false;
	}

	@Override
	public Collection<? extends IMerlinObj> getChildren()
	{
		return List.of();
	}

//----------------------------------------
// Events

	/**
	 * Reports the changes to the model, marks the parent groups' cached values stale, and keeps
	 * the active scenario's overrides of this object up to date.
	 */
	@Override
	public boolean changedEvt(Object... changes)
	{
		if (d_parent instanceof Composite<?> parent) parent.markPropsCacheDirty();
		MerlinData md = getDomain();
		if (md == null) return false;
		try (var pause = openPause())
		{
			if (isModelChange(changes)) updateServices(md);
			super.changedEvt(changes);
			if (md.scenarios != null && md.scenarios.getActive() != null) md.scenarios.notifyObjModified(this, changes);
		}
		return true;
	}

	/**
	 * Whether the changes may move or reshape the object: anything but connection bookkeeping
	 * (MerlinData.CONNECTION, fired by connectTo/disconnectFrom) and non-modifying events.
	 */
	private static boolean isModelChange(Object... changes)
	{
		if (changes == null || changes.length == 0) return true;
		for (Object change : changes)
		{
			if (change != MerlinData.CONNECTION && !(change instanceof NonModifyingEvent)) return true;
		}
		return false;
	}

	/**
	 * Marks the object stale in the model's topology, geometry locator and agent overlap detector.
	 */
	private void updateServices(MerlinData md)
	{
		if (this instanceof IEgressObj obj && md.topology != null) md.topology.changed(obj);
		if (this instanceof EgressAgent agent)
		{
			if (md.agentOverlapDetector != null) md.agentOverlapDetector.update(agent);
		}
		else if (this instanceof IMerlinGeomSrc geom && md.geomLocation != null) md.geomLocation.update(geom);
	}

	public void pauseUpdates()
	{
		if (d_pausedEvents == null) d_pausedEvents = new ArrayDeque<>();
		Events events = getDomain() == null ? null : getDomain().getEvents();
		if (events != null) events.pause();
		d_pausedEvents.push(events == null ? NO_EVENTS : events);
	}

	public boolean resumeUpdates()
	{
		if (d_pausedEvents == null || d_pausedEvents.isEmpty()) return true;
		Events events = d_pausedEvents.pop();
		return events == NO_EVENTS || events.resume();
	}

	/**
	 * Placeholder for a pause taken without a model.
	 */
	private static final Events NO_EVENTS = new Events();

//----------------------------------------
// Properties

	/**
	 * Whether the object's type defines the property.
	 */
	public boolean isSupportedLocallyEver(TypedProp<?> prop)
	{
		return getAllLocalProperties().has(prop);
	}

	@Override
	public boolean isSupportedLocallyCurrently(TypedProp<?> prop)
	{
		return isSupportedLocallyEver(prop) && defs().get(this, prop).isSupported();
	}

	/**
	 * Which properties of the descendants a group reads and writes (all by default).
	 */
	protected Predicate<? super TypedProp<?>> getDescendantPropFilter()
	{
		return prop -> true;
	}

	@SuppressWarnings("unchecked")
	private PropertyDefsFramework<MerlinData, AMerlinObj> defs()
	{
		return (PropertyDefsFramework<MerlinData, AMerlinObj>)(PropertyDefsFramework<MerlinData, ?>)getAllLocalProperties();
	}

	@Override
	public <T> PropValue<T> getWithDetails(TypedProp<T> prop)
	{
		if (isSupportedLocallyEver(prop)) return defs().get(this, prop);
		if (isComposite() && getDescendantPropFilter().test(prop)) return CompositePropertyUtil.getValue(prop, getChildren());
		return PropValue.unsupported();
	}

	@Override
	public <T> void set(TypedProp<T> prop, T val)
	{
		if (isSupportedLocallyEver(prop)) defs().set(this, prop, val);
		else if (isComposite() && getDescendantPropFilter().test(prop)) CompositePropertyUtil.setValue(prop, val, getChildren());
	}

	@Override
	public Set<TypedProp<?>> getSupportedProps(SupportMode mode)
	{
		Set<TypedProp<?>> result = new LinkedHashSet<>(getAllLocalProperties().props());
		if (mode != SupportMode.LOCAL_ONLY && isComposite() && !getChildren().isEmpty())
		{
			CompositePropertyUtil.getSupportedProps(mode, getChildren()).stream().filter(getDescendantPropFilter()).forEach(result::add);
		}
		return result;
	}

	/**
	 * Keeps the value of a property in the object's storage, for a setter of the property that
	 * does more than store it.
	 */
	protected <T> boolean setToPropertySet(TypedProp<T> prop, T val)
	{
		return defs().storeValue(this, prop, val);
	}

	/**
	 * Whether scenarios may override properties of this object.
	 */
	public boolean getScenariosSupported()
	{
		return true;
	}

	/**
	 * Records the dependencies of this object's property values.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void takeDepSnapshot(DepList<MerlinData> deps)
	{
		PropertyDefsFramework<MerlinData, AMerlinObj> defs = defs();
		for (TypedProp<?> prop : defs.props())
		{
			List<DepCallback> callbacks = (List)defs.streamDependencies(this, prop).toList();
			if (callbacks.isEmpty()) continue;
			Object val = defs.get(this, prop).orElse(null);
			if (val == null) continue;
			for (DepCallback cb : callbacks)
			{
				deps.add(this, val, cb);
			}
		}
	}

//----------------------------------------
// Comparison by content

	/**
	 * Whether the other object is of the same class with equal property values (compared as
	 * their definitions say; references to other objects by identity unless they compare by
	 * content themselves).
	 */
	public boolean surrogateEquals(Object other)
	{
		return cyclicEquals(other, new HashSet<>());
	}

	/**
	 * surrogateEquals within a comparison of object graphs: pairs already under comparison in
	 * the set count as equal.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public boolean cyclicEquals(Object other, HashSet<UnorderedPair<Object, Object>> compared)
	{
		if (other == this) return true;
		if (other == null || other.getClass() != getClass()) return false;
		AMerlinObj that = (AMerlinObj)other;
		PropertyDefsFramework<MerlinData, AMerlinObj> defs = defs();
		for (TypedProp prop : defs.props())
		{
			PropertyDefsFramework.ISurrogateEquals equals = defs.getAttrSurrogateEquals(prop);
			if (equals == null) continue;
			PropValue<Object> v1 = defs.get(this, prop), v2 = defs.get(that, prop);
			if (v1.isPresent() != v2.isPresent()) return false;
			if (v1.isPresent() && !equals.test(this, v1.get(), that, v2.get(), compared)) return false;
		}
		return true;
	}

//----------------------------------------
// Copies

	/**
	 * A copy of the object that belongs to no model, with a new results id. Each settable
	 * property is copied through its clone attribute (e.g. a group's clone has no children).
	 */
	@Override
	public AMerlinObj clone()
	{
		return copy(true);
	}

	/**
	 * A copy of the property values, taken through their restore attributes, to be given back
	 * to restoreFrom (undo).
	 */
	@Override
	public Object getRestoreObj()
	{
		return copy(false);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private AMerlinObj copy(boolean asClone)
	{
		AMerlinObj copy;
		try
		{
			copy = (AMerlinObj)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
		copy.d_parent = null;
		copy.d_pausedEvents = null;
		copy.detachDomain();
		if (asClone) copy.generateResultsIds();
		PropertyDefsFramework<MerlinData, AMerlinObj> defs = defs();
		defs.initStorage(copy);
		for (TypedProp prop : defs.props())
		{
			if (!defs.isSetSupported(prop)) continue;
			PropValue<Object> val = defs.get(this, prop);
			if (!val.isPresent()) continue;
			PropertyDefsFramework.ICloneValue<AMerlinObj, Object> copyValue = asClone ? defs.getAttrCloneValue(prop) : defs.getAttrRestoreValue(prop);
			defs.setRaw(copy, prop, copyValue != null ? copyValue.clone(this, val.get()) : val.get());
		}
		return copy;
	}

	private void detachDomain()
	{
		super.setDomain(null);
	}

	/**
	 * Takes the property values of the given object of the same type (a restore object or a
	 * loaded object), reporting the changes.
	 */
	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void restoreFrom(Object obj)
	{
		AMerlinObj src = (AMerlinObj)obj;
		PropertyDefsFramework<MerlinData, AMerlinObj> defs = defs();
		try (var pause = openPause())
		{
			for (TypedProp prop : defs.props())
			{
				if (!defs.isSetSupported(prop)) continue;
				PropValue<Object> val = defs.get(src, prop);
				if (!val.isPresent()) continue;
				PropertyDefsFramework.ICloneValue<AMerlinObj, Object> copyValue = defs.getAttrRestoreValue(prop);
				set(prop, copyValue != null ? copyValue.clone(src, val.get()) : val.get());
			}
		}
	}
}
