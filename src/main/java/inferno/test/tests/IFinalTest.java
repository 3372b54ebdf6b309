package inferno.test.tests;

import inferno.sim.KB;

/** A check of the outcome of a test problem, made once it has run. */
public interface IFinalTest
{
	boolean evalFinal(KB kb);

	/** Why the last evaluation failed. */
	String explain();
}
