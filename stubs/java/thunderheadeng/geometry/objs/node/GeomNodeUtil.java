/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.objs.node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;

/** Node factories. */
public final class GeomNodeUtil
{
	private GeomNodeUtil() { }

	/** Texture coordinates (set 0, channel 0). */
	static final IPropertySet.Prop<IElemSource<Point2d>> UV = new IPropertySet.Prop<>("Elements.UV", Elements.NO_UV);

	/** The plain node. */
	static final class GeomNode extends AGeomNode
	{
		private static final long serialVersionUID = 1L;

		private final List<IGeomNode> d_children;

		GeomNode(ITransform xform, IGeom geom, IPropertySet elements, Collection<? extends IGeomNode> children)
		{
			super(xform, geom, elements);
			d_children = List.copyOf(children);
		}

		@Override
		public Collection<? extends IGeomNode> getChildren() { return d_children; }

		@Override
		public IGeomNode newNode(ITransform xform, IGeom geom, IPropertySet elements, Collection<? extends IGeomNode> children)
		{
			return new GeomNode(xform, geom, elements, children);
		}
	}

	public static final IGeomNode EMPTY_NODE = newNode(EmptyGeom.INSTANCE);

	public static IGeomNode newNode(IGeom geom)
	{
		return new GeomNode(TransformUtil.IDENTITY, geom, Elements.newElements(), List.of());
	}

	public static IGeomNode newNode(ITransform xform, IGeom geom, IPropertySet elements, Collection<? extends IGeomNode> children)
	{
		return new GeomNode(xform, geom, elements, children);
	}

	/** A source giving each primitive its own source. */
	static <T> IElemSource<T> perPrim(List<IElemSource<T>> prims)
	{
		return new PerPrim<>(prims);
	}

	private static final class PerPrim<T> implements IElemSource<T>
	{
		private static final long serialVersionUID = 1L;

		private final List<IElemSource<T>> d_prims;

		PerPrim(List<IElemSource<T>> prims) { d_prims = new ArrayList<>(prims); }

		@Override
		public Iterator<T> getPerPrimIterator()
		{
			List<T> values = new ArrayList<>(d_prims.size());
			for (IElemSource<T> src : d_prims) { values.add(src.getPerPrimIterator().next()); }
			return values.iterator();
		}

		@Override
		public IElemSource<T> getPrimSource(int pix) { return d_prims.get(pix); }
	}

	/** A copy of the element keys of this replacement. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static IPropertySet copy(IPropertySet elements)
	{
		IPropertySet result = Elements.newElements();
		for (IPropertySet.Prop key : AGeomNode.ELEMENT_KEYS) {
			if (elements.isDefined(key)) { result.set(key, elements.get(key)); }
		}
		return result;
	}

	/** A handle of a node's local geometry that gives the node with the changed geometry. */
	static final class NodeHandle implements IGeomNode.Handle
	{
		private final IGeomNode d_node;
		private final IHandle d_handle;

		NodeHandle(IGeomNode node, IHandle handle)
		{
			d_node = node;
			d_handle = handle;
		}

		private IGeomNode withGeom(Object geom)
		{
			IGeom g = geom instanceof IGeom ig ? ig : geom instanceof IGeomNode n ? n.flatten().getLocalGeom() : d_node.getLocalGeom();
			return d_node instanceof AGeomNode a ? a.newNode(d_node.getLocalTransform(), g, d_node.getLocalElements(), d_node.getChildren())
				: newNode(d_node.getLocalTransform(), g, d_node.getLocalElements(), d_node.getChildren());
		}

		@Override
		public boolean equals(Object obj)
		{
			return obj instanceof NodeHandle h && h.d_handle.equals(d_handle);
		}

		@Override
		public int hashCode() { return d_handle.hashCode(); }

		@Override
		public IGeomNode getGeom() { return d_handle.getGeom(); }

		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter() { return d_handle.getPickFilter(); }

		@Override
		public ISnapConstraint getConstraint(Point3d handleLoc) { return d_handle.getConstraint(handleLoc); }

		@Override
		public void begin(Point3d handleLoc, ISnapConstraint constraint) { d_handle.begin(handleLoc, constraint); }

		@Override
		public IGeomNode modify(IsectInfo constraintInfo, Point3d newLoc) throws ManipException
		{
			return withGeom(d_handle.modify(constraintInfo, newLoc));
		}

		@Override
		public IGeomNode end() { return withGeom(d_handle.end()); }
	}
}
