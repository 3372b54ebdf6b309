/*
 * Counts the occupants ever added to the KB that lack the EXITED tag. It passes only when that
 * count is zero and keeps the count as the message explain returns.
 */
package inferno.test.tests;

import inferno.data2.PredefTag;
import inferno.sim.KB;
import inferno.sim.OccAgent;

/** Every occupant left the model through an exit. */
public class AllExited implements IFinalTest
{
	private String d_expl = "";

	@Override
	public boolean evalFinal(KB kb)
	{
		int notExited = 0;
		for (OccAgent oa : kb.getAllAgentsEver())
			if (!kb.getPredefTag(PredefTag.EXITED).isTagged(oa))
				notExited++;
		d_expl = String.format("%d of %d occupants did not exit", notExited, kb.getAllAgentsEver().size());
		return notExited == 0;
	}

	@Override
	public String explain()
	{
		return d_expl;
	}
}
