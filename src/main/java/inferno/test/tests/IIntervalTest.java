package inferno.test.tests;

import inferno.sim.KB;

/** A check made while a test problem runs (every 0.1 s of simulated time) and at its end. */
public interface IIntervalTest
{
	boolean evalInterval(KB kb);

	/** Why the last evaluation failed. */
	String explain();
}
