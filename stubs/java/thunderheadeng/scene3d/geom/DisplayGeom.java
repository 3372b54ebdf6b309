/*
 * Stand-in for the renderer's display geometry, written from the project's calls: a geometry node
 * with the props of each of its primitives.
 */
package thunderheadeng.scene3d.geom;

import java.io.Serializable;

import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;

public class DisplayGeom implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final DisplayGeom EMPTY = new DisplayGeom(GeomNodeUtil.EMPTY_NODE, IPrimProps.DEF);

	public final IGeomNode node;
	public final IPropsSrc props;

	public DisplayGeom(IGeomNode node, IPropsSrc props) {
		this.node = node;
		this.props = props;
	}

	public DisplayGeom(IGeomNode node, IPrimProps props) {
		this(node, PropsBuilder.uniform(props));
	}

	public DisplayGeom(IGeomNode node, PropsBuilder props) {
		this(node, props.finalizeProps());
	}
}
