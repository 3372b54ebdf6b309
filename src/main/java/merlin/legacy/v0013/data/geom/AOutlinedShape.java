package merlin.legacy.v0013.data.geom;

/**
 * Base of the outlined planar shapes of model files before version 0013.
 */
public abstract class AOutlinedShape extends AGeom {
	private static final long serialVersionUID = 1L;
}
