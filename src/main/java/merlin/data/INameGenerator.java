/*
 * Declares a serializable source of successive names that has a readable current name, a reset,
 * and a conversion to a NameGenerator over items.
 */
package merlin.data;

import java.io.Serializable;
import java.util.Collection;
import java.util.function.Function;

import thunderheadeng.util.NameGenerator;

public interface INameGenerator extends Serializable 
{
	String getCurrentName();
	String nextName();
	
	void reset();
	
	<T> NameGenerator asNameGenerator(Collection<T> items, Function<T, String> nameOf);
}
