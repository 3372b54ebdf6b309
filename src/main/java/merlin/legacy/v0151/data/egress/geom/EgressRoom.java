package merlin.legacy.v0151.data.egress.geom;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Room of model files before version 0152, which held its blockages. MerlinOIS moves them into the
 * model's blockage group.
 */
public class EgressRoom implements Serializable {
	private static final long serialVersionUID = 1L;

	public Map<Object, EgressBlockage> d_blockages = new LinkedHashMap<>();
}
