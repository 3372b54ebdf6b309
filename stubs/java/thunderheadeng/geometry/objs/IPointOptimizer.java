/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.objs;

/** Maps points onto shared (optimized) instances (the project only names the type). */
public interface IPointOptimizer
{
}
