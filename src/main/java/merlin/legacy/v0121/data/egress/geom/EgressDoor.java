package merlin.legacy.v0121.data.egress.geom;

import java.io.Serializable;

/**
 * Stored class of model files before version 0122, named only in the legacy class dictionary of
 * MerlinOIS. No conversion reads its data, so it declares none.
 */
public class EgressDoor implements Serializable {
	private static final long serialVersionUID = 1L;
}
