/*
 * Defines a behavior action that removes triggers, selected by the Attractor templates they were
 * created from. The template set is a prop kept in a per-object PropertySet registered through
 * PROP_TYPES. The name is derived from the templates unless one is stored. The action reports
 * itself as immediate, and as neither last-only nor terminal.
 */
package merlin.data.egress.scripting;

import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertySet;

/**
 * Action: removes the triggers the occupant created from the given templates.
 */
public class DestroyAttractor extends NamedMerlinObj implements IBehaviorAction, IDirectDependent<MerlinData>
{
	static final long serialVersionUID = 1L;

	public static final PropertyDefs<DestroyAttractor> PROP_TYPES = PropertyDefs.defsInheritPropsOnlyMultiple(DestroyAttractor.class,
			PropertyDefs.serializedOnly(obj -> ((DestroyAttractor) obj).d_props, obj -> ((DestroyAttractor) obj).d_props = new PropertySet()),
			List.of(NamedMerlinObj.PROPS, IBehaviorAction.PROP_TYPES), Filters.reject(NamedMerlinObj.NAME));

	/**
	 * Same shape as CreateAttractor's template set but under its own key, with a weak dependency
	 * link on each Attractor.
	 */
	public static final DisplayProp<Set<Attractor>> PROP_ATTRACTORS = DisplayProps.<Set<Attractor>>buildGeneric("DestroyAttractor.ATTRACTORS", Set.class,
			DisplayProps.emptySet(Attractor.class), Intl.intl("Triggers"), Intl.intl("The trigger templates whose triggers are removed."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrFormatValue(attrs -> MerlinUtil.formatNamedSet(attrs, Intl.intl("[none]")))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrDependency(prop -> Dependencies.newDependencyInSet(prop, DLink.WEAK, Attractor.class, Predicates.alwaysTrue()))
			.attrFinish();

	public static final DisplayProp<String> NAME = buildCustomNameProp(PROP_TYPES)
			.attrGetter(obj -> {
				String name = obj.getStoredName();
				// Falls back to "Destroy Triggers <…>", with the templates formatted by
				// formatNamedSet, which is also given "[none]".
				return name != null ? name : String.format(Intl.intl("Destroy Triggers <%s>"), MerlinUtil.formatNamedSet(obj.getAttractors(), Intl.intl("[none]")));
			}, Stream.of(STORED_NAME, PROP_ATTRACTORS))
			.attrFinish();

	private PropertySet d_props = new PropertySet();

	/**
	 * Returns the stored set, which is empty by default. NAME reads the templates through this
	 * getter.
	 */
	public Set<Attractor> getAttractors()
	{
		return get(PROP_ATTRACTORS);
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
		return true;
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
}
