package merlin.data.egress.geom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.util.Filters;

/**
 * The geometry of a floor model as faces and edges: the faces the face filter accepts (each a
 * polygon with its holes), then the edges drawn as walls (boundary edges that are not used by a
 * door or ramp). Options are hints of the owner: 1 the geometry of the component itself, 2 its
 * model may be edited, 4 for display.
 */
public class EgressModelGeom implements IGeom
{
	private static final long serialVersionUID = 1L;

	public final Model model;
	private final Predicate<Edge> d_inUseEdges;
	private final Predicate<Face> d_faceFilter;
	private final Predicate<Edge> d_boundaryEdges;
	public final int options;

	/** All faces, and every outline edge as wall. */
	public EgressModelGeom(Model model)
	{
		this(model, Filters.rejectAll(Edge.class), Filters.acceptAll(Face.class), e -> e.faces.size() == 1, 1);
	}

	public EgressModelGeom(Model model, Predicate<Edge> inUseEdges, Predicate<Face> faceFilter, Predicate<Edge> boundaryEdges, int options)
	{
		this.model = model;
		d_inUseEdges = inUseEdges;
		d_faceFilter = faceFilter;
		d_boundaryEdges = boundaryEdges;
		this.options = options;
	}

	/** The polygon of a face, outer loop first. */
	static IGeom toPolygon(Face face)
	{
		List<Point3d[]> loops = new ArrayList<>();
		for (FaceLoop loop : face.edgeLoops) {
			List<Point3d> pts = new ArrayList<>();
			for (EdgeUse eu : loop.edges)
				if (!face.isInternalEdge(eu.edge)) pts.add(new Point3d(eu.v1().loc));
			if (pts.size() > 2) loops.add(pts.toArray(new Point3d[0]));
		}
		if (loops.isEmpty()) return null;
		return (IGeom) PolyUtil.newPoly(loops.toArray(new Point3d[0][]));
	}

	/** Passes the polygons of the accepted faces. */
	public void getFaceGeom(Consumer<? super IGeom> faces)
	{
		for (Face face : model.getFaces(d_faceFilter)) {
			IGeom poly = toPolygon(face);
			if (poly != null) faces.accept(poly);
		}
	}

	/** Passes the wall edges: boundary edges not in use by a connector. */
	public void getEdgeGeom(Consumer<? super IGeom> edges)
	{
		for (Edge edge : model.getEdges()) {
			if (d_boundaryEdges.test(edge) && !d_inUseEdges.test(edge))
				edges.accept(new LineSeg(new Point3d(edge.v1.loc), new Point3d(edge.v2.loc)));
		}
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> prims)
	{
		getFaceGeom(prims::add);
		getEdgeGeom(prims::add);
		return prims;
	}

	@Override
	public IGeom transform(TransformInfo ti, int options)
	{
		if (ti.isIdentity()) return this;
		Model m = model.clone();
		m.transform(ti.xform, ti.getMatrix());
		return new EgressModelGeom(m, d_inUseEdges, d_faceFilter, d_boundaryEdges, this.options);
	}
}
