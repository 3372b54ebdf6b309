/*
 * Builds small behaviors from actions and asks somePathsContain whether some run through them
 * reaches an action of a given class. Start reaches GotoOccTarget only by following its
 * ChangeBehavior into Target, and Target holds no Wait.
 */
package merlin.data.egress.scripting;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.Urn;

/** Behaviors are ordered actions; a Change Behavior action leads on into its target behavior. */
class BehaviorPathTest
{
	/**
	 * A ConstantCurve makes the wait the same length every time it is drawn.
	 */
	private static Wait waitSec(double s)
	{
		return new Wait(new ConstantCurve<>(new UnitDouble(s, SI.SECOND)));
	}

	@Test
	void pathsFollowChangeBehaviorAndStopAtTheLastAction()
	{
		Behavior target = new Behavior("Target", new ConstantCurve<>(new UnitDouble(0.0, SI.SECOND)), new GotoOccTarget());
		Behavior start = new Behavior("Start", new ConstantCurve<>(new UnitDouble(0.0, SI.SECOND)), waitSec(2),
				new ChangeBehavior(new Urn<>(target)));
		assertTrue(start.somePathsContain(GotoOccTarget.class));
		assertTrue(start.somePathsContain(Wait.class));
		assertFalse(target.somePathsContain(Wait.class));

		// RemoveOcc comes first here, so the GotoOccTarget after it is expected to be unreachable.
		Behavior removed = new Behavior("Removed", new ConstantCurve<>(new UnitDouble(0.0, SI.SECOND)), new RemoveOcc(), new GotoOccTarget());
		assertFalse(removed.somePathsContain(GotoOccTarget.class), "nothing runs after Remove Occupant");
	}
}
