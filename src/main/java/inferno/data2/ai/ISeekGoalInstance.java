package inferno.data2.ai;

import inferno.data2.seekarea.ISeekArea;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;

import java.io.Serializable;

import thunderheadeng.util.Pair;

/**
 * A moving goal being carried out: it makes the steering that moves the occupant, and may leave
 * the occupant in a seek area (a place it holds) when it ends.
 */
public interface ISeekGoalInstance extends IGoalInstance {

	/** Makes the steering; called once, when the goal begins. */
	ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent);

	/** Called each step while the goal runs; a new seek area, or null. */
	ISeekArea update(KB kb, OccAgent agent);

	/** The area the occupant seeks now, or null. */
	ISeekArea getSeekArea(KB kb, OccAgent agent);

	/** Called when the goal is reached: the area the occupant stays in, or null. */
	ISeekArea end(KB kb, OccAgent agent);

	/** Tells the goal the occupant crossed the door. */
	void doorCrossed(OccAgent agent, DoorQueue crossedDoor);

	/** Whether the occupant leaves the simulation by reaching the goal. */
	boolean isAlwaysTerminal();

	/** Breaks the goal off (for a trigger): the area the occupant leaves and what is needed to resume. */
	Pair<ISeekArea, Serializable> interrupt(KB kb, OccAgent agent);
}
