package merlin.builders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.units.UnitDouble;

/** The stair and ramp tools' points make a stair or ramp joining two floors. */
class CorridorBuilderTest
{
	private static MerlinData twoFloors()
	{
		MerlinData md = new MerlinData(false, true);
		Floor upper = new Floor("Floor 3", new UnitDouble(3.0, SI.METER));
		md.floors.add(upper);
		for (double z : new double[] { 0, 3 })
		{
			Point3d[] pts = { new Point3d(0, 0, z), new Point3d(10, 0, z), new Point3d(10, 10, z), new Point3d(0, 10, z) };
			Model model = new Model();
			model.addPolygonFace(0, new Plane3d(true, pts), pts);
			NewCompUtil.addEgressComp(md, false, new EgressRoom("Room " + z, model));
		}
		return md;
	}

	@Test
	void twoPointStairJoinsFloors()
	{
		MerlinData md = twoFloors();
		CorridorBuilder b = new CorridorBuilder(md, true, false);
		b.setPoint(0, new Point3d(10, 2, 0), true);
		b.setPoint(1, new Point3d(10, 4, 0), false);
		assertTrue(b.areStartPointsValid3());
		b.commitLastPoint();
		assertEquals(2, b.getCurrentStep());
		assertNull(b.build());
		b.setPoint(2, new Point3d(15, 3, 3), false);
		EgressStair stair = assertInstanceOf(EgressStair.class, b.build());
		EgressCorridor.CorridorGeom geom = stair.getCorridorGeom();
		assertEquals(0.0, geom.bottom.p1.z, 1e-9);
		assertEquals(3.0, geom.top.p1.z, 1e-9);
		assertEquals(2.0, geom.getWidth(), 1e-9);
		assertEquals(Math.hypot(5, 3), geom.getLength(), 1e-9);

		CorridorBuilder.add(md, stair);
		assertTrue(md.floors.flatten(EgressStair.class).contains(stair));
	}

	@Test
	void onePointStairDescendsToFloorBelow()
	{
		MerlinData md = twoFloors();
		CorridorBuilder b = new CorridorBuilder(md, true, true);
		b.setPoint(0, new Point3d(10, 5, 3), true);
		EgressCorridor stair = b.build();
		double run = 3 * EgressStair.TREAD_RUN.defVal.getValue(SI.METER) / EgressStair.TREAD_RISE.defVal.getValue(SI.METER);
		assertEquals(0.0, stair.getCorridorGeom().bottom.p1.z, 1e-9);
		assertEquals(10 + run, stair.getCorridorGeom().bottom.p1.x, 1e-9);
		assertEquals(1.0, stair.getCorridorGeom().getWidth(), 1e-9);
		assertFalse(new CorridorBuilder(md, false, true).isValid());
	}
}
