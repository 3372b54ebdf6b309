package merlin.data.egress.scripting;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.property.PropertyDefs;

/**
 * The root group of the model's behaviors. It also holds the "no change" behavior that Change
 * Behavior actions use for occupants that keep their behavior.
 */
public class BehaviorRoot extends Composite<Behavior>
{
	static final long serialVersionUID = 1L;

	public static final PropertyDefs<BehaviorRoot> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(BehaviorRoot.class, null, Composite.PROP_TYPES);

	/** Stands for "keep the current behavior"; not a child of the root. */
	public Behavior NO_CHANGE = new Behavior(Intl.intl("<No Change>"));

	public BehaviorRoot()
	{
		super(Intl.intl("Behaviors"));
		addDefault();
	}

	/** New occupants take a behavior, so a new or reset model has one: going to any exit (see AgentDropper). */
	private void addDefault()
	{
		add(new Behavior(Intl.intl("Goto Any Exit"), Behavior.PROP_INI_DELAY.defVal, new GotoExits()));
	}

	@Override
	public void reset()
	{
		pauseUpdates();
		super.reset();
		addDefault();
		resumeUpdates();
	}

	/** A loaded model brings its own "no change" behavior, which its actions refer to. */
	@Override
	public void loadFrom(Composite<Behavior> obj)
	{
		NO_CHANGE = ((BehaviorRoot) obj).NO_CHANGE;
		super.loadFrom(obj);
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
}
