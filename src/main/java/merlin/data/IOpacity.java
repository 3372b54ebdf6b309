package merlin.data;

import java.io.Serializable;

/**
 * The opacity of an object, a fraction from 0 (transparent) to 1 (opaque).
 */
public interface IOpacity extends Serializable
{
	float getValue();

	/**
	 * The opacity as a whole percent, e.g. 0.25 gives "25%".
	 */
	default String format()
	{
		return Math.round(getValue() * 100) + "%";
	}
}
