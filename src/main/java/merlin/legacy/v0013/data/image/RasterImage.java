package merlin.legacy.v0013.data.image;

import java.io.Serializable;

/**
 * Stored class of model files before version 0013, named only in the legacy class dictionary of
 * MerlinOIS. No conversion reads its data, so it declares none.
 */
public class RasterImage implements Serializable {
	private static final long serialVersionUID = 1L;
}
