package merlin.data.egress.geom;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import javax.vecmath.Vector2d;

import merlin.Intl;

/**
 * The state of a door (or other connector) at a time: closed, open both ways, or open one way
 * along an axis direction.
 */
public enum EgressDoorDir
{
	NONE(Intl.intl("Closed"), 0, 0),
	ALL(Intl.intl("Open"), 0, 0),
	EAST(Intl.intl("Open +X"), 1, 0),
	WEST(Intl.intl("Open -X"), -1, 0),
	NORTH(Intl.intl("Open +Y"), 0, 1),
	SOUTH(Intl.intl("Open -Y"), 0, -1);

	public final String displayName;
	/** The direction of travel allowed, or zero for NONE and ALL. */
	public final Vector2d dir;

	private EgressDoorDir(String displayName, double x, double y)
	{
		this.displayName = displayName;
		this.dir = new Vector2d(x, y);
	}

	/** True for the four one-way directions. */
	public boolean isOneWay()
	{
		return dir.lengthSquared() > 0;
	}

	/**
	 * Returns the states accepted by the filter with their labels, in declaration order.
	 */
	public static Map<EgressDoorDir, String> getMap(Predicate<? super EgressDoorDir> filter)
	{
		Map<EgressDoorDir, String> map = new LinkedHashMap<>();
		for (EgressDoorDir d : values())
			if (filter.test(d)) map.put(d, d.displayName);
		return map;
	}

	@Override
	public String toString()
	{
		return displayName;
	}
}
