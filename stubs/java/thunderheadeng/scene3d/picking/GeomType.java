/*
 * Stand-in for the renderer's picking, written from the project's calls: the kind of primitive a
 * pick hit.
 */
package thunderheadeng.scene3d.picking;

public enum GeomType {
	FACE,
	FACE_EDGE,
	FACE_VERTEX,
}
