/*
 * Holds a piece of imported scenery's name, path name and results id, plus a visibility flag that
 * starts true and changes only through setVisible.
 */
package inferno.data2;

import java.io.Serializable;

/** Imported scenery whose visibility in the results changes over time. */
public class AnimatedGeom implements Serializable {
	private static final long serialVersionUID = 1L;

	public final String name;
	public final String pathName;
	public final long resultsId;
	private boolean d_visible = true;

	public AnimatedGeom(String name, String pathName, long resultsId) {
		this.name = name;
		this.pathName = pathName;
		this.resultsId = resultsId;
	}

	public void setVisible(boolean visible) {
		d_visible = visible;
	}
}
