package thunderheadeng.util;

/** Replacement for the maker's library, written from the project's calls: told when an observed object changes. */
@FunctionalInterface
public interface IObserver
{
	void update(IObservable observed, Object arg);
}
