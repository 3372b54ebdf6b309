/*
 * Stand-in for the renderer's picking, written from the project's calls: decides which objects and
 * primitive kinds a pick may hit.
 */
package thunderheadeng.scene3d.picking;

public interface IIsectFilter {
	boolean acceptPickObjType(Class<?> type);
	boolean acceptPickObject(Object obj);
	boolean acceptGeomType(Object source, GeomType type);
}
