package inferno.test;

import inferno.test.tests.AllExited;
import inferno.test.tests.LastExitBetween;
import inferno.test.tests.NoOverlap;

import java.util.List;

/**
 * The suites of test problems. BASIC runs the problems shipped in
 * src/main/resources/inferno/test/suite: two rooms joined by a door with an exit and four
 * occupants, in both movement modes, from a zipped copy and saved as a model by the program.
 */
public enum TestSuite
{
	BASIC
	{
		@Override
		public List<Prob> getTests()
		{
			return List.of(
					new Prob("two_rooms.txt", 60, Tweaks.NONE).setIntervalTests(new NoOverlap(0.1)).setFinalTests(new AllExited(), new LastExitBetween(10, 20)),
					new Prob("two_rooms.txt", 60, Tweaks.param("reactive_steering", "0")).setFinalTests(new AllExited(), new LastExitBetween(10, 20)),
					new Prob("two_rooms_zipped", "two_rooms.zip", 60, Tweaks.NONE).setFinalTests(new AllExited()),
					new Prob("two_rooms_model", "two_rooms.pth", 60, Tweaks.NONE).setFinalTests(new AllExited(), new LastExitBetween(10, 20)));
		}
	};

	public abstract List<Prob> getTests();
}
