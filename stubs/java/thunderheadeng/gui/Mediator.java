/*
 * Replacement for the maker's library, written from the project's calls: the root of a model,
 * which owns the event hub its objects report their changes to. The hub is not saved with the
 * model; a loaded model starts with a new one.
 */
package thunderheadeng.gui;

import thunderheadeng.util.Events;

public class Mediator
{
	private transient Events d_events = new Events();

	public Events getEvents()
	{
		return d_events;
	}

	public void setEvents(Events events)
	{
		d_events = events;
	}
}
