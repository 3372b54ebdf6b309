/*
 * Builds a minimal model in memory, one floor holding a 5 m by 4 m room, and runs the error
 * analysis on single objects. Each check asks whether a given level is reported with a given text.
 * Each test adds its own doors, behaviors, sources or occupants to the shared data and calls
 * updateTopology where connections matter. It then asserts on the reports for an object, often
 * before and after a change.
 */
package merlin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.Floor;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.ChangeProfileProp;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoQueue;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.WaitForAssistance;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.InfiniteUrn;

/** The model checks report what the simulator would refuse or silently leave out. */
class ErrorChecksTest
{
	/**
	 * JUnit creates a new test instance for each test by default, so each test starts from this
	 * fresh model.
	 */
	private final MerlinData d_md = new MerlinData(false, true);
	private final Floor d_floor = new Floor("Floor 0", new UnitDouble(0.0, SI.METER));
	private final EgressRoom d_room;

	ErrorChecksTest()
	{
		d_md.floors.add(d_floor);
		Point3d[] pts = { new Point3d(0, 0, 0), new Point3d(5, 0, 0), new Point3d(5, 4, 0), new Point3d(0, 4, 0) };
		Model model = new Model();
		// The room's shape is one face through the four corners; the assertion stops the fixture
		// if the face is not added.
		assertTrue(model.addPolygonFace(0, new Plane3d(true, pts), pts));
		d_room = new EgressRoom("Room", model);
		d_floor.add(d_room);
	}

	/**
	 * A new analysis is made on each call, so it sees the model as it is now; a report matches on
	 * its level and on the text appearing anywhere in its cause.
	 */
	private boolean reports(IMerlinObj obj, SimError.Level level, String cause)
	{
		return new ErrorAnalysis(d_md, false).getErrors(obj).stream()
				.anyMatch(e -> e.level == level && e.cause.contains(cause));
	}

	private Behavior behavior(IBehaviorAction... actions)
	{
		// Names run B0, B1, ... from the current count, so each behavior added in a test gets a
		// distinct name; it takes a constant zero-second curve and the given actions in order.
		Behavior b = new Behavior("B" + d_md.behaviors.getMembers().size(), new ConstantCurve<>(new UnitDouble(0.0, SI.SECOND)), actions);
		d_md.behaviors.add(b);
		return b;
	}

	@Test
	void occupantSourceWithoutBehaviorsIsReported()
	{
		OccSourceObj source = new OccSourceObj("Source", d_room);
		d_md.occSources.add(source);
		// With the behavior distribution still unset, no such error is reported; setting it to an
		// empty map then triggers one.
		assertFalse(reports(source, SimError.Level.CRITICAL, "doesn't list any behaviors"));
		source.set(OccSourceObj.PROP_BEHAVIOR_DIST, new InfiniteUrn<>(Map.of()));
		assertTrue(reports(source, SimError.Level.CRITICAL, "doesn't list any behaviors"));
	}

	@Test
	void droppedObjectsAreReported()
	{
		// Exit lies on the room's edge at x=5, between y=1.5 and 2.5; Stray lies at x=20, away
		// from the room.
		EgressDoor exit = new EgressDoor("Exit", new EgressDoor.DoorGeom(new Point3d(5, 1.5, 0), new Point3d(5, 2.5, 0)));
		EgressDoor stray = new EgressDoor("Stray", new EgressDoor.DoorGeom(new Point3d(20, 1.5, 0), new Point3d(20, 2.5, 0)));
		d_floor.add(exit);
		d_floor.add(stray);
		// A queue action given an empty set of queues.
		GotoQueue noQueue = new GotoQueue(Set.of());
		behavior(noQueue, new GotoExits());
		// Connections and exit status are worked out here, so this must follow adding the doors
		// and precede the checks.
		d_md.updateTopology();

		assertTrue(exit.isExit());
		assertFalse(reports(exit, SimError.Level.MODERATE, "not connected"));
		assertTrue(reports(stray, SimError.Level.MODERATE, "not connected"));
		assertTrue(reports(noQueue, SimError.Level.CRITICAL, "No queues"));
	}

	@Test
	void assistanceNeedsAVehicleFromTheProfileOrABehaviorChange()
	{
		VehicleShape bed = new VehicleShape();
		// The vehicle carries two attached positions, 1 m either side of its origin.
		bed.set(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS, new Point3d[] { new Point3d(1, 0, 0), new Point3d(-1, 0, 0) });
		d_md.vehicleShapes.add(bed);
		OccProfile profile = new OccProfile();
		d_md.profiles.add(profile);
		String polygon = "polygon shape when they request assistance";

		Behavior plain = behavior(new WaitForAssistance(Set.of()), new GotoExits());
		ChangeProfileProp<VehicleShape> toBed = new ChangeProfileProp<>();
		toBed.set(ChangeProfileProp.PROFILE_PROP, OccProfile.PROP_VEHICLE_SHAPE);
		toBed.set(OccProfile.PROP_VEHICLE_SHAPE.asProp(), bed);
		Behavior changed = behavior(toBed, new WaitForAssistance(Set.of()), new GotoExits());
		// Both agents get a profile built from the same profile, which has no vehicle shape set;
		// only b's behavior switches the shape to the bed before waiting for assistance.
		EgressAgent a = new EgressAgent(new OccProfile(profile), plain, 1L), b = new EgressAgent(new OccProfile(profile), changed, 2L);
		a.setLocation(new OccLocation(new Point3d(1, 1, 0)));
		b.setLocation(new OccLocation(new Point3d(3, 3, 0)));
		d_md.agents.add(a);
		d_md.agents.add(b);
		d_md.updateTopology();

		// Only the agent whose behavior never sets a vehicle is reported.
		assertTrue(reports(a, SimError.Level.CRITICAL, polygon));
		assertFalse(reports(b, SimError.Level.CRITICAL, polygon));
	}
}
