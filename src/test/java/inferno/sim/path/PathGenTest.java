package inferno.sim.path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.MeshBuilder;
import inferno.data2.Tri;
import inferno.data2.TriPoint;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

/** Paths in a 10 m square room with a wall block from the floor's edge up to y=8 between x=4 and x=6. */
class PathGenTest {

	private static Mesh room() {
		return mesh(new double[][] { { 0, 0 }, { 4, 0 }, { 4, 8 }, { 6, 8 }, { 6, 0 }, { 10, 0 }, { 10, 10 }, { 0, 10 } },
				new int[][] { { 0, 1, 2 }, { 0, 2, 7 }, { 7, 2, 3 }, { 7, 3, 6 }, { 3, 4, 5 }, { 3, 5, 6 } });
	}

	private static Mesh mesh(double[][] corners, int[][] tris) {
		List<Point3d> pts = new ArrayList<>();
		for (double[] q : corners)
			pts.add(new Point3d(q[0], q[1], 0));
		MeshBuilder mb = new MeshBuilder(pts);
		ANode room = new ANode("room", "room");
		for (int[] t : tris)
			mb.addTri(room, Tri.Terrain.OPEN, t[0], t[1], t[2], null);
		return mb.finish(null, new ArrayList<>(), () -> SI.METER);
	}

	private static PathGen.IPathResult path(Mesh mesh, double radius) {
		Point3d from = new Point3d(2, 2, 0), to = new Point3d(8, 2, 0);
		return PathGen.getPath(mesh, mesh.getTri(from), null, null, from, new PathGen.PointGoal(new TriPoint(mesh.getTri(to), to)), radius, 0,
				Double.MAX_VALUE, EdgeFilters.acceptAll(), null);
	}

	@Test
	void pathGoesAroundTheBlockClearOfItsCorners() {
		Mesh mesh = room();
		double r = 0.25;
		PathGen.IPathResult result = path(mesh, r);
		assertTrue(result.isSuccessful());
		// Around the corners (4,8) and (6,8), kept the radius away: about 2 * 6.5 + 2 m
		assertEquals(15.0, result.getLength(), 0.6);
		List<TriPoint> pts = result.getPoints();
		for (int i = 1; i < pts.size(); i++)
			assertFalse(mesh.isPathObstructed(pts.get(i - 1), pts.get(i), r * 0.95, EdgeFilters.acceptAll()), "leg " + i);
		assertTrue(mesh.isPathObstructed(pts.get(0), pts.get(pts.size() - 1), 0, EdgeFilters.acceptAll()));
	}

	@Test
	void occupantWiderThanTheGapFindsNoPath() {
		// The gap above the block is 2 m wide
		assertFalse(path(room(), 1.1).isSuccessful());
		// A block from x=3 to 7 leaves the same gap, its triangles fanning from a point at (9, 9.5): from the block's corner
		// (3, 8) the floor's edge at y=10 lies beyond another triangle
		Mesh fan = mesh(new double[][] { { 0, 0 }, { 3, 0 }, { 3, 8 }, { 7, 8 }, { 7, 0 }, { 10, 0 }, { 10, 10 }, { 0, 10 }, { 9, 9.5 } },
				new int[][] { { 0, 1, 2 }, { 0, 2, 7 }, { 2, 8, 7 }, { 7, 8, 6 }, { 2, 3, 8 }, { 3, 6, 8 }, { 3, 4, 5 }, { 3, 5, 6 } });
		assertTrue(path(fan, 0.9).isSuccessful());
		assertFalse(path(fan, 1.05).isSuccessful());
	}
}
