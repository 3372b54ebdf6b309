package merlin.data.egress;

import java.util.stream.Collectors;

import merlin.data.scenario.Scenario;
import merlin.util.MerlinUtil;

import thunderheadeng.util.IWarning;

/**
 * A model error found while checking one scenario before a simulation; a row of the warning
 * report (info types: 0 message, 1 how to fix, 2 components, 3 scenario).
 */
public class ScenarioSimError implements IWarning
{
	public final Scenario scenario;
	public final SimError error;

	public ScenarioSimError(Scenario scenario, SimError error)
	{
		this.scenario = scenario;
		this.error = error;
	}

	@Override
	public String getInfo(int infoType)
	{
		switch (infoType)
		{
		case 0: return error.cause;
		case 1: return error.fix;
		case 2: return error.causeObjs.stream().map(MerlinUtil::getName).collect(Collectors.joining(", "));
		case 3: return scenario != null ? scenario.getName() : "";
		default: return "";
		}
	}

	@Override
	public String toString()
	{
		return getInfo(3) + ": " + error;
	}
}
