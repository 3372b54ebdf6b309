package merlin.legacy.v0116.data.egress.scripting;

import java.io.Serializable;

/**
 * Stored class of model files before version 0117, named only in the legacy class dictionary of
 * MerlinOIS. No conversion reads its data, so it declares none.
 */
public class Behavior implements Serializable {
	private static final long serialVersionUID = 1L;
}
