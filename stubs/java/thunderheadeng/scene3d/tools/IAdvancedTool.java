/*
 * Stand-in for the renderer's tools, written from the project's calls: a tool that snaps to angled
 * guides.
 */
package thunderheadeng.scene3d.tools;

import javax.vecmath.Matrix3d;

public interface IAdvancedTool {
	/**
	 * The axes (as columns) of the guides angled snaps follow, or null for none.
	 */
	Matrix3d getAngledSnapBasis();
}
