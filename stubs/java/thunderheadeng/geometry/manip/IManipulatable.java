/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.manip;

import java.util.function.Consumer;

/** A geometry with handles. */
public interface IManipulatable
{
	void generateManipHandles(Consumer<? super IHandle> handles);
}
