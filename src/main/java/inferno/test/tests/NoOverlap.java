/*
 * Checks each pair of active occupants once and fails on the first pair closer in plan than their
 * combined radii allow; explain then names that pair and the time.
 */
package inferno.test.tests;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.List;

/** No two occupants on the same level overlap by more than the given fraction of their radii. */
public class NoOverlap implements IIntervalTest
{
	private final double d_tolerance;
	private String d_expl = "";

	public NoOverlap(double tolerance)
	{
		d_tolerance = tolerance;
	}

	@Override
	public boolean evalInterval(KB kb)
	{
		List<OccAgent> agents = kb.getActiveAgents();
		for (int i = 0; i < agents.size(); i++)
			for (int j = i + 1; j < agents.size(); j++)
			{
				OccAgent a = agents.get(i), b = agents.get(j);
				double dx = a.getPos().x - b.getPos().x, dy = a.getPos().y - b.getPos().y;
				// Example: tolerance 0.1 and radii of 0.25 m each give r = 0.45 m, so centres 0.4
				// m apart fail.
				double r = (a.getGeometryRadius() + b.getGeometryRadius()) * (1 - d_tolerance);
				// Occupants more than 1 m apart in height count as on different levels and are
				// never compared.
				if (Math.abs(a.getPos().z - b.getPos().z) < 1.0 && dx * dx + dy * dy < r * r)
				{
					d_expl = String.format("%s and %s overlap at t=%.2f s", a.getName(), b.getName(), kb.getCurrentSimTime());
					return false;
				}
			}
		return true;
	}

	@Override
	public String explain()
	{
		return d_expl;
	}
}
