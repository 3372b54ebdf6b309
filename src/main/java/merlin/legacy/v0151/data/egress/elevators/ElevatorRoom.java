package merlin.legacy.v0151.data.egress.elevators;

import java.io.Serializable;

/**
 * Stored class of model files before version 0152, named only in the legacy class dictionary of
 * MerlinOIS. No conversion reads its data, so it declares none.
 */
public class ElevatorRoom implements Serializable {
	private static final long serialVersionUID = 1L;
}
