package merlin.data.material;

import java.util.Iterator;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.elem.IElemSource;

/**
 * Texture coordinate mappings given to geometry as its UV elements.
 */
public class TexMappers
{
	/**
	 * Planar mapping: each primitive's coordinates are its points projected on its own plane,
	 * measured from the origin (the renderer derives them from each primitive, see the
	 * renderer's PlanarCoordMapper); the per-primitive value is the origin's place in that plane.
	 */
	public static IElemSource<Point2d> newPlanarCoordMapper(Point3d origin)
	{
		return new Planar(new Point3d(origin));
	}

	private record Planar(Point3d origin) implements IElemSource<Point2d>
	{
		@Override
		public Iterator<Point2d> getPerPrimIterator()
		{
			return new Iterator<>()
			{
				@Override
				public boolean hasNext()
				{
					return true;
				}

				@Override
				public Point2d next()
				{
					return new Point2d(origin.x, origin.y);
				}
			};
		}
	}
}
