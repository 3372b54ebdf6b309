package merlin.builders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;

/** The room tools' shapes become rooms; a shape drawn in subtract mode takes its area away. */
class RoomBuilderTest
{
	private static double roomArea(MerlinData md)
	{
		return md.floors.flatten(EgressRoom.class).stream().mapToDouble(r -> r.getArea().getValue(SI.METER.pow(2))).sum();
	}

	private static void draw(MerlinData md, PlanarGeomBuilder builder, Point3d... pts)
	{
		for (Point3d p : pts)
			builder.addPoint(p);
		builder.getGeomBuilder().build(md, builder, builder.getShape());
	}

	@Test
	void rectangleAddsRoomAndPolygonSubtracts()
	{
		MerlinData md = new MerlinData(false, true);
		RoomGeomBuilder add = new RoomGeomBuilder(RoomGeomBuilder.BooleanOp.ADD, (t, m, def, all) -> def);
		RoomGeomBuilder sub = new RoomGeomBuilder(RoomGeomBuilder.BooleanOp.SUBTRACT, (t, m, def, all) -> def);

		draw(md, new PlanarGeomBuilder(PlanarGeomBuilder.Mode.RECTANGLE, add), new Point3d(10, 5, 0), new Point3d(0, 0, 0));
		assertEquals(1, md.floors.flatten(EgressRoom.class).size());
		assertEquals(50.0, roomArea(md), 1e-6);

		draw(md, new PlanarGeomBuilder(PlanarGeomBuilder.Mode.POLYGON, sub), new Point3d(8, -1, 0), new Point3d(11, -1, 0),
				new Point3d(11, 6, 0), new Point3d(8, 6, 0));
		assertEquals(40.0, roomArea(md), 1e-6);
	}

	@Test
	void degenerateShapesBuildNothing()
	{
		PlanarGeomBuilder poly = new PlanarGeomBuilder(PlanarGeomBuilder.Mode.POLYGON, null);
		poly.addPoint(new Point3d(0, 0, 0));
		poly.addPoint(new Point3d(1, 1, 0));
		poly.addPoint(new Point3d(2, 2, 0));
		assertNull(poly.getShape());
		PlanarGeomBuilder wall = new PlanarGeomBuilder(PlanarGeomBuilder.Mode.THICK_WALL, null);
		wall.addPoint(new Point3d(0, 0, 0));
		assertNull(wall.getShape());
	}
}
