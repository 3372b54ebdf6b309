/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.objs;

/** One primitive: a face, a curve or a point. */
public interface IPrimitive extends IGeom
{
}
