package inferno.sim.steering;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathGen;

import java.io.Serializable;

import javax.vecmath.Vector3d;

/** Decides where a moving occupant heads. */
public interface ISteeringBehavior extends Serializable {

	/** What the occupant walks to now; null to stand where it is. */
	PathGen.IPathGoal getPathGoal(KB kb, OccAgent agent);

	/** The direction a standing occupant turns to, or null to keep its direction. */
	default Vector3d getFacing(KB kb, OccAgent agent) {
		return null;
	}
}
