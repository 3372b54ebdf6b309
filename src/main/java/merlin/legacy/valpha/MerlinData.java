package merlin.legacy.valpha;

import java.io.Serializable;

/**
 * Stored class of model files before version 0001, named only in the legacy class dictionary of
 * MerlinOIS. No conversion reads its data, so it declares none.
 */
public class MerlinData implements Serializable {
	private static final long serialVersionUID = 1L;
}
