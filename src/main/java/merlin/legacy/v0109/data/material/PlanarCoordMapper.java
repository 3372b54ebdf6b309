package merlin.legacy.v0109.data.material;

import java.io.Serializable;

/**
 * Stored class of model files before version 0110, named only in the legacy class dictionary of
 * MerlinOIS. No conversion reads its data, so it declares none.
 */
public class PlanarCoordMapper implements Serializable {
	private static final long serialVersionUID = 1L;
}
