package merlin.legacy.v0013.data.geom;

/**
 * Geometry of model files before version 0013, named in the legacy class dictionary of MerlinOIS.
 */
public class Geom3D extends AGeom {
	private static final long serialVersionUID = 1L;
}
