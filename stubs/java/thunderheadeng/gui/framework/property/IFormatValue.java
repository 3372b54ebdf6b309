/*
 * Replacement for the maker's library, written from the project's calls: formats a property value
 * of an object (the source) for display.
 */
package thunderheadeng.gui.framework.property;

@FunctionalInterface
public interface IFormatValue<S, V>
{
	String format(S src, V val);
}
