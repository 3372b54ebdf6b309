/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.objs.node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;

import javax.vecmath.Point2d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.transform.ComposedXform;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TriFunction;

/** Base of the geometry nodes. Subclasses give the children and make new nodes of their kind. */
public abstract class AGeomNode implements IGeomNode
{
	private static final long serialVersionUID = 1L;

	private final ITransform d_xform;
	private final IGeom d_geom;
	private final IPropertySet d_elements;

	protected AGeomNode(ITransform xform, IGeom geom, IPropertySet elements)
	{
		d_xform = xform;
		d_geom = geom;
		d_elements = elements;
	}

	/** A node of this kind with the given parts. */
	public abstract IGeomNode newNode(ITransform xform, IGeom geom, IPropertySet elements, Collection<? extends IGeomNode> children);

	@Override
	public IGeom getLocalGeom() { return d_geom; }

	@Override
	public ITransform getLocalTransform() { return d_xform; }

	@Override
	public IPropertySet getLocalElements() { return d_elements; }

	@Override
	public boolean isLeaf() { return getChildren().isEmpty(); }

	@Override
	public IGeomNode flatten() { return flatten(0); }

	@Override
	public IGeomNode flatten(int options)
	{
		if (isLeaf() && d_xform.isIdentity()) { return this; }
		List<IGeom> geoms = new ArrayList<>();
		List<IGeomNode> nodes = new ArrayList<>();
		collect(this, TransformUtil.IDENTITY, geoms, nodes);
		IPropertySet elements = Elements.newElements();
		for (IPropertySet.Prop<?> key : ELEMENT_KEYS) { flattenElements(key, nodes, elements); }
		IGeom geom = geoms.isEmpty() ? EmptyGeom.INSTANCE : geoms.size() == 1 ? geoms.get(0) : new GeomGroup(geoms);
		return new GeomNodeUtil.GeomNode(TransformUtil.IDENTITY, geom, elements, List.of());
	}

	static final List<IPropertySet.Prop<?>> ELEMENT_KEYS = List.of(Elements.ORIENT, Elements.CREASE, GeomNodeUtil.UV);

	private static void collect(IGeomNode node, ITransform parent, List<IGeom> geoms, List<IGeomNode> nodes)
	{
		ITransform xform = concat(node.getLocalTransform(), parent);
		IGeom geom = node.getLocalGeom();
		if (geom != EmptyGeom.INSTANCE) {
			geoms.add(xform.isIdentity() ? geom : geom.transform(xform.getInfo(), 0));
			nodes.add(node);
		}
		for (IGeomNode child : node.getChildren()) { collect(child, xform, geoms, nodes); }
	}

	static ITransform concat(ITransform first, ITransform then)
	{
		return first.isIdentity() ? then : then.isIdentity() ? first : new ComposedXform(first, then);
	}

	@SuppressWarnings("unchecked")
	private static <T> void flattenElements(IPropertySet.Prop<T> key, List<IGeomNode> nodes, IPropertySet result)
	{
		boolean defined = false;
		List<IElemSource<Object>> prims = new ArrayList<>();
		for (IGeomNode node : nodes) {
			defined |= node.getLocalElements().isDefined(key);
			IElemSource<Object> src = (IElemSource<Object>)node.getLocalElements().get(key);
			for (int i = 0, n = node.getLocalGeom().getNumPrims(7); i < n; ++i) { prims.add(src.getPrimSource(i)); }
		}
		if (defined) { result.set(key, (T)GeomNodeUtil.perPrim(prims)); }
	}

	@Override
	public AABox getBoundingBox(AABox aabb)
	{
		return flatten().getLocalGeom().getBoundingBox(aabb);
	}

	@Override
	public int getNumPrims(int types)
	{
		int count = d_geom.getNumPrims(types);
		for (IGeomNode child : getChildren()) { count += child.getNumPrims(types); }
		return count;
	}

	@Override
	public IGeomNode transform(TransformInfo ti)
	{
		if (ti.isIdentity()) { return this; }
		return newNode(concat(d_xform, ti.xform), d_geom, d_elements, getChildren());
	}

	@Override
	public IGeomNode quickTransform(TransformInfo ti)
	{
		return transform(ti);
	}

	@Override
	public IGeomNode getPickable(Runnable validateProgress, boolean wireframe)
	{
		return this;
	}

	@Override
	public <T> IElemSource<T> getElements(IPropertySet.Prop<IElemSource<T>> key)
	{
		return flatten().getLocalElements().get(key);
	}

	@Override
	public <T> IGeomNode applyElements(IPropertySet.Prop<IElemSource<T>> key, BiFunction<Integer, IElemSource<T>, IElemSource<T>> f)
	{
		IElemSource<T> old = d_elements.get(key);
		List<IElemSource<T>> prims = new ArrayList<>();
		boolean changed = false;
		for (int i = 0, n = d_geom.getNumPrims(7); i < n; ++i) {
			IElemSource<T> prev = old.getPrimSource(i), next = f.apply(i, prev);
			changed |= next != prev;
			prims.add(next);
		}
		List<IGeomNode> children = new ArrayList<>();
		for (IGeomNode child : getChildren()) {
			IGeomNode c = child.applyElements(key, f);
			changed |= c != child;
			children.add(c);
		}
		if (!changed) { return this; }
		IPropertySet elements = GeomNodeUtil.copy(d_elements);
		elements.set(key, GeomNodeUtil.perPrim(prims));
		return newNode(d_xform, d_geom, elements, children);
	}

	@Override
	public IGeomNode applyUVElements(TriFunction<Integer, Integer, IElemSource<Point2d>, IElemSource<Point2d>> f)
	{
		return applyElements(GeomNodeUtil.UV, (pix, old) -> f.apply(0, 0, old));
	}

	@Override
	public IGeomNode applyDefaultUVElements(IElemSource<Point2d> uv)
	{
		return applyElements(GeomNodeUtil.UV, (pix, old) -> old == Elements.NO_UV ? uv : old);
	}
}
