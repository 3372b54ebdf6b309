/*
 * Replacement for the maker's library, written from the project's calls: asks for one of several
 * responses to a message.
 */
package thunderheadeng.util;

@FunctionalInterface
public interface IResponder<T>
{
	T getResponse(String title, String message, T defResponse, T[] responses);
}
