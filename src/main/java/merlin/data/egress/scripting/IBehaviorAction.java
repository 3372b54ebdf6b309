package merlin.data.egress.scripting;

import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.property.PropertyDefs;

/**
 * One step of a behavior: go somewhere, wait, change a property of the occupant...
 */
public interface IBehaviorAction extends IMerlinObj
{
	/** The properties shared by all actions. */
	public static final PropertyDefs<IBehaviorAction> PROP_TYPES = PropertyDefs.defsRoot(IBehaviorAction.class, PropertyDefs.none());

	/** Whether nothing may follow the action in its behavior. */
	boolean mustBeLast();

	/** Whether the occupant's behavior ends with this action (it leaves the model or waits forever). */
	boolean isTerminal();

	/** Whether the action completes at once, taking no simulation time. */
	boolean isImmediate();

	/** Actions belong in behaviors only. */
	default boolean accept(MerlinData md, Composite<?> group)
	{
		return group instanceof Behavior;
	}
}
