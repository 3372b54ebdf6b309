/*
 * Replacement for the maker's library, written from the project's calls: an object that belongs
 * to a model (its domain) and reports its changes there.
 */
package thunderheadeng.gui;

public interface IDomainObject<M extends Mediator>
{
	/** The model the object belongs to, or null when it belongs to none. */
	M getDomain();

	/** Holds the domain's notifications back until the returned pause is closed. */
	default EventPause openPause()
	{
		M domain = getDomain();
		return domain == null ? () -> {} : domain.getEvents().openPause(false);
	}

	/** An open pause of notifications. */
	interface EventPause extends AutoCloseable
	{
		@Override
		void close();
	}
}
