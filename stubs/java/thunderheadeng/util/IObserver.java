/*
 * Replacement for the maker's library, written from the project's calls: told when an observed object changes.
 */
package thunderheadeng.util;

@FunctionalInterface
public interface IObserver
{
	void update(IObservable observed, Object arg);
}
