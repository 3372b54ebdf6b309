package merlin.legacy.v0009;

import java.io.Serializable;

import merlin.data.egress.geom.IEgressComp;

/**
 * Base of the egress components of model files before version 0009. MerlinOIS replaces each one
 * read by the current component that fromLegacy makes from its name and geometry; the topology is
 * rebuilt after loading.
 */
public abstract class AEgressComp implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String d_name;

	public abstract IEgressComp fromLegacy();
}
