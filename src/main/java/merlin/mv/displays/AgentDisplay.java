/*
 * Adapts one occupant to the agent renderer: each getter reads from the wrapped agent, its
 * profile, movement group or behavior on every call, and this class keeps no copy. Group and
 * behavior colors arrive as AWT colors and are scaled to 0..1 components. A missing group or
 * behavior yields null.
 */
package merlin.mv.displays;

import java.awt.Color;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import merlin.data.OccGroupObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.Behavior;

/**
 * The display of one occupant of the model: reads what the agent renderer draws from the
 * occupant, its profile, behavior and movement group.
 */
public class AgentDisplay extends AAgentDisplay
{
	private static final long serialVersionUID = 1L;

	public final EgressAgent agent;
	private final AgentDisplayType d_type;

	public AgentDisplay(AgentDisplayType type, EgressAgent agent)
	{
		this.agent = agent;
		d_type = type;
	}

	public EgressAgent getAgent()
	{
		return agent;
	}

	private static Point3f toPoint3f(Color c)
	{
		// Divides each 0..255 channel by 255, so red 255, green 128, blue 0 becomes (1.0, about
		// 0.502, 0.0); a null color stays null.
		return c == null ? null : new Point3f(c.getRed() / 255f, c.getGreen() / 255f, c.getBlue() / 255f);
	}

	@Override
	protected Point3d getLocation()
	{
		return agent.getLocPoint();
	}

	@Override
	protected boolean isTestAgent()
	{
		// Displays built from a model occupant always report false here.
		return false;
	}

	@Override
	protected Point3f getColor()
	{
		OccProfile profile = agent.getProfile();
		Point3f color = profile != null ? profile.get(OccProfile.PROP_COLOR) : null;
		// Falls back to white (1, 1, 1) when the agent has no profile or the profile holds no
		// color.
		return color != null ? color : new Point3f(1f, 1f, 1f);
	}

	@Override
	protected Point3f getGroupColor()
	{
		OccGroupObj group = agent.getMovementGroup();
		return group != null ? toPoint3f(group.get(OccGroupObj.PROP_COLOR)) : null;
	}

	@Override
	protected Point3f getGroupTemplateColor()
	{
		OccGroupObj group = agent.getMovementGroup();
		return group != null ? toPoint3f(group.get(OccGroupObj.PROP_TEMPLATE_COLOR)) : null;
	}

	@Override
	protected Point3f getBehaviorColor()
	{
		Behavior behavior = agent.getBehavior();
		return behavior != null ? toPoint3f(behavior.getColor()) : null;
	}

	@Override
	protected OccProfile getProfile()
	{
		return agent.getProfile();
	}

	@Override
	protected long getProfileSeed()
	{
		return agent.getProfileSeed();
	}

	@Override
	protected long getOrientSeed()
	{
		return agent.getOrientSeed();
	}

	@Override
	protected AgentDisplayType getDisplayType()
	{
		return d_type;
	}
}
