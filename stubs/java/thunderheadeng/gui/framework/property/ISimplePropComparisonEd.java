/*
 * Replacement for the maker's library, written from the project's calls: an editor of a
 * comparison of property values, which gives the test that the values must pass.
 */
package thunderheadeng.gui.framework.property;

import java.util.function.Predicate;

import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.IEventObserver;

public interface ISimplePropComparisonEd<O, V> extends IEventObserver
{
	guiPanel getUi();

	Predicate<? super V> getSimplePredicate();
}
