package merlin.geom;

import common.geom.Trig;

import java.awt.Color;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;
import java.util.function.IntUnaryOperator;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.IOpacity;
import merlin.data.MerlinData;
import merlin.data.Opacity;
import merlin.data.SimParams;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.RoomUtil;
import merlin.data.material.TexMappers;
import merlin.data.property.PropertyDefs;
import merlin.util.Dependencies;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.IParametric2D;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.PointInAABoxTest;
import thunderheadeng.geometry.RayAABoxTest;
import thunderheadeng.geometry.ShapeUtil;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.nmt.AModelObj;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.NmtUtil;
import thunderheadeng.geometry.nmt.Vertex;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPlanarFace;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.ShapeGeom;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.picking.PlanarConstraint;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.ColorPool;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Sets;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.TriFunction;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.theUtil;

/**
 * Common or important operations for geometry building and manipulation in Merlin.
 * 
 */
public class GeomUtil
{
    /** Default properties that will exist on all CAD-viewable geometry */
    public static final Set<TypedProp<?>> CAD_GEOM_PROPS = Sets.fromArrayHS(new TypedProp<?>[] { MerlinData.MATERIAL, MerlinData.COLOR,
            MerlinData.OPACITY });
    
    /** Default UV mapping for displayable geometry */
    public static final IElemSource<Point2d> DEFUV = TexMappers.newPlanarCoordMapper(new Point3d());

    /**
     * Get the distance between two Tuple3ds
     * 
     * @param a - Point A
     * @param b - Point B
     * @return distance between A and B
     */
    public static double dist(Tuple3d a, Tuple3d b)
    {
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double dz = b.z - a.z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Get the distance between two Tuple3fs
     * 
     * @param a - Point A
     * @param b - Point B
     * @return distance between A and B
     */
    public static double dist(Tuple3f a, Tuple3f b)
    {
        // Differences are computed in float and widened to double before squaring.
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double dz = b.z - a.z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Check if two Tuple3ds are the same within a tolerance
     * 
     * @param pt1 - Point 1
     * @param pt2 - Point 2
     * @param tol - tolerance
     * @return true if the distance between them is less than or equal to the tolerance
     */
    public static boolean samePt(Tuple3d pt1, Tuple3d pt2, double tol)
    {
        // Inclusive: a distance exactly equal to tol counts as the same point.
        return dist(pt1, pt2) <= tol;
    }

    /**
     * Check if two Tuple3fs are the same within a tolerance
     * 
     * @param pt1 - Point 1
     * @param pt2 - Point 2
     * @param tol - tolerance
     * @return true if the distance between them is less than or equal to the tolerance
     */
    public static boolean samePt(Tuple3f pt1, Tuple3f pt2, double tol)
    {
        return dist(pt1, pt2) <= tol;
    }

    /** Generate a random 2D vector */
    public static Vector2d randomVec(Random rand)
    {
        double x = 0, y = 0;
        // Retries until the components are not both zero, so the result can serve as a direction.
        // Each component lies in [-0.5, 0.5).
        while (x == 0.0 && y == 0.0)
        {
            x = rand.nextDouble() - 0.5;
            y = rand.nextDouble() - 0.5;
        }
        return new Vector2d(x, y);
    }

    /**
     * Find a point inside an arbitrary 2D polygon. Returns the midpoint of the polygon's first curve as a fallback if a point was unable
     * to be found after a certain number of random retries.
     * 
     * @param poly - polygon
     * @param tol - tolerance
     * @return point in poly
     */
    public static Point2d findPointInPoly(List<? extends IParametric2D> poly, double tol)
    {
        // An empty polygon has no point and gives null.
        if (poly.isEmpty())
            return null;
        // Starts at the middle of the first curve, which lies on the boundary; lines are cast
        // through it in random directions.
        Point2d startPoint = poly.get(0).get(0.5);
        // Fixed seed 0 makes the chosen point the same on every call for the same polygon.
        Random rand = new Random(0);
        for (int m = 0; m < 10; ++m)
        {
            Vector2d rvec = randomVec(rand);
            for (double[] seg : Inter2D.trimLineToPoly(poly, startPoint, rvec, tol))
            {
                // Intervals shorter than tol are skipped as mere boundary touches.
                if (theUtil.eq(seg[0], seg[1], tol))
                    continue;
                // Midpoint of the first trimmed interval: an interval from 0.2 to 1.0 gives t =
                // 0.6 along rvec.
                double midt = (seg[0] + seg[1]) * 0.5;
                return Util2D.linePoint(startPoint, rvec, midt);
            }
        }
        // After ten failed directions the boundary midpoint itself is returned, which lies on the
        // polygon rather than strictly inside it.
        return startPoint;
    }

    /**
     * Add a Mesh to a Model as faces/edges. NOTE: the normals of the resulting face will not be what will be rendered (since the vertex
     * orientation may reverse the front/back of the faces)
     * 
     * @param model - the model to add the mesh to
     * @param groupid - group id of the resulting data
     * @param mesh - renderable mesh
     * @return false if the mesh could not be added.
     */
    public static boolean addToModel(Model model, int groupid, Mesh mesh)
    {
        boolean result = true;
        switch (mesh.primtype)
        {
        case 1:
            // Each pass consumes two indices and adds one edge, so indices.length must be a
            // multiple of 2. The next two cases consume three and four indices in the same way.
            for (int m = 0; m < mesh.indices.length;)
            {
                Point3d p1 = mesh.vertices[mesh.indices[m++]];
                Point3d p2 = mesh.vertices[mesh.indices[m++]];
                model.addEdge(groupid, new LineSeg3D(p1, p2));
            }
            break;
        case 2:
            for (int m = 0; m < mesh.indices.length;)
            {
                Point3d p1 = mesh.vertices[mesh.indices[m++]];
                Point3d p2 = mesh.vertices[mesh.indices[m++]];
                Point3d p3 = mesh.vertices[mesh.indices[m++]];
                // result &= keeps adding the remaining faces after a failure and reports false at
                // the end.
                result &= model.addPolygonFace(groupid, new Plane3d(true, p1, p2, p3), p1, p2, p3);
            }
            break;
        case 3:
            for (int m = 0; m < mesh.indices.length;)
            {
                Point3d p1 = mesh.vertices[mesh.indices[m++]];
                Point3d p2 = mesh.vertices[mesh.indices[m++]];
                Point3d p3 = mesh.vertices[mesh.indices[m++]];
                Point3d p4 = mesh.vertices[mesh.indices[m++]];
                result &= model.addPolygonFace(groupid, new Plane3d(true, p1, p2, p3, p4), p1, p2, p3, p4);
            }
            break;
        default:
            // Any other primtype adds nothing and fails.
            return false;
        }
        return result;
    }

    /**
     * Add an arbitrary boundary represented by IParametric3Ds to a model as a face. If the plane does not match the boundary the result will
     * not be correct.
     * 
     * @param model
     * @param groupid
     * @param plane - plane of the boundary to create
     * @param boundary - boundary curves to add
     * @return true if the face could be created
     */
    public static boolean addFaceToModel(Model model, int groupid, Plane3d plane, Collection<? extends IParametric3D> boundary)
    {
        return model.addFace(groupid, plane, boundary);
    }

    /**
     * Add a face to a model. <br>
     * <br>
     * This method is equivalent to calling {@link #addFaceToModel(IFace, boolean, Model, int, double, double)} with true for the ccw
     * parameter.
     * 
     * @see #addFaceToModel(IFace, boolean, Model, int, double, double)
     * @param face
     * @param model
     * @param groupid
     * @param edgeError - max error in edge approximation
     * @param faceError - max error in face triangulation
     * @return true if the face was added successfully.
     */
    public static boolean addFaceToModel(IFace face, Model model, int groupid, double edgeError, double faceError)
    {
        return addFaceToModel(face, true, model, groupid, edgeError, faceError);
    }

    /**
     * Add a face to a model with the specified counter-clockwise orientation.
     * 
     * @param face
     * @param ccw - counter-clockwise orientation (true means the face will match the geometry definition, false will reverse it)
     * @param model
     * @param groupid
     * @param edgeError - max error in edge approximation
     * @param faceError - max error in face triangulation
     * @return true if the face was added successfully
     */
    public static boolean addFaceToModel(IFace face, boolean ccw, Model model, int groupid, double edgeError, double faceError)
    {
        if (face instanceof Triangle)
        {
            Triangle tri = (Triangle) face;
            Plane3d plane = new Plane3d(ccw, tri.p1, tri.p2, tri.p3);
            // For ccw false the plane is built reversed, and the vertices are passed in reverse
            // order to match it.
            if (ccw)
                return model.addPolygonFace(groupid, plane, tri.p1, tri.p2, tri.p3);
            return model.addPolygonFace(groupid, plane, tri.p3, tri.p2, tri.p1);
        }
        else if (face instanceof IPlanarFace)
        {
            // Planar faces become an edge boundary rather than triangles, and all their loops go
            // into a single addFace call.
            final IPolygon poly = ((IPlanarFace) face).toPoly(edgeError);
            final Plane3d plane = poly.getPlane(ccw);
            Point3d[][] loops = PolyUtil.getLoops(poly, false);
            List<LineSeg3D> curves = new ArrayList<>();
            for (Point3d[] loop : loops)
            {
                // Empty loops contribute no edges.
                if (loop.length == 0)
                    continue;

                if (ccw)
                {
                    // Edges run loop[m] to loop[m+1] with wraparound: for four points 0-1, 1-2,
                    // 2-3, 3-0.
                    for (int m = 0; m < loop.length; ++m)
                    {
                        Point3d p1 = loop[m];
                        Point3d p2 = loop[(m + 1) % loop.length];
                        // Coincident consecutive points would give zero-length edges, so they are
                        // skipped.
                        if (!p1.equals(p2))
                            curves.add(new LineSeg3D(p1, p2));
                    }
                }
                else
                {
                    // Walks the loop backward from the closing edge: for four points the edges are
                    // 0-3, 3-2, 2-1, 1-0, the same ring reversed.
                    Point3d p1 = loop[0];
                    for (int m = loop.length - 1; m >= 0; --m)
                    {
                        Point3d p2 = loop[m];
                        // Same zero-length skip as in the forward direction.
                        if (!p1.equals(p2))
                            curves.add(new LineSeg3D(p1, p2));
                        p1 = p2;
                    }
                }
            }// for loops
            return model.addFace(groupid, plane, curves);
        }// if IPlanarFace

        // triangulate the face
        boolean result = true;
        TriFunction<Point3d, Point3d, Point3d, Boolean> addTri;
        Pair<Mesh, Boolean> triResult = face.triangulate(faceError, ccw);
        Mesh triangles = triResult.v1;
        boolean tccw = triResult.v2;

        // triangulate reports whether the mesh came out counter-clockwise. If it did not, each
        // triangle is reversed, so its plane, built with true, still matches its winding.
        if (tccw)
        {
            addTri = (p1, p2, p3) -> {
                Plane3d plane = new Plane3d(true, p1, p2, p3);
                return model.addPolygonFace(groupid, plane, p1, p2, p3);
            };
        }
        else
        {
            addTri = (p1, p2, p3) -> {
                Plane3d plane = new Plane3d(true, p3, p2, p1);
                return model.addPolygonFace(groupid, plane, p3, p2, p1);
            };
        }

        for (int m = 0; m < triangles.indices.length;)
        {
            Point3d p1 = triangles.vertices[triangles.indices[m++]];
            Point3d p2 = triangles.vertices[triangles.indices[m++]];
            Point3d p3 = triangles.vertices[triangles.indices[m++]];
            result &= addTri.apply(p1, p2, p3);
        }
        return result;
    }

    /** Add a geometric curve to a model. */
    public static void addCurveToModel(ICurve curve, Model model, int groupid, double edgeError)
    {
        // A straight segment skips tessellation and becomes one exact edge.
        if (curve instanceof LineSeg)
        {
            LineSeg ls = (LineSeg) curve;
            model.addEdge(groupid, new LineSeg3D(ls.p1, ls.p2));
            return;
        }

        Mesh mesh = curve.getSegments(edgeError);
        // Segment mesh indices are read in pairs, one edge per pair.
        for (int m = 0; m < mesh.indices.length;)
        {
            Point3d p1 = mesh.vertices[mesh.indices[m++]];
            Point3d p2 = mesh.vertices[mesh.indices[m++]];
            model.addEdge(groupid, new LineSeg3D(p1, p2));
        }
    }

    /**
     * Extract all the faces of a model into geometry objects
     * 
     * @param model - model to extract faces from
     * @param groupid - a group id to associate the model with. If null, all faces will be extracted.
     * @return list of geom faces
     */
    public static List<IFace> extractFaces(Model model, Integer groupid)
    {
        List<IFace> faces = new ArrayList<>();
        for (Face face : model.getFaces())
        {
            // A null groupid takes every face.
            if (groupid != null && !face.partOfGroup(groupid))
                continue;
            IFace gface = toGeomFace(face);
            // Faces with no usable loop give null and are skipped.
            if (gface != null)
                faces.add(gface);
        }
        return faces;
    }

    /** Get the geometric face for a model face */
    public static IFace toGeomFace(Face face)
    {
        List<Point3d[]> loops = new ArrayList<>(face.edgeLoops.size());
        for (FaceLoop loop : face.edgeLoops)
        {
            // Loops with fewer than three edges cannot bound an area and are dropped.
            if (loop.edges.size() < 3)
                continue;
            Point3d[] points = new Point3d[loop.edges.size()];
            for (int m = 0; m < loop.edges.size(); ++m)
            {
                EdgeUse eu = loop.edges.get(m);
                // Each edge use contributes its start vertex, so n edges give an n-point ring.
                points[m] = eu.v1().loc;
            }

            loops.add(points);
        }

        // Null when every loop was dropped.
        if (loops.isEmpty())
            return null;
        return PolyUtil.newPoly(loops.toArray(new Point3d[loops.size()][]));
    }

    /** Get the geometric curve for an EdgeUse of a model */
    public static ICurve toGeomCurve(EdgeUse eu)
    {
        return toGeomCurve(eu.curve());
    }
    
    public static ICurve toGeomCurve(IParametric3D curve)
    {
        // Only straight curves convert, using the endpoints at parameters 0 and 1. Anything else
        // yields null and fails the assertion when assertions are enabled.
        if (curve.isLinear())
            return new LineSeg(curve.get(0.0), curve.get(1.0));

        assert(false);
        return null;
    }

    /**
     * Apply a transform to a copy of a model and ensure any room geometry maintains the correct face orientation relative to the room
     * plane.
     * 
     * @param model
     * @param xform
     * @return a clone copy of model with the transform applied
     */
    public static Model transform(Model model, ITransform xform, Matrix4d matrix)
    {
        // The transform goes to a clone, so the caller's model is left as it is. Face orientation
        // is then re-established on the clone.
        Model mclone = model.clone();
        mclone.transform(xform, matrix);
        RoomUtil.ensureProperFaceOrient(mclone);
        return mclone;
    }

    /** Get a list of IPolygons from the IFace */
    public static List<? extends IPolygon> toPolys(IFace face, double error)
    {
        // A polygon face comes back as a fixed-size one-element list; other faces are converted to
        // triangles within error.
        if (face instanceof IPolygon)
            return Arrays.asList(((IPolygon) face));
        return thunderheadeng.geometry.objs.GeomUtil.convertToTriangles(error, face);
    }

    /**
     * Convert an NMT face to an awt.Area projected onto the face's own plane.
     * 
     * @param face
     * @return area in the projection
     */
    public static Area toArea(Face face)
    {
        return toArea(face, face.plane);
    }

    /** Convert an NMT face to an awt.Area with a custom projection plane. */
    public static Area toArea(Face face, Plane3d projPlane)
    {
        // All loops share one world-to-local transform from projPlane, so they land in the same 2D
        // frame.
        Matrix4d wlXform = Util.getWorldToLocalXform(projPlane);
        // Even-odd winding makes inner loops into holes whatever their direction after projection.
        Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
        for (FaceLoop loop : face.edgeLoops)
        {
            List<IParametric2D> subPath = new ArrayList<>();
            for (EdgeUse eu : loop.edges)
            {
                subPath.add(eu.curve().projectToPlane(projPlane, wlXform));
            }
            ShapeUtil.appendAsSubPath(path, subPath);
        }
        return new Area(path);
    }
    
    /** Convert a 2D vector to 3D vector. */
    public static Vector3d to3d(Vector2d v, boolean normalize)
    {
        Vector3d result = new Vector3d(v.x, v.y, 0.0);
        if(normalize)
        {
            double lsq = result.lengthSquared();
            // A zero vector is returned as is rather than divided by zero.
            if(lsq > 0.0)
                result.scale(1.0 / Math.sqrt(lsq));
        }
        return result;
    }
    
    /** Convert a 3D vector to 2D vector (removing the Z component) */
    public static Vector2d to2d(Vector3d v, boolean normalize)
    {
        Vector2d result = new Vector2d(v.x, v.y);
        if(normalize)
        {
            // Dropping z can leave a zero vector, for example from (0, 0, 5); that case is
            // returned unnormalized.
            double lsq = result.lengthSquared();
            if(lsq > 0.0)
                result.scale(1.0 / Math.sqrt(lsq));
        }
        return result;
    }

    /** Contains the location, face normal, and house/room at the time of a find operation */
    public static class FindResult
    {
        public final IEgressOccupiable room;
        public final Vector3d faceNormal;
        public final Point3d p;

        public FindResult(IEgressOccupiable room, Vector3d faceNormal, Point3d p)
        {
            this.room = room;
            this.faceNormal = faceNormal;
            this.p = p;
        }
        
        /** Get a plane from the face normal and point */
        public Plane3d getPlane()
        {
            return new Plane3d(faceNormal, p);
        }
    }
    
    /**
     * Find the information for a room at the specified point. The point should already be on the surface of the room (no projection will be
     * performed).
     * 
     * @param md - data
     * @param loc - point to find (must be on surface of room)
     * @param options - search options
     * @return the room geometry of the point or null if it could not be found
     */
    public static FindResult findRoom(MerlinData md, Point3d loc, int options)
    {
        FindResult closestResult = null;
        double closestDistSq = Double.MAX_VALUE;
        // Candidate rooms are those within 1e-6 of loc; the nearest polygon is then chosen among
        // their faces.
        PointGeomFinder<IEgressOccupiable> test = new PointGeomFinder<>(loc, 1e-6, IEgressOccupiable.class);
        md.geomLocation.getLocator().find(test.test, test.result, options);
        for (Map.Entry<IEgressOccupiable, IsectInfo> entry : test.getResults().entrySet())
        {
            IGeom geom = entry.getKey().getGeom().flatten().getLocalGeom();
            // Locate a face that the point is on the positive side of
            for (IFace face : thunderheadeng.geometry.objs.GeomUtil.explode(geom, IFace.class))
            {
                // test each polygon of the face to see if the point most nearly projects onto it within its exact boundary
                for (IPolygon poly : getPolys(face, 0.0))
                {
                    Point3d nearp = poly.project(loc);
                    double distsq = nearp.distanceSquared(loc);
                    // A polygon wins only if it is strictly nearer than the best so far and its
                    // projection of loc classifies positive within 1e-6. On equal distance the
                    // first one found is kept.
                    if (distsq < closestDistSq && poly.classify(nearp, 1e-6).positive)
                    {
                        closestDistSq = distsq;
                        closestResult = new FindResult(entry.getKey(), poly.getNormal(true), nearp);
                    }
                }
            }
        }
        return closestResult;

    }

    /**
     * Find the room at the given point, returning the face normal at the location.
     * <p>
     * The returned face normal will correctly orient so that it is the same as the room's face closest relative to the specified ray
     * orientation (assuming the ray starts at a point on the fringe).
     * 
     * @param md - data
     * @param rayBegin - starting point of ray. Should be near the fringe as this is where the room's normal will be determined.
     * @param rayEnd - line end
     * @param options - search options
     */
    public static FindResult findRoom(MerlinData md, Point3d rayBegin, Point3d rayEnd, int options)
    {
        return findRoom(md, () -> {
        }, rayBegin, rayEnd, options);
    }

    /** See {@link #findRoom(MerlinData, Point3d, Point3d, int)} */
    public static FindResult findRoom(MerlinData md, Runnable validateProgress, Point3d rayBegin, Point3d rayEnd, int options)
    {
        Collection<FindResult> result = findRooms(md, validateProgress, rayBegin, rayEnd, options);
        // With ties, the first hit collected is returned.
        return result.isEmpty() ? null : result.iterator().next();
    }
    
    /**
     * Find rooms along a finite line. The "rayBegin" parameter should be a point on the room's perimeter.
     * <p>
     * The returned face normal will correctly orient so that it is the same as the room's face closest relative to the specified ray
     * orientation (assuming the ray starts at a point on the fringe).
     * 
     * @param md
     * @param validateProgress - called periodically during the search
     * @param rayBegin - starting point, must be on the room's perimeter
     * @param rayEnd - end of line
     * @param options - search options
     */
    public static Collection<FindResult> findRooms(MerlinData md, Runnable validateProgress, Point3d rayBegin, Point3d rayEnd, int options)
    {
        Vector3d dir = Util3D.vector(rayBegin, rayEnd);
        // The direction spans begin to end with maxT 1, so exactly that segment is searched.
        // Identical points fall through to the point probe.
        return findRooms(md, validateProgress, rayBegin, dir, 1.0, options);
    }

    /**
     * Find rooms along a ray. The "rayBegin" parameter should be a point on the room's perimeter.
     * <p>
     * The returned face normal will correctly orient so that it is the same as the room's face closest relative to the specified ray
     * orientation (assuming the ray starts at a point on the fringe).
     * 
     * @param md - data
     * @param validateProgress - called periodically during the search
     * @param rayBegin
     * @param rayDir
     * @param maxT - ray parameter limit
     * @param options - search options
     */
    public static Collection<FindResult> findRooms(MerlinData md, Runnable validateProgress, Point3d rayBegin, Vector3d rayDir,
            double maxT, int options)
    {
        // query for any room potentially within our bounds
        ITest<AABox> test;
        // A zero direction or zero length cannot form a ray, so the point becomes a short vertical
        // probe. The origin is lifted 1e-6 and cast straight down over 2e-6, from 1e-6 above to
        // 1e-6 below the point, so a point lying on a floor still hits that floor.
        if (rayDir.lengthSquared() == 0.0 || maxT == 0.0)
        {
            test = new AABoxTest(new AABox(rayBegin), 1e-6);
            final double tol = 1e-6;
            rayBegin = new Point3d(rayBegin);
            rayBegin.z += tol;
            rayDir = GeomConstants.VEC3D_ZNEG; // attempt to locate the room below the point
            maxT = 2.0 * tol;
        }
        else
        {
            // The box test is built from the caller's direction and maxT before normalization, so
            // it spans the same segment the normalized ray does.
            test = new RayAABoxTest(rayBegin, rayDir, maxT, 1e-6);
            rayDir = new Vector3d(rayDir);
            // Normalizing turns maxT into a distance: a direction of length 5 with maxT 1 becomes
            // a unit direction with maxT 5. The copy above keeps the caller's vector unchanged.
            double rayLen = Util3D.safeNormalize(rayDir, 0.0);
            maxT *= rayLen;
        }
        Collection<IEgressOccupiable> rooms = md.geomLocation.getLocator().find(test, IEgressOccupiable.class, options);
        if (rooms.isEmpty())
            return Collections.emptyList();

        final List<FindResult> closestResult = new ArrayList<>();
        // Single-element array so the anonymous collector can update the running minimum.
        final double[] closestDistSq = new double[] { Double.MAX_VALUE };
        // rayBegin is reassigned above and so cannot be captured by the collector; this alias is
        // effectively final and can be.
        Point3d rayOrigin = rayBegin;
        IIsectCollector isectCollector = new IIsectCollector()
        {
            @Override
            public void validate() throws CancellationException
            {
                validateProgress.run();
            }

            public void addNonFace(Object obj, Point3d p, GeomType type, int primIx, IPrimElements primElements)
            {
            }

            @Override
            public void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim)
            {
            }

            @Override
            public void addFace(Object obj, Point3d p, int primIx, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal,
                                IPrimElements faceElements, IPrimProps faceProps)
            {
                // Hits without a normal cannot give an oriented FindResult and are ignored.
                if (getNormal == null)
                    return;
                validateProgress.run();
                double distSq = p.distanceSquared(rayOrigin);
                // Squared distances within 1e-12 count as ties. A strictly closer hit clears
                // earlier ones, and ties are kept together, so rooms sharing a face at the same
                // distance are all returned.
                int compare = theUtil.compare(distSq, closestDistSq[0], 1e-12);
                if (compare < 0)
                {
                    closestResult.clear();
                    closestDistSq[0] = distSq;
                }
                if (compare <= 0)
                    closestResult.add(new FindResult((IEgressOccupiable) obj, getNormal.get(), p));
            }
        };
        IIsectFilter isectFilter = new DefaultFilter(IEgressOccupiable.class, GeomType.FACE);
        for (IEgressOccupiable room : rooms)
        {
            // validateProgress may throw CancellationException, which ends the search and reaches
            // the caller.
            validateProgress.run();
            room.pickPoints(isectCollector, isectFilter, rayBegin, rayDir, maxT, test);
        }
        return closestResult;
    }
    
    /**
     * Find all blockages that could affect the ability of an agent to be placed at the specified location. This returns all blockages
     * touching the given bounds that have egress properties to prevent occupancy. The actual search is implemented with the given search
     * options and are not forced.
     * 
     * @param md - data
     * @param bounds - bounds to search for blockage occupancy prevention
     * @param options - models search options
     * @return all {@link EgressBlockage} that could prevent occupancy in the agent's size footprint.
     */
    public static Collection<EgressBlockage> findPreventingBlockages(MerlinData md, ITest<AABox> bounds, int options)
    {
        // Only blockages whose getPreventOccPlacement is true are returned.
        return md.geomLocation.getLocator().find(bounds, EgressBlockage.class, b -> b.getPreventOccPlacement(), options);
    }
    
    /**
     * Determine if any provided blockage contains the given location. Returns true if the provided collection contains any blockage whose
     * geometry actually contains the location.
     * 
     * @param blockages - collection of blockages that might contain the agent
     * @param point - location to test
     */
    public static boolean doBlockagesContainPoint(Collection<EgressBlockage> blockages, Point3d point)
    {
        if (blockages.isEmpty())
            return false;
        
        for (EgressBlockage b : blockages)
        {
            // Exact containment in each blockage's search model, since the bounds query can also
            // return blockages that only touch the search box.
            if(b.getSearchModel().contains(point))
                return true;
        }
        return false;
    }
    
    /**
     * Determine if the given position (without regard to agent size, orientation, etc.) is contained within any blockage which would
     * prevent occupancy placement with the given search options.
     * 
     * @param md
     * @param point - position to test
     * @param options - models search options
     * @return true if the position is in any blockage that could prevent occupancy
     */
    public static boolean isPoint3dInPreventingBlockage(MerlinData md, Point3d point, int options)
    {
        // A 1e-6 box around the point narrows the candidates before the exact test.
        Collection<EgressBlockage> blockages = findPreventingBlockages(md, new PointInAABoxTest(point, 1e-6), options);
        return doBlockagesContainPoint(blockages, point);
    }

    /**
     * Polygon faces are used as they are; other faces are split into triangles at faceError.
     */
    private static Collection<? extends IPolygon> getPolys(IFace face, double faceError)
    {
        if (face instanceof IPolygon)
            return Collections.singleton(((IPolygon) face));
        return thunderheadeng.geometry.objs.GeomUtil.getTriangles(faceError, face);
    }

    /**
     * Get an orientation of a direction from a location
     * 
     * @param loc
     * @param target
     * @return world target or desired orientation
     */
    public static UnitDouble getOccOrient(Point3d loc, Point3d target)
    {
        // The z difference is dropped, so the orientation is measured in the horizontal plane from
        // OccProfile.INIT_ORIENT_REF.
        Vector3d towardsTarget = new Vector3d(target.x - loc.x, target.y - loc.y, 0);
        double angle = Trig.angle(OccProfile.INIT_ORIENT_REF, towardsTarget);
        return new UnitDouble(angle, Geometry.ANGLE_UNIT);
    }
    
    /**
     * Get an array holding the material of each primitive of the geometry, as given by the props.
     * 
     * @param geom
     * @param propsSrc
     */
    public static IMaterial[] getMaterials(IGeomNode geom, IPropsSrc propsSrc)
    {
        final int numPrims = geom.getNumPrims(7);
        IMaterial[] mats = new IMaterial[numPrims];
        // Walks runs of identical props. If the runs are 3 and 2 over 5 prims, mats[0..2] get the
        // first material and mats[3..4] the second. getUniformCount must return at least 1, or
        // this loop never advances.
        for (int offset = 0; offset < numPrims;)
        {
            IMaterial pmat = propsSrc.get(offset).getMaterial();
            int ucount = propsSrc.getUniformCount(offset, numPrims - offset);
            Arrays.fill(mats, offset, offset + ucount, pmat);
            offset += ucount;
        }
        return mats;
    }

    /**
     * Create a standard material dependency for the given type of object
     */
    public static <SrcT extends IMerlinObj> DepCallback<MerlinData, SrcT, IMaterial[], IMaterial> newMatDependency()
    {
        return newMatDependency(MerlinData.MATERIAL);
    }

    /**
     * Create a standard material dependency for the given type of object and material property
     * 
     * @param matProp - property where list of materials is stored
     */
    public static <SrcT extends IMerlinObj> DepCallback<MerlinData, SrcT, IMaterial[], IMaterial> newMatDependency(
            TypedProp<IMaterial[]> matProp)
    {
        return Dependencies.newDependency(matProp, DLink.WEAK, IMaterial.class, (md, src, val) -> Stream.of(val), Predicates.alwaysTrue(),
                (md, src, val, old, repl) -> {
                    // A null material array is unexpected: it asserts, and returns null when
                    // assertions are off.
                    if(val == null)
                    {
                        assert(false);
                        return null;
                    }
                    // The material being replaced must be one of the current ones.
                    assert(Sets.fromArrayIHS(val).contains(old));
                    return val = Dependencies.replaceArrayValue(val, old, repl, true);
                });
    }
    
    /** 
     * Generate any necessary texture coordinates if the props are textured
     * 
     * @param geom
     * @param props
     * @return geom with updated texture coords
     */
    public static IGeomNode finalizeTexCoords(IGeomNode geom, IPropsSrc props)
    {
        final int numPrims = geom.getNumPrims(7);   
        // Texture coordinates are needed if any prim's non-null material has a texture.
        final boolean needsTexCoords = IntStream.range(0, numPrims)
                                                .mapToObj(i -> props.get(i).getMaterial())
                                                .filter(m -> m != null)
                                                .anyMatch(m -> m.getAttributes().hasTexture());
        return finalizeTexCoords(geom, needsTexCoords);
    }
    
    /**
     * Generate texture coordinates if material is textured
     * 
     * @param geom
     * @param mat - material
     * @return geom with texcoords if necessary (otherwise the same geom)
     */
    public static IGeomNode finalizeTexCoords(IGeomNode geom, IMaterial mat)
    {
        return finalizeTexCoords(geom, mat != null && mat.getAttributes().hasTexture());
    }
    
    /**
     * Generate texture coordinates if needsTexCoords is true
     * 
     * @param geom
     * @param needsTexCoords
     * @return geom with texcoords if necessary (otherwise the same geom)
     */
    public static IGeomNode finalizeTexCoords(IGeomNode geom, boolean needsTexCoords)
    {
        // Untextured geometry is returned as the same instance.
        if(!needsTexCoords)
            return geom;

        // Prims still at NO_UV get the default planar mapping and existing UVs are kept. DEFUV is
        // then also applied as the default.
        geom = geom.applyUVElements((set, channel, old) -> old == Elements.NO_UV ? DEFUV : old);
        geom = geom.applyDefaultUVElements(DEFUV);
        return geom;
    }

    /**
     * Convert a geometry to NMT format
     * 
     * @param md
     * @param node
     * @param groupId
     */
    public static Model toNmtModel(MerlinData md, IGeomNode node, int groupId)
    {
        // Without data, 1e-6 is used for both tolerances.
        double edgeErr = 1e-6, faceErr = 1e-6;
        if (md != null)
        {
            edgeErr = md.simParams.get(SimParams.EDGE_ERROR);
            faceErr = md.simParams.get(SimParams.FACE_ERROR);
        }
        return toNmtModel(node, groupId, edgeErr, faceErr);
    }
    
    /**
     * Convert a geometry to NMT format
     * 
     * @param node
     * @param groupId
     * @param edgeErr
     * @param faceErr
     */
    public static Model toNmtModel(IGeomNode node, int groupId, double edgeErr, double faceErr)
    {
        Model result = new Model();
        
        IGeomNode fgeom = node.flatten();
        // There must be one orientation per prim for the pairing below.
        assert fgeom.getNumPrims(7) == fgeom.getNumPrims(1);
        IElemSource<Elements.Orient> orients = fgeom.getElements(Elements.ORIENT);
        @SuppressWarnings("unchecked")
        Iterator<Elements.Orient> orientIt = orients.getPerPrimIterator();
        
        List<IFace> faces = thunderheadeng.geometry.objs.GeomUtil.explode(fgeom.getLocalGeom(), IFace.class);
        for(IFace face : faces)
        {
            // Faces and orientations are paired in iteration order, so the exploded faces must
            // come in prim order. Each face is added with its own winding.
            boolean ccw = orientIt.next().isCCW();
            GeomUtil.addFaceToModel(face, ccw, result, groupId, edgeErr, faceErr);
        }
        return result;
    }
    
    /**
     * Find all faces touching a seed face by edge connection. A predicate is provided to determine if an edge should cause
     * face extraction to halt, permitting modeling of bounding or separate objects in the model.
     * 
     * @param seed - seed face
     * @param boundaryEdgeTest - a predicate that determines if an edge borders an adjacent object that should not be included
     * @param boundaryTriTest - a predicate that determines if a face borders an adjacent object that should not be included
     * @return a set of all the faces touching the seed face, including the seed
     */
    public static Set<Face> findTouchingFaces(Face seed, Predicate<Edge> boundaryEdgeTest, Predicate<Face> boundaryTriTest)
    {
        Set<Face> closed = new LinkedIdentityHashSet<>();
        Deque<Face> open = new ArrayDeque<>();
        // The seed is always included, even if boundaryTriTest would reject it.
        open.addLast(seed);
        closed.add(seed);
        while(!open.isEmpty())
        {
            // Taking from the tail makes this a depth-first walk. The order only affects the set's
            // iteration order, not its members.
            Face face = open.pollLast();
            for(FaceLoop loop : face.edgeLoops)
            {
                for(EdgeUse eu : loop.edges)
                {
                    // don't create connections across bounding edges
                    if(boundaryEdgeTest.test(eu.edge))
                        continue;
                 
                    for(Face adjFace : eu.edge.faces)
                    {
                        // don't create connections across bounding faces
                        if(boundaryTriTest.test(adjFace))
                            continue;

                        // Faces are marked when queued, so each face is expanded at most once. The
                        // current face is in eu.edge.faces too and is skipped here.
                        if(closed.add(adjFace))
                            open.addLast(adjFace);
                    }
                }
            }
        }
        
        return closed;
    }
    
    /**
     * Determine all object bounds that cross, contain, or touch a vertical face to the plane of the room. The model's faces are labeled
     * with the object and an object list is returned.
     * 
     * 
     * @param model - room to search
     * @param objects - list of objects to find where the room intersects them
     * @param getObjectModel - function to get a "touchable" model of the object (one typically connected to a floor or prim)
     */
    public static <T> RoomObjectIsectInfo<T> isectRoomWithObjects(Model model, Collection<? extends T> objects, 
                                                                                           Function<T, Model> getObjectModel)
    {
        // With no objects the room model is returned unchanged with an empty map.
        if(objects.isEmpty())
            return new RoomObjectIsectInfo<>(Collections.emptyMap(), model);
        
        Map<T, Integer> blockageIds = new LinkedIdentityHashMap<>();
        T[] blkgArr = theUtil.toArray(objects);
        Model[] blkgModels = theUtil.toArray(theUtil.map(objects, obj -> getObjectModel.apply(obj)));
        // Object ids start one above the boundary marker. With three objects, indices 0, 1 and 2
        // map to ids 101, 102 and 103. Every element copied from an object is tagged with its own
        // id plus 100. The room's own groups must avoid 100 and the ids 101 up to 100 plus the
        // object count, or they would be mistaken for object tags.
        final int idBlkgBoundary = 100;
        final int idOffset = idBlkgBoundary + 1;
        IntPredicate isBlkgId = id -> id == idBlkgBoundary;
        IntUnaryOperator getBlkgId = blkgIx -> idOffset + blkgIx;
        // Inverse of getBlkgId: id 103 gives blkgArr[2].
        IntFunction<T> getBlkg = blkgId -> blkgArr[blkgId - idOffset];
        for(int m = 0; m < blkgArr.length; ++m)
        {
            // The clone is retagged, so the caller's object model keeps its groups, and
            // blkgModels[m] stays as given for the containment test further down.
            Model blkgModel = blkgModels[m].clone();
            int[] id = new int[] {getBlkgId.applyAsInt(m), idBlkgBoundary };
            for(Face f : blkgModel.getFaces())
                f.groups = id;
            for(Edge e : blkgModel.getEdges())
                e.groups = id;
            for(Vertex v : blkgModel.getVerts())
                v.groups = id;
            
            // include the object to the room and...
            model.merge(blkgModel);

            // ...delete the copy in the room so that we keep the room's vertices at the junction
            List<Face> delFaces = new ArrayList<>(model.getFaces(face -> NmtUtil.equal(face.groups, id)));
            // Only faces whose groups are exactly this object's pair are removed. Faces that also
            // carry other groups stay in the room.
            for(Face face : delFaces)
                model.deleteFace(face, true, true);      
        }
        
        // perform an expansion out from each blockage group, trying to get links between all triangles touching one of the group
        Set<Face> closedFaces = new LinkedIdentityHashSet<>();
        // Faces already gathered from an earlier seed are not used as seeds again.
        for(Face seedFace : model.getFaces())
        {
            if(closedFaces.contains(seedFace))
                continue;

            Predicate<Edge> boundaryEdges = Predicates.alwaysFalse();
            Predicate<Face> boundaryFaces = Predicates.alwaysFalse();

            // if the face is part of a blockage, it should act as an expanding seed which runs up to the edges of that blockage
            if(seedFace.testGroups(isBlkgId))
                boundaryFaces = f -> !NmtUtil.equal(seedFace.groups, f.groups);
            // if not part of any blockage then treat the room's edges as a boundary
            else
                boundaryEdges = edge -> edge.partOfGroup(idBlkgBoundary);
            
            // An object face expands across any edge but stops at faces whose group array differs,
            // so it stays on that object's surface. A room face ignores face groups but never
            // crosses an edge tagged 100, so it stays within one region bounded by object
            // junctions.
            Set<Face> touching = findTouchingFaces(seedFace, boundaryEdges, boundaryFaces);
            closedFaces.addAll(touching);
            
            // of all touching faces, find one point that it sits on and determine what blockages contain it
            // (necessary because some geometry may be inside other geometry)
            Optional<Point3d> testPoint = touching.stream().map(touchingFace -> model.findPointInFace(touchingFace))
                                                       .filter(p -> p != null).findFirst();
            if(!testPoint.isPresent()) // room is completely encapsulated
                continue;
            final Point3d facePoint = testPoint.get();
            List<Integer> faceBlockages = new ArrayList<>();
            // Each object whose id the seed carries, or whose own model contains the sample point,
            // is counted. One region can lie inside several objects at once.
            for(int m = 0; m < blkgArr.length; ++m)
            {
                Model blkgModel = blkgModels[m];
                int blkgId = getBlkgId.applyAsInt(m);
                if(NmtUtil.findGroup(seedFace.groups, blkgId) || // in case of boundary issue, assume we're externally touching
                   blkgModel.contains(facePoint)) 
                {
                    faceBlockages.add(blkgId);
                }
            }
            
            if(faceBlockages.isEmpty()) // no blockages are touching this seed
                continue;
            
            // record that the faces touching this were in a set of blockages
            // note we will need to strip the boundary id later
            final int[] faceBlkgIds = theUtil.toIntArray(faceBlockages);
            // Ids go onto every face of the region, not only the seed, so
            // RoomObjectIsectInfo.getFaces returns the whole region for an object.
            for(Face face : touching)
                face.addGroups(faceBlkgIds);
            
            // The same object may be put again from another region; its id is identical each time.
            for(int blkgId : faceBlkgIds)
                blockageIds.put(getBlkg.apply(blkgId), blkgId);
        }
        
        // The model has already been merged with the object copies here, even though the map is
        // empty.
        if(blockageIds.isEmpty()) // we determined there aren't any touching faces in our seed group
            return new RoomObjectIsectInfo<>(Collections.emptyMap(), model);
        
        // remove the blockage boundary id
        Consumer<Collection<? extends AModelObj>> remBlkgBoundaryId = coll -> {
            for (AModelObj obj : coll)
                obj.removeGroup(idBlkgBoundary);
        };
        // The 100 marker is stripped only after all regions are classified, because the expansions
        // rely on it to find junction edges. Object ids stay on the returned model.
        remBlkgBoundaryId.accept(model.getFaces(idBlkgBoundary));
        remBlkgBoundaryId.accept(model.getEdges(idBlkgBoundary));
        remBlkgBoundaryId.accept(model.getVerts(idBlkgBoundary));
        return new RoomObjectIsectInfo<>(blockageIds, model);
    }
    
    public static <ObjT extends IMerlinObj, PropT extends TypedProp<IMaterial[]>> PropT defineMaterialProp(final PropertyDefs<ObjT> defs,
                                                                                                           final TypedProp<DisplayGeom> displayGeomProp,
                                                                                                           PropT matProp)
    {
        // Materials live in the display geometry's props, so reads and writes both go through
        // displayGeomProp.
        return defs.storeAsWrapper(matProp)
                   .attrGetter((prop, src) -> {
                       final DisplayGeom dgeom = src.get(displayGeomProp);
                       return extractMaterials(dgeom.node, dgeom.props);
                   }, displayGeomProp)
                   .attrSetter((prop, src, mats) -> {
                       final DisplayGeom dgeom = src.get(displayGeomProp);
                       final IGeomNode geom = dgeom.node;
                       final IPropsSrc propsSrc = dgeom.props;
                       // Materials are applied before tex coords are finalized, because the new
                       // materials decide whether UVs are needed.
                       final IPropsSrc finalProps = GeomUtil.applyMaterials(geom, propsSrc, mats);
                       final IGeomNode finalGeom = GeomUtil.finalizeTexCoords(geom, finalProps);
                       src.set(displayGeomProp, new DisplayGeom(finalGeom, finalProps));                   
                   }, null)
                   .attrDependency(prop -> GeomUtil.newMatDependency())
                   .attrUndoPropRestore(false, displayGeomProp)
                   .attrFinish();
    }

    /**
     * Get an array holding the material of each primitive of the geometry, as given by the props.
     * 
     * @param geom
     * @param propsSrc
     */
    public static IMaterial[] extractMaterials(IGeomNode geom, IPropsSrc propsSrc)
    {
        final int numPrims = geom.getNumPrims(7);
        IMaterial[] mats = new IMaterial[numPrims];
  
        // Same run-length walk as getMaterials.
        for (int offset = 0; offset < numPrims;)
        {
            IMaterial pmat = propsSrc.get(offset).getMaterial();
            int ucount = propsSrc.getUniformCount(offset, numPrims - offset);
            Arrays.fill(mats, offset, offset + ucount, pmat);
            offset += ucount;
        }
        return mats;
    }

    
    /**
     * Create a new set of props with the given materials applied to the prims.
     * 
     * @param geom
     * @param propsSrc
     * @param mats
     */
    public static IPropsSrc applyMaterials(IGeomNode geom, IPropsSrc propsSrc, IMaterial[] mats)
    {
        PropsBuilder propsBuilder = new PropsBuilder();
        // A single-element array applies one material to every prim. Otherwise there must be
        // exactly one material per prim.
        final int numPrims = mats.length != 1 ? mats.length : geom.getNumPrims(7);
        assert numPrims == geom.getNumPrims(7);
        for(int offset = 0; offset < numPrims; )
        {
            IPrimProps pprops = propsSrc.get(offset);
            int ucount = propsSrc.getUniformCount(offset, numPrims - offset);
            // Runs stay grouped when one material applies. With one material per prim, the run is
            // split into single prims, since the materials may differ within it.
            if(mats.length == 1)
            {
                // Materials compare by reference, and setMaterial is called only when the instance
                // differs.
                if(pprops.getMaterial() != mats[0])
                    pprops = pprops.setMaterial(mats[0]);
                propsBuilder.add(pprops, ucount);
            }
            else
            {
                int end = offset + ucount;
                for(int m = offset; m < end; ++m)
                {
                    IPrimProps newPProps = pprops.getMaterial() != mats[m] ? pprops.setMaterial(mats[m]) : pprops;
                    propsBuilder.add(newPProps);
                }
            }
            offset += ucount;
        }
        // Every prim must have received exactly one props entry.
        assert propsBuilder.size() == numPrims;
        return propsBuilder.finalizeProps();
    }
    
    /**
     * Define a color property for the specified display geom. The display geometry getter/setter must always be specified.
     * 
     * @param <ObjT>
     * @param defs
     * @param displayGeomProp
     * @param colorProp
     * @return the colorProp
     */
    public static <ObjT extends IMerlinObj, PropT extends TypedProp<Color>> PropT defineColorProp(PropertyDefs<ObjT> defs, 
                                                                                                  final TypedProp<DisplayGeom> displayGeomProp, 
                                                                                                  PropT colorProp)
    {
        defs.storeAsWrapper(colorProp)
            .attrGetter((prop, src) -> {
                DisplayGeom dgeom = src.get(displayGeomProp);
                IGeomNode geom = dgeom.node;
                IPropsSrc propsSrc = dgeom.props;
                final int numPrims = geom.getNumPrims(7);
                // Geometry without prims reads as white.
                if(numPrims == 0)
                    return Color.WHITE;
                
                Color c = null;
                for(int offset = 0; offset < numPrims; )
                {
                    Color pc = propsSrc.get(offset).getColor();
                    // remove alpha, only factored from opacity prop
                    pc = new Color(pc.getRed(), pc.getGreen(), pc.getBlue(), 255);
                    // The first run whose color differs returns a NonUniformColor holding the
                    // original props.
                    if(c == null)
                        c = pc;
                    else if(!c.equals(pc))
                        return new NonUniformColor(c, propsSrc);
                    offset += propsSrc.getUniformCount(offset, numPrims - offset);
                }
                return c;
            }, displayGeomProp)
            .attrSetter((prop, src, c) -> {
                DisplayGeom dgeom = src.get(displayGeomProp);
                IGeomNode geom = dgeom.node;
                IPropsSrc propsSrc = dgeom.props;
                if(c instanceof NonUniformColor)
                {
                    // caused by non-uniform selection, replace with original props
                    src.set(displayGeomProp, new DisplayGeom(geom, ((NonUniformColor) c).originalProps));
                    return;
                }
                PropsBuilder props = new PropsBuilder();
                final int numPrims = geom.getNumPrims(7);
                for(int offset = 0; offset < numPrims;)
                {
                    IPrimProps pprops = propsSrc.get(offset);
                    int uniformCount = propsSrc.getUniformCount(offset, numPrims - offset);
                    
                    // keep the existing alpha, a null color becomes white
                    Color oldColor = pprops.getColor();
                    int alpha = oldColor.getAlpha();
                    Color newColor = c == null ? new Color(255, 255, 255, alpha) : new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
                    // Props are replaced only when the color actually changes, so runs that
                    // already match keep their props instance.
                    if(!newColor.equals(oldColor))
                        pprops = pprops.setColor(ColorPool.get(newColor));

                    props.add(pprops, uniformCount);
                    offset += uniformCount;
                }
                src.set(displayGeomProp, new DisplayGeom(geom, props.finalizeProps()));
            }, null)
             .attrUndoPropRestore(false, displayGeomProp)
             .attrFinish();
        return colorProp;
    }
    
    /**
     * Define an opacity property for the specified display geom. The display geometry getter/setter must always be specified.
     * 
     * @param <ObjT>
     * @param defs
     * @param displayGeomProp
     * @param opacityProp
     * @return the opacityProp
     */
    public static <ObjT extends IMerlinObj, PropT extends TypedProp<IOpacity>> PropT defineOpacityProp(PropertyDefs<ObjT> defs,
            final TypedProp<DisplayGeom> displayGeomProp, PropT opacityProp)
    {
        return defs.storeAsWrapper(opacityProp)
                   .attrGetter((prop, src) -> {
                       DisplayGeom dgeom = src.get(displayGeomProp);
                       IGeomNode geom = dgeom.node;
                       IPropsSrc propsSrc = dgeom.props;
                       final int numPrims = geom.getNumPrims(7);
                       // Geometry without prims reads as Opacity(0).
                       if(numPrims == 0)
                           return new Opacity(0f);
    
                       Float alpha = null;
                       for(int offset = 0; offset < numPrims; )
                       {
                           Color c = propsSrc.get(offset).getColor();
                           float pAlpha = c.getAlpha() / 255f;
                           // Alphas are compared with zero tolerance, so any differing 8-bit alpha
                           // makes the value non-uniform.
                           if(alpha == null)
                               alpha = pAlpha;
                           else if(!theUtil.eq(alpha.floatValue(), pAlpha, 0.0))
                               return new NonUniformOpacity(propsSrc);
                           offset += propsSrc.getUniformCount(offset, numPrims - offset);
                       }
                       return new Opacity(alpha);
                   }, displayGeomProp)
                   .attrSetter((prop, src, value) -> {
                       DisplayGeom dgeom = src.get(displayGeomProp);
                       IGeomNode geom = dgeom.node;
                       IPropsSrc propsSrc = dgeom.props;
                       // Writing back a NonUniformOpacity restores the props it captured, leaving
                       // mixed opacity unchanged.
                       if(value instanceof NonUniformOpacity)
                       {
                           src.set(displayGeomProp, new DisplayGeom(geom, ((NonUniformOpacity)value).originalProps));
                       }
                       else
                       {
                           float val = value.getValue();
                           // Truncates: 0.5 gives 127, which reads back as 127/255, about 0.498.
                           int alpha = (int) (val * 255);
                           PropsBuilder props = new PropsBuilder();
                           final int numPrims = geom.getNumPrims(7);
                           for(int offset = 0; offset < numPrims; )
                           {
                               IPrimProps pprops = propsSrc.get(offset);
                               int uniformCount = propsSrc.getUniformCount(offset, numPrims - offset);
                               
                               Color c = pprops.getColor();
                               // Only runs whose alpha changes get new props. Red, green and blue
                               // are kept.
                               if(alpha != c.getAlpha())
                               {
                                   c = new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
                                   pprops = pprops.setColor(ColorPool.get(c));
                               }
     
                               props.add(pprops, uniformCount);
                               offset += uniformCount;
                           }
                           src.set(displayGeomProp, new DisplayGeom(geom, props.finalizeProps()));                           
                       }
                   }, null)
                   .attrUndoPropRestore(false, displayGeomProp)
                   .attrFinish();
    }
    
    /** Represents the data necessary for constructing circles for certain manipulators */
    public abstract static class ACircleGeometry extends GeomGroup
    {
        private static final long serialVersionUID = 6462995199370786383L;
        public final IEgressOccupiable room;

        public final Vector3d normal;

        public final Point3d location;

        public final double radius;

        public ACircleGeometry(IEgressOccupiable room, Vector3d normal, Point3d location, double radius, 
                               IGeom ... additionalGeoms)
        {
            this(room, normal, location, radius, true, additionalGeoms);
        }
        
        public ACircleGeometry(IEgressOccupiable room, Vector3d normal, Point3d location, double radius, boolean solid,
                               IGeom ... additionalGeoms)
        {
            // super must run before the fields are set, so generateGeoms receives its inputs as
            // arguments.
            super(generateGeoms(location, radius, normal, solid, additionalGeoms));

            this.room = room;
            this.location = location;
            this.normal = normal;
            this.radius = radius;
        }
        
        /** Create the display geometry for the circle */
        private static List<IGeom> generateGeoms(Point3d location, double radius, Vector3d normal, boolean solid, IGeom ... additionalGeom)
        {
            List<IGeom> geoms = new ArrayList<>();
            
            // circle to show user what they're clicking on 
            ShapeGeom cgeom = generateCircle(location, radius, normal);
            geoms.add(cgeom);
            
            // for the user to click on, otherwise circles are unclickable
            if(solid)
            {
                Area area = new Area(cgeom.shape);
                ShapeGeom ageom = new ShapeGeom(area, cgeom.lwXform);
                geoms.add(ageom);
            }
            
            // a point at the circle's center
            Point pgeom = new Point(location);
            geoms.add(pgeom);
            
            // add any additional geometry
            geoms.addAll(Arrays.asList(additionalGeom));
        
            return geoms;
        }
        
        public static ShapeGeom generateCircle(Point3d location, double arriveRadius, Vector3d normal)
        {
            // The plane passes through the origin, so its local-to-world matrix only orients the
            // circle. The translation is multiplied on the left, so points are rotated first and
            // then moved to location.
            Plane3d plane = new Plane3d(normal, new Point3d());
            java.awt.geom.Ellipse2D.Double circle = ShapeUtil.newCircle(arriveRadius);
            Matrix4d xform = Util.translateMat(location.x, location.y, location.z);
            xform.mul(Util.getLocalToWorldXform(plane));
            
            return new ShapeGeom(circle, xform);
        }
        
        public static ShapeGeom generateOutline(Point3d location, double arriveRadius, Vector3d normal)
        {
            Plane3d plane = new Plane3d(normal, new Point3d());
            java.awt.geom.Arc2D.Double circle = ShapeUtil.newCircularArc(0.0, 0.0, arriveRadius, 0.0, 2 * Math.PI, true);
            Matrix4d xform = Util.translateMat(location.x, location.y, location.z);
            xform.mul(Util.getLocalToWorldXform(plane));
            return new ShapeGeom(circle, xform);
        }

        public abstract ACircleGeometry getConstructedTransform(IEgressOccupiable room, Vector3d normal, Point3d location, double radius);
        
        public abstract void generateManipHandles(Consumer<? super IHandle> handles);
       
        @Override
        public IGeom transform(TransformInfo ti, int options)
        {
            // An identity transform returns this instance without a room lookup.
            if(ti.isIdentity())
                return this;
            
            Matrix4d xform = ti.getMatrix();
            // The new radius is the length of the transformed x-axis radius vector: a uniform
            // scale of 2 turns radius 1.5 into 3. Under non-uniform scaling only the x scale
            // counts.
            Vector3d scaleVec = Util3D.xform(xform, new Vector3d(radius, 0.0, 0.0));
            double newRadius = scaleVec.length();
            Point3d newLoc = Util3D.xform(xform, location);
            // The room is looked up again at the moved center. The result is null when none is
            // found there and is passed on as is.
            FindResult result = findRoom(MerlinApp.getApp().getData(), newLoc, 1);
            return constructTransformedGeom(result, newLoc, newRadius);
        }
        
        protected abstract IGeom constructTransformedGeom(FindResult result, Point3d loc, double newRadius);
        
    }
    
    /** Handle for modifying the radius of a circle geometry */
    public static class RadiusHandle implements IHandle
    {
        private ACircleGeometry d_geom;
        
        public RadiusHandle(ACircleGeometry geom)
        {
            d_geom = geom;
        }
        
        @Override
        public boolean equals(Object obj)
        {
            // All RadiusHandles equal one another, whatever geometry they hold.
            return obj == this || obj instanceof RadiusHandle;
        }

        public IGeomNode getGeom()
        {
            return GeomNodeUtil.newNode(GeomUtil.ACircleGeometry.generateCircle(d_geom.location, d_geom.radius, d_geom.normal));
        }

        public Pair<SnapMode, IIsectFilter> getPickFilter()
        {
            return null;
        }

        public ISnapConstraint getConstraint(Point3d handleLoc)
        {
            // constrain based on the plane that the original geometry was defined on
            return new PlanarConstraint(new Plane3d(d_geom.normal, d_geom.location));
        }

        public void begin(Point3d handleLoc, ISnapConstraint constraint)
        {
        }

        @Override
        public ACircleGeometry modify(IsectInfo constraintInfo, Point3d newLoc) throws ManipException
        {
            // The new radius is the distance from the fixed center to the drag point: center
            // (0,0,0) and point (3,4,0) give 5.
            double newRadius = newLoc.distance(d_geom.location);
            d_geom = d_geom.getConstructedTransform(d_geom.room, d_geom.normal, d_geom.location, newRadius);
            return d_geom;
        }

        @Override
        public ACircleGeometry end()
        {
            return d_geom;
        }
    }
    
    /** Handle for modifying the location of a circle geometry */
    public static class LocationHandle implements IHandle
    {
        private ACircleGeometry d_geom;
        private GEOM_TYPE d_geomType;
        
        public static enum GEOM_TYPE
        {
            POINT, AREA
        };
        
        public LocationHandle(ACircleGeometry geom)
        {
            this(geom, GEOM_TYPE.POINT);
        }
        
        public LocationHandle(ACircleGeometry geom, GEOM_TYPE type)
        {
            d_geom = geom;
            d_geomType = type;
        }
        
        @Override
        public boolean equals(Object obj)
        {
            return obj == this || obj instanceof LocationHandle;
        }

        public IGeomNode getGeom()
        {
            if(d_geomType.equals(GEOM_TYPE.POINT))
            {
                return GeomNodeUtil.newNode(new Point(d_geom.location));
            }
            else if(d_geomType.equals(GEOM_TYPE.AREA))
            {
                return GeomNodeUtil.newNode(d_geom);
            }
            // Neither GEOM_TYPE value reaches this; it yields null.
            assert(false);
            return null;
        }

        public Pair<SnapMode, IIsectFilter> getPickFilter()
        {
            return new Pair<>(SnapMode.FILTERED_TWO_PASS, new DefaultFilter(IEgressOccupiable.class, GeomType.FACE));
        }

        public ISnapConstraint getConstraint(Point3d handleLoc)
        {
            return null;
        }

        public void begin(Point3d handleLoc, ISnapConstraint constraint)
        {
        }

        @Override
        public ACircleGeometry modify(IsectInfo constraintInfo, Point3d newLoc) throws ManipException
        {
            MerlinData md = MerlinApp.getApp().getData();
            // The room lookup runs under the data's read lock.
            try(MerlinData.ReadLock lock = md.lockRead())
            {
                FindResult result = findRoom(MerlinApp.getApp().getData(), newLoc, 0);
                // With no room under the drag point, the move is rejected with ManipException and
                // d_geom stays as it was.
                if(result == null)
                    throw new ManipException();
                // The radius is kept; room, normal and center come from the face found.
                d_geom = d_geom.getConstructedTransform(result.room, result.faceNormal, result.p, d_geom.radius);
                return d_geom;
            }
        }

        @Override
        public ACircleGeometry end()
        {
            return d_geom;
        }
    }
    
    /**
     * Represents a color for which all color superprops are non-uniform. Assigning this the value of a non-uniform color should cause no
     * change.
     */
    private static class NonUniformColor extends Color
    {
        private static final long serialVersionUID = -4143879041991746149L;

        public final IPropsSrc originalProps;

        public NonUniformColor(Color subColor, IPropsSrc originalProps)
        {
            // Carries the first run's color, so it still behaves as an ordinary color.
            super(subColor.getRed(), subColor.getGreen(), subColor.getBlue(), subColor.getAlpha());
            this.originalProps = originalProps;
        }
    }
    
    /**
     * Represents a opacity for which all opacity superprops are non-uniform. Assigning this the value of a non-uniform opacity should
     * cause no change.
     */
    private static class NonUniformOpacity implements IOpacity
    {
        public final IPropsSrc originalProps;
        public NonUniformOpacity(IPropsSrc originalProps)
        {
            this.originalProps = originalProps;
        }

        @Override
        public float getValue()
        {
            // Reports the first prim's alpha, since no single value applies to all prims.
            return originalProps.get(0).getColor().getAlpha() / 255f;
        }
        
        /** for debugging */
        @Override
        public String toString()
        {
            return format();
        }
    }
    
    /**
     * Information regarding the intersection of a room and a set of objects.
     * 
     * @see GeomUtil#isectRoomWithObjects(Model, Collection, Function)
     */
    public static class RoomObjectIsectInfo<T>
    {
        public final Model model;
        public final Map<T, Integer> objIdMap;
        
        public RoomObjectIsectInfo(Map<T, Integer> idBlkgMap, Model model)
        {
            this.objIdMap = idBlkgMap;
            this.model = model;
        }
        
        /** @see Model#getFaces(int) */
        public Collection<Face> getFaces(T obj)
        {
            Integer id = objIdMap.get(obj);
            // An object not in the map has no faces.
            if(id == null)
                return Collections.emptyList();
            return model.getFaces(id);
        }
        
        /** Get the face id of faces in the room that touch the object */
        public int getFaceId(T obj)
        {
            // -1 for an object that touches no room face.
            return objIdMap.getOrDefault(obj, -1);
        }
     
        public boolean isEmpty()
        {
            return objIdMap.isEmpty();
        }
    }
}
