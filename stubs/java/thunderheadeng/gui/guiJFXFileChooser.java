/*
 * Replacement of the maker's library class thunderheadeng.gui.guiJFXFileChooser, written from the
 * project's calls: a Swing file chooser that takes the JavaFX extension filters it is given.
 */
package thunderheadeng.gui;

import java.awt.Component;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import javafx.stage.FileChooser;

/** File chooser for opening or saving files of the kinds its filters name (e.g. "*.json"). */
public class guiJFXFileChooser {
	private final JFileChooser d_chooser = new JFileChooser();
	private final Component d_parent;

	/**
	 * Starts in the folder with the file name filled in (either may be null). multiSelection
	 * lets several files be opened, allFiles adds a filter that takes every file, directories
	 * chooses folders instead of files.
	 */
	public guiJFXFileChooser(String fileName, String dir, Component parent, boolean multiSelection, boolean allFiles,
			boolean directories, FileChooser.ExtensionFilter[] filters) {
		d_parent = parent;
		if (dir != null) {
			d_chooser.setCurrentDirectory(new File(dir));
		}
		if (fileName != null) {
			d_chooser.setSelectedFile(new File(d_chooser.getCurrentDirectory(), fileName));
		}
		d_chooser.setMultiSelectionEnabled(multiSelection);
		d_chooser.setFileSelectionMode(directories ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
		d_chooser.setAcceptAllFileFilterUsed(allFiles);
		if (filters != null) {
			for (FileChooser.ExtensionFilter f : filters) {
				d_chooser.addChoosableFileFilter(new ExtFilter(f));
			}
			if (filters.length > 0) {
				d_chooser.setFileFilter(d_chooser.getChoosableFileFilters()[allFiles ? 1 : 0]);
			}
		}
	}

	/** The file to save to, with the chosen filter's extension added when it has none; null when cancelled. */
	public File showSaveDialog() {
		if (d_chooser.showSaveDialog(d_parent) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		File f = d_chooser.getSelectedFile();
		if ((d_chooser.getFileFilter() instanceof ExtFilter ext) && !f.getName().contains(".")) {
			String first = ext.d_filter.getExtensions().get(0);
			if (first.startsWith("*.")) {
				f = new File(f.getPath() + first.substring(1));
			}
		}
		return f;
	}

	/** The files to open; null when cancelled. */
	public List<File> showOpenMultipleDialog() {
		if (d_chooser.showOpenDialog(d_parent) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		return d_chooser.isMultiSelectionEnabled() ? Arrays.asList(d_chooser.getSelectedFiles())
				: List.of(d_chooser.getSelectedFile());
	}

	/** A JavaFX extension filter as a Swing file filter. */
	private static class ExtFilter extends FileFilter {
		private final FileChooser.ExtensionFilter d_filter;

		ExtFilter(FileChooser.ExtensionFilter filter) {
			d_filter = filter;
		}

		@Override
		public boolean accept(File f) {
			if (f.isDirectory()) {
				return true;
			}
			String name = f.getName().toLowerCase();
			for (String ext : d_filter.getExtensions()) {
				String e = ext.toLowerCase();
				if (e.equals("*") || e.equals("*.*") || (e.startsWith("*") && name.endsWith(e.substring(1)))) {
					return true;
				}
			}
			return false;
		}

		@Override
		public String getDescription() {
			return d_filter.getDescription() + " (" + String.join(", ", d_filter.getExtensions()) + ")";
		}
	}
}
