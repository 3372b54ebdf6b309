package merlin.data.egress;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.util.Dependencies;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.gui.IDomainObject;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Global;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/** Represents a floor in the building. */
public class Floor
	extends GeomComposite<IMerlinObj>
	implements IDirectDependent<MerlinData>, ICyclicSurrogate
{
// Constants:
	static final long serialVersionUID = 1L;
	/**
	 * Sentinel defaults for the z filter, matched by reference in setZFilter. A separately made
	 * NaN UnitDouble is stored as given rather than treated as a default.
	 */
	public static final UnitDouble CURR_FLOOR = new UnitDouble(Double.NaN, SI.METER);
	public static final UnitDouble NEXT_FLOOR = new UnitDouble(Double.NaN, SI.METER);


// Meta:
	public static final PropertyDefs<Floor> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(
			Floor.class, null, GeomComposite.PROP_TYPES,
			// Exclude the inherited NAME and STORED_VISIBILITY; Floor defines its own name and visibility below.
			Filters.reject(new TypedProp[] { NamedMerlinObj.NAME, GeomComposite.STORED_VISIBILITY }) );

	//
	// Children
	//
	static final TypedProp<Set<IMerlinObj>> CHILDREN = Composite.CHILDREN;
	static final TypedProp<Boolean> STORED_VISIBILITY = GeomComposite.STORED_VISIBILITY;

	/**
	 * The default working Z is 0 m.
	 */
	public static final DisplayProp<UnitDouble> WORKING_Z = (DisplayProp) DisplayProps.build(
			"Floor.WORKING_Z", new UnitDouble(0.0, SI.METER), Intl.intl("Working Z"), "", 0 )
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrGetter( (Function<Floor, UnitDouble>) Floor::getWorkingZ, Stream.empty() )
		.attrSetter( (BiConsumer<Floor, UnitDouble>) Floor::setWorkingZ, null )
		.attrComparisonEditor( PropComparisons.factory().unitdouble(0) )
		.attrFinish();

	/** The stored name, or a name built from the working Z if none is stored. */
	public static final DisplayProp<String> NAME = (DisplayProp) buildCustomNameProp(PROP_TYPES)
		.attrGetter( obj -> {
				// Without a stored name, the name follows WORKING_Z, shown in the domain's length
				// unit, or in metres when the floor has no domain. Hence the dependency on
				// STORED_NAME and WORKING_Z.
				String name = obj.getStoredName();
				if (name == null) {
					MerlinData md = (MerlinData) obj.getDomain();
					Unit lu =  md != null ? md.getUnitSystem().getLength() : SI.METER;
					name = String.format(Intl.intl("Floor %s"), Global.format(obj.getWorkingZ().convert(lu)));
				}
				return name;
			}, Stream.of(new TypedProp[] { STORED_NAME, WORKING_Z }) )
		.attrFinish();

	/** The floor's own visibility property. */
	public static final DisplayProp<Boolean> VISIBILITY = defineVisibilityLocally(PROP_TYPES, false);

	// Filter the neighbors to a given z range.
	public static final DisplayProp<UnitDouble> ZMIN_FILTER = (DisplayProp) DisplayProps.build(
			"Floor.ZMIN_FILTER", CURR_FLOOR, Intl.intl("Z Min Filter"), "", 0 )
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrGetter( floor -> floor.getZFilter()[0], Stream.empty() )
		.attrSetter( (BiConsumer<Floor, UnitDouble>) (floor, value) -> floor.setZFilter(value, floor.getZFilter()[1]), null )
		.attrComparisonEditor( PropComparisons.factory().unitdouble(0) )
		.attrFinish();

	// Filter the neighbors to a given z range.
	public static final DisplayProp<UnitDouble> ZMAX_FILTER = (DisplayProp) DisplayProps.build(
			"Floor.ZMAX_FILTER", NEXT_FLOOR, Intl.intl("Z Max Filter"), "", 0 )
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrGetter( floor -> floor.getZFilter()[1], Stream.empty() )
		.attrSetter( (BiConsumer<Floor, UnitDouble>) (floor, value) -> floor.setZFilter(floor.getZFilter()[0], value), null )
		.attrComparisonEditor( PropComparisons.factory().unitdouble(0) )
		.attrFinish();

	/**
	 * A clone gets null for this value, and setWorkingGeomGroup maps null to the floor itself.
	 */
	public static final TypedProp<GeomComposite<IMerlinObj>> WORKING_GROUP =
		TypedProps.buildGeneric(
				"Floor.WORKING_GROUP", GeomComposite.class, (GeomComposite) null )
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrDependency(prop -> Dependencies.newDependencyGeneric(prop, DLink.WEAK, GeomComposite.class, (GeomComposite) null,
				(md, src, group) -> Stream.of(group),
				null,
				(md, src, val, old, repl) -> repl ) )
		.attrSetter( (BiConsumer<Floor, GeomComposite>) (obj, group) -> obj.setWorkingGeomGroup(group), null )
		.attrGetter( (Function<Floor, GeomComposite>) obj -> obj.getWorkingGeomGroup(), Stream.empty() )
		.attrCloneValue( (src, group) -> null )		// the group is not cloned along with the floor
		.attrRestoreValue( (src, group) -> group )	// restore the link to the given group
		.attrSurrogateEquals(null)
		.attrFinish();

// Attributes:
	private UnitDouble d_defWorkingZ;

	// The floor's z-min/max filters.  If null, CURR_FLOOR/NEXT_FLOOR are used.
	private UnitDouble d_zminFilter, d_zmaxFilter;

	@SkipDep
	private GeomComposite<IMerlinObj> d_workingNavGroup;	// The "working group" of the nav objects associated with this floor.


// Ctor:
	public Floor(UnitDouble defWorkingZ) {
		this(null, defWorkingZ);
	}

	public Floor(String name, UnitDouble defWorkingZ) {
		super(name);
		d_defWorkingZ = defWorkingZ;
		// The floor starts as its own working group.
		d_workingNavGroup = this; // Floor is the default working group for egress objects.
	}

	// Serialization for egress objects
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// Runs first so d_workingNavGroup is restored before it is used to pick the members below.
		in.defaultReadObject();

		// Topology is only read from MerlinOIS streams.
		if ( !(in instanceof MerlinOIS) )
			return;

		// Older versions read the topology of the working group's members.
		// Later versions read the topology of the floor's own members.
		if (MerlinOIS.isBetween(in, MerlinIO.Version.VER_0009, MerlinIO.Version.VER_0012))
		{
			// Read the topology in correct order for each egress object
			for (IEgressObj obj : d_workingNavGroup.getDeepMembers(IEgressObj.class) )
				obj.readTopology(in);
		}
		else if (MerlinOIS.isSameOrLater(in, MerlinIO.Version.VER_0012))
		{
			// Read the topology in correct order for each egress object
			for (IEgressObj obj : getDeepMembers(IEgressObj.class) )
				obj.readTopology(in);
		}
	}
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// Topology follows the default fields, the order readObject reads them in. Members are
		// written in getDeepMembers order, which readObject repeats for each member's
		// readTopology.
		out.defaultWriteObject();

		// Serialize the topology of each egress object in the floor.
		for (IEgressObj obj : getDeepMembers(IEgressObj.class) )
			obj.writeTopology(out);
	}

// Queries:
	public String getBaseName() {
		return getStoredName();
	}

	public void setWorkingGeomGroup(GeomComposite<IMerlinObj> group) {
		// Null means the floor itself, so this setter never leaves the working group null.
		if (group == null)	group = this;
		if (d_workingNavGroup == group)		return;
		// Events below are held until resumeUpdates.
		pauseUpdates();

		if (d_workingNavGroup == null)
			assert false : "Working group must not be null";
		else {
		// The old group, the floor and the new group are each notified. The floor is notified only
		// once, even when it is the old or new group.
		if (d_workingNavGroup != this)	d_workingNavGroup.changedEvt(WORKING_GROUP);
		}

		d_workingNavGroup = group;
		changedEvt(WORKING_GROUP);
		if (d_workingNavGroup != this)
			d_workingNavGroup.changedEvt(WORKING_GROUP);

		resumeUpdates();
	}
	public GeomComposite<IMerlinObj> getWorkingGeomGroup() {
		return d_workingNavGroup;
	}

	public UnitDouble getWorkingZ() {
		return d_defWorkingZ;
	}
	public void setWorkingZ(UnitDouble workingZ)
	{
		// Equal values return early, so no clipping invalidation or event fires.
		if (Objects.equals(d_defWorkingZ, workingZ))	return;
		d_defWorkingZ = workingZ;

		// Clipping region is dependent on z.
		invalidateClippingRegion();
		changedEvt(WORKING_Z);
	}
	public UnitDouble[] getZFilter()
	{
		// Unset bounds come back as the sentinels. The ZMIN/ZMAX setters pass the other bound
		// straight back through setZFilter, which stores a sentinel as null again, so an unset
		// bound stays unset.
		UnitDouble min = d_zminFilter == null ?  CURR_FLOOR  :  d_zminFilter;
		UnitDouble max = d_zmaxFilter == null ?  NEXT_FLOOR  :  d_zmaxFilter;
		return new UnitDouble[] { min, max };
	}
	public void setZFilter(UnitDouble zMin, UnitDouble zMax )
	{
		// Groups both change events and resumes them when the block exits, even on an exception.
		try (IDomainObject.EventPause paused = openPause() )
		{
			// The CURR_FLOOR/NEXT_FLOOR defaults are stored as null.
			UnitDouble min = zMin == CURR_FLOOR ? null : zMin;
			UnitDouble max = zMax == NEXT_FLOOR ? null : zMax;
			if ( !Objects.equals(min, d_zminFilter) ) {
				d_zminFilter = min;
				invalidateClippingRegion();
				changedEvt(ZMIN_FILTER);
			}
			if ( !Objects.equals(max, d_zmaxFilter) ) {
				d_zmaxFilter = max;
				invalidateClippingRegion();
				changedEvt(ZMAX_FILTER);
			}
		}
	}

	/**
	 * Without a domain there is nothing to invalidate.
	 */
	private void invalidateClippingRegion() {
		// Clipping regions depend on the working z and the z filter.
		if (getDomain() != null)
			((MerlinData) getDomain()).floors.invalidateClippingRegions();
	}

// Queries:
	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
		return PROP_TYPES;
	}

	@Override
	public Floor clone() {
		return (Floor) super.clone();
	}

	// Moves floors nested inside this floor up to the given Floors node.
	public void repairBrokenFloors(FloorComposite topFloorNode) {
		// Copied first because floors are removed from this floor's tree inside the loop.
		Collection<Floor> brokenFloors = new ArrayDeque<>(getDeepMembers(Floor.class));
		for (Floor f : brokenFloors) {
			System.out.println("Moving floor to Floors node: " + f.toString());
			Composite<IMerlinObj> parent = Composite.findParent(this, f);
			if (parent != null) {
				parent.remove(f);
				topFloorNode.add(f);
				continue;
			}
			// A nested floor whose parent cannot be found stops the repair with an exception.
			throw new RuntimeException("Unable to repair floor grouping error.");
		}
	}

	@Override
	public String toString() {
		return String.format("Floor[name=\"%s\", z=%s]", getName(), d_defWorkingZ.toString());
	}


}
