/*
 * Defines a behavior action that sends an agent to exit doors, either a chosen set or, when the
 * set is empty, any exit in the domain. The exits live in a PropertySet read and written through
 * PROP_EXITS, and PROP_TYPES uses that set for serialization. The action must come last and ends
 * the behavior. Each call to getDestination builds an ExitDestination from the current exits. That
 * ExitDestination checks reachability per exit, sorting the result into reachable, some
 * unreachable or all unreachable, and supplies no exit components.
 */
package merlin.data.egress.scripting;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.SimError;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.gui.ObjSources;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.Filters;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.theUtil;

/**
 * Action to have an agent go to any one of a subset of {@link EgressDoor}s that have
 * the exit attribute.
 */
public class GotoExits extends NamedMerlinObj implements IBehaviorAction, IDestinationAction, IDirectDependent<MerlinData>
{
	static final long serialVersionUID = 1L;

	/**
	 * The two lambdas give serialization access to d_props and, on reset, install a new empty
	 * PropertySet.
	 */
	public static final PropertyDefs<GotoExits> PROP_TYPES = PropertyDefs.defsInheritPropsOnlyMultiple(GotoExits.class, PropertyDefs.serializedOnly(obj -> ((GotoExits) obj).d_props, obj -> ((GotoExits) obj).d_props = new PropertySet()), List.of(NamedMerlinObj.PROPS, IBehaviorAction.PROP_TYPES), Filters.reject(NamedMerlinObj.NAME));

	/**
	 * Set of exits.
	 */
	public static final DisplayProp<Set<EgressDoor>> PROP_EXITS = DisplayProps.buildGeneric("GotoExits.EXITS", Set.class, DisplayProps.emptySet(EgressDoor.class), Intl.intl("Exits"), "")
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrFormatValue(doors -> MerlinUtil.formatNamedSet(doors, Intl.intl("[any]")))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrDependency(prop -> Dependencies.newDependencyInSet(prop, DLink.WEAK, EgressDoor.class, EgressDoor::isExit))
			.attrComparisonEditor(PropComparisons.factory().multiObj(md -> ObjSources.getDoors(md, Intl.intl("[any]"))))
			.attrFinish();

	/**
	 * A stored name wins; otherwise one exit gives "Exit <name>", none gives "Exit <any>" and
	 * several give "Exit <door set>".
	 */
	public static final DisplayProp<String> NAME = buildCustomNameProp(PROP_TYPES)
			.attrGetter(obj -> {
				String name = obj.getStoredName();
				if (name == null) {
					Set<EgressDoor> exits = obj.get(PROP_EXITS);
					if (exits.size() == 1) {
						name = String.format(Intl.intl("Exit <%s>"), exits.iterator().next().getName());
					} else if (exits.isEmpty()) {
						name = Intl.intl("Exit <any>");
					} else {
						name = String.format(Intl.intl("Exit <door set>"));
					}
				}
				return name;
			}, Stream.of(STORED_NAME, PROP_EXITS))
			.attrFinish();

	/**
	 * Backing store for PROP_EXITS and the other property values of this action.
	 */
	private PropertySet d_props = new PropertySet();

	public GotoExits() {
		// An empty set is the "any exit" form, as isGotoAny reports.
		this(Collections.emptySet());
	}

	/**
	 * Constructor
	 *
	 * @param exits The set of exits that should be head towards.
	 */
	public GotoExits(Set<EgressDoor> exits) {
		// The exits are stored through the property system rather than a field, so they go through
		// the same storage and change path as later edits.
		super(null);
		set(PROP_EXITS, exits);
	}

	/**
	 * Must be last and is terminal: reaching an exit ends the agent's behavior.
	 */
	@Override
	public boolean mustBeLast() {
		return true;
	}

	@Override
	public boolean isTerminal() {
		return true;
	}

	@Override
	public boolean isImmediate() {
		return false;
	}

	/**
	 * @return <code>true</code> if no exits are given, i.e. any exit may be used.
	 */
	public boolean isGotoAny() {
		return get(PROP_EXITS).isEmpty();
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
		return PROP_TYPES;
	}

	@Override
	public IDestination getDestination() {
		return new ExitDestination();
	}

	private class ExitDestination implements IDestination {

		/** The set of exits that should be head towards. */
		private final Set<EgressDoor> d_exits;

		private ExitDestination() {
			// Reads the exit set once, when the destination is built.
			d_exits = get(PROP_EXITS);
		}

		@Override
		public int hashCode() {
			// Derived from the exit set that equals compares, so equal destinations hash alike.
			return 0xf98af3ee ^ d_exits.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			return obj == this || (obj instanceof ExitDestination && ((ExitDestination) obj).getExits().equals(d_exits));
		}

		protected Set<EgressDoor> getExits() {
			return d_exits;
		}

		@Override
		public IUnreachable getUnreachable(IEgressComp source) {
			// Any exit, when none are given, must be reachable; else each given exit.
			if (d_exits.isEmpty())
				return MerlinUtil.isConnected(source, getDomain().getAllExits()) ? null : allExitsUnreachable();
			// Checks each listed exit on its own, collecting those the source cannot reach.
			List<EgressDoor> unreachable = d_exits.stream().filter(exit -> !MerlinUtil.isConnected(source, exit)).toList();
			// With three exits: none unreachable gives null, all three give the all-exits error,
			// and one gives the partial error listing that single door.
			return unreachable.isEmpty() ? null : unreachable.size() == d_exits.size() ? allExitsUnreachable() : someExitsUnreachable(unreachable);
		}

		/**
		 * Uses MODERATE level, unlike the CRITICAL error for unreachable elevators.
		 */
		private IUnreachable allExitsUnreachable() {
			return new IUnreachable() {
				@Override public SimError getError(IMerlinObj source) {
					String name = MerlinUtil.getName(source);
					return new SimError(
										SimError.Level.MODERATE,
										String.format(Intl.intl("\"%s\" cannot reach any exits."), name),
										String.format(Intl.intl("Move \"%s,\" move the exits, or connect their rooms."), name),
										source);
				}
			};
		}

		private IUnreachable someExitsUnreachable(final List<? extends IEgressConnector> exits) {
			return new IUnreachable() {
				@Override public SimError getError(IMerlinObj source) {
					// unreachable exits first, source last
					IMerlinObj[] objs = new IMerlinObj[1 + exits.size()];
					for (int m = 0; m < exits.size(); m++) {
						objs[m] = (IMerlinObj) exits.get(m);
					}
					// With two unreachable exits the array has length three, and the source takes
					// index two.
					objs[objs.length-1] = source;

					String name = MerlinUtil.getName(source);
					return new SimError(
										SimError.Level.MODERATE,
										String.format(Intl.intl("\"%1$s\" cannot reach %2$d of its exits."), name, exits.size()),
										String.format(Intl.intl("Move \"%1$s,\" move the unreachable exits, or connect their rooms."), name),
										objs);
				}
			};
		}

		@Override
		public Collection<? extends IEgressComp> getExitComponents() {
			// Always empty: exit doors serve as the agent's final goal, not as rooms to pass
			// through.
			return Collections.emptyList();
		}

	}

	private int surrogateHashCode() {
		int hash = 7;
		for (EgressDoor door : get(PROP_EXITS)) {
			hash = 31*hash + theUtil.hashCode(door);
		}
		return hash;
	}

}
