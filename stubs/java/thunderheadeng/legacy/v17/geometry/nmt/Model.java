/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.legacy.v17.geometry.nmt;

import java.io.Serializable;

/** Room model class of old model files, named in the legacy class dictionary only. */
public class Model implements Serializable
{
	private static final long serialVersionUID = 1L;
}
