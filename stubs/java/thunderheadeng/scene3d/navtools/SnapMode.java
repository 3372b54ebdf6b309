/*
 * Stand-in for the renderer's navigation tools, written from the project's calls: what a tool's
 * pointer snaps to. ANY snaps to everything; the FILTERED modes snap only to what the tool's filter
 * accepts, TWO_PASS also snapping to guides through the first hit.
 */
package thunderheadeng.scene3d.navtools;

public enum SnapMode {
	ANY,
	FILTERED_ONE_PASS,
	FILTERED_TWO_PASS,
}
