package merlin.data.egress.scripting;

import java.util.List;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.NamedMerlinObj;
import merlin.data.property.PropertyDefs;

import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.Filters;
import thunderheadeng.util.PropertySet;

/**
 * Action: the occupant goes back to the behavior a Change Behavior or a trigger left, after that action
 * or the interrupted goal (it adds no goal: the simulator goes back when the behavior's goals are done).
 */
public class ResumePrior extends NamedMerlinObj implements IBehaviorAction
{
	static final long serialVersionUID = 1L;

	public static final PropertyDefs<ResumePrior> PROP_TYPES = PropertyDefs.defsInheritPropsOnlyMultiple(ResumePrior.class,
			PropertyDefs.serializedOnly(obj -> ((ResumePrior) obj).d_props, obj -> ((ResumePrior) obj).d_props = new PropertySet()),
			List.of(NamedMerlinObj.PROPS, IBehaviorAction.PROP_TYPES), Filters.reject(NamedMerlinObj.NAME));

	public static final DisplayProp<String> NAME = buildCustomNameProp(PROP_TYPES)
			.attrGetter(obj -> {
				String name = obj.getStoredName();
				return name != null ? name : Intl.intl("Resume Prior Behavior");
			}, Stream.of(STORED_NAME))
			.attrFinish();

	private PropertySet d_props = new PropertySet();

	public ResumePrior()
	{
		super(null);
	}

	@Override
	public boolean mustBeLast()
	{
		return true;
	}

	@Override
	public boolean isTerminal()
	{
		return false;
	}

	@Override
	public boolean isImmediate()
	{
		return true;
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
}
