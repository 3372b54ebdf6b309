/*
 * Replacement of the maker's library class
 * thunderheadeng.gui.dialogs.SimplifyGeometryResultsDialog, written from the project's calls.
 */
package thunderheadeng.gui.dialogs;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import thunderheadeng.Intl;
import thunderheadeng.scene3d.geom.SharedGeomSimplifier;

/** Tells the user what the simplification of imported geometry did. */
public class SimplifyGeometryResultsDialog {
	public static void showSimplifyResults(JFrame owner, SharedGeomSimplifier.SimplifyGeometryResults results) {
		String msg = results.wasSimplified()
				? String.format(Intl.intl("%d geometries simplified.%nTriangles: %d before, %d after."), results.simplifiedGeoms().size(),
						results.trianglesBefore(), results.trianglesAfter())
				: Intl.intl("No geometry could be simplified.");
		JOptionPane.showMessageDialog(owner, msg, Intl.intl("Simplify Geometry"), JOptionPane.INFORMATION_MESSAGE);
	}
}
