package merlin.legacy.v0156.data.egress.scripting;

import java.io.Serializable;

/**
 * Stored class of model files before version 0157, named only in the legacy class dictionary of
 * MerlinOIS. No conversion reads its data, so it declares none.
 */
public class WaitForAssistance implements Serializable {
	private static final long serialVersionUID = 1L;
}
