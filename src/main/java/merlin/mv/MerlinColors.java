/*
 * Keeps one color per kind of egress geometry: a static default table seeds each instance's map,
 * load overwrites every listed kind from a preferences store and store writes each back, both
 * through a typed property built per kind.
 */
package merlin.mv;

import java.awt.Color;
import java.util.EnumMap;
import java.util.Map;

import merlin.geom.IMerlinDispProps.EgressType;

import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/**
 * The colors the model view draws each kind of model geometry with, kept in the preferences (as
 * RGB integers under "Colors.<kind>").
 */
public class MerlinColors
{
	/**
	 * Eleven kinds get defaults; only they are loaded and stored, and getColor returns null for
	 * any kind not listed.
	 */
	private static final Map<EgressType, Color> s_defaults = new EnumMap<>(EgressType.class);
	static
	{
		s_defaults.put(EgressType.BOUNDARY, Color.BLACK);
		s_defaults.put(EgressType.ROOM, new Color(153, 204, 255));
		s_defaults.put(EgressType.CORRIDOR, new Color(0, 153, 0));
		s_defaults.put(EgressType.THIN_DOOR, new Color(0, 153, 0));
		s_defaults.put(EgressType.THICK_DOOR, new Color(0, 153, 0));
		s_defaults.put(EgressType.EXIT_DOOR, new Color(255, 102, 0));
		s_defaults.put(EgressType.BLOCKAGE, new Color(128, 128, 128));
		s_defaults.put(EgressType.BLOCKAGE_SEARCH, new Color(255, 255, 0));
		s_defaults.put(EgressType.QUEUE_PATH, new Color(204, 0, 204));
		s_defaults.put(EgressType.QUEUE_SERV, new Color(102, 0, 204));
		s_defaults.put(EgressType.OCC_TARGET, new Color(0, 204, 204));
	}

	private final Map<EgressType, Color> d_colors = new EnumMap<>(s_defaults);

	private static TypedProp<Integer> prop(EgressType type)
	{
		// Rebuilt on each call; its default is the kind's default color, so a missing preference
		// yields that color.
		return TypedProps.newProp("Colors." + type.name(), Integer.class, s_defaults.get(type).getRGB());
	}

	/** The color of the given kind of geometry. */
	public Color getColor(EgressType type)
	{
		return d_colors.get(type);
	}

	public void load(TeciProps props)
	{
		// The stored integer becomes an opaque color, since the one-argument Color constructor
		// ignores the alpha bits.
		for (EgressType type : s_defaults.keySet())
			d_colors.put(type, new Color(props.get(prop(type))));
	}

	public void store(TeciProps props)
	{
		for (EgressType type : s_defaults.keySet())
			props.set(prop(type), d_colors.get(type).getRGB());
	}
}
