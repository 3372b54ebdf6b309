package merlin.legacy.v0013.data.geom;

import java.io.Serializable;

/**
 * Mesh of model files before version 0013, named in the legacy class dictionary of MerlinOIS.
 */
public class Mesh extends AGeom {
	private static final long serialVersionUID = 1L;

	public static class FaceSet implements Serializable {
		private static final long serialVersionUID = 1L;
	}
}
