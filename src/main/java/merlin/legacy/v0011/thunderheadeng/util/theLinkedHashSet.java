package merlin.legacy.v0011.thunderheadeng.util;

import java.io.Serializable;

/**
 * Stored class of model files before version 0011, named only in the legacy class dictionary of
 * MerlinOIS. No conversion reads its data, so it declares none.
 */
public class theLinkedHashSet implements Serializable {
	private static final long serialVersionUID = 1L;
}
