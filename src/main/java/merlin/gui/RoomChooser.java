package merlin.gui;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;

/**
 * Chooser of rooms. A filter limits the rooms that can be chosen; when any room is allowed, no
 * room chosen means any room that passes the filter.
 */
public class RoomChooser extends SetChooser<IEgressOccupiable> {
	private static final long serialVersionUID = 1L;

	public RoomChooser(MerlinData md) {
		super(md, Intl.intl("Rooms"), Intl.intl("Invalid Selection"), 1, ObjSources.getRooms(md, null));
	}

	/** Only the rooms that pass the filter can be chosen. */
	public void setFilter(MerlinData md, Predicate<IEgressOccupiable> filter) {
		setEnabledFilter(filter);
	}

	/** Whether no room chosen (any room) is allowed. */
	public void setAnyAllowed(boolean anyAllowed) {
		setNone(anyAllowed ? Intl.intl("<any>") : Intl.intl("Invalid Selection"), anyAllowed ? 0 : 1);
	}
}
