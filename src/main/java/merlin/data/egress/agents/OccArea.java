/*
 * Holds a user-named floor area per occupant; the room count comes from the IOccArea default
 * method, and two loads are equal only when both name and area match.
 */
package merlin.data.egress.agents;

import java.util.Objects;

import thunderheadeng.units.UnitDouble;

/**
 * A user-defined occupant load: a name and a floor area per occupant.
 */
public class OccArea implements IOccArea
{
	static final long serialVersionUID = 1L;

	private final String d_name;
	private final UnitDouble d_area;

	public OccArea(String name, UnitDouble area)
	{
		d_name = name;
		d_area = area;
	}

	@Override
	public UnitDouble getArea()
	{
		return d_area;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this) return true;
		if (!(obj instanceof OccArea)) return false;
		OccArea o = (OccArea) obj;
		return Objects.equals(d_name, o.d_name) && Objects.equals(d_area, o.d_area);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(d_name, d_area);
	}

	@Override
	public String toString()
	{
		// Only the name is shown, so loads with different areas can display alike.
		return d_name;
	}
}
