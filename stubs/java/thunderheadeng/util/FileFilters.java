/*
 * Replacement of the maker's library class, written from the project's calls.
 */
package thunderheadeng.util;

import javafx.stage.FileChooser;

import thunderheadeng.Intl;

/** File-chooser filters shared by the program's dialogs. */
public final class FileFilters
{
	public static final FileChooser.ExtensionFilter EXT_FILTER_JSON = new FileChooser.ExtensionFilter(Intl.intl("JSON Files"), "*.json");

	private FileFilters() {}
}
