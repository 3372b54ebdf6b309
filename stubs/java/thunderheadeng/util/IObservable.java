package thunderheadeng.util;

/** Replacement for the maker's library, written from the project's calls: an object that observers watch. */
public interface IObservable
{
}
