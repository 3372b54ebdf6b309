/*
 * Replacement of the maker's library class, written from the project's calls.
 */
package thunderheadeng.units;

import java.io.Serializable;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

/** An immutable 3D point with the unit of its coordinates. */
public class UnitPoint3D implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final double d_x, d_y, d_z;
	private final Unit d_unit;

	public UnitPoint3D(double x, double y, double z, Unit unit)
	{
		d_x = x;
		d_y = y;
		d_z = z;
		d_unit = unit;
	}

	public UnitPoint3D(Point3d p, Unit unit)
	{
		this(p.x, p.y, p.z, unit);
	}

	/** The point p, given in unit from, expressed in unit to. */
	public static UnitPoint3D convert(Point3d p, Unit from, Unit to)
	{
		return new UnitPoint3D(UnitDouble.convert(p.x, from, to), UnitDouble.convert(p.y, from, to), UnitDouble.convert(p.z, from, to), to);
	}

	/** The coordinates in the given unit. */
	public Point3d getPoint3dValue(Unit unit)
	{
		return new Point3d(UnitDouble.convert(d_x, d_unit, unit), UnitDouble.convert(d_y, d_unit, unit), UnitDouble.convert(d_z, d_unit, unit));
	}

	public Unit getUnit()
	{
		return d_unit;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof UnitPoint3D)) return false;
		UnitPoint3D p = (UnitPoint3D)obj;
		return Double.compare(d_x, p.d_x) == 0 && Double.compare(d_y, p.d_y) == 0 && Double.compare(d_z, p.d_z) == 0 && d_unit.equals(p.d_unit);
	}

	@Override
	public int hashCode()
	{
		return ((Double.hashCode(d_x) * 31 + Double.hashCode(d_y)) * 31 + Double.hashCode(d_z)) * 31 + d_unit.hashCode();
	}
}
