package merlin.legacy.v0030.data.image;

import java.io.Serializable;

/**
 * Stored class of model files before version 0031, named only in the legacy class dictionary of
 * MerlinOIS. No conversion reads its data, so it declares none.
 */
public class Texture implements Serializable {
	private static final long serialVersionUID = 1L;
}
