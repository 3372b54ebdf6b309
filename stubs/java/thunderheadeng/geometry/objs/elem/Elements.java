/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.objs.elem;

import java.util.Iterator;

import javax.vecmath.Point2d;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

/**
 * The element keys of geometry nodes and simple sources. A node's elements are a property set
 * from key to source; an absent key has the key's default source.
 */
public final class Elements
{
	private Elements() { }

	/** Which way a primitive's points wind about its front side. */
	public enum Orient
	{
		CCW, CW;

		public boolean isCCW() { return this == CCW; }
	}

	/** A source with one value for every primitive. */
	static final class Uniform<T> implements IElemSource<T>
	{
		private static final long serialVersionUID = 1L;

		private final T d_value;

		Uniform(T value) { d_value = value; }

		@Override
		public Iterator<T> getPerPrimIterator()
		{
			return new Iterator<T>() {
				@Override public boolean hasNext() { return true; }
				@Override public T next() { return d_value; }
			};
		}
	}

	public static final IElemSource<Boolean> ALL_CREASE = new Uniform<>(Boolean.TRUE);
	/** No texture coordinates. */
	public static final IElemSource<Point2d> NO_UV = new Uniform<>(null);

	public static final IPropertySet.Prop<IElemSource<Orient>> ORIENT = new IPropertySet.Prop<>("Elements.ORIENT", new Uniform<>(Orient.CCW));
	public static final IPropertySet.Prop<IElemSource<Boolean>> CREASE = new IPropertySet.Prop<>("Elements.CREASE", ALL_CREASE);

	public static IPropertySet newElements()
	{
		return new PropertySet();
	}

	/** Elements of an old file brought to the current keys: the same keys are used, so as they are. */
	public static IPropertySet fixLegacy(IPropertySet elements)
	{
		return elements;
	}

	/**
	 * The crease flags of a faceted geometry: every edge between facets is a crease (the
	 * replacement's renderer does no smoothing).
	 */
	public static IElemSource<Boolean> generateCreasesFromFacets(IGeom geom, IElemSource<Orient> orients)
	{
		return ALL_CREASE;
	}
}
