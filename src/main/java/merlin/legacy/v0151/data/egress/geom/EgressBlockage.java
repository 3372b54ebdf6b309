package merlin.legacy.v0151.data.egress.geom;

import java.io.IOException;
import java.io.Serializable;

import merlin.io.MerlinOIS;

import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;

/**
 * Blockage of model files before version 0152, held by its room. It converts to a blockage of the
 * model's blockage group with the same name and geometry.
 */
public class EgressBlockage implements Serializable {
	private static final long serialVersionUID = 1L;

	private String d_name;
	private IGeomNode d_geom = GeomNodeUtil.EMPTY_NODE;

	/** Skips the topology these files stored after the room's: it is rebuilt from the geometry. */
	public void readTopology(MerlinOIS in) throws IOException, ClassNotFoundException {
		in.readObject();
	}

	public merlin.data.egress.blockages.EgressBlockage fromLegacy(EgressRoom room) {
		merlin.data.egress.blockages.EgressBlockage blkg = new merlin.data.egress.blockages.EgressBlockage(d_name);
		blkg.setGeom(d_geom);
		return blkg;
	}
}
