package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.sim.steering.ITpSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import javax.vecmath.Point3d;

/**
 * Shortest paths over the navigation mesh: an A* search over triangles for an occupant of a given
 * radius (edges too narrow for it and steps the filter rejects are not taken), then the corners of
 * the path pulled tight through the crossed edges, kept a radius (and a boundary layer where there
 * is room) away from their ends.
 */
public class PathGen {

	/** When a found path is pulled tight through its edges. */
	public static enum PathCleanup { IF_NECESSARY }

	/** What a path search looks for. */
	public static interface IPathGoal extends Serializable {
		/** Whether the search ends on reaching the triangle. */
		boolean isGoalTri(Tri t);

		/** Whether the search ends by crossing the edge out of the mesh. */
		default boolean isGoalEdge(WingedEdge e) {
			return false;
		}

		/** Where the path ends in a goal triangle reached at the given point. */
		Point3d getEndPoint(Tri t, Point3d from);

		/** A lower bound of the distance from the point to the goal. */
		default double estimate(Point3d p) {
			return 0;
		}

		/** Whether the search may take the step. */
		default boolean allows(PathChange c) {
			return true;
		}
	}

	/**
	 * A point to reach (where the source is when the goal is made). Goals within a quarter meter
	 * of each other count as the same, so that following a moving target does not plan anew at
	 * every step.
	 */
	public static class PointGoal implements IPathGoal {
		private static final long serialVersionUID = 1L;
		private static final double SAME_TOL = 0.25;
		public final TriPoint point;

		public PointGoal(ITpSource source) {
			this.point = source.getTriPoint();
		}

		@Override
		public boolean isGoalTri(Tri t) {
			return t == point.tri;
		}

		@Override
		public Point3d getEndPoint(Tri t, Point3d from) {
			return point.p;
		}

		@Override
		public double estimate(Point3d p) {
			return p.distance(point.p);
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof PointGoal g && g.point.p.distance(point.p) <= SAME_TOL;
		}

		@Override
		public int hashCode() {
			return 0x5150;
		}
	}

	/** The nearest of several points (where they are at the time of the search). */
	public static class MultiPointGoal implements IPathGoal {
		private static final long serialVersionUID = 1L;
		private final List<TriPoint> d_points = new ArrayList<>();

		public MultiPointGoal(List<? extends ITpSource> sources) {
			for (ITpSource s : sources) {
				TriPoint tp = s.getTriPoint();
				if (tp != null && tp.tri != null)
					d_points.add(tp);
			}
		}

		@Override
		public boolean isGoalTri(Tri t) {
			for (TriPoint tp : d_points)
				if (tp.tri == t)
					return true;
			return false;
		}

		@Override
		public Point3d getEndPoint(Tri t, Point3d from) {
			Point3d best = null;
			for (TriPoint tp : d_points)
				if (tp.tri == t && (best == null || tp.p.distance(from) < best.distance(from)))
					best = tp.p;
			return best;
		}

		@Override
		public double estimate(Point3d p) {
			double d = Double.POSITIVE_INFINITY;
			for (TriPoint tp : d_points)
				d = Math.min(d, p.distance(tp.p));
			return Double.isInfinite(d) ? 0 : d;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof MultiPointGoal g && g.d_points.equals(d_points);
		}

		@Override
		public int hashCode() {
			return d_points.hashCode();
		}
	}

	/** Any of the given rooms; the path ends at the middle of the first triangle reached. */
	public static class NodeGoal implements IPathGoal {
		private static final long serialVersionUID = 1L;
		private final Collection<ANode> d_nodes;

		public NodeGoal(Collection<ANode> nodes) {
			d_nodes = nodes;
		}

		@Override
		public boolean isGoalTri(Tri t) {
			return d_nodes.contains(t.getNode());
		}

		@Override
		public Point3d getEndPoint(Tri t, Point3d from) {
			return t.centroid;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof NodeGoal g && g.d_nodes.equals(d_nodes);
		}

		@Override
		public int hashCode() {
			return d_nodes.hashCode();
		}
	}

	/** Out of the model through one of the given exit doors (null: any exit). */
	public static class ExitGoal implements IPathGoal {
		private static final long serialVersionUID = 1L;
		private final Collection<ANode> d_exits;

		public ExitGoal(Collection<ANode> exits) {
			d_exits = exits;
		}

		@Override
		public boolean isGoalTri(Tri t) {
			return false;
		}

		@Override
		public boolean isGoalEdge(WingedEdge e) {
			return e.exit && (d_exits == null || d_exits.contains(e.door));
		}

		@Override
		public Point3d getEndPoint(Tri t, Point3d from) {
			return from;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof ExitGoal g && Objects.equals(g.d_exits, d_exits);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(d_exits);
		}
	}

	/** The goal, reached leaving the room only through the door. */
	public static class ViaDoorGoal implements IPathGoal {
		private static final long serialVersionUID = 1L;
		private final IPathGoal d_goal;
		private final ANode d_room;
		private final ANode d_door;

		public ViaDoorGoal(IPathGoal goal, ANode room, ANode door) {
			d_goal = goal;
			d_room = room;
			d_door = door;
		}

		@Override
		public boolean isGoalTri(Tri t) {
			return d_goal.isGoalTri(t);
		}

		@Override
		public boolean isGoalEdge(WingedEdge e) {
			return d_goal.isGoalEdge(e);
		}

		@Override
		public Point3d getEndPoint(Tri t, Point3d from) {
			return d_goal.getEndPoint(t, from);
		}

		@Override
		public double estimate(Point3d p) {
			return d_goal.estimate(p);
		}

		@Override
		public boolean allows(PathChange c) {
			return c.edge.door == null || c.edge.door == d_door || c.from.getNode() != d_room;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof ViaDoorGoal g && g.d_goal.equals(d_goal) && g.d_room == d_room && g.d_door == d_door;
		}

		@Override
		public int hashCode() {
			return d_goal.hashCode() ^ System.identityHashCode(d_door);
		}
	}

	public static interface IPathResult {
		boolean isSuccessful();

		/** The length of the path, infinite when none was found. */
		double getLength();

		/** The corners of the path from the start to the end point. */
		List<TriPoint> getPoints();
	}

	private static class Result implements IPathResult {
		private final List<TriPoint> d_points;

		Result(List<TriPoint> points) {
			d_points = points;
		}

		@Override
		public boolean isSuccessful() {
			return d_points != null;
		}

		@Override
		public double getLength() {
			return d_points != null ? getPathLength(d_points) : Double.POSITIVE_INFINITY;
		}

		@Override
		public List<TriPoint> getPoints() {
			return d_points != null ? d_points : Collections.emptyList();
		}
	}

	private static final Result FAILED = new Result(null);

	private static class Node implements Comparable<Node> {
		final Tri tri;
		final Point3d p;
		final double g, f;
		final Node prev;
		final WingedEdge via;

		Node(Tri tri, Point3d p, double g, double f, Node prev, WingedEdge via) {
			this.tri = tri;
			this.p = p;
			this.g = g;
			this.f = f;
			this.prev = prev;
			this.via = via;
		}

		@Override
		public int compareTo(Node o) {
			return Double.compare(f, o.f);
		}
	}

	public static double getPathLength(List<TriPoint> points) {
		double len = 0;
		for (int i = 1; i < points.size(); i++)
			len += points.get(i - 1).p.distance(points.get(i).p);
		return len;
	}

	/**
	 * Finds the shortest path.
	 * @param mesh the navigation mesh
	 * @param startTri the triangle of the start point
	 * @param triFilter triangles that may be entered (null: all)
	 * @param costFactor factor of the distance walked on each triangle, e.g. slower stairs (null: 1)
	 * @param start the start point
	 * @param goal what to reach
	 * @param radius the occupant's radius
	 * @param layer the distance the path keeps from walls beyond the radius where there is room
	 * @param maxDist the search gives up beyond this distance
	 * @param filter the path steps that may be taken
	 * @param crossedEdges if not null, receives the edges the path crosses
	 */
	public static IPathResult getPath(Mesh mesh, Tri startTri, Predicate<Tri> triFilter, ToDoubleFunction<Tri> costFactor, Point3d start,
			IPathGoal goal, double radius, double layer, double maxDist, Predicate<PathChange> filter, List<WingedEdge> crossedEdges) {
		if (startTri == null)
			return FAILED;
		Map<Tri, Double> best = new HashMap<>();
		PriorityQueue<Node> open = new PriorityQueue<>();
		open.add(new Node(startTri, start, 0, goal.estimate(start), null, null));
		best.put(startTri, 0.0);
		while (!open.isEmpty()) {
			Node n = open.poll();
			if (n.g > maxDist)
				break;
			if (n.tri == null)
				return finish(mesh, n, null, n.via, radius, layer, crossedEdges);
			if (n.g > best.getOrDefault(n.tri, Double.POSITIVE_INFINITY) + 1e-12)
				continue;
			if (goal.isGoalTri(n.tri))
				return finish(mesh, n, goal.getEndPoint(n.tri, n.p), null, radius, layer, crossedEdges);
			double factor = costFactor != null ? costFactor.applyAsDouble(n.tri) : 1.0;
			for (WingedEdge e : n.tri.edges) {
				if (e == n.via)
					continue;
				Tri next = e.getOther(n.tri);
				if (next == null && e.exit && goal.isGoalEdge(e)) {
					PathChange c = new PathChange(n.tri, null, e);
					if (filter != null && !filter.test(c) || !goal.allows(c))
						continue;
					if (mesh.isTooNarrow(n.tri, n.via, e, radius))
						continue;
					Point3d p = closestOnPortal(e, n.p, radius);
					double g = n.g + factor * n.p.distance(p);
					open.add(new Node(null, p, g, g, n, e));
					continue;
				}
				if (next == null || !e.isOpen() || mesh.isTooNarrow(n.tri, n.via, e, radius))
					continue;
				if (triFilter != null && !triFilter.test(next))
					continue;
				PathChange c = new PathChange(n.tri, next, e);
				if (filter != null && !filter.test(c) || !goal.allows(c))
					continue;
				Point3d p = closestOnPortal(e, n.p, radius);
				double g = n.g + factor * n.p.distance(p);
				if (g < best.getOrDefault(next, Double.POSITIVE_INFINITY) - 1e-12) {
					best.put(next, g);
					open.add(new Node(next, p, g, g + goal.estimate(p), n, e));
				}
			}
		}
		return FAILED;
	}

	/** The point of the edge, shortened by the radius at both ends, closest to p. */
	private static Point3d closestOnPortal(WingedEdge e, Point3d p, double radius) {
		Point3d[] pts = shrink(e.p1(), e.p2(), radius);
		double dx = pts[1].x - pts[0].x, dy = pts[1].y - pts[0].y;
		double len2 = dx * dx + dy * dy;
		double t = len2 == 0 ? 0 : ((p.x - pts[0].x) * dx + (p.y - pts[0].y) * dy) / len2;
		t = Math.max(0, Math.min(1, t));
		return interp(pts[0], pts[1], t);
	}

	private static Point3d interp(Point3d a, Point3d b, double t) {
		return new Point3d(a.x + t * (b.x - a.x), a.y + t * (b.y - a.y), a.z + t * (b.z - a.z));
	}

	/** The segment a-b with the radius cut off both ends (its middle if it is shorter than twice the radius). */
	private static Point3d[] shrink(Point3d a, Point3d b, double radius) {
		double len = a.distance(b);
		if (len <= 2 * radius) {
			Point3d m = interp(a, b, 0.5);
			return new Point3d[] { m, m };
		}
		double t = radius / len;
		return new Point3d[] { interp(a, b, t), interp(a, b, 1 - t) };
	}

	private static IPathResult finish(Mesh mesh, Node end, Point3d endPoint, WingedEdge exitEdge, double radius, double layer, List<WingedEdge> crossedEdges) {
		List<Node> chain = new ArrayList<>();
		for (Node n = end; n != null; n = n.prev)
			chain.add(n);
		Collections.reverse(chain);
		Point3d start = chain.get(0).p;
		// Portals (right, left seen walking through) with the triangle left behind
		List<Point3d[]> portals = new ArrayList<>();
		List<Tri> portalTris = new ArrayList<>();
		for (int i = 1; i < chain.size(); i++) {
			Tri from = chain.get(i - 1).tri;
			WingedEdge e = chain.get(i).via;
			if (crossedEdges != null)
				crossedEdges.add(e);
			int k = from.indexOf(e);
			Mesh.Vertex r = from.verts[k], l = from.verts[(k + 1) % 3];
			// an edge the start lies on narrows nothing (the funnel would open to a straight angle)
			if (portals.isEmpty() && Mesh.dist2D(start, r.p, l.p) < 1e-9)
				continue;
			// kept the boundary layer from the ends as far as it has room for it; the first only the
			// radius along the edge where the start is past that already (the path would lead back)
			double len = r.p.distance(l.p), clear = Math.max(radius, Math.min(radius + layer, len / 2));
			Point3d[] s = shrink(r.p, l.p, clear);
			if (len > 2 * clear)
				s = new Point3d[] { mesh.getCornerOffset(r, l, clear), mesh.getCornerOffset(l, r, clear) };
			if (portals.isEmpty() && triarea2(s[0], s[1], start) > 0)
				s = shrink(r.p, l.p, radius);
			portals.add(s);
			portalTris.add(from);
		}
		Tri lastTri = chain.get(chain.size() - 1).tri;
		if (exitEdge != null) {
			// Continue past the exit so that the occupant walks out of the model
			Tri from = chain.get(chain.size() - 2).tri;
			int k = from.indexOf(exitEdge);
			Point3d a = from.p(k), b = from.p((k + 1) % 3);
			Point3d mid = chain.get(chain.size() - 1).p;
			double ex = b.x - a.x, ey = b.y - a.y, len = Math.hypot(ex, ey);
			double out = radius + 0.3;
			endPoint = new Point3d(mid.x + ey / len * out, mid.y - ex / len * out, mid.z);
			lastTri = from;
		}
		List<TriPoint> points = new ArrayList<>();
		points.add(new TriPoint(chain.get(0).tri, new Point3d(start)));
		funnel(mesh, start, endPoint, portals, portalTris, points);
		points.add(new TriPoint(lastTri, new Point3d(endPoint)));
		return new Result(points);
	}

	private static double triarea2(Point3d a, Point3d b, Point3d c) {
		return (c.x - a.x) * (b.y - a.y) - (b.x - a.x) * (c.y - a.y);
	}

	private static boolean same2D(Point3d a, Point3d b) {
		return Math.abs(a.x - b.x) < 1e-9 && Math.abs(a.y - b.y) < 1e-9;
	}

	/** The point with the triangle it lies on (the given one if none is found). */
	private static TriPoint locate(Mesh mesh, Point3d p, Tri fallback) {
		Tri t = fallback.contains2D(p, 1e-9) ? fallback : mesh.getTri(p);
		t = t != null ? t : fallback;
		return new TriPoint(t, t.project(p));
	}

	/** Pulls the path tight through the portals, adding its inner corners to points. */
	private static void funnel(Mesh mesh, Point3d start, Point3d end, List<Point3d[]> portals, List<Tri> portalTris, List<TriPoint> points) {
		int n = portals.size();
		List<Point3d> rights = new ArrayList<>(), lefts = new ArrayList<>();
		for (Point3d[] p : portals) {
			rights.add(p[0]);
			lefts.add(p[1]);
		}
		rights.add(end);
		lefts.add(end);
		Point3d apex = start, left = start, right = start;
		int apexIx = -1, leftIx = -1, rightIx = -1;
		for (int i = 0; i <= n; i++) {
			Point3d r = rights.get(i), l = lefts.get(i);
			// the right side narrows the funnel
			if (triarea2(apex, right, r) <= 0) {
				if (same2D(apex, right) || triarea2(apex, left, r) > 0) {
					right = r;
					rightIx = i;
				} else {
					// right crosses over left: left becomes a corner
					apex = left;
					apexIx = leftIx;
					if (apexIx >= n)
						return;
					points.add(locate(mesh, apex, portalTris.get(apexIx)));
					right = apex;
					rightIx = apexIx;
					i = apexIx;
					continue;
				}
			}
			if (triarea2(apex, left, l) >= 0) {
				if (same2D(apex, left) || triarea2(apex, right, l) < 0) {
					left = l;
					leftIx = i;
				} else {
					apex = right;
					apexIx = rightIx;
					if (apexIx >= n)
						return;
					points.add(locate(mesh, apex, portalTris.get(apexIx)));
					left = apex;
					leftIx = apexIx;
					i = apexIx;
					continue;
				}
			}
		}
	}
}
