/*
 * Defines a behavior action that sends agents to a set of queue destinations, which may be
 * QueueObject or QueueObjectComp values. All persistent state lives in the d_props property set
 * under PROP_QUEUE_DESTINATIONS; the constructors write it through set, and the accessors read it
 * back, split by type or flattened. The NAME getter derives a label from the stored name or the
 * destinations. readObject upgrades older streams in two chained steps. The first moves the single
 * legacy queue field into a set property, and the second merges the legacy queue and comp sets
 * into the destination set.
 */
package merlin.data.egress.scripting;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.scripting.queues.IGotoQueueDestination;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueueObjectComp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.gui.ObjSources;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.Filters;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.theUtil;

/**
 * An action that directs all agents to the specified list of destinations.
 */
public class GotoQueue extends NamedMerlinObj implements IBehaviorAction, IDirectDependent<MerlinData>, ICyclicSurrogate
{
	static final long serialVersionUID = 1L;

	/**
	 * Don't use.  This is here for deserialization back to older versions only.
	 * @deprecated
	 */
	@Deprecated
	public static final IPropertySet.Prop<QueueObject> PROP_QUEUES = new IPropertySet.Prop<>("GotoQueue.QUEUES", null);

	/**
	 * Don't use.  This is here for deserialization back to older versions only.
	 * @deprecated
	 */
	@Deprecated
	public static final IPropertySet.Prop<Set<QueueObject>> PROP_QUEUE_OBJECTS = new IPropertySet.Prop<>("GotoQueue.QUEUE_OBJECTS", Collections.emptySet());
	
	/**
	 * Don't use.  This is here for deserialization back to older versions only.
	 * @deprecated
	 */
	@Deprecated
	public static final IPropertySet.Prop<Set<QueueObjectComp>> PROP_QUEUE_COMPS = new IPropertySet.Prop<>("GotoQueue.QUEUE_COMPS", Collections.emptySet());
	
	/**
	 * Inherits the named-object and behavior-action properties but rejects the inherited NAME, so
	 * the custom NAME below takes its place. d_props is serialized only, and the second lambda
	 * installs a fresh PropertySet.
	 */
	public static final PropertyDefs<GotoQueue> PROP_TYPES = PropertyDefs.defsInheritPropsOnlyMultiple(
			GotoQueue.class
			, PropertyDefs.<GotoQueue>serializedOnly(obj -> obj.d_props, obj -> obj.d_props = new PropertySet())
			, List.of(NamedMerlinObj.PROPS, IBehaviorAction.PROP_TYPES)
			, Filters.reject(NamedMerlinObj.NAME));

	/**
	 * The dependency is weak on each destination in the set, skips md.queues itself as a source,
	 * and swaps a replaced destination inside the set through replaceSetValue.
	 */
	public static final DisplayProp<Set<IGotoQueueDestination>> PROP_QUEUE_DESTINATIONS
			= DisplayProps.<Set<IGotoQueueDestination>>buildGeneric("GotoQueue.QUEUE_DESTINATION", Set.class, DisplayProps.emptySet(IGotoQueueDestination.class)
					, Intl.intl("Queue"), "")
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrFormatValue(queues -> MerlinUtil.formatNamedSet(queues, Intl.intl("[none]")))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrDependency(prop -> Dependencies.newDependency(
					prop
					, DLink.WEAK
					, IGotoQueueDestination.class 
					, (md, src, set) -> set.stream()
					, (md, q) -> src -> src != md.queues
					, (md, src, set, old, repl) -> Dependencies.replaceSetValue(set, old, repl)))
			.attrComparisonEditor(PropComparisons.<Set<IGotoQueueDestination>>factory().multiObj(md -> ObjSources.getQueueDestinations(md, Intl.intl("[none]"))))
			.attrFinish();
	
	
	public static final DisplayProp<String> NAME = buildCustomNameProp(PROP_TYPES)
			.attrGetter(obj -> {
				final String name = obj.getStoredName();
				if (name != null)
				{
					return name;
				}
				// Example: one destination named "Q1" gives "Goto Q1". Zero destinations, several
				// destinations, or a single null entry give "Goto Queues".
				final Set<IGotoQueueDestination> dests = obj.getDestinations();
				if (dests.size() == 1)
				{
					final IGotoQueueDestination dest = dests.iterator().next();
					if (dest != null)
					{
						return String.format(Intl.intl("Goto %s"), dest.getName());
					}
				}
				return Intl.intl("Goto Queues");
			}, Stream.of(STORED_NAME, PROP_QUEUE_DESTINATIONS))
			.attrFinish();
	
	/**
	 * Holds the destinations and, while an older stream is being upgraded, the legacy queue
	 * properties.
	 */
	private PropertySet d_props = new PropertySet();
	
	/**
	 * Don't use.  This is here for deserialization back to older versions only.
	 * @deprecated
	 */
	@Deprecated
	private QueueObject d_queue;
	
	
	public GotoQueue(IGotoQueueDestination dest)
	{
		// Wraps the single destination in a one-element set. Collections.singleton makes that set
		// immutable.
		this(Collections.singleton(dest));
	}
	
	public GotoQueue(Set<IGotoQueueDestination> dests)
	{
		// A null stored name makes NAME fall back to a label derived from the destinations.
		super(null);
		set(PROP_QUEUE_DESTINATIONS, dests);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		
		// Streams older than VER_0143 carry only the single d_queue field. That field is wrapped
		// into the legacy set property, and the legacy comp set starts empty, so the next step can
		// read both sets.
		if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0143))
		{
			d_props = new PropertySet();
			
			Set<QueueObject> qObjs = new LinkedIdentityHashSet<>();
			qObjs.add(d_queue);
			d_props.set(PROP_QUEUE_OBJECTS, qObjs);
			
			d_props.set(PROP_QUEUE_COMPS, Collections.emptySet());
			// Cleared so the legacy field no longer holds the queue once it has moved into
			// d_props.
			d_queue = null;
		}
			
		// Runs for streams older than VER_0144, including ones the block above has just converted.
		// The two legacy sets are removed and replaced by one destination set.
		if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0144))
		{
			final Set<QueueObject> queues = d_props.get(PROP_QUEUE_OBJECTS);
			final Set<QueueObjectComp> groups = d_props.get(PROP_QUEUE_COMPS);
			
			d_props.remove(PROP_QUEUE_OBJECTS);
			d_props.remove(PROP_QUEUE_COMPS);
			
			// Queues are added before comps. An empty merged result is stored as
			// Collections.emptySet instead of this set.
			final Set<IGotoQueueDestination> destinations = new LinkedIdentityHashSet<>();
			destinations.addAll(queues);
			destinations.addAll(groups);
			
			set(PROP_QUEUE_DESTINATIONS, destinations.isEmpty() ? Collections.emptySet() : destinations);
		}
	}
	
	
	@Override
	public boolean mustBeLast()
	{
		return false;
	}
	
	@Override
	public boolean isTerminal()
	{
		return false;
	}
	
	@Override
	public boolean isImmediate()
	{
		return false;
	}
	
	public Set<IGotoQueueDestination> getDestinations()
	{
		return get(PROP_QUEUE_DESTINATIONS);
	}
	
	public Set<QueueObject> getExplicitQueues()
	{
		// Keeps only the entries that are themselves QueueObject instances.
		return theUtil.filter(getDestinations(), QueueObject.class);
	}
	
	public Collection<QueueObject> getQueues()
	{
		// Collects queues through MerlinUtil.flatten rather than through a type filter, so the
		// result is a Collection and not a Set.
		return MerlinUtil.flatten(getDestinations(), QueueObject.class);
	}
	
	public Set<QueueObjectComp> getQueueComps()
	{
		return theUtil.filter(getDestinations(), QueueObjectComp.class);
	}
	
	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
}
