/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.objs.node;

import java.io.Serializable;
import java.util.Collection;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TriFunction;

/**
 * A node of a geometry tree: a local transform applied to the node's own geometry and to its
 * children, and the elements (per-primitive data) of its own geometry. Nodes are immutable.
 */
public interface IGeomNode extends Serializable
{
	/** A handle of a node's geometry; modify and end give the changed node. */
	interface Handle extends IHandle
	{
		@Override
		IGeomNode modify(IsectInfo constraintInfo, Point3d newLoc) throws ManipException;

		@Override
		IGeomNode end();
	}

	IGeom getLocalGeom();

	ITransform getLocalTransform();

	IPropertySet getLocalElements();

	Collection<? extends IGeomNode> getChildren();

	boolean isLeaf();

	/** One leaf node holding all the geometry in this node's parent coordinates. */
	IGeomNode flatten();

	IGeomNode flatten(int options);

	/** Adds the bounds (with transforms applied) to aabb and returns aabb. */
	AABox getBoundingBox(AABox aabb);

	int getNumPrims(int types);

	/** Whether the node holds no face, curve or point: in its own geometry only when localOnly, else with its children. */
	default boolean isGeomEmpty(boolean localOnly)
	{
		return (localOnly ? getLocalGeom().getNumPrims(7) : getNumPrims(7)) == 0;
	}

	/** This node with ti applied after its own transform. */
	IGeomNode transform(TransformInfo ti);

	/** As transform. */
	IGeomNode quickTransform(TransformInfo ti);

	/** The node as used for picking. */
	IGeomNode getPickable(Runnable validateProgress, boolean wireframe);

	/** The elements of key for all primitives of the flattened node. */
	<T> IElemSource<T> getElements(IPropertySet.Prop<IElemSource<T>> key);

	/** This node (and its children) with the source of each primitive replaced by f(pix, old). */
	<T> IGeomNode applyElements(IPropertySet.Prop<IElemSource<T>> key, BiFunction<Integer, IElemSource<T>, IElemSource<T>> f);

	/** This node with its texture coordinate source (set 0, channel 0) replaced by f(set, channel, old). */
	IGeomNode applyUVElements(TriFunction<Integer, Integer, IElemSource<Point2d>, IElemSource<Point2d>> f);

	/** This node with uv as the texture coordinate source where there is none. */
	IGeomNode applyDefaultUVElements(IElemSource<Point2d> uv);

	/** The handles of node's own geometry (when it has any). */
	static void generateLocalHandles(IGeomNode node, Consumer<? super IHandle> handles)
	{
		if (!(node.getLocalGeom() instanceof IManipulatable m)) { return; }
		m.generateManipHandles(h -> handles.accept(new GeomNodeUtil.NodeHandle(node, h)));
	}
}
