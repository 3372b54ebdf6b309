package thunderheadeng.gui.framework.property;

import java.util.List;
import java.util.Set;

/**
 * Replacement for the maker's library, written from the project's calls: a display property made
 * of other display properties, whose value holds the values of its parts.
 */
public class CompositeProp extends DisplayProp<CompositeValue>
{
	public final List<? extends IDisplayProp<?>> props;

	protected CompositeProp(Object key, String name, String desc, Set<Object> markers,
		IFormatValue<Object, ? super CompositeValue> formatter, List<? extends IDisplayProp<?>> props)
	{
		super(key, CompositeValue.class, null, name, desc, markers, formatter);
		this.props = props;
	}
}
