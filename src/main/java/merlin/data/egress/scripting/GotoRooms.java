/*
 * Defines a behavior action that sends agents to rooms, chosen either by an explicit room set or
 * by a predicate over occupiable rooms. getDestination builds a Destination. When the room set is
 * empty and the filter is not always-true, it searches the domain's floors for matching rooms;
 * otherwise it reuses d_rooms itself. Destination.getUnreachable compares those rooms with a
 * source component and returns lazily built SimErrors. A filter that implements IFilter also
 * supplies the generated name and decides whether the action must be last.
 */
package merlin.data.egress.scripting;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.SimError;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.gui.ObjSources;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.gui.framework.property.PropertyDefsFramework;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;

/**
 * An action that moves the agent to a room.
 */
public class GotoRooms extends NamedMerlinObj implements IBehaviorAction, IDestinationAction, IDirectDependent<MerlinData>
{
	static final long serialVersionUID = 2349523402345098738L;

	
	/**
	 * A room predicate that also provides a name for the action label and tells whether the action
	 * is terminal.
	 */
	public interface IFilter extends Predicate<IEgressOccupiable>
	{
		String getName();
		
		boolean isTerminal();
	}


	/**
	 * Declares no serialized property set of its own, because the rooms and filter live in plain
	 * fields. The inherited NAME is rejected in favor of the custom one below.
	 */
	public static final PropertyDefs<GotoRooms> PROP_TYPES = PropertyDefs.defsInheritPropsOnlyMultiple(
			GotoRooms.class
			, PropertyDefsFramework.none()
			, List.of(NamedMerlinObj.PROPS, IBehaviorAction.PROP_TYPES)
			, Filters.reject(NamedMerlinObj.NAME));

	
	/**
	 * Reads and writes the fields through getRooms and setRooms. The dependency is weak on each
	 * room, takes the filter from the source action, and swaps a replaced room inside the set.
	 */
	public static final DisplayProp<Set<IEgressOccupiable>> PROP_ROOMS
			= DisplayProps.<Set<IEgressOccupiable>>buildGeneric("GotoRooms.ROOMS", Set.class
					, DisplayProps.emptySet(IEgressOccupiable.class)
					, Intl.intl("Rooms"), "")
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrFormatValue(rooms -> MerlinUtil.formatNamedSet(rooms, Intl.intl("[none]")))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter(GotoRooms::getRooms, Stream.empty())
			.attrSetter(GotoRooms::setRooms, null)
			.attrDependency(prop -> Dependencies.newDependency(
					prop
					, DLink.WEAK
					, IEgressOccupiable.class 
					, (md, src, set) -> set.stream()
					, (md, src) -> src.getFilter()
					, (md, src, set, old, repl) -> Dependencies.replaceSetValue(set, old, repl)))
			.attrComparisonEditor(PropComparisons.<Set<IEgressOccupiable>>factory().multiObj(md -> ObjSources.getRooms(md, null)))
			.attrFinish();

	
	/**
	 * The filter is read-only and defaults to always-true. Surrogate equality delegates to the
	 * framework default.
	 */
	public static final TypedProp<Predicate<? super IEgressOccupiable>> PROP_FILTER
			= TypedProps.<Predicate<? super IEgressOccupiable>>build("GotoRooms.FILTER", theUtil.makeGeneric(Predicate.class), Predicates.alwaysTrue())
			.attrStoreAsReadOnly(PROP_TYPES)
			.attrGetter(GotoRooms::getFilter, Stream.empty())
			.attrSurrogateEquals((md, src, left, right, other) -> PropertyDefsFramework.defaultSurrogateEquals(md, src, left, right, other))
			.attrFinish();
	
	
	/**
	 * The name is recomputed whenever the stored name, the filter or the rooms change.
	 */
	public static final DisplayProp<String> NAME = buildCustomNameProp(PROP_TYPES)
			.attrGetter(GotoRooms::formatName, Stream.of(STORED_NAME, PROP_FILTER, PROP_ROOMS))
			.attrFinish();
			
	
	private Set<IEgressOccupiable> d_rooms;
	
	private Predicate<? super IEgressOccupiable> d_filter;
	

	/**
	 * Constructs a new room movement script action.
	 * @param filter  Filter for destinations rooms
	 * @param rooms  Destination rooms if they are available, or an empty collection if they are not.
	 */
	public GotoRooms(Predicate<? super IEgressOccupiable> filter, Set<IEgressOccupiable> rooms)
	{
		super(null);
		
		d_rooms = rooms;
		d_filter = filter;
	}
	
	public static boolean getAnyAllowed(Predicate<? super IEgressOccupiable> filter)
	{
		// Returns true exactly when Predicates.alwaysTrue does not recognize the filter as
		// always-true. getDestination uses this to decide whether to search the floors.
		return !Predicates.alwaysTrue(filter);
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		
		// Streams that carry no filter get the always-true predicate, so later code never sees a
		// null filter.
		if (d_filter == null)
		{
			d_filter = Predicates.alwaysTrue();
		}
	}
	
	public boolean getAnyAllowed()
	{
		return getAnyAllowed(d_filter);
	}
	
	@Override
	public boolean mustBeLast()
	{
		// Only an IFilter that reports itself terminal forces this action last. A plain predicate
		// never does.
		return (d_filter instanceof IFilter && ((IFilter)d_filter).isTerminal());
	}
	
	@Override
	public boolean isTerminal()
	{
		return mustBeLast();
	}
	
	@Override
	public boolean isImmediate()
	{
		return false;
	}

	
	/**
	 * Gets the room(s) participating in this step.
	 * @return the destination rooms
	 */
	public Set<IEgressOccupiable> getRooms()
	{
		// Returns a read-only view over the stored set rather than a copy. d_rooms must be
		// non-null, because the constructor does not check it.
		return Collections.unmodifiableSet(d_rooms);
	}
	
	/**
	 * Sets the destination room(s) for this action.
	 * @param rooms  A set of destination rooms for agents
	 */
	public void setRooms(Set<IEgressOccupiable> rooms)
	{
		// A change event fires only when theUtil.setsEqual finds the contents different. The
		// caller's set object is stored as given.
		if (!theUtil.setsEqual(d_rooms, rooms))
		{
			d_rooms = rooms;
			changedEvt(PROP_ROOMS);
		}
	}
	
    public Predicate<? super IEgressOccupiable> getFilter()
    {
        return d_filter;
    }
	
	/**
	 * Examples: an IFilter named "Exit" with the single room "R1" gives "Goto Exit <R1>", and with
	 * two rooms gives "Goto Exit Rooms". A plain predicate with the single room "Lobby" gives
	 * "Goto Lobby", and with no rooms gives "Goto Rooms".
	 */
	private String formatName()
	{
		final String name = super.getStoredName();
		if (name != null)
		{
			return name;
		}
		
		if (d_filter instanceof IFilter)
		{
			final String filterName = ((IFilter)d_filter).getName();
			
			if (d_rooms.size() == 1)
			{
				return String.format(Intl.intl("Goto %1$s <%2$s>")
						, filterName, d_rooms.iterator().next().getName());
			}
			else
			{
				return String.format(Intl.intl("Goto %s Rooms"), filterName);
			}
		}
		else
		{
			if (d_rooms.size() == 1)
			{
				return String.format(Intl.intl("Goto %s"), d_rooms.iterator().next().getName());
			}
			else
			{
				return String.format(Intl.intl("Goto Rooms"));
			}
		}
	}
	
	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
	
	/**
	 * Pairs the rooms the action named with the final rooms it resolved to. equals and hashCode
	 * use only the named rooms, so destinations whose final rooms differ still compare equal.
	 */
	public static class Destination implements IDestination
	{
		private final IMerlinObj d_sourceObj;
		private final Set<IEgressOccupiable> d_rooms;
		private final Collection<IEgressOccupiable> d_destRooms;
		
		public Destination(IMerlinObj sourceObj, Set<IEgressOccupiable> inputRooms, Collection<IEgressOccupiable> finalRooms)
		{
			d_sourceObj = sourceObj;
			d_rooms = inputRooms;
			d_destRooms = finalRooms;
		}
		
		@Override
		public boolean equals(Object obj)
		{
			return (obj == this || obj instanceof Destination && ((Destination)obj).getRooms().equals(d_rooms));
		}
		
		@Override
		public int hashCode()
		{
			// Mixes a constant into the room-set hash, which stays consistent with equals because
			// both use only d_rooms.
			return 0xFAAFE324 ^ d_rooms.hashCode();
		}
				
		/**
		 * Gets the rooms that defined this destination.
		 * @return the source rooms of this destination
		 */
		protected Set<IEgressOccupiable> getRooms()
		{
			return d_rooms;
		}
		
		@Override
		public IUnreachable getUnreachable(IEgressComp source)
		{
			// Unfiltered destination: each explicitly given room is checked on its own
			if (d_rooms == d_destRooms) 
			{
				// Collects each named room that is not connected to the source.
				final List<IEgressOccupiable> unreachable = new ArrayList<>(d_rooms.size());
				for (final IEgressOccupiable room : d_rooms)
				{
					if (!MerlinUtil.isConnected(source, room))
					{
						unreachable.add(room);
					}
				}
				
				// If every room is unreachable the result is a critical error, if only some are it
				// is a moderate one, and if none are the method falls through to null. An empty
				// room set also lands in the first case, because 0 equals 0.
				if (unreachable.size() == d_rooms.size())
				{
					return allRoomsUnreachable(source, d_rooms);
				}
				else if (!unreachable.isEmpty())
				{
					return someRoomsUnreachable(source, unreachable);
				}
			}
			
			else
			{
				// A single connectivity check runs against the whole resolved collection, so this
				// branch never reports a partial error.
				final Collection<IEgressOccupiable> rooms = d_destRooms;
				if (MerlinUtil.isConnected(source, rooms))
				{
					return null;
				}
				return allRoomsUnreachable(source, d_destRooms);
			}
			
			return null;
		}
		
		private IUnreachable allRoomsUnreachable(IEgressComp csource, Collection<? extends IEgressOccupiable> rooms)
		{
			// The error is built only when the returned function is called with the reporting
			// object. The message names that object, the checked component and this action.
			return source -> {
				final String name = MerlinUtil.getName(source);
				final String cname = MerlinUtil.getName(csource);
				final String thisname = MerlinUtil.getName(d_sourceObj);
				return new SimError(SimError.Level.CRITICAL
						, String.format(Intl.intl("Error in \"%1$s\": \"%2$s\" is not connected to any rooms in \"%3$s\".")
										, name, cname, thisname)
						, String.format(Intl.intl("Connect \"%1$s\" to at least one room in \"%2$s\"."), cname, thisname)
						, collect(source, csource, rooms));
			};
		}
		
		private IUnreachable someRoomsUnreachable(IEgressComp csource, Collection<? extends IEgressOccupiable> rooms)
		{
			return source -> {
				final String name = MerlinUtil.getName(source);
				final String cname = MerlinUtil.getName(csource);
				final String thisname = MerlinUtil.getName(d_sourceObj);
				return new SimError(SimError.Level.MODERATE
						, String.format(Intl.intl("Error in \"%1$s\": \"%2$s\" is not connected to %3$d rooms of \"%4$s\".")
										, name, cname, rooms.size(), thisname)
						, String.format(Intl.intl("Connect \"%1$s\" with the rooms specified in \"%2$s\".")
										, cname, thisname)
						, collect(source, csource, rooms));
			};
		}
		
		private List<IMerlinObj> collect(IMerlinObj source, IEgressComp csrc, Collection<? extends IEgressOccupiable> rooms)
		{
			// The reporting object comes first. The component and the action follow only when they
			// differ from it, and then the rooms. The capacity is a hint, and the list grows if
			// needed.
			final List<IMerlinObj> objs = new ArrayList<>(1 + rooms.size());
			objs.add(source);
			if (csrc != source)
			{
				objs.add(csrc);
			}
			if (d_sourceObj != source)
			{
				objs.add(d_sourceObj);
			}
			objs.addAll(rooms);
			
			return objs;
		}
		
		@Override
		public Collection<? extends IEgressComp> getExitComponents()
		{
			// The exit components may be the floor-wide matches rather than the named rooms.
			return d_destRooms;
		}
	}
	
	@Override
	public IDestination getDestination()
	{
		// d_rooms is passed by identity when it is not replaced, which is what makes
		// getUnreachable take its per-room branch. If the domain is null, the empty set stays in
		// place.
		Collection<IEgressOccupiable> destRooms = d_rooms;
		if (destRooms.isEmpty() && getAnyAllowed())
		{
			final MerlinData md = getDomain();
			if (md != null)
			{
				destRooms = md.floors.flatten(IEgressOccupiable.class, d_filter);
			}
		}
		return new Destination(this, d_rooms, destRooms);
	}
	
	private int surrogateHashCode()
	{
		// Combines the rooms in iteration order with the filter using a multiplier of 31, so the
		// same rooms in a different order can hash differently.
		int hash = 7;
		for (final IEgressOccupiable room : getRooms())
		{
			hash = 31 * hash + theUtil.hashCode(room);
		}
		return 31 * hash + theUtil.hashCode(get(PROP_FILTER));
	}
}
