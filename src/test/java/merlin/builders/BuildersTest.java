/*
 * Tests the drawing tools' builders against the shared headless application. Each test goes
 * through onNewModel, which resets the model on the Swing event thread and then runs its work
 * there. The tests feed points to room, corridor and stair builders, or pick a point on imported
 * geometry for floor extraction. They then check the rooms, stairs and corridors these add to the
 * model: their areas, heights, widths and lengths.
 */
package merlin.builders;

import static merlin.GuiHelper.app;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import merlin.MerlinApp;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;

import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Quad;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * The drawing tools' builders, given points as the tools give them, on a headless program's
 * model (on the event thread, where the program writes the model).
 */
class BuildersTest
{
	/**
	 * Set once before all tests and shared by them; each test resets its model instead of making a
	 * new application.
	 */
	private static MerlinApp s_app;

	@BeforeAll
	static void start()
	{
		s_app = app();
	}

	/**
	 * Lets the test bodies throw checked exceptions from inside the event-thread lambda.
	 */
	private interface Work
	{
		void run(MerlinData md) throws Exception;
	}

	/**
	 * invokeAndWait blocks until the work ends. Checked exceptions are rethrown unchecked, while
	 * assertion failures pass through uncaught; either way invokeAndWait reports them wrapped in
	 * InvocationTargetException, so the test fails. The reset means no test sees geometry from
	 * another.
	 */
	private static void onNewModel(Work work) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				MerlinData md = s_app.getData();
				md.reset();
				work.run(md);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
	}

	/**
	 * Corners go (x0,y0), (x1,y0), (x1,y1), (x0,y1), which winds counterclockwise seen from above
	 * when x0 < x1 and y0 < y1.
	 */
	private static Quad flat(double x0, double y0, double x1, double y1, double z)
	{
		return new Quad(new Point3d(x0, y0, z), new Point3d(x1, y0, z), new Point3d(x1, y1, z), new Point3d(x0, y1, z));
	}

	/**
	 * Sums the areas of all rooms on all floors, in square metres.
	 */
	private static double roomArea(MerlinData md)
	{
		return md.floors.flatten(EgressRoom.class).stream().mapToDouble(r -> r.getArea().getValue(SI.METER.pow(2))).sum();
	}

	/**
	 * Points reach the builder in the order given, as clicks would; the shape they make is then
	 * built into the model.
	 */
	private static void draw(MerlinData md, PlanarGeomBuilder builder, Point3d... pts)
	{
		for (Point3d p : pts)
			builder.addPoint(p);
		builder.getGeomBuilder().build(md, builder, builder.getShape());
	}

	@Test
	void rectangleAddsRoomAndPolygonSubtracts() throws Exception
	{
		onNewModel(md -> {
			// The lambda given to both builders returns its third argument unchanged.
			RoomGeomBuilder add = new RoomGeomBuilder(RoomGeomBuilder.BooleanOp.ADD, (t, m, def, all) -> def);
			RoomGeomBuilder sub = new RoomGeomBuilder(RoomGeomBuilder.BooleanOp.SUBTRACT, (t, m, def, all) -> def);
			// Opposite corners (10,5) and (0,0) give a 10 by 5 rectangle, so 50 m² of room.
			draw(md, new PlanarGeomBuilder(PlanarGeomBuilder.Mode.RECTANGLE, add), new Point3d(10, 5, 0), new Point3d(0, 0, 0));
			assertEquals(1, md.floors.flatten(EgressRoom.class).size());
			assertEquals(50.0, roomArea(md), 1e-6);
			// The polygon spans x 8..11 and y -1..6, so it overlaps the room on x 8..10 and y
			// 0..5, which is 2 × 5 = 10 m²; 50 − 10 leaves 40.
			draw(md, new PlanarGeomBuilder(PlanarGeomBuilder.Mode.POLYGON, sub), new Point3d(8, -1, 0), new Point3d(11, -1, 0),
					new Point3d(11, 6, 0), new Point3d(8, 6, 0));
			assertEquals(40.0, roomArea(md), 1e-6);
		});
		// Three collinear points, (0,0), (1,1) and (2,2), enclose no area, so no shape results.
		PlanarGeomBuilder line = new PlanarGeomBuilder(PlanarGeomBuilder.Mode.POLYGON, null);
		for (int m = 0; m < 3; m++)
			line.addPoint(new Point3d(m, m, 0));
		assertNull(line.getShape());
	}

	/** Two rooms, at heights 0 and 3, on two floors. */
	private static void twoFloors(MerlinData md)
	{
		// The floor at 3 m gives the upper room, built at z 3, a floor of its own.
		md.floors.add(new Floor("Floor 3", new UnitDouble(3.0, SI.METER)));
		for (double z : new double[] { 0, 3 })
		{
			Quad q = flat(0, 0, 10, 10, z);
			Model model = new Model();
			model.addPolygonFace(0, q.getPlane(true), q.p1, q.p2, q.p3, q.p4);
			NewCompUtil.addEgressComp(md, false, new EgressRoom("Room " + z, model));
		}
	}

	@Test
	void stairsJoinFloors() throws Exception
	{
		onNewModel(md -> {
			twoFloors(md);
			// The first two points, (10,2) and (10,4), set a width of 2; until a third point is
			// set, build gives null.
			CorridorBuilder two = new CorridorBuilder(md, true, false);
			two.setPoint(0, new Point3d(10, 2, 0), true);
			two.setPoint(1, new Point3d(10, 4, 0), false);
			assertTrue(two.areStartPointsValid3());
			two.commitLastPoint();
			assertEquals(2, two.getCurrentStep());
			assertNull(two.build());
			// The third point is 5 m further in x and 3 m higher, so the length is hypot(5, 3),
			// about 5.83.
			two.setPoint(2, new Point3d(15, 3, 3), false);
			EgressStair stair = assertInstanceOf(EgressStair.class, two.build());
			EgressCorridor.CorridorGeom geom = stair.getCorridorGeom();
			assertEquals(0.0, geom.bottom.p1.z, 1e-9);
			assertEquals(3.0, geom.top.p1.z, 1e-9);
			assertEquals(2.0, geom.getWidth(), 1e-9);
			assertEquals(Math.hypot(5, 3), geom.getLength(), 1e-9);
			CorridorBuilder.add(md, stair);
			assertTrue(md.floors.flatten(EgressStair.class).contains(stair));
			assertTrue(new OccProfile.CompRestrictions().getAllAccepted(md).contains(stair)); // default restrictions accept every stair

			// A single point at z 3 makes a stair down to 0, whose horizontal run is 3 × default
			// tread run ÷ default tread rise, so its bottom starts at x 10 plus that run.
			CorridorBuilder one = new CorridorBuilder(md, true, true);
			one.setPoint(0, new Point3d(10, 5, 3), true);
			EgressCorridor down = one.build();
			double run = 3 * EgressStair.TREAD_RUN.defVal.getValue(SI.METER) / EgressStair.TREAD_RISE.defVal.getValue(SI.METER);
			assertEquals(0.0, down.getCorridorGeom().bottom.p1.z, 1e-9);
			assertEquals(10 + run, down.getCorridorGeom().bottom.p1.x, 1e-9);
			// A builder given no points is not valid.
			assertFalse(new CorridorBuilder(md, false, true).isValid());
		});
	}

	@Test
	void floorFaceBecomesRoomLessObstruction() throws Exception
	{
		onNewModel(md -> {
			ImportedGeom ig = new ImportedGeom("Slab");
			// The 100 m² slab holds the 1 × 1 table at 0.8 m, which comes off the room as an
			// obstruction (100 − 1 = 99); the ceiling at 3 m leaves the area unchanged.
			IGeom slab = flat(0, 0, 10, 10, 0), table = flat(2, 2, 3, 3, 0.8), ceiling = flat(0, 0, 10, 10, 3);
			ig.setGeom(GeomNodeUtil.newNode(GeomUtil.group(List.of(slab, table, ceiling))));
			md.sceneGeom.add(ig);
			FloorExtractor3D fe = new FloorExtractor3D();
			fe.setPickPoint(new UnitPoint3D(5, 5, 0, SI.METER), ig);
			List<EgressRoom> rooms = fe.extract(md);
			assertEquals(1, rooms.size());
			assertEquals(99.0, rooms.get(0).getArea().getValue(SI.METER.pow(2)), 1e-6);
			assertTrue(md.floors.flatten(EgressRoom.class).containsAll(rooms));
		});
	}

	@Test
	void floorUnderJoinedRoofBecomesRoom() throws Exception
	{
		// A closed 10 × 10 × 3 box: its floor face must give one room of the full 100 m² even
		// though the walls and roof join it.
		onNewModel(md -> {
			ImportedGeom ig = new ImportedGeom("Shell");
			Point3d a = new Point3d(0, 0, 0), b = new Point3d(10, 0, 0), c = new Point3d(10, 10, 0), d = new Point3d(0, 10, 0);
			Point3d a3 = new Point3d(0, 0, 3), b3 = new Point3d(10, 0, 3), c3 = new Point3d(10, 10, 3), d3 = new Point3d(0, 10, 3);
			ig.setGeom(GeomNodeUtil.newNode(GeomUtil.group(List.of(flat(0, 0, 10, 10, 0), flat(0, 0, 10, 10, 3), new Quad(a, b, b3, a3),
					new Quad(b, c, c3, b3), new Quad(c, d, d3, c3), new Quad(d, a, a3, d3)))));
			md.sceneGeom.add(ig);
			FloorExtractor3D fe = new FloorExtractor3D();
			fe.setPickPoint(new UnitPoint3D(5, 5, 0, SI.METER), ig);
			assertEquals(100.0, fe.extract(md).stream().mapToDouble(r -> r.getArea().getValue(SI.METER.pow(2))).sum(), 1e-6);
		});
	}
}
