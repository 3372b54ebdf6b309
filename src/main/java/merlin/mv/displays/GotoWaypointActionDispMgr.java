/*
 * Displays GotoWaypoint objects through the shared GeomDispMgr behaviour, passing
 * GotoWaypoint.class as the handled type together with the given scene finder.
 */
package merlin.mv.displays;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.mv.ModelView;
import merlin.mv.displays.scenefinders.ISceneProvider;

/**
 * Displays the waypoints of the behaviors' go-to-waypoint actions.
 */
public class GotoWaypointActionDispMgr extends GeomDispMgr<GotoWaypoint>
{
	public GotoWaypointActionDispMgr(MerlinData md, ModelView mv, ISceneProvider<GotoWaypoint> sceneFinder)
	{
		super(md, mv, GotoWaypoint.class, sceneFinder);
	}
}
