/*
 * Replacement of the maker's library type thunderheadeng.gui.tool.Tool, written from the
 * project's calls (the project only names the type of the model view's current tool).
 */
package thunderheadeng.gui.tool;

/** A tool of a view, such as a navigation or drawing tool. */
public interface Tool {
}
