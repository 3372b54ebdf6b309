/*
 * Builds rectangular rooms and a door on one floor, runs updateTopology, and checks which rooms
 * the door joins, whether it is an exit, and how its flow follows from its width. Each room made
 * by rect has a single floor face 4 m deep, running from x0 to x1.
 */
package merlin.data.egress.geom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.unitsystem.SIUS;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.units.UnitDouble;

/** A door on the wall two rooms share joins them; its width gives its flow. */
class EgressDoorTopologyTest
{
	private static EgressRoom rect(String name, double x0, double x1)
	{
		Point3d[] pts = { new Point3d(x0, 0, 0), new Point3d(x1, 0, 0), new Point3d(x1, 4, 0), new Point3d(x0, 4, 0) };
		Model model = new Model();
		assertTrue(model.addPolygonFace(0, new Plane3d(true, pts), pts));
		return new EgressRoom(name, model);
	}

	@Test
	void doorOnSharedWallConnectsBothRooms()
	{
		MerlinData md = new MerlinData(false, true);
		Floor floor = new Floor("Floor 0", new UnitDouble(0.0, SI.METER));
		md.floors.add(floor);
		EgressRoom left = rect("Left", 0, 5), right = rect("Right", 5, 10);
		// The door runs from y 1.5 to 2.5 on the line x = 5, the wall both rooms share, so its
		// width is 1.0 m.
		EgressDoor door = new EgressDoor("Door", new EgressDoor.DoorGeom(new Point3d(5, 1.5, 0), new Point3d(5, 2.5, 0)));
		floor.add(left);
		floor.add(right);
		floor.add(door);
		md.updateTopology();

		List<IEgressOccupiable> sides = Arrays.asList(door.getConnectedComps());
		assertEquals(2, sides.size());
		assertTrue(sides.contains(left) && sides.contains(right), sides.toString());
		assertFalse(door.isExit());
		assertEquals(1.0, door.getUDWidth().getValue(SI.METER), 1e-9);
	}

	@Test
	void thickExitDoorSharesItsRoomSideEdge()
	{
		MerlinData md = new MerlinData(false, true);
		Floor floor = new Floor("Floor 0", new UnitDouble(0.0, SI.METER));
		md.floors.add(floor);
		EgressRoom left = rect("Left", 0, 5);
		// A boundary 0.3 m thick whose x = 5 edge lies on the left room's right wall; there is no
		// room on the x = 5.3 side, and the test expects isExit to hold.
		Point3d[] b = { new Point3d(5.3, 1.5, 0), new Point3d(5.3, 2.5, 0), new Point3d(5, 2.5, 0), new Point3d(5, 1.5, 0) };
		EgressDoor door = new EgressDoor("Exit", new EgressDoor.DoorGeom(null, null, new LineSeg3D(b[0], b[1]), new LineSeg3D(b[3], b[2]), b, null, true));
		floor.add(left);
		floor.add(door);
		md.updateTopology();

		assertTrue(door.isExit());
		// The shared edge's p1 is expected at x = 5, on the room's side of the door, not at x =
		// 5.3.
		assertEquals(5.0, ((LineSeg3D) door.getSharedEdges(left).iterator().next()).p1.x, 1e-9);
	}

	@Test
	void flowIsSpecificFlowTimesClearWidth()
	{
		// 1.3 pers/s/m through 1.0 m less a 0.15 m boundary layer on each side
		UnitDouble flow = DoorUtil.getFlowrate(SIUS.newud(1.3, 12), new UnitDouble(0.15, SI.METER), new UnitDouble(1.0, SI.METER));
		// Traced: 1.3 * (1.0 - 0.15 - 0.15) = 1.3 * 0.7 = 0.91.
		assertEquals(1.3 * 0.7, flow.getValue(SIUS.unit(13)), 1e-9);
	}
}
