/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry;

import java.io.Serializable;

/** Class of old model files, named in the legacy class dictionary only. */
public class SerShape implements Serializable
{
	private static final long serialVersionUID = 1L;
}
