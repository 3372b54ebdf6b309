/*
 * Replacement for the maker's library, written from the project's calls: receives each batch of
 * changes; the batch is read from the given Events.
 */
package thunderheadeng.util;

@FunctionalInterface
public interface IEventObserver
{
	void update(Events events);
}
