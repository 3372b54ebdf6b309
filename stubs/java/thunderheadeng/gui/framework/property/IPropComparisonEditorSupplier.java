/*
 * Replacement for the maker's library, written from the project's calls: makes an editor of a
 * comparison of property values (of objects O in model D), as used to search for objects.
 */
package thunderheadeng.gui.framework.property;

import java.awt.Component;

@FunctionalInterface
public interface IPropComparisonEditorSupplier<D, O, V>
{
	ISimplePropComparisonEd<O, V> get(Component parent, D md);
}
