/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A closed loop of edge uses bounding a face. */
public class FaceLoop implements Serializable
{
	private static final long serialVersionUID = 1L;

	public List<EdgeUse> edges = new ArrayList<>();
}
