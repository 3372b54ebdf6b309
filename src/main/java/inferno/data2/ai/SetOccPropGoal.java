package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;

import java.util.Objects;

/** Sets one occupant property to a value (sampled for the occupant if it is a distribution). */
public class SetOccPropGoal<T> extends AImmediateGoal {
	private static final long serialVersionUID = 1L;

	public final OccProfileSim.IOccProp<?> prop;
	public final T value;

	/** The value must be of the property's type (the model's conversion gives it as an Object). */
	public SetOccPropGoal(OccProfileSim.IOccProp<?> prop, T value) {
		this.prop = prop;
		this.value = value;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void apply(KB kb, OccAgent agent) {
		((OccProfileSim.IOccProp<Object>)prop).applyTo(agent.getOcc(), value, agent.getOcc().rseed, kb);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof SetOccPropGoal<?> g && g.prop == prop && Objects.equals(g.value, value);
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(prop) ^ Objects.hashCode(value);
	}
}
