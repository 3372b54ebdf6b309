package merlin.legacy.v0009;

import java.io.Serializable;

/**
 * Stored class of model files before version 0009, named only in the legacy class dictionary of
 * MerlinOIS. No conversion reads its data, so it declares none.
 */
public class OccLocation implements Serializable {
	private static final long serialVersionUID = 1L;
}
