package merlin.legacy.v0013.data.geom;

/**
 * Planar shape of model files before version 0013, named in the legacy class dictionary of
 * MerlinOIS.
 */
public class ConvexPoly extends AOutlinedShape {
	private static final long serialVersionUID = 1L;
}
