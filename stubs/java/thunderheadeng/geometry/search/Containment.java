/*
 * Replacement of the maker's geometry library, written from the project's calls only.
 */
package thunderheadeng.geometry.search;

/** How a found object relates to the search test. */
public enum Containment
{
	INTERSECTS
}
