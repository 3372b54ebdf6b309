package merlin.data.egress.agents;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;

import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;

import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.gui.value.IValEditor;

/**
 * A property of an occupant profile. The profile stores a ProfT value (e.g. a distribution);
 * each occupant gets an OccT value from it (e.g. a sample drawn with the occupant's seeds).
 */
public interface IProfileProp<OccT, ProfT> extends IDisplayProp<ProfT>
{
	/** The key the value is stored under. */
	Object getKey();

	Stream<Object> streamMarkers();

	/** The key of the simulator's matching occupant property (by default the same as getKey()). */
	Object getSimKey();

	/** A new editor of profile values, or empty when the property has no editor. */
	Optional<IValEditor<ProfT>> newValueEditor(Mediator md, boolean inline);

	/** The occupant's value for the profile value, using the occupant's seeds. */
	OccT toOccValue(OccProfile profile, ProfT value, long profileSeed, long orientSeed);

	/** The profile value that gives every occupant the given value. */
	ProfT toProfileValue(OccT value);

	/** The description as HTML. */
	String getHtmlDescr();

	/** Reports the problems of the value on the given owner. */
	void getValueErrors(MerlinData md, IMerlinObj owner, ProfT value, Consumer<? super SimError> errors);
}
