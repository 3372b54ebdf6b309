package merlin.data.egress.agents;

/**
 * A profile property whose value is the same for every occupant of the profile.
 */
public interface IProfilePropUnary<T> extends IProfileProp<T, T>
{
}
