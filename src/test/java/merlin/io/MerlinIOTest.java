/*
 * Builds a small model with one floor, room, door, profile, behavior and occupant, writes it to a
 * temporary .pth file, reads it back through openModel, and compares the two. The checks run from
 * the total count of flattened objects down to named members, whose geometry, sampled property and
 * links to profile and behavior must survive. A MerlinApp is created first when none exists.
 */
package merlin.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.Behavior;
import merlin.util.MerlinUtil;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;

/** A model saved to a .pth file opens again with its objects and their properties. */
class MerlinIOTest
{
	@Test
	void savedModelOpensWithItsObjectsAndProperties(@TempDir Path dir) throws Exception
	{
		if (MerlinApp.getApp() == null) new MerlinApp();
		MerlinData md = new MerlinData(false, true);
		Floor floor = new Floor("Ground", new UnitDouble(0.0, SI.METER));
		md.floors.add(floor);
		Point3d[] pts = { new Point3d(0, 0, 0), new Point3d(4, 0, 0), new Point3d(4, 4, 0), new Point3d(0, 4, 0) };
		Model model = new Model();
		model.addPolygonFace(0, new Plane3d(true, pts), pts);
		floor.add(new EgressRoom("Lobby", model));
		floor.add(new EgressDoor("Exit", new EgressDoor.DoorGeom(new Point3d(4, 1.5, 0), new Point3d(4, 2.5, 0))));
		OccProfile profile = new OccProfile();
		profile.setName("Slow");
		profile.set(OccProfile.PROP_DIAMETER, new ConstantCurve<>(new UnitDouble(0.6, SI.METER)));
		md.profiles.add(profile);
		Behavior behavior = new Behavior("Leave");
		md.behaviors.add(behavior);
		// The occupant gets its own OccProfile built from the named one, with seed 42; after
		// reading, that copy's getProfParent must be the read profile itself.
		EgressAgent occ = new EgressAgent(new OccProfile(profile), behavior, 42L);
		occ.setName("Occ 1");
		occ.setLocation(new OccLocation(new Point3d(2, 2, 0)));
		md.agents.add(occ);
		md.updateTopology();

		String file = dir.resolve("model.pth").toString();
		MerlinIO.writeModel(file, md);
		// The progress callback runs each task at once on the calling thread, so opening has
		// finished before the assertions.
		MerlinIO.OpenResult result = new MerlinIO().openModel(null, file, (progress, task) -> task.run(), MerlinOIS.DM_DEFAULT);
		MerlinData read = result.data;
		assertFalse(read.modified);
		// Equal counts of flattened objects catch any object lost or added on the way without
		// naming each one.
		assertEquals(MerlinUtil.flatten(md.getChildren(), IMerlinObj.class).size(), MerlinUtil.flatten(read.getChildren(), IMerlinObj.class).size());

		Floor rfloor = read.floors.getMembers(Floor.class).stream().filter(f -> f.getName().equals("Ground")).findFirst().orElseThrow();
		EgressRoom room = List.copyOf(rfloor.flatten(EgressRoom.class)).get(0);
		assertEquals("Lobby", room.getName());
		// The 4 m by 4 m room reads back as 16 m2, and the door from y 1.5 to 2.5 as 1.0 m wide.
		assertEquals(16.0, room.getArea().getValue(SI.METER.pow(2)), 1e-9);
		EgressDoor door = List.copyOf(rfloor.flatten(EgressDoor.class)).get(0);
		assertEquals("Exit", door.getName());
		assertEquals(1.0, door.getUDWidth().getValue(SI.METER), 1e-9);

		OccProfile rprofile = read.profiles.flatten(OccProfile.class).stream().filter(p -> p.getName().equals("Slow")).findFirst().orElseThrow();
		// A constant curve gives 0.6 whatever seeds are passed.
		assertEquals(0.6, rprofile.toOccValue(OccProfile.PROP_DIAMETER, 1L, 1L).getValue(SI.METER), 1e-9);
		EgressAgent rocc = List.copyOf(read.agents.flatten(EgressAgent.class)).get(0);
		assertEquals("Occ 1", rocc.getName());
		assertEquals(new Point3d(2, 2, 0), rocc.getLocPoint());
		assertSame(rprofile, rocc.getProfile().getProfParent());
		assertNotNull(rocc.getBehavior());
		assertEquals("Leave", rocc.getBehavior().getName());
		// assertSame requires the very behavior object from the read behaviors group, not an equal
		// copy.
		assertSame(read.behaviors.flatten(Behavior.class).stream().filter(b -> b.getName().equals("Leave")).findFirst().orElseThrow(),
				rocc.getBehavior());
		// JUnit clears the temporary directory afterwards; this delete only removes the file
		// sooner.
		new File(file).delete();
	}
}
