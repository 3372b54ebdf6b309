package merlin.data.property;

import java.util.Collection;
import java.util.Set;

import merlin.data.value.IFunction1d;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.gui.framework.property.IFormatValue;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;

/**
 * A property whose value is a function of one variable, with what its editor needs: the name,
 * unit type and valid range of x and y, the kinds of function offered, and predefined functions
 * to load (the limits its definition gives are not kept: the ranges of x and y bound it).
 */
public class Function1dProp extends DisplayProp<IFunction1d>
{
	private static final long serialVersionUID = 1L;

	/**
	 * A variable (axis) of the function.
	 */
	public static class Var
	{
		public final String name;
		/** The unit type (see UnitSystem) of its values. */
		public final int unitType;
		public final UnitDoubleVR range;

		public Var(String name, int unitType, UnitDoubleVR range)
		{
			this.name = name;
			this.unitType = unitType;
			this.range = range;
		}
	}

	/**
	 * A function the user can load, e.g. a published speed-density curve (its name is not shown).
	 */
	public static class PredefFunction
	{
		/** The text of the command that loads it. */
		public final String label;
		public final IFunction1d function;

		public PredefFunction(String name, String label, IFunction1d function)
		{
			this.label = label;
			this.function = function;
		}
	}

	private final String d_group;
	/** A longer description, shown as a tooltip. */
	public final String longDesc;
	public final Var x;
	public final Var y;
	/** The kinds of function the editor offers. */
	public final Collection<Class<? extends IFunction1d>> types;
	public final PredefFunction[] predefined;

	/**
	 * @param key the property key
	 * @param group the name of the group the property is shown in
	 * @param formatter formats values; null formats them in the display units
	 */
	public Function1dProp(Object key, String group, IFunction1d defVal, String desc, String longDesc, String displayName,
		IFormatValue<Object, ? super IFunction1d> formatter, Var x, Var y, UnitDouble[] limits,
		Collection<Class<? extends IFunction1d>> types, Set<Object> markers, PredefFunction[] predefined)
	{
		super(key, IFunction1d.class, defVal, displayName, desc, markers,
			formatter != null ? formatter : (src, f) -> f == null ? "" : f.format(MerlinUtil.getDisplayUnitSupplier()));
		d_group = group;
		this.longDesc = longDesc;
		this.x = x;
		this.y = y;
		this.types = types;
		this.predefined = predefined;
	}

	@Override
	public String getGroupDisplayName()
	{
		return d_group;
	}
}
