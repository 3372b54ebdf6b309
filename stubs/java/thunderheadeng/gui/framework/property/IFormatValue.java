package thunderheadeng.gui.framework.property;

/**
 * Replacement for the maker's library, written from the project's calls: formats a property value
 * of an object (the source) for display.
 */
@FunctionalInterface
public interface IFormatValue<S, V>
{
	String format(S src, V val);
}
