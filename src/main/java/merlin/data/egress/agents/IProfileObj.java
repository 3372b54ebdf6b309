package merlin.data.egress.agents;

import merlin.data.IMerlinObj;

import thunderheadeng.util.TypedProp;

/**
 * An object that stores occupant profile values (a profile, or an action that changes one
 * profile value). Profile properties keep their values through these methods.
 */
public interface IProfileObj extends IMerlinObj
{
	/** Starts with no stored values. */
	void initProfileValueStorage();

	/** The stored value, or the value this object inherits, or the property's default. */
	<T> T retrieveProfileValue(TypedProp<T> prop, boolean serialized);

	/** Stores the value; returns whether the stored value changed. */
	<T> boolean storeProfileValue(TypedProp<T> prop, T value, boolean serialized, boolean mutable);
}
