/*
 * Replacement for the maker's library, written from the project's calls: typed access to the
 * running program's preferences. Without a running program (tests, command-line runs) a
 * preference reads as its default.
 */
package thunderheadeng.util;

import java.lang.reflect.Modifier;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Application;
import thunderheadeng.units.UnitDouble;

public class Prefs
{
	private static final TeciProps s_noApp = new TeciProps();

	/** The preferences of the running program. */
	public static TeciProps instance()
	{
		Application app = Application.getApp();
		return app != null && app.getPrefs() != null ? app.getPrefs() : s_noApp;
	}

	public static <T> T get(TypedProp<T> prop)
	{
		return instance().get(prop);
	}

	public static String getString(TypedProp<String> prop)
	{
		return instance().getString(prop);
	}

	public static boolean getBoolean(TypedProp<Boolean> prop)
	{
		return instance().get(prop);
	}

	/** The preference, a number in the given unit. */
	public static UnitDouble getUnitDouble(TypedProp<Double> prop, Unit unit)
	{
		return new UnitDouble(instance().get(prop), unit);
	}

	public static <T> void set(TypedProp<T> prop, T val)
	{
		instance().set(prop, val);
	}

	/** Sets, in the target, each render preference that the class declares to its safe-mode value. */
	public static void loadSafeModeProps(Class<?> type, IPropertySet target)
	{
		for (RenderProp<?> prop : theUtil.getAllDeclaredMembers(type, null, RenderProp.class, Modifier.STATIC))
			if (prop != null)
				prop.setSafeMode(target);
	}

	/**
	 * A preference that affects rendering, with values for the low, medium and high quality
	 * levels; safe mode sets the low value.
	 */
	public static class RenderProp<T> extends TypedProp<T>
	{
		public final T lowVal;

		public RenderProp(String key, Class<T> type, T defVal, T lowVal, T mediumVal, T highVal)
		{
			super(key, type, defVal, java.util.Set.of());
			this.lowVal = lowVal;
		}

		void setSafeMode(IPropertySet target)
		{
			target.set(this, lowVal);
		}
	}
}
