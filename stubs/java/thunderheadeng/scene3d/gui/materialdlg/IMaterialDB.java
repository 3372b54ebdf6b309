/*
 * Stand-in for the renderer's material dialog, written from the project's calls: the database of
 * materials the dialog shows.
 */
package thunderheadeng.scene3d.gui.materialdlg;

import java.util.Collection;

import javafx.stage.FileChooser;

public interface IMaterialDB {
	/**
	 * The materials of the given type held in the database.
	 */
	<T> Collection<T> flatten(Class<T> type);

	/**
	 * The image files a material can be imported from.
	 */
	default FileChooser.ExtensionFilter[] getFileFilters() {
		return new FileChooser.ExtensionFilter[] {
				new FileChooser.ExtensionFilter("Images", "*.png", "*.jpg", "*.jpeg", "*.gif", "*.bmp") };
	}
}
