package inferno.test.tests;

import inferno.data2.PredefTag;
import inferno.sim.KB;
import inferno.sim.OccAgent;

/** The last occupant exited within the given times (s); one that never exited fails it. */
public class LastExitBetween implements IFinalTest
{
	private final double d_min, d_max;
	private String d_expl = "";

	public LastExitBetween(double min, double max)
	{
		d_min = min;
		d_max = max;
	}

	@Override
	public boolean evalFinal(KB kb)
	{
		double last = Double.NEGATIVE_INFINITY;
		for (OccAgent oa : kb.getAllAgentsEver())
			last = Math.max(last, kb.getPredefTag(PredefTag.EXITED).getInfo(oa).tLastTagged);
		d_expl = String.format("last exit at %.2f s, expected %.2f to %.2f s", last, d_min, d_max);
		return last >= d_min && last <= d_max;
	}

	@Override
	public String explain()
	{
		return d_expl;
	}
}
