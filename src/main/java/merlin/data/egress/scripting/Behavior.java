package merlin.data.egress.scripting;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.jscience.physics.units.SI;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;

import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;

/**
 * What occupants do: after an initial delay, an ordered list of actions (the behavior's
 * children), usually ending with one that takes the occupant out of the model.
 */
public class Behavior extends Composite<IBehaviorAction>
{
	static final long serialVersionUID = 1L;

	/** One action reached while tracing a behavior. */
	public static class PathNode
	{
		public final IBehaviorAction action;

		public PathNode(IBehaviorAction action)
		{
			this.action = action;
		}
	}

	public static final PropertyDefs<Behavior> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(Behavior.class, null, Composite.PROP_TYPES);

	public static final DisplayProp<IDistributedVal<UnitDouble>> PROP_INI_DELAY = DisplayProps.<IDistributedVal<UnitDouble>>buildGeneric("Behavior.INI_DELAY",
			IDistributedVal.class, new ConstantCurve<>(new UnitDouble(0.0, SI.SECOND)), Intl.intl("Initial Delay"),
			Intl.intl("The time the occupant waits before its first action."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrFormatValueWithToString()
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter(Behavior::getInitialDelay, Stream.empty())
			.attrSetter(Behavior::setInitialDelay, null)
			.attrComparisonEditor(PropComparisons.<UnitDouble>factory().distributedValue(1))
			.attrFinish();

	public static final DisplayProp<Color> COLOR = PROP_TYPES.storeAsPlainOldData(MerlinData.COLOR)
			.attrGetter(Behavior::getColor, Stream.empty())
			.attrSetter(Behavior::setColor, null)
			.attrFinish();

	private IDistributedVal<UnitDouble> d_iniDelay = PROP_INI_DELAY.defVal;
	private Color d_color = Color.BLUE;

	public Behavior(String name)
	{
		super(name);
	}

	public Behavior(String name, IDistributedVal<UnitDouble> initDelay, IBehaviorAction... actions)
	{
		super(name);
		d_iniDelay = initDelay;
		for (IBehaviorAction action : actions)
			add(action);
	}

	/** The actions' links to rooms (waypoints, trigger locations) are saved after the children. */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		for (IEgressObj obj : getMembers(IEgressObj.class))
			obj.writeTopology(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		for (IEgressObj obj : getMembers(IEgressObj.class))
			obj.readTopology(in);
	}

	/** A stand-in behavior (e.g. "wait at the trigger") that is replaced when the simulation is built. */
	public boolean isPlaceholder()
	{
		return false;
	}

	public IDistributedVal<UnitDouble> getInitialDelay()
	{
		return d_iniDelay;
	}

	public void setInitialDelay(IDistributedVal<UnitDouble> delay)
	{
		if (Objects.equals(delay, d_iniDelay)) return;
		d_iniDelay = delay;
		changedEvt(PROP_INI_DELAY);
	}

	public Color getColor()
	{
		return d_color;
	}

	public void setColor(Color color)
	{
		if (Objects.equals(color, d_color)) return;
		d_color = color;
		changedEvt(MerlinData.COLOR);
	}

	/** The last action, if any. */
	public Optional<IBehaviorAction> getLastAction()
	{
		IBehaviorAction last = null;
		for (IBehaviorAction action : getMembers(IBehaviorAction.class))
			last = action;
		return Optional.ofNullable(last);
	}

	/**
	 * Adds to behaviors this behavior and, recursively, every behavior its Change Behavior actions
	 * may switch to.
	 */
	public void getReferencedBehaviors(Set<Behavior> behaviors)
	{
		behaviors.add(this);
		for (ChangeBehavior cb : getMembers(ChangeBehavior.class)) {
			for (Behavior target : cb.getAllTargetBehaviors()) {
				if (!behaviors.contains(target)) target.getReferencedBehaviors(behaviors);
			}
		}
	}

	/** The actions of the given type in this behavior and in every behavior it may change to. */
	public <T> Collection<T> deepFlatten(Class<T> type)
	{
		Set<Behavior> behaviors = new LinkedIdentityHashSet<>();
		getReferencedBehaviors(behaviors);
		List<T> result = new ArrayList<>();
		for (Behavior behavior : behaviors)
			result.addAll(behavior.flatten(type));
		return result;
	}

	/**
	 * Whether an occupant starting this behavior may perform an action of the given type: some
	 * path through the actions, following Change Behavior actions into any of their targets,
	 * reaches one.
	 */
	public boolean somePathsContain(Class<? extends IBehaviorAction> type)
	{
		return somePathsContain(type, new IdentityHashSet<>());
	}

	private boolean somePathsContain(Class<? extends IBehaviorAction> type, Set<Behavior> visited)
	{
		if (!visited.add(this)) return false;
		for (IBehaviorAction action : getMembers(IBehaviorAction.class)) {
			if (type.isInstance(action)) return true;
			if (action instanceof ChangeBehavior) {
				for (Behavior target : ((ChangeBehavior) action).getAllTargetBehaviors()) {
					if (target.somePathsContain(type, visited)) return true;
				}
				return false;
			}
			if (action.mustBeLast()) return false;
		}
		return false;
	}

	/**
	 * Visits the actions an occupant performs in order, following a Change Behavior action into
	 * its behavior when it has exactly one target (each behavior is visited once). The first
	 * non-null result of the visitor ends the trace and is returned.
	 */
	public <T> T tracePath(Function<? super PathNode, T> visitor)
	{
		Set<Behavior> visited = new IdentityHashSet<>();
		Behavior behavior = this;
		while (behavior != null && visited.add(behavior)) {
			Behavior next = null;
			for (IBehaviorAction action : behavior.getMembers(IBehaviorAction.class)) {
				T result = visitor.apply(new PathNode(action));
				if (result != null) return result;
				if (action instanceof ChangeBehavior) {
					Set<Behavior> targets = ((ChangeBehavior) action).getAllTargetBehaviors();
					next = targets.size() == 1 ? targets.iterator().next() : null;
					break;
				}
				if (action.mustBeLast()) break;
			}
			behavior = next;
		}
		return null;
	}

	@Override
	public Predicate<IMerlinObj> getFilter()
	{
		return obj -> obj instanceof IBehaviorAction;
	}

	@Override
	public boolean canAddGroup()
	{
		return false;
	}

	@Override
	public Composite<?> newGroup(String name)
	{
		return null;
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}

	@Override
	public Behavior clone()
	{
		return (Behavior) super.clone();
	}

}
