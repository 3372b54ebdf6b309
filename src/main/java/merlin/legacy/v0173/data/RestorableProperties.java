package merlin.legacy.v0173.data;

import java.io.Serializable;

/**
 * Stored class of model files before version 0174, named only in the legacy class dictionary of
 * MerlinOIS. No conversion reads its data, so it declares none.
 */
public class RestorableProperties implements Serializable {
	private static final long serialVersionUID = 1L;
}
